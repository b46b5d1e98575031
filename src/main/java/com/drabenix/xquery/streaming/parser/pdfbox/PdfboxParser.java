package com.drabenix.xquery.streaming.parser.pdfbox;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;

/**
 * The options of the PDF parser, which this library does not hold; the crawler sets them for the
 * engines that have it.
 */
public final class PdfboxParser {

	private static final String NAMESPACE = "http://www.rainingdata.com/TigerLogic/namespaces/tig";

	/**
	 * Whether PDF documents are read past the cache of their parsed text.
	 */
	public static final QName BYPASS_PDF_CACHE = XQueryOptions.addBooleanOption(NAMESPACE, "bypass-pdf-cache");

	private PdfboxParser() {
	}
}

package com.drabenix.xquery.streaming.parser.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;

/**
 * Makes the parsers of XML content.
 */
public class XMLParserFactory extends AbstractParserFactory {

	/**
	 * @return a new XML parser
	 */
	public Parser newParser(QueryRuntime runtime, CharArrayReference inputName, CharArrayReference contentType) {
		return new XMLParser(runtime);
	}
}

package com.drabenix.xquery;

import com.drabenix.util.xml.QName;

/**
 * Names of the properties of queriable resources; they come from the table of
 * {@link XQueryOptions}, so they compare with {@code ==}.
 */
public final class QueriableProperties {

	/**
	 * The URI the resource was first asked by, before redirects or retargeting; an xs:string.
	 */
	public static final QName BASIS_URI =
			XQueryOptions.getNameTable().get("http://www.rainingdata.com/TigerLogic/namespaces/tig", "basis-uri");

	private QueriableProperties() {
	}
}

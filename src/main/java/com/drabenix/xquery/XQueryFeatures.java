package com.drabenix.xquery;

import com.drabenix.util.xml.QName;

/**
 * Names of the features that can be asked about with {@code isFeatureSupported}; they come from
 * the table of {@link XQueryOptions}, so they compare with {@code ==}.
 */
public final class XQueryFeatures {

	private static final String NAMESPACE = "http://www.rainingdata.com/TigerLogic/namespaces/tig";

	/**
	 * Whether a sequence gives properties; the property asked about is the sub-feature.
	 */
	public static final QName SEQUENCE_PROPERTIES = register(NAMESPACE, "sequence-properties");

	/**
	 * The property of a document's last update time, as a sub-feature of
	 * {@link #SEQUENCE_PROPERTIES}.
	 */
	public static final QName LAST_UPDATE_TIME = register(NAMESPACE, "last-update-time");

	private XQueryFeatures() {
	}

	/**
	 * @param namespace the feature's namespace
	 * @param localName its local name
	 * @return the feature's name
	 */
	public static QName register(String namespace, String localName) {
		return XQueryOptions.getNameTable().get(namespace, localName);
	}
}

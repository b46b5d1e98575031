package com.drabenix.xquery.io;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The names of the properties that documents read by the engine have, with their definitions.
 * The names come from the table of {@link XQueryOptions#getNameTable()}, once each, so they are
 * compared with {@code ==}.
 */
public final class InputSequenceProperties {

	private static final String NAMESPACE = "http://www.rainingdata.com/TigerLogic/namespaces/tig";

	private static final int XS_DATE_TIME = 15;
	private static final int XS_INTEGER = 24;
	private static final int XS_STRING = 48;

	private static final Map<QName, DocumentPropertyDefinition> DEFINITIONS =
			new ConcurrentHashMap<QName, DocumentPropertyDefinition>();

	/**
	 * The content type the document was served with, such as "text/html".
	 */
	public static final QName ORIGINAL_CONTENT_TYPE = register(NAMESPACE, "original-content-type", XS_STRING).getName();

	/**
	 * The character encoding the document was served or written in.
	 */
	public static final QName ORIGINAL_ENCODING = register(NAMESPACE, "original-encoding", XS_STRING).getName();

	/**
	 * When the document last changed.
	 */
	public static final QName LAST_UPDATE_TIME = register(NAMESPACE, "last-update-time", XS_DATE_TIME).getName();

	/**
	 * When the document stops being current.
	 */
	public static final QName EXPIRES = register(NAMESPACE, "expires", XS_DATE_TIME).getName();

	/**
	 * The language of the document's audience.
	 */
	public static final QName CONTENT_LANGUAGE = register(NAMESPACE, "content-language", XS_STRING).getName();

	/**
	 * The size of the document in bytes.
	 */
	public static final QName DOCUMENT_SIZE = register(NAMESPACE, "document-size", XS_INTEGER).getName();

	/**
	 * Whether the document is read through a selectable channel, as "true" or "false".
	 */
	public static final QName SELECTABLE_CHANNEL = register(NAMESPACE, "selectable-channel", XS_STRING).getName();

	/**
	 * A note that whoever asked for the document attached to it.
	 */
	public static final QName ANNOTATION = register(NAMESPACE, "annotation", XS_STRING).getName();

	/**
	 * The group the document was read for.
	 */
	public static final QName GROUPID = register(NAMESPACE, "group-id", XS_STRING).getName();

	private InputSequenceProperties() {
	}

	/**
	 * Defines a property, or gives the definition already made for its name.
	 *
	 * @param namespace the namespace of the property's name
	 * @param localName the local part of the property's name
	 * @param typeId the type id of the property's values, as
	 *        {@link com.drabenix.xml.types.TypedValue#getTypeId()}
	 * @return the property's definition
	 */
	public static DocumentPropertyDefinition register(String namespace, String localName, int typeId) {
		QName name = XQueryOptions.getNameTable().get(namespace, localName);
		return DEFINITIONS.computeIfAbsent(name, key -> new DocumentPropertyDefinition(key, typeId));
	}

	/**
	 * @param name a property's name
	 * @return the property's definition, or null when no property has that name
	 */
	public static DocumentPropertyDefinition getPropertyDefinition(QName name) {
		return DEFINITIONS.get(name);
	}
}

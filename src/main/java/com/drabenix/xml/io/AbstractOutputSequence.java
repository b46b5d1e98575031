package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

/**
 * An {@link OutputSequence} that ignores every event, as a base for sequences that want only a few
 * of them.
 */
public abstract class AbstractOutputSequence implements OutputSequence {

	/**
	 * Does nothing.
	 */
	public void storeDocument(CharArrayReference uri) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void identify(CharArrayReference uri, PropertyAccessor properties) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void identifyNode(UniqueId uniqueId) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void endDocument() throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void setComplete() throws TLException {
	}

	/**
	 * @return true: a subclass makes use of the events it overrides
	 */
	public boolean isActive() {
		return true;
	}

	/**
	 * Does nothing.
	 */
	public void storeNamespace(int id, CharArrayReference prefix, CharArrayReference uri, int level,
			AttributeMarkup markup, boolean last) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeAttribute(int id, CharArrayReference original, QName name, CharArrayReference value, int level,
			TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeBinary(int id, CharArrayReference uri, byte[] value, int offset, int length, int level,
			boolean last) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeCData(int id, CharArrayReference value, int level, boolean last) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeComment(int id, CharArrayReference value, int level, boolean last) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeElement(int id, CharArrayReference original, QName name, int level, ElementAnnotation annotation,
			boolean empty) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeElement(int id, CharArrayReference original, QName name, int level, ElementAnnotation annotation,
			Attributes attributes, boolean empty) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storePI(int id, CharArrayReference target, CharArrayReference data, int level, CharArrayReference uri,
			boolean last) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeText(int id, CharArrayReference value, int level, boolean last) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeWhiteSpace(int id, CharArrayReference value, int level, boolean last) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeXMLDeclaration(int id, CharArrayReference version, CharArrayReference encoding,
			CharArrayReference standalone, CharArrayReference uri) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeDocTypeDeclaration(int id, CharArrayReference name, CharArrayReference publicId,
			CharArrayReference systemId, DocTypeMarkup markup, boolean last) throws TLException {
	}

	/**
	 * Does nothing.
	 */
	public void storeTypedValue(TypedValue value) throws TLException {
	}
}

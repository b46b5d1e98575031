package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xquery.QueryRuntime;

/**
 * A document node held for later, as {@link NodeFactory#saveDocument(int, int, CharArrayReference)}
 * saved it: its URI and the declarations at its start, which are stored with the document node's
 * id.
 */
public final class Document extends Node {

	private final int m_id;
	private final boolean m_shared;
	private final CharArrayReference m_uri;

	private boolean m_hasXMLDeclaration;
	private CharArrayReference m_version;
	private CharArrayReference m_encoding;
	private CharArrayReference m_standalone;
	private CharArrayReference m_declarationURI;

	private boolean m_hasDocTypeDeclaration;
	private CharArrayReference m_name;
	private CharArrayReference m_publicId;
	private CharArrayReference m_systemId;
	private DocTypeMarkup m_markup;

	Document(int id, CharArrayReference uri, boolean shared) {
		m_id = id;
		m_uri = uri;
		m_shared = shared;
	}

	/**
	 * @return the document's URI, or null when it has none
	 */
	public CharArrayReference getDocumentURI() {
		return m_uri;
	}

	/**
	 * Keeps the document's XML declaration, in place of any kept before.
	 *
	 * @param version the declared version
	 * @param encoding the declared encoding, or null
	 * @param standalone the declared standalone value, or null
	 * @param uri the document's URI as the declaration came with it, or null
	 */
	public void setXMLDeclaration(CharArrayReference version, CharArrayReference encoding,
			CharArrayReference standalone, CharArrayReference uri) {
		m_hasXMLDeclaration = true;
		m_version = NodeFactory.copy(version, m_shared);
		m_encoding = NodeFactory.copy(encoding, m_shared);
		m_standalone = NodeFactory.copy(standalone, m_shared);
		m_declarationURI = NodeFactory.copy(uri, m_shared);
	}

	/**
	 * Keeps the document's type declaration, in place of any kept before.
	 *
	 * @param name the name of the root element
	 * @param publicId the public identifier, or null
	 * @param systemId the system identifier, or null
	 * @param markup how the declaration was written, or null
	 */
	public void setDocTypeDeclaration(CharArrayReference name, CharArrayReference publicId,
			CharArrayReference systemId, DocTypeMarkup markup) {
		m_hasDocTypeDeclaration = true;
		m_name = NodeFactory.copy(name, m_shared);
		m_publicId = NodeFactory.copy(publicId, m_shared);
		m_systemId = NodeFactory.copy(systemId, m_shared);
		m_markup = markup;
	}

	/**
	 * Gives the kept declarations to a sequence, the XML declaration first. An error the sequence
	 * raises goes to the runtime, which raises it again or lets the storing go on.
	 *
	 * @param runtime the runtime the declarations are stored for
	 * @param outputSequence the sequence
	 * @throws TLException when the runtime raises the sequence's error
	 */
	public void storeDecls(QueryRuntime runtime, OutputSequence outputSequence) throws TLException {
		try {
			if (m_hasXMLDeclaration) {
				outputSequence.storeXMLDeclaration(m_id, m_version, m_encoding, m_standalone, m_declarationURI);
			}
			if (m_hasDocTypeDeclaration) {
				outputSequence.storeDocTypeDeclaration(m_id, m_name, m_publicId, m_systemId, m_markup, true);
			}
		} catch (TLException e) {
			runtime.error(e);
		}
	}

	/**
	 * Announces the document, without properties, and gives its declarations.
	 */
	public void store(CachedStorageState state, OutputSequence outputSequence) throws TLException {
		try {
			outputSequence.storeDocument(m_uri);
		} catch (TLException e) {
			state.getRuntime().error(e);
		}
		storeDecls(state.getRuntime(), outputSequence);
	}

	/**
	 * {@inheritDoc}
	 */
	public void release() {
		if (!m_shared) {
			for (CharArrayReference value : new CharArrayReference[] {m_uri, m_version, m_encoding, m_standalone,
					m_declarationURI, m_name, m_publicId, m_systemId}) {
				if (value != null) {
					value.release();
				}
			}
		}
	}
}

// Stand-in for the protocol handler of the database of the XQuery engine that this library belongs to, which is
// not in the tree: the tig:/// documents and collections of the folder that Database serves to queries, read as
// streams.
package com.drabenix.xquery.database;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.AbstractStreamDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Reads the engine's databases from a folder: {@code tig:///db/coll/name} is the file
 * {@code db/coll/name.xml}, and {@code tig:///db/coll} the collection of the XML files of
 * {@code db/coll}. Its URIs are no URLs of a host.
 */
public class DatabaseProtocolHandler extends ProtocolHandler {

	private static final String SCHEME = "tig:///";

	private final File m_folder;

	/**
	 * @param folder the folder of the databases
	 */
	public DatabaseProtocolHandler(File folder) {
		m_folder = folder;
	}

	/**
	 * @return "tig"
	 */
	public Iterator<String> getProtocols() {
		return new SingletonIterator<String>("tig");
	}

	/**
	 * @return null: a document of the database has no URL
	 */
	public URL getURL(QueryRuntime runtime, CharArrayReference uri) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri) {
		return new StreamingQueriable(runtime, getStreamDescriptor(runtime, uri));
	}

	/**
	 * {@inheritDoc}
	 */
	public StreamDescriptor getStreamDescriptor(QueryRuntime runtime, CharArrayReference uri) {
		return new Descriptor(uri.toString());
	}

	/**
	 * A document, or a collection whose documents each {@link #getStream} gives in turn.
	 */
	private final class Descriptor extends AbstractStreamDescriptor {

		private final String m_uri;
		private final File m_collection;
		private File[] m_documents;
		private int m_next;
		private CharArrayReference m_documentURI;

		Descriptor(String uri) {
			m_uri = uri;
			m_collection = new File(m_folder, uri.substring(SCHEME.length()).replaceAll("/+$", ""));
			m_documentURI = new CharString(uri);
		}

		public boolean isDocument(QueryRuntime runtime) {
			return !m_collection.isDirectory();
		}

		public boolean isCollection(QueryRuntime runtime) {
			return m_collection.isDirectory();
		}

		public CharArrayReference getOriginatingURI() {
			return new CharString(m_uri);
		}

		public CharArrayReference getDocumentURI() {
			return m_documentURI;
		}

		public InputStream getStream(QueryRuntime runtime) throws TLException {
			if (m_documents == null) {
				m_documents = m_collection.isDirectory()
						? m_collection.listFiles(file -> file.getName().endsWith(".xml"))
						: new File[] { new File(m_collection.getPath() + ".xml") };
				Arrays.sort(m_documents);
			}
			if (m_next == m_documents.length) {
				return null;
			}
			File document = m_documents[m_next++];
			if (m_collection.isDirectory()) {
				m_documentURI = new CharString(m_uri.replaceAll("/+$", "") + '/' + document.getName().replaceAll("\\.xml$", ""));
			}
			try {
				return new FileInputStream(document);
			} catch (FileNotFoundException e) {
				throw QueryIOException.uriNotLoaded(e, m_uri);
			}
		}

		public DocumentStatus exists(QueryRuntime runtime) {
			return m_collection.isDirectory() || new File(m_collection.getPath() + ".xml").isFile()
					? DocumentStatus.AVAILABLE : DocumentStatus.DOES_NOT_EXIST;
		}

		public void close(InputStream stream) {
			com.drabenix.util.io.IO.close(stream);
		}

		public StreamDescriptor newInstance(QueryRuntime runtime, boolean trackExactTimestamp) {
			return new Descriptor(m_uri);
		}
	}
}

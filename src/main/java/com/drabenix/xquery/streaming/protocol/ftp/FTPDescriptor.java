package com.drabenix.xquery.streaming.protocol.ftp;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.MutableInteger;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueriableProperties;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.AbstractStreamDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.protocol.ftp.sun.FtpProtocolException;
import com.drabenix.xquery.streaming.protocol.http.Browser;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;
import com.drabenix.xquery.streaming.protocol.http.HTTPStreamDescriptor;
import com.drabenix.xquery.streaming.protocol.http.Proxy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Iterator;

/**
 * The generic ftp descriptor.
 */
public class FTPDescriptor extends
		AbstractStreamDescriptor
{
	// originating resource (originally specified or resolved using fn:resolve-uri)
	private CharArrayReference					m_uri;
	// document (may differ from m_uri if fn:resolve-uri was applied)
	// starts off identical to m_uri but can be switched (zero-copy) to a different source via targetDocument()
	private UnsyncStringBuffer					m_documentURI;
	// split m_uri into segments
	private FTPParams							m_ftpParams;
	/**
	 * Set only when the URI fails to parse; getStream, exists, isDocument, isCollection and a
	 * relative targetDocument report it on every call instead of opening a session.
	 */
	private TLException							m_tlException;

	// FTP client for issuing requests
	private FileSystemClient 						m_ftpClient;
	// if non-null associated with the current session
	private FileSystemClient.Listing 				m_ftpListing;
	
	// the number of characters of the last document name that m_documentURI was altered by
	private int									m_lastDocumentNameLength;

	// if true the current URI is identified as a (single) document
	private boolean								m_isDocument;
	// the value of this variable is set by isDocument() and openSession()
	// the flag is set to IS_DOCUMENT_UNKNOWN by targetDocument()
	private final MutableInteger				m_isDocumentVerified;

	// indicates whether getStream() has been called at least once
	private boolean								m_isDocumentAccessed;

	// the entry last read from a listing (used for the document properties)
	private FTPEntry							m_lastFTPEntry;

	// if true the current document URI is found to be a collection (directory)
	// IMPORTANT: m_isDirectory is only set correctly if isDocument() is called
	private boolean								m_isDirectory;

	// a previous call to isDocument has determined the document type
	private static final int					IS_DOCUMENT_UNKNOWN		= 0;
	/**
	 * These states live in m_isDocumentVerified, which copies made by the protected constructors
	 * share, so one verification serves every copy.
	 */
	private static final int					IS_DOCUMENT				= 1;
	private static final int					IS_NOT_DOCUMENT			= 2;
	// default connect timeout in milliseconds
	private static final int					DEFAULT_FTP_TIMEOUT		= 5000;

	// the properties supported by this descriptor
	private static final PropertyDefinition[]	PROPERTY_DEFINITIONS	= new PropertyDefinition[]
		{
			new PropertyDefinition(	QueriableProperties.BASIS_URI,
									BaseAtomicType.XS_STRING),
			InputSequenceProperties.getPropertyDefinition(	InputSequenceProperties.LAST_UPDATE_TIME),
			InputSequenceProperties.getPropertyDefinition(	InputSequenceProperties.ORIGINAL_CONTENT_TYPE),
			InputSequenceProperties.getPropertyDefinition(	InputSequenceProperties.CONTENT_LANGUAGE) };

	/**
	 * Default constructor assumes that the uri references a document
	 * 
	 * @param uri LET OVER, CONSUMES CALLER'S CharArrayReference 
	 */
	public FTPDescriptor(
			CharArrayReference uri)
	{
		this(uri, true);
	}

	/**
	 * Default constructor allows the caller to specify the expected nature of the uri
	 * 
	 * @param uri LET OVER, CONSUMES CALLER'S CharArrayReference 
	 * @param isDocument true if the caller expects the uri to reference a document
	 */
	public FTPDescriptor(
			CharArrayReference uri,
			boolean isDocument)
	{
		super();
		// copy the URI
		m_uri = uri.copy(true);
		m_isDocument = isDocument;
		// Owned separately from m_uri because it grows: openSession may add a trailing '/', and
		// getStream and targetDocument append names to it.
		m_documentURI = new UnsyncStringBuffer(uri.length());
		m_documentURI.append(uri);
		m_isDocumentVerified = new MutableInteger(IS_DOCUMENT_UNKNOWN);
		// parse the string for segments (e.g. host, port and remote-file)
		parseFTPParams();
	}

	/**
	 * Constructor that accepts already parsed <code>FTPParams</code>
	 * 
	 * @param uri LET OVER, CONSUMES CALLER'S CharArrayReference 
	 * @param params parameters to use when retrieving the stream
	 * @param isDocument true if the caller expects the uri to reference a document
	 */
	public FTPDescriptor(
			CharArrayReference uri,
			FTPParams params,
			boolean isDocument)
	{
		super();
		// copy the URI
		m_ftpParams = params;
		m_isDocument = isDocument;
		m_uri = uri.copy(true);
		// make sure that the document URI is properly initialized
		m_documentURI = new UnsyncStringBuffer(uri.length());
		m_documentURI.append(uri);
		m_isDocumentVerified = new MutableInteger(IS_DOCUMENT_UNKNOWN);
	}

	/**
	 * Construct a instance of <code>FTPDescriptor</code> that shares the URI, parameters
	 * and verification state of <code>source</code>
	 * 
	 * @param source to be copied
	 */
	protected FTPDescriptor(
			FTPDescriptor source)
	{
		super();
		// The URI buffer, params and verification state are shared by reference, so changes made
		// through either instance are seen by both. The FTP client is not copied, so each instance
		// opens its own session.
		m_uri = source.m_uri;
		m_isDocument = source.m_isDocument;
		m_documentURI = source.m_documentURI;
		m_ftpParams = source.m_ftpParams;
		m_tlException = source.m_tlException;
		m_isDocumentVerified = source.m_isDocumentVerified;
	}

	/**
	 * Construct a instance of <code>FTPDescriptor</code> that shares the URI, parameters
	 * and verification state of <code>source</code>
	 * 
	 * @param source to be copied
	 * @param isDocument true if the caller expects the uri to reference a document
	 */
	protected FTPDescriptor(
			FTPDescriptor source,
			boolean isDocument)
	{
		this(source);
		m_isDocument = isDocument;
	}

	/**
	 * Determines whether the URI passed to the constructor
	 * references a FTP file or a directory (collection) of files
	 * 
	 * @param runtime used to open the session; the session is released
	 *			after the check is completed
	 */
	public final boolean isDocument(QueryRuntime runtime) throws TLException
	{
		return isDocument(runtime, false);
	}

	/**
	 * Determines whether the URI passed to the constructor
	 * references a FTP file or a directory (collection) of files
	 */
	public final boolean isCollection(QueryRuntime runtime) throws TLException
	{
		// A null runtime makes getTimeout fall back to DEFAULT_FTP_TIMEOUT.
		return !(isDocument(null, false));
	}

	/**
	 * Returns the fully expanded URI that was passed to the engine which instantiated
	 * this resolver
	 */
	public final CharArrayReference getOriginatingURI()
	{
		return m_uri;
	}

	/**
	 * Returns the document URI of the stream that is currently
	 * being read. If the descriptor identifies a collection
	 * that lists multiple FTP files, the URI of the active document may differ when getStream()
	 * is called multiple times. When called prior to getStream() or when the descriptor points
	 * to a single document, the originating URI is returned instead.
	 */
	public final CharArrayReference getDocumentURI()
	{
		return m_documentURI;
	}

	/**
	 * Returns the stream representing this source
	 * 
	 * @param runtime used to open the session and to report errors
	 * @return the open stream
	 */
	public final InputStream getStream(QueryRuntime runtime) throws TLException
	{
		// Parse errors from construction surface here, and no session is opened.
		if (m_tlException != null)
		{
			runtime.error (m_tlException);
			return null;
		}
		if (m_ftpClient == null) openSession (runtime);
		InputStream result = null;
		if (m_ftpClient != null)
		{
			// m_isDirectory is only meaningful after openSession or isDocument has run.
			if (m_isDirectory)
			{
				if (m_ftpListing == null)
					try
					{
						m_ftpListing = m_ftpClient.listFiles();
					} catch (IOException e) { handleIOException(e); }
				if (m_ftpListing != null)
				{
					// A null entry means the listing is exhausted; result stays null, which tells
					// the caller there are no more documents.
					m_lastFTPEntry = m_ftpListing.hasNext() ? m_ftpListing.next() : null;
					if (m_lastFTPEntry != null)
					{
						// chop off the length of the file name from the last iteration (saves an unnecessary instantiation of a String)
						m_documentURI.deleteLast(m_lastDocumentNameLength);
						m_documentURI.append(m_lastFTPEntry.getName());
						// Need to keep track of this so we know how much to delete from m_documentURI
						// each time through the loop.
						m_lastDocumentNameLength = m_lastFTPEntry.getName().length();
						try
						{
							result = m_ftpClient.get(m_lastFTPEntry.getName().toString());
						} catch (IOException e) { handleIOException(e); }
					}
				}
			} else if (!m_isDocumentAccessed)
			{
				try
				{
					return m_ftpClient.get(m_ftpParams.getTarget());
				} catch (IOException e) { handleIOException(e); } finally
				{
					// Set even when get fails, so a failed fetch is not retried.
					m_isDocumentAccessed = true;
				}
			}
		}
		return result;
	}

	/**
	 * Used by the application to verify that this document actually exists
	 */
	public final DocumentStatus exists(QueryRuntime runtime) throws TLException
	{
		FileSystemClient.Listing listing = null;
		if (m_tlException != null) throw m_tlException;
		if (m_ftpClient == null) openSession (runtime);
		// A directory counts as existing without being listed.
		boolean exists = m_isDirectory;
		if (!exists)
		{
			try
			{
				listing = m_ftpClient.listFiles();
				try
				{
					while (listing.hasNext())
					{
						FTPEntry entry = listing.next();
						if (entry.getName().equals(m_ftpParams.getTarget()))
						{
							exists = true;
							break;
						}
					}
				} finally
				{
					listing.close();
				}
			} catch (IOException e) { }
			finally
			{
				// close the directory listing
				if (listing != null) listing.close();
			}
		}
		return exists ? DocumentStatus.AVAILABLE : DocumentStatus.DOES_NOT_EXIST;
	}

	/**
	 * Close the stream returned by getStream()
	 * 
	 * @param stream a previously open stream associated with this source
	 */
	public final void close(
			InputStream stream)
	{
		try
		{
			stream.close();
		} catch (IOException e) { }
		// assume that the current stream was the last
		boolean lastStream = !m_isDirectory;
		if (m_isDirectory)
		{
			// but check for additional items on the listing
			lastStream = !m_ftpListing.hasNext();
			if (lastStream) m_ftpListing.close();
		}
		if (lastStream && m_ftpClient != null)
			try
			{
				release(m_ftpClient);
			} catch (IOException e) { } finally { m_ftpClient = null; }
	}

	/**
	 * Returns an instance of <code>StreamDescriptor</code> compatible with this instance
	 * 
	 * @param runtime used to look up the browser and its proxy settings
	 * @param isDocument true if the calling code wishes to assume the URI references a document
	 * @return an HTTP descriptor going through a proxy, or another FTP descriptor sharing this instance's state
	 */
	public StreamDescriptor newInstance(
			QueryRuntime runtime,
			boolean isDocument)
	{
		// retrieve the browser from the runtime
		Browser browser =	Browser.getInstance(runtime);
		// If a proxy is configured, the request goes through an HTTP descriptor. If there is no
		// proxy, or the lookup fails (the failure is logged), an FTP copy sharing this state is
		// returned.
		try
		{
			// if we can't resolve a proxy then an HTTPStreamDescriptor cannot be instantiated
			Proxy proxy = browser.getProxy(m_ftpParams);
			// if we can then create one
			if (proxy != null)
			{
				return new HTTPStreamDescriptor(m_ftpParams, proxy, true);
			}
		} catch (TLException e)
		{
			Log systemLog = runtime.getSystemLog();
			if (systemLog.isLoggingEnabledForError()) systemLog.error("Failed to acquire proxy for "+m_ftpParams, e);
		}
		// otherwise instantiate another descriptor from this one
		return new FTPDescriptor(this);
	}

	/**
	 * Update the URI after a relative URI has been resolved using resolve-uri
	 * 
	 * @param runtime used to verify the new target (the session is kept open)
	 */
	public void targetDocument(
			QueryRuntime runtime,
			CharArrayReference uri) throws TLException
	{
		// Clears the shared cache so the isDocument call below queries the server again, in a new
		// session that starts in the new target's folder.
		m_isDocumentVerified.setValue(IS_DOCUMENT_UNKNOWN);
		release();
		if (URI.isRelative(uri))
		{
			if (m_tlException != null) throw m_tlException;
			m_documentURI.deleteLast(m_documentURI.length() - m_uri.length());
			assert (m_documentURI.length() > 0);
			if (m_documentURI.charAt(m_documentURI.length()-1) != '/') m_documentURI.append('/');
			m_documentURI.append(uri);
			// FTPParams contains the URI target
			if (m_ftpTarget == null)
			{
				m_ftpTarget = new FTPTarget(m_ftpParams);
				m_ftpParams = m_ftpTarget;
			}
			m_ftpTarget.retarget(uri.toString());
		} else
		{
			// An absolute URI replaces the originating URI and is parsed again from scratch.
			m_uri = uri.copy(true);
			m_documentURI.clear();
			m_documentURI.append(uri);
			parseFTPParams();
		}
		// reset m_last* members
		m_isDocumentAccessed = false;
		// ensure that the new URI is handled properly
		m_isDocument = isDocument(runtime, true);
		assert (m_isDocument);
	}

	/**
	 * Releases the open FTP connection associated with this instance
	 */
	public void release()
	{
		// make sure we close the last connection
		if (m_ftpClient != null)
			try
			{
				release(m_ftpClient);
			} catch (IOException e) // do not rethrow this error
			{
				return;
			} finally
			{
				// Cleared even if close fails, so the next openSession builds a new client.
				m_ftpClient = null;
			}
	}

	/**
	 * Instantiates and returns a list of properties supported by this transporter.
	 */
	public Iterator<PropertyDefinition> getProperties()
	{
		return new ArrayIterator(PROPERTY_DEFINITIONS);
	}

	/**
	 * Returns the value of the specified property
	 * 
	 * @param dest the value is stored in dest 
	 */
	@Override
	public void getProperty(
			TypedValue dest,
			QName name) throws TLException
	{
		// Properties come from the last listing entry once one has been read; otherwise the base
		// class answers. Names are compared by identity.
		if (m_lastFTPEntry != null)
		{
			if (name == InputSequenceProperties.DOCUMENT_SIZE)
				((XSInteger) dest).attachInteger(m_lastFTPEntry.getSize());
			else if (name == InputSequenceProperties.LAST_UPDATE_TIME)
				((XSDateTime) dest).attach(m_lastFTPEntry.getLastUpdateTime());
		} else
			super.getProperty (dest, name);
	}

	/**
	 * Returns the support level of this descriptor for various features
	 * 
	 * @param featureName fully qualified feature name
	 * @param propertyName the property being queried, or null
	 */
	@Override
	public final XQueryFeatureSupport isFeatureSupported(
			QName featureName,
			QName propertyName,
			Object base)
	{
		XQueryFeatureSupport support = XQueryFeatureSupport.NO_SUPPORT;
		// see if this is the feature method is being invoked for
		if (featureName == XQueryFeatures.SEQUENCE_PROPERTIES)
		{
			// customize the support level for the status of the property being queried
			if( propertyName == null || propertyName == XQueryFeatures.LAST_UPDATE_TIME)
				support = XQueryFeatureSupport.FULL_SUPPORT;
		}
		return support;
	}

	/**
	 * Instantiates an FTP session for the FTP client managed by this descriptor
	 */
	private void openSession(QueryRuntime runtime) throws TLException
	{
		if (m_ftpParams != null)
		{
			try
			{
				m_ftpClient = newClient (runtime);
			} catch (GeneralSecurityException e)
			{
				// Both handlers always throw, so the code below never runs without a client.
				handleSecurityException(e);
			} catch (IOException e)
			{
				handleIOException(e);
			}
			// does the specified target refer to a file or a directory?
			Boolean isDirectory = (m_ftpParams.getTarget().length() == 0);
			if ((isDirectory == null) || (!isDirectory))
			{
				try
				{
					FileSystemClient.Listing directoryListing = null;
					try
					{
						// change to the parent directory and issue a ls -l to determine if this file is a directory or not
						m_ftpClient.changeDirectory(m_ftpParams.getDirectories());
						directoryListing = m_ftpClient.listDirectory();
						while (directoryListing.hasNext())
						{
							FTPEntry file = directoryListing.next();
							if (file.getName().equals(m_ftpParams.getTarget()))
							{
								// A link is resolved so that isDirectory describes what the link
								// points to.
								if (file.isSymbolicLink())
									file = m_ftpClient.resolveSymbolicLink(file, true);
								m_lastFTPEntry = file;
								isDirectory = file.isDirectory();
								if (isDirectory)
								{
									// do not forget to close the directory listing
									try
									{
										// The listing is closed before the next command is issued
										// on the same client, and nulled so the outer finally does
										// not close it twice.
										directoryListing.close();
									} finally
									{
										// and indicate it is closed (so the finally section does not try to close it again)
										directoryListing = null;
									}
									// if the target is a directory, switch to that directory so it can be listed
									m_ftpClient.changeDirectory(m_ftpParams.getTarget());
									// and update the isDocumentVerified flag
									// NOTE: both variables could be coalesced into one, but two variables is much safer
									m_isDocument = false;
									m_isDocumentVerified.setValue(IS_NOT_DOCUMENT);
								}
								break;
							}
						}
					} finally
					{
						// do not forget to close the directory listing
						if (directoryListing != null)
							directoryListing.close();
					}
				} catch (IOException e)
				{
					handleIOException(e);
				}
			}
			if (isDirectory == null)
				throw QueryIOException.ftpTargetUnknown(m_ftpParams.getTarget(), m_uri.toString());
			m_isDirectory = isDirectory.booleanValue();
			// the new URI (m_documentURI) must have a trailing /, otherwise resolve-uri will
			// produce an invalid URI
			if (m_isDirectory && m_documentURI.charAt(m_documentURI.length()-1) != '/')
				m_documentURI.append('/');
		}
	}

	/**
	 * Returns the originating URI
	 */
	protected final CharArrayReference getOriginalURI()
	{
		return m_uri;
	}
	
	/**
	 * Instantiates an instance of <code>FTPUrl</code> with the specified <code>uri</code>
	 * 
	 * @param uri
	 * @return an instance of <code>FTPUrl</code>
	 * @throws MalformedURLException
	 */
	protected FTPUrl newFTPUrl(
			CharArrayReference uri)
			throws MalformedURLException
	{
		return new FTPUrl(uri);
	}

	/**
	 * Instantiates and opens a client for the parameters of this descriptor
	 * 
	 * @param runtime connect timeout information is read from the (optional) TL property
	 * @return an open client
	 */
	protected FileSystemClient newClient(QueryRuntime runtime) throws IOException,
			GeneralSecurityException
	{
		FTPClient client = new FTPClient(m_ftpParams, getTimeout (runtime));
		client.open();
		return client;
	}

	/**
	 * Releases the open FTP connection associated with this instance
	 */
	protected void release(FileSystemClient client) throws IOException
	{
		client.close();
	}

	protected final FTPParams getFTPParams()
	{
		return m_ftpParams;
	}

	/**
	 * Handles IOExceptions thrown from the ftp client
	 * 
	 * @param e
	 * @throws TLException
	 */
	protected void handleIOException(
			IOException e)
			throws TLException
	{
		try
		{
			// Rethrows so the catch clauses can dispatch on the concrete type. The subclasses must
			// stay ahead of the IOException clause.
			throw e;
		} catch (UnknownHostException ex)
		{
			throw QueryIOException.ftpConnectFailure(m_ftpParams.getHost().toString());
		} catch (FileNotFoundException ex)
		{
			throw QueryIOException.uriNotLoaded(e, m_uri.toString());
		} catch (FtpProtocolException ex)
		{
			throw QueryIOException.ftpProtocolError(ex.getMessage().trim());
		} catch (IOException ex)
		{
			throw QueryIOException.streamError(e);
		}
	}

	/**
	 * Handle security exceptions thrown by the ftp client
	 * 
	 * @param e
	 * @throws TLException
	 */
	protected void handleSecurityException(
			GeneralSecurityException e)
			throws TLException
	{
		try
		{
			throw e;
		} catch (GeneralSecurityException securityException)
		{
			throw QueryIOException.ftpConnectFailure(securityException.toString());
		}
	}

	/**
	 * Parse the string representing the URI used by the resolver for FTP segments
	 */
	private void parseFTPParams()
	{
		m_tlException = null;
		try
		{
			m_ftpParams = newFTPUrl(m_uri);
		} catch (MalformedURLException e)
		{
			m_tlException = QueryIOException.malformedUri(e, m_uri.toString());
		}
	}
	
	private boolean isDocument(
			QueryRuntime runtime,
			boolean keepSession) throws TLException
	{
		if (m_tlException != null) throw m_tlException;
		// Locks the state object shared between copies, so concurrent copies verify the URI once.
		synchronized (m_isDocumentVerified)
		{
			if (m_isDocumentVerified.getValue() == IS_DOCUMENT_UNKNOWN)
			{
				// an empty target denotes a directory
				if (m_ftpParams.getTarget().length() > 0)
				{
					try
					{
						if (m_ftpClient == null)
							openSession(runtime);
					}
					// it may be null if there was an exception in openSession()
					finally
					{
						// Runs even if openSession throws, so a session opened only for the check
						// is always released unless the caller asked to keep it.
						if (!keepSession && m_ftpClient != null)
							try
							{
								release(m_ftpClient);
							} catch (IOException e)
							{
								// do not rethrow this error, it is more important to let
								// the original error propagate
							} finally
							{
								m_ftpClient = null;
							}
					}
				} else
					m_isDirectory = true;
				// Caches the answer for this instance and every copy sharing it.
				m_isDocumentVerified.setValue(m_isDirectory ? IS_NOT_DOCUMENT : IS_DOCUMENT);
			} else
				m_isDirectory = (m_isDocumentVerified.getValue() == IS_NOT_DOCUMENT);
		}
		return !m_isDirectory;
	}

	/**
	 * Get the connect timeout from the TL property (or return the default value if unset)
	 */
	private static int getTimeout (QueryRuntime runtime)
	{
		if (runtime != null)
		{
			CharArrayReference timeout = runtime.getOption (HTTPEngine.HTTP_TIMEOUT);
			// Reads the HTTP engine's timeout option, so one setting governs both protocols.
			if (timeout != null) return SimpleIntParser.parseInt(timeout);
		}
		return DEFAULT_FTP_TIMEOUT;
	}
	
	private FTPTarget m_ftpTarget;
}

/*
 * Writes XQuery output documents to an FTP server, choosing the remote file name and the output
 * stream for each document. targetDocument and the insert and replace paths all set m_ftpUrl and
 * m_documentId, then give an FtpClient to an FTPOutputSequence that writes under that name.
 * openSession logs in, switches to binary mode, changes to the URL's directories and scans the
 * listing. The scan finds whether the target is a file, a directory or absent, and can also
 * collect existing file names. getUniqueId reports each document's URI by rewriting the shared
 * m_collectionURI buffer in place, and deleting, clearing and update processing are not offered.
 */
package com.drabenix.xquery.streaming.protocol.ftp;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.MutableInteger;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.TargetOptions;
import com.drabenix.xquery.common.AbstractWriteable;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.update.UpdateProcessor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import com.drabenix.xquery.streaming.protocol.ftp.sun.FtpClient;

public class FTPWriteable extends AbstractWriteable {
    /**
     * Constructor URI, used by openSession when no FTP URL has been set yet and in error messages.
     */
    private CharArrayReference m_uri;

    /**
     * Current FTP URL: its directories locate the session and its target names the file or
     * directory to write. It stays null until targetDocument or openSession sets it.
     */
    private FTPUrl m_ftpUrl;
    /**
     * File name the next output sequence writes to, which getUniqueId also appends to the
     * collection URI.
     */
    private String m_documentId;

    /**
     * Names of plain files seen in listings during inserts. It fills up across calls and is never
     * cleared, and createUniqueId tries names until one is not contained in it.
     */
    private Set m_existingDocuments;
    /**
     * Starts as the constructor URI and carries the last document id on its end, so it is
     * rewritten rather than rebuilt for each document.
     */
    private UnsyncStringBuffer m_collectionURI;
    /**
     * Number of trailing characters getUniqueId appended last, so the next call can strip them
     * first; it is zero at the start.
     */
    private int m_lastDocumentIdLength;
    
    private static final int TARGET_UNKNOWN   = 0;
    private static final int TARGET_DIRECTORY = 1;
    private static final int TARGET_FILE      = 2;
    /**
     * Prefix of the names createUniqueId generates when inserting into a directory.
     */
    private static final String HEADER ="xquery-temp";
    

    /**
     * Constructor
     */
    public FTPWriteable (CharArrayReference uri) {
        m_uri = uri.copy (true);
        // The buffer is sized to the URI and grows later as getUniqueId appends document ids.
        m_collectionURI = new UnsyncStringBuffer(uri.length()).append(uri);
    }

    /**
     * Derived classes should return true if the uri (uri) passed onto them
     * via the targetDocument method will be compatible with this Writable.
     */
    public boolean isCompatibleWith (QueryRuntime qr, CharArrayReference uri) 
    throws TLException {
        try {
            // A URI is compatible only once an FTP URL is known, with the same protocol and the
            // same location apart from the file name; a URI that cannot be parsed is simply
            // incompatible.
            URI ftpUri = new URI (qr, uri);
            return m_ftpUrl != null && 
                ftpUri.getProtocol ().equals (m_ftpUrl.getProtocol ()) &&
                FTPUrl.areEqualUpToFileName(
                    newFTPUrl (ftpUri.getURI ()), m_ftpUrl);
        } catch (MalformedURLException e) {
            return false;
        }
    }
    
    /**
     * Get the output sequence for writing of a document to the Writeable.
     * The document will be final only when the output sequence is closed.
     * The uniqueId parameter (optional) receives the URI of the document.
     */
    public OutputSequence getOutputSequence (
        QueryRuntime qr, 
        int updatePrimitive, 
        XSString uniqueId) 
    throws TLException {
        // A value of 1 selects replace, which needs an existing file, and any other value inserts.
        // Because ifNew is passed as false, an insert onto an existing file fails.
        switch (updatePrimitive) {
        case 1:
            return getOutputSequenceForReplace (uniqueId);
        case 2:
            return getOutputSequenceForInsert (uniqueId, false);
        default:
            return getOutputSequenceForInsert (uniqueId, false);
        }
    }

    public final boolean delete (QueryRuntime qr, CharArrayReference uri) 
    throws TLException {
        // FTP targets support no deletion or clearing; both calls always throw, reporting the
        // writeable's URI.
        throw QueryIOException.ftpOperationNotSupported(m_uri.toString());
    }

    public final boolean clear (QueryRuntime qr) 
    throws TLException {
        throw QueryIOException.ftpOperationNotSupported(m_uri.toString());
    }
    
    public UpdateProcessor getUpdateProcessor(QueryRuntime qr, Queriable doc) {
        return null;
    }

    /**
     * Method discover. This method is intended as a "business card" to
     * indicate what other features can be discovered.
     */
    public Object discover (QName feature) 
    throws TLException {
        return this;
    }
    
    /**
     * Method isFeatureSupported. This method is intended to determine the
     * capability of a sub-class.
     *
     * (e.g., it may be important to know if instanceOf Storable allows
     * getStream() or a Queriable allows getQueryEngine or getGlobalEnvironment)
     */
    public boolean isFeatureSupported (QName feature, QName subFeature, Object params) {
        return false;
    }
    
    public OutputSequence targetDocument(
        QueryRuntime runtime,
        final OutputSequence outputSequence,
        final CharArrayReference uri, 
        TargetOptions targetOptions, 
        XSString uniqueId) 
    throws TLException {
        try {
            // A relative URI only replaces the file name of the known FTP URL; if no URL is known
            // yet, it is first resolved against the collection URI.
            if (URI.isRelative (uri)) {
                if (m_ftpUrl != null)
                    m_ftpUrl.setFileNameSafe (uri);
                else
                    m_ftpUrl = newFTPUrl (
                        new URI (runtime, m_collectionURI, uri).getURI ());
            } else {
                FTPUrl ftpUrl = newFTPUrl (new URI (
                    runtime, m_collectionURI, uri).getURI ());
                // An absolute URI replaces the FTP URL outright; with assertions on, it must match
                // the previous URL except for the file name.
                assert m_ftpUrl == null ||
                    FTPUrl.areEqualUpToFileName(m_ftpUrl, ftpUrl) :
                    "FTPWriteable::targetDocument(): " + 
                    "url passed is not consistent with the primary URL.";
                m_ftpUrl = ftpUrl;
            }
        } catch (MalformedURLException e) {
            throw QueryIOException.malformedUri (e, uri.toString ());
        }
        m_documentId = m_ftpUrl.getTarget ();
        
        OutputSequence result = null;
        // A given output sequence is reused and just pointed at the new file name; it must be an
        // FTPOutputSequence or the cast fails.
        if (outputSequence != null) {
            ((FTPOutputSequence) outputSequence).setFileName (
                runtime, m_documentId);
            result = outputSequence;
        } else {
            // With no out-parameters, openSession still lists the directory, but it records
            // nothing and returns at the first entry named like the target.
            FtpClient client = openSession (null, null);
            try {
                result = new FTPOutputSequence (client, m_documentId);
            } catch (IOException e) {
                closeSession (client);
                // A stream failure is reported to the runtime instead of thrown, and the returned
                // NullOutputSequence discards whatever is written.
                runtime.error (QueryIOException.streamError (e));
                result = NullOutputSequence.getInstance ();
            }
        }
        if (uniqueId != null) {
            getUniqueId (uniqueId);
        }
        return result;
    }
    
    public void release(OutputSequence outputSequence) {
        ((FTPOutputSequence) outputSequence).release ();
    }

    private void getUniqueId (XSString uniqueId) {
        if (m_documentId != null) {
            m_collectionURI.deleteLast (m_lastDocumentIdLength);
            // If the buffer already ends with the id, nothing is appended, yet the id's length is
            // still recorded, so the next call strips that id from the buffer's end.
            if (!Strings.endsWith (m_collectionURI, m_documentId)) {
                if (m_collectionURI.length () > 0 &&
                    m_collectionURI.charAt (m_collectionURI.length () - 1) 
                        !=  '/')
                    m_collectionURI.append ('/');
                m_collectionURI.append (m_documentId);
            }
            m_lastDocumentIdLength = m_documentId.length ();
            uniqueId.attach (m_collectionURI);
        } else {
            // Before any document id is set, the unique id comes back empty.
            uniqueId.makeEmpty ();
        }
    }
    
    private FtpClient openSession (
        MutableInteger targetType, 
        Set files) 
    throws TLException {
        FtpClient client = null;
        // Both out-parameters are optional; targetType starts as unknown and stays that way if no
        // listing entry matches the target.
        if (targetType != null) {
            targetType.setValue  (TARGET_UNKNOWN);
        }
        // Falls back to the constructor URI if no document has been targeted yet.
        if (m_ftpUrl == null) {
            try {
                m_ftpUrl = newFTPUrl (m_uri);
            } catch (MalformedURLException e) {
                throw QueryIOException.malformedUri (e, m_uri.toString ());
            }
        }

        try {
            // UnknownHostException is caught ahead of IOException, its superclass, so a bad host
            // gets its own connect-failure error.
            client = new FtpClient (m_ftpUrl.getHost ().toString (), 
                m_ftpUrl.getPort ());
            client.login (m_ftpUrl.getUserName (), m_ftpUrl.getPassword ());
            // Binary transfer mode stops the server from translating line endings in the written
            // bytes.
            client.binary ();
        } catch (UnknownHostException e) {
            throw QueryIOException.ftpConnectFailure (
                m_ftpUrl.getHost ().toString ());
        } catch (IOException e) {
            closeSession (client);
            throw QueryIOException.streamError (e);
        }
        
        try {
            // The listing is of the URL's directory, where the target is looked for by name.
            client.cd (m_ftpUrl.getDirectories ());

            FTPListing listing = new FTPListing (false);
            
            listing.parse (client.list ());
            try {
                for (FTPEntry entry = listing.next (); 
                    entry != null;
                    entry = listing.next ()
                ) {
                    // Only plain files are collected, so a generated name only has to avoid
                    // existing files.
                    if (files != null && !entry.isDirectory ()) {
                        files.add (entry.getName ().copy (true));
                    }
                    if (entry.getName ().equals(m_ftpUrl.getTarget ())) {
                        if (targetType != null) {
                            targetType.setValue (
                                entry.isDirectory () ?
                                TARGET_DIRECTORY :
                                TARGET_FILE);
                        }
                        // When no names are wanted, the scan stops at the first match; otherwise
                        // it runs to the end so the set is complete.
                        if (files == null) {
                            return client;
                        }
                    }
                }

            } finally {
                // The listing is closed on every path, including the early return.
                listing.close ();
            }
        } catch (IOException e) {
            // Any failure from here on closes the connection before the error is raised, and an
            // unchecked I/O error from the listing is unwrapped to its cause.
            closeSession (client);
            throw QueryIOException.streamError (e);
        } catch (UncheckedIOException e) {
            closeSession (client);
            throw QueryIOException.streamError (e.getCause ());
        }
        return client;
    }

    /**
     * Ends the session of a client that is not handed on; a failure to end it is ignored.
     */
    private static void closeSession (FtpClient client) {
        if (client != null) {
            try {
                client.closeServer ();
            } catch (IOException e) {
            }
        }
    }

    private String createUniqueId () {
        UnsyncStringBuffer buffer = 
            new UnsyncStringBuffer (HEADER.length () + 20);
        // Example: if n is 500, the candidate is "xquery-temp500". If that name exists, the digits
        // are cut back to the header and "xquery-temp501" is tried, and so on until a free name is
        // found.
        long n = System.currentTimeMillis ();

        buffer.append (HEADER);
        buffer.append (n);
        for (;;) {
            if (!m_existingDocuments.contains (buffer)) {
                break;
            }
            buffer.deleteLast (buffer.length () - HEADER.length ());
            buffer.append (++n);
        }
        return buffer.toString ();
    }
    
    private OutputSequence getOutputSequenceForInsert (
        XSString uniqueId,
        boolean ifNew)
    throws TLException {
        // The set is created once and then kept, growing with every listing an insert scans.
        if (m_existingDocuments == null) {
            m_existingDocuments = new HashSet ();
        }
        MutableInteger targetType = new MutableInteger (TARGET_UNKNOWN);
        
        FtpClient client = openSession (targetType, m_existingDocuments);

        switch (targetType.getValue ()) {
        // A directory target gets a generated file name inside it.
        case TARGET_DIRECTORY :
            m_documentId = createUniqueId ();
            break;
        case TARGET_FILE :
            // An existing file is only reused when ifNew is set; otherwise the connection is
            // closed and the insert fails.
            if (!ifNew) {
                closeSession (client);
                throw QueryIOException.ftpInsertExists(
                    m_ftpUrl.getTarget ());
            }
            // fall through
        case TARGET_UNKNOWN :
            // An absent target, or an allowed existing file, is written under the target's own
            // name.
            m_documentId = m_ftpUrl.getTarget ();
        default :
            break;
        }
        try {
            if (uniqueId != null) getUniqueId (uniqueId);
            // For a directory target the session moves into it, so the generated name is created
            // there rather than beside it.
            if (targetType.getValue () == TARGET_DIRECTORY) client.cd (m_ftpUrl.getTarget ());
            return new FTPOutputSequence (client, m_documentId);
        } catch (IOException e) {
            closeSession (client);
            throw QueryIOException.streamError (e);
        }            
    }
    private OutputSequence getOutputSequenceForReplace (XSString uniqueId) 
    throws TLException {
        // Replace needs the target to exist as a plain file; an absent target or a directory
        // closes the session and throws.
        MutableInteger targetType = new MutableInteger (TARGET_UNKNOWN);
        
        FtpClient client = openSession (targetType, null);

        switch (targetType.getValue ()) {
        case TARGET_UNKNOWN :
            closeSession (client);
            throw QueryIOException.ftpTargetUnknown (
                m_ftpUrl.getTarget (), 
                m_uri.toString ());
        case TARGET_DIRECTORY :
            closeSession (client);
            throw QueryIOException.ftpReplaceIsDirectory (
                m_ftpUrl.getTarget ());
        case TARGET_FILE :
            m_documentId = m_ftpUrl.getTarget ();
            break;
        default :
            break;
        }
        try {
            if (uniqueId != null) getUniqueId (uniqueId);
            return new FTPOutputSequence (client, m_documentId);
        } catch (IOException e) {
            closeSession (client);
            throw QueryIOException.streamError (e);
        }            
    }
    /**
     * Overridable factory method that allows to return for example subclasses
     * of FTPUrl.
     */
    protected FTPUrl newFTPUrl (CharArrayReference uri) 
    throws MalformedURLException {
        // Every FTPUrl this class builds goes through here, so an override also changes what
        // isCompatibleWith, targetDocument and openSession see.
        return new FTPUrl (uri);
    }
}

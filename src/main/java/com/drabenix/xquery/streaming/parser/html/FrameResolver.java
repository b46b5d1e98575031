/*
 * Forwards SAX events from an HTML parser to the target handlers unchanged, except XHTML frame and
 * iframe elements, which are dropped and replaced by the documents their src names. target must
 * run first: it resets per-document state, wraps the query runtime and derives the base URL and
 * site base from the document URI. A base element's href replaces that base, and with the
 * follow-embed option on, an embed or object of a supported type is read just before its end tag.
 * Each document is read into a FrameOutputSequence at the current depth and retried once against
 * the host base on tolerable errors.
 */
package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.parser.ParserRegistry;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Every non-final field is reset by target, so one instance can be reused document after document;
 * the handler fields are null until the first target call, so any event before it fails with a
 * NullPointerException.
 */
class
FrameResolver implements ContentHandler, LexicalHandler
{
    /**
     * Boolean option, off unless set: lets an iframe whose absolute src is on another domain than
     * the base URL be read anyway; frame elements are not checked by domain at all.
     */
    public static final QName FOLLOW_FOREIGN_IFRAMES =
        XQueryOptions.addBooleanOption(
            "http://www.w3.org/1999/xhtml", "follow-foreign-iframes");
    /**
     * Boolean option, off unless set: turns on reading the content of embed and object elements.
     */
    public static final QName FOLLOW_EMBED = XQueryOptions.addBooleanOption(
            "http://www.w3.org/1999/xhtml", "follow-embed");

    /**
     * Runtime used for option lookups, protocol handlers, logging and frame reads; it is the
     * wrapper made in target, so the redirect option set there goes on it.
     */
    private MutableQueryRuntime m_queryRuntime;
    private CharArrayReference m_documentURI;
    private ContentHandler m_contentHandler;
    private LexicalHandler m_lexicalHandler;
    private OutputSequence m_outputSequence;
    /**
     * href of the last base element seen; when set, it replaces m_siteBase as the base for
     * resolving references.
     */
    private CharArrayReference m_base;
    /**
     * Parsed base URL; its host decides whether an absolute iframe counts as foreign.
     */
    private URL m_baseURL;
    /**
     * Directory part of the document URI or base URL, the default base for references.
     */
    private CharArrayReference m_siteBase;
    /**
     * Scratch buffer shared by startElement and endElement; between an accepted embed or object
     * start tag and the next object or embed end tag it holds the URL to read.
     */
    private final UnsyncStringBuffer m_url = new UnsyncStringBuffer();
    /**
     * Forwarded start tags not yet closed; frame and iframe elements are not counted, and the
     * value is handed to each FrameOutputSequence.
     */
    private int m_depth;
    /**
     * Computed on first need by resolveHostBase and kept until the next target.
     */
    private CharArrayReference m_hostBase;
    /**
     * Option caches: null until first asked, then read once per document.
     */
    private Boolean m_areForeignIFramesAllowed;
    private Boolean m_areEmbedTagsFollowed;
    /**
     * URL of the last embed or object accepted, so an element repeating it, such as an embed
     * nested in an object with equal data, is not read a second time.
     */
    private String m_lastEmbed;
    /**
     * Set when an embed or object start tag was accepted; cleared when its URL is read at the end
     * tag.
     */
    private boolean m_resolveObjectEmbed;
    private final HTMLParser m_htmlParser;

    /**
     * The parser is kept only so it can be flushed before each frame read.
     */
    FrameResolver(HTMLParser htmlParser)
    {
        m_htmlParser = htmlParser;
    }
    
    // ContentHandler

    public void
    setDocumentLocator(Locator locator)
    {
        m_contentHandler.setDocumentLocator(locator);
    }
    
    public void
    startDocument()
        throws SAXException
    {
        m_contentHandler.startDocument();
    }
    
    public void
    endDocument()
        throws SAXException
    {
        m_contentHandler.endDocument();
    }
    
    public void
    startPrefixMapping(String prefix, String uri)
        throws SAXException
    {
        m_contentHandler.startPrefixMapping(prefix, uri);
    }
    
    public void
    endPrefixMapping(String prefix)
        throws SAXException
    {
        m_contentHandler.endPrefixMapping(prefix);
    }
    
    /**
     * Routes each start tag three ways: XHTML frame and iframe are swallowed and resolved at once,
     * XHTML base updates the base, and XHTML embed or object may be queued for reading at its end
     * tag; everything except the swallowed frames is forwarded and counted in m_depth.
     */
    public void
    startElement(String namespaceURI, String localName, String qName,
        Attributes attributes)
        throws SAXException
    {
        boolean isFrame = localName.equals(FRAME);
        boolean isIFrame = !isFrame && localName.equals(IFRAME);
        // A frame or iframe outside the XHTML namespace falls through here and is forwarded like
        // any other element.
        if (!(isFrame || isIFrame) ||
            !XHTML_URI.equals(namespaceURI)) {
            if (localName.equals(BASE) && XHTML_URI.equals(namespaceURI)) {
                String value = attributes.getValue(HREF);
                if (value != null) {
                    m_url.clear();
                    // Copied out of the shared buffer, since m_url is cleared and reused for the
                    // next reference.
                    m_base = m_url.append(value).copy(true);
                    // With no handler for the protocol, m_base still changes but m_baseURL and
                    // m_siteBase keep their earlier values.
                    ProtocolHandler protocolHandler =
                        getProtocolHandler(URI.getProtocolFor(m_base));
                    if (protocolHandler != null) {
                        try {
                            m_baseURL =
                                protocolHandler.getURL(m_queryRuntime, m_base);
                            // A null URL from the handler leaves no site base, so references then
                            // resolve only against m_base.
                            m_siteBase = (m_baseURL != null ? m_baseURL.getBase() : null);
                        }
                        catch (TLException e) {
                            // Only well-formed URI should have got here.
                            assert false :
                                "URL should have been vetted out beforehand.";
                        }
                    }
                }
            }
            else {
                boolean isEmbed = localName.equals(EMBED);
                boolean isObject = !isEmbed && localName.equals(OBJECT);
                if ((isEmbed || isObject) &&
                    XHTML_URI.equals(namespaceURI)) {
                    try {
                        // Read lazily; when the option is off, embed and object are simply
                        // forwarded.
                        if (areEmbedTagsFollowed()) {
                            String value;
                            if (isEmbed) {
                                // embed takes src, falling back to source when src is missing;
                                // object takes data.
                                value = attributes.getValue("", SRC);
                                if (value == null) {
                                    value = attributes.getValue(
                                        "", SOURCE);
                                }
                            }
                            else {
                                value = attributes.getValue(
                                    "", DATA);
                            }
                            if (value != null &&
                                (m_lastEmbed == null ||
                                 !m_lastEmbed.equals(value))) {
                                String type = attributes.getValue(
                                    "", TYPE);
                                // An element with no type, or with a type no registered parser
                                // supports, is forwarded without being read.
                                if (type != null) {
                                    m_url.clear();
                                    if (ParserRegistry.isSupported(
                                            m_queryRuntime, m_url.append(type))) {
                                        m_lastEmbed = value;
                                        m_url.clear();
                                        // From here to the end tag m_url holds this URL, which
                                        // endElement passes to resolve.
                                        m_url.append(value);
                                        m_resolveObjectEmbed = true;
                                    }
                                }
                            }
                        }
                    }
                    catch (TLException e) {
                        // An option lookup failure becomes a SAX error and stops the parse.
                        throw new SAXException(e);
                    }
                }
            }
            // Counted before forwarding, so content later resolved inside this element gets its
            // depth.
            ++m_depth;
            m_contentHandler.startElement(
                namespaceURI, localName, qName, attributes);
        }
        else {
            // Frame and iframe elements are not forwarded; their content comes from resolve
            // instead, at their depth.
            String value = attributes.getValue(SRC);
            // about:blank and javascript: sources are not fetched; both tests are case-sensitive.
            if (value != null &&
                !value.equals(ABOUT_BLANK) &&
                !value.startsWith(JAVASCRIPT)) {
                m_url.clear();
                resolve(m_url.append(value.trim()), isIFrame);
            }
        }
    }
    
    /**
     * XHTML frame and iframe end tags are dropped and leave m_depth alone, matching their start
     * tags, which never incremented it.
     */
    public void
    endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        if ((localName.equals(FRAME) || localName.equals(IFRAME)) &&
            XHTML_URI.equals(namespaceURI)) {
            return;
        }
        // A pending embed or object is read before its end tag is forwarded, so its content lands
        // inside the element at the element's own depth.
        if (m_resolveObjectEmbed &&
            (localName.equals(OBJECT) || localName.equals(EMBED))) {
            m_resolveObjectEmbed = false;
            resolve(m_url, false);
        }
        m_contentHandler.endElement(namespaceURI, localName, qName);
        --m_depth;
    }
    
    public void
    characters(char[] ch, int start, int length)
        throws SAXException
    {
        m_contentHandler.characters(ch, start, length);
    }
    
    public void
    ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
        m_contentHandler.ignorableWhitespace(ch, start, length);
    }
    
    public void
    processingInstruction(String target, String data)
        throws SAXException
    {
        m_contentHandler.processingInstruction(target, data);
    }
    
    public void
    skippedEntity(String name)
        throws SAXException
    {
        m_contentHandler.skippedEntity(name);
    }
    
    // LexicalHandler
    
    public void
    startDTD(String name, String publicId, String systemId)
        throws SAXException
    {
        m_lexicalHandler.startDTD(name, publicId, systemId);
    }
    
    public void
    endDTD()
        throws SAXException
    {
        m_lexicalHandler.endDTD();
    }
    
    public void
    startEntity(String name)
        throws SAXException
    {
        m_lexicalHandler.startEntity(name);
    }
    
    public void
    endEntity(String name)
        throws SAXException
    {
        m_lexicalHandler.endEntity(name);
    }
    
    public void
    startCDATA()
        throws SAXException
    {
        m_lexicalHandler.startCDATA();
    }
    
    public void
    endCDATA()
        throws SAXException
    {
        m_lexicalHandler.endCDATA();
    }
    
    public void
    comment(char[] ch, int start, int length)
        throws SAXException
    {
        m_lexicalHandler.comment(ch, start, length);
    }
    
    // Internals
    
    public final void
    target(
        QueryRuntime queryRuntime,
        CharArrayReference documentURI,
        ContentHandler contentHandler,
        LexicalHandler lexicalHandler,
        OutputSequence outputSequence)
    {
        // Must run before any SAX event for a document; resets every per-document field so the
        // resolver can be reused.
        m_queryRuntime = new MutableQueryRuntime(queryRuntime);
        m_documentURI = documentURI;
        m_contentHandler = contentHandler;
        m_lexicalHandler = lexicalHandler;
        m_outputSequence = outputSequence;
        m_base = null;
        m_baseURL = null;
        m_siteBase = null;
        m_hostBase = null;
        m_areForeignIFramesAllowed = null;
        m_areEmbedTagsFollowed = null;
        m_lastEmbed = null;
        m_resolveObjectEmbed = false;
        m_depth = 0;
        try {
            // When frame redirects are to be followed, plain HTTP redirects are switched on for
            // this runtime, so every frame read follows them.
            if (XQueryOptions.getBooleanOption(
                    m_queryRuntime, HTTPEngine.HTTP_FOLLOW_FRAME_REDIRECTS, false)) {
                m_queryRuntime.setOption(
                    HTTPEngine.HTTP_FOLLOW_REDIRECTS, XSBoolean.TRUE);
            }
        }
        catch (TLException e) {
            // Option should have been vetted out beforehand.
            assert false : "Boolean should already have been validated.";
        }
        // A null document URI leaves m_baseURL and m_siteBase null, so relative references resolve
        // against no base unless a base element supplies one.
        if (documentURI != null) {
            ProtocolHandler protocolHandler =
                getProtocolHandler(URI.getProtocolFor(documentURI));
            if (protocolHandler != null) {
                try {
                    m_baseURL = protocolHandler.getURL(m_queryRuntime, documentURI);
                    m_siteBase = (m_baseURL != null ? m_baseURL.getBase() : null);
                }
                catch (TLException e) {
                    // Only well-formed URI should have got here.
                    assert false : "URL should have been vetted out beforehand.";
                }
            }
            else {
                int lastSlash = Strings.lastIndexOf(documentURI, '/');
                if (lastSlash > documentURI.indexOf(
                        '/', documentURI.indexOf('/') + 1)) {
                    m_siteBase = documentURI.getSubSequence(0, lastSlash);
                }
                else {
                    m_siteBase = documentURI.copy(false);
                }
            }
        }
    }

    /**
     * Reads the document a frame, iframe, embed or object points at into the output in place of
     * the element. The reference is resolved against the base element's href if one was seen, else
     * the site base; references that shouldBeResolved rejects are dropped without a trace beyond
     * the parse continuing.
     */
    private void
    resolve(CharArrayReference iri, boolean isIFrame)
        throws SAXException
    {
        CharArrayReference base = (m_base != null ? m_base : m_siteBase);
        URI uri = null;
        boolean shouldBeResolved = false;
        try {
            uri = new URI(m_queryRuntime, base, iri);
            shouldBeResolved = shouldBeResolved(iri, uri, isIFrame);
        }
        catch (TLException e) {
            // A URI that cannot be built ends the parse.
            throw new SAXException(e);    
        }
        
        if (shouldBeResolved) {
            Log systemLog = m_queryRuntime.getSystemLog();
            if (systemLog.isLoggingEnabledForDebug()) {
                systemLog.debug("Frame [" + iri + "] will be resolved.");
            }
            m_htmlParser.flush();
            // One output sequence serves both the first read and the retry, carrying the depth at
            // which the element stood.
            FrameOutputSequence frameOutputSequence = new
                FrameOutputSequence(m_documentURI, m_outputSequence, m_depth);
            try {
                try {
                    InputUtility.read(
                        m_queryRuntime, null, new SingletonIterator(uri.getURI()),
                        ContentType.AUTO, frameOutputSequence);
                }
                catch (FrameIgnoredException e) {
                    if (systemLog.isLoggingEnabledForDebug()) {
                        systemLog.debug("Frame [" + iri + "] was explicitly ignored.");
                    }
                }
            }
            catch (TLException e) {
                // Only the codes in TOLERABLE_ERROR_CODES lead to a retry; any other error ends
                // the parse.
                if (!TOLERABLE_ERROR_CODES.contains(e.getCode())) {
                    throw new SAXException(e);    
                }
                // Attempt to resolve again with base as host base of current document.
                if (systemLog.isLoggingEnabledForDebug()) {
                    systemLog.debug("Frame [" + iri + "] will be resolved " +
                        "again.", e);
                }
                try {
                    URI uriRetry = new URI(m_queryRuntime, resolveHostBase(), iri);
                    if (!uri.getURI().equals(uriRetry.getURI())) {
                        shouldBeResolved(iri, uriRetry, isIFrame);
                        try {
                            InputUtility.read(
                                m_queryRuntime, null, new SingletonIterator(uriRetry.getURI()),
                                ContentType.AUTO, frameOutputSequence);
                        }
                        catch (FrameIgnoredException e2) {
                            if (systemLog.isLoggingEnabledForDebug()) {
                                systemLog.debug("Frame [" + iri + "] was explicitly ignored.");
                            }
                        }
                    }
                }
                catch (TLException e2) {
                    // A tolerable failure of the retry drops the frame and the parse goes on.
                    if (!TOLERABLE_ERROR_CODES.contains(e2.getCode())) {
                        throw new SAXException(e2);    
                    }
                    if (systemLog.isLoggingEnabledForDebug()) {
                        systemLog.debug("Frame [" + iri + "] was implicitly " +
                            "ignored.", e);
                    }
                }
            }
        }
    }
    
    private CharArrayReference
    resolveHostBase()
    {
        if (m_siteBase != null && m_hostBase == null) {
            int first = m_siteBase.indexOf('/');
            int second = (first >= 0 ?
                m_siteBase.indexOf('/', first + 1) : -1);
            int third = (second >= 0 ?
                m_siteBase.indexOf('/', second + 1) : -1);
            m_hostBase = third > 0 ?
                m_siteBase.getSubSequence(0, third + 1) :
                m_siteBase.copy(false);
        }
        return m_hostBase;        
    }
    
    /**
     * Empty references and same-document fragments such as #top are not fetched, other relative
     * references are. An absolute iframe whose protocol has a handler that yields a URL must share
     * the base URL's domain unless foreign iframes are allowed, and with no base URL it is
     * refused; frames, embeds and absolute references lacking a handler or URL always pass.
     */
    private boolean
    shouldBeResolved(CharArrayReference iri, URI uri, boolean isIFrame)
        throws TLException
    {
        boolean result = true;
        if (iri.length() > 0) {
            if (!URI.isRelative(iri)) {
                ProtocolHandler protocolHandler =
                    getProtocolHandler(uri.getProtocol());
                if (protocolHandler != null) {
                    // Check if it is not a forbidden cross-domain entity.
                    URL url = protocolHandler.getURL(
                        m_queryRuntime, iri);
                    if (url != null) {
                        result = !isIFrame || areForeignIFramesAllowed() ||
                            m_baseURL != null &&
                            URI.domainEqual(url.getHost(), m_baseURL.getHost());
                    }
                }
            }
            else {
                // Optimize out navigation within a same document.
                result = iri.charAt(0) != '#';
            }
        }
        else {
            result = false;
        }
        return result;
    }
    
    /**
     * Asks the engine for the handler of a protocol; callers take null as no handler.
     */
    private ProtocolHandler
    getProtocolHandler(CharArrayReference protocol)
    {
        return m_queryRuntime.getXQueryEngine().getInternalContext().
            getProtocolHandler(protocol);
    }

    /**
     * Reads the option on first use and caches it until the next target.
     */
    private boolean
    areForeignIFramesAllowed()
        throws TLException
    {
        if (m_areForeignIFramesAllowed == null) {
            m_areForeignIFramesAllowed = XQueryOptions.getBooleanOption(
                m_queryRuntime, FOLLOW_FOREIGN_IFRAMES, false);
        }
        return m_areForeignIFramesAllowed.booleanValue();
    }

    /**
     * Reads the option on first use and caches it until the next target.
     */
    private boolean
    areEmbedTagsFollowed()
        throws TLException
    {
        if (m_areEmbedTagsFollowed == null) {
            m_areEmbedTagsFollowed = XQueryOptions.getBooleanOption(
                m_queryRuntime, FOLLOW_EMBED, false);
        }
        return m_areEmbedTagsFollowed.booleanValue();
    }

    private static final String FRAME = "frame";
    private static final String IFRAME = "iframe";
    private static final String BASE = "base";
    private static final String SRC = "src";
    private static final String HREF = "href";
    private static final String EMBED = "embed";
    private static final String TYPE = "type";
    private static final String SOURCE = "source";
    private static final String OBJECT = "object";
    private static final String DATA = "data";
    private static final String ABOUT_BLANK = "about:blank";
    private static final String JAVASCRIPT = "javascript:";
    private static final String XHTML_URI =
        Namespaces.XHTML_URI.toString();
    /**
     * Error codes after which a frame counts as not loadable rather than as a failed parse; filled
     * once from sample exceptions of the five kinds below, keeping only their codes.
     */
    private static final Set<String> TOLERABLE_ERROR_CODES = new HashSet<>();

    static {
        TOLERABLE_ERROR_CODES.add(QueryIOException.malformedUri(
            null, "").getCode());
        TOLERABLE_ERROR_CODES.add(QueryIOException.uriNotLoaded(
            null, "").getCode());
        TOLERABLE_ERROR_CODES.add(QueryIOException.socketTimeout(
            null, "").getCode());
        TOLERABLE_ERROR_CODES.add(QueryIOException.badRequest(
            "", "").getCode());
        TOLERABLE_ERROR_CODES.add(QueryIOException.unknownHost("").
            getCode());
    }
}

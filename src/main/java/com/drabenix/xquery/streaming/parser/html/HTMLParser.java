package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.BufferedReadable;
import com.drabenix.util.io.CharArrayReader;
import com.drabenix.util.nio.channels.ChunkedByteChannel;
import com.drabenix.util.nio.channels.ReadableCharChannel;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.parser.AbstractSAXParser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;
import com.drabenix.xquery.streaming.protocol.http.WebEncoding;
import com.obbetec.ecmascript.ECMAProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.ccil.cowan.tagsoup.AutoDetector;
import org.ccil.cowan.tagsoup.HTMLNoCleanSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.ScriptProcessor;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * This is a SAXParser for parsing HTML content using TagSoup as the
 * HTML to SAX translator.
 *
 */
public class HTMLParser extends AbstractSAXParser
 implements AutoDetector, ScriptProcessor {

    /**
     * If this option is set to a boolean true value, then the document
     * will have its frames resolved while being parsed.
     */
    static public final QName RESOLVE_FRAMES =
     XQueryOptions.addBooleanOption(
     "http://www.w3.org/1999/xhtml", "resolve-frames");

    /**
     * If this option is set to a boolean true value, the markup is kept
     * as written: no default attributes are added, ignorable white space
     * is reported and no cleaning schema is applied.
     */
    static public final QName XHTML_MAINTAIN_FIDELITY =
     XQueryOptions.addBooleanOption(
     "http://www.w3.org/1999/xhtml", "maintain-fidelity");

    /**
     * This option can be set to a boolean true value to turn
     * on client side ECMA script processing for HTML scripts
     * referenced in the HTML SAX stream.
     */
    static public final QName EXECUTE_SCRIPTS =
     XQueryOptions.addBooleanOption(
     "http://www.w3.org/1999/xhtml", "execute-scripts");

    /**
     * The encoding used to start reading the HTML when no original
     * encoding of the input is known.
     */
    static public final QName XHTML_DEFAULT_ENCODING =
     XQueryOptions.addOption(
     "http://www.w3.org/1999/xhtml", "default-encoding");

    /**
     * Space separated list of the URIs already reached through
     * redirects, used to detect redirection loops.
     */
    static public final QName XHTML_PROHIBITED_REDIRECTS =
     XQueryOptions.addOption(
     "http://www.w3.org/1999/xhtml", "prohibited-redirects");

    /**
     * The value specified for this option determines whether
     * the Document should continue to follow redirects from
     * starting URI until it finds a non redirect.
     */
    static public final QName XHTML_FOLLOW_REDIRECTS =
     XQueryOptions.addBooleanOption(
     "http://www.w3.org/1999/xhtml", "follow-redirects");

    /**
     * This is the QueryRuntime used by this parser.
     */
    private final QueryRuntime m_queryRuntime;

    /**
     * The internal parser which does the work for this parser
     * by doing the heavy lifting for HTML parsing.
     */
    private final Parser m_htmlParser;

    /**
     * This is the content handler used by the internal HTML
     * parser. The implementation is actually a class which
     * interacts with the goal of to resolve frames and framesets,
     * (to create a document which reflects more closely the
     * the browser displayed document).
     */
    private FrameResolver m_frameResolver;

    /**
     * If the encoding scheme used to encode this byte stream
     * is not know ahead of time, then the variable encoding
     * character reader's underlying byte stream is set and it
     * runs on top of the underlying byte stream.
     */
    private VariableEncodingReader m_variableEncodingReader;

    /**
     * This is the channel used to send byte arrays to the HTML parser
     * when parsing chunk by chunk.
     */
    private ChunkedByteChannel m_chunkedByteChannel;

    /**
     * The channelized version of the HTML character stream parser interface.
     */
    private VariableEncodingChannel m_variableEncodingChannel;

    /**
     * This is the original OutputSequence for which this parser is
     * generating the element and annotation events.
     */
    private OutputSequence m_original;

    /**
     * The content handler given to the internal HTML parser.
     */
    private ContentHandler m_contentHandler;

    /**
     * The lexical handler given to the internal HTML parser.
     */
    private LexicalHandler m_lexicalHandler;

    /**
     * When filtering the output of the HTML file:
     *
     * <li>Before BODY element: The original content handler is
     * a HTTP-EQUIV filter which captures both the title and
     * the MetaInfo from the document.
     *
     * <li>After BODY element: The original content handler
     * is set to be whatever was previously downstream.
     */
    private boolean m_isInBody;

    /**
     * Set to true once an element has been pushed onto the parser,
     * so the data is modeled as nested.
     */
    private boolean m_isNested;

    /**
     * When filtering the output of the HTML file, the first event
     * travelling downstream will be a filter. This filter/delegate will
     * eventually send the event to where ever the next element turns.
     */
    private DelegatingOutputSequence m_delegate;

    /**
     * This is the object which processes ECMA scripts for this
     * HTML document.
     */
    private ECMAProcessor m_ecmaScriptProcessor;

    /**
     * The JavaScript script stream.
     */
    private UnsyncStringBuffer m_ecmaScriptStream;

    /**
     * This is the reader of the ECMA scripts for this document.
     */
    private CharArrayReader m_ecmaProcessorReader;

    /**
     * The reader wrapping the character input when scripts are executed.
     */
    private ECMAScriptReader m_ecmaScriptReader;

    /**
     * Encoding value meaning that no original encoding is known.
     */
    static private final String NONE = "none";

    /**
     * The is the name of the ECMA document object used by the HTMLParser.
     */
    static private final CharArrayReference DOCUMENT =
     new CharString("document");

    /**
     * Creates an HTMLParser for the given QueryRuntime.
     */
    public HTMLParser( QueryRuntime queryRuntime ) {
        // The whitespace flag has to be computed statically, because it is passed to the supertype
        // constructor before any field is set.
        super( queryRuntime,
         HTMLParser.isWhiteSpacePreserve(queryRuntime) );
        m_queryRuntime = queryRuntime;
        m_htmlParser = new Parser();
        try {
            // include CDATA section content in SAX output
            m_htmlParser.setFeature( "http://www.ccil.org/~cowan/tagsoup/features/cdata-elements", true );
            // sets this as the calback for charset identification
            m_htmlParser.setProperty( "http://www.ccil.org/~cowan/tagsoup/properties/auto-detector", this );
            // Options are read one at a time. If reading one throws TLException, the features
            // already set stay in place and the rest are skipped.
            if (XQueryOptions.getBooleanOption(queryRuntime,
             XHTML_MAINTAIN_FIDELITY, false))
            {
                // all attributes specified to prevent defaults from
                // being added and add white space to generate
                // ignorable white space in SAX output
                m_htmlParser.setFeature( "http://www.ccil.org/~cowan/tagsoup/features/default-attributes", false );
                m_htmlParser.setFeature( "http://www.ccil.org/~cowan/tagsoup/features/ignorable-whitespace", true );
                m_htmlParser.setProperty( "http://www.ccil.org/~cowan/tagsoup/properties/schema", new HTMLNoCleanSchema());
            }
            if (XQueryOptions.getBooleanOption(queryRuntime,
             EXECUTE_SCRIPTS,  false))
            {
                // register this object as the script processor
                m_htmlParser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/script-processor", this );
            }
        } catch( TLException te) {
            // options that cannot be read are left at their defaults
        } catch( SAXException se) {
            assert false :
             "SAXException should not be generated when setting properties above.";
        }
    }

    /**
     * Override to avoid having to recreate TagSoup parser.
     */
    public final boolean isReusable() {
        // One TagSoup parser is kept for all parses. Per-parse state is reset in parse() and
        // end().
        return true;
    }

    /**
     * Extends supertype implementation and cleanups internal state.
     * @param outputSequence the parser destination
     * @throws IOException if the creator of the m_chunkedByteChannel
     * throws the Exception.
     * @throws TLException if the internal parser throws
     * an Exception indicating a user error.
     */
    @Override
    public void end(OutputSequence outputSequence) throws IOException, TLException {
        // Only a chunked parse begun by beginImpl has the channel, so end() does nothing for a
        // whole-document parse.
        if (m_chunkedByteChannel != null ) {
            super.end(outputSequence);
            try {
                // An empty chunk flagged as last tells the channel that no more bytes follow, so
                // the parser can reach end of input before end() is called.
                m_chunkedByteChannel.addChunk(ByteArrayReference.NULL_REFERENCE, true);
                m_htmlParser.end();
            } catch (SAXException se) {
                throw handleSAXException(se);
            } finally {
                // this must not be reused for other streams (the closed ones)
                m_chunkedByteChannel = null;
                m_variableEncodingChannel = null;
                m_isInBody = false;
                m_isNested = false;
            }
        }
    }

    /**
     * @param inputStream a byte stream to be read
     * @return a reader to read the inputStream based on encoding detection.
     */
    public Reader autoDetectingReader(InputStream inputStream) {
        XSString encoding = new XSString();
        Reader reader = null;
        String defaultEncoding = null;
        try {
            getPropertyAccessor().getProperty(
             encoding, InputSequenceProperties.ORIGINAL_ENCODING );
            // A known original encoding is used directly, unless it is empty or "none". If it has
            // no web mapping, getCharset returns null and the variable encoding reader is used
            // with no default.
            if (! encoding.isEmpty() && ! Strings.equalsIgnoreCase(encoding, NONE)) {
                Charset charset = getCharset(encoding);
                if (charset != null) {
                    reader = new InputStreamReader(inputStream, charset);
                    m_variableEncodingReader = null;
                }
            } else {
                // This branch leaves reader null, so the default encoding option only seeds the
                // variable encoding reader.
                CharArrayReference option = m_queryRuntime.getOption(
                 XHTML_DEFAULT_ENCODING);
                if (null != option) {
                    defaultEncoding = option.toString();
                }
            }
        } catch( IllegalCharsetNameException le) {
            // A name Java cannot use is still passed on as the starting encoding of the variable
            // encoding reader.
            defaultEncoding = le.getCharsetName();
        } catch( UnsupportedCharsetException ue) {
            defaultEncoding = ue.getCharsetName();
        } catch( TLException te) {
            // do nothing just get out of here
        }
        if (reader == null) {
            // a variable encoding character reader allows the character set
            // to be changed once the encoding of the stream is detected
            m_variableEncodingReader = new VariableEncodingReader(inputStream,
             defaultEncoding);
            reader = m_variableEncodingReader;
        }

        try {
            if (XQueryOptions.getBooleanOption(m_queryRuntime, EXECUTE_SCRIPTS, false)) {
                // The script reader wraps the decoded character stream. The ECMA document object
                // writes to this reader, bound by initECMAProcessor or here once a processor exists.
                m_ecmaScriptReader = new ECMAScriptReader(reader);
                reader = m_ecmaScriptReader;
                if (m_ecmaScriptProcessor != null) {
                    m_ecmaScriptProcessor.bind(DOCUMENT, new ECMADocument(m_ecmaScriptReader));
                }
            }
        } catch( TLException te2){
            //do nothing just get out of here.
        }
        return reader;
    }

    /**
     *
     * @param readableByteChannel A readable byte stream channel
     * @return a a Readable to read the underlying byte channel
     *         with correct encoding detection.
     */
    public Readable autoDetectingReadable(ReadableByteChannel readableByteChannel) {
        XSString encoding = new XSString();
        Readable readable = null;
        String defaultEncoding = null;
        try {
            getPropertyAccessor().getProperty( encoding,
             InputSequenceProperties.ORIGINAL_ENCODING );
            // This follows the same encoding rules as autoDetectingReader. This channel path never
            // sets m_variableEncodingReader, so alterEncoding has no effect on it.
            if (! encoding.isEmpty() && ! Strings.equalsIgnoreCase(encoding, NONE)) {
                Charset charset = getCharset(encoding);
                if (charset != null) {
                    readable = new ReadableCharChannel(readableByteChannel, charset);
                }
            } else {
                CharArrayReference option =
                 m_queryRuntime.getOption(XHTML_DEFAULT_ENCODING);
                if (null != option) {
                    defaultEncoding = option.toString();
                }
            }
        } catch( IllegalCharsetNameException le) {
            defaultEncoding = le.getCharsetName();
        } catch( UnsupportedCharsetException ue) {
            defaultEncoding = ue.getCharsetName();
        } catch( TLException te) {
            // do nothing just get out of here
        }
        if (readable == null) {
            m_variableEncodingChannel = new VariableEncodingChannel(readableByteChannel,
             defaultEncoding);
            readable = m_variableEncodingChannel;
        }
        // buffer the character channel
        return null != readable ?  new BufferedReadable(readable) : null;
    }

    /**
     * When an element is pushed onto this SAX stream, it
     * will be modeled as nested data.
     */
    protected boolean isModelingNestedData() {
        return m_isNested;
    }

    /**
     * Before the processing of the BODY element, we need to look for
     * META elements which:
     *
     * <li>Contain the META HTTP-EQUIV values.
     * <li> Contain various META HTML infomration.
     *
     * This information is needed early prior to beginning BODY processing.
     */
    protected OutputSequence filterOutputSequence(OutputSequence outputSequence) {
        // After the body starts, events pass through without the HTTP-EQUIV filter.
        if (m_isInBody ) {
            return outputSequence;
        } else {
            if (m_delegate == null) {
                // One HTTP-EQUIV handler is created and then retargeted on every call before the
                // body. This lets it capture the title and META data before the downstream
                // sequence sees them.
                m_delegate = new HTTPEquivHandler(m_queryRuntime, this);
            }
            // This is remembered so that beginBodyProcessing can send events straight to it once
            // the head has been handled.
            m_original = outputSequence;
            m_delegate.target(outputSequence);
            return m_delegate;
        }
    }

    /**
     * Parses the source using the HTMLParser.
     * @param queryRuntime the RunTime used for the parse
     * @param contentHandler the content handler for the SAX events
     * @param lexicalHandler the lexical handler for the SAX events
     * @param inputSource the input source to parse
     * @throws IOException if the reader throws it or detection fails
     * @throws TLException if the reader throws it, or if a fault in the
     * internal parser occurs.
     *
     */
    protected void parse( QueryRuntime queryRuntime,
      ContentHandler contentHandler,
      LexicalHandler lexicalHandler, InputSource inputSource )
       throws IOException, TLException
    {
        checkHandlers(queryRuntime, contentHandler, lexicalHandler);
        assert m_contentHandler != null && m_lexicalHandler != null :
         "Should have been set by checkHandlers.";
         // checkHandlers may substitute the frame resolver, so the fields it sets are used here
         // instead of the method arguments.
         m_htmlParser.setContentHandler(m_contentHandler);
         try {
             m_htmlParser.setProperty(
              "http://xml.org/sax/properties/lexical-handler", m_lexicalHandler);
             // A RedirectException thrown from redirect() during the parse ends this document's
             // parse and is handled below by reading the redirect target in its place.
             m_htmlParser.parse(inputSource);
         }catch (UnsupportedEncodingException ue) {
             throw QueryIOException.unsupportedEncoding(ue, ue.getMessage());
         } catch (RedirectException re) {
             // The prohibited-redirects option holds every URI reached through redirects so far,
             // space separated. For example, the chain "x" plus a redirect to "y" becomes "x y"
             // for the nested read.
             CharArrayReference redirects =
              queryRuntime.getOption(XHTML_PROHIBITED_REDIRECTS);
             if (null != redirects) {
                 // If the target is already in the chain, the parse returns without reading it
                 // again, so a loop such as x to y to x ends here.
                 if (isInRedirectionChain(redirects, re.getURL())) {
                     // a redirection loop detected: just stop redirecting
                     return;
                 }
                 redirects = new UnsyncStringBuffer().
                  append(redirects).append(' ').append(re.getURL());
             } else {
                 redirects = re.getURL();
             }
             MutableQueryRuntime wrappedRuntime = new MutableQueryRuntime(queryRuntime);
             wrappedRuntime.setOption(XHTML_PROHIBITED_REDIRECTS,redirects);
             // The target is read through a copy of the runtime carrying the extended chain, into
             // this parser's current output sequence, with the content type detected again.
             InputUtility.read(wrappedRuntime, null, new SingletonIterator(re.getURL()),
              ContentType.AUTO, super.getOutputSequence());
        }catch (UnsupportedCharsetException ce) {
            throw QueryIOException.unsupportedEncoding(ce, ce.getCharsetName());
        }catch (SAXException se) {
            // A TLException wrapped in a SAXException is unwrapped so that callers see the
            // original error instead of a wrapper.
            if (se.getException() instanceof TLException) {
               throw (TLException) se.getException();
            } else {
                throw new TLException(se);
            }
        } finally {
            // The parser is reusable, so the body and nesting flags must start false for each
            // parse; they are reset here even when the parse fails.
            m_isInBody = false; // reset state for the next parse
            m_isNested = false;
        }
    }

    /**
     * Sets up the HTML parser content and lexical handlers
     * to be the target input. Calls begin on the input
     * prior to any parsing.
     *
     * @param queryRuntime the QueryRuntime used for the parse
     * @param contentHandler the EventHandler for the parse
     * @param lexicalHandler the lexical handler for the parse
     * @param path not used for streaming parse
     * @param propertyAccessor the owner of the properties defined on this parse
     * @param parserOptions the StreamingParserOptions used for this parse.
     * @throws TLException if the internal parser throws an exception begining
     * the parse.
     */
    protected void beginImpl( QueryRuntime queryRuntime,
     ContentHandler contentHandler, LexicalHandler lexicalHandler,
     CharArrayReference path, PropertyAccessor propertyAccessor,
     StreamingParserOptions parserOptions ) throws IOException, TLException {
        checkHandlers(queryRuntime, contentHandler, lexicalHandler);
        assert m_contentHandler != null && m_lexicalHandler != null :
         "Should have been set by checkHandlers.";
        try {
            m_htmlParser.setContentHandler(m_contentHandler);
            m_htmlParser.setProperty(
             "http://xml.org/sax/properties/lexical-handler", m_lexicalHandler);
            // This starts a chunked parse; the data then arrives through parseImpl and end().
            m_chunkedByteChannel = new ChunkedByteChannel();
            m_htmlParser.begin();
         } catch (SAXException se) {
             throw new TLException(se);
         }catch (UnsupportedCharsetException ce) {
            throw QueryIOException.unsupportedEncoding(ce, ce.getCharsetName());
        }
    }

    /**
     * Sends the byte array to the internal parser.
     * @throws IOException if the creator of the m_chunkedByteChannel
     * throws the Exception.
     * @throws TLException if the internal parser throws
     * an Exception indicating a user error.
     */
    protected void parseImpl( ContentHandler contentHandler,
     ByteArrayReference bytes) throws IOException, TLException {
        try {
            // The channel made by beginImpl is reused for every chunk until end() clears it.
            if (m_chunkedByteChannel == null) {
                m_chunkedByteChannel = new ChunkedByteChannel();
            }
            // Chunks are never flagged last here; only end() marks the end of input.
            m_chunkedByteChannel.addChunk(bytes, false);
            m_htmlParser.parseChunk(m_chunkedByteChannel);
        } catch (SAXException se) {
            throw new TLException(se);
        }

    }

    /**
     * Gets the standard MIME type for expected content.
     */
    public CharArrayReference getContentType() {
        return ContentType.TEXT_HTML;
    }

    // ScriptProcessor implementation

    /**
     * Includes the JavaScript contained at the given URL, resolved against
     * the document's, into the stream of data sent to a JavaScript processor.
     *
     * @param url the URL of the JavaScript to be included in the stream.
     */
    public void includeScriptUrl( CharArrayReference url ) {
        initECMAProcessor();
        try {
            m_ecmaScriptProcessor.include( new URI( m_queryRuntime, getDocumentURI(), url ).getURI() );
        } catch (TLException e) {
            // a script that cannot be found is ignored, as a script that fails is
        }
    }

    /**
     * Appends a fragment of a script to an on-going interpretation of
     * and ECMAScript, or process the fragment if the complete flag is set.
     *
     * @param fragment a fragment of the enclosed script
     * @param offset the offset of the fragment in fragment array
     * @param length the length of the fragment in the character array.
     * @param complete indicates that the fragment contains all the content
     * for this data
     */
    public void executeScript( char[] fragment, int offset, int length, boolean complete ) {
        initECMAProcessor();
        // Script text is built up across fragments and runs only when a fragment arrives with
        // complete set. A null fragment with complete set runs whatever text has been collected so
        // far.
        if (m_ecmaScriptStream == null) {
            m_ecmaScriptStream = new UnsyncStringBuffer();
        }
        if (fragment != null ) {
            m_ecmaScriptStream.append(fragment, offset, length);
        }
        if (complete) {
            // A single reader is reused for every script by resetting it and pointing it at the
            // buffer again.
            if (m_ecmaProcessorReader == null) {
                m_ecmaProcessorReader = new CharArrayReader(m_ecmaScriptStream);
            } else {
                m_ecmaProcessorReader.reset();
                m_ecmaProcessorReader.target(m_ecmaScriptStream);
            }
            try {
                m_ecmaScriptProcessor.process(m_ecmaProcessorReader);
            } catch (Exception e){  // Catch everything so scripts can't bomb
                //ignore it javascript must continue
            } finally {
                // The buffer is cleared even when a script fails, so the next script starts empty.
                m_ecmaScriptStream.clear();
            }
        }
    }

    /**
     * Pushes the given element to the HTML parser.
     */
    public final void pushElement( String name) {
        // Once any element is pushed, the data is modeled as nested until the next parse resets
        // the flag.
        m_htmlParser.pushElement(name);
        m_isNested = true;
    }

    /**
     * Called when the document names a redirect target; throws a
     * RedirectException if redirects are to be followed.
     */
    public void redirect( CharArrayReference url ) throws TLException {
        // An empty URL, or one starting with '?', never redirects. Either the HTTP or the XHTML
        // follow-redirects option enables redirects.
        if (url.length() > 0 && url.charAt(0) != '?' && (
         XQueryOptions.getBooleanOption(
         m_queryRuntime, HTTPEngine.HTTP_FOLLOW_REDIRECTS, false) ||
         XQueryOptions.getBooleanOption(
         m_queryRuntime, XHTML_FOLLOW_REDIRECTS, false)))
        {
            // The target is resolved against the document URI. The exception escapes the TagSoup
            // parse and is caught in parse().
            throw new RedirectException(new URI(
             m_queryRuntime, getDocumentURI(), url).getURI());
        }
    }

    /**
     * Expected to be called when the <meta http-equive="Content-Type"
     * value="text/html;charset=X"/> is impotant enough to change
     * the detected encoding.
     * @param value the charset value specified in the meta http-equiv tag.
     * @throws TLException if the value is not an understood encoding.
     */
    void alterEncoding(CharArrayReference value) throws TLException {
        // This has an effect only when the encoding was detected on the reader path; otherwise the
        // call is ignored.
        if (m_variableEncodingReader != null) {
            String enc = value.toString();
            try {
                m_variableEncodingReader.alterEncoding(enc);
            } catch (UnsupportedEncodingException ce) {
                throw QueryIOException.unsupportedEncoding(ce, enc);
            }
        }
    }

    /**
     * When the HTML and lexical events are completely processed
     * (possibly including frames), this is called to set the
     * content handler so that body events are skipped until the
     * body element is encountered.
     */
    public void beginBodyProcessing() {
        // This restores the output sequence captured by filterOutputSequence before the body.
        target(m_original);
        m_isInBody = true;
    }

    /**
     * Stores the text and the head that the parse still holds, so that
     * the document of a frame read next comes after them.
     * @throws SAXException if the output sequence throws an exception.
     */
    void flush() throws SAXException {
        flushText();
        try {
            m_delegate.setComplete();
        } catch (TLException te) {
            throw new SAXException(te);
        }
    }

    /**
     * Some encodings are not known until some data is read. This information
     * is needed to process the META-INFO and TITLE data correctly.
     * @return true if the encoding for this file is known
     */
    boolean isEncodingKnown() {
        // The encoding counts as known whenever no variable encoding reader was created.
        return m_variableEncodingReader == null;
    }

    /**
     * Parses the encoding and map it onto the canonical mapping
     * used by Java.
     * @param charSet the character set name to be parsed.
     * @return a canonical Charset equivalent to the charSet
     * @throws UnsupportedCharsetException if the canonical name of the
     * charSet is not value Charset
     */
    static Charset getCharset(CharArrayReference charSet)
     throws UnsupportedCharsetException {
         // Names are lowercased before the web mapping. An unmapped name gives null, and
         // Charset.forName may throw IllegalCharsetNameException or UnsupportedCharsetException,
         // which callers catch.
         String webEncoding = WebEncoding.map(charSet.toString().toLowerCase());
         return webEncoding != null ?  Charset.forName(webEncoding) : null;
    }

    /**
     * Returns true if this runTime needs all white space kept.
     * @param queryRuntime the runTime to check for white space management options
     * @return true if the white space preserve sets is turned on in this runTime.
     */
    private static boolean isWhiteSpacePreserve(QueryRuntime queryRuntime) {
        CharArrayReference xmlspace =
         queryRuntime.getOption(XQueryOptions.XMLSPACE_HANDLING);
        // A missing option, or any value other than PRESERVE, means white space is not preserved.
        return xmlspace != null && xmlspace.equals(XQueryOptions.PRESERVE);
    }

    /**
     * Configures the parser to handle the document handlers.
     * Sets up the frames handler if required.
     * @param queryRuntime the queryRuntime for the parse
     * @param contentHandler the contentHandler to handle events from the parse.
     * @param lexicalHandler the lexicalHandler to handle events from the parse.
     * @throws TLException if an exception occurs setting up one of the handlers.
     */
    private void checkHandlers(QueryRuntime queryRuntime,
     ContentHandler contentHandler, LexicalHandler lexicalHandler )throws TLException
    {
        // The frame resolver is created once and then retargeted for each parse. It serves as both
        // the content handler and the lexical handler.
        if (XQueryOptions.getBooleanOption(queryRuntime, RESOLVE_FRAMES, false)) {
            if (m_frameResolver == null) {
                m_frameResolver = new FrameResolver(this);
            }
            m_frameResolver.target(queryRuntime, getDocumentURI(),
             contentHandler, lexicalHandler, getOutputSequence());
            m_contentHandler = m_frameResolver;
            m_lexicalHandler = m_frameResolver;
        } else {
            m_contentHandler = contentHandler;
            m_lexicalHandler = lexicalHandler;
        }
    }

    /**
     * Handles a SAX exception thrown by the internal HTML parser.
     * @param se the SAX exception thrown by the parser.
     * @return an equivalent TLException.
     */
    static private TLException handleSAXException( SAXException se) {
        TLException exception;
        // This unwraps the same way as parse(), so end() reports the original TLException.
        if (se.getException() instanceof TLException) {
            exception = (TLException) se.getException();
        } else {
            exception = new TLException(se);
        }
        return exception;
    }

    /**
     * This method initilizes the ECMA object from the HTMLParser specific
     * data for the document e.g. creates the document object etc.
     */
    private void initECMAProcessor() {
        if (m_ecmaScriptProcessor == null) {
            // The processor is created on first use and binds the document object to the current
            // script reader; autoDetectingReader binds it to each later one.
            m_ecmaScriptProcessor = new ECMAProcessor(m_queryRuntime);
            m_ecmaScriptProcessor.bind(
             DOCUMENT, new ECMADocument(m_ecmaScriptReader));
        }
    }

    /**
     * Checks if the given URI is in the redirection chain
     * identified by the first parameter.
     * @param uri the URI to compare with redirections chain
     * @param uriChain the redirection chain as a space separated, space trimmed list of URIs
     * @return if the URI appears in the chain return true; otherwise return false
     */
    private static boolean isInRedirectionChain(
     CharArrayReference uriChain, CharArrayReference uri)
    {
        // look for a match first
        int i1 = 0;
        boolean matchFound;
        // Each space-separated entry is compared in turn. When no space follows, i2 is -1, so i1
        // becomes 0 and the loop ends after that last entry. For example, with chain "a b" and uri
        // "b", "a" is tested first and then "b" matches.
        do {
            int i2 = uriChain.indexOf(' ', i1);
            matchFound = Strings.equalsSubsequence(
             uriChain, i1, (i2 < 0) ?  uriChain.length() : i2, uri);

            i1 = i2 + 1;
        } while ( ! matchFound && i1 > 1);
        return matchFound;
    }
}

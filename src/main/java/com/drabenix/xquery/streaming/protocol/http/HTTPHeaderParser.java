/*
 * Parses an HTTP response header from a ReadableByteChannel, one channel read per parse call,
 * until the empty line that ends the header block. It then exposes the status code, chunked and
 * gzip flags, the Content-Length text, the redirect target and any body bytes that arrived in the
 * same read. A line cut off by the end of a read carries over to the next call in m_stringBuffer
 * and m_name. A carriage return that ends a read is remembered so its line feed is skipped next
 * time. diagnoseResponse turns the status line into an error or redirect state, which parse
 * converts into thrown exceptions after the header, closing the channel when it does. reset
 * prepares the parser for another response; release frees its buffers.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.xml.parser.io.TruncatedStreamException;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class HTTPHeaderParser implements HeaderInformation
{
    public static final int DEFAULT_BUFFER_SIZE = 1024;
    
    /**
     * Read buffer of DEFAULT_BUFFER_SIZE bytes, filled through the m_readByteBuffer view; parse
     * refills it from position 0 on every call, so nothing from an earlier read survives here.
     */
    private ByteBufferReference m_readBufferReference = new UnsyncByteBuffer(DEFAULT_BUFFER_SIZE);
    private final ByteBuffer m_readByteBuffer = m_readBufferReference.asByteBuffer();
    
    /**
     * Body bytes that followed the empty line within the same read; stays
     * ByteArrayReference.NULL_REFERENCE, as set by reset, when the header ended exactly at the end
     * of a read.
     */
    private ByteArrayReference m_remaining;
    /**
     * Text of the current line so far: the whole status line, or a header name until its colon or
     * first space, then the value. Leading spaces and tabs are dropped, inner ones kept.
     */
    private final UnsyncStringBuffer m_stringBuffer = new UnsyncStringBuffer();
    /**
     * One holder refilled for every header and handed to the listener, so its name and value
     * change with each onHeaderProperty call.
     */
    private final HeaderImpl m_header;
    private int m_responseCode;
    private boolean m_isChunkedEncoding;
    private boolean m_isGZipEncoding;
    private CharArrayReference m_lengthEncoding;
    private CharArrayReference m_redirect;
    /**
     * When the HTTPEngine.HTTP_RECOVERY option is on, three cases are tolerated instead of thrown:
     * end of stream, a response starting with markup, and an error status followed by a body.
     */
    private final boolean m_isFaultTolerant;
    private boolean m_isRedirect;
    /**
     * Exception chosen by diagnoseResponse from the status code; thrown at the status line without
     * recovery, otherwise only after the header if no body follows.
     */
    private IOException m_error;
    private Cookies m_cookies;
    /**
     * Name of the header on the current line, or null while the name is still being read; cleared
     * at every line end.
     */
    private CharArrayReference m_name;
    /**
     * False until the first non-empty line, which is always taken as the status line.
     */
    private boolean m_responseCodeSeen;
    /**
     * These three flags stop classification after the first matching header, so later headers with
     * the same name are not tested again.
     */
    private boolean m_explicitContentLength;
    private boolean m_seenTransferEncoding;
    private boolean m_seenContentEncoding;
    /**
     * True from reset until the empty line ends the header block, or until a markup-only response
     * is tolerated; isComplete reports its negation.
     */
    private boolean m_processingHeader;
    private boolean m_isInError;
    /**
     * Set when a read ended on a carriage return, so the next call skips a line feed at the start
     * of its read.
     */
    private boolean m_isLineFeedPending;
    /**
     * Set-Cookie values, gathered only while the status is a redirect.
     */
    private List<CharArrayReference> m_newCookies;
    private final UnsyncStringBuffer m_output; // only used if m_debug is true
    private final boolean m_debug;
    private final Log m_log;

    private static final String CONTENT_LENGTH = "Content-Length";

    private static final String TRANSFER_ENCODING = "Transfer-Encoding";

    private static final String CONTENT_ENCODING = "Content-Encoding";

    private static final String CHUNKED_LITERAL = "chunked";

    private static final String LOCATION = "Location";

    private static final String SET_COOKIE = "Set-Cookie";

    public HTTPHeaderParser(QueryRuntime runtime, Cookies cookies)
            throws TLException
    {
        m_header = new HeaderImpl(runtime);
        m_isFaultTolerant = XQueryOptions.getBooleanOption(runtime, HTTPEngine.HTTP_RECOVERY, false);
        m_log = runtime.getSystemLog();
        m_debug = m_log.isLoggingEnabledForDebug();
        m_output = (m_debug ? new UnsyncStringBuffer(512) : null);
        // The constructor reuses reset, so a new parser and a reused one start from the same
        // state.
        reset(cookies);
    }

    public final boolean isComplete()
    {
        return !m_processingHeader;
    }

    public final boolean isInError()
    {
        return m_isInError;
    }

    public Cookies getCookies()
    {
        return m_cookies;
    }

    public final boolean isChunkedEncoding()
    {
        return m_isChunkedEncoding;
    }

    public final boolean isGZipEncoding()
    {
        return m_isGZipEncoding;
    }

    public final CharArrayReference getLengthEncoding()
    {
        return m_lengthEncoding;
    }

    public final CharArrayReference getRedirect()
    {
        return m_redirect;
    }

    public final int getResponseCode()
    {
        return m_responseCode;
    }

    /**
     * These bytes were already taken from the channel by parse, so they precede anything read from
     * it later.
     */
    public final ByteArrayReference getExistingData()
    {
        return m_remaining;
    }

    public final ByteBufferReference getDataBuffer()
    {
        return m_readBufferReference;
    }

    /**
     * Each reference is released once and nulled, so a second call does nothing; parse and reset
     * both use the read buffer, so they cannot run after this.
     */
    public final void release()
    {
        if (m_readBufferReference != null) {
            m_readBufferReference.release();
            m_readBufferReference = null;
        }
        if (m_remaining != null) {
            m_remaining.release();
            m_remaining = null;
        }
        if (m_redirect != null) {
            m_redirect.release();
            m_redirect = null;
        }
    }

    /**
     * Handles one channel read. Returns false when more input is needed: nothing was read, or the
     * header or a line ending is unfinished. Returns true once the header is done, or when the
     * stream ended early under recovery. Throws ObjectMovedException for redirects, and throws the
     * status error when no body follows.
     */
    public final boolean parse(QueryRuntime runtime,
                               ReadableByteChannel channel,
                               HeaderListener listener)
            throws IOException
    {
        // Clearing here means pos and lineStart only index bytes of this read.
        m_readByteBuffer.clear();
        for (int read = channel.read(m_readByteBuffer),
                pos = 0,
                lineStart = 0;;) {
            if (read < 0) {
                // The stream ended before the header finished; under recovery a text/html
                // Content-Type is still reported to the listener and parse reports completion.
                if (m_isFaultTolerant) {
                    m_header.m_name = HTTPStreamDescriptor.CONTENT_TYPE;
                    m_header.m_value = ContentType.TEXT_HTML;
                    if (listener != null) {
                        listener.onHeaderProperty(m_header);
                    }
                    return true;
                }
                throw new TruncatedStreamException();
            } else if (read == 0) {
                // Nothing available yet; all state is kept, so a later call resumes where this one
                // stopped.
                return false;
            }
            final byte[] array = m_readBufferReference.getArray();
            // The line feed of a line whose carriage return ended the last read is stepped over.
            if (m_isLineFeedPending && array[0] == '\n') {
                pos = lineStart = 1;
            }
            m_isLineFeedPending = false;
            while (m_processingHeader) {
                for (; m_processingHeader && pos < read; ++pos) {
                    char c = (char) array[pos];
                    switch (c) {
                        case '\r':
                        case '\n':
                            // A non-empty line is the status line or a header; an empty one ends the header block.
                            if (((m_name != null || m_stringBuffer.length() > 0) && lineStart <= 0) || (pos - lineStart) != 0) {
                                if (!m_responseCodeSeen) {
                                    final int length = m_stringBuffer.length();
                                    // A status line ending in OK bypasses diagnoseResponse, so
                                    // m_responseCode stays 0 and no error or redirect state is
                                    // set. Any other line, such as "HTTP/1.1 404 Not Found", is
                                    // diagnosed.
                                    if (length < 2 ||
                                            m_stringBuffer.charAt(length - 2) != 'O' ||
                                            m_stringBuffer.charAt(length - 1) != 'K') {
                                        try {
                                            diagnoseResponse(m_stringBuffer);
                                        }
                                        catch (NoHeadersException x) {
                                            if (!m_isFaultTolerant) {
                                                throw x;
                                            }
                                            // Header parsing ends at this line; m_isInError, set
                                            // by diagnoseResponse, later makes the finally block
                                            // close the channel.
                                            m_processingHeader = false;
                                        }
                                        // Without recovery an error status fails here, before any
                                        // header line is read.
                                        if (m_error != null && !m_isFaultTolerant) {
                                            throw m_error;
                                        }
                                    }
                                    m_stringBuffer.clear();
                                    m_responseCodeSeen = true;
                                } else {
                                    m_header.m_name = m_name;
                                    m_header.m_value = m_stringBuffer.copy(true);
                                    // skip keeps a header that matched one kind from being tested
                                    // as a later kind; the listener still receives every header.
                                    boolean skip = false;
                                    if (!m_explicitContentLength) {
                                        // Only the first Content-Length header is recorded, as
                                        // unparsed text in m_lengthEncoding.
                                        m_explicitContentLength = Strings.equalsIgnoreCase(m_name, CONTENT_LENGTH);
                                        if (m_explicitContentLength) {
                                            skip = true;
                                            m_lengthEncoding = m_header.m_value;
                                        }
                                    }
                                    if (!m_seenTransferEncoding && !skip) {
                                        // The first Transfer-Encoding header sets
                                        // m_seenTransferEncoding whatever its value, so only that
                                        // header can turn on chunked; Content-Encoding and gzip
                                        // follow the same rule below.
                                        m_seenTransferEncoding = Strings.equalsIgnoreCase(m_name, TRANSFER_ENCODING);
                                        if (m_seenTransferEncoding && Strings.equalsIgnoreCase(m_header.m_value, CHUNKED_LITERAL)) {
                                            m_isChunkedEncoding = true;
                                            skip = true;
                                        }
                                    }
                                    if (!m_seenContentEncoding && !skip) {
                                        m_seenContentEncoding = Strings.equalsIgnoreCase(m_name, CONTENT_ENCODING);
                                        if (m_seenContentEncoding && Strings.equalsIgnoreCase(m_header.m_value, "gzip")) {
                                            m_isGZipEncoding = true;
                                            skip = true;
                                        }
                                    }
                                    // Set-Cookie and Location are collected only for redirect
                                    // statuses; a Location value becomes the normalized
                                    // m_redirect, which leads to ObjectMovedException after the
                                    // header.
                                    if (m_isRedirect && !skip) {
                                        if (Strings.equalsIgnoreCase(m_name, SET_COOKIE)) {
                                            if (m_newCookies == null) {
                                                m_newCookies = new ArrayList<>();
                                            }
                                            m_newCookies.add(m_header.m_value.copy(true));
                                        } else if (Strings.equalsIgnoreCase(m_name, LOCATION)) {
                                            m_redirect = Strings.normalize(m_header.m_value);
                                        }
                                    }
                                    if (listener != null) {
                                        listener.onHeaderProperty(m_header);
                                    }
                                    m_stringBuffer.clear();
                                }
                            } else {
                                if (m_debug) {
                                    m_output.appendAsASCIIChars(array, 0, pos);
                                }
                                // The empty line: the header is finished and pos still points at
                                // its line-ending character.
                                m_processingHeader = false;
                            }
                            // Step over the '\r' '\n' pair.
                            while (c != '\n') {
                                // The read ends on '\r', so the '\n' comes with the next read; the
                                // line itself is already handled, and only the skip is remembered.
                                if ((pos + 1) == read) {
                                    if (m_debug) {
                                        m_output.appendAsASCIIChars(array, 0, read);
                                    }
                                    m_isLineFeedPending = true;
                                    m_name = null;
                                    return false;
                                }
                                ++pos;
                                c = (char) array[pos];
                            }
                            // A line ended by a bare '\n' reaches this point without entering the
                            // loop above.
                            lineStart = pos + 1;
                            m_name = null;
                            break;

                        case ':':
                            if (m_responseCodeSeen) {
                                if (m_name == null) {
                                    m_name = m_stringBuffer.copy(true);
                                    m_stringBuffer.clear();
                                } else {
                                    m_stringBuffer.append(':');
                                }
                            }
                            break;

                        case ' ':
                            // A space also ends a pending name, so "Name : v" yields the name Name
                            // and the value ": v".
                            if (m_responseCodeSeen && m_stringBuffer.length() > 0 && m_name == null) {
                                m_name = m_stringBuffer.copy(true);
                                m_stringBuffer.clear();
                                break;
                            }
                            // otherwise treated like a tab
                        case '\t':
                            // Blanks at the start of a line or value are dropped; inner ones fall
                            // through to be appended.
                            if (m_stringBuffer.length() == 0) {
                                break;
                            }
                        default:
                            m_stringBuffer.append(c);
                    }
                }
                // The header did not end within this read.
                if (m_processingHeader) {
                    if (m_debug) {
                        m_output.appendAsASCIIChars(array, 0, read);
                    }
                    // The next call continues the current line from m_stringBuffer and m_name.
                    return false;
                }
            } // while (m_processingHeader)
            if (m_debug) {
                m_log.debug("HEADER = \n" + m_output);
            }
            try {
                // m_isInError is set first so the finally block closes the channel before
                // ObjectMovedException propagates.
                if (m_redirect != null) {
                    m_isInError = true;
                    throw new ObjectMovedException(m_responseCode, m_redirect, m_newCookies);
                }
                if (m_error != null) {
                    // Under recovery the error is withheld when a body follows, so it can still be
                    // read. A body is assumed with chunked encoding, or with a Content-Length that
                    // is not 0. Example: a 404 with Content-Length 512 returns true; a 404 with
                    // neither header throws.
                    boolean noBody = !m_isFaultTolerant;
                    if (!noBody) {
                        if (m_lengthEncoding == null) {
                            noBody = !m_isChunkedEncoding;
                        } else {
                            noBody = (SimpleIntParser.parseInt(m_lengthEncoding) == 0);
                        }
                    }
                    if (noBody) {
                        m_isInError = true;
                        throw m_error;
                    }
                } else if (m_newCookies != null && m_cookies.isAugmenting(m_newCookies.iterator())) {
                    m_isInError = true;
                    throw new ObjectMovedException(m_responseCode, null, m_newCookies);
                }
            }
            finally {
                // This is also true after a tolerated markup-only response, so the channel is
                // closed even though parse returns true.
                if (m_isInError) {
                    channel.close();
                }
            }
            if (m_redirect != null) {
                throw new ObjectMovedException(m_responseCode, m_redirect, m_newCookies);
            }
            // pos is one past the final '\n' here, so only body bytes are kept.
            if (read > pos) {
                m_remaining = m_readBufferReference.getSubSequence(pos, read);
            }
            break;
        } // for(--;;)
        return true;
    }

    /**
     * Returns every flag to its starting state for a new response and takes the Cookies that later
     * Set-Cookie values are checked against.
     */
    public final void reset(Cookies cookies)
    {
        m_stringBuffer.clear();
        m_header.clear();
        m_remaining = ByteArrayReference.NULL_REFERENCE;
        // Restores the full length so the next parse can fill the whole buffer.
        m_readBufferReference.setLength(DEFAULT_BUFFER_SIZE);
        m_cookies = cookies;
        m_isChunkedEncoding = false;
        m_isGZipEncoding = false;
        m_lengthEncoding = null;
        m_redirect = null;
        m_responseCodeSeen = false;
        m_explicitContentLength = false;
        m_seenTransferEncoding = false;
        m_seenContentEncoding = false;
        m_processingHeader = true;
        m_isInError = false;
        m_newCookies = null;
        m_name = null;
        m_responseCode = 0;
        m_isRedirect = false;
        m_error = null;
        m_isLineFeedPending = false;
    }

    @Override
    public String toString()
    {
        // Shows only the text collected for the current, unfinished line.
        final UnsyncStringBuffer sb = new UnsyncStringBuffer();
        sb.append(m_stringBuffer);
        return sb.toString();
    }

    /*
     * Reads the status code from the status line and records the matching
     * error or redirect state.
     */

    private boolean diagnoseResponse(CharArrayReference line)
            throws NoHeadersException
    {
        final int length = line.length();
        // A response starting with markup carries no headers at all.
        if (length > 0 && line.charAt(0) == '<') {
            m_isInError = true;
            throw new NoHeadersException();
        }
        int offset = 0;
        int count = length;
        // Scanning starts after the 8 characters of "HTTP/1.1" and takes the token between the
        // first whitespace and the next. For "HTTP/1.1 404 Not Found" offset is 9 and count is 12,
        // parsing "404"; without a reason phrase, count stays at the line length.
        for (int whitespace = 0, i = "HTTP/1.1".length(); i < length; ++i) {
            if (CharacterClasses.isWhitespace(line.charAt(i))) {
                if (whitespace != 0) {
                    count = i;
                    break;
                }
                whitespace = 1;
            } else if (whitespace != 0 && offset == 0) {
                offset = i;
            }
        }
        m_responseCode = SimpleIntParser.parseInt(line, offset, count - offset);
        // Redirect codes only set m_isRedirect, and OK and INTERNAL_SERVER_ERROR record nothing,
        // so a server error reads like a normal response. NO_CONTENT stores a NoContentException;
        // every other code stores an exception carrying the status line text.
        switch (m_responseCode) {
            case HTTPInputStream.MOVED_PERMANENTLY:
            case HTTPInputStream.OBJECT_MOVED:
            case HTTPInputStream.SEE_OTHER:
            case HTTPInputStream.TEMPORARY_REDIRECT: {
                m_isRedirect = true;
                break;
            }
            case HTTPInputStream.OK:
            case HTTPInputStream.INTERNAL_SERVER_ERROR: {
                break;
            }
            case HTTPInputStream.NO_CONTENT: {
                m_error = new NoContentException();
                break;
            }
            case HTTPInputStream.NOT_FOUND_205:
            case HTTPInputStream.NOT_FOUND:
            case HTTPInputStream.GONE:
            case HTTPInputStream.CANNOT_FIND_SERVER:
            case HTTPInputStream.SERVICE_TEMPORARILY_UNAVAILABLE: {
                m_error = new FileNotFoundException(line.toString());
                break;
            }
            case HTTPInputStream.GATEWAY_TIMEOUT: {
                m_error = new ConnectException(line.toString());
                break;
            }
            case HTTPInputStream.FORBIDDEN: {
                m_error = new ForbiddenException(line.toString());
                break;
            }
            case HTTPInputStream.BAD_REQUEST: {
                m_error = new BadRequestException(line.toString());
                break;
            }
            case HTTPInputStream.AUTHORIZATION_REQUIRED: {
                m_error = new AuthorizationRequiredException(line.toString());
                break;
            }
            default: {
                m_error = new IOException(line.toString());
                break;
            }
        }
        return m_isRedirect;
    }
}

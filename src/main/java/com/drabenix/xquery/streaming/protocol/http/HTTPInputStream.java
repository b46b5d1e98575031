package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.xml.parser.io.TruncatedStreamException;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.protocol.http.encoding.ChunkEncoding;
import com.drabenix.xquery.streaming.protocol.http.encoding.EmptyEncoding;
import com.drabenix.xquery.streaming.protocol.http.encoding.Encoding;
import com.drabenix.xquery.streaming.protocol.http.encoding.GZipEncoding;
import com.drabenix.xquery.streaming.protocol.http.encoding.LengthEncoding;
import com.drabenix.xquery.streaming.protocol.http.encoding.NoTransferEncoding;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

/**
 * Input stream that expects to receive and process an HTTP header before the body.
 */
public class HTTPInputStream
	extends InputStream {
	//
	// Constants
	//

	// Success responses

	/** Standard response for success. */
	public static final int OK = 200;
	/** Object has been Created. */
	public static final int CREATED = 201;
	/** Non-authorative Information. */
	public static final int PARTIAL_INFORMATION = 203;
	/** No Content. */
	public static final int NO_CONTENT = 204;
	/** The Server encountered an unexpected condition which prevented it from fulfilling the request. */
	public static final int NOT_FOUND_205 = 205;

	// Redirection Responses
	/** The requested resource corresponds to any one of a set of representations. */
	public static final int MULTIPLE_CHOICES = 300;
	/** The move is permanent. */
	public static final int MOVED_PERMANENTLY = 301;
	/** Object has moved. */
	public static final int OBJECT_MOVED = 302;
	/** See other. */
	public static final int SEE_OTHER = 303;
	/** Unmodified. */
	public static final int NOT_MODIFIED = 304;
	/** Use Proxy. */
	public static final int USE_PROXY = 305;
	/** Temporary Redirect. */
	public static final int TEMPORARY_REDIRECT = 307;

	// Client Error Requests
	/** Bad request */
	public static final int BAD_REQUEST = 400;
	/** Authorization Required. */
	public static final int AUTHORIZATION_REQUIRED = 401;
	/** Forbidden. */
	public static final int FORBIDDEN = 403;
	/** Object Not found. */
	public static final int NOT_FOUND = 404;
	/** Proxy Authentication Required. */
	public static final int PROXY_AUTHENTICATION_REQUIRED = 407;
	/** Deleted. */
	public static final int GONE = 410;
	/** Request Entity Too Large. */
	public static final int REQUEST_ENTITY_TOO_LARGE = 413;

	// Server error responses
	/** Internal Server Error. */
	public static final int INTERNAL_SERVER_ERROR = 500;
	/** Cannot find Server. */
	public static final int CANNOT_FIND_SERVER = 502;
	/** Service Temporarily Unavailable. */
	public static final int SERVICE_TEMPORARILY_UNAVAILABLE = 503;
	/** Gateway timeout. */
	public static final int GATEWAY_TIMEOUT = 504;

	//////
	/** Back-off and try again. */
	public static final int BACK_OFF_AND_TRY_AGAIN = 999;
	//////

	//
	// Fields
	//

	/** The query runtime context. */
	private final QueryRuntime m_queryRuntime;

	/** The underlying input stream. */
	private InputStream m_inputStream;

	/** Buffered bytes for objects input stream. */
	private byte[] m_buffered;

	/** First offset to read from. */
	private int m_offset;

	/** Number of bytes of valid bytes in m_buffered[]. */
	private int m_count;

	/** The HTTP response code. */
	private int m_responseCode;

	/** Is at end. */
	private boolean m_isAtEnd;

	/** Acutal decoding to support Transfer encoding. */
	private Encoding m_transferEncoding;

	/** Is this a fault tolerant stream? */
	private final boolean m_isFaultTolerant;

	/** Is regiestered to handle a redirect? */
	private boolean m_isRedirect;

	/** Error occurred. */
	private IOException m_error;

	/** Error listener. */
	private HeaderListener m_errorHeaderListener;

	/** The cookie cache. */
	private final Cookies m_cookies;

	/** True if the server confirmed the resource has not yet been modified. */
	private boolean m_isNotModified;

	//////
	// Statics
	//////

	/** The content length. */
	private static final String CONTENT_LENGTH = "Content-Length";
	/** The transfer encoding value. */
	private static final String TRANSFER_ENCODING = "Transfer-Encoding";
	/** The encoding encoding value. */
	private static final String CONTENT_ENCODING = "Content-Encoding";
	/** For chunked encoding responses. */
	private static final String CHUNKED_LITERAL = "chunked";
	/** For determinnig a redirected location. */
	private static final String LOCATION = "Location";
	/** Sets a Cookie. */
	private static final String SET_COOKIE = "Set-Cookie";

	//
	// Methods
	//

	/**
	 * Constructor.
	 * @param inputStream As describe.
	 * @param headerListener For the HTTP header data.
	 * @throws java.io.IOException If an I/O error.
	 */
	public HTTPInputStream(final QueryRuntime queryRuntime, final InputStream inputStream, final HeaderListener headerListener, final Cookies cookies, final boolean isFaultTolerant)
		throws IOException {
		this(queryRuntime, inputStream, headerListener, cookies, isFaultTolerant, true);
	}

	/**
	 * Constructor.
	 * @param inputStream As describe.
	 * @param headerListener For the HTTP header data.
	 * @throws java.io.IOException If an I/O error.
	 */
	protected HTTPInputStream(final QueryRuntime queryRuntime, final InputStream inputStream, final HeaderListener headerListener, final Cookies cookies, final boolean isFaultTolerant, final boolean doHeader)
		throws IOException {
		m_queryRuntime = queryRuntime;
		m_inputStream = inputStream;
		// The same 1024-byte buffer holds header bytes while scanning and body bytes afterwards.
		// Header lines longer than it are read across several refills.
		m_buffered = new byte[1024];

		m_isFaultTolerant = isFaultTolerant;

		m_cookies = cookies;

		// With doHeader false nothing is parsed and m_transferEncoding stays null, so header() has
		// to run before the first read. Parsing here means the constructor itself may throw for
		// redirects, back-off and error statuses.
		if (doHeader)
			header(headerListener);
	}

	/**
	 * Reads the next byte of data from the input stream.
	 * @return the next byte of data, or <code>-1</code> if the end of the
	 * stream is reached.
	 * @exception IOException  if an I/O error occurs.
	 */
	public final int read()
		throws IOException {
		int result;
		if (m_isAtEnd)
			result = -1;
		else {
			// Refill only once every buffered byte is used. At the end readImpl returns -1, which
			// leaves m_count negative so the test below yields -1.
			if (m_offset >= m_count) {
				m_offset = 0;
				m_count = readImpl(m_buffered, 0, m_buffered.length);
			}

			// Masking turns the signed byte into 0..255, so a 0xFF data byte is not taken for end
			// of stream.
			result = (m_offset < m_count) ? (m_buffered[m_offset++] & 0xff) : -1;
		}
		return result;
	}

	/** 
     * Reads up to <code>len</code> bytes of data from the input stream into 
     * an array of bytes. An attempt is made to read as many as 
     * <code>len</code> bytes, but a smaller number may be read, possibly 
     * zero. The number of bytes actually read is returned as an integer.
     *
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset in array <code>b</code>
     *                   at which the data is written.
     * @param      len   the maximum number of bytes to read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the stream has been reached.
     * @exception  IOException  if an I/O error occurs.
	 */
	public final int read(final byte[] b, final int off, final int len)
		throws IOException {
		int result;
		if (m_isAtEnd)
			result = -1;
		else if (m_offset < m_count) {
			// Buffered bytes are served first. The rest of the request comes straight from the
			// transfer encoding into the caller's array, bypassing m_buffered.
			int count = Math.min(len, m_count - m_offset);
			result = count;
			System.arraycopy(m_buffered, m_offset, b, off, count);
			m_offset += count;

			if (m_offset == m_count) {
				// This runs only when the request used up the buffer. If this read hits the end,
				// the bytes already copied are still returned rather than -1.
				int totalBytesRead = readImpl(b, off + count, len - count);
				if (totalBytesRead >= 0)
					result += totalBytesRead;
			}
		} else {
			result = readImpl(b, off, len);
		}

		return result;
	}

	/** 
     * Closes this input stream and releases any system resources 
     * associated with the stream.
     * <p>
     * The <code>close</code> method of <code>InputStream</code> doesnothing.
     *
     * @exception  IOException  if an I/O error occurs.
	 */
	public void close()
		throws IOException {
		m_inputStream.close();
	}

	/** 
     * Returns the number of bytes that can be read (or skipped over) from this 
     * input stream without blocking by the next caller of a method for this 
     * input stream. The next caller might be the same thread or or another 
     * thread. 
     *
     * @return     the number of bytes that can be read from this input stream
     *             without blocking.
     * @exception  IOException  if an I/O error occurs.
	 */
	public int available()
		throws IOException {
		return (m_offset < m_count) ? m_count - m_offset : (m_isAtEnd ? -1 : m_inputStream.available());
	}

	/** 
     * Marks the current position in this input stream. A subsequent call to 
     * the <code>reset</code> method repositions this stream at the last marked 
     * position so that subsequent reads re-read the same bytes.
     * <p>
     * The <code>mark</code> method of <code>InputStream</code> does nothing.
     *
     * @param   readlimit   the maximum limit of bytes that can be read before
     *                      the mark position becomes invalid.
     * @see     java.io.InputStream#reset()
	 */
	public void mark(final int readlimit) {
		m_inputStream.mark(readlimit);
	}

	/**
	 * Repositions this stream to the position at the time the mark method was last called on this input stream.
	 * @throws java.io.IOException An I/O error occurs.
	 */
	public void reset()
		throws IOException {
		m_inputStream.reset();
	}

	/**
	 * Tests if this input stream supports the mark and reset methods.
	 * @return True if the mark and reset methods are supported; false otherwise.
	 */
	public boolean markSupported() {
		return m_inputStream.markSupported();
	}

	/**
	 * Gets the HTTP response code.
	 * @return The response code;.
	 */
	public final int getResponseCode() {
		return m_responseCode;
	}

	/**
	 * Determines if the server confirmed that the resource has not yet been modified.
	 * @return True if not yet modified; false otherwise.
	 */
	public final boolean isNotModified() {
		return m_isNotModified;
	}

	///////////////////////////////////////////////////////////////////////
	//
	// Private Methods
	//
	///////////////////////////////////////////////////////////////////////

	/**
	 * Read (chunk) from this stream.
	 * @param b As described.
	 * @param offset As described.
	 * @param length As described.
	 * @return Bytes read or -1 on EOF.
	 * @throws IOException On error.
	 */
	private int readImpl(final byte[] b, final int offset, final int length)
		throws IOException {
		int result;
		if (m_isAtEnd)
			result = -1;
		else if (length == 0)
			result = 0;
		else {
			result = m_transferEncoding.read(b, offset, length);
			// The first negative result latches m_isAtEnd. So markExhausted runs once, and later
			// calls return -1 without touching the encoding.
			if (result < 0) {
				m_isAtEnd = true;
				markExhausted();
			}
		}
		return result;
	}

	/**
	 * Parses the header.
	 * @param headerListener Callback for processing the header records.
	 * @throws java.io.IOException Am I/O error occurs.
	 */
	protected void header(HeaderListener headerListener)
		throws IOException {
		beginHeaderProcessing(headerListener);
		UnsyncStringBuffer recordBuffered = null;
		boolean doLog = false;
		Log systemLog = m_queryRuntime.getSystemLog();
		if (systemLog.isLoggingEnabledForDebug()) {
			doLog = true;
			recordBuffered = new UnsyncStringBuffer(512);
		}

		m_count = m_inputStream.read(m_buffered);

		boolean seenResponseCode = false;
		int lineStartOffset = 0;

		UnsyncStringBuffer lineBuffered = new UnsyncStringBuffer();
		CharArrayReference propertyName = null;

		HeaderImpl header = new HeaderImpl(m_queryRuntime);

		// Nothing arrived before the header. Fault tolerant mode reports a text/html Content-Type
		// and an empty body. It then returns without calling the listener's end() or reporting a
		// response code.
		if (m_count < 0) {
			if (m_isFaultTolerant) {
				// Default to HTML.
				header.m_name = HTTPStreamDescriptor.CONTENT_TYPE;
				header.m_value = ContentType.TEXT_HTML;
				onHeaderProperty(headerListener, header);
				m_transferEncoding = EmptyEncoding.getInstance();
				return;
			} else
				throw new TruncatedStreamException();
		}

		// Local flags.
		boolean seenContentLength = false;
		boolean seenTransferEncoding = false;
		boolean seenContentEncoding = false;

		//
		// Process header.
		//

		boolean scanningHeader = true;
		boolean seenChunkedHeader = false;
		boolean seenGZipHeader = false;
		List cookies = null;
		CharArrayReference contentLength = null;
		CharArrayReference location = null;

		while (scanningHeader) {
			while (scanningHeader && m_offset < m_count) {
				boolean endOfLine = false;
				char currentChar = (char) m_buffered[m_offset];
				switch (currentChar) {
					// Colons on the status line are dropped. On a header line only the first ':'
					// ends the name; later ones, as in a URL value, stay in the value.
					case ':' :
						// Look for property name. This is the text before the first ':' on a header line.
						if (seenResponseCode) {
							if (propertyName == null) {
								propertyName = lineBuffered.copy(true);
								lineBuffered.clear();
							} else
								lineBuffered.append(':');
						}
						break;

					// A space after a non-empty token, before any colon, also ends the name. So
					// "Name value" gives the name "Name" and the value "value".
					case ' ' :
						if (seenResponseCode && lineBuffered.length() > 0 && propertyName == null) {
							propertyName = lineBuffered.copy(true);
							lineBuffered.clear();
							break;
						}
					// Fall through

					case '\t' :
						// Spaces and tabs at the start of a token are skipped, which strips the
						// blank after "Name:". Inner ones are kept.
						if (lineBuffered.length() == 0)
							break;
					// Fall through

					default :
						lineBuffered.append(currentChar);
						break;

					// An empty line ends the header. A line counts as non-empty when its
					// terminator is not at the line's start offset. It also counts when a name or
					// text was taken from a line begun in an earlier buffer fill, since a refill
					// resets lineStartOffset to 0.
					case '\r' :
					case '\n' :
						// An empty line ends the header.
						if (((propertyName != null || lineBuffered.length() > 0) && lineStartOffset <= 0) || (m_offset - lineStartOffset) != 0) {
							if (!seenResponseCode) {

								//
								// Response code line
								//
								seenResponseCode = true;
								int lineLength = lineBuffered.length();
								// A status line ending in "OK" is not parsed. m_responseCode stays
								// 0, and OK is reported to the listener at the end of header().
								if (lineLength < 2 || lineBuffered.charAt(lineLength - 2) != 'O' || lineBuffered.charAt(lineLength - 1) != 'K')
									try {
										diagnoseResponse(headerListener, lineBuffered);
									} catch (NoHeadersException noHeadersEx) {
										// A body starting with '<' carries no header. Fault
										// tolerant mode stops scanning after this line, and the
										// body given to the encoding begins after its terminator.
										if (m_isFaultTolerant)
											scanningHeader = false;
										else
											throw noHeadersEx;
									}

								// Without an error header listener the error is thrown at once,
								// before the rest of the header is read. Only 401 supplies one.
								if (m_error != null && (m_responseCode == AUTHORIZATION_REQUIRED || !m_isFaultTolerant)) {
									if (m_errorHeaderListener == null)
										throw m_error;
									else {
										m_errorHeaderListener.begin();
										m_errorHeaderListener.onResponseCode(m_responseCode);
										// From here on, properties and end() go to the exception's
										// listener. The caller's listener has received only
										// begin() and the response code.
										headerListener = m_errorHeaderListener;
									}
								}

								lineBuffered.clear();
							} else {
								//
								// Property entry.
								//
								header.m_name = (propertyName != null) ? propertyName : lineBuffered.copy(true);
								// Name and value are copied because lineBuffered is cleared and
								// reused. A line with no separator gets the null-reference value.
								header.m_value = (propertyName != null) ? lineBuffered.copy(true) : CharArrayReference.NULL_REFERENCE;

								// Look for the "content length" and "transfer encoding" properties.
								boolean seenTransferHeader = false;
								// Each line is tested for at most one of Content-Length,
								// Transfer-Encoding and Content-Encoding. Once a name has been
								// found, later lines with that name are ignored. A matched line is
								// not checked for cookies or Location.
								if (!seenContentLength) {
									seenContentLength = Strings.equalsIgnoreCase(header.m_name, CONTENT_LENGTH);
									if (seenContentLength) {
										contentLength = header.m_value;
										seenTransferHeader = true;
									}
								}

								// Any Transfer-Encoding header ends further checks for that name,
								// but only the value "chunked" selects chunk decoding.
								if (!seenTransferEncoding && !seenTransferHeader) {
									seenTransferEncoding = Strings.equalsIgnoreCase(header.m_name, TRANSFER_ENCODING);
									if (seenTransferEncoding && Strings.equalsIgnoreCase(header.m_value, CHUNKED_LITERAL)) {
										seenChunkedHeader = true;
										seenTransferHeader = true;
									}
								}

								// Look for the "content encoding" property.
								if (!seenContentEncoding && !seenTransferHeader) {
									seenContentEncoding = Strings.equalsIgnoreCase(header.m_name, CONTENT_ENCODING);
									// Only the whole value "gzip", ignoring case, selects
									// decompression.
									if (seenContentEncoding && Strings.equalsIgnoreCase(header.m_value, "gzip")) {
										seenGZipHeader = true;
										seenTransferHeader = true;
									}
								}

								// Cookies and Location are gathered only for the redirect codes
								// flagged in diagnoseResponse.
								if (m_isRedirect && !seenTransferHeader) {
									if (Strings.equalsIgnoreCase(header.m_name, SET_COOKIE)) {
										if (cookies == null)
											cookies = new ArrayList();

										// Copied because the header record is reused for every
										// line.
										cookies.add(header.m_value.copy(true));
									} else if (Strings.equalsIgnoreCase(header.m_name, LOCATION)) {
										location = Strings.normalize(header.m_value);
									}
								}

								// The listener receives the same Header object each time and must
								// copy whatever it keeps.
								onHeaderProperty(headerListener, header);

								lineBuffered.clear();
							}
						} else {
							// Copy the HTTP header ...
							if (doLog)
								recordBuffered.appendAsASCIIChars(m_buffered, 0, m_offset);
							scanningHeader = false;
						}

						// Seek to end of line ...
						while (currentChar != '\n') {
							// Skipping to '\n' accepts both CRLF and bare LF endings. The
							// terminator can sit at the end of the buffer; the refill sets
							// m_offset to -1 so the pre-increment lands on 0. The stream ending
							// here always throws, whatever the fault tolerance.
							if (m_offset + 1 == m_count) {
								if (doLog)
									recordBuffered.appendAsASCIIChars(m_buffered, 0, m_count);
								m_offset = -1;
								m_count = m_inputStream.read(m_buffered);
								if (m_count < 0)
									throw new TruncatedStreamException();
							}
							currentChar = (char) m_buffered[++m_offset];
						}

						endOfLine = true;
						propertyName = null;
						break;
				}
				// Moves past the '\n' so the next line starts on its first byte.
				m_offset++;
				if (endOfLine) {
					lineStartOffset = m_offset;
				}
			}

			if (scanningHeader) {
				// Characters of a partial line stay in lineBuffered across the refill; only the
				// offsets restart.
				m_offset = 0;
				lineStartOffset = m_offset;

				if (doLog)
					recordBuffered.appendAsASCIIChars(m_buffered, 0, m_count);
				m_count = m_inputStream.read(m_buffered);
				if (m_count < 0 && !m_isFaultTolerant)
					throw new TruncatedStreamException();
				else if (m_count < 0) {
					// In fault tolerant mode the end of the stream ends the header, and no body
					// follows.
					m_count = 0;
					scanningHeader = false;
				}
			}
		}

		endHeaderProcessing(headerListener);

		if (doLog)
			systemLog.debug("HEADER = \n" + recordBuffered);

		//
		// If a redirect, throw.
		//
		if (location != null) {
			if (doLog)
				systemLog.debug("Redirect to [" + location + "]");
			// A Location ends processing with an exception carrying the status and any cookies,
			// and no body is bound.
			throw new ObjectMovedException(m_responseCode, location, cookies);
		}

		//
		// If error, check whether stream output was probably requested.
		//
		if (m_error != null) {
			boolean probablyStreamOutputNotRequested = !m_isFaultTolerant;

			if (!probablyStreamOutputNotRequested) {

				// If Content length not specified, assume not requested if
				// there is no chunk encoding.
				if (contentLength == null)
					probablyStreamOutputNotRequested = !seenChunkedHeader;
				else {
					int contentLengthValue = SimpleIntParser.parseInt(contentLength);
					// If length of zero, assume not requested.
					probablyStreamOutputNotRequested = (contentLengthValue == 0);
				}
			}
		} else {
			// A redirect status with cookies but no Location still throws, with a null location,
			// when m_cookies.isAugmenting accepts the cookies.
			if (cookies != null && m_cookies.isAugmenting(cookies.iterator())) {
				if (doLog)
					systemLog.debug("Redirect to [" + location + "]");
				throw new ObjectMovedException(m_responseCode, null, cookies);
			}
		}

		// Chunked takes precedence over Content-Length. With neither, NoTransferEncoding is used.
		if (seenChunkedHeader)
			m_transferEncoding = new ChunkEncoding();
		else if (seenContentLength) {
			m_transferEncoding = new LengthEncoding(contentLength);
		}

		if (m_transferEncoding == null)
			m_transferEncoding = new NoTransferEncoding();

		// Gzip wraps the transfer decoding, so the body is de-chunked or length-limited before it
		// is decompressed.
		if (seenGZipHeader)
			m_transferEncoding = new GZipEncoding(m_transferEncoding);

		// Prime
		m_transferEncoding.bind(m_buffered, m_offset, (m_count - m_offset), m_inputStream);
		// bind has received the body bytes already read past the blank line. Emptying the buffer
		// sends the next read through the encoding.
		m_offset = 0;
		m_count = 0;

		if (m_error != null && (m_responseCode == AUTHORIZATION_REQUIRED || !m_isFaultTolerant)) {
			// This holds because the same condition at the status line threw m_error when no
			// listener was set.
			assert (m_errorHeaderListener != null) : "Must have arisen from an error that wanted to listen for headers.";
			// The body is read to its end before the error is thrown.
			readFullyResponse();
			throw m_error;
		}

		// 0 means no status code was parsed, because the line ended in "OK" or had no header. OK
		// is reported instead.
		if (m_responseCode == 0)
			headerListener.onResponseCode(OK);
	}

	/**
	 * Diagnosises the response
	 * @param callback Error handling callback for response code.
	 * @param responseLine The response line.
	 * @throws NoHeadersException If header cannot be detected.
	 * @throws BackOffException If the server asks to back off and try again.
	 */
	private void diagnoseResponse(final HeaderListener callback, final CharArrayReference responseLine)
		throws NoHeadersException, BackOffException {
		int responseLineLength = responseLine.length();
		int responseLineEnd = responseLineLength;

		// A leading '<' means the server sent markup with no status line.
		if (responseLineLength > 0 && responseLine.charAt(0) == '<')
			throw new NoHeadersException();

		int responseCodeStart = 0;
		boolean seenSpaces = false;
		// Scanning starts after the 8-character protocol token, and the code is the text between
		// the first and second whitespace. For "HTTP/1.1 404 Not Found" the space at 8 is seen,
		// the code starts at 9 and ends at 12, so "404" is parsed. Without a reason phrase the
		// code runs to the end of the line.
		for (int i = "HTTP/1.1".length(); i < responseLineLength; i++) {
			char c = responseLine.charAt(i);
			if (CharacterClasses.isWhitespace(c)) {
				if (seenSpaces) {
					responseLineEnd = i;
					break;
				} else
					seenSpaces = true;
			} else if (seenSpaces && responseCodeStart == 0) {
				responseCodeStart = i;
			}
		}

		// The listener gets the code before it is classified, so error and back-off statuses reach
		// it too.
		m_responseCode = SimpleIntParser.parseInt(responseLine, responseCodeStart, (responseLineEnd - responseCodeStart));

		////
		callback.onResponseCode(m_responseCode);
		////

		// Deal with response code.
		switch (m_responseCode) {
			// 500 is handled like success: no error is set and the body is streamed.
			case OK :
			case CREATED :
			case PARTIAL_INFORMATION :
			case INTERNAL_SERVER_ERROR :
				// Codes that don't cause errors.
				break;

			case NO_CONTENT :
				m_error = new NoContentException();
				break;

			case NOT_FOUND :
			case NOT_FOUND_205 :
			case GONE :
			case CANNOT_FIND_SERVER :
			case SERVICE_TEMPORARILY_UNAVAILABLE :
				m_error = new FileNotFoundException(responseLine.toString());
				break;

			case AUTHORIZATION_REQUIRED : {
				AuthorizationRequiredException arEx = new AuthorizationRequiredException(responseLine.toString());
				m_error = arEx;
				// The exception doubles as the header listener, so the 401 headers are collected
				// into it before it is thrown.
				m_errorHeaderListener = arEx;
				break;
			}

			case FORBIDDEN :
				m_error = new ForbiddenException(responseLine.toString());
				break;

			case BAD_REQUEST :
				m_error = new BadRequestException(responseLine.toString());
				break;

			case REQUEST_ENTITY_TOO_LARGE :
				m_error = new RequestEntityTooLargeException(responseLine.toString());
				break;

			case GATEWAY_TIMEOUT :
				m_error = new ConnectException(responseLine.toString());
				break;

			case MULTIPLE_CHOICES :
			case MOVED_PERMANENTLY :
			case OBJECT_MOVED :
			case SEE_OTHER :
			case TEMPORARY_REDIRECT :
				// Only these codes enable cookie and Location gathering; 304 and 305 are not among
				// them.
				m_isRedirect = true;
				break;

			// 304 sets no error, so the header is processed normally and isNotModified reports the
			// result.
			case NOT_MODIFIED :
				m_isNotModified = true;
				break;

			case BACK_OFF_AND_TRY_AGAIN :
				throw new BackOffException();

			// Every other status, including other 2xx codes, becomes a plain IOException with the
			// status line as its message.
			default :
				m_error = new IOException(responseLine.toString());
				break;
		}
	}

	/**
	 * Read fully from the stream.
	 * @throws IOException On error.
	 */
	private void readFullyResponse()
		throws IOException {
		while (read(m_buffered) > 0)
			;
	}

	/**
	 * Gets the input stream for the content.
	 * @return For the content.
	 */
	protected final InputStream getInputStream() {
		return m_inputStream;
	}

	/**
	 * Called at the beginning of header pass.
	 * @param listener For the header processing.
	 */
	protected void beginHeaderProcessing(final HeaderListener listener) {
		listener.begin();
	}

	/**
	 * Notifies <code>listener</code> of a header property.
	 * @param listener Listener to ntity with results. May be null.
	 * @param header Reused record to contain the next header value.
	 */
	protected void onHeaderProperty(final HeaderListener listener, final Header header) {
		// Null is accepted here. beginHeaderProcessing and endHeaderProcessing call the listener
		// directly and need it non-null.
		if (listener != null)
			listener.onHeaderProperty(header);
	}

	/**
	 * Called at the end of the header proecssing.
	 * @param listener For the hedader processing.
	 */
	protected void endHeaderProcessing(final HeaderListener listener) {
		listener.end();
	}

	/**
	 * Called when the stream has been exhausted.
	 */
	protected void markExhausted() {
	}
}

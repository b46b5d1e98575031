/*
 * Runs the engine's http protocol handler against a loopback HttpServer that is created on a free
 * port before each test and stopped after it. The handlers serve fixed XML, a 5000-byte alphabet
 * body sent plain, chunked, gzipped or cut to a size, conditional replies, redirects, a cookie
 * echo, error statuses and a non-standard status whose arrival times are logged. descriptor() asks
 * the handler for a StreamDescriptor of a served path, and most tests read its stream, properties
 * or errors. The last tests drive HTTPInputStream directly from scripted reads built by reads().
 */
package com.drabenix.xquery.streaming.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.EventRecorder;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.QueryRuntimeProxy;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class HttpStreamDescriptorTest {

	/**
	 * Fifteen characters long, which is the DOCUMENT_SIZE the /a.xml test expects.
	 */
	static final String XML = "<a x='1'>hi</a>";
	/**
	 * The Last-Modified header of /a.xml as epoch milliseconds; /cond treats any If-Modified-Since
	 * at or after it as not modified.
	 */
	static final long CHANGED = 784887151000L;

	final QueryRuntime m_runtime = new DefaultSystemContext(new XQueryEngine());
	/**
	 * Synchronized because the /backoff handler appends from the server's thread while the test
	 * thread polls it.
	 */
	final List<Long> m_backOffs = Collections.synchronizedList(new ArrayList<>());
	HttpServer m_server;

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system choose a free port, and url() reads the chosen one back.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/a.xml", exchange -> {
			exchange.getResponseHeaders().set("Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT");
			exchange.getResponseHeaders().set("ETag", "\"v1\"");
			send(exchange, 200, "text/xml; charset=UTF-8", XML.getBytes(StandardCharsets.UTF_8), false);
		});
		m_server.createContext("/chunked", exchange -> send(exchange, 200, "text/plain", body(), true));
		// The path after the seven-character /sized/ prefix is the body length, so /sized/4098
		// sends the first 4098 bytes of body(), chunked.
		m_server.createContext("/sized/", exchange -> send(exchange, 200, "text/plain",
				Arrays.copyOf(body(), Integer.parseInt(exchange.getRequestURI().getPath().substring(7))), true));
		m_server.createContext("/backoff", exchange -> {
			// Each request's arrival time is logged so backOffsWaitLongerEachTime can measure the
			// gaps between retries.
			m_backOffs.add(System.nanoTime());
			send(exchange, 999, "text/plain", new byte[0], false);
		});
		m_server.createContext("/gzip", exchange -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(body());
			}
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			send(exchange, 200, "text/plain", zipped.toByteArray(), false);
		});
		m_server.createContext("/cond", exchange -> {
			String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
			String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			// If-None-Match decides alone when present, matching * or "v2". Only without it is
			// If-Modified-Since compared, giving 304 when it is CHANGED or later, so CHANGED -
			// 60000 still gets the page.
			boolean notModified = tag != null ? tag.equals("*") || tag.equals("\"v2\"")
					: since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
							.toEpochMilli() >= CHANGED;
			exchange.getResponseHeaders().set("ETag", "\"v2\"");
			send(exchange, notModified ? 304 : 200, "text/xml", notModified ? new byte[0] : XML.getBytes(), false);
		});
		// /found redirects with an absolute Location and sets cookie id=7; /moved then redirects
		// with a relative Location, so a followed request ends at /echo.
		m_server.createContext("/found", exchange -> redirect(exchange, 302, url("/moved"), "id=7"));
		m_server.createContext("/moved", exchange -> redirect(exchange, 301, "/echo", null));
		m_server.createContext("/echo", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			exchange.getResponseHeaders().set("Set-Cookie", "s=1");
			// The reply text is the method, the Cookie header or null, and the request body,
			// separated by single spaces.
			send(exchange, 200, "text/plain", (exchange.getRequestMethod() + " " + cookie + " "
					+ new String(read(exchange.getRequestBody()))).getBytes(), false);
		});
		for (int status : new int[] { 400, 401, 403, 404 }) {
			// The loop variable is a fresh value on each pass, so each context answers with its
			// own status.
			m_server.createContext("/" + status, exchange -> send(exchange, status, "text/plain", new byte[0], false));
		}
		m_server.start();
	}

	@AfterEach
	void stop() {
		m_server.stop(0);
	}

	static void redirect(HttpExchange exchange, int status, String location, String cookie) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		if (cookie != null) {
			exchange.getResponseHeaders().set("Set-Cookie", cookie);
		}
		send(exchange, status, "text/plain", new byte[0], false);
	}

	static byte[] body() {
		// Letters a to z repeat, so byte i is 'a' + i % 26 and a lost or repeated run shows up in
		// the comparison.
		byte[] body = new byte[5000];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) ('a' + i % 26);
		}
		return body;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body, boolean chunked) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// For HttpExchange a length of 0 sends a chunked body and -1 sends none; otherwise the
		// exact length is declared, so the 15 bytes of XML go with Content-Length 15.
		exchange.sendResponseHeaders(status, chunked ? 0 : body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	String url(String path) {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
	}

	StreamDescriptor descriptor(String path) throws TLException {
		// Looks up the protocol handler registered for http and asks it for the descriptor of the
		// absolute URL.
		return m_runtime.getXQueryEngine().getInternalContext().getProtocolHandler(new CharString("http"))
				.getStreamDescriptor(m_runtime, new CharString(url(path)));
	}

	static byte[] read(InputStream stream) throws IOException {
		try (InputStream in = stream) {
			return in.readAllBytes();
		}
	}

	static String property(StreamDescriptor descriptor, TypedValue value, com.drabenix.util.xml.QName name)
			throws TLException {
		// getProperty fills the given value in place; a date-time is rendered as the epoch
		// milliseconds from getDateTime, anything else by toString.
		descriptor.getProperty(value, name);
		return value instanceof XSDateTime ? String.valueOf(((XSDateTime) value).getDateTime()) : value.toString();
	}

	@Test
	void xmlDocumentIsReadThroughTheEngine() throws TLException {
		EventRecorder recorder = new EventRecorder();
		// With ContentType.AUTO the /a.xml reply must be parsed as XML, giving element a with
		// attribute x and text hi between the document and end events.
		InputUtility.read(m_runtime, null, new SingletonIterator<CharArrayReference>(new CharString(url("/a.xml"))),
				ContentType.AUTO, recorder);
		assertEquals(Arrays.asList("document " + url("/a.xml"), "0 element a", "1 attribute x=1", "1 text hi", "end"),
				recorder.m_events);
	}

	@Test
	void bodyIsDecodedAndHeadersBecomeProperties() throws Exception {
		StreamDescriptor descriptor = descriptor("/a.xml");
		assertEquals(XML, new String(read(descriptor.getStream(m_runtime)), StandardCharsets.UTF_8));
		// The charset is split off the media type, so ORIGINAL_CONTENT_TYPE is only text/xml while
		// ORIGINAL_ENCODING holds UTF-8.
		assertEquals("text/xml", property(descriptor, new XSString(), InputSequenceProperties.ORIGINAL_CONTENT_TYPE));
		assertEquals("UTF-8", property(descriptor, new XSString(), InputSequenceProperties.ORIGINAL_ENCODING));
		assertEquals("784887151000", property(descriptor, new XSDateTime(), InputSequenceProperties.LAST_UPDATE_TIME));
		assertEquals("15", property(descriptor, new XSInteger(), InputSequenceProperties.DOCUMENT_SIZE));
		assertEquals("\"v1\"", property(descriptor, new XSString(), HTTPStreamDescriptor.ETAG_PROPERTY));
		assertEquals(url("/a.xml"), descriptor.getDocumentURI().toString());
		// Arrays.toString turns a mismatch into readable byte lists; the chunked and gzip replies
		// must both decode to the same 5000 bytes.
		assertEquals(Arrays.toString(body()), Arrays.toString(read(descriptor("/chunked").getStream(m_runtime))));
		assertEquals(Arrays.toString(body()), Arrays.toString(read(descriptor("/gzip").getStream(m_runtime))));
	}

	@Test
	void chunkedBodyIsReadWholeInParts() throws Exception {
		InputStream in = descriptor("/chunked").getStream(m_runtime);
		// The first 1000 bytes come from one readNBytes call and the rest from later reads, so the
		// stream must keep its place across calls.
		assertEquals(new String(body()), new String(in.readNBytes(1000)) + new String(read(in)));
	}

	@Test
	void conditionalRefetchGivesNullUnlessThePageChanged() throws Exception {
		// The extra arguments are a time in milliseconds and an ETag; a time one minute before
		// CHANGED gets the full page.
		assertEquals(XML, new String(read(descriptor("/cond").getStream(m_runtime, CHANGED - 60000, null))));
		// At CHANGED the server answers 304, which the descriptor gives as null.
		assertNull(descriptor("/cond").getStream(m_runtime, CHANGED, null));
		// The matching ETag gives 304 even though the time alone would fetch the page.
		assertNull(descriptor("/cond").getStream(m_runtime, CHANGED - 60000, new CharString("\"v2\"")));
	}

	@Test
	void redirectsAreFollowedWithTheirCookiesOrReported() throws Exception {
		MutableQueryRuntime runtime = new MutableQueryRuntime(m_runtime);
		// Only this runtime follows redirects; m_runtime keeps the default, which the second half
		// of the test expects to report them as an error.
		runtime.setOption(HTTPEngine.HTTP_FOLLOW_REDIRECTS, XSBoolean.TRUE);
		StreamDescriptor descriptor = descriptor("/found");
		// The request goes /found, /moved, /echo; the cookie id=7 set by the first hop reaches
		// /echo, and the echoed body is empty, hence the trailing space.
		assertEquals("GET id=7 ", new String(read(descriptor.getStream(runtime))));
		// The document URI becomes the final URL after the redirects.
		assertEquals(url("/echo"), descriptor.getDocumentURI().toString());
		// Without the option the first redirect ends in xq-dynamic-40202, whose message names the
		// absolute Location that /found sent.
		TLException e = assertThrows(TLException.class, () -> descriptor("/found").getStream(m_runtime));
		assertEquals("xq-dynamic-40202", e.getCode());
		assertTrue(e.getMessage().contains(url("/moved")), e.getMessage());
	}

	@Test
	void cookieManagerCarriesCookiesToTheNextRequest() throws Exception {
		CookieManager manager = new CookieManager();
		// The proxy answers only the key cookie-manager, so the handler finds this manager and no
		// other external object.
		QueryRuntime runtime = new QueryRuntimeProxy(m_runtime) {
			public Object getExternalObject(String key) {
				return key.equals("cookie-manager") ? manager : null;
			}
		};
		// Two separate descriptors share the manager: the first request has no cookie, and the s=1
		// set by its reply goes out with the second.
		assertEquals("GET null ", new String(read(descriptor("/echo").getStream(runtime))));
		assertEquals("GET s=1 ", new String(read(descriptor("/echo").getStream(runtime))));
	}

	@Test
	void existsAndPostAndHeaderListener() throws Exception {
		assertEquals(DocumentStatus.AVAILABLE, descriptor("/a.xml").exists(m_runtime));
		// /found answers 302, and with redirects not followed that counts as not existing.
		assertEquals(DocumentStatus.DOES_NOT_EXIST, descriptor("/found").exists(m_runtime));
		HeaderInfo info = new HeaderInfo();
		// Passing a request body turns the fetch into a POST, and the HeaderInfo collects the
		// reply's status and headers.
		InputStream reply = ((HTTPStreamDescriptor) descriptor("/echo")).getStream(m_runtime, info,
				new ByteArrayInputStream("q=1".getBytes()));
		assertEquals("POST null q=1", new String(read(reply)));
		assertEquals(200, info.getResponseCode());
		// The header name's case is not relied on, so Set-Cookie is accepted in any case.
		assertTrue(info.getHeaders().stream().anyMatch(h -> h.getKey().toString().equalsIgnoreCase("Set-Cookie")
				&& h.getValue().toString().equals("s=1")));
	}

	@Test
	void proxyOfTheDeploymentIsAskedForTheAbsoluteUri() throws Exception {
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> send(exchange, 200, "text/plain",
				exchange.getRequestURI().toString().getBytes(), false));
		proxy.start();
		// browser.proxy sends the request to the second server, which answers with the request URI
		// it received; getting the full URL back shows the absolute form was sent.
		XQueryEngine.getDeploymentProperties().setProperty("browser.proxy",
				"http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
		try {
			assertEquals(url("/a.xml"), new String(read(descriptor("/a.xml").getStream(m_runtime))));
		} finally {
			// The property is held by the engine class rather than this test, so it is removed
			// even when the assertion fails, keeping later tests off the proxy.
			XQueryEngine.getDeploymentProperties().remove("browser.proxy");
			proxy.stop(0);
		}
	}

	@Test
	void failedStatusesEndInTheirErrors() throws TLException {
		// 400 and 403 map to xq-dynamic codes that carry the status, 401 maps to a web-http code,
		// and 404 maps to the not-found code of InputUtility.
		assertEquals("xq-dynamic-40400", assertThrows(TLException.class, () -> descriptor("/400").getStream(m_runtime)).getCode());
		assertEquals("xq-dynamic-40403", assertThrows(TLException.class, () -> descriptor("/403").getStream(m_runtime)).getCode());
		assertEquals("web-http-00401", assertThrows(TLException.class, () -> descriptor("/401").getStream(m_runtime)).getCode());
		assertEquals(InputUtility.PATH_NOT_FOUND_EXCEPTION,
				assertThrows(TLException.class, () -> descriptor("/404").getStream(m_runtime)).getCode());
	}

	@Test
	void shortChunkedBodiesEndOnTheConnectionThatStaysOpen() throws Exception {
		// Each sized body must end at its last chunk and come back whole, for a tiny body of 5
		// bytes and one of 4098.
		for (int size : new int[] { 5, 4098 }) {
			assertEquals(new String(body(), 0, size), new String(read(descriptor("/sized/" + size).getStream(m_runtime))));
		}
	}

	/** A response whose reads give one piece each, split at |, with ~ for CR LF; then it ends. */
	static InputStream reads(String pieces) {
		// split drops trailing empty strings but keeps a leading one, so "|5~hello" after the
		// header text gives the header as one piece and the chunk as the next.
		Iterator<String> next = Arrays.asList(pieces.replace("~", "\r\n").split("\\|")).iterator();
		return new InputStream() {
			private InputStream m_piece = InputStream.nullInputStream();

			public int read() throws IOException {
				byte[] one = new byte[1];
				// Masks to 0 to 255 so a byte such as 0xff is not mistaken for end of stream.
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				Objects.checkFromIndexSize(off, len, b.length);
				// A read never spans two pieces: it moves to the next piece only once the current
				// one is used up, so each read boundary falls exactly at a |.
				int count = m_piece.read(b, off, len);
				if (count < 0 && next.hasNext()) {
					m_piece = new ByteArrayInputStream(next.next().getBytes());
					count = m_piece.read(b, off, len);
				}
				return count;
			}
		};
	}

	@ParameterizedTest
	@CsvSource({
			"5~hello~5~world~0~~, 3 10 100, helloworld",
			"1e~0123456789abcdefghijklmnopqrst~0~~, 12 100, 0123456789abcdefghijklmnopqrst",
			"|5~hello|~|1|4~abcdefghijklmnopqrst~0~~, 100, helloabcdefghijklmnopqrst",
			"|5~hello, 5 100, hello" })
	void chunkedBodyIsWholeWhateverTheReads(String wire, String sizes, String body) throws IOException {
		// The status line and Transfer-Encoding header share the first piece with any wire text
		// before the first |. In the third row the chunk size 14 arrives as 1 then 4 in separate
		// reads.
		InputStream in = new HTTPInputStream(m_runtime, reads("HTTP/1.1 200 OK~Transfer-Encoding: chunked~~" + wire),
				new HeaderInfo(), new Cookies(), false);
		String[] size = sizes.split(" ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[100];
		// Read sizes follow the list with the last one repeating, and each must fit the 100-byte
		// buffer.
		for (int i = 0, count; (count = in.read(buffer, 0, Integer.parseInt(size[Math.min(i, size.length - 1)]))) >= 0; i++) {
			out.write(buffer, 0, count);
		}
		assertEquals(body, out.toString());
	}

	@Test
	void headerEndsAtItsBlankLineWhereverReadsEndOrAtTheEndOfATolerantStream() throws Exception {
		// The 404 status line arrives alone in the first read and still ends in
		// FileNotFoundException from the constructor.
		assertThrows(FileNotFoundException.class, () -> new HTTPInputStream(m_runtime,
				reads("HTTP/1.1 404 Not Found|~Content-Length: 0~~"), new HeaderInfo(), new Cookies(), false));
		// With true the header may end at end of stream without its blank line; the constructor
		// must return within five seconds, and the stream then gives -1 at once.
		InputStream tolerant = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new HTTPInputStream(m_runtime,
				reads("HTTP/1.1 200 OK~Content-Type: text/plain~"), new HeaderInfo(), new Cookies(), true));
		assertEquals(-1, tolerant.read());
	}

	@Test
	void backOffsWaitLongerEachTime() throws Exception {
		StreamDescriptor descriptor = descriptor("/backoff");
		// The fetch runs on another thread so the test can watch the request times while it
		// retries; it is expected to end in TLException.
		CompletableFuture.runAsync(() -> assertThrows(TLException.class, () -> descriptor.getStream(m_runtime)));
		// Waits at most five seconds for three requests to be logged.
		for (long end = System.nanoTime() + 5_000_000_000L; m_backOffs.size() < 3 && System.nanoTime() < end;) {
			Thread.sleep(50);
		}
		// The gap between the second and third requests must be at least 0.6 seconds; with fewer
		// than three logged, get throws and the test fails.
		assertTrue(m_backOffs.get(2) - m_backOffs.get(1) >= 600_000_000L, m_backOffs.toString());
	}
}

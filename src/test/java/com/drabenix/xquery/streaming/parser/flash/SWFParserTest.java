/*
 * Builds small Flash movies byte by byte, serves them from a loopback HTTP server and checks the
 * events the engine's automatic reader gives for them. movie assembles the tags with tag and
 * bytes. read stores a movie in the shared path map before it asks the engine for the URL, and the
 * server handler answers each request from that map. One test drives SWFInputStream directly to
 * check how bytes read past a tag are replayed.
 */
package com.drabenix.xquery.streaming.parser.flash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.EventRecorder;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputUtility;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Movies that the test builds in bytes, served over loopback HTTP as Flash and read through the engine.
 */
class SWFParserTest {

	static final String XHTML = "{http://www.w3.org/1999/xhtml}";

	/**
	 * The test thread puts movies in and the server's handler thread looks them up by request
	 * path, so a path must be stored before its URL is read.
	 */
	static final Map<String, byte[]> MOVIES = new ConcurrentHashMap<String, byte[]>();
	static HttpServer s_server;

	final QueryRuntime m_runtime = new DefaultSystemContext(new XQueryEngine());

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system pick a free loopback port; read asks the server for it each time
		// it builds a URL.
		s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s_server.createContext("/", exchange -> {
			byte[] movie = MOVIES.get(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", "application/x-shockwave-flash");
			exchange.sendResponseHeaders(200, movie.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(movie);
			}
		});
		s_server.start();
	}

	@AfterAll
	static void stop() {
		s_server.stop(0);
	}

	List<String> read(String path, byte[] movie) throws TLException {
		MOVIES.put(path, movie);
		EventRecorder recorder = new EventRecorder();
		// AUTO leaves the choice of parser to the engine, and the server labels every response as
		// a Flash movie.
		InputUtility.read(m_runtime, null, new SingletonIterator<CharArrayReference>(
				new CharString("http://127.0.0.1:" + s_server.getAddress().getPort() + path)), ContentType.AUTO, recorder);
		return recorder.m_events;
	}

	/**
	 * A version 6 movie: a DefineFont2 of the glyphs H and i, a DefineText of them, a DefineEditText with a
	 * colour, an HTML one without, and a DoAction whose GetURL opens a page.
	 */
	static byte[] movie(boolean compressed) throws IOException {
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		// These header bytes follow the signature and length but go into the tag buffer, so in the
		// compressed movie they are deflated along with the tags.
		tags.write(bytes(0, 0, 12, 1, 0));
		tag(tags, 48, "Hi", 1, 0, 0, 0, 0, 2, 0, 6, 0, 6, 0, 6, 0);
		tag(tags, 11, "", 2, 0, 0, 0, 8, 0, 0x88, 1, 0, 20, 0, 2, 0, 1, 0);
		tag(tags, 37, "Plain field\0", 3, 0, 0, 0x85, 0, 1, 0, 20, 0, 0, 0, 0, 255, 0);
		tag(tags, 37, "<p>Rich <b>text</b></p>\0", 4, 0, 0, 0x80, 2, 0);
		String url = "http://example.org/page.html\0_blank\0";
		// url.length() is also its UTF-8 byte count because the text is plain ASCII.
		tag(tags, 12, url + "\0", 0x83, url.length(), 0);
		tag(tags, 0, "");
		ByteArrayOutputStream movie = new ByteArrayOutputStream();
		// Only the low byte of the length is written, so the whole movie must stay under 256
		// bytes. The length counts the 8 header bytes plus the uncompressed tags, so it is the
		// same in both variants.
		movie.write(bytes(compressed ? 'C' : 'F', 'W', 'S', 6, tags.size() + 8, 0, 0, 0));
		// Closing the deflater finishes the compressed data into movie. Closing a
		// ByteArrayOutputStream has no effect, so toByteArray still works afterwards in both
		// cases.
		try (OutputStream body = compressed ? new DeflaterOutputStream(movie) : movie) {
			tags.writeTo(body);
		}
		return movie.toByteArray();
	}

	/**
	 * Writes a tag whose body is the bytes, then the text.
	 */
	static void tag(ByteArrayOutputStream out, int code, String text, int... body) throws IOException {
		byte[] tail = text.getBytes(StandardCharsets.UTF_8);
		// The short tag header packs the code above a six-bit length, low byte first, so body and
		// text together must fit in six bits. For code 12 with a 6-byte body, 12 << 6 | 6 = 774,
		// whose low byte is 6, and 12 >> 2 = 3 is the high byte.
		out.write(bytes(code << 6 | body.length + tail.length, code >> 2));
		out.write(bytes(body));
		out.write(tail);
	}

	static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	@Test
	void movieGivesItsTextsAndLinksAsXhtmlCompressedOrNot() throws Exception {
		List<String> expected = Arrays.asList(
				"0 element " + XHTML + "html",
				"1 element " + XHTML + "head",
				"2 element " + XHTML + "meta",
				"3 attribute http-equiv=content-type",
				"3 attribute content=text/html; charset=utf-8",
				"2 element " + XHTML + "title",
				"1 element " + XHTML + "body",
				"2 element " + XHTML + "div",
				"3 element " + XHTML + "p",
				"4 text Hi",
				"4 text ",
				"2 element " + XHTML + "div",
				"3 element " + XHTML + "p",
				"4 text Plain field",
				"4 text ",
				"2 element " + XHTML + "div",
				"3 element " + XHTML + "p",
				"4 element " + XHTML + "p",
				"5 text Rich ",
				"5 element " + XHTML + "b",
				"6 text text",
				"4 element " + XHTML + "br",
				"2 element " + XHTML + "div",
				"3 element " + XHTML + "p",
				"4 element " + XHTML + "a",
				"5 attribute href=http://example.org/page.html",
				"5 text http://example.org/page.html",
				"end");
		List<String> events = read("/movie.swf", movie(false));
		// The first event names the document by a URL that holds the server's port and the path,
		// so it is dropped before comparing. Both variants must give the same events.
		assertEquals(expected, events.subList(1, events.size()));
		events = read("/compressed.swf", movie(true));
		assertEquals(expected, events.subList(1, events.size()));
	}

	@Test
	void movieCutInItsGlyphsOrInAFieldTextEndsTooEarly() throws Exception {
		byte[] movie = movie(false);
		// Each length stops the movie partway, before its End tag. Both cuts must report the
		// truncation code rather than the not-a-movie code.
		for (int cut : new int[] { 44, 66 }) {
			TLException e = assertThrows(TLException.class, () -> read("/cut.swf", Arrays.copyOf(movie, cut)));
			assertEquals("xq-flash-00001", e.getCode());
		}
	}

	@Test
	void emptyInputIsNoFlashMovie() {
		// Empty input has no signature at all, so it fails with the not-a-movie code, not the
		// truncation one.
		assertEquals("xq-flash-00000", assertThrows(TLException.class, () -> new SWFParser().parse(m_runtime, null,
				new EventRecorder(), new ByteArrayInputStream(new byte[0]), NullPropertyAccessor.getInstance(), null)).getCode());
	}

	/**
	 * Bytes 0, 1, 2, ... read past the end of a tag in two reads are kept and read again after it, and so are
	 * those of the next tag's read that the kept bytes only partly served.
	 */
	@Test
	void bytesReadPastATagAreReadAgainAfterIt() throws Exception {
		byte[] data = new byte[600];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		SWFInputStream in = new SWFInputStream(new ByteArrayInputStream(data));
		// After the reset, reading restarts at byte 4, so 270 bytes give bytes 4 to 273, all
		// served from the 284 bytes the two reads already took.
		in.markNextTagReadPosition(5, 4);
		in.read(104);
		in.read(180);
		in.resetToNextTagReadPosition(true);
		assertArrayEquals(Arrays.copyOfRange(data, 4, 274), in.read(270));
		// Bytes 274 to 283 are still kept, so read(300) takes those ten plus 290 new ones. After
		// the reset, reading resumes 20 bytes past where that read began, at 274 + 20 = 294.
		in.markNextTagReadPosition(295, 20);
		in.read(300);
		in.resetToNextTagReadPosition(true);
		assertArrayEquals(Arrays.copyOfRange(data, 294, 304), in.read(10));
	}
}

/*
 * Checks the HTTP body decoders and the header parser against a local server and against fixed
 * wire text. The parameterized loop test compares a blocking read with a channel read of the same
 * served pages. body() binds a decoder to an in-memory channel and drains it through buffers of
 * chosen sizes. parse() feeds a header parser one string per read until it reports the header
 * done. One server is shared by every test, started before the first and stopped after the last.
 */
package com.drabenix.xquery.streaming.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.streaming.protocol.http.encoding.ChunkEncodingChannel;
import com.drabenix.xquery.streaming.protocol.http.encoding.EncodingChannel;
import com.drabenix.xquery.streaming.protocol.http.encoding.GZipEncodingChannel;
import com.drabenix.xquery.streaming.protocol.http.encoding.LengthEncodingChannel;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each test in the class fails if it runs longer than ten seconds, so a decoder that never signals
 * its end cannot hang the run.
 */
@Timeout(10)
class HttpChannelTest {

	/**
	 * Shared by all tests of the class; it exists only between start() and stop().
	 */
	private static HttpServer s_server;
	private final QueryRuntime m_runtime = new DefaultSystemContext(new XQueryEngine());

	@BeforeAll
	static void start() throws Exception {
		s_server = Loopback.http();
	}

	@AfterAll
	static void stop() {
		s_server.stop(0);
	}

	@ParameterizedTest
	@ValueSource(strings = { "/length.xml", "/chunked.xml", "/gzip.xml" })
	void selectorLoopGivesTheBlockingBody(String path) throws Exception {
		String url = Loopback.url(s_server, path);
		// Both read paths must give the same page text for each of the length, chunked and gzip
		// paths.
		assertEquals(Loopback.PAGE, Loopback.blockingBody(m_runtime, url));
		assertEquals(Loopback.PAGE, Loopback.channelBody(m_runtime, url));
	}

	/**
	 * The body that the decoder gives from the wire, read into buffers of the given sizes (the last
	 * size repeats), taking what each read puts before the buffer's position.
	 */
	static String body(EncodingChannel decoder, String wire, String sizes) throws IOException {
		// No bytes are given as already read, so the decoder takes its whole input from the
		// channel over the wire text.
		decoder.bind(new byte[0], 0, 0, Channels.newChannel(new ByteArrayInputStream(wire.getBytes())));
		String[] size = sizes.split(" ");
		StringBuilder body = new StringBuilder();
		// At most 100 reads; a decoder that never returns a negative count yields the text so far
		// plus " (no end)", which fails the comparison instead of looping.
		for (int i = 0; i < 100; i++) {
			// Read i uses the ith listed size, or the last one once the list runs out; with "3 10
			// 100" the reads use 3, then 10, then 100 bytes each.
			ByteBuffer buffer = ByteBuffer.allocate(Integer.parseInt(size[Math.min(i, size.length - 1)]));
			if (decoder.read(buffer) < 0) {
				return body.toString();
			}
			// Only the bytes before the position are the decoder's output for this read.
			body.append(new String(buffer.array(), 0, buffer.position()));
		}
		return body + " (no end)";
	}

	/** ~ stands for CR LF in the wire. */
	@ParameterizedTest
	@CsvSource({
			"5~hello~5~world~0~~, 3 10 100, helloworld",
			"14~01234567890123456789~5~world~0~~, 2 100, 01234567890123456789world",
			"1e~0123456789abcdefghijklmnopqrst~0~~, 12 100, 0123456789abcdefghijklmnopqrst",
			"14~01234567890123456789~0~~, 16, 01234567890123456789",
			"5~hello, 100, hello",
			"5~hello~, 100, hello" })
	void chunkedBodyIsWholeWhateverTheBufferSizes(String wire, String sizes, String body) throws IOException {
		// Chunk sizes are hexadecimal, so 14 is 20 bytes and 1e is 30; the last two rows end
		// without the zero chunk and still expect the bytes that arrived.
		assertEquals(body, body(new ChunkEncodingChannel(), wire.replace("~", "\r\n"), sizes));
	}

	@Test
	void lengthBodyEndsAtItsLengthAndGzipBodyIsOpenBeforeItsFirstRead() throws IOException {
		// The length decoder stops after five bytes and never hands out the EXTRA that follows.
		assertEquals("hello", body(new LengthEncodingChannel(new CharString("5")), "helloEXTRA", "100"));
		EncodingChannel gzip = new GZipEncodingChannel(new LengthEncodingChannel(new CharString("5")));
		// Bound to an empty input, the gzip decoder must still report open before anything has
		// been read.
		gzip.bind(new byte[0], 0, 0, Channels.newChannel(new ByteArrayInputStream(new byte[0])));
		assertTrue(gzip.isOpen());
	}

	/** The headers and the body's first bytes that the parser gives, one read for each piece. */
	String parse(HTTPHeaderParser parser, String... reads) throws IOException {
		Iterator<String> next = Arrays.asList(reads).iterator();
		// Each read copies exactly one piece into the buffer, so the parser sees the data split
		// just where the pieces split; after the last piece every read returns -1.
		ReadableByteChannel channel = new ReadableByteChannel() {
			public int read(ByteBuffer dst) {
				if (!next.hasNext()) {
					return -1;
				}
				byte[] piece = next.next().getBytes();
				dst.put(piece);
				return piece.length;
			}

			public boolean isOpen() {
				return true;
			}

			public void close() {
			}
		};
		HeaderInfo info = new HeaderInfo();
		// parse() returns false until the blank line ending the header has been seen, so it is
		// called again for every further piece.
		while (!parser.parse(m_runtime, channel, info)) {
		}
		// Bytes that came in the same read as the header's end belong to the body and are kept by
		// the parser.
		ByteArrayReference body = parser.getExistingData();
		return info.getHeaders() + " " + new String(body.getArray(), body.getOffset(), body.getLength());
	}

	@Test
	void headerParserReadsLinesSplitAcrossReadsAndIsReusable() throws Exception {
		HTTPHeaderParser parser = new HTTPHeaderParser(m_runtime, new Cookies());
		// A 404 status raises FileNotFoundException even though the rest of the header arrives in
		// a later read.
		assertThrows(FileNotFoundException.class,
				() -> parse(parser, "HTTP/1.1 404 Not Found", "\r\nContent-Length: 0\r\n\r\n"));
		// reset() with fresh cookies lets the same parser take a second response.
		parser.reset(new Cookies());
		// The CR LF CR LF that ends the header is split over three reads, and the four bytes after
		// it come back as the body's start.
		assertEquals("[Content-Length=4] body", parse(parser, "HTTP/1.1 200 OK\r\nContent-Length: 4\r", "\n\r", "\nbody"));
	}
}

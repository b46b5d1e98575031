/*
 * Starts loopback HTTP or HTTPS servers on a port the system picks, each serving the same XML page
 * in three ways, and reads that page back through the engine's protocol handler. The helpers
 * chain: url builds the address from the server's bound port, descriptor turns that address into
 * an HTTPStreamDescriptor through the handler of its scheme, and blockingBody or channelBody
 * consume the descriptor. serve returns servers already running, so callers must stop them.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.StreamingUtility;
import com.drabenix.xquery.streaming.nio.SelectableByteChannel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;

/**
 * Loopback HTTP and HTTPS servers of the tests, which serve one XML page with a Content-Length
 * (/length.xml), chunked (/chunked.xml) and gzipped (/gzip.xml), and the two ways of reading a
 * page's body: blocking, and through a selector.
 */
public final class Loopback {

	/**
	 * "hi " three thousand times is 9000 characters, so the page is far larger than the 1024-byte
	 * buffer in channelBody and takes many reads.
	 */
	public static final String TEXT = "hi ".repeat(3000);
	public static final String PAGE = "<a x='1'>" + TEXT + "</a>";

	private Loopback() {
	}

	public static HttpServer http() throws Exception {
		// Port 0 lets the system choose a free port; url reads the actual port back through
		// getAddress.
		return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	/**
	 * @return a server with the certificate that the build makes, from the JVM's default key store
	 */
	public static HttpsServer https() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		return serve(server);
	}

	private static <S extends HttpServer> S serve(S server) {
		// Encoded once and shared by all three contexts, so every path serves the same bytes; the
		// page is all ASCII, so byte and character counts match.
		byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
		server.createContext("/length.xml", exchange -> send(exchange, page.length, page));
		// A length of 0 makes the JDK server send the body with chunked transfer encoding.
		server.createContext("/chunked.xml", exchange -> send(exchange, 0, page));
		server.createContext("/gzip.xml", exchange -> {
			// The page is compressed again on each request; the gzip stream is closed before
			// size() is read, so the count includes its trailer.
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (OutputStream out = new GZIPOutputStream(zipped)) {
				out.write(page);
			}
			// Set before send, because sendResponseHeaders inside send is what writes the headers
			// out.
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			send(exchange, zipped.size(), zipped.toByteArray());
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, long length, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		// Passing the body size makes the server send a Content-Length header; passing 0 gives
		// chunked encoding.
		exchange.sendResponseHeaders(200, length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static String url(HttpServer server, String path) {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort()
				+ path;
	}

	/**
	 * @return the descriptor that the engine's handler of the URL's scheme gives
	 */
	public static HTTPStreamDescriptor descriptor(QueryRuntime runtime, String url) throws Exception {
		// The scheme is everything before the first colon, "https" for an HTTPS address.
		String scheme = url.substring(0, url.indexOf(':'));
		return (HTTPStreamDescriptor) StreamingUtility.getProtocolHandler(runtime, new CharString(scheme))
				.getStreamDescriptor(runtime, new CharString(url));
	}

	public static String blockingBody(QueryRuntime runtime, String url) throws Exception {
		try (InputStream in = descriptor(runtime, url).getStream(runtime)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Drives the descriptor's channel through a selector until its body ends, following redirects
	 * to the descriptor they give.
	 */
	public static String channelBody(QueryRuntime runtime, String url) throws Exception {
		HTTPStreamDescriptor sd = descriptor(runtime, url);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (Selector selector = Selector.open()) {
			SelectableByteChannel channel = sd.getChannel(runtime);
			// Interest starts at OP_CONNECT because the non-blocking channel may still be
			// connecting.
			SelectionKey key = ((SelectableChannel) channel).register(selector, SelectionKey.OP_CONNECT, null);
			while (true) {
				try {
					// The loop ends only when loadDocument returns true; the body is then read
					// from whichever channel is current.
					if (sd.loadDocument(runtime, channel, key)) {
						break;
					}
				} catch (StreamRedirectException redirect) {
					// A redirect drops the current channel and starts over with the descriptor the
					// exception carries; continue tries that descriptor at once, without waiting
					// on the selector.
					channel.close();
					sd = (HTTPStreamDescriptor) redirect.getStreamDescriptor();
					channel = sd.getChannel(runtime);
					key = ((SelectableChannel) channel).register(selector, SelectionKey.OP_CONNECT, null);
					continue;
				}
				// Interest follows the socket: OP_CONNECT until the underlying SocketChannel is
				// connected, OP_READ after.
				key.interestOps(((SocketChannel) channel.getSelectableChannel()).isConnected() ? SelectionKey.OP_READ
						: SelectionKey.OP_CONNECT);
				// The 1000 ms bound makes the loop call loadDocument again even if no event
				// arrives; selected keys are cleared because nothing else removes them.
				selector.select(1000);
				selector.selectedKeys().clear();
			}
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			// Reads until -1 marks the end of the body; the buffer is cleared before each read, so
			// the first count bytes of its backing array are the new data.
			for (int count; (count = channel.read(buffer)) >= 0; buffer.clear()) {
				body.write(buffer.array(), 0, count);
				// Zero bytes means the non-blocking channel has nothing yet; the 100 ms select
				// avoids spinning on empty reads.
				if (count == 0) {
					selector.select(100);
					selector.selectedKeys().clear();
				}
			}
			channel.close();
		}
		// UTF-8, the charset that send declares.
		return body.toString(StandardCharsets.UTF_8);
	}
}

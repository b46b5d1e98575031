/*
 * Tests the query engine's HTTPS client against a loopback HTTPS server that is started once for
 * the class and shared by every test. Documents are read over TLS through both the blocking path
 * and the channel path, an HTTP-to-HTTPS redirect is followed, and a proxy CONNECT tunnel is used.
 * A certificate that does not name the host, or a handshake cut short, must be refused. Tests that
 * need other servers or a proxy start their own and stop them in finally blocks, because the
 * shared server outlives every test. assertRefused digs the SSLHandshakeException out of whatever
 * the fetch throws.
 */
package com.drabenix.xquery.streaming.protocol.https;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.EventRecorder;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;
import com.drabenix.xquery.streaming.protocol.http.Loopback;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;

/**
 * Each test gets ten seconds and runs on its own thread, so a stalled handshake or a blocked
 * accept fails that test instead of hanging the run.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HttpsTest {

	/**
	 * Set in start and stopped in stop; every test builds its URLs from this server's port.
	 */
	private static HttpsServer s_server;
	private final QueryRuntime m_runtime = new DefaultSystemContext(new XQueryEngine());

	@BeforeAll
	static void start() throws Exception {
		s_server = Loopback.https();
	}

	@AfterAll
	static void stop() {
		s_server.stop(0);
	}

	@Test
	void xmlDocumentIsReadOverHttps() throws Exception {
		String url = Loopback.url(s_server, "/length.xml");
		EventRecorder recorder = new EventRecorder();
		InputUtility.read(m_runtime, null, new SingletonIterator<CharArrayReference>(new CharString(url)),
				ContentType.AUTO, recorder);
		// The recorder's events must match this list exactly and in this order.
		assertEquals(Arrays.asList("document " + url, "0 element a", "1 attribute x=1", "1 text " + Loopback.TEXT,
				"end"), recorder.m_events);
	}

	@Test
	void selectorLoopGivesTheBlockingBodyOverHttps() throws Exception {
		String url = Loopback.url(s_server, "/chunked.xml");
		// The same chunked page must come out identical from the blocking read and from the
		// channel read.
		assertEquals(Loopback.PAGE, Loopback.blockingBody(m_runtime, url));
		assertEquals(Loopback.PAGE, Loopback.channelBody(m_runtime, url));
	}

	@Test
	void redirectFromHttpToHttpsIsFollowedOnBothPaths() throws Exception {
		HttpServer http = Loopback.http();
		http.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().set("Location", Loopback.url(s_server, "/length.xml"));
			// A length of -1 sends the 302 with no body, so only the Location header carries the
			// HTTPS target.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		// Only the blocking fetch gets the follow-redirects option; the channel fetch uses the
		// unchanged runtime and must still arrive at the page.
		MutableQueryRuntime follow = new MutableQueryRuntime(m_runtime);
		follow.setOption(HTTPEngine.HTTP_FOLLOW_REDIRECTS, XSBoolean.TRUE);
		try {
			assertEquals(Loopback.PAGE, Loopback.blockingBody(follow, Loopback.url(http, "/moved")));
			assertEquals(Loopback.PAGE, Loopback.channelBody(m_runtime, Loopback.url(http, "/moved")));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void proxyTunnelsHttpsThroughConnect() throws Exception {
		List<String> requests = new ArrayList<String>();
		assertEquals(Loopback.PAGE, throughProxy(Loopback.url(s_server, "/chunked.xml"), requests));
		// The proxy records the request line first, and it must name the loopback address and the
		// HTTPS server's port.
		assertEquals("CONNECT 127.0.0.1:" + s_server.getAddress().getPort() + " HTTP/1.1", requests.get(0));
	}

	@Test
	void certificateMustNameTheRequestedHost() throws Exception {
		InetAddress local = InetAddress.getLocalHost();
		// This server is bound to the local host's address rather than loopback and is reached by
		// host name, so the handshake checks its certificate against that name.
		HttpsServer named = HttpsServer.create(new InetSocketAddress(local, 0), 0);
		named.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		named.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		named.start();
		String url = "https://" + local.getHostName() + ":" + named.getAddress().getPort() + "/";
		try {
			assertRefused(() -> Loopback.blockingBody(m_runtime, url));
			assertRefused(() -> Loopback.channelBody(m_runtime, url));
			// The proxy ignores the host and tunnels to the loopback port, so this reaches the
			// shared server while the client expects the host name.
			assertRefused(() -> throughProxy("https://" + local.getHostName() + ":" + s_server.getAddress().getPort()
					+ "/length.xml", new ArrayList<String>()));
		} finally {
			named.stop(0);
		}
	}

	@Test
	void handshakeCutShortIsRefused() throws Exception {
		// A backlog of 2 matches the two accepts below, one for the channel fetch and one for the
		// proxy's tunnel.
		try (ServerSocket hangUp = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket client = hangUp.accept()) {
						// Reads the 5-byte TLS record header; bytes 3 and 4 hold the record length
						// big-endian (0x02 and 0x00 give 512). The socket then closes with no
						// reply, cutting the handshake short.
						byte[] record = client.getInputStream().readNBytes(5);
						client.getInputStream().readNBytes((record[3] & 0xFF) << 8 | record[4] & 0xFF);
					} catch (IOException e) {
						// the client gave up
					}
				}
			}).start();
			String url = "https://127.0.0.1:" + hangUp.getLocalPort() + "/";
			assertRefused(() -> Loopback.channelBody(m_runtime, url));
			assertRefused(() -> throughProxy(url, new ArrayList<String>()));
		}
	}

	@Test
	void sslStreamsAndChannelsEchoMoreThanARecordToTheClose() throws Exception {
		// 20000 bytes exceeds the 16384-byte TLS plaintext record limit, so each direction spans
		// several records; the cast makes the values cycle through 0 to 255.
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		try (ServerSocket echo = SSLServerSocketFactory.getDefault().createServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket client = echo.accept()) {
						// Reads exactly the sent length, echoes it, and closes on leaving the try,
						// which gives the client the end of stream it reads to.
						client.getOutputStream().write(client.getInputStream().readNBytes(data.length));
					} catch (IOException e) {
						// the client gave up
					}
				}
			}).start();
			HTTPSUrl url = new HTTPSUrl("https://127.0.0.1:" + echo.getLocalPort() + "/");
			try (Socket socket = new Socket(url.getInetAddress(), url.getPort())) {
				SSLEngine engine = HTTPSStreamDescriptor.createSSLEngine(url);
				engine.setUseClientMode(true);
				SSLInputStream in = new SSLInputStream(engine, socket.getInputStream());
				SSLOutputStream out = new SSLOutputStream(engine, socket.getOutputStream());
				out.doHandshake(in);
				out.flush();
				out.write(data);
				out.flush();
				assertArrayEquals(data, in.readAllBytes());
			}
			try (SocketChannel socket = SocketChannel.open(new InetSocketAddress(url.getInetAddress(), url.getPort()))) {
				SSLSocketChannel channel = new SSLSocketChannel(HTTPSStreamDescriptor.createSSLEngine(url), socket);
				channel.checkHandshake(null);
				channel.write(ByteBuffer.wrap(data));
				ByteArrayOutputStream echoed = new ByteArrayOutputStream();
				ByteBuffer buffer = ByteBuffer.allocate(4096);
				// Reads until -1, which comes when the server closes; clearing after each read
				// keeps the valid bytes at the start of the backing array.
				for (int count; (count = channel.read(buffer)) >= 0; buffer.clear()) {
					echoed.write(buffer.array(), 0, count);
				}
				assertArrayEquals(data, echoed.toByteArray());
			}
		}
	}

	/**
	 * Any exception is accepted, then the cause chain is walked to the first
	 * SSLHandshakeException; if there is none, the last cause's class fails the comparison and its
	 * text becomes the message.
	 */
	private static void assertRefused(Executable fetch) {
		Throwable refusal = assertThrows(Exception.class, fetch);
		while (!(refusal instanceof SSLHandshakeException) && refusal.getCause() != null) {
			refusal = refusal.getCause();
		}
		assertEquals(SSLHandshakeException.class, refusal.getClass(), refusal.toString());
	}

	/**
	 * Reads the URL through a proxy that tunnels each CONNECT to the loopback port it names.
	 */
	private String throughProxy(String url, List<String> requests) throws Exception {
		// A backlog of 1 and a single accept serve exactly one tunnelled connection per call.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = proxy.accept()) {
					BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream()), 1);
					for (String line = head.readLine(); !line.isEmpty(); line = head.readLine()) {
						requests.add(line);
					}
					String target = requests.get(0).split("[: ]")[2];
					try (Socket server = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(target))) {
						// The 200 reply opens the tunnel; a second thread copies from server to
						// client while this thread copies the other way.
						client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
						new Thread(() -> pipe(server, client)).start();
						pipe(client, server);
					}
				} catch (IOException e) {
					// Connection failures land in the list the caller inspects instead of being
					// lost on this thread.
					requests.add(e.toString());
				}
			}).start();
			// The proxy setting is engine-wide, so it is set only for this one fetch and removed
			// in finally, letting the other tests connect directly.
			XQueryEngine.getDeploymentProperties().setProperty("browser.proxy",
					"http://127.0.0.1:" + proxy.getLocalPort() + "/");
			try {
				return Loopback.blockingBody(m_runtime, url);
			} finally {
				XQueryEngine.getDeploymentProperties().remove("browser.proxy");
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			// Half-closing passes the end of stream on to the far side while the reverse direction
			// keeps flowing.
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed the tunnel
		}
	}
}

package com.drabenix.xquery.streaming.protocol.https;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class HttpsTest {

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
		assertEquals(Arrays.asList("document " + url, "0 element a", "1 attribute x=1", "1 text " + Loopback.TEXT,
				"end"), recorder.m_events);
	}

	@Test
	void selectorLoopGivesTheBlockingBodyOverHttps() throws Exception {
		String url = Loopback.url(s_server, "/chunked.xml");
		assertEquals(Loopback.PAGE, Loopback.blockingBody(m_runtime, url));
		assertEquals(Loopback.PAGE, Loopback.channelBody(m_runtime, url));
	}

	@Test
	void redirectFromHttpToHttpsIsFollowedOnBothPaths() throws Exception {
		HttpServer http = Loopback.http();
		http.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().set("Location", Loopback.url(s_server, "/length.xml"));
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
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
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = proxy.accept();
						Socket server = new Socket(InetAddress.getLoopbackAddress(), s_server.getAddress().getPort())) {
					BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream()), 1);
					for (String line = head.readLine(); !line.isEmpty(); line = head.readLine()) {
						requests.add(line);
					}
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					new Thread(() -> pipe(server, client)).start();
					pipe(client, server);
				} catch (IOException e) {
					requests.add(e.toString());
				}
			}).start();
			XQueryEngine.getDeploymentProperties().setProperty("browser.proxy",
					"http://127.0.0.1:" + proxy.getLocalPort() + "/");
			try {
				assertEquals(Loopback.PAGE, Loopback.blockingBody(m_runtime, Loopback.url(s_server, "/chunked.xml")));
			} finally {
				XQueryEngine.getDeploymentProperties().remove("browser.proxy");
			}
		}
		assertEquals("CONNECT 127.0.0.1:" + s_server.getAddress().getPort() + " HTTP/1.1", requests.get(0));
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// the other side closed the tunnel
		}
	}
}

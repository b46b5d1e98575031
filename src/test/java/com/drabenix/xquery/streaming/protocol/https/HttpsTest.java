package com.drabenix.xquery.streaming.protocol.https;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.EventRecorder;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.protocol.http.Loopback;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.util.Arrays;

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
	void channelFollowsARedirectFromHttpToHttps() throws Exception {
		HttpServer http = Loopback.http();
		http.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().set("Location", Loopback.url(s_server, "/length.xml"));
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		try {
			assertEquals(Loopback.PAGE, Loopback.channelBody(m_runtime, Loopback.url(http, "/moved")));
		} finally {
			http.stop(0);
		}
	}
}

package com.drabenix.xquery.streaming.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@Timeout(10)
class HttpChannelTest {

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
		assertEquals(Loopback.PAGE, Loopback.blockingBody(m_runtime, url));
		assertEquals(Loopback.PAGE, Loopback.channelBody(m_runtime, url));
	}
}

package com.drabenix.xquery.streaming.protocol.http;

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
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpGetTest {

	private final QueryRuntime m_runtime = new DefaultSystemContext(new XQueryEngine());
	private HttpServer m_server;

	@BeforeEach
	void start() throws Exception {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/a.xml", exchange -> {
			byte[] body = "<a x='1'>hi</a>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		m_server.start();
	}

	@AfterEach
	void stop() {
		m_server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
	}

	@Test
	void xmlDocumentIsReadThroughTheEngine() throws Exception {
		EventRecorder recorder = new EventRecorder();
		InputUtility.read(m_runtime, null, new SingletonIterator<CharArrayReference>(new CharString(url("/a.xml"))),
				ContentType.AUTO, recorder);
		assertEquals(Arrays.asList("document " + url("/a.xml"), "0 element a", "1 attribute x=1", "1 text hi", "end"),
				recorder.m_events);
	}
}

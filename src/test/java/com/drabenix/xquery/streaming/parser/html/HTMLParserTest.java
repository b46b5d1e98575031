package com.drabenix.xquery.streaming.parser.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.Property;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.EventRecorder;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.database.DatabaseProtocolHandler;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.obbetec.ecmascript.ECMAArgStack;
import com.obbetec.ecmascript.types.ECMAIdentifier;
import com.obbetec.ecmascript.types.ECMAObject;
import com.obbetec.ecmascript.types.ECMAString;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HTMLParserTest {

	/**
	 * start fills this once before the server runs. After that the handler only reads it and
	 * answers 404 for any path that is not present.
	 */
	private static final Map<String, byte[]> PAGES = new HashMap<String, byte[]>();
	private static HttpServer s_server;

	@BeforeAll
	static void start() throws IOException {
		// Encoded as windows-1252, where the curly quotes are single bytes. Only the meta declares
		// the charset, so the expected quotes show that the parser switched to it.
		PAGES.put("/1252.html", "<meta http-equiv='Content-Type' content='text/html; charset=windows-1252'><p>\u201cx\u201d</p>"
				.getBytes("windows-1252"));
		PAGES.put("/utf8.html", "<head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'></head><p>caf\u00e9</p>"
				.getBytes(StandardCharsets.UTF_8));
		// The meta claims windows-1252, but the bytes are UTF-8 and the server's header says
		// UTF-8. The expected café shows that the header wins over the meta.
		PAGES.put("/header.html", "<meta http-equiv='Content-Type' content='text/html; charset=windows-1252'><p>caf\u00e9</p>"
				.getBytes(StandardCharsets.UTF_8));
		PAGES.put("/plain.html", "<p>caf\u00e9</p>".getBytes(StandardCharsets.UTF_8));
		// The remaining pages hold only ASCII, so the platform's default charset gives the same
		// bytes for them.
		PAGES.put("/refresh.html", "<meta http-equiv='refresh' content='0; url=b.html'><p>a</p>".getBytes());
		PAGES.put("/self.html", "<meta http-equiv='refresh' content='0; url=self.html'><p>s</p>".getBytes());
		PAGES.put("/empty.html", "<meta http-equiv='refresh' content='0; url='><p>e</p>".getBytes());
		// The url part of this content value is a lone quote character.
		PAGES.put("/quote.html", "<meta http-equiv='refresh' content=\"0; url='\"><p>q</p>".getBytes());
		PAGES.put("/tig.html", "<base href='tig:///db/'><p>t</p>".getBytes());
		PAGES.put("/b.html", "<p>b</p>".getBytes());
		PAGES.put("/frames.html", ("<frameset><frame src='b.html'><frame src='missing.html'></frameset>").getBytes());
		PAGES.put("/iframe.html", "<body><p>before</p>text<iframe src='b.html'></iframe><p>after</p></body>".getBytes());
		PAGES.put("/first.html", "<iframe src='b.html'></iframe>".getBytes());
		PAGES.put("/lib.js", "function f(n) { return '<i>' + n + '</i>'; }".getBytes());
		PAGES.put("/script.html", "<script src='lib.js'></script><script>document.write(f('y'));</script><p>z</p>".getBytes());
		PAGES.put("/write.html", "<script>document.write('<b>1</b>', '<i>2</i>');</script>".getBytes());
		s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s_server.createContext("/", exchange -> {
			byte[] page = PAGES.get(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type",
					exchange.getRequestURI().getPath().startsWith("/header") ? "text/html; charset=UTF-8" : "text/html");
			// A length of -1 tells HttpServer there is no body, so a missing page gives a bare
			// 404.
			exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (page != null) {
					out.write(page);
				}
			}
		});
		s_server.start();
	}

	@AfterAll
	static void stop() {
		s_server.stop(0);
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + s_server.getAddress().getPort() + path;
	}

	private static final String XHTML = "{http://www.w3.org/1999/xhtml}";

	/**
	 * JUnit creates a fresh instance for each test by default, so options set on this runtime last
	 * only for the rest of one test.
	 */
	private final MutableQueryRuntime m_runtime = new MutableQueryRuntime(new DefaultSystemContext(new XQueryEngine()));

	private EventRecorder read(String uri) throws TLException {
		EventRecorder recorder = new EventRecorder();
		InputUtility.read(m_runtime, null, new SingletonIterator<CharArrayReference>(new CharString(uri)),
				ContentType.AUTO, recorder);
		return recorder;
	}

	/**
	 * The option stays TRUE on m_runtime, so every later read in the same test uses it too.
	 */
	private EventRecorder readWith(QName option, String uri) throws TLException {
		m_runtime.setOption(option, XSBoolean.TRUE);
		return read(uri);
	}

	/**
	 * Keeps only text events, whose recorded form is the depth, the word text, then the
	 * characters.
	 */
	private List<String> texts(EventRecorder recorder) {
		return recorder.m_events.stream().filter(e -> e.contains(" text ")).collect(Collectors.toList());
	}

	@Test
	void charsetComesFromTheHeaderTheMetaOrTheOption() throws TLException {
		assertEquals("3 text \u201cx\u201d", texts(read(url("/1252.html"))).get(0));
		assertEquals("3 text caf\u00e9", texts(read(url("/utf8.html"))).get(0));
		assertEquals("3 text caf\u00e9", texts(read(url("/header.html"))).get(0));
		// With no charset anywhere, the two UTF-8 bytes of é are read one character per byte,
		// giving Ã©, until the default encoding option says UTF-8.
		assertEquals("3 text caf\u00c3\u00a9", texts(read(url("/plain.html"))).get(0));
		m_runtime.setOption(HTMLParser.XHTML_DEFAULT_ENCODING, new CharString("UTF-8"));
		assertEquals("3 text caf\u00e9", texts(read(url("/plain.html"))).get(0));
	}

	@Test
	void metaRefreshIsReplacedByItsTargetUnlessItIsThePageItself() throws TLException {
		EventRecorder refreshed = readWith(HTMLParser.XHTML_FOLLOW_REDIRECTS, url("/refresh.html"));
		// With redirects followed, the whole event list, document event included, matches a direct
		// read of b.html.
		assertEquals(read(url("/b.html")).m_events, refreshed.m_events);
		// Redirects are still on from readWith, yet this page keeps its own text because its
		// refresh points back at itself.
		assertEquals(Arrays.asList("3 text s"), texts(read(url("/self.html"))));
	}

	@Test
	void metaRefreshWithAnEmptyUrlLeavesThePage() throws TLException {
		assertEquals(Arrays.asList("3 text e"), texts(readWith(HTMLParser.XHTML_FOLLOW_REDIRECTS, url("/empty.html"))));
		// The option is still on here as well, and a url part holding only a quote also leaves the
		// page in place.
		assertEquals(Arrays.asList("3 text q"), texts(read(url("/quote.html"))));
	}

	@Test
	void framesAreReplacedByTheirDocumentsAndMissingOnesSkipped() throws TLException {
		List<String> events = readWith(HTMLParser.RESOLVE_FRAMES, url("/frames.html")).m_events;
		// Events 3 to 5 are the frameset at depth 1, then b.html's document event and its html
		// element one level deeper. missing.html answers 404 and adds nothing, so the list ends
		// with b's text, b's end and the page's end.
		assertEquals(Arrays.asList("1 element " + XHTML + "frameset", "document " + url("/b.html"),
				"2 element " + XHTML + "html"), events.subList(3, 6));
		assertEquals(Arrays.asList("5 text b", "end", "end"), events.subList(events.size() - 3, events.size()));
	}

	@Test
	void iframeDocumentComesWhereTheIframeStood() throws TLException {
		assertEquals(Arrays.asList(
				"1 element " + XHTML + "body",
				"2 element " + XHTML + "p",
				"3 text before",
				"2 text text",
				"document " + url("/b.html"),
				"2 element " + XHTML + "html",
				"3 namespace html=http://www.w3.org/1999/xhtml",
				"3 element " + XHTML + "body",
				"4 element " + XHTML + "p",
				"5 text b",
				"end",
				"2 element " + XHTML + "p",
				"3 text after",
				"end"), readWith(HTMLParser.RESOLVE_FRAMES, url("/iframe.html")).m_events.subList(3, 17));
		// Frame resolution is still on here, yet the first event stays the outer page's document
		// even when its only content is an iframe.
		assertEquals("document " + url("/first.html"), read(url("/first.html")).m_events.get(0));
	}

	@Test
	void scriptReadFromItsSourceIsCalledByALaterScript() throws TLException {
		// lib.js is fetched from the first script's src, so f exists when the second script calls
		// it. Its output comes before the page's own p.
		assertEquals(Arrays.asList("2 element " + XHTML + "i", "3 text y", "2 element " + XHTML + "p", "3 text z"),
				readWith(HTMLParser.EXECUTE_SCRIPTS, url("/script.html")).m_events.subList(8, 12));
	}

	@Test
	void documentWriteWritesItsArgumentsInTheirOrder() throws TLException {
		// The first text event is the script's own source, so the two written texts follow it in
		// argument order.
		assertEquals(Arrays.asList("3 text 1", "3 text 2"),
				texts(readWith(HTMLParser.EXECUTE_SCRIPTS, url("/write.html"))).subList(1, 3));
	}

	@Test
	void pageWithUnclosedTagsGivesXhtmlEvents() throws TLException {
		assertEquals(Arrays.asList(
				"document chrome://test/tags.html",
				"0 element " + XHTML + "html",
				"1 namespace html=http://www.w3.org/1999/xhtml",
				"1 element " + XHTML + "head",
				"2 element " + XHTML + "title",
				"3 text Tags & more",
				"1 element " + XHTML + "body",
				"2 attribute class=main",
				"2 comment  unclosed below ",
				"2 element " + XHTML + "p",
				"3 attribute id=first",
				"3 text one <two> caf\u00e9",
				"2 element " + XHTML + "p",
				"3 text two",
				"3 element " + XHTML + "br",
				"4 attribute clear=none",
				"3 element " + XHTML + "a",
				"4 attribute shape=rect",
				"4 attribute href=b.html",
				"4 text link",
				"end"), read("chrome://test/tags.html").m_events);
	}

	@Test
	void textWrittenByAScriptIsParsedRightAfterIt() throws TLException {
		assertEquals(Arrays.asList(
				"2 element " + XHTML + "script",
				"3 text document.write(\"<p>x</p>\");",
				"2 element " + XHTML + "p",
				"3 text x",
				"2 element " + XHTML + "p",
				"3 text b",
				"end"), readWith(HTMLParser.EXECUTE_SCRIPTS, "chrome://test/script.html").m_events.subList(6, 13));
	}

	@Test
	void fidelityLeavesElementsWherePagePutThemAndKeepsIgnorableSpace() throws TLException {
		// With fidelity on, the div stays inside the p where the page put it, and the whitespace
		// inside ul comes out as space events.
		assertEquals(Arrays.asList(
				"2 element " + XHTML + "p",
				"3 text c",
				"3 element " + XHTML + "div",
				"4 text d",
				"2 element " + XHTML + "a",
				"3 attribute href=b.html",
				"3 text e",
				"2 element " + XHTML + "ul",
				"3 space",
				"3 element " + XHTML + "li",
				"4 text f",
				"3 space",
				"end"), readWith(HTMLParser.XHTML_MAINTAIN_FIDELITY, "chrome://test/kept.html").m_events.subList(4, 17));
	}

	@Test
	void fragmentInsidePushedElementsGivesContentAtTheDecoratorsDepth() throws Exception {
		EventRecorder recorder = new EventRecorder();
		HTMLParser parser = new HTMLParser(m_runtime);
		parser.pushElement("html");
		parser.pushElement("body");
		// The two pushed elements make the string body content without emitting html or body
		// events, and the decorator places its top level at depth 5.
		parser.parse(m_runtime, null, new OutputSequenceDecorator(recorder, 5), new StringReader("Hi <b>there</b>"),
				NullPropertyAccessor.getInstance(), null);
		assertEquals(Arrays.asList("5 text Hi ", "5 element " + XHTML + "b", "6 text there"), recorder.m_events);
	}

	@Test
	void chunksAreParsedAsTheyCome() throws Exception {
		EventRecorder recorder = new EventRecorder();
		HTMLParser parser = new HTMLParser(m_runtime);
		// begin fixes the encoding before any chunk arrives, and each later parse call emits the
		// events of its chunk at once.
		parser.begin(m_runtime, null, new Property(InputSequenceProperties.ORIGINAL_ENCODING, new XSString("UTF-8")), null);
		parser.pushElement("html");
		parser.pushElement("body");
		parser.parse(new OutputSequenceDecorator(recorder, 3), new ByteArraySequence("<i>one</i>".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Arrays.asList("3 element " + XHTML + "i", "4 text one"), recorder.m_events);
		parser.parse(new OutputSequenceDecorator(recorder, 3), new ByteArraySequence("caf\u00e9".getBytes(StandardCharsets.UTF_8)));
		assertEquals("3 text caf\u00e9", recorder.m_events.get(2));
		parser.parse(new OutputSequenceDecorator(recorder, 3),
				new ByteArraySequence("<meta http-equiv='refresh' content='0; url=b.html'>".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Arrays.asList("3 element " + XHTML + "head", "4 element " + XHTML + "meta", "5 attribute http-equiv=refresh",
				"5 attribute content=0; url=b.html"), recorder.m_events.subList(3, recorder.m_events.size()));
	}

	@Test
	void parserEndedWithOrWithoutChunksParsesTheNextPageWhole() throws Exception {
		// Set before the loop, so both passes follow the refresh in the whole-page parse.
		m_runtime.setOption(HTMLParser.XHTML_FOLLOW_REDIRECTS, XSBoolean.TRUE);
		for (String chunk : new String[] { null, "<i>one</i>" }) {
			HTMLParser parser = new HTMLParser(m_runtime);
			parser.begin(m_runtime, null, new Property(InputSequenceProperties.ORIGINAL_ENCODING, new XSString("UTF-8")), null);
			parser.pushElement("html");
			parser.pushElement("body");
			if (chunk != null) {
				parser.parse(new EventRecorder(), new ByteArraySequence(chunk.getBytes(StandardCharsets.UTF_8)));
			}
			// After end, the next parse call must read a whole new document, whether or not a
			// chunk was parsed before.
			parser.end(new EventRecorder());
			EventRecorder recorder = new EventRecorder();
			parser.parse(m_runtime, new CharString(url("/refresh.html")), recorder,
					new ByteArrayInputStream(PAGES.get("/refresh.html")), NullPropertyAccessor.getInstance(), null);
			assertEquals(read(url("/b.html")).m_events, recorder.m_events);
		}
	}

	@Test
	void reusedParserReadsEachPageAfresh() throws Exception {
		m_runtime.setOption(HTMLParser.EXECUTE_SCRIPTS, XSBoolean.TRUE);
		m_runtime.setOption(HTMLParser.RESOLVE_FRAMES, XSBoolean.TRUE);
		m_runtime.setOption(FrameResolver.FOLLOW_EMBED, XSBoolean.TRUE);
		HTMLParser parser = new HTMLParser(m_runtime);
		byte[] page = ("<script>document.write('<i>w</i>');</script><embed src='" + url("/b.html") + "' type='text/html'>")
				.getBytes();
		for (int i = 0; i < 2; i++) {
			EventRecorder recorder = new EventRecorder();
			// The first pass gives no properties and the second gives an encoding. Both must give
			// the same texts: w written by the script at depth 3, and b from the embedded page at
			// depth 6.
			parser.parse(m_runtime, new CharString(url("/reused.html")), recorder, new ByteArrayInputStream(page),
					i == 0 ? NullPropertyAccessor.getInstance()
							: new Property(InputSequenceProperties.ORIGINAL_ENCODING, new XSString("UTF-8")), null);
			assertEquals(Arrays.asList("3 text w", "6 text b"), texts(recorder).subList(1, 3));
		}
		// After the second pass, which was given an encoding property, the parser reports its
		// encoding as known.
		assertTrue(parser.isEncodingKnown());
	}

	@Test
	void baseWithoutAnUrlLeavesFramesToThePage() throws TLException {
		// Registering the database handler makes the tig scheme in the page's base known to the
		// engine. With frame resolution on, only the page's own text t still comes out.
		m_runtime.getXQueryEngine().getInternalContext().register(new DatabaseProtocolHandler(new File(".")));
		assertEquals(Arrays.asList("3 text t"), texts(readWith(HTMLParser.RESOLVE_FRAMES, url("/tig.html"))));
	}

	@Test
	void metaValuesInPiecesAreJoinedEachOnItsOwn() throws TLException {
		HTTPEquivHandler handler = new HTTPEquivHandler(m_runtime, new HTMLParser(m_runtime));
		EventRecorder recorder = new EventRecorder();
		handler.target(recorder);
		QName meta = m_runtime.getNameTable().get("http://www.w3.org/1999/xhtml", "meta");
		QName equiv = m_runtime.getNameTable().get(null, "http-equiv");
		QName content = m_runtime.getNameTable().get(null, "content");
		// Two identical metas check that the pieces are joined per attribute and that nothing
		// carries from the first element into the second. The last argument marks a value's final
		// piece.
		for (int i = 0; i < 2; i++) {
			handler.storeElement(1, null, meta, 1, null, false);
			handler.storeAttribute(2, null, equiv, new CharString("Content-"), 2, null, null, false);
			handler.storeAttribute(2, null, equiv, new CharString("Type"), 2, null, null, true);
			handler.storeAttribute(3, null, content, new CharString("text/"), 2, null, null, false);
			handler.storeAttribute(3, null, content, new CharString("html"), 2, null, null, true);
		}
		// Each meta must come out whole, with its attribute values joined, and the two metas must
		// come out alike.
		handler.setComplete();
		List<String> metaEvents = Arrays.asList("1 element " + XHTML + "meta", "2 attribute http-equiv=Content-Type",
				"2 attribute content=text/html");
		assertEquals(metaEvents, recorder.m_events.subList(0, 3));
		assertEquals(metaEvents, recorder.m_events.subList(3, 6));
	}

	@Test
	void scriptOutputReadsFromItsOffsetAndPushedBackCharactersComeFirst() throws Exception {
		ECMAScriptReader reader = new ECMAScriptReader(new StringReader("z"));
		// The argument is the three characters abc, taken at offset 1 of [abc]. The reader must
		// give them before the z of its underlying input.
		new ECMADocument(reader).call(new ECMAIdentifier(1), new ECMAArgStack() {
			public int getLimit() {
				return 1;
			}

			public ECMAObject popArgument() {
				return new ECMAString(new CharString("[abc]".toCharArray(), 1, 3));
			}
		});
		assertEquals('a', reader.read());
		reader.unread('a');
		// Pushed-back characters come out newest first: x and y, then a, then the rest of abc and
		// finally z.
		reader.unread("-xy-".toCharArray(), 1, 2);
		StringBuilder text = new StringBuilder();
		for (int c = reader.read(); c != -1; c = reader.read()) {
			text.append((char) c);
		}
		assertEquals("xyabcz", text.toString());
	}

	@Test
	void charsetDetectorReadsABlockFromItsOffsetAndPassesOverUnknownCharsets() {
		byte[] page = "0123456789<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>".getBytes();
		HTMLCharsetDetector detector = new HTMLCharsetDetector("ISO-8859-1");
		// The block starts at offset 10, past the digits. The meta there declares utf-8, which is
		// reported in canonical form as UTF-8.
		assertTrue(detector.detect(new ByteArraySequence(page, 10, page.length - 10), false));
		assertEquals("UTF-8", detector.getEncoding());
		detector = new HTMLCharsetDetector("ISO-8859-1");
		// The three bytes at the block's offset are a UTF-8 byte order mark, and the data kept for
		// parsing starts after it, leaving ab.
		detector.detect(new ByteArraySequence(new byte[] { '0', '1', (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', 'b' }, 2, 5), false);
		assertEquals("ab", new String(detector.getExistingData().getArray(), detector.getExistingData().getOffset(),
				detector.getExistingData().getLength()));
		page = "<meta http-equiv='Content-Type' content='text/html; charset=us'><body>".getBytes();
		detector = new HTMLCharsetDetector("ISO-8859-1");
		assertTrue(detector.detect(new ByteArraySequence(page, 0, page.length), false));
		// An unknown charset name does not replace the default, though detect still returns true.
		assertEquals("ISO-8859-1", detector.getEncoding());
	}
}

package com.drabenix.xquery.streaming.parser.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.OutputSequenceDecorator;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HTMLParserTest {

	private static final String XHTML = "{http://www.w3.org/1999/xhtml}";

	private final MutableQueryRuntime m_runtime = new MutableQueryRuntime(new DefaultSystemContext(new XQueryEngine()));

	private EventRecorder read(String uri) throws TLException {
		EventRecorder recorder = new EventRecorder();
		InputUtility.read(m_runtime, null, new SingletonIterator<CharArrayReference>(new CharString(uri)),
				ContentType.AUTO, recorder);
		return recorder;
	}

	private EventRecorder readWith(QName option, String uri) throws TLException {
		m_runtime.setOption(option, XSBoolean.TRUE);
		return read(uri);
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
	void fidelityLeavesElementsWherePagePutThem() throws TLException {
		assertEquals(Arrays.asList(
				"2 element " + XHTML + "p",
				"3 text c",
				"3 element " + XHTML + "div",
				"4 text d",
				"2 element " + XHTML + "a",
				"3 attribute href=b.html",
				"3 text e",
				"end"), readWith(HTMLParser.XHTML_MAINTAIN_FIDELITY, "chrome://test/kept.html").m_events.subList(4, 12));
	}

	@Test
	void fragmentInsidePushedElementsGivesContentAtTheDecoratorsDepth() throws Exception {
		EventRecorder recorder = new EventRecorder();
		HTMLParser parser = new HTMLParser(m_runtime);
		parser.pushElement("html");
		parser.pushElement("body");
		parser.parse(m_runtime, null, new OutputSequenceDecorator(recorder, 5), new StringReader("Hi <b>there</b>"),
				NullPropertyAccessor.getInstance(), null);
		assertEquals(Arrays.asList("5 text Hi ", "5 element " + XHTML + "b", "6 text there"), recorder.m_events);
	}

	@Test
	void chunksAreParsedAsTheyCome() throws Exception {
		EventRecorder recorder = new EventRecorder();
		HTMLParser parser = new HTMLParser(m_runtime);
		parser.begin(m_runtime, null, new Property(InputSequenceProperties.ORIGINAL_ENCODING, new XSString("UTF-8")), null);
		parser.pushElement("html");
		parser.pushElement("body");
		parser.parse(new OutputSequenceDecorator(recorder, 3), new ByteArraySequence("<i>one</i>".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Arrays.asList("3 element " + XHTML + "i", "4 text one"), recorder.m_events);
		parser.parse(new OutputSequenceDecorator(recorder, 3), new ByteArraySequence("caf\u00e9".getBytes(StandardCharsets.UTF_8)));
		assertEquals("3 text caf\u00e9", recorder.m_events.get(2));
	}
}

package com.drabenix.xquery.streaming.parser.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.util.ByteArraySequence;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.Property;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.EventRecorder;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.OutputSequenceDecorator;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HTMLParserTest {

	private static final String XHTML = "{http://www.w3.org/1999/xhtml}";

	private final MutableQueryRuntime m_runtime = new MutableQueryRuntime(new DefaultSystemContext(new XQueryEngine()));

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

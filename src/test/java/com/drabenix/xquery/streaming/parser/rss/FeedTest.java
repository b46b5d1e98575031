/*
 * Reads RSS and Atom test feeds through the engine's automatic reader and checks that escaped
 * markup inside items becomes XHTML events nested under the feed's own elements. Each test
 * compares the event list from a chosen marker to its end.
 */
package com.drabenix.xquery.streaming.parser.rss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.EventRecorder;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputUtility;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * RSS and Atom feeds read through the engine, whose item markup comes out as XHTML events.
 */
class FeedTest {

	static final String XHTML = "{http://www.w3.org/1999/xhtml}";
	static final String ATOM = "{http://www.w3.org/2005/Atom}";

	final QueryRuntime m_runtime = new DefaultSystemContext(new XQueryEngine());

	List<String> read(String uri) throws TLException {
		EventRecorder recorder = new EventRecorder();
		InputUtility.read(m_runtime, null, new SingletonIterator<CharArrayReference>(new CharString(uri)),
				ContentType.AUTO, recorder);
		return recorder.m_events;
	}

	@Test
	void rssDescriptionsAndEncodedContentGiveXhtmlEvents() throws TLException {
		// The comparison starts at the first description because the channel events before it are
		// not under test.
		List<String> events = read("chrome://test/news.rss");
		// RSS elements carry no namespace. The markup inside description and content:encoded
		// becomes XHTML elements one level below them, with text between them kept as separate
		// text events.
		assertEquals(Arrays.asList(
				"3 element description",
				"4 text A ",
				"4 element " + XHTML + "b",
				"5 text bold",
				"4 text  move",
				"2 element item",
				"3 element description",
				"4 element " + XHTML + "p",
				"5 text See ",
				"5 element " + XHTML + "a",
				"6 attribute shape=rect",
				"6 attribute href=x.html",
				"6 text this",
				"3 element {http://purl.org/rss/1.0/modules/content/}encoded",
				"4 element " + XHTML + "i",
				"5 text Full",
				"4 text  text",
				"end"), events.subList(events.indexOf("3 element description"), events.size()));
	}

	@Test
	void atomHtmlContentGivesXhtmlEventsAndKeepsItsAttributes() throws TLException {
		// In Atom, the content element keeps its type and xml:lang attributes ahead of its parsed
		// markup, while a text-typed title stays plain text.
		List<String> events = read("chrome://test/news.atom");
		assertEquals(Arrays.asList(
				"2 element " + ATOM + "title",
				"3 attribute type=text",
				"3 text One",
				"2 element " + ATOM + "content",
				"3 attribute type=html",
				"3 attribute {http://www.w3.org/XML/1998/namespace}lang=en",
				"3 text A ",
				"3 element " + XHTML + "b",
				"4 text bold",
				"3 text  move",
				"1 element " + ATOM + "entry",
				"2 element " + ATOM + "content",
				"3 attribute type=html",
				"3 element " + XHTML + "p",
				"4 text See ",
				"4 element " + XHTML + "a",
				"5 attribute shape=rect",
				"5 attribute href=x.html",
				"5 text this",
				"end"), events.subList(events.indexOf("2 element " + ATOM + "title"), events.size()));
	}

	@Test
	void brokenItemMarkupIsRepairedAndEndsWithItsItem() throws TLException {
		// The a element's href takes in >link, and the b and a left open end with their item, so
		// the next item starts again at depth 2.
		List<String> events = read("chrome://test/broken.rss");
		assertEquals(Arrays.asList(
				"3 element description",
				"4 text Open ",
				"4 element " + XHTML + "b",
				"5 text bold ",
				"5 element " + XHTML + "a",
				"6 attribute shape=rect",
				"6 attribute href=x.html>link",
				"2 element item",
				"3 element description",
				"4 text Next ",
				"4 element " + XHTML + "i",
				"5 text one",
				"end"), events.subList(events.indexOf("3 element description"), events.size()));
	}
}

package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.parser.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BiFunction;

/**
 * Makes the parsers of feeds of one kind, RSS or Atom: the XML parser, with the sequence that
 * reads the kind's items in front of its output, given the feed's own content type.
 */
public class FeedParserFactory extends AbstractParserFactory {

	private final BiFunction<QueryRuntime, XSString, DelegatingOutputSequence> m_items;

	/**
	 * @param items makes the sequence that reads the items of a feed, from the runtime and the
	 *        feed's content type
	 */
	public FeedParserFactory(BiFunction<QueryRuntime, XSString, DelegatingOutputSequence> items) {
		m_items = items;
	}

	/**
	 * @return a new parser of a feed
	 */
	public Parser newParser(QueryRuntime runtime, CharArrayReference inputName, CharArrayReference contentType) {
		return new XMLParser(runtime) {
			public void parse(QueryRuntime runtime, CharArrayReference documentName, OutputSequence outputSequence,
					InputStream inputStream, PropertyAccessor properties, StreamingParserOptions options)
					throws IOException, TLException {
				XSString type = new XSString();
				properties.getProperty(type, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);
				DelegatingOutputSequence feed = m_items.apply(runtime, type);
				feed.target(outputSequence);
				super.parse(runtime, documentName, feed, inputStream, properties, options);
			}
		};
	}
}

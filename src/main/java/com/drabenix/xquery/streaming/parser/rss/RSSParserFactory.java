package com.drabenix.xquery.streaming.parser.rss;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;
import com.drabenix.xquery.streaming.parser.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the parsers of RSS feeds: the XML parser, with an {@link RSSOutputSequence} in front of its
 * output, given the feed's own content type.
 */
public class RSSParserFactory extends AbstractParserFactory {

	/**
	 * @return a new parser of an RSS feed
	 */
	public Parser newParser(QueryRuntime runtime, CharArrayReference inputName, CharArrayReference contentType) {
		return new XMLParser(runtime) {
			public void parse(QueryRuntime runtime, CharArrayReference documentName, OutputSequence outputSequence,
					InputStream inputStream, PropertyAccessor properties, StreamingParserOptions options)
					throws IOException, TLException {
				XSString type = new XSString();
				properties.getProperty(type, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);
				RSSOutputSequence feed = new RSSOutputSequence(runtime, type);
				feed.target(outputSequence);
				super.parse(runtime, documentName, feed, inputStream, properties, options);
			}
		};
	}
}

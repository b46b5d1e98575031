package com.drabenix.xquery.streaming.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.CompositeParser;
import com.drabenix.xquery.streaming.Parser;

/**
 * Makes parsers that find the content type of their input themselves.
 */
public final class AutoParserFactory extends AbstractParserFactory {

	private static final AutoParserFactory INSTANCE = new AutoParserFactory();

	private AutoParserFactory() {
	}

	/**
	 * @return the one instance
	 */
	public static AutoParserFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @return a new {@link CompositeParser}
	 */
	public Parser newParser(QueryRuntime runtime, CharArrayReference inputName, CharArrayReference contentType) {
		return new CompositeParser();
	}
}

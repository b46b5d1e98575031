package com.drabenix.xquery.framework.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * Tells which content types the engine can parse.
 */
public final class ParserRegistry {

	private ParserRegistry() {
	}

	/**
	 * @param runtime the runtime
	 * @param contentType a content type
	 * @return whether the engine has a parser factory for it
	 */
	public static boolean isSupported(QueryRuntime runtime, CharArrayReference contentType) {
		return runtime.getXQueryEngine().getParserFactory(contentType) != null;
	}
}

/*
 * Supplies SWF parsers to the streaming framework: newParser builds a new SWFParser on each call
 * and ignores its arguments, and simpleName maps any content type to the SWF name.
 */
package com.drabenix.xquery.streaming.parser.flash;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentTypeSimpleName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;

/**
 *
 *  Class that returns SWFparsers for given inputUrls
 *
 */
public class SWFParserFactory extends AbstractParserFactory {

	public boolean isAggregated() {
		return false;
	}

	public Parser newParser(QueryRuntime runtime, CharArrayReference inputName,
			CharArrayReference contentType) throws TLException {

		// No state is shared, so each input gets its own parser.
		return new SWFParser();
	}

	 public CharArrayReference simpleName(CharArrayReference contentType) {
        return ContentTypeSimpleName.SWF;
    }

}

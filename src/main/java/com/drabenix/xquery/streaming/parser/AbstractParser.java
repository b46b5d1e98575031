package com.drabenix.xquery.streaming.parser;

import com.drabenix.xquery.streaming.Parser;

/**
 * Base of the engine's parsers.
 */
public abstract class AbstractParser implements Parser {
}

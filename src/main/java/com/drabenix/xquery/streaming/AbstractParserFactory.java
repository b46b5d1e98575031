package com.drabenix.xquery.streaming;

/**
 * Base of the parser factories.
 */
public abstract class AbstractParserFactory implements ParserFactory {
}

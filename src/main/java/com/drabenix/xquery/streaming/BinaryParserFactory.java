package com.drabenix.xquery.streaming;

/**
 * A factory of parsers for binary content, which the crawler does not parse.
 */
public interface BinaryParserFactory extends ParserFactory {
}

package com.drabenix.xquery.streaming.parser;

/**
 * The options of one parse.
 */
public class StreamingParserOptions {
}

package com.drabenix.xquery.streaming.parser;

/**
 * The options of one parse.
 */
public class StreamingParserOptions {

	/**
	 * No parser of the engine reads an option yet, so the options made are empty.
	 *
	 * @param options the options these start from, or null
	 * @param randomAccess whether the input can be read again from any position
	 * @return the options of one parse
	 */
	public static StreamingParserOptions newInstance(StreamingParserOptions options, boolean randomAccess) {
		return new StreamingParserOptions();
	}
}

package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;

/**
 * Helpers for the evaluation of queries.
 */
public final class DynamicUtility {

	private DynamicUtility() {
	}

	/**
	 * Tells the sequence that no more events come, dropping any failure, for callers that are
	 * already finishing, such as in a finally block where a new exception would hide the first.
	 *
	 * @param outputSequence the sequence
	 */
	public static void safeSetComplete(OutputSequence outputSequence) {
		try {
			outputSequence.setComplete();
		} catch (TLException ignored) {
		}
	}
}

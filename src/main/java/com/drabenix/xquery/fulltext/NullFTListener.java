package com.drabenix.xquery.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Signaller;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.semantic.SemanticInfo;

/**
 * A listener that wants nothing and drops all it is given, so that no document is indexed.
 */
public final class NullFTListener implements FullTextListener {

	private static final NullFTListener INSTANCE = new NullFTListener();

	private NullFTListener() {
	}

	/**
	 * @return the one instance
	 */
	public static NullFTListener getInstance() {
		return INSTANCE;
	}

	/**
	 * @return false
	 */
	public boolean isOfInterest(SemanticInfo type) {
		return false;
	}

	/**
	 * Drops the word.
	 */
	public void onWord(CharArrayReference word, FTQualityModel.Type quality) {
	}

	/**
	 * Drops the boundary.
	 */
	public void onSentenceBoundary() {
	}

	/**
	 * Drops the boundary.
	 */
	public void onParagraphBoundary() {
	}

	/**
	 * Drops the value.
	 */
	public void onSemanticInfo(SemanticInfo type, Object value) {
	}

	/**
	 * @return false
	 */
	public boolean isIndexed() {
		return false;
	}

	/**
	 * Does nothing.
	 */
	public void reset() {
	}

	/**
	 * Drops the signaller.
	 */
	public void setSignaller(Signaller signaller) {
	}
}

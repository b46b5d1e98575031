package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Signaller;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.semantic.SemanticInfo;

/**
 * Receives the words of documents, with the boundaries between them and the meaning found in the
 * documents. Values are only valid during the call: copy them to keep them.
 */
public interface FullTextListener {

	/**
	 * @param type a kind of meaning
	 * @return whether the listener wants the values of that kind
	 */
	boolean isOfInterest(SemanticInfo type);

	/**
	 * @param word a word
	 * @param quality the kind of text it comes from
	 * @throws TLException when the word cannot be taken
	 */
	void onWord(CharArrayReference word, FTQualityModel.Type quality) throws TLException;

	/**
	 * Says that a new sentence starts with the next word.
	 *
	 * @throws TLException when the boundary cannot be taken
	 */
	void onSentenceBoundary() throws TLException;

	/**
	 * Says that a new paragraph starts with the next word.
	 *
	 * @throws TLException when the boundary cannot be taken
	 */
	void onParagraphBoundary() throws TLException;

	/**
	 * @param type the kind of meaning
	 * @param value its value
	 * @throws TLException when the value cannot be taken
	 */
	void onSemanticInfo(SemanticInfo type, Object value) throws TLException;

	/**
	 * @return whether a word of the document has been taken
	 */
	boolean isIndexed();

	/**
	 * Forgets the document, before the next one.
	 */
	void reset();

	/**
	 * @param signaller the flag that tells the threads of the crawl feeding the listener of a stop
	 */
	void setSignaller(Signaller signaller);
}

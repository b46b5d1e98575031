package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.fulltext.model.HTMLModelCustomization;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.streaming.parser.text.TextModel;

/**
 * Receives what a full-text model finds in a document: its text, the boundaries of its words,
 * sentences and paragraphs, and its meaning.
 */
public interface FTConsumer {

	/**
	 * @param type a kind of meaning
	 * @return whether the consumer wants the values of that kind
	 */
	boolean isOfInterest(SemanticInfo type);

	/**
	 * @param type the kind of meaning
	 * @param value its value, which is only valid during the call
	 * @throws TLException when the value cannot be taken
	 */
	void onSemanticInfo(SemanticInfo type, Object value) throws TLException;

	/**
	 * Gives text, which goes on the words of the text given before it.
	 *
	 * @param text the text, empty to change the quality alone
	 * @param quality the kind of text it is
	 * @throws TLException when the text cannot be taken
	 */
	void assign(CharArrayReference text, FTQualityModel.Type quality) throws TLException;

	/**
	 * Ends the word under way.
	 *
	 * @throws TLException when the word cannot be taken
	 */
	void markWordBoundary() throws TLException;

	/**
	 * Ends the sentence under way.
	 *
	 * @throws TLException when the sentence cannot be ended
	 */
	void markSentenceBoundary() throws TLException;

	/**
	 * Ends the paragraph under way at an element of the markup.
	 *
	 * @param explicit whether the markup starts a paragraph there
	 * @param element the element that starts the paragraph, or null
	 * @throws TLException when the paragraph cannot be ended
	 */
	void markParagraphBoundary(boolean explicit, QName element) throws TLException;

	/**
	 * Ends the paragraph under way where the markup has no element that does.
	 *
	 * @param prefix the prefix of the element that the boundary stands for, or null
	 * @param element the element that the boundary stands for
	 * @param ends whether the boundary ends a paragraph rather than starts one
	 * @throws TLException when the paragraph cannot be ended
	 */
	void markVirtualParagraphBoundary(CharArrayReference prefix, QName element, boolean ends) throws TLException;

	/**
	 * @return the number of words of the document taken so far
	 */
	int getWordCount();

	/**
	 * Starts text whose lines are kept as written, in paragraphs of its own, until
	 * {@link #endPlainText()}.
	 *
	 * @param model how the text falls into paragraphs
	 * @param paragraph the element that its paragraphs stand for
	 * @throws TLException when the paragraph under way cannot be ended
	 */
	void beginPlainText(TextModel model, QName paragraph) throws TLException;

	/**
	 * Ends the text started by {@link #beginPlainText(TextModel, QName)}, and its paragraph.
	 *
	 * @throws TLException when the paragraph cannot be ended
	 */
	void endPlainText() throws TLException;

	/**
	 * Recommends another model for the rest of the document.
	 *
	 * @param factory the factory of the model
	 * @param depth the depth of the outermost open element that the model is to be given
	 * @throws TLException when the model cannot be made
	 */
	void recommend(HTMLModelCustomization factory, int depth) throws TLException;
}

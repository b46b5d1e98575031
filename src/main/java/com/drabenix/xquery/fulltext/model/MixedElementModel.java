package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xquery.fulltext.quality.FTQualityModel.Type;

/**
 * A model of markup whose text runs through elements: paragraph elements end a paragraph, other
 * elements end a word, and the elements that a subclass passes on as ignored end nothing.
 */
public abstract class MixedElementModel extends AbstractFullTextModel {

	private final BitVector m_paraElements = new BitVector();

	/**
	 * Does nothing: the model keeps no state of its own from one document to the next.
	 */
	public void refresh() {
	}

	/**
	 * Ends a paragraph at a paragraph element, and a word at any other.
	 */
	public void storeElement(int id, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
			boolean empty) throws TLException {
		if (isParagraph(name)) {
			m_ftConsumer.markParagraphBoundary(true, name);
		} else {
			m_ftConsumer.markWordBoundary();
		}
	}

	/**
	 * Gives the text to the consumer with the quality of the content under way.
	 */
	public void storeText(int id, CharArrayReference text, int depth, boolean last) throws TLException {
		Type quality = getQualityMetric();
		m_ftConsumer.assign(text, quality != null ? quality : Type.RAW_TEXT);
	}

	/**
	 * @return the set of the unique ids of the paragraph elements' names, for a subclass to fill
	 */
	protected final BitVector loadParaElements() {
		return m_paraElements;
	}

	/**
	 * @param name an element's name
	 * @return whether the element starts a paragraph
	 */
	protected boolean isParagraph(QName name) {
		return m_paraElements.test(name.getUniqueId());
	}

	/**
	 * @return the quality of the content under way, or null for raw text
	 */
	protected abstract Type getQualityMetric();

	/**
	 * Takes an element that ends neither a word nor a paragraph, such as one that only formats
	 * text, so it does nothing.
	 *
	 * @param id the node id
	 * @param prefix the name as written, or null
	 * @param name the element's name
	 * @param depth the depth
	 * @param annotation the element's annotation, or null
	 * @param empty whether the element has no content
	 */
	protected final void storeIgnoredElement(int id, CharArrayReference prefix, QName name, int depth,
			ElementAnnotation annotation, boolean empty) {
	}

	/**
	 * Takes an inline element, such as a hyperlink, which ends a word but not a paragraph.
	 *
	 * @param id the node id
	 * @param prefix the name as written, or null
	 * @param name the element's name
	 * @param depth the depth
	 * @param annotation the element's annotation, or null
	 * @param empty whether the element has no content
	 * @throws TLException when the word cannot be ended
	 */
	protected final void storeFormattingElement(int id, CharArrayReference prefix, QName name, int depth,
			ElementAnnotation annotation, boolean empty) throws TLException {
		m_ftConsumer.markWordBoundary();
	}

	/**
	 * Says that the element just started has a quality of its own. Such elements are paragraph
	 * elements, whose start already ends the words before, so nothing more is done.
	 */
	protected final void markHasDistinctQuality() {
	}

	/**
	 * Asks that no sentences be told from the markup. This model tells none, so nothing is done.
	 */
	protected final void inhibitSentenceModeling() {
	}
}

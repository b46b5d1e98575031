package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.model.AtomModelFactory;
import com.drabenix.xquery.fulltext.model.FullTextModel;
import com.drabenix.xquery.fulltext.model.FullTextModelFactory;
import com.drabenix.xquery.fulltext.model.HTMLModelCustomization;
import com.drabenix.xquery.fulltext.model.HTMLModelFactory;
import com.drabenix.xquery.fulltext.model.RSSModelFactory;
import com.drabenix.xquery.fulltext.model.SitemapModel;
import com.drabenix.xquery.fulltext.model.SitemapModelFactory;
import com.drabenix.xquery.fulltext.model.XHTML2ModelFactory;
import com.drabenix.xquery.fulltext.quality.FTQualityModel.Type;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.streaming.parser.text.TextModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indexes documents: it picks the full-text model of each document by its content type, or else by
 * the content type or the namespace of its root element, passes the document's events on to the
 * model, splits the text that the model gives into words, and hands the words, the boundaries
 * between them and the meaning that the model finds to its listener. A boundary is handed on once,
 * before the next word.
 */
public class FTOutputSequence extends AbstractOutputSequence implements FTConsumer {

	private static final Map<CharArrayReference, FullTextModelFactory> MODELS =
			new HashMap<CharArrayReference, FullTextModelFactory>();

	static {
		MODELS.put(ContentType.TEXT_HTML, HTMLModelFactory.getInstance());
		MODELS.put(ContentType.APPLICATION_XHTML, HTMLModelFactory.getInstance());
		MODELS.put(Namespaces.XHTML_URI, HTMLModelFactory.getInstance());
		MODELS.put(new CharString(XHTML2ModelFactory.XHTML2_URI), XHTML2ModelFactory.getInstance());
		MODELS.put(ContentType.APPLICATION_RSS_XML, RSSModelFactory.getInstance());
		MODELS.put(new CharString("application/atom+xml"), AtomModelFactory.getInstance());
		MODELS.put(new CharString("http://www.w3.org/2005/Atom"), AtomModelFactory.getInstance());
		MODELS.put(new CharString(SitemapModel.NAMESPACE), SitemapModelFactory.getInstance());
	}

	private final QueryRuntime m_runtime;
	private final FTLanguage m_language;
	private final boolean m_qualityInformation;
	private final int m_minimumWordLength;
	private final int m_maximumWordLength;
	private final UnsyncStringBuffer m_word = new UnsyncStringBuffer();
	private final XSString m_property = new XSString();
	private final List<QName> m_openNames = new ArrayList<QName>();
	private final List<Integer> m_openIds = new ArrayList<Integer>();

	private FullTextListener m_listener = NullFTListener.getInstance();
	private FullTextModelFactory m_factory;
	private FullTextModel m_model;
	private CharArrayReference m_contentType;
	private CharArrayReference m_documentURI;
	private PropertyAccessor m_properties;
	private boolean m_byNamespace;
	private Type m_quality = Type.RAW_TEXT;
	private TextModel m_textModel;
	private int m_lineBreaks;
	private int m_wordCount;
	private boolean m_sentenceBoundary;
	private boolean m_paragraphBoundary;

	/**
	 * @param runtime the runtime whose name table gives the names of the events
	 * @param language the language that splits text into words
	 * @param qualityInformation whether models that tell the quality of text apart are asked to
	 * @param minimumWordLength the length of the shortest word handed on
	 * @param maximumWordLength the length of the longest word handed on
	 */
	public FTOutputSequence(QueryRuntime runtime, FTLanguage language, boolean qualityInformation,
			int minimumWordLength, int maximumWordLength) {
		m_runtime = runtime;
		m_language = language;
		m_qualityInformation = qualityInformation;
		m_minimumWordLength = minimumWordLength;
		m_maximumWordLength = maximumWordLength;
	}

	/**
	 * @param listener the listener of the words and meaning from now on
	 */
	public final void setListener(FullTextListener listener) {
		m_listener = listener;
	}

	/**
	 * @return the listener of the words and meaning; at first one that drops all
	 */
	public final FullTextListener getListener() {
		return m_listener;
	}

	/**
	 * Picks the model of the document that follows by its original content type, and starts it.
	 *
	 * @param properties the document's properties
	 * @param document whether a document node follows, whose root element picks the model by its
	 *        namespace when the content type picks none
	 * @throws TLException when the properties cannot be read or the model cannot be made
	 */
	public final void model(PropertyAccessor properties, boolean document) throws TLException {
		m_property.makeEmpty();
		properties.getProperty(m_property, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);
		String type = m_property.toString();
		int parameters = type.indexOf(';');
		m_contentType = new CharString((parameters < 0 ? type : type.substring(0, parameters)).trim().toLowerCase());
		start(MODELS.get(m_contentType));
		m_byNamespace = document && m_model == null;
	}

	private void start(FullTextModelFactory factory) throws TLException {
		if (factory == null) {
			m_factory = null;
			m_model = null;
			return;
		}
		if (factory != m_factory) {
			m_model = factory.newModel(m_runtime);
			m_factory = factory;
		}
		m_model.initialize(m_runtime, this);
		if (m_qualityInformation && m_model.hasQualityInformation()) {
			m_model.usingQualityInformation();
		}
		m_model.refresh();
	}

	/**
	 * @return whether the listener wants the values of that kind
	 */
	public boolean isOfInterest(SemanticInfo type) {
		return m_listener.isOfInterest(type);
	}

	/**
	 * Hands the value on to the listener, after the word under way.
	 */
	public void onSemanticInfo(SemanticInfo type, Object value) throws TLException {
		markWordBoundary();
		m_listener.onSemanticInfo(type, value);
	}

	/**
	 * Splits the text into words, as the language tells; a change of quality ends the word under
	 * way. In plain text, line breaks end paragraphs as its text model tells.
	 */
	public void assign(CharArrayReference text, Type quality) throws TLException {
		if (quality != m_quality) {
			markWordBoundary();
			m_quality = quality;
		}
		for (int i = 0, length = text.length(); i < length; i++) {
			char c = text.charAt(i);
			if (m_language.isWordCharacter(c)) {
				m_word.append(c);
				m_lineBreaks = 0;
			} else {
				markWordBoundary();
				if (m_textModel != null && c == '\n') {
					m_paragraphBoundary |= m_textModel.isParagraphBoundary(++m_lineBreaks);
				} else if (!CharacterClasses.isWhitespace(c)) {
					m_lineBreaks = 0;
				}
			}
		}
	}

	/**
	 * Hands the word under way on to the listener, when its length is within the bounds.
	 */
	public void markWordBoundary() throws TLException {
		int length = m_word.length();
		if (length == 0) {
			return;
		}
		if (length >= m_minimumWordLength && length <= m_maximumWordLength) {
			if (m_wordCount > 0 && m_paragraphBoundary) {
				m_listener.onParagraphBoundary();
			} else if (m_wordCount > 0 && m_sentenceBoundary) {
				m_listener.onSentenceBoundary();
			}
			m_paragraphBoundary = false;
			m_sentenceBoundary = false;
			m_listener.onWord(m_word, m_quality);
			m_wordCount++;
		}
		m_word.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	public void markSentenceBoundary() throws TLException {
		markWordBoundary();
		m_sentenceBoundary = true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void markParagraphBoundary(boolean explicit, QName element) throws TLException {
		markWordBoundary();
		m_paragraphBoundary = true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void markVirtualParagraphBoundary(CharArrayReference prefix, QName element, boolean ends)
			throws TLException {
		markWordBoundary();
		m_paragraphBoundary = true;
	}

	/**
	 * @return the number of words of the document handed on so far
	 */
	public int getWordCount() {
		return m_wordCount;
	}

	/**
	 * {@inheritDoc}
	 */
	public void beginPlainText(TextModel model, QName paragraph) throws TLException {
		markParagraphBoundary(true, paragraph);
		m_textModel = model;
		m_lineBreaks = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void endPlainText() throws TLException {
		markParagraphBoundary(true, null);
		m_textModel = null;
	}

	/**
	 * Switches the rest of the document to the factory's model, when it is not the model under way
	 * and reads documents of this content type: the new model is started, given the document and
	 * then the open elements from the depth given on.
	 */
	public void recommend(HTMLModelCustomization factory, int depth) throws TLException {
		if (factory != m_factory && factory.isCompatibleWith(m_contentType)) {
			start(factory);
			m_model.storeDocument(m_documentURI, m_properties);
			for (int i = depth; i < m_openNames.size(); i++) {
				m_model.storeElement(m_openIds.get(i), null, m_openNames.get(i), i, null, false);
			}
		}
	}

	/**
	 * Starts a document: picks its model and passes the event on to it.
	 */
	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		m_documentURI = uri != null ? uri.copy(true) : null;
		m_properties = properties;
		m_wordCount = 0;
		m_paragraphBoundary = false;
		m_sentenceBoundary = false;
		model(properties, true);
		if (m_model != null) {
			m_model.storeDocument(uri, properties);
		}
	}

	/**
	 * Passes the event on to the model.
	 */
	public void identify(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		if (m_model != null) {
			m_model.identify(uri, properties);
		}
	}

	/**
	 * Ends the document: the word under way is handed on, and the model is given a node above the
	 * root element, a comment at depth -1, which closes every node still open as any later node
	 * would.
	 */
	public void endDocument() throws TLException {
		if (m_model != null) {
			m_model.storeComment(0, CharArrayReference.NULL_REFERENCE, -1, true);
		}
		markWordBoundary();
	}

	/**
	 * Passes the event on to the model; the root element of a document whose content type picked no
	 * model first picks it by the content type in its annotation, as a feed of a generic type has,
	 * or else by its namespace.
	 */
	public void storeElement(int id, CharArrayReference original, QName name, int level, ElementAnnotation annotation,
			boolean empty) throws TLException {
		int open = m_openNames.size();
		if (open > level) {
			m_openNames.subList(level, open).clear();
			m_openIds.subList(level, open).clear();
		}
		m_openNames.add(name);
		m_openIds.add(id);
		if (m_byNamespace) {
			m_byNamespace = false;
			if (annotation != null && annotation.getPropertySet() != null) {
				model(annotation.getPropertySet(), false);
			}
			if (m_model == null) {
				m_contentType = name.getNamespace() != null ? new CharString(name.getNamespace()) : null;
				start(MODELS.get(m_contentType));
			}
			if (m_model != null) {
				m_model.storeDocument(m_documentURI, m_properties);
			}
		}
		if (m_model != null) {
			m_model.storeElement(id, original, name, level, annotation, empty);
		}
	}

	/**
	 * Passes the event on to the model.
	 */
	public void storeAttribute(int id, CharArrayReference original, QName name, CharArrayReference value, int level,
			TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException {
		if (m_model != null) {
			m_model.storeAttribute(id, original, name, value, level, type, markup, last);
		}
	}

	/**
	 * Passes the event on to the model.
	 */
	public void storeText(int id, CharArrayReference value, int level, boolean last) throws TLException {
		if (m_model != null) {
			m_model.storeText(id, value, level, last);
		}
	}

	/**
	 * Passes the event on to the model.
	 */
	public void storeCData(int id, CharArrayReference value, int level, boolean last) throws TLException {
		if (m_model != null) {
			m_model.storeCData(id, value, level, last);
		}
	}

	/**
	 * Passes the event on to the model.
	 */
	public void storeComment(int id, CharArrayReference value, int level, boolean last) throws TLException {
		if (m_model != null) {
			m_model.storeComment(id, value, level, last);
		}
	}

	/**
	 * Passes the event on to the model.
	 */
	public void storePI(int id, CharArrayReference target, CharArrayReference data, int level, CharArrayReference uri,
			boolean last) throws TLException {
		if (m_model != null) {
			m_model.storePI(id, target, data, level, uri, last);
		}
	}
}

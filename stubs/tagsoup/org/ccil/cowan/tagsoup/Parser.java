// Stand-in for TagSoup's Parser: the served TagSoup 1.2.1's (relocated by stubs/tagsoup-served), which does the
// parsing, with what it lacks and HTMLParser uses: the script-processor property, chunked parsing and pushed elements.
package org.ccil.cowan.tagsoup;

import com.drabenix.util.CharString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * TagSoup's HTML parser. The page is read one character at a time, so that the text a script writes is
 * parsed right after the script's end tag. Pushed elements enclose the next parse without giving events;
 * chunked parsing parses each chunk's characters as they come, between {@link #begin()} and {@link #end()}.
 */
public class Parser extends org.ccil.cowan.tagsoup121.Parser {

	/**
	 * The property whose value is the {@link ScriptProcessor} that runs the page's scripts.
	 */
	public static final String scriptProcessorProperty = "http://www.ccil.org/~cowan/tagsoup/properties/script-processor";

	private static final int CHUNK_SIZE = 4096;

	private final List<String> m_pushed = new ArrayList<String>();
	private final Filter m_filter = new Filter();
	private AutoDetector m_autoDetector;
	private ScriptProcessor m_scriptProcessor;
	private Readable m_readable;
	private boolean m_isChunked;

	/**
	 * Keeps the script processor and the auto-detector; the served parser takes the other properties.
	 */
	public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (name.equals(scriptProcessorProperty)) {
			m_scriptProcessor = (ScriptProcessor) value;
			return;
		}
		if (name.equals(autoDetectorProperty)) {
			m_autoDetector = (AutoDetector) value;
		}
		super.setProperty(name, value);
	}

	/**
	 * Sends the events to the handler through a filter that drops the pushed elements and runs the scripts.
	 */
	public void setContentHandler(ContentHandler handler) {
		m_filter.m_handler = handler;
		super.setContentHandler(m_filter);
	}

	/**
	 * Parses the page, inside the pushed elements, which are then forgotten.
	 */
	public void parse(InputSource input) throws IOException, SAXException {
		Reader reader = input.getCharacterStream();
		try {
			parse(reader != null ? reader : m_autoDetector.autoDetectingReader(input.getByteStream()), input.getSystemId());
		} finally {
			m_pushed.clear();
		}
	}

	/**
	 * Starts a chunked parse.
	 *
	 * @throws SAXException when the handler fails
	 */
	public void begin() throws SAXException {
		m_isChunked = true;
		m_readable = null;
		m_filter.m_handler.startDocument();
	}

	/**
	 * Parses the characters of the bytes that the channel has now, inside the pushed elements.
	 *
	 * @param channel the chunks of the page; the same channel until {@link #end()}
	 * @throws IOException when the channel cannot be read
	 * @throws SAXException when the handler fails
	 */
	public void parseChunk(ReadableByteChannel channel) throws IOException, SAXException {
		if (m_readable == null) {
			m_readable = m_autoDetector.autoDetectingReadable(channel);
		}
		parseAvailable();
	}

	/**
	 * Parses what the channel still holds, if a chunk came, and ends the chunked parse and its pushed elements.
	 *
	 * @throws IOException when the channel cannot be read
	 * @throws SAXException when the handler fails
	 */
	public void end() throws IOException, SAXException {
		try {
			if (m_readable != null) {
				parseAvailable();
			}
			m_filter.m_handler.endDocument();
		} finally {
			m_isChunked = false;
			m_readable = null;
			m_pushed.clear();
		}
	}

	/**
	 * Opens the element around the content of the next parse, without events for it.
	 *
	 * @param name the element's local name
	 */
	public void pushElement(String name) {
		m_pushed.add(name);
	}

	private void parseAvailable() throws IOException, SAXException {
		StringBuilder text = new StringBuilder();
		CharBuffer buffer = CharBuffer.allocate(CHUNK_SIZE);
		while (m_readable.read(buffer) > 0) {
			buffer.flip();
			text.append(buffer);
			buffer.clear();
		}
		if (text.length() > 0) {
			parse(new StringReader(text.toString()), null);
		}
	}

	private void parse(Reader reader, String systemId) throws IOException, SAXException {
		StringBuilder tags = new StringBuilder();
		for (String name : m_pushed) {
			tags.append('<').append(name).append('>');
		}
		if (tags.length() > 0) {
			PushbackReader pushback = new PushbackReader(reader, tags.length());
			pushback.unread(tags.toString().toCharArray());
			reader = pushback;
		}
		// A buffer of one character reads nothing ahead.
		InputSource source = new InputSource(new BufferedReader(reader, 1));
		source.setSystemId(systemId);
		m_filter.m_depth = 0;
		super.parse(source);
	}

	private boolean isPushed(int depth, String name) {
		return depth < m_pushed.size() && m_pushed.get(depth).equals(name);
	}

	/**
	 * Passes the events on, less those of the pushed elements and, in a chunked parse, those of the document;
	 * hands the scripts to the script processor.
	 */
	private final class Filter implements ContentHandler {

		private ContentHandler m_handler;
		private int m_depth;
		private boolean m_isInScript;

		public void setDocumentLocator(Locator locator) {
			m_handler.setDocumentLocator(locator);
		}

		public void startDocument() throws SAXException {
			if (!m_isChunked) {
				m_handler.startDocument();
			}
		}

		public void endDocument() throws SAXException {
			if (!m_isChunked) {
				m_handler.endDocument();
			}
		}

		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			if (m_depth >= m_pushed.size()) {
				m_handler.startPrefixMapping(prefix, uri);
			}
		}

		public void endPrefixMapping(String prefix) throws SAXException {
			if (m_depth >= m_pushed.size()) {
				m_handler.endPrefixMapping(prefix);
			}
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			if (!isPushed(m_depth++, localName)) {
				m_handler.startElement(uri, localName, qName, attributes);
			}
			if (m_scriptProcessor != null && localName.equals("script")) {
				m_isInScript = true;
				String src = attributes.getValue("src");
				if (src != null) {
					m_scriptProcessor.includeScriptUrl(new CharString(src));
				}
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (!isPushed(--m_depth, localName)) {
				m_handler.endElement(uri, localName, qName);
			}
			if (m_isInScript) {
				m_isInScript = false;
				m_scriptProcessor.executeScript(null, 0, 0, true);
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			if (m_isInScript) {
				m_scriptProcessor.executeScript(ch, start, length, false);
			}
			m_handler.characters(ch, start, length);
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			m_handler.ignorableWhitespace(ch, start, length);
		}

		public void processingInstruction(String target, String data) throws SAXException {
			m_handler.processingInstruction(target, data);
		}

		public void skippedEntity(String name) throws SAXException {
			m_handler.skippedEntity(name);
		}
	}
}

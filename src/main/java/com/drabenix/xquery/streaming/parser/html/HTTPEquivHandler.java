/*
 * Holds back the head of an HTML document while it is parsed, then writes it to the delegate
 * output sequence. Each store call saves one item through the NodeFactory, and journal() links the
 * generated Node onto a list. Meanwhile storeElement watches the body, head, noscript and frameset
 * tags to decide when the head is over. storeAttribute pairs the http-equiv and content attributes
 * of a meta element, and a refresh header whose delay is at most three can make the HTMLParser
 * redirect. emit() then writes the document node, its declarations and every journaled node, and
 * tells the parser to begin body processing.
 */
package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Document;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.NodeFactory;

class HTTPEquivHandler extends DelegatingOutputSequence
{
    private final QueryRuntime m_queryRuntime;
    private final CachedStorageState m_cachedStorageState;
    private final HTMLParser m_htmlParser;
    private final NodeFactory m_factory;
    private Document m_document;
    private PropertyAccessor m_propertyAccessor;
    /**
     * True until the first emit(), and isActive() reports it, so it tells whether output is still
     * being held back.
     */
    private boolean m_isHeadJournaled;

    /**
     * Head and tail of the singly linked list of journaled nodes, kept in the order the store
     * calls arrived; both are null when nothing is held.
     */
    private Node m_first;
    private Node m_tail;

    // Canonicalised elements.
    //
    private boolean m_isMeta;
    /**
     * Joins the chunks of a meta http-equiv or content value across storeAttribute calls;
     * getBuffer() creates it on first use.
     */
    private UnsyncStringBuffer m_buffer;
    /**
     * Copy of whichever of http-equiv or content arrived first on the current meta element,
     * waiting for its partner; header() clears it, and so does each new element outside the body.
     */
    private CharArrayReference m_savedAttr;
    private final QName m_meta;
    private final QName m_head;
    private final QName m_body;
    /**
     * Set by a body start tag. While it is set, the next element other than head or noscript ends
     * the head and triggers emit(), and a head element clears it again.
     */
    private boolean m_isInBody;
    private final QName m_noscript;
    private final QName m_frameset;
    private final QName m_httpEquiv;
    private final QName m_content;

    /**
     * Set while a meta attribute value is being collected in pieces, from a non-final chunk until
     * the call with lastInNode.
     */
    private boolean m_isBuffering;

    private static final String REFRESH = "refresh";
    private static final String URL_PARAM = "url=";
    /**
     * Largest delay, written before the ';' of a refresh value, that still leads to a redirect.
     */
    private static final int REFRESH_THRESHOLD = 3;

    HTTPEquivHandler(QueryRuntime queryRuntime, HTMLParser htmlParser)
    {
        // Delegates to a null output sequence at first; emit() writes to whatever
        // getOutputSequence() returns at that time.
        super(NullOutputSequence.getInstance());
        m_queryRuntime = queryRuntime;
        m_factory = new NodeFactory(false);
        // Starts active, so everything is journaled until emit() runs.
        m_isHeadJournaled = true;
        m_htmlParser = htmlParser;
        m_cachedStorageState = new CachedStorageState(queryRuntime);

        QNameTable nameTable = queryRuntime.getNameTable();
        // Looked up once in the runtime's name table; storeAttribute and storeElement compare
        // incoming names against these by reference.
        m_meta = nameTable.get("http://www.w3.org/1999/xhtml", "meta");
        m_head = nameTable.get("http://www.w3.org/1999/xhtml", "head");
        m_body = nameTable.get("http://www.w3.org/1999/xhtml", "body");
        m_noscript = nameTable.get("http://www.w3.org/1999/xhtml", "noscript");
        m_frameset = nameTable.get("http://www.w3.org/1999/xhtml", "frameset");
        m_httpEquiv = nameTable.get(null, "http-equiv");
        m_content = nameTable.get(null, "content");
    }

    public void identifyNode(UniqueId uniqueId)
    throws TLException
    {
    }

    public void storeDocument(CharArrayReference uri)
    throws TLException
    {
        storeDocument(uri, NullPropertyAccessor.getInstance());
    }

    @Override
    public void storeDocument(CharArrayReference uri, PropertyAccessor propertyAccessor)
    throws TLException
    {
        // The document node is generated apart from the list and kept in m_document, so emit()
        // writes it before any journaled node.
        m_factory.saveDocument(-1, -1, uri);
        m_document = (Document) m_factory.generate();
        m_propertyAccessor = propertyAccessor;
    }

    @Override
    public void endDocument()
    throws TLException
    {
        // Flushes anything still held, so a document that never reaches a body element is still
        // written in full.
        emit();
        super.endDocument();
    }

    public void storeNamespace(
            int id,
            CharArrayReference prefix,
            CharArrayReference uri,
            int level,
            AttributeMarkup attributeMarkup,
            boolean isLastInNode)
    throws TLException
    {
        m_factory.saveNamespace(null, id, -1, prefix, uri, level, isLastInNode);
        journal();
    }

    public void storeAttribute(
            int id,
            CharArrayReference original,
            QName qName,
            CharArrayReference value,
            int level,
            TypeAnnotation typeAnn,
            AttributeMarkup attributeMarkup,
            boolean lastInNode)
    throws TLException
    {
        // Only the http-equiv and content attributes of a meta element are inspected; every other
        // attribute goes straight to the journal.
        if (m_isMeta && ((qName == m_httpEquiv) || (qName == m_content)))
        {
            if (m_isBuffering)
            {
                // A later chunk is appended to the earlier ones and the joined text replaces
                // value; buffering stops once the final chunk arrives.
                value = getBuffer().append(value);
                m_isBuffering = !lastInNode;
            }
            else
            if (!lastInNode)
            {
                // The first chunk of a split value is only buffered; at this point it is neither
                // paired nor journaled.
                m_isBuffering = true;
                getBuffer().clear();
                getBuffer().append(value);
                return;
            }
            if (lastInNode)
            {
                // Whichever attribute comes second calls header(http-equiv value, content value),
                // and the first is kept as a copy until then. For content="0;url=a.html" followed
                // by http-equiv="refresh", content is saved, then header("refresh",
                // "0;url=a.html") runs.
                if (qName == m_httpEquiv)
                {
                    if (m_savedAttr != null)
                    {
                        header(value, m_savedAttr);
                    }
                    else
                    {
                        m_savedAttr = value.copy(true);
                    }
                }
                else
                {
                    if (m_savedAttr != null)
                    {
                        header(m_savedAttr, value);
                    }
                    else
                    {
                        m_savedAttr = value.copy(true);
                    }
                }
            }
        }

        // The attribute is journaled whether or not it was a meta header, so the head is written
        // unchanged.
        m_factory.saveAttribute(null, id, -1, original, qName, value, level, typeAnn, lastInNode);
        journal();
    }

    public void storeBinary(int id,
    		CharArrayReference uri,
    		byte[] value,
    		int offset,
    		int length,
    		int level,
    		boolean isLastInNode)
    throws TLException
    {
        m_factory.saveBinary(null, id, -1, uri, value, offset, length, level, isLastInNode);
        journal();
    }

    @Override
    public void storeCData(int id, CharArrayReference characterData, int level, boolean isLastInNode)
    throws TLException
    {
        m_factory.saveCDATASection(null, id, -1, characterData, level, isLastInNode);
        journal();
    }

    public void storeComment(int id, CharArrayReference characterData, int level, boolean isLastInNode)
    throws TLException
    {
        m_factory.saveComment(null, id, -1, characterData, level, isLastInNode);
        journal();
    }

    @Override
    public void storeElement(int id,
            CharArrayReference original,
            QName qName,
            int level,
            ElementAnnotation elementAnnotation,
            boolean empty)
    throws TLException
    {
        // Journaled before the tag checks, so a tag that triggers emit() is itself written in that
        // flush.
        m_factory.saveElement(null, id, -1, original, qName, level, elementAnnotation, empty);
        journal();

        if (m_isInBody)
        {
            // A head element seen after the body tag turns the flag off, so the elements that
            // follow are again checked for meta.
            if (qName == m_head)
            {
                m_isInBody = false;
            }
            else
            if (qName == m_noscript)
            {
            	// do nothing
            }
            else
            {
                // This is the first other element after the body tag, so the head is over and
                // everything held is written.
                emit();
            }
        }
        else
        if (qName == m_body)
        {
            m_isInBody = true;
        }
        else
        if (qName == m_frameset)
        {
            // A frameset page has no body, so a frameset element also ends the head.
            emit();
        }
        else
        {
            // Any other element outside the body resets the meta pairing, so an attribute saved on
            // one meta element is never paired with one from another element.
            m_isMeta = qName == m_meta;
            m_savedAttr = null;
        }
    }

    @Override
    public void storeElement(int id,
            CharArrayReference original,
            QName qName,
            int level,
            ElementAnnotation elementAnnotation,
            Attributes attributes,
            boolean empty)
    throws TLException
    {
        // The element is stored first so that m_isMeta is set before its attributes reach
        // storeAttribute through attributes.store.
        this.storeElement(id, original, qName, level, elementAnnotation, empty);
        attributes.store(this, id);
    }

    public void storePI(int id, CharArrayReference target, CharArrayReference data, int level, CharArrayReference uri, boolean isLastInNode)
    throws TLException
    {
        m_factory.saveProcessingInstruction(null, id, -1, target, data, level, isLastInNode);
        journal();
    }

    @Override
    public void storeText(int id, CharArrayReference characterData, int level, boolean isLastInNode)
    throws TLException
    {
        m_factory.saveText(null, id, -1, characterData, null, level, isLastInNode);
        journal();
    }

    public void storeWhiteSpace(int id, CharArrayReference characterData, int level, boolean isLastInNode)
    throws TLException
    {
        m_factory.saveWhiteSpace(null, id, -1, characterData, level, isLastInNode);
        journal();
    }

    public void storeXMLDeclaration(
    		int id,
    		CharArrayReference version,
    		CharArrayReference encoding,
    		CharArrayReference standalone,
    		CharArrayReference uri)
    throws TLException
    {
        // Declarations are kept on the document node and written by storeDecls in emit(), so
        // storeDocument must come first.
        assert m_document != null;
        m_document.setXMLDeclaration(version, encoding, standalone, uri);
    }

    public void storeDocTypeDeclaration(
            int id,
            CharArrayReference qName,
            CharArrayReference publicID,
            CharArrayReference systemID,
            DocTypeMarkup docTypeMarkup,
            boolean isLastInDoc)
    throws TLException
    {
        assert m_document != null;
        m_document.setDocTypeDeclaration(qName, publicID, systemID, docTypeMarkup);
    }

    public void storeTypedValue(TypedValue typedValue)
    throws TLException
    {
        assert false : "Should never be called.";
    }

    @Override
    public void setComplete()
    throws TLException
    {
        // Completion flushes held nodes the same way endDocument does.
        emit();
    }

    public final boolean isActive()
    {
        return m_isHeadJournaled;
    }

    protected void header(CharArrayReference qname, CharArrayReference value)
    throws TLException
    {
        // Only a refresh header acts and any other header name is ignored; the pairing is reset
        // either way.
        if (Strings.equalsIgnoreCase(qname, REFRESH))
        {
            refresh(value);
        }
        m_savedAttr = null;
    }

    private void emit()
    throws TLException
    {
        OutputSequence outputSequence = super.getOutputSequence();
        // The document node is written only on the first emit(), since it is then released and
        // cleared; later calls flush only the nodes journaled since then.
        if (m_document != null)
        {
            outputSequence.storeDocument(
                    m_document.getDocumentURI(),
                    m_propertyAccessor);
            m_document.storeDecls(m_queryRuntime, outputSequence);
            m_document.release();
            m_document = null;
        }
        // Nodes are written in arrival order and released right away, so the list must not be
        // walked again; it is reset below.
        for (Node node = m_first;
             node != null;
             node = node.next())
        {
            node.store(m_cachedStorageState, outputSequence);
            node.release();
        }
        m_first = null;
        m_tail = null;
        m_isHeadJournaled = false;
        // Called on every emit(), including those from endDocument and setComplete.
        m_htmlParser.beginBodyProcessing();
    }

    private void journal()
    {
        // Takes the node built by the save call just before; each store method that journals makes
        // exactly one save call first.
        Node node = m_factory.generate();
        if (m_first != null)
        {
            assert m_tail != null;

            m_tail.setNext(node);
            m_tail = node;
        }
        else
        {
            // For the first node, head and tail are the same node.
            m_tail = m_first = node;
        }
    }

    private UnsyncStringBuffer getBuffer()
    {
        if (m_buffer == null)
        {
            m_buffer = new UnsyncStringBuffer();
        }
        return m_buffer;
    }

    private void refresh(CharArrayReference value)
    throws TLException
    {
        Log systemLog = m_queryRuntime.getSystemLog();
        if (systemLog.isLoggingEnabledForDebug())
        {
            systemLog.debug("HTTP refresh = " + value + "(" + Thread.currentThread().getName() + ")");
        }

        int index = value.indexOf(';');
        int valueLength = value.length();
        // Returns when there is no ';' or when the number before it exceeds REFRESH_THRESHOLD; an
        // empty delay (';' first) passes. For "0;url=a.html" the delay 0 passes, and for
        // "10;url=a.html" it does not.
        if (index < 0 || (index != 0 && SimpleIntParser.parseInt(value, 0, index) > REFRESH_THRESHOLD))
        {
            return;
        }

        // Scans after the ';' for url= in any case, skips whitespace after it, and drops a pair of
        // matching quotes around the rest. For "2; URL='next.html'": ';' is at 1 and delay 2
        // passes. URL= starts at 3, and the quote at 7 matches the last character. That gives the
        // range 8 to length-1, which is next.html. A lone quote at the end gives an empty range.
        for (int i = index + 1; i < valueLength; ++i)
        {
            char ch = value.charAt(i);
            if (ch != 'u' && ch != 'U')
            {
                continue;
            }
            index = i + URL_PARAM.length();
            if (!Strings.equalsSubsequenceIgnoreCase(value, i, index, URL_PARAM))
            {
                continue;
            }
            while (index < valueLength && CharacterClasses.isWhitespace(value.charAt(index)))
            {
                ++index;
            }
            // At the end of the text ch becomes 0, which matches neither quote.
            ch = index < valueLength ? value.charAt(index) : 0;
            if (ch == '\'' || ch == '"')
            {
                if (value.charAt(valueLength - 1) == ch)
                {
                    ++index;
                    --valueLength;
                }
            }
            CharArrayReference url = CharArrayReference.NULL_REFERENCE;
            try
            {
                // Math.min stops the start from passing the end after the quotes are stripped.
                url = value.getSubSequence(Math.min(index, valueLength), valueLength);
                // No redirect happens when the document URI already ends with the target, as for a
                // page that refreshes to its own name.
                if (!Strings.endsWith(m_document.getDocumentURI(), url))
                {
                    m_htmlParser.redirect(url);
                }
            }
            finally
            {
                // Released in all cases, including when redirect throws.
                url.release();
            }
            // Only the first url= after the ';' is used.
            return;
        }
    }
}

/*
 * Feeds full-text indexing from the node events of an Atom feed. It tracks entry, title, subtitle,
 * link and content elements by depth and passes the title and subtitle text to the FTConsumer,
 * marking paragraph, word and sentence boundaries. A content element at depth 0 or inside an entry
 * hands every later event to an embedded XHTML HTMLModel, until checkDepth sees a node at or above
 * that content's depth. A title's text and a link's href together build a Hyperlink, which is
 * resolved against the xml:base and reported as semantic info. initialize must run before refresh
 * and the store calls, because it resolves the names and the interest flags they use.
 */
package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.semantic.Concepts;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.web.Hyperlink;
import com.drabenix.xquery.web.WebConcepts;

public class AtomModel extends AbstractXMLModel {	
	private QName
		m_entry,
		m_title,
		m_subTitle,
		m_content,
		m_link,
		m_rel,
		m_href;
	
	/**
	 * A value of -1 means "not inside". With m_depthOfEntry at -1, the test depth > m_depthOfEntry
	 * + 1 reduces to depth > 0.
	 */
	private int
		m_depthOfEntry,
		m_depthOfText,
		m_depthOfContent;
	
	private boolean
		m_include;
	
	/**
	 * This buffer is shared by chunked rel attribute values and by title text gathered for
	 * semantic info, and both paths clear it after their last chunk.
	 */
	private UnsyncStringBuffer
		m_buffer;
	
	/**
	 * This gates process: it is set true by title, subtitle and other elements, and false by entry
	 * and link elements.
	 */
	private boolean
		m_includeElementText;
	
	/**
	 * These are asked of the consumer once in initialize so that each event avoids the query.
	 */
	private boolean 
		m_isHyperlinkTitleOfInterest,
		m_isTitleOfInterest,
		m_isHyperlinkURIOfInterest,
		m_isHyperlinkOfInterest,
		m_isHyperLinkBeginOfInterest;
	
	private Hyperlink
		m_hyperlink;
	
	private Boolean
		/** Whether or not we are currently traversing an hyperlink
		 * If the value is set to true, we are setting the hyperlink title.
		 * if the value is set to false, we are setting the hyperlink URI
		 * if the value is set to null, we are not traversing the hyperlink
		 */
		m_inHyperlink;
	
	/**
	 * Non-null only when a title starts and TITLE is of interest. Every element start clears it,
	 * so it covers only the text before the title's first child element.
	 */
	private SemanticInfo
		m_semanticInfo;
	
	/**
	 * A single HTMLModel is reused for every content element and refreshed each time delegation
	 * starts.
	 */
	private final HTMLModel
		m_htmlModel = new HTMLModel("http://www.w3.org/1999/xhtml");
	
	private FullTextModel
		m_delegate;

	@Override
	public void initialize(QueryRuntime queryRuntime,FTConsumer ftConsumer) {
		// The store methods compare names by identity (==), so these QNames are taken from the
		// runtime's name table.
		buildParaElements(queryRuntime); 
		super.initialize(queryRuntime,ftConsumer);
		m_htmlModel.initialize(queryRuntime,ftConsumer);
		m_isHyperlinkTitleOfInterest = ftConsumer.isOfInterest(Concepts.HYPERLINK_TITLE);
		m_isHyperlinkURIOfInterest = ftConsumer.isOfInterest(Concepts.HYPERLINK_URI);
		m_isTitleOfInterest = ftConsumer.isOfInterest(Concepts.TITLE);
		m_isHyperlinkOfInterest = ftConsumer.isOfInterest(WebConcepts.HYPERLINK);
		m_isHyperLinkBeginOfInterest = ftConsumer.isOfInterest(WebConcepts.HYPERLINK_BEGIN);
		// A Hyperlink is created only when HYPERLINK is of interest. An existing one is kept if
		// initialize runs again.
		m_hyperlink = m_isHyperlinkOfInterest && m_hyperlink == null ? 
				new Hyperlink() 
				: 
				m_hyperlink;
	}
	
	@Override
	public void refresh() {
		super.refresh();

		m_depthOfEntry = -1;
		m_depthOfContent = -1;
		m_depthOfText = -1;
		m_include = false;
		m_delegate = null;
	}
	
	public boolean isMoreDataRequired() {
		// More data is requested only while delegating, and only when the HTML model asks for it.
		return m_delegate != null && m_delegate.isMoreDataRequired();
	}

	public boolean hasQualityInformation() {
		return true;
	}

	public void storeElement(int id,CharArrayReference prefix,QName name,int depth,ElementAnnotation type,boolean empty) throws TLException {
		m_semanticInfo = null;

		super.storeElement(id,prefix,name,depth,type,empty);
		
		if(m_delegate != null) {			
			m_delegate.storeElement(id,prefix,name,depth,type,empty);
		}
		else {
			m_inHyperlink = null;
						
			if(name == m_entry) {
				m_ftConsumer.markParagraphBoundary(true,null);				
				if(m_isHyperlinkOfInterest) {
					m_hyperlink.reset();
				}				
				m_depthOfEntry = depth;
				m_includeElementText = false;
			}
			else if (name == m_title || name == m_subTitle) {
				// A title or subtitle is indexed only inside an entry or at depth 0. Otherwise its
				// text still reaches process, but assign is skipped.
				m_include = m_depthOfEntry >= 0 || depth == 0;
				
				if(m_include) {
					m_depthOfText = depth;
					m_ftConsumer.markParagraphBoundary(true,null);				
				}
				if(name == m_title) {
					if(m_isHyperlinkTitleOfInterest) {
						m_ftConsumer.onSemanticInfo(Concepts.HYPERLINK_TITLE, null);
					}
					if(m_isHyperlinkOfInterest) {
						m_inHyperlink = Boolean.TRUE;
					}
					if(m_isTitleOfInterest) {
						m_semanticInfo = Concepts.TITLE;
					}
				}
				m_includeElementText = true;
			}			
			else if(name == m_link) {
				if(m_isHyperlinkURIOfInterest) {
					m_ftConsumer.onSemanticInfo(Concepts.HYPERLINK_URI, null);
				}
				if(m_isHyperLinkBeginOfInterest) {
					m_ftConsumer.onSemanticInfo(WebConcepts.HYPERLINK_BEGIN, null);
				}

				if(m_isHyperlinkOfInterest) {
					m_inHyperlink = Boolean.FALSE;
				}
				m_includeElementText = false;
			}
			else if(!m_include) {
				// m_content is the Atom content element. Entering it starts delegation to a
				// freshly refreshed HTMLModel until checkDepth ends it.
				m_include = (depth == 0 || m_depthOfEntry >= 0) && name == m_content;
				
				if(m_include) {
					m_depthOfText = depth;
					m_depthOfContent = depth;				
					// From here on, every event also goes to the HTML model until checkDepth ends
					// the content's scope.
					m_delegate = m_htmlModel;
					m_htmlModel.refresh();
					m_ftConsumer.markParagraphBoundary(true,null);				
				}
				m_includeElementText = true;
			}
		}
	}

	public void storeCData(int id, CharArrayReference cdata, int depth, boolean last) throws TLException {
		super.storeCData(id,cdata,depth,last);
		
		if(m_delegate != null) {			
			m_delegate.storeCData(id,cdata,depth,last);
		}
		else if(depth > m_depthOfEntry + 1 && m_includeElementText){
			process(cdata,last);
		}
	}

	public void storeText(int id,CharArrayReference content,int depth,boolean last) throws TLException {
		super.storeText(id, content, depth, last);
		// Hyperlink text goes on to delegation and plain text too, where the title's text is
		// indexed and a link's text, never included, is not.
		if(m_inHyperlink != null) {
			if(m_inHyperlink) {
				m_hyperlink.appendToTitle(content);
			}
			else {
				m_hyperlink.appendToLink(content);
			}
			// The hyperlink is reported once, on the last chunk, after both title and URL have
			// been gathered. It is then reset for the next link.
			if(last && m_hyperlink.getURL() != null && m_hyperlink.getTitle() != null) {
				resolve(m_hyperlink);
				if(m_hyperlink.hasURL()) {
					m_ftConsumer.onSemanticInfo(WebConcepts.HYPERLINK, m_hyperlink);
				}
				m_hyperlink.reset();
			}
			
		}
		if(m_delegate != null) {			
			m_delegate.storeText(id,content,depth,last);
		}
		else if(depth > m_depthOfEntry + 1 && m_includeElementText){			
			process(content,last);
		}
	}

	public void storeAttribute(int id,CharArrayReference prefix,QName name,CharArrayReference value,int depth,TypeAnnotation annotation,AttributeMarkup markup,boolean last) throws TLException {
		super.storeAttribute(id, prefix, name, value, depth, annotation, markup, last);
		
		if(m_inHyperlink != null && !m_inHyperlink && name == m_rel) {
			if(last) {
				boolean useBuffer = m_buffer != null && m_buffer.length() > 0;
				// For example, a rel value split into two chunks: the first is buffered, and the
				// second is appended before the whole value is parsed as a robots policy.
				m_hyperlink.getRobotsPolicy().parseMetaContent(useBuffer ? m_buffer.append(value) : value, false);
				
				if(useBuffer) {
					m_buffer.clear();	
				}
			}
			else {
				if(m_buffer == null) {
					m_buffer = new UnsyncStringBuffer();	
				}

				m_buffer.append(value);
			}
		}
		// A link's URL is its href, taken as the link's text.
		if(m_inHyperlink != null && !m_inHyperlink && name == m_href) {
			// Routing the href through storeText appends it as the link's URL and can complete the
			// hyperlink. It also runs checkDepth and delegation just as a text node at this depth
			// would.
			storeText(id, value, depth, last);
		}
		if(m_delegate != null) {			
			m_delegate.storeAttribute(id,prefix,name,value,depth,annotation,markup,last);
		}
	}

	public void storeComment(int id,CharArrayReference content,int depth,boolean last) throws TLException {
		super.storeComment(id, content, depth, last);
		
		if(m_delegate != null) {			
			m_delegate.storeComment(id,content,depth,last);
		}
	}

	public void storePI(int id,CharArrayReference target,CharArrayReference data,int depth,CharArrayReference uri,boolean last) throws TLException {
		super.storePI(id, target, data, depth, uri, last);
		
		if(m_delegate != null) {			
			m_delegate.storePI(id,target,data,depth,uri,last);
		}
	}
	
	@Override
	protected void checkDepth(int depth) {
		// The base class first ends any xml:base scopes that this depth closes.
		super.checkDepth(depth);
				
		// For example, content at depth 2 followed by a sibling at depth 2 gives 2 >= 2, so
		// delegation stops.
		if(m_depthOfContent >= depth) {
			m_delegate = null;
			m_depthOfContent = -1;
			m_inHyperlink = null;
		}
		if (m_depthOfText >= depth) {
			m_include = false;
		}
		// A node at the depth of the entry's children ends the title or link whose text the
		// hyperlink takes.
		if (m_depthOfEntry + 1 >= depth) {
			m_inHyperlink = null;
		}
	}
	
	private void buildParaElements(QueryRuntime runtime) {
		QNameTable qnameTable = runtime.getNameTable();
		
		m_entry = qnameTable.get("http://www.w3.org/2005/Atom","entry");
		m_title = qnameTable.get("http://www.w3.org/2005/Atom","title");
		m_subTitle = qnameTable.get("http://www.w3.org/2005/Atom","subtitle");
		m_link = qnameTable.get("http://www.w3.org/2005/Atom","link");
		m_content = qnameTable.get("http://www.w3.org/2005/Atom","content");		
		m_rel = qnameTable.get(null, "rel");
		m_href = qnameTable.get(null, "href");
	}
	
	private void process(CharArrayReference content, boolean last) throws TLException {
		if(m_include) {
			// Included text is assigned with an UNKNOWN quality type.
			m_ftConsumer.assign(content,FTQualityModel.Type.UNKNOWN);
		}
		
		if(m_semanticInfo != null) {
			// collect the text until its last chunk arrives
			if(m_buffer == null) {
				m_buffer = new UnsyncStringBuffer();
			}
			m_buffer.append(content);
			
			if(last) {
				m_ftConsumer.onSemanticInfo(m_semanticInfo, m_buffer);
				m_buffer.clear();
			}
		}
		
		// Closing a word and a sentence on each last chunk keeps the text of adjacent elements
		// from running together.
		if(last) {
			m_ftConsumer.markWordBoundary();
			m_ftConsumer.markSentenceBoundary();
		}
	}
}

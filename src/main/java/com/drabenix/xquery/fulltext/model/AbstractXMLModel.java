package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.web.Hyperlink;

/**
 * The class implementing the common services for the XML-related models.
 * 
 *  
 */
abstract class AbstractXMLModel extends AbstractFullTextModel {
	/**
	 * m_stack holds outer bases shadowed by m_base, each with the depth at which it goes out of
	 * scope.
	 */
	private final Stack<Base>
		m_stack = new Stack<Base>();
	
	private Base 
		m_base;
	
	private QueryRuntime
		m_queryRuntime;
	
	private QName
		m_xmlBase;
	
	private UnsyncStringBuffer
		m_buffer;
	

	/**
	 * Create an instance of this class.
	 */
	protected AbstractXMLModel() {		
	}

	@Override
	public void initialize(QueryRuntime queryRuntime,FTConsumer consumer) {
		super.initialize(queryRuntime,consumer);
		
		// The xml:base QName is looked up again only when the runtime changes. It is later
		// compared with ==, so it must come from that runtime's name table.
		if(m_queryRuntime != queryRuntime) {
			m_queryRuntime = queryRuntime;
			m_xmlBase = queryRuntime.getNameTable().get("http://www.w3.org/XML/1998/namespace", "base");
		}		
	}	

	public void refresh() {
		m_stack.clear();
		m_base = null;
	}

	@Override
	public void storeDocument(CharArrayReference documentURI, PropertyAccessor propertyAccessor) throws TLException {		
		// Depth -1 pops stacked bases with depth -1 or lower, such as a previous document's base,
		// before the new one is pushed.
		checkDepth(-1);
		
		super.storeDocument(documentURI,propertyAccessor);
		
		if(documentURI != null) {
			base(documentURI,true,-1);	
		}
	}

	@Override
	public void identify(CharArrayReference uri, PropertyAccessor propertyAccessor) throws TLException {
		super.identify(uri, propertyAccessor);

		if(uri != null) {
			base(uri,true,-1);	
		}
	}
	
	public void storeElement(int id,CharArrayReference prefix,QName name,int depth,ElementAnnotation type,boolean empty) throws TLException {
		checkDepth(depth);
	}

	@Override
	public void storeAttribute(int id,CharArrayReference prefix,QName name,CharArrayReference value,int depth,TypeAnnotation annotation,AttributeMarkup markup,boolean last) throws TLException {
		super.storeAttribute(id, prefix, name, value, depth, annotation,markup ,last);
		
		// Identity comparison is valid because names come from the same name table.
		if(name == m_xmlBase) {
			// The flag marks the final chunk. Earlier chunks collect in m_buffer, and the whole
			// value is resolved only once the last one arrives.
			if(last) {
				boolean useBuffer = m_buffer != null && m_buffer.length() > 0;
				
				if(useBuffer) {
					value = m_buffer.append(value);
				}

				// Stored as depth - 1 so the base covers the element's content. An attribute at
				// depth 3 gives depth 2, which checkDepth pops once a node at depth 2 or lower
				// arrives.
				base(value,false,depth - 1);
				
				if(useBuffer) {
					// Cleared so the next xml:base value starts empty.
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
	}
	
	public void storeComment(int id,CharArrayReference text,int depth,boolean last) throws TLException {
		checkDepth(depth);
	}
	
	public void storePI(int id,CharArrayReference target,CharArrayReference data,int depth,CharArrayReference uri,boolean last) throws TLException {
		checkDepth(depth);
	}

	public void storeText(int id,CharArrayReference text,int depth,boolean last) throws TLException {
		checkDepth(depth);
	}
	
	public void storeCData(int id,CharArrayReference text,int depth,boolean last) throws TLException {
		checkDepth(depth);
	}	
	
	/**
	 * Resolve the given URL reference against the current XML base.
	 * 
	 * @param reference The reference to resolve.
	 * 
	 * @return The given URI, in case no base is present, or a resolved URL.
	 * 
	 * @throws TLException Thrown in case of an error.
	 */
	protected final CharArrayReference resolve(CharArrayReference reference) throws TLException {
		// With no base in effect, the reference is returned unchanged.
		return m_base != null ?
				new URI(m_queryRuntime,m_base.m_uri,reference).getURI()
				:
				reference;
	}
	
	/**
	 * Resolve the given Hyperlink reference against the current XML base.
	 * 
	 * @param hyperlink The Hyperlink to resolve.
	 * 
	 * @throws TLException Thrown in case of an error.
	 */
	protected final void resolve(Hyperlink hyperlink) throws TLException {
		if(m_base != null) {
			// White space around the link's text, as on a link element written on lines of its
			// own, is no part of the URL.
			hyperlink.setURL(Strings.trim(hyperlink.getURL()));
			hyperlink.resolve(m_queryRuntime,m_base.m_uri);
		}
	}
	
	/**
	 * @param depth The new depth level as encountered in the embedded serializer.
	 */	
	protected void checkDepth(int depth) {
		// Ends the current base once a node at or above its scope depth arrives, and makes the
		// base it shadowed current again.
		while(m_base != null && depth <= m_base.m_depth) {
			m_base = m_stack.isEmpty() ? null : m_stack.pop();
		}
	}

	/**
	 * Document URIs contribute url.getBase() and xml:base values the full URL. The previous base
	 * is pushed so it comes back when the new one's scope ends.
	 */
	private void base(CharArrayReference uri,boolean document,int depth) {
		try {
			URL url = new URI(m_queryRuntime,uri).resolve(m_queryRuntime);
			
			if(url != null) {
				if(m_base != null) {
					m_stack.push(m_base);	
				}
				
				m_base = new Base();
				m_base.m_uri = document ? url.getBase() : url.asString();
				m_base.m_depth = depth;
			}			
		} catch (TLException ex) {
			Log log = m_queryRuntime.getSystemLog();
			
			if(log.isLoggingEnabledForError()) {
				log.error("Malformed base URL " + uri + ".",ex);	
			}
		}
	}

	private static final class Base {
		private CharArrayReference
			m_uri;
		
		private int
			m_depth;
	}
}

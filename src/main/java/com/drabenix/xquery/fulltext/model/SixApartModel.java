/*
 * Limits paragraph text to blog entries in TypePad-style XHTML, where an entry is a div whose id
 * starts with "entry-". storeElement notes whether the latest element is a div. storeAttribute
 * tests that div's id, joining id values that arrive in pieces, and records the entry's depth.
 * checkDepth closes the entry once parsing climbs back out of it, and isParagraph reports whether
 * an entry is open.
 */
package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTConsumer;

public class SixApartModel extends HTMLModel {
  private QName m_div;
  private QName m_id;
  private boolean m_inDiv;
  private int m_blogEntryDepth;
  /**
   * we buffer characters from the id so that we can check to make sure they 
   * match exactly the "entry-" prefix
   */
  private UnsyncStringBuffer m_buffer;
  
  public SixApartModel(String namespace) {
    super(namespace);
    // -1 means no entry is open.
    m_blogEntryDepth = -1;
  }
  
  @Override
  public void initialize(QueryRuntime runtime, FTConsumer consumer) {
    super.initialize(runtime, consumer);
    // The null check makes the QName lookup run only on the first initialize call.
    if(m_div == null) {
      QNameTable names = runtime.getNameTable();
      m_div = names.get("http://www.w3.org/1999/xhtml", "div");
      m_id = names.get(null, "id");
    }
  }
  
  protected boolean isParagraph(QName name) {
    //	  paragraph-ness is derived from nesting in a blog entry
    return m_blogEntryDepth >= 0;
  }
  
  @Override
  protected void checkDepth(int depth, int node) throws TLException {
    super.checkDepth(depth, node);
    // For example, an entry div whose id is at depth 3 records 2, so returning to depth 2 or less
    // closes the entry.
    if(depth <= m_blogEntryDepth) {
      m_blogEntryDepth = -1;
    }
  }
  
  @Override
  public void storeElement(int id, CharArrayReference prefix,
      QName name, int depth, ElementAnnotation annotations, boolean isEmpty)
      throws TLException {
    super.storeElement(id, prefix, name, depth, annotations, isEmpty);
    // Reset on every element, so only attributes of the current element can open an entry.
    m_inDiv = name == m_div;
  }

  @Override
  public void storeAttribute(int id, CharArrayReference prefix,
      QName name, CharArrayReference value, int depth,
      TypeAnnotation annotations, AttributeMarkup markup, boolean isComplete)
      throws TLException {
    super.storeAttribute(id, prefix, name, value, depth, annotations, markup, isComplete);
    // Skipped while an entry is open, so a nested entry div cannot move the recorded depth.
    if(m_inDiv && m_blogEntryDepth < 0) {
      if(name == m_id) {
        if(isComplete) {
          boolean hasBuffered = m_buffer != null && m_buffer.length() > 0;
          if(hasBuffered) {
            // Earlier pieces are joined with the final one, so "ent" followed by "ry-5" is tested
            // as "entry-5".
            value = m_buffer.append(value);
          }
          if(Strings.startsWith(value, "entry-")) {
            // Recorded as depth - 1; checkDepth ends the entry once the depth comes back to this
            // value or less.
            m_blogEntryDepth = depth - 1;
          }
          if(hasBuffered) {
            // Cleared so the next id starts empty.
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
  }

}

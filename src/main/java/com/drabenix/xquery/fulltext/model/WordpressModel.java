package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.fulltext.common.Trie;

/**
 * wordpress-specific overrides
 */
public class WordpressModel extends HTMLModel {
  /**
   * m_include is true inside an element whose id or class selected post or comment content.
   * m_depthOfInclude is that element's depth, or -1.
   */
  private boolean m_include;
  private int m_depthOfInclude;
  private QName m_id;
  private QName m_class;
  /**
   * buffer identifiers for searching post/comment container; we must check 
   * for identifier matches based on all characters of the identifier set,
   * and therefore have to buffer their values
   */
  private final UnsyncStringBuffer m_buffer = new UnsyncStringBuffer();
  /**
   * these two member states are reset each time they are used
   */
  private final Trie.State m_fragmentState = FRAGMENTS.newState();
  private final Trie.State m_avoidState = AVOID.newState();

  public WordpressModel(String namespace) {
    super(namespace);
  }
  
  @Override
  public void initialize(QueryRuntime runtime, FTConsumer consumer) {
    super.initialize(runtime, consumer);
    QNameTable names = runtime.getNameTable();
    // Reset on every initialize, so a reused model starts outside any included container.
    m_depthOfInclude = -1;
    m_id = names.get(null, "id");
    m_class = names.get(null, "class");
  }
  
  @Override
  protected void checkLink(CharArrayReference href) {
  	//  wordpress stylesheets are recognized through the factory's link
  	//  matching instead
  }
  
  @Override
  protected BitVector buildIgnoredElements(QueryRuntime runtime) {
    BitVector ignoredElements = super.buildIgnoredElements(runtime);
    QNameTable names = runtime.getNameTable();
    //  ignore cite elements
    ignoredElements.set(names.get(getNamespace(), "cite").getUniqueId());
    return ignoredElements;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void checkDepth(int depth, int node) throws TLException {
    super.checkDepth(depth, node);
    // Leaving the included container ends inclusion, and text is dropped again until another id or
    // class matches.
    if(depth <= m_depthOfInclude) {   
      m_include = false;
      m_depthOfInclude = -1;
    }
  }
  
  @Override
  public void storeAttribute(int id, CharArrayReference prefix,
      QName name, CharArrayReference value, int depth,
  TypeAnnotation annotations, AttributeMarkup markup, boolean isComplete)
      throws TLException {
    super.storeAttribute(id, prefix, name, value, depth, annotations, 
        markup, isComplete);
    if(!isScopeInherited()) {
      if(m_include) {   //  currently already in scope
        // Attributes on body are skipped, so a matching class on body cannot select the whole
        // page.
        if((name == m_class || name == m_id) && m_lastElementName != m_body) {
          if(isComplete) {
            // Partial values are buffered and joined with the final piece, so fragments are
            // matched against the complete identifier.
            boolean hasBuffered = m_buffer.length() > 0;
            if(hasBuffered) {
              value = m_buffer.append(value);
            }
            IncludeExclude inEx = containsIdentifierFragment(value);
            if(inEx != null)
            switch(inEx) {
            case INCLUDE:
              markIncluded(depth - 1, true);
              break;
            case EXCLUDE:
              markIgnored(depth - 1, true);
              break;
            case INCLUDE_EXPLICIT:
              markIncluded(depth - 1, false);
              break;
            case INCLUDE_ALL_IN_SCOPE:
              includeAllInScope(depth - 1);
              break;
            case EXCLUDE_ALL_IN_SCOPE:
              excludeAllInScope(depth - 1);
            default:
              break;
            }
            m_buffer.clear();
          }
          else {
            m_buffer.append(value);
          }
        }
      }
      else { //  currently out of scope
        if((name == m_class || name == m_id) && m_lastElementName != m_body) {
          if(isComplete) {
            boolean hasBuffered = m_buffer.length() > 0;
            if(hasBuffered) {
              value = m_buffer.append(value);
            }
            IncludeExclude inEx = containsIdentifierFragment(value);
            if(inEx != null)
            switch(inEx) {
            case INCLUDE:
              markIncluded(depth - 1, true);
              break;
              case EXCLUDE:
                markIgnored(depth - 1, true);
                break;
              case INCLUDE_EXPLICIT:
                markIncluded(depth - 1, false);
                break;
              case INCLUDE_ALL_IN_SCOPE:
                includeAllInScope(depth - 1);
              default:
                break;
            }
            // Only this out-of-scope branch starts inclusion. It records the element's depth so
            // that checkDepth can end inclusion there.
            if(inEx != null && inEx.isInclude()) {
              m_include = true;
              m_depthOfInclude = depth - 1;
            }
            m_buffer.clear();
          }
          else {
            m_buffer.append(value);
          }
        }
      }
    }
  }

  @Override
  public void storeText(int id, CharArrayReference text, int depth,
      boolean last) throws TLException {
    if(m_include || m_lastElementName == m_title) {
      super.storeText(id, text, depth, last);
    }
    else if(last){
      //  we clear the buffered text only to preserve paragraph-ness
      super.storeText(id, CharArrayReference.NULL_REFERENCE, depth, 
          last);
    }
  }

  @Override
  public void storeCData(int id, CharArrayReference text, int depth,
      boolean last)
      throws TLException {
    if(m_include) {
      super.storeCData(id, text, depth, last);
    }
    else if (last){
      //  we clear the buffered text only to preserve paragraph-ness
      super.storeCData(id, CharArrayReference.NULL_REFERENCE, depth, 
          last);
    }
  }

  /**
   * splits an id or class value into fragments at whitespace, dashes,
   * underscores and capitals, and matches the fragments against the avoid
   * and post container fragments.
   * 
   * @param value the annotation to check for distinct trie matches
   * @return the inclusion decision for the identifier, or <code>null</code>
   * if no fragment matched
   */
  private IncludeExclude containsIdentifierFragment(
      CharArrayReference value) {
    // Example: "comment-footer" splits into "comment", which is included, and "footer", which is
    // avoided. The result is EXCLUDE, because one avoid fragment outweighs any number of content
    // fragments.
    int length = value.length();
    int start = 0;
    Boolean inEx = null;
    boolean foundYoWidget = false;
    //  runs one past the end, where a terminating 0 is seen
    for(int i = 0; i <= length; ++i) {
      int stop = 0;
      char c = i < length ? value.charAt(i) : 0;
      switch(c) {
      case 0: case ' ': case '\t': case '\r': case '\n': 
      case '-': case '_': stop = 1; break;
      default:  
        stop = CharacterClasses.toLowerCase(c) != c   //  c is capital
          && i - start > 1    	                      //  at least two
          ? 2 : 0; 
        break;
      }
      if(stop != 0) {
        m_fragmentState.reset();
        m_avoidState.reset();
        // "yolinkindex" returns at once, even if an avoid fragment appeared earlier in the same
        // value.
        if(Strings.equalsSubsequence(value, start, i, "yolinkindex")) {
          return IncludeExclude.INCLUDE_ALL_IN_SCOPE;
        }
        //  check against avoidance fragments first
        if(AVOID.match(value, start, i, m_avoidState).isAccepting()) {
          //  if there is a single fragment to avoid, we will not include
          inEx = false;
          // An exact "widget" fragment (case ignored) turns the exclusion into
          // EXCLUDE_ALL_IN_SCOPE. "widgets" leaves it a plain EXCLUDE.
          foundYoWidget |= Strings.equalsSubsequenceIgnoreCase(value, start, 
              i, "widget");
        }
        else if(FRAGMENTS.match(value, start, i, m_fragmentState)
            .isAccepting()) {
          //  we will include if no avoids were identified
          inEx = inEx == null || inEx;
        }
        // The next fragment starts just past a separator, or at a capital.
        start = stop == 1 ? i + 1: i;
      }
      //  we checked the last character already
      if(c == 0) {
        //  there were no values or fragments, so we say no
        if(inEx == null) {
          return null;
        }
        //  if there was no single avoid fragment, yes
        else if(inEx) {
          return IncludeExclude.INCLUDE;
        }
        //  otherwise, no
        if(foundYoWidget) {
          return IncludeExclude.EXCLUDE_ALL_IN_SCOPE;
        }
        return IncludeExclude.EXCLUDE;
      }
    }
    return null;
  }

  /**
   * The tries are shared by all instances and filled once. Each instance matches through its own
   * Trie.State fields.
   */
  private static final Trie FRAGMENTS = new Trie(FTComparator.DEFAULT);
  private static final Trie AVOID = new Trie(FTComparator.DEFAULT);
  
  //  store the fragments that identify postings comment containers
  static {    
    FRAGMENTS.add("postings");
    FRAGMENTS.add("content");
    FRAGMENTS.add("comment");
    FRAGMENTS.add("post");
    FRAGMENTS.add("postcontent");
    FRAGMENTS.add("story");
    FRAGMENTS.add("prose");
    FRAGMENTS.build(false, true);
  }
  
  //  store the fragments that identify containers to avoid
  static {
    AVOID.add("sidebars");
    AVOID.add("nav");
    AVOID.add("navs");
    AVOID.add("footer");
    AVOID.add("footers");
    //  crumb and variations
    AVOID.add("crumb");
    AVOID.add("crumbs");
    AVOID.add("breadcrumb");
    AVOID.add("breadcrumbs");
    //  menu and variations
    AVOID.add("menu");
    AVOID.add("menus");
    //  utility and variations
    AVOID.add("utility");
    AVOID.add("utilities");
    AVOID.add("excerpt");
    AVOID.add("excerpts");
    AVOID.add("yorelatedposts");
    //  simple avoidances
    AVOID.add("categories");
    AVOID.add("respond");
    AVOID.add("widget");
    AVOID.add("widgets");
    AVOID.add("yolinknoindex");
    //  common function related modifiers
    AVOID.add("recent");
    AVOID.add("popular");
    AVOID.add("related");
    AVOID.build(false, false);
  }
}

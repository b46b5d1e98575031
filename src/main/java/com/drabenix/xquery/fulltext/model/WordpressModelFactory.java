package com.drabenix.xquery.fulltext.model;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.web.Relationship;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton customization chosen by a generator that mentions "wordpress" or by a wp-content
 * stylesheet link, for HTML, XHTML or xhtml2 content.
 */
public class WordpressModelFactory extends HTMLModelCustomization {
  private static final Set<CharArrayReference> CONTENT_TYPES =
    new HashSet<CharArrayReference>();
  static {
    CONTENT_TYPES.add(ContentType.TEXT_HTML);
    CONTENT_TYPES.add(ContentType.APPLICATION_XHTML);
    CONTENT_TYPES.add(new CharString("http://www.w3.org/2002/06/xhtml2"));
  }
  private WordpressModelFactory() {
    //  hide instantiation
  }
  @Override
  public boolean matchesGenerator(CharArrayReference generator) {
    // Substring match ignoring case, so a generator such as "WordPress" followed by a version
    // still matches.
    return Strings.containsIgnoreCase(generator, "wordpress");
  }
  @Override
  public boolean matchesLink(Relationship relationship,
                               CharArrayReference href) {
    // Only stylesheet links count. A script or other link under /wp-content/ does not select this
    // model.
    return relationship == Relationship.STYLESHEET
        //  stylesheet from the wp-content package
        && Strings.indexOf(href, "/wp-content/") >= 0;
  }

  /**
   * {@inheritDoc}
   */
  public String getPublicId() {
    return "http://www.wordpress.org/wordpress/";
  }

  protected FullTextModel generate(QueryRuntime runtime) {
    return new WordpressModel("http://www.w3.org/1999/xhtml");
  }

  /**
   * Determines whether this customization applies to the specified content
   * type.
   *
   * @param contentType
   *          the content type of the document
   * @return <code>true</code> if this customization applies, 
   *           <code>false</code> otherwise
   */
  public boolean isCompatibleWith(CharArrayReference contentType) {
    return CONTENT_TYPES.contains(contentType);
  }
  
  /**
   * @return Returns the singleton instance.
   */
  public static WordpressModelFactory getInstance() {
    // INSTANCE is declared below. A call made before it is assigned during class initialization
    // gets a fresh instance instead of null.
    return INSTANCE == null ? new WordpressModelFactory() : INSTANCE;
  }
  
  private static final WordpressModelFactory INSTANCE 
    = new WordpressModelFactory();
}

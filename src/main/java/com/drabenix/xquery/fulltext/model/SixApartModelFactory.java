package com.drabenix.xquery.fulltext.model;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;

import java.util.HashSet;
import java.util.Set;

public class SixApartModelFactory extends HTMLModelCustomization {
  private static final Set<CharArrayReference> CONTENT_TYPES = new HashSet<CharArrayReference>();
  static {
    CONTENT_TYPES.add(ContentType.TEXT_HTML);
    CONTENT_TYPES.add(ContentType.APPLICATION_XHTML);
    CONTENT_TYPES.add(new CharString("http://www.w3.org/2002/06/xhtml2"));
  }
  
  private SixApartModelFactory() {
    //  hide instantiation
  }
  
  @Override
  public boolean matchesGenerator(CharArrayReference generator) {
    // Compares the whole generator value, unlike the substring test in WordpressModelFactory.
    return generator.equals("http://www.typepad.com/");
  }
  
  /**
   * {@inheritDoc}
   */
  public String getPublicId() {
    return "http://www.sixapart.com/typepad/";
  }

  protected FullTextModel generate(QueryRuntime runtime) {
    return new SixApartModel("http://www.w3.org/1999/xhtml");
  }

  /**
   * Determines whether this customization applies to the 
   * specified content type.
   *
   * @param contentType
   *           the content type of the document
   * @return <code>true</code> if this customization applies, 
   *           <code>false</code> otherwise
   */
  public boolean isCompatibleWith (CharArrayReference contentType) {
    return CONTENT_TYPES.contains(contentType);
  }
  
  /**
   * @return Returns the singleton instance.
   */
  public static SixApartModelFactory getInstance() {
    return INSTANCE;
  }
  
  /**
   * Assigned when the class is initialized, after CONTENT_TYPES has been filled.
   */
  private static final SixApartModelFactory INSTANCE 
    = new SixApartModelFactory();

}

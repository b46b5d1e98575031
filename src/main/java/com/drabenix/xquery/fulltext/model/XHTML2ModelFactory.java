package com.drabenix.xquery.fulltext.model;

import com.drabenix.xquery.QueryRuntime;

/**
 * Factory for {@link HTMLModel} instances for the xhtml2 namespace.
 */
public class XHTML2ModelFactory extends FullTextModelFactory {
  /**
   * This namespace is also listed as a content type by the SixApart and Wordpress factories.
   */
  public static final String XHTML2_URI 
    = "http://www.w3.org/2002/06/xhtml2";
    
  private XHTML2ModelFactory() {
    //  hidden for singleton
  }
  
  /**
   * {@inheritDoc}
   */
  protected FullTextModel generate(QueryRuntime runtime) {
    // A plain HTMLModel bound to the xhtml2 namespace, with no site-specific rules.
    return new HTMLModel(XHTML2_URI);
  }
  
  /**
   * @return Returns the singleton instance.
   */
  public static XHTML2ModelFactory getInstance() {
    return INSTANCE;
  }
  
  private static final XHTML2ModelFactory INSTANCE
    = new XHTML2ModelFactory();
  
}

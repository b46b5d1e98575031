package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentTypeSimpleName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.semantic.Concepts;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;

/**
 * This is the factory to generate parsers for parsing
 * HTML into the infoset event document.
 *
 */
public class HTMLParserFactory extends AbstractParserFactory {

    /**
     * This parser models only the hyperlink title and hyperlink URI concepts.
     */
    public boolean modelsConcept(SemanticInfo concept) {
        return (concept == Concepts.HYPERLINK_TITLE)
             || (concept == Concepts.HYPERLINK_URI);
     }

    public final Parser newParser( QueryRuntime queryRuntime,
     CharArrayReference filterID, CharArrayReference target )
    {
        // filterID and target are ignored, and each call builds a new HTMLParser.
        return new HTMLParser(queryRuntime);
    }

    /**
     * Returns the simple name for HTML content.
     */
    public CharArrayReference simpleName(
     CharArrayReference contentType ) {
        // The argument is ignored; every content type maps to the HTML simple name.
        return ContentTypeSimpleName.HTML;
    }
}

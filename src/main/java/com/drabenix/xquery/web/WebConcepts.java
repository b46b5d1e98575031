package com.drabenix.xquery.web;

import com.drabenix.xquery.semantic.SemanticInfo;

/**
 * Semantic types in one namespace. HYPERLINK_BEGIN carries the same Hyperlink type as HYPERLINK,
 * so a listener can see a link before its closing tag. ROBOTS_POLICY carries a RobotsPolicy.
 */
public interface WebConcepts
{
  // <HyperLink>
  SemanticInfo HYPERLINK = SemanticInfo.getInstance("http://www.vendor.example/namespaces/tig", "hyperlink", "A hyperlink and accompanying meta-data.", Hyperlink.class);

  // Represents the beginning of a hyperlink. Will be broadcasted whenever a possible hyper-link is discovered. This allows for a user
  // to be notified of a new frame or url before the closing tag is discovered.
  SemanticInfo HYPERLINK_BEGIN = SemanticInfo.getInstance("http://www.vendor.example/namespaces/tig", "hyperlink-begin", "A hyperlink begin tag. Indicating a possible hyperlink", Hyperlink.class);

  // A semantic type that contains the meta-information provided within a web-page in regards to the handling of URI's and content.
  SemanticInfo ROBOTS_POLICY = SemanticInfo.getInstance("http://www.vendor.example/namespaces/tig", "robots-policy", "The robots policy defining how a crawler should handle a page.", RobotsPolicy.class);
  // </HyperLink>
}

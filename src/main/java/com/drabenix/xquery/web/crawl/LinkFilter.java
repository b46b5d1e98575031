/*
 * A character-sequence filter that also supplies an explanation string for its matches.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Filter;

public interface LinkFilter extends Filter<CharArrayReference> {
	String explain();
}

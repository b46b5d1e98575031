/*
 * Builds a full-text listener for a crawled link and its error code, using the configured
 * language.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FullTextListener;

public interface FullTextListenerFactory {
	FullTextListener create(CrawlerLink link, int errorCode);
	
	void setLanguage(FTLanguage language);
}

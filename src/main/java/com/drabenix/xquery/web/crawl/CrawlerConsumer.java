/*
 * Feeds a parsed page into full-text output while steering the crawl from the page's semantic
 * events. Hyperlinks whose robots policy allows following are enqueued on the crawler with the
 * page link and depth set through associate and setCrawlDepth, so those two must be set before the
 * page is parsed. A page-level robots policy of nofollow aborts the page with SkipPageException. A
 * policy of noindex swaps the listener for NullFTListener, so the text is dropped while links are
 * still followed.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FTOutputSequence;
import com.drabenix.xquery.fulltext.FullTextListener;
import com.drabenix.xquery.fulltext.NullFTListener;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.web.Hyperlink;
import com.drabenix.xquery.web.RobotsPolicy;
import com.drabenix.xquery.web.WebConcepts;

public class CrawlerConsumer extends FTOutputSequence {

    private final Crawler m_crawler;

    private int m_depth;

    private CrawlerLink m_link;

    public CrawlerConsumer(Crawler crawler, QueryRuntime runtime, FTLanguage language, FullTextListener listener) throws TLException {
        super(runtime, language, true, 0, 64);
        m_crawler = crawler;
        setListener(listener);
    }

    @Override
    public boolean isOfInterest(SemanticInfo type) {
        return type == WebConcepts.HYPERLINK || type == WebConcepts.HYPERLINK_BEGIN || type == WebConcepts.ROBOTS_POLICY || super.isOfInterest(type);
    }

    @Override
    public void onSemanticInfo(SemanticInfo type, Object event) throws TLException {
        if (type == WebConcepts.HYPERLINK) {
            Hyperlink link = (Hyperlink) event;
            // Every hyperlink is still passed to the superclass below, whether or not it is
            // enqueued.
            if (link.getRobotsPolicy().follow()) {
                m_crawler.enqueue(m_link, link, m_depth);
            }
            super.onSemanticInfo(type, event);
        } else if (type == WebConcepts.HYPERLINK_BEGIN) {
            super.onSemanticInfo(type, event);
        } else if (type == WebConcepts.ROBOTS_POLICY) {
            RobotsPolicy policy = (RobotsPolicy) event;
            if (!policy.follow()) {
                throw new SkipPageException("rel=\"nofollow\"");
            } else if (!policy.index()) {
                // The replacement lasts for this consumer's life: reset resets whichever listener
                // is current and does not restore the earlier one.
                setListener(NullFTListener.getInstance());
            }
        } else {
            super.onSemanticInfo(type, event);
        }
    }

    @Override
    public void identify(CharArrayReference text, PropertyAccessor properties) throws TLException {
        model(properties, false);
        super.identify(text, properties);
    }

    final void setCrawlDepth(int depth) {
        m_depth = depth;
    }

    final void associate(CrawlerLink link) {
        m_link = link;
    }

    final boolean isIndexed() {
        return getListener().isIndexed();
    }

    final void reset() {
        getListener().reset();
    }
}

/*
 * Runs the crawl of one link through an executor that each subclass chooses. crawl() takes the
 * crawler's consumer and gives the listener the crawler's signaller on the calling thread, then
 * passes a Runnable to execute(). That Runnable calls begin() first, and its finally block frees
 * the consumer and then calls end(), even when processing throws.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.xquery.fulltext.FullTextListener;

/**
 * A crawling execution model that decides how crawl assignments are executed.
 */
public abstract class ExecutionModel  {
	protected abstract boolean isAsynchronous();
	
	protected abstract void execute(Crawler crawler, Runnable assignment);
	
	protected void begin() { }
	
	protected void end() { }
	
	public final void crawl(final Crawler crawler, final CrawlerLink link, final FullTextListener listener) {
		final CrawlerConsumer consumer = crawler.getConsumer();
		
		if (listener != null) {
			listener.setSignaller(crawler.getSignaller());
		}
		
		execute(crawler, new Runnable() {
			public void run() {
				try {
					begin();
					
					consumer.setListener(listener);
					
					crawler.process(consumer, link);
				} finally {
					crawler.free(consumer);
					
					end();
				}
			}
		});
	}
}

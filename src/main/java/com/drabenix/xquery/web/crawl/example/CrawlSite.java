package com.drabenix.xquery.web.crawl.example;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Signaller;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FullTextListener;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.web.crawl.AbstractJournal;
import com.drabenix.xquery.web.crawl.CrawlBean;
import com.drabenix.xquery.web.crawl.Crawler;
import com.drabenix.xquery.web.crawl.CrawlerLink;
import com.drabenix.xquery.web.crawl.FullTextListenerFactory;
import com.drabenix.xquery.web.crawl.ThrottleException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's example, run from the README: crawls the site at the URL given as its one
 * argument, honouring its robots.txt, and prints a line for each page the crawler journals, with
 * the number of words indexed of each included page. It is the journal and the full-text listener
 * factory that a caller of the crawler supplies.
 */
public final class CrawlSite extends AbstractJournal implements FullTextListenerFactory {

	private static final Logger ENGINE_LOG = Logger.getLogger("com.drabenix.xquery");

	private WordCount m_page;

	/**
	 * @param args the URL of the site
	 * @throws ThrottleException never: nothing throttles this crawl
	 * @throws InterruptedException when the wait for a host's crawl delay is interrupted
	 */
	public static void main(String[] args) throws ThrottleException, InterruptedException {
		ENGINE_LOG.setLevel(Level.WARNING);
		CrawlSite site = new CrawlSite();
		Crawler crawler = new Crawler(new XQueryEngine(), site);
		CrawlBean root = new CrawlBean();
		root.setURL(new CharString(args[0]));
		crawler.begin(List.of(root).iterator(), null, 0);
		for (int result = crawler.next(site); result != 0; result = crawler.next(site)) {
			if (result == 2) {
				// the host's crawl delay has not passed yet
				Thread.sleep(100);
			}
		}
		crawler.end();
	}

	/**
	 * Counts the words of the page about to be crawled.
	 */
	public FullTextListener create(CrawlerLink link, int errorCode) {
		return m_page = new WordCount();
	}

	/**
	 * Every language is counted alike.
	 */
	public void setLanguage(FTLanguage language) {
	}

	/**
	 * Prints the page with its number of words.
	 */
	@Override
	public void included(CrawlerLink link, PropertyAccessor properties, long start, long finish, long length) {
		System.out.println("included " + link + " (" + m_page.m_count + " words)");
	}

	/**
	 * Prints the page with the reason.
	 */
	@Override
	public void skipped(CrawlerLink link, String reason) {
		System.out.println("skipped " + link + ": " + reason);
	}

	/**
	 * Prints the page with the error.
	 */
	@Override
	public void error(CrawlerLink link, long start, long finish, Exception exception) {
		System.out.println("error " + link + ": " + exception.getMessage());
	}

	/**
	 * Counts the words of one page and drops the rest.
	 */
	private static final class WordCount implements FullTextListener {

		private int m_count;

		public boolean isOfInterest(SemanticInfo type) {
			return false;
		}

		public void onWord(CharArrayReference word, FTQualityModel.Type quality) {
			m_count++;
		}

		public void onSentenceBoundary() {
		}

		public void onParagraphBoundary() {
		}

		public void onSemanticInfo(SemanticInfo type, Object value) {
		}

		public boolean isIndexed() {
			return m_count > 0;
		}

		public void reset() {
			m_count = 0;
		}

		public void setSignaller(Signaller signaller) {
		}
	}
}

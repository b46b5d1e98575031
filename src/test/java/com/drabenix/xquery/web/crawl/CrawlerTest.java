package com.drabenix.xquery.web.crawl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Signaller;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FullTextListener;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.web.Hyperlink;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Crawls a site that a loopback server serves, with a journal that records each outcome as a line
 * and listeners that add the words they were given to it.
 */
class CrawlerTest {

	static final Map<String, String[]> SITE = Map.of(
			"/robots.txt", new String[] { "text/plain", "User-agent: *\nDisallow: /private\nCrawl-delay: 1\nSitemap: HOST/sitemap.xml\n" },
			"/", page("home", "a.html b.html private/p.html old.html missing.html x.bin mailto:me@example.com http://other.invalid/"),
			"/a.html", new String[] { "text/html", "<html><head><meta name='robots' content='noindex,follow'></head><body>hidden<a href='c.html'></a></body></html>" },
			"/b.html", new String[] { "text/html", "<html><head><meta name='robots' content='nofollow'></head><body>b<a href='d.html'></a></body></html>" },
			"/c.html", page("see", "c.html e.html"),
			"/private/p.html", page("private", ""),
			"/new.html", page("moved", ""),
			"/s.html", page("mapped", ""),
			"/x.bin", new String[] { "application/octet-stream", "\u0000\u0001binary" },
			"/sitemap.xml", new String[] { "text/xml", "<urlset xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'><url><loc>HOST/s.html</loc></url></urlset>" });

	static final String JOURNAL = "skipped /sitemap.xml: Not indexed due to lack of content.\n"
			+ "included / [home]\n"
			+ "included /s.html [mapped]\n"
			+ "skipped /a.html: Not indexed due to lack of content.\n"
			+ "skipped /b.html: rel=\"nofollow\"\n"
			+ "skipped /private/p.html: Disallow: /private on line 2 of robots.txt\n"
			+ "skipped /old.html: Redirected URL.\n"
			+ "skipped /missing.html: Page not found.\n"
			+ "skipped /x.bin: Skipping binary content.\n"
			+ "included /c.html [see]\n"
			+ "included /new.html [moved]";

	static final String WITHOUT_ROBOTS = "included / [home]\n"
			+ "skipped /a.html: Not indexed due to lack of content.\n"
			+ "skipped /b.html: rel=\"nofollow\"\n"
			+ "included /private/p.html [private]\n"
			+ "skipped /old.html: Redirected URL.\n"
			+ "skipped /missing.html: Page not found.\n"
			+ "skipped /x.bin: Skipping binary content.\n"
			+ "included /new.html [moved]";

	static HttpServer s_server;
	static String s_host;

	static String[] page(String text, String links) {
		StringBuilder body = new StringBuilder("<html><body><p>" + text + "</p>");
		for (String link : links.split(" ")) {
			body.append("<a href='").append(link).append("'></a>");
		}
		return new String[] { "text/html", body.append("</body></html>").toString() };
	}

	@BeforeAll
	static void start() throws Exception {
		s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s_server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String[] entry = SITE.get(path);
			if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
				exchange.sendResponseHeaders(304, -1);
			} else if (path.equals("/old.html")) {
				exchange.getResponseHeaders().set("Location", s_host + "/new.html");
				exchange.sendResponseHeaders(301, -1);
			} else if (entry == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = entry[1].replace("HOST", s_host).getBytes(StandardCharsets.ISO_8859_1);
				exchange.getResponseHeaders().set("Content-Type", entry[0]);
				exchange.getResponseHeaders().set("ETag", "\"v1\"");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		s_server.start();
		s_host = "http://127.0.0.1:" + s_server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		s_server.stop(0);
	}

	final List<String> m_lines = Collections.synchronizedList(new ArrayList<String>());
	final Map<String, StringBuilder> m_words = new ConcurrentHashMap<String, StringBuilder>();

	final Journal m_journal = new AbstractJournal() {
		public void included(CrawlerLink link, PropertyAccessor properties, long start, long finish, long length) {
			add("included", link, "");
		}

		public void skipped(CrawlerLink link, String reason) {
			add("skipped", link, ": " + reason);
		}

		public void error(CrawlerLink link, long start, long finish, Exception exception) {
			add("error", link, ": " + exception);
		}
	};

	final FullTextListenerFactory m_listeners = new FullTextListenerFactory() {
		public FullTextListener create(CrawlerLink link, int errorCode) {
			return new Words(m_words.computeIfAbsent(link.getURL().toString(), url -> new StringBuilder()));
		}

		public void setLanguage(FTLanguage language) {
		}
	};

	void add(String outcome, CrawlerLink link, String reason) {
		StringBuilder words = m_words.get(link.getURL().toString());
		m_lines.add(outcome + " " + link.getURL().toString().replace(s_host, "") + reason
				+ (words != null && words.length() > 0 ? " [" + words + "]" : "")
				+ (link.getGroupId() != null ? " " + link.getGroupId() + " " + link.getAnnotation() : ""));
	}

	void clear() {
		m_lines.clear();
		m_words.clear();
	}

	static CrawlBean root(String path, int depth) {
		CrawlBean root = new CrawlBean(depth);
		root.setURL(new CharString(s_host + path));
		return root;
	}

	String crawl(Crawler crawler, CrawlBean root, Crawler.Option... options) throws Exception {
		crawler.begin(List.of(root).iterator(), null, 0, options);
		crawler.processAll(link -> true, m_listeners);
		crawler.end();
		return String.join("\n", m_lines);
	}

	/**
	 * Pages once each, as included with their words or skipped with the reason; mailto, off-host
	 * and too deep links are not followed, the sitemap of robots.txt is.
	 */
	@Test
	void crawlsASite() throws Exception {
		assertEquals(JOURNAL, crawl(new Crawler(new XQueryEngine(), m_journal), root("/", 2)));
	}

	@Test
	void optionsAndExtend() throws Exception {
		assertEquals(WITHOUT_ROBOTS, crawl(new Crawler(new XQueryEngine(), m_journal), root("/", 1), Crawler.Option.IGNORE_ROBOTS));
		clear();
		assertEquals("skipped /sitemap.xml: Not indexed due to lack of content.\nincluded /s.html [mapped]",
				crawl(new Crawler(new XQueryEngine(), m_journal), root("/", 1), Crawler.Option.IGNORE_ROOTS));
		clear();
		Crawler crawler = new Crawler(new XQueryEngine(), m_journal);
		crawler.begin(List.of(root("/c.html", 0)).iterator(), null, 0, Crawler.Option.IGNORE_SITEMAP);
		crawler.processAll(link -> true, m_listeners);
		crawler.extend(List.of(root("/new.html", 0)).iterator(), 0);
		crawler.processAll(link -> true, m_listeners);
		CrawlBean other = new CrawlBean(0);
		other.setURL(new CharString(s_host.replace("127.0.0.1", "localhost") + "/s.html"));
		crawler.extend(List.of(other).iterator(), 0, Crawler.Option.IGNORE_ROBOTS);
		crawler.processAll(link -> true, m_listeners);
		crawler.end();
		assertEquals("included /c.html [see]\nincluded /new.html [moved]\nincluded " + other.getURL() + " [mapped]",
				String.join("\n", m_lines));
	}

	@Test
	void waitsForTheCrawlDelay() throws Exception {
		Crawler crawler = new Crawler(new XQueryEngine(), m_journal);
		crawler.begin(List.of(root("/c.html", 1)).iterator(), null, 0, Crawler.Option.IGNORE_SITEMAP);
		assertEquals(1, crawler.next(m_listeners));
		assertEquals(2, crawler.next(m_listeners));
		Thread.sleep(1000);
		assertEquals(1, crawler.next(m_listeners));
		assertEquals(0, crawler.next(m_listeners));
		crawler.end();
		assertEquals("included /c.html [see]\nskipped /e.html: Page not found.", String.join("\n", m_lines));
	}

	/** A request rate with no unit counts seconds. */
	@Test
	void waitsForTheRequestRateInSeconds(@TempDir File folder) throws Throwable {
		withRobots(folder, "User-agent: *\nRequest-rate: 1/1\n", this::waitsForTheCrawlDelay);
	}

	/** Runs the job with a robots.txt in the temporary folder in the place of the site's. */
	static void withRobots(File folder, String robots, Executable job) throws Throwable {
		File file = new File(folder, "127.0.0.1/robots.txt");
		file.getParentFile().mkdir();
		Files.writeString(file.toPath(), robots);
		String tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", folder.getPath());
		try {
			job.execute();
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
	}

	@Test
	void recrawlsWithTheJournalEntry() throws Exception {
		Journal journal = new DelegatingJournal(m_journal) {
			public JournalEntry getEntry(CrawlerLink link) {
				return new JournalEntry(1000L, 0L, 1000L, "\"v1\"");
			}
		};
		assertEquals("skipped /c.html: Page unchanged.",
				crawl(new Crawler(new XQueryEngine(), journal), root("/c.html", 0), Crawler.Option.IGNORE_SITEMAP));
		clear();
		assertEquals("included /c.html [see]", crawl(new Crawler(new XQueryEngine(), journal), root("/c.html", 0),
				Crawler.Option.IGNORE_SITEMAP, Crawler.Option.FORCE_RECRAWL));
	}

	@Test
	void groupsPassOnToLinks() throws Exception {
		CrawlBean root = root("/c.html", 1);
		root.setGroupId(new CharString("g1"));
		root.setAnnotation(new CharString("note"));
		assertEquals("included web:///g1//c.html [see] g1 note\nskipped web:///g1//e.html: Page not found. g1 note",
				crawl(new Crawler(new XQueryEngine(), m_journal), root, Crawler.Option.IGNORE_SITEMAP));
	}

	@Test
	void resumesOverTheQueueFile(@TempDir File folder) throws Exception {
		File file = new File(folder, "queue");
		XQueryEngine engine = new XQueryEngine();
		Crawler crawler = new Crawler(engine, m_journal, new PagedCrawlerQueue(new DefaultSystemContext(engine), file));
		crawler.begin(List.of(root("/", 1)).iterator(), null, 0, Crawler.Option.IGNORE_ROBOTS);
		for (int i = 0; i < 3; i++) {
			crawler.next(m_listeners);
		}
		crawler.end();
		crawler = new Crawler(engine, m_journal, new PagedCrawlerQueue(new DefaultSystemContext(engine), file));
		assertEquals(WITHOUT_ROBOTS, crawl(crawler, root("/", 1), Crawler.Option.IGNORE_ROBOTS));
	}

	@Test
	void crawlsInThreads() throws Exception {
		AsynchronousExecutionModel threads = new AsynchronousExecutionModel("test", 3);
		String journal = crawl(new Crawler(new XQueryEngine(), m_journal, threads), root("/", 2));
		threads.close();
		assertEquals(new TreeSet<String>(List.of(JOURNAL.split("\n"))), new TreeSet<String>(List.of(journal.split("\n"))));
		Crawler crawler = new Crawler(new XQueryEngine(), m_journal);
		crawler.throttle();
		assertThrows(ThrottleException.class, () -> crawler.next(m_listeners));
	}

	/**
	 * A robots.txt in the temporary folder takes the place of the site's: the crawler's own group
	 * applies, another agent's does not; Allow before Disallow, and a wildcard rule.
	 */
	@Test
	void followsItsOwnRobotsGroup(@TempDir File folder) throws Throwable {
		withRobots(folder, "User-agent: other\nDisallow: /\n\nUser-agent: yolinkBot\nAllow: /a.html\nDisallow: /*.html$\n", () ->
			assertEquals("included / [home]\n"
					+ "skipped /a.html: Not indexed due to lack of content.\n"
					+ "skipped /b.html: Disallow: /*.html$ on line 6 of robots.txt\n"
					+ "skipped /private/p.html: Disallow: /*.html$ on line 6 of robots.txt\n"
					+ "skipped /old.html: Disallow: /*.html$ on line 6 of robots.txt\n"
					+ "skipped /missing.html: Disallow: /*.html$ on line 6 of robots.txt\n"
					+ "skipped /x.bin: Skipping binary content.", crawl(new Crawler(new XQueryEngine(), m_journal), root("/", 1))));
	}

	/** A bare end anchor matches no page; an anchored pattern matches where its last part ends the path. */
	@Test
	void anchorsWildcardRulesAtTheEnd(@TempDir File folder) throws Throwable {
		withRobots(folder, "User-agent: *\nDisallow: $\nDisallow: /*l$\n", () ->
			assertEquals("included / [home]\n"
					+ "skipped /a.html: Disallow: /*l$ on line 3 of robots.txt\n"
					+ "skipped /b.html: Disallow: /*l$ on line 3 of robots.txt\n"
					+ "skipped /private/p.html: Disallow: /*l$ on line 3 of robots.txt\n"
					+ "skipped /old.html: Disallow: /*l$ on line 3 of robots.txt\n"
					+ "skipped /missing.html: Disallow: /*l$ on line 3 of robots.txt\n"
					+ "skipped /x.bin: Skipping binary content.", crawl(new Crawler(new XQueryEngine(), m_journal), root("/", 1))));
	}

	/** A robots.txt that redirects to itself is given up, and the root is crawled without it. */
	@Test
	void givesUpARobotsRedirectLoop() throws Exception {
		HttpServer loop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String host = "http://127.0.0.1:" + loop.getAddress().getPort();
		loop.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Location", host + "/robots.txt");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/robots.txt") ? 301 : 404, -1);
			exchange.close();
		});
		loop.start();
		CrawlBean root = new CrawlBean(0);
		root.setURL(new CharString(host + "/"));
		try {
			assertEquals("skipped " + host + "/: Page not found.",
					assertTimeoutPreemptively(Duration.ofSeconds(20), () -> crawl(new Crawler(new XQueryEngine(), m_journal), root)));
		} finally {
			loop.stop(0);
		}
	}

	/**
	 * A root that no handler makes a URL of is loaded through its queriable.
	 */
	@Test
	void crawlsTheDocumentsOfADatabaseCollection(@TempDir File folder) throws Exception {
		File collection = new File(folder, "db/coll");
		collection.mkdirs();
		for (String name : new String[] { "a", "b" }) {
			Files.writeString(new File(collection, name + ".xml").toPath(), "<html xmlns='http://www.w3.org/1999/xhtml'><body><p>"
					+ name + "lpha</p><a href='" + s_host + "/s.html'>s</a></body></html>");
		}
		XQueryEngine.getDeploymentProperties().setProperty("database.folder", folder.getPath());
		XQueryEngine engine;
		try {
			engine = new XQueryEngine();
		} finally {
			XQueryEngine.getDeploymentProperties().remove("database.folder");
		}
		CrawlBean root = new CrawlBean(1);
		root.setURL(new CharString("tig:///db/coll"));
		Crawler crawler = new Crawler(engine, m_journal);
		crawler.begin(List.of(root, root("/c.html", 0)).iterator(), null, 0, Crawler.Option.IGNORE_SITEMAP);
		crawler.processAll(link -> true, m_listeners);
		crawler.end();
		assertEquals("included /c.html [see]\nincluded tig:///db/coll/a [alpha s]\nincluded tig:///db/coll/b [blpha s]\n"
				+ "included /s.html [mapped]", String.join("\n", m_lines));
	}

	static CrawlerLink link(QueryRuntime runtime, String path) throws TLException {
		URI uri = new URI(runtime, new CharString(s_host + path));
		return new CrawlerLink(uri.resolve(runtime), uri.getURI(), 0, null, null, null);
	}

	/**
	 * The anchor-free URL follows each change of the URL; rules registered again after a clear
	 * hold, and a crawler value that is not set leaves no earlier value behind.
	 */
	@Test
	void linksRulesAndPropertiesTakeTheNewValue() throws Exception {
		QueryRuntime runtime = new DefaultSystemContext(new XQueryEngine());
		Hyperlink link = new Hyperlink();
		link.appendToLink(new CharString("c"));
		assertTrue(link.hasURL());
		link.appendToLink(new CharString(".html"));
		assertEquals(new Hyperlink("c.html"), link);
		link.resolve(runtime, new CharString(s_host + "/"));
		assertEquals(new Hyperlink(s_host + "/c.html"), link);
		ExclusionFilter rules = new ExclusionFilter();
		for (int i = 0; i < 2; i++) {
			rules.clear();
			rules.disallow(new CharString("/c"), 1);
			rules.allow(new CharString("/c.html"), 2);
		}
		assertTrue(rules.accepts(link(runtime, "/c.html")));
		assertFalse(rules.accepts(link(runtime, "/cx.html")));
		XSString value = new XSString("g1");
		new CrawlerOutputSequenceDecorator(null).new DelegatingPropertyAccessor(null).getProperty(value, InputSequenceProperties.GROUPID);
		assertEquals("", value.toString());
	}

	/**
	 * A cleared list takes a link again and an empty one gives null; the queue file passes over an
	 * inhibited link and keeps the read cursor of a link added after it drained.
	 */
	@Test
	void queuesCountWhatTheyHandOut(@TempDir File folder) throws Exception {
		QueryRuntime runtime = new DefaultSystemContext(new XQueryEngine());
		DistinctList list = new DistinctList();
		list.enqueue(link(runtime, "/a.html"));
		list.clear();
		assertTrue(list.enqueue(link(runtime, "/a.html")));
		list.dequeue(0);
		assertNull(list.dequeue(0));
		File file = new File(folder, "queue");
		PagedCrawlerQueue queue = new PagedCrawlerQueue(runtime, file);
		queue.enqueue(link(runtime, "/a.html"));
		queue.enqueue(link(runtime, "/b.html"));
		queue.inhibit(link(runtime, "/a.html"));
		assertEquals(s_host + "/b.html", String.valueOf(queue.dequeue(0)));
		assertTrue(queue.isEmpty());
		queue.enqueue(link(runtime, "/c.html"));
		queue.end();
		assertEquals(s_host + "/c.html", String.valueOf(new PagedCrawlerQueue(runtime, file).dequeue(0)));
	}

	/**
	 * A visit time past midnight, windows chained and limits narrowed to them, overlapping ones
	 * too, and outside every window the instant when the next one opens.
	 */
	@Test
	void keepsToTheVisitTimes() throws Exception {
		long hour = 3600000L;
		List<String> times = new ArrayList<String>();
		new RobotsParser(new DefaultSystemContext(new XQueryEngine()), new RobotsParser.Listener() {
			public void sitemap(CrawlerLink link, CharArrayReference url, int line) {
			}

			public void allow(HostCrawlInfo info, CharArrayReference path, int line) {
			}

			public void disallow(HostCrawlInfo info, CharArrayReference path, int line) {
			}

			public void delay(int seconds, int line) {
			}

			public void requestRate(int documents, long seconds, long startTime, long endTime, int line) {
			}

			public void visitTime(long start, long duration, int line) {
				times.add(start / hour + "+" + duration / hour);
			}
		}).parse(null, new StringReader("Visit-time: 2200-0200\n"), null);
		assertEquals("[0+2, 22+2]", times.toString());
		StringBuilder chain = new StringBuilder();
		VisitTime visits = new VisitTime(10 * hour, 12 * hour).chain(new VisitTime(14 * hour, 16 * hour));
		for (visits = visits.chain(new VisitTime(8 * hour, 13 * hour)); visits != null; visits = visits.next()) {
			chain.append(visits.getStart() / hour).append('-').append(visits.getEnd() / hour).append(' ');
		}
		RateLimit[] limits = { new RateLimit(1, 1000).constrain(new VisitTime(0, 2 * hour).chain(new VisitTime(22 * hour, 24 * hour))),
				new RateLimit(1, 1000, 0, 3 * hour).constrain(new VisitTime(2 * hour, 4 * hour)),
				assertTimeoutPreemptively(Duration.ofSeconds(5),
						() -> new RateLimit(1, 1000).constrain(new VisitTime(10 * hour, 20 * hour).chain(new VisitTime(15 * hour, 21 * hour)))) };
		for (RateLimit limit : limits) {
			for (chain.append('|'); limit != null; limit = limit.next()) {
				chain.append(limit.getStart() / hour).append('-').append(limit.getEnd() / hour).append(' ');
			}
		}
		assertEquals("8-13 14-16 |0-2 22-24 |2-3 |10-20 20-21 ", chain.toString());
		long now = System.currentTimeMillis();
		long later = (now + 2 * hour) % RateLimit.MIDNIGHT;
		long earlier = (now + 22 * hour) % RateLimit.MIDNIGHT;
		Rate once = new Rate();
		once.limit(new RateLimit(1, 1000, earlier, earlier + 60000));
		Rate twice = new Rate();
		twice.limit(new RateLimit(1, 1000, earlier, earlier + 60000).chain(new RateLimit(1, 1000, later, later + 60000)));
		Executable[] calls = { once::delay, once::isDelayNeeded, twice::delay, twice::isDelayNeeded };
		for (int i = 0; i < calls.length; i++) {
			long instant = assertThrows(DeferCrawlingException.class, calls[i]).getInstant();
			assertTrue(Math.abs(instant - now - (i < 2 ? 22 : 2) * hour) < 60000, instant + " for " + now);
		}
	}

	/**
	 * Takes the words of one page.
	 */
	static final class Words implements FullTextListener {

		final StringBuilder m_words;

		Words(StringBuilder words) {
			m_words = words;
		}

		public boolean isOfInterest(SemanticInfo type) {
			return false;
		}

		public void onWord(CharArrayReference word, FTQualityModel.Type quality) {
			m_words.append(m_words.length() > 0 ? " " : "").append(word);
		}

		public void onSentenceBoundary() {
		}

		public void onParagraphBoundary() {
		}

		public void onSemanticInfo(SemanticInfo type, Object value) {
		}

		public boolean isIndexed() {
			return m_words.length() > 0;
		}

		public void reset() {
		}

		public void setSignaller(Signaller signaller) {
		}
	}
}

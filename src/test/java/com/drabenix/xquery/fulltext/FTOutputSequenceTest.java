/*
 * Tests full-text indexing of web documents. A loopback HTTP server, started once for the class,
 * serves pages from a shared map. InputUtility reads them into an FTOutputSequence, whose Recorder
 * listener writes the words, boundaries and semantic values it receives onto one line. Each test
 * compares that line, with the server address replaced by HOST, to an expected string. Each page
 * must be put in the map before it is read.
 */
package com.drabenix.xquery.fulltext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Signaller;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.fulltext.language.English;
import com.drabenix.xquery.fulltext.model.HTMLModel;
import com.drabenix.xquery.fulltext.quality.FTQualityModel.Type;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.semantic.Concepts;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.web.Hyperlink;
import com.drabenix.xquery.web.RobotsPolicy;
import com.drabenix.xquery.web.WebConcepts;
import com.drabenix.xquery.web.crawl.CrawlInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FTOutputSequenceTest {

	static final String XHTML = "application/xhtml+xml";
	/**
	 * Maps a request path to its content type and body. It is concurrent because the server's
	 * thread reads it while the tests write it.
	 */
	static final Map<String, String[]> PAGES = new ConcurrentHashMap<String, String[]>();
	static HttpServer s_server;
	static String s_host;

	final QueryRuntime m_runtime = new DefaultSystemContext(new XQueryEngine());

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system pick a free port, so the host string can only be built after
		// binding.
		s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s_server.createContext("/", exchange -> {
			String[] page = PAGES.get(exchange.getRequestURI().getPath());
			// HOST in a stored body becomes the real address, so links lead back to this server.
			// The declared length is the UTF-8 byte count.
			byte[] body = page[1].replace("HOST", s_host).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", page[0]);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		s_server.start();
		s_host = "http://127.0.0.1:" + s_server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		s_server.stop(0);
	}

	/**
	 * Serves the document at the path of the loopback server, and indexes it.
	 */
	String index(QueryRuntime runtime, boolean quality, String path, String type, String document) throws TLException {
		// Putting a page under a path already in the map replaces it, which lets tests reuse
		// /docs/page.xhtml.
		PAGES.put(path, new String[] { type, document });
		return index(runtime, quality, s_host + path, ContentType.AUTO);
	}

	/**
	 * Indexes the document at the URI, read as of the content type.
	 */
	String index(QueryRuntime runtime, boolean quality, String uri, CharArrayReference contentType) throws TLException {
		return index(new Recorder(), runtime, quality, uri, contentType);
	}

	String index(Recorder recorder, QueryRuntime runtime, boolean quality, String uri, CharArrayReference contentType)
			throws TLException {
		return index(recorder, runtime, quality, uri, contentType, false);
	}

	/**
	 * Indexes the document at the URI, its events handed on in chunks when asked.
	 */
	String index(Recorder recorder, QueryRuntime runtime, boolean quality, String uri, CharArrayReference contentType,
			boolean chunks) throws TLException {
		// Each read gets a fresh sequence, bound to the recorder before InputUtility starts
		// handing it events.
		FTOutputSequence sequence = new FTOutputSequence(runtime, English.getInstance(), quality, 1, 12);
		sequence.setListener(recorder);
		// With chunks set, events pass through Chunks first, so the same expected lines also test
		// reassembly of split text and values.
		InputUtility.read(runtime, null, new SingletonIterator<CharArrayReference>(new CharString(uri)), contentType,
				chunks ? new Chunks(sequence) : sequence);
		// Trimming drops the trailing space of the last record entry. Putting HOST back in place
		// of the address keeps expected lines independent of the port.
		return recorder.m_record.toString().trim().replace(s_host, "HOST");
	}

	/**
	 * Builds an XHTML page from head and body markup and indexes it at one fixed path, with
	 * quality off.
	 */
	String page(String head, String body) throws TLException {
		return index(m_runtime, false, "/docs/page.xhtml", XHTML,
				"<html xmlns='http://www.w3.org/1999/xhtml'><head>" + head + "</head><body>" + body + "</body></html>");
	}

	@Test
	void pageGivesItsParagraphsTitleAndLinks() throws TLException {
		// The nav div, the display:none paragraph, the aside, the style and the script give
		// nothing. The base element resolves a.html under /other/, and the table cell becomes its
		// own paragraph.
		assertEquals("title=The Page First words with link/LOCAL_LINK "
				+ "link=HOST/other/a.html 'link' | Last one | Right",
				page("<title>The Page</title><base href='HOST/other/'/><style>p{}</style><script>var x;</script>",
						"<div role='navigation'><a href='/nav.html'>Nav</a> menu</div><p>First words,"
								+ " with <a href='a.html'>link</a></p><p style='color:red; display: none'>Hidden</p>"
								+ "<aside>Aside</aside><p>Last <b>o</b>ne</p><table><tr><td>Right</td></tr></table>"));
		// The same content as unclosed text/html gives the same record as the XHTML page, minus
		// the table.
		assertEquals("title=The Page First words with link/LOCAL_LINK link=HOST/other/a.html 'link' | Last one",
				index(m_runtime, false, "/docs/page.html", "text/html", "<title>The Page</title><base href='HOST/other/'>"
						+ "<script>var x;</script><p>First words, with <a href='a.html'>link</a><p>Last <b>o</b>ne"));
	}

	@Test
	void linkTitleStartsAtItsOwnAnchor() throws TLException {
		// Fragment-only and name-only anchors still start a hyperlink title, but only real.html
		// yields a link value, resolved against /docs/.
		PAGES.put("/docs/anchors.html", new String[] { "text/html",
				"<p><a href='#sec'>jump</a> one <a name='here'>named</a> two <a href='real.html'>real</a></p>" });
		Recorder recorder = new Recorder() {
			public boolean isOfInterest(SemanticInfo type) {
				return type == Concepts.HYPERLINK_TITLE || super.isOfInterest(type);
			}
		};
		assertEquals("hyperlink-title=null jump/LOCAL_LINK one hyperlink-title=null named/LOCAL_LINK two "
				+ "hyperlink-title=null real/LOCAL_LINK link=HOST/docs/real.html 'real'",
				index(recorder, m_runtime, false, s_host + "/docs/anchors.html", ContentType.AUTO));
	}

	@Test
	void robotsMetaReachesTheConsumer() throws TLException {
		// noindex turns index off while follow stays on. Attribute order and other meta tags do
		// not matter, and "all" leaves both on.
		assertEquals("robots index=false follow=true Text",
				page("<meta name='robots' content='noindex,follow'/>", "<p>Text</p>"));
		assertEquals("robots index=true follow=false Text",
				page("<meta name='description' content='d'/><meta content='nofollow, noarchive' name='robots'/>",
						"<p>Text</p>"));
		assertEquals("robots index=true follow=true Text",
				page("<meta name='robots' content='all'/>", "<p>Text</p>"));
	}

	@Test
	void blogPlatformsSwitchTheModel() throws TLException {
		String body = "<div id='header-wrapper'>Head</div><p>Intro</p><p>More</p>"
				+ "<div class='post' id='entry-1'><p>One</p><p>Two</p></div><div class='commentFooter'>Foot</div>";
		// Without a generator hint each block, header and footer included, is its own paragraph.
		assertEquals("Head | Intro | More | One | Two | Foot", page("", body));
		// This hint keeps only the post entries. The stylesheet check below switches the model the
		// same way through a theme path.
		assertEquals("One | Two", page("<meta name='generator' content='WordPress 6.4'/>", body));
		assertEquals("title=WP First One | Two",
				page("<meta name='generator' content='WordPress 6.4'/><title>WP First</title>", body));
		assertEquals("One | Two", page("<link rel='stylesheet' href='/wp-content/themes/x.css'/>", body));
		// This hint drops the header wrapper but keeps the intro, the post and the footer.
		assertEquals("title=Blog Intro | More | One | Two | Foot",
				page("<meta name='generator' content='Blogger'/><title>Blog</title>", body));
		// This hint keeps all text but joins what comes before and after the post into one
		// paragraph each. The next check shows the hint also works from inside the body.
		assertEquals("Head Intro More | One | Two Foot",
				page("<meta name='generator' content='http://www.typepad.com/'/>", body));
		assertEquals("Head Intro More | One | Two Foot",
				page("", "<div><meta name='generator' content='http://www.typepad.com/'/></div>" + body));
	}

	@Test
	void feedsGiveTheirItems() throws TLException {
		// Each item title appears as words and as a title value. Its link resolves against the
		// item's xml:base, or against the feed URL when there is none. The podcast author yields
		// an author value after a sentence boundary, and the channel title gives nothing.
		assertEquals("First item title=First item link=HOST/posts/one.html 'First item' . Ann author=Ann "
				+ "| Item text | Second title=Second link=HOST/feeds/two.html 'Second' | More text",
				index(m_runtime, false, "/feeds/rss", "application/rss+xml",
						"<rss version='2.0' xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd'><channel>"
								+ "<title>Feed</title><item xml:base='HOST/posts/'><title>First item</title>"
								+ "<link>one.html</link><itunes:author>Ann</itunes:author>"
								+ "<description>Item text</description></item><item><title>Second</title>"
								+ "<link>two.html</link><description>More text</description></item>"
								+ "</channel></rss>"));
		// In Atom, the feed title yields a title value, the entry-title words carry UNKNOWN
		// quality, and the xhtml content becomes a paragraph.
		assertEquals("title=News Entry/UNKNOWN one/UNKNOWN title=Entry one link=HOST/atom/e1.html 'Entry one' "
				+ "| Entry text",
				index(m_runtime, false, "/feeds/atom", "application/atom+xml",
						"<feed xmlns='http://www.w3.org/2005/Atom' xml:base='HOST/atom/'><title>News</title>"
								+ "<entry><title>Entry one</title><link href='e1.html'/><content type='xhtml'>"
								+ "<div xmlns='http://www.w3.org/1999/xhtml'><p>Entry text</p></div></content>"
								+ "</entry></feed>"));
	}

	@Test
	void feedOfGenericTypeIsIndexedAsRssWhenReadAsRssOrThroughTheFeedScheme() throws TLException {
		// Served as text/xml, the document is read as RSS when the caller asks for RSS or uses the
		// feed scheme. The escaped markup in the description is indexed with its tags removed.
		PAGES.put("/feeds/plain", new String[] { "text/xml", "<rss version='2.0'><channel><item><title>One</title>"
				+ "<description>Some &lt;b&gt;bold&lt;/b&gt; text</description></item></channel></rss>" });
		assertEquals("One title=One | Some bold text",
				index(m_runtime, false, s_host + "/feeds/plain", ContentType.APPLICATION_RSS_XML));
		assertEquals("One title=One | Some bold text",
				index(m_runtime, false, s_host.replace("http:", "feed:") + "/feeds/plain", ContentType.AUTO));
	}

	@Test
	void sitemapGivesItsUrls() throws TLException {
		String sitemap = "<urlset xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'><url><loc>HOST/a.html</loc>"
				+ "<lastmod>2024-01-02</lastmod><changefreq>daily</changefreq><priority>0.8</priority></url>"
				+ "<url><loc>HOST/b.html</loc></url></urlset>";
		// Crawl details print only for the entry that has them. The bare second URL shows none.
		assertEquals("link=HOST/a.html DAILY 0.8 2024-01-02T00:00:00Z link=HOST/b.html",
				index(m_runtime, false, "/sitemap.xml", "application/xml", sitemap));
		assertEquals("link=HOST/s1.xml",
				index(m_runtime, false, "/sitemap.xml", "text/xml", "<sitemapindex xmlns="
						+ "'http://www.sitemaps.org/schemas/sitemap/0.9'><sitemap><loc>HOST/s1.xml</loc></sitemap>"
						+ "</sitemapindex>"));
	}

	@Test
	void valuesAndTextInChunksAmidWhiteSpaceAreReadWhole() throws TLException {
		// Each case repeats an earlier kind of document through Chunks; the split values and text,
		// and the inserted white space, must not change the record.
		assertEquals("title=Page link/LOCAL_LINK link=HOST/other/a.html 'link'", chunks("/docs/chunks.xhtml", XHTML,
				"<html xmlns='http://www.w3.org/1999/xhtml'><head><base href='HOST/other/'/><title>Page</title></head>"
						+ "<body><link rel='stylesheet' href='/styles/site.css'/><p><a href='a.html'>link</a></p>"
						+ "</body></html>"));
		// A url without changefreq or priority shows UNKNOWN and 0.5.
		assertEquals("link=HOST/a.html UNKNOWN 0.5 2024-01-02T00:00:00Z", chunks("/chunks.xml", "application/xml",
				"<urlset xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'><url><loc>HOST/a.html</loc>"
						+ "<lastmod>2024-01-02</lastmod></url></urlset>"));
		assertEquals("One title=One link=HOST/one.html 'One'", chunks("/feeds/chunks", "application/rss+xml",
				"<rss version='2.0'><channel><item><title>One</title><link>\n  HOST/one.html\n</link></item>"
						+ "</channel></rss>"));
		assertEquals("Entry/UNKNOWN title=Entry link=HOST/e1.html 'Entry'",
				chunks("/feeds/chunks", "application/atom+xml", "<feed xmlns='http://www.w3.org/2005/Atom'><entry>"
						+ "<title>Entry</title><link href='HOST/e1.html'/></entry></feed>"));
	}

	/**
	 * Serves the document at the path, and indexes it from events in chunks amid white space.
	 */
	String chunks(String path, String type, String document) throws TLException {
		PAGES.put(path, new String[] { type, document });
		return index(new Recorder(), m_runtime, false, s_host + path, ContentType.AUTO, true);
	}

	@Test
	void mainRoleIndexesThatPartAloneAndNavLinksAreAnOption() throws TLException {
		String body = "<div role='navigation'><a href='/nav.html'>Nav</a></div><div role='main'><p>Main text</p></div>"
				+ "<p>Outside</p>";
		// Only the main-role div is indexed, so the outside paragraph and the nav link are left
		// out.
		assertEquals("Main text", page("", body));
		// The option is set on a wrapper so the shared runtime keeps its default. With the option
		// on, the nav link comes before the main text.
		MutableQueryRuntime runtime = new MutableQueryRuntime(m_runtime);
		runtime.setOption(HTMLModel.INCLUDE_NAV_LINKS, XSBoolean.TRUE);
		assertEquals("link=HOST/nav.html Main text", index(runtime, false, "/docs/page.xhtml", XHTML,
				"<html xmlns='http://www.w3.org/1999/xhtml'><body>" + body + "</body></html>"));
	}

	@Test
	void wordsCarryTheQualityOfTheirLinksWithinTheLengthBounds() throws TLException {
		// With quality on, #top gives ANCHOR_LINK, a same-host page PAGE_LINK, a same-host path
		// without an extension NAVIGATION_LINK and another host SITE_LINK. In the pre text only
		// the blank line ends a paragraph, and the long final word is absent.
		assertEquals("a/ANCHOR_LINK b/PAGE_LINK link=HOST/news/today.html 'b' c/NAVIGATION_LINK "
				+ "link=HOST/news/sport 'c' d/SITE_LINK link=http://example.org/ 'd' | line one two | next",
				index(m_runtime, true, "/docs/page.xhtml", XHTML, "<html xmlns='http://www.w3.org/1999/xhtml'>"
						+ "<body><p><a href='#top'>a</a> <a href='/news/today.html'>b</a> <a href='/news/sport'>c"
						+ "</a> <a href='http://example.org/'>d</a></p><pre>line one\n two\n \nnext"
						+ " Pneumonoultramicroscopic</pre></body></html>"));
	}

	@Test
	void modelIsPickedByContentTypeOrRootNamespace() throws TLException {
		String xhtml = "<html xmlns='http://www.w3.org/1999/xhtml'><body><p>Words</p></body></html>";
		// An XHTML root namespace selects the HTML model even under text/xml, and a type with a
		// charset parameter still matches. An unknown root with no matching type yields an empty
		// record.
		assertEquals("Words", index(m_runtime, false, "/a", "text/xml", xhtml));
		assertEquals("Words", index(m_runtime, false, "/a", XHTML + "; charset=UTF-8", xhtml));
		assertEquals("", index(m_runtime, false, "/a", "text/xml", "<catalog><p>Words</p></catalog>"));
	}

	/**
	 * Hands the events on as a producer that keeps white space and reads in chunks would: white space
	 * before each element below the root, and each text and attribute value in two chunks.
	 */
	static class Chunks extends DelegatingOutputSequence {

		Chunks(OutputSequence target) {
			super(target);
		}

		public void storeElement(int id, CharArrayReference original, QName name, int level,
				ElementAnnotation annotation, boolean empty) throws TLException {
			// Elements below the root get white space before them; the root element gets none.
			if (level > 0) {
				super.storeText(id, new CharString("\n "), level, true);
			}
			super.storeElement(id, original, name, level, annotation, empty);
		}

		public void storeAttribute(int id, CharArrayReference original, QName name, CharArrayReference value,
				int level, TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException {
			// Splits at half the length, so "a.html" becomes "a.h" and "tml". The first chunk is
			// never last, and the second keeps the caller's flag.
			String whole = value.toString();
			super.storeAttribute(id, original, name, new CharString(whole.substring(0, whole.length() / 2)), level,
					type, markup, false);
			super.storeAttribute(id, original, name, new CharString(whole.substring(whole.length() / 2)), level,
					type, markup, last);
		}

		public void storeText(int id, CharArrayReference value, int level, boolean last) throws TLException {
			String whole = value.toString();
			// Empty text still gives two events, both empty; a single character gives an empty
			// chunk, then the character.
			super.storeText(id, new CharString(whole.substring(0, whole.length() / 2)), level, false);
			super.storeText(id, new CharString(whole.substring(whole.length() / 2)), level, last);
		}
	}

	/**
	 * Receives what the sequence hands on, as one line: words, with their quality unless raw,
	 * "|" and "." for paragraph and sentence boundaries, and kind=value for the meaning.
	 */
	static class Recorder implements FullTextListener {

		final StringBuilder m_record = new StringBuilder();
		boolean m_indexed;

		/**
		 * Records titles, authors, hyperlinks and robots policies; a subclass can widen this, as
		 * the anchor test does.
		 */
		public boolean isOfInterest(SemanticInfo type) {
			return type == Concepts.TITLE || type == Concepts.AUTHOR || type == WebConcepts.HYPERLINK
					|| type == WebConcepts.ROBOTS_POLICY;
		}

		public void onWord(CharArrayReference word, Type quality) {
			// Raw-text words are written bare, and others as word/QUALITY.
			m_record.append(word).append(quality == Type.RAW_TEXT ? " " : "/" + quality + " ");
			m_indexed = true;
		}

		public void onSentenceBoundary() {
			m_record.append(". ");
		}

		public void onParagraphBoundary() {
			m_record.append("| ");
		}

		public void onSemanticInfo(SemanticInfo type, Object value) {
			if (value instanceof Hyperlink) {
				Hyperlink link = (Hyperlink) value;
				CrawlInfo info = link.getCrawlInfo();
				// Crawl details print only when a last-modified time is set, since Long.MAX_VALUE
				// means none. The time is written as an ISO instant.
				m_record.append("link=").append(link.getURL())
						.append(link.getTitle() != null ? " '" + link.getTitle() + "'" : "")
						.append(info.getLastModified() != Long.MAX_VALUE ? " " + info.getChangeFrequency() + " "
								+ info.getPriority() + " " + Instant.ofEpochMilli(info.getLastModified()) : "");
			} else if (value instanceof RobotsPolicy) {
				RobotsPolicy policy = (RobotsPolicy) value;
				m_record.append("robots index=" + policy.index() + " follow=" + policy.follow());
			} else {
				// Other values print as concept=value, as in title=The Page.
				m_record.append(type).append('=').append(value);
			}
			m_record.append(' ');
		}

		public boolean isIndexed() {
			return m_indexed;
		}

		public void reset() {
			m_indexed = false;
		}

		public void setSignaller(Signaller signaller) {
		}
	}
}

/*
 * Tests the engine's HTTP cache end to end and also its parts. Each test gets a fresh JDK server,
 * whose respond handler counts requests per path and sets caching headers by path, and a fresh
 * engine built while http.cache.directory and http.cache.expiry are set to a temporary directory
 * and 60000. Most tests read pages through InputUtility and then compare per-path request counts,
 * since a cache hit never reaches the server. Some tests point HTTPEngine.getCache() at a second
 * FileSystemHTTPCache over the same directory to act as another cache; stop shuts the cache down,
 * points it at NullHTTPCache and waits for writer threads.
 */
package com.drabenix.xquery.streaming.protocol.http.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.buffer.ByteBufferAllocator;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.EventRecorder;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.BasicCredentials;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.QueryRuntimeProxy;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.StreamingUtility;
import com.drabenix.xquery.streaming.protocol.http.CacheInputStream;
import com.drabenix.xquery.streaming.protocol.http.HTTPCache;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;
import com.drabenix.xquery.streaming.protocol.http.HTTPStreamDescriptor;
import com.drabenix.xquery.streaming.protocol.http.cache.filesystem.FileSystemHTTPCache;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpCacheTest {

	@TempDir
	File m_directory;
	/**
	 * Concurrent because the server runs each exchange on its own thread.
	 */
	private final Map<String, AtomicInteger> m_requests = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * Holds the first /slow.xml response mid-body until a test completes it; completeOnTimeout
	 * completes it after 5 seconds even if no test does.
	 */
	private final CompletableFuture<Void> m_resume = new CompletableFuture<Void>();
	private HttpServer m_server;
	private XQueryEngine m_engine;
	private QueryRuntime m_runtime;

	@BeforeEach
	void start() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", this::respond);
		// A thread per exchange, so a paused /slow.xml response does not block other requests.
		m_server.setExecutor(task -> new Thread(task).start());
		m_server.start();
		Properties properties = XQueryEngine.getDeploymentProperties();
		properties.setProperty("http.cache.directory", m_directory.getPath());
		properties.setProperty("http.cache.expiry", "60000");
		// Removed in finally, so only this engine's constructor sees the cache settings.
		try {
			m_engine = new XQueryEngine();
		} finally {
			properties.remove("http.cache.directory");
			properties.remove("http.cache.expiry");
		}
		m_runtime = new DefaultSystemContext(m_engine);
	}

	@AfterEach
	void stop() throws TLException, InterruptedException {
		m_server.stop(0);
		// The cache is reached through a static call, so it is reset to a null cache after each
		// test instead of carrying entries into the next one.
		HTTPEngine.getCache().shutdown();
		HTTPEngine.getCache().target(NullHTTPCache.getInstance());
		writerEnds();
	}

	/**
	 * Answers each path with its own caching headers; the body carries the number of the request. The first
	 * response of /slow.xml pauses before its last bytes until the test resumes it.
	 */
	private void respond(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Counts start at 1 per path; the count is also the ETag and the n attribute, so a body's
		// n tells which request produced it.
		int count = m_requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		Headers headers = exchange.getResponseHeaders();
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		headers.set("Date", now.format(DateTimeFormatter.RFC_1123_DATE_TIME));
		headers.set("Content-Type", "text/xml; charset=ISO-8859-1");
		headers.set("ETag", "\"" + count + "\"");
		if (path.equals("/short.xml")) {
			// Only /short.xml uses Expires, 2 seconds after Date; expiredEntryIsFetchedAgain
			// sleeps 2100 ms to get past it.
			headers.set("Expires", now.plusSeconds(2).format(DateTimeFormatter.RFC_1123_DATE_TIME));
		} else {
			// no-store forbids storing, max-age=0 makes the response stale at once, and every
			// other path stays fresh for 60 seconds.
			headers.set("Cache-Control", path.equals("/no-store.xml") ? "no-store"
					: path.equals("/stale.xml") ? "max-age=0" : "max-age=60");
		}
		// The é is one ISO-8859-1 byte, matching the declared charset; /slow.xml adds 100000 x's.
		byte[] body = ("<?xml version='1.0' encoding='ISO-8859-1'?><a n='" + count + "'>caf\u00e9"
				+ (path.equals("/slow.xml") ? "x".repeat(100000) : "") + "</a>").getBytes(StandardCharsets.ISO_8859_1);
		// && binds tighter than ||, so /secret.xml always requires Authorization while
		// /private.xml requires it only from its second request on, which lets the first
		// /private.xml response be cached.
		if ((path.equals("/secret.xml") || path.equals("/private.xml") && count > 1)
				&& exchange.getRequestHeaders().getFirst("Authorization") == null) {
			headers.set("WWW-Authenticate", "Basic realm=\"r\"");
			// -1 means no body.
			exchange.sendResponseHeaders(401, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, body.length - 4);
				out.flush();
				if (path.equals("/slow.xml") && count == 1) {
					m_resume.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
				}
				out.write(body, body.length - 4, 4);
			}
		}
		exchange.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
	}

	private int requests(String path) {
		AtomicInteger count = m_requests.get(path);
		return count == null ? 0 : count.get();
	}

	/**
	 * @return the document's events, its content type and charset first
	 */
	private List<String> read(QueryRuntime runtime, String path) throws TLException {
		EventRecorder recorder = new EventRecorder() {
			// Replaces the plain document event with one carrying the original content type and
			// charset, so the list starts with "document <type> <charset>".
			public void storeDocument(CharArrayReference uri, PropertyAccessor properties) {
				XSString type = new XSString();
				XSString charset = new XSString();
				try {
					properties.getProperty(type, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);
					properties.getProperty(charset, InputSequenceProperties.ORIGINAL_ENCODING);
				} catch (TLException e) {
					throw new IllegalStateException(e);
				}
				m_events.add("document " + type + " " + charset);
			}
		};
		InputUtility.read(runtime, null, new SingletonIterator<CharArrayReference>(new CharString(url(path))),
				ContentType.AUTO, recorder);
		return recorder.m_events;
	}

	/**
	 * @return the runtime with the Basic credentials of the server's host
	 */
	private static QueryRuntime authorized(QueryRuntime runtime) {
		Credentials credentials = new Credentials();
		BasicCredentials basic = new BasicCredentials();
		basic.setUserCredentials("u", "p");
		credentials.put(new CharString("127.0.0.1"), basic);
		return new QueryRuntimeProxy(runtime) {
			public Object getExternalObject(String key) throws TLException {
				return key.equals("credentials") ? credentials : super.getExternalObject(key);
			}
		};
	}

	private static QueryRuntime bypass(QueryRuntime runtime) {
		MutableQueryRuntime bypass = new MutableQueryRuntime(runtime);
		bypass.setOption(HTTPEngine.BYPASS_CACHE, new CharString("true"));
		return bypass;
	}

	private URL httpUrl(String path) throws TLException {
		// Builds the cache key the same way the engine does, through the http handler and from the
		// same string that read() requests.
		return StreamingUtility.getProtocolHandler(m_runtime, new CharString("http")).getURL(m_runtime,
				new CharString(url(path)));
	}

	private List<String> list() {
		List<String> urls = new ArrayList<String>();
		for (Iterator<CharArrayReference> i = HTTPEngine.getCache().list(); i.hasNext();) {
			urls.add(i.next().toString());
		}
		return urls;
	}

	@Test
	void cacheablePageReachesTheServerOnce() throws TLException {
		List<String> first = read(m_runtime, "/page.xml");
		assertEquals(Arrays.asList("document text/xml ISO-8859-1", "0 element a", "1 attribute n=1", "1 text caf\u00e9",
				"end"), first);
		// Identical events, including n=1, show that the second read came from the cache.
		assertEquals(first, read(m_runtime, "/page.xml"));
		assertEquals(1, requests("/page.xml"));
	}

	@Test
	void uncacheableResponsesAreNotStored() throws Exception {
		read(m_runtime, "/no-store.xml");
		read(m_runtime, "/no-store.xml");
		read(m_runtime, "/stale.xml");
		read(m_runtime, "/stale.xml");
		HTTPStreamDescriptor post = (HTTPStreamDescriptor) StreamingUtility.getProtocolHandler(m_runtime,
				new CharString("http")).getStreamDescriptor(m_runtime, new CharString(url("/posted.xml")));
		// Sends a request with a one-byte body through the descriptor; its response must not be
		// stored, so the GET that follows reaches the server.
		InputStream in = post.getStream(m_runtime, null, new ByteArrayInputStream(new byte[] {'x'}));
		in.readAllBytes();
		post.close(in);
		read(m_runtime, "/posted.xml");
		read(authorized(m_runtime), "/secret.xml");
		read(authorized(m_runtime), "/secret.xml");
		read(m_runtime, "/page.xml");
		read(bypass(m_runtime), "/page.xml");
		// Expected counts: no-store and stale each reach the server on both reads; posted counts
		// the POST and the GET; secret counts a 401 and a signed retry per read, so 4; the
		// bypassing read adds a second page request.
		assertEquals(Arrays.asList(2, 2, 2, 4, 2), Arrays.asList(requests("/no-store.xml"), requests("/stale.xml"),
				requests("/posted.xml"), requests("/secret.xml"), requests("/page.xml")));
	}

	@Test
	void expiredEntryIsFetchedAgain() throws Exception {
		read(m_runtime, "/other.xml");
		read(m_runtime, "/short.xml");
		read(m_runtime, "/short.xml");
		assertEquals(1, requests("/short.xml"));
		Thread.sleep(2100);
		// Index 2 is the attribute event after the document and element events; n=2 shows the
		// entry was fetched again.
		assertEquals("1 attribute n=2", read(m_runtime, "/short.xml").get(2));
		// The new response is stored again, so this read is a hit and the count stays at 2.
		read(m_runtime, "/short.xml");
		assertEquals(2, requests("/short.xml"));
		read(m_runtime, "/page.xml");
		read(m_runtime, "/page.xml");
		// Invalidates the stored page, so the next read reaches the server.
		HTTPEngine.getCache().expire(m_runtime, httpUrl("/page.xml"), 1000);
		read(m_runtime, "/page.xml");
		assertEquals(2, requests("/page.xml"));
		read(m_runtime, "/private.xml");
		read(m_runtime, "/private.xml");
		// The first /private.xml response needed no credentials, so it was stored, and the second
		// read was a hit.
		assertTrue(list().contains(url("/private.xml")));
		read(bypass(authorized(m_runtime)), "/private.xml");
		// A bypassing credentialed read removes the stored entry.
		assertFalse(list().contains(url("/private.xml")));
	}

	@Test
	void cacheIsAdministered() throws Exception {
		read(m_runtime, "/page.xml");
		read(m_runtime, "/other.xml");
		// Sorted because the test does not rely on the listing order.
		assertEquals(Arrays.asList(url("/other.xml"), url("/page.xml")), list().stream().sorted().toList());
		Iterator<CharArrayReference> entries = HTTPEngine.getCache().list();
		// Advances to the page entry; remove() through the iterator deletes that entry from the
		// cache.
		while (!entries.next().toString().endsWith("/page.xml")) {
		}
		entries.remove();
		assertEquals(Arrays.asList(url("/other.xml")), list());
		read(m_runtime, "/page.xml");
		assertEquals(2, requests("/page.xml"));

		HTTPEngine.getCache().enable(false);
		assertFalse(HTTPEngine.getCache().isEnabled());
		read(m_runtime, "/other.xml");
		HTTPEngine.getCache().enable(true);
		HTTPEngine.getCache().clear(m_runtime);
		assertEquals(Arrays.asList(), list());
		read(m_runtime, "/other.xml");
		// Reads of other.xml: the first one, one while the cache was disabled, and one after
		// clear, so 3.
		assertEquals(3, requests("/other.xml"));

		HTTPEngine.getCache().shutdown();
		assertTrue(writerEnds());
	}

	/**
	 * Waits for the threads of the cache writers that were shut down to end.
	 */
	private static boolean writerEnds() throws InterruptedException {
		// Finds writer threads by name among all live threads and gives each up to 5 seconds;
		// returns false if any is still alive.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("HTTP cache writer")) {
				thread.join(5000);
				if (thread.isAlive()) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	void monitorHearsEachEvent() throws Exception {
		// Wraps the current delegate, so events are heard while storage stays the same.
		MonitoredHTTPCache monitored = new MonitoredHTTPCache(HTTPEngine.getCache().getDelegate());
		HTTPEngine.getCache().target(monitored);
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		Thread caller = Thread.currentThread();
		// The label is the event type and the last path segment; the suffix marks events delivered
		// on the test's own thread.
		monitored.add(event -> events.add(event.getType() + " " + event.getURL().toString().replaceAll(".*/", "")
				+ (Thread.currentThread() == caller ? " on the caller's thread" : "")));
		read(m_runtime, "/page.xml");
		read(m_runtime, "/page.xml");
		HTTPEngine.getCache().expire(m_runtime, httpUrl("/page.xml"), 1000);
		// Waits up to 5 seconds (500 × 10 ms) for four events; the expected list has no suffix, so
		// every event must arrive on another thread.
		for (int i = 0; i < 500 && events.size() < 4; i++) {
			Thread.sleep(10);
		}
		// The first read misses and stores the page, the second hits, and expire invalidates it.
		assertEquals(Arrays.asList("MISS page.xml", "CACHE page.xml", "HIT page.xml", "INVALIDATION page.xml"), events);
	}

	@Test
	void cachesOverOneDirectorySeeEachOthersEntries() throws Exception {
		read(m_runtime, "/page.xml");
		read(m_runtime, "/page.xml");
		HTTPCache first = HTTPEngine.getCache().getDelegate();
		// The second cache shares the directory: it serves the page the first cache stored, and
		// after the switch back the first cache serves other.xml, so each path is requested once.
		HTTPEngine.getCache().target(new FileSystemHTTPCache(m_engine, m_directory, 60000));
		read(m_runtime, "/page.xml");
		read(m_runtime, "/other.xml");
		read(m_runtime, "/other.xml");
		// Shut down before switching back, so the second cache's writer has finished.
		HTTPEngine.getCache().shutdown();
		HTTPEngine.getCache().target(first);
		read(m_runtime, "/other.xml");
		assertEquals(Arrays.asList(1, 1), Arrays.asList(requests("/page.xml"), requests("/other.xml")));
	}

	@Test
	void expiringAnAbsentEntryLeavesItCacheable() throws Exception {
		// Expiring an entry that does not exist must not stop the page from being stored later.
		HTTPEngine.getCache().expire(m_runtime, httpUrl("/page.xml"), 1000);
		read(m_runtime, "/page.xml");
		read(m_runtime, "/page.xml");
		assertEquals(1, requests("/page.xml"));
	}

	@Test
	void expiryThatTimesOutUnderAnotherCachesReadLeavesTheEntry() throws Exception {
		read(m_runtime, "/page.xml");
		read(m_runtime, "/page.xml");
		HTTPCache other = new FileSystemHTTPCache(m_engine, m_directory, 60000);
		// The other cache holds the entry open while expire runs with 300; the expiry is expected
		// to give up and leave the entry, so the next read is a hit.
		InputStream open = other.get(m_runtime, httpUrl("/page.xml"), 1000, null);
		HTTPEngine.getCache().expire(m_runtime, httpUrl("/page.xml"), 300);
		open.close();
		other.shutdown();
		read(m_runtime, "/page.xml");
		assertEquals(1, requests("/page.xml"));
	}

	@Test
	void entryStoredByAnotherCacheIsServedOnceWritten() throws Exception {
		FutureTask<List<String>> storing = new FutureTask<List<String>>(() -> read(new DefaultSystemContext(m_engine),
				"/slow.xml"));
		new Thread(storing).start();
		// Waits up to 5 seconds for the entry to be listed while the slow response is paused
		// mid-body.
		for (int i = 0; i < 500 && !list().contains(url("/slow.xml")); i++) {
			Thread.sleep(10);
		}
		HTTPCache first = HTTPEngine.getCache().getDelegate();
		HTTPEngine.getCache().target(new FileSystemHTTPCache(m_engine, m_directory, 60000));
		// A second cache reading while the entry is still being written reaches the server, which
		// is request 2; with the final count of 2, the read after the writer finishes must be a
		// hit.
		read(m_runtime, "/slow.xml");
		m_resume.complete(null);
		storing.get();
		// Opening and closing through the first cache with a 10000 bound waits for that entry
		// before the next read.
		first.get(m_runtime, httpUrl("/slow.xml"), 10000, null).close();
		read(m_runtime, "/slow.xml");
		HTTPEngine.getCache().shutdown();
		HTTPEngine.getCache().target(first);
		assertEquals(2, requests("/slow.xml"));
	}

	@Test
	void responseThatFailsWhileStoredLeavesNoEntry() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread thread = new Thread(() -> {
				// The first connection promises 300000 bytes but sends about 200003; the second
				// sends a complete 4-byte body.
				for (String[] response : new String[][] {{"300000", "<a>" + "x".repeat(200000)}, {"4", "<a/>"}}) {
					try (Socket socket = server.accept()) {
						socket.getInputStream().read(new byte[4096]);
						socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\n"
								+ "Cache-Control: max-age=60\r\nContent-Length: " + response[0] + "\r\n\r\n" + response[1])
								.getBytes(StandardCharsets.US_ASCII));
						// Linger on with 0 makes the first close reset the connection, so the
						// engine's read fails mid-body.
						socket.setSoLinger(response[0].equals("300000"), 0);
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
				}
			});
			thread.start();
			String uri = "http://127.0.0.1:" + server.getLocalPort() + "/broken.xml";
			assertThrows(TLException.class, () -> InputUtility.read(m_runtime, null,
					new SingletonIterator<CharArrayReference>(new CharString(uri)), ContentType.AUTO, new EventRecorder()));
			// The failed response left no entry.
			assertEquals(Arrays.asList(), list());
			read(m_runtime, "/page.xml");
			read(m_runtime, "/page.xml");
			assertEquals(1, requests("/page.xml"));
			HTTPEngine.getCache().shutdown();
			writerEnds();
			// After the writer has ended, a fresh cache over the same directory stores the second,
			// complete response.
			HTTPEngine.getCache().target(new FileSystemHTTPCache(m_engine, m_directory, 60000));
			InputUtility.read(m_runtime, null, new SingletonIterator<CharArrayReference>(new CharString(uri)),
					ContentType.AUTO, new EventRecorder());
			thread.join();
			assertTrue(list().contains(uri));
		}
	}

	@Test
	void readsThatFillABlockExactlyAreStoredWhole() throws Exception {
		// Bytes cycle through 0 to 255, so a misplaced block changes the stored content.
		byte[] body = new byte[10000];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) i;
		}
		HTTPCache cache = HTTPEngine.getCache().getDelegate();
		CacheInputStream in = cache.cache(m_runtime, httpUrl("/blocks"), new ByteArrayInputStream(body));
		in.begin();
		in.end();
		// Reads of 4096, 1, 4095 and 1 end at totals of 4096, 4097, 8192 and 8193, so two reads
		// stop exactly on 4096-byte boundaries before readAllBytes takes the rest.
		in.read(new byte[4096]);
		in.read();
		in.read(new byte[5000], 10, 4095);
		in.read();
		in.readAllBytes();
		in.close();
		try (InputStream stored = cache.get(m_runtime, httpUrl("/blocks"), 5000, null)) {
			assertArrayEquals(body, stored.readAllBytes());
		}
	}

	@Test
	void failedWriteIsReportedAndReachesNoOtherWriteable() throws Exception {
		AsynchronousCacheWriter writer = new AsynchronousCacheWriter(m_engine);
		Map<String, String> written = new ConcurrentHashMap<String, String>();
		CountDownLatch closed = new CountDownLatch(3);
		// "a" fails in begin, and close records "!" on failure and "." otherwise, so written shows
		// each writeable's data and its outcome.
		class Writeable implements CacheWriteable {
			private final String m_name;

			Writeable(String name) {
				m_name = name;
			}

			public void begin() throws IOException {
				if (m_name.equals("a")) {
					throw new IOException("no room");
				}
			}

			public void write(ByteArrayReference reference, int length) {
				written.merge(m_name, new String(reference.getArray(), reference.getOffset(), length,
						StandardCharsets.ISO_8859_1), String::concat);
			}

			public void close(IOException exception) {
				written.merge(m_name, exception == null ? "." : "!", String::concat);
				closed.countDown();
			}
		}
		ByteBufferAllocator allocator = new ByteBufferAllocator();
		BiConsumer<CacheWriteable, String> enqueue = (writeable, data) -> {
			ByteBufferReference reference = allocator.acquire(1);
			reference.getArray()[0] = (byte) data.charAt(0);
			writer.enqueue(writeable, reference, 1);
			reference.release();
		};
		Writeable a = new Writeable("a");
		Writeable s = new Writeable("s");
		Writeable b = new Writeable("b");
		enqueue.accept(a, "x");
		enqueue.accept(s, "s");
		// Waits until "s" is written, so the failure of "a" has happened before "b" and a second
		// write to "a" are enqueued.
		for (int i = 0; i < 500 && !written.containsKey("s"); i++) {
			Thread.sleep(10);
		}
		enqueue.accept(b, "b");
		enqueue.accept(a, "y");
		boolean ended = writer.end(a);
		writer.end(s);
		writer.end(b);
		closed.await(5, TimeUnit.SECONDS);
		writer.shutdown();
		assertFalse(ended);
		// "a" gets none of its data and is not ended cleanly, while "s" and "b" get their byte and
		// end cleanly.
		assertEquals(Map.of("a", "!", "s", "s.", "b", "b."), written);
	}

	@Test
	void listedUrlKeepsItsEscapes() throws Exception {
		read(m_runtime, "/caf%C3%A9%20menu.xml");
		// The listed URL keeps its percent escapes instead of decoding them.
		assertEquals(Arrays.asList(url("/caf%C3%A9%20menu.xml")), list());
	}

	@Test
	void streamClosedTwiceLeavesTheEntryExpirable() throws Exception {
		read(m_runtime, "/page.xml");
		InputStream open = HTTPEngine.getCache().get(m_runtime, httpUrl("/page.xml"), 1000, null);
		open.close();
		open.close();
		// The expiry can succeed only if closing the stream twice released the reader just once,
		// so the next read fetches again and the count is 2.
		HTTPEngine.getCache().expire(m_runtime, httpUrl("/page.xml"), 300);
		read(m_runtime, "/page.xml");
		assertEquals(2, requests("/page.xml"));
	}

	@Test
	void readersOfTwoCachesOverOneDirectoryAreAllCounted() throws Exception {
		read(m_runtime, "/page.xml");
		read(m_runtime, "/page.xml");
		HTTPCache other = new FileSystemHTTPCache(m_engine, m_directory, 60000);
		URL page = httpUrl("/page.xml");
		List<FutureTask<Void>> readers = new ArrayList<FutureTask<Void>>();
		// Each cache opens and closes 500 readers on its own thread at the same time; expire
		// succeeding afterwards shows that the reader counts of both caches balanced.
		for (HTTPCache cache : Arrays.asList(HTTPEngine.getCache().getDelegate(), other)) {
			FutureTask<Void> reader = new FutureTask<Void>(() -> {
				for (int i = 0; i < 500; i++) {
					cache.get(m_runtime, page, 1000, null).close();
				}
				return null;
			});
			readers.add(reader);
			new Thread(reader).start();
		}
		for (FutureTask<Void> reader : readers) {
			reader.get();
		}
		other.shutdown();
		HTTPEngine.getCache().expire(m_runtime, page, 300);
		read(m_runtime, "/page.xml");
		assertEquals(2, requests("/page.xml"));
	}
}

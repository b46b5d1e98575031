/*
 * Tests WebAuthManager against a folder laid out as engine databases. start writes collection
 * descriptors under admin/collection and credential sources under database/collection paths, sets
 * the engine's database.folder property to that folder only while the engine is built, and then
 * initializes the manager from it. Each request names its source through the HTTP origin option,
 * and the tests expect signing only below the source's include URL and only from the yode
 * database's http_url_web collection; the uninherited source works only while the admin-user flag
 * is on. One Basic server for the whole class accepts ann/pw on every path.
 */
package com.drabenix.xquery.streaming.protocol.http.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Site credentials stored in a folder of the engine's databases, loaded and used for requests.
 */
class WebAuthManagerTest {

	@TempDir
	static File s_folder;
	static HttpServer s_server;
	static XQueryEngine s_engine;

	@BeforeAll
	static void start() throws Exception {
		s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context answers every path with the same body, so a failure can only come from
		// authentication.
		s_server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, HttpAuthTest.BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(HttpAuthTest.BODY);
			}
		}).setAuthenticator(new BasicAuthenticator("test") {
			public boolean checkCredentials(String user, String password) {
				return "ann".equals(user) && "pw".equals(password);
			}
		});
		s_server.start();
		// Maps collection names to parent databases: "web" and "admin-web" share the collection
		// name http_url_web but sit in the yode and admin databases, and "other-web" names the
		// collection "web".
		descriptor("web", "yode", "http_url_web");
		descriptor("admin-web", "admin", "http_url_web");
		descriptor("other-web", "other", "web");
		// A source lives at database/collection/name; its file name, here "intranet", is what the
		// origin option names later.
		source("yode/http_url_web/intranet", "Basic", "pw", true, url("/secret/"));
		source("yode/http_url_web/private", "Basic", "pw", false, url("/private/"));
		source("admin/http_url_web/adm", "Basic", "pw", true, url("/admin/"));
		source("other/web/x", "Basic", "pw", true, url("/x/"));
		XQueryEngine.getDeploymentProperties().setProperty("database.folder", s_folder.getPath());
		try {
			// The property is removed in finally, so only this constructor sees it and later
			// engines in the JVM do not.
			s_engine = new XQueryEngine();
		} finally {
			XQueryEngine.getDeploymentProperties().remove("database.folder");
		}
		// Must run after the files exist; storedNtlmCredentialAnswersTheExchange initializes again
		// after adding its own source.
		WebAuthManager.getInstance().initialize(s_engine, new DefaultSystemContext(s_engine));
	}

	@AfterAll
	static void stop() {
		s_server.stop(0);
	}

	static String url(String path) {
		return "http://127.0.0.1:" + s_server.getAddress().getPort() + path;
	}

	static void descriptor(String name, String database, String collection) throws IOException {
		write("admin/collection/" + name, "<tig:collection-descriptor xmlns:tig='http://www.rainingdata.com/TigerLogic/"
				+ "namespaces/tig' parent-database='" + database + "'><tig:name>" + collection + "</tig:name>"
				+ "</tig:collection-descriptor>");
	}

	static void source(String path, String scheme, String password, boolean inherit, String root) throws IOException {
		write(path, "<source><credential domain='DOMAIN' auth-scheme='" + scheme + "' username='"
				+ (scheme.equals("NTLM") ? "user" : "ann") + "' password='" + password + "' inherit='" + inherit + "'/>"
				+ "<include url='" + URLEncoder.encode(root, StandardCharsets.UTF_8) + "' ignore-robot='false' "
				+ "ignore-sitemap='false'/></source>");
	}

	static void write(String path, String xml) throws IOException {
		File file = new File(s_folder, path + ".xml");
		// mkdirs creates the nested directories, and its result is ignored, so a directory that
		// already exists is fine.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), xml);
	}

	/** A runtime of the engine whose requests come from the source, with the given credentials. */
	static QueryRuntime origin(String source, Credentials credentials) {
		// The tests here pass null credentials, so any signing has to come from a stored source.
		MutableQueryRuntime runtime = new MutableQueryRuntime(HttpAuthTest.runtime(credentials));
		runtime.setOption(HTTPEngine.HTTP_ORIGIN, new CharString(source));
		return runtime;
	}

	@Test
	void storedBasicCredentialSignsRequestsBelowItsRootOnly() throws TLException {
		assertEquals(HttpAuthTest.PAGE, HttpAuthTest.read(origin("intranet", null), url("/secret/a.xml")));
		// Outside the source's root the server answers 401, reported here with the code
		// xq-dynamic-40401.
		assertEquals("xq-dynamic-40401", assertThrows(TLException.class,
				() -> HttpAuthTest.read(origin("intranet", null), url("/elsewhere/a.xml"))).getCode());
	}

	@Test
	void storedNtlmCredentialAnswersTheExchange() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String root = "http://127.0.0.1:" + listener.getLocalPort() + "/";
			// Written into the shared folder, so the source stays for the rest of the class; the
			// manager has to be initialized again before it can find the source.
			source("yode/http_url_web/ntlm", "NTLM", "SecREt01", true, root);
			WebAuthManager.getInstance().initialize(s_engine, new DefaultSystemContext(s_engine));
			CompletableFuture<byte[][]> peer = CompletableFuture.supplyAsync(() -> {
				try {
					return HttpAuthTest.ntlmPeer(listener);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			assertEquals(HttpAuthTest.PAGE, HttpAuthTest.read(origin("ntlm", null), root + "a.xml"));
			// Only the NT response, index 1, is checked, against HttpAuthTest's vector for
			// "SecREt01".
			assertArrayEquals(HexFormat.of().parseHex("25a98c1c31e81847466b29b2df4680f39958fb8c213a9cc6"),
					peer.get(10, TimeUnit.SECONDS)[1]);
		}
	}

	@Test
	void adminDatabaseOtherCollectionsAndUninheritedCredentialsAreNotUsed() throws TLException {
		// "adm" sits in the admin database and "x" in the collection named "web", and both reads
		// are expected to fail.
		assertThrows(TLException.class, () -> HttpAuthTest.read(origin("adm", null), url("/admin/a.xml")));
		assertThrows(TLException.class, () -> HttpAuthTest.read(origin("x", null), url("/x/a.xml")));
		assertEquals(HttpAuthTest.PAGE, HttpAuthTest.read(origin("private", null), url("/private/a.xml")));
		// The flag is static and restored in finally, so other tests keep the admin behaviour.
		WebAuthManager.setAdminUser(false);
		try {
			assertThrows(TLException.class, () -> HttpAuthTest.read(origin("private", null), url("/private/b.xml")));
		} finally {
			WebAuthManager.setAdminUser(true);
		}
	}

	@Test
	void rootUrlIsWrittenWithTheAttributesItIsReadFrom() {
		WebRootUrl root = new WebRootUrl();
		root.setUrl(new CharString("http://a/"));
		root.setIgnoreRobot(true);
		root.setIgnoreSiteMap(true);
		// asXML writes the same attribute form that source() writes and the manager reads.
		assertEquals("<include url='" + URLEncoder.encode("http://a/", StandardCharsets.UTF_8)
				+ "' ignore-robot='true' ignore-sitemap='true'/>", root.asXML(new UnsyncStringBuffer()));
	}
}

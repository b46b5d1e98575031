/*
 * Runs an embedded FTP server on a fresh temporary folder before each test and reaches it through
 * the engine's ftp handler with descriptors for reading and writeables for writing. Two accounts
 * exist: a named user with write permission and anonymous without. An ftplet cuts off the download
 * of drop.xml and any listing in the folder cut, replying 426. The tests cover reading files and
 * folders, probing, moving targets, symbolic links, replace and insert writes, the codes of
 * refused writes, reading through an HTTP proxy, and stream errors.
 */
package com.drabenix.xquery.streaming.protocol.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.EventRecorder;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class FtpTest {

	/**
	 * User name and password in URL userinfo form, prefixed to the host by userUrl.
	 */
	private static final String USER = "user:secret@";
	/**
	 * Midnight in the local zone, since a listing gives only the day for a file this old; the
	 * directory test compares the time exactly.
	 */
	private static final Instant OLD = LocalDate.of(2020, 5, 6).atStartOfDay(ZoneId.systemDefault()).toInstant();
	/**
	 * Truncated to minutes, matching the precision a listing gives for a recent file.
	 */
	private static final Instant RECENT = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES);

	private final XQueryEngine m_engine = new XQueryEngine();
	private final QueryRuntime m_runtime = new DefaultSystemContext(m_engine);
	@TempDir
	Path m_root;
	private FtpServer m_server;
	private int m_port;

	@BeforeEach
	void start() throws Exception {
		Files.createDirectories(m_root.resolve("dir/sub"));
		Files.createDirectories(m_root.resolve("cut"));
		Files.writeString(m_root.resolve("a.xml"), "<a x='1'>hi</a>");
		Files.writeString(m_root.resolve("drop.xml"), "<a/>");
		Files.setLastModifiedTime(Files.writeString(m_root.resolve("dir/b.xml"), "<b/>"), FileTime.from(OLD));
		Files.setLastModifiedTime(Files.writeString(m_root.resolve("dir/c.xml"), "<c>cc</c>"), FileTime.from(RECENT));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		// Only this user can write. Both users share the temporary folder as their home, so paths
		// are relative to it.
		users.save(user("user", "secret", List.of(new WritePermission())));
		// Anonymous has no password and no authorities, so its writes are refused.
		users.save(user("anonymous", null, List.of()));
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(users);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		factory.getFtplets().put("drop", new DefaultFtplet() {
			// drop.xml and the listing of the folder cut are cut off after a few bytes, the transfer reported as aborted
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				if (request.getCommand().equals("LIST")
						&& session.getFileSystemView().getWorkingDirectory().getName().equals("cut")) {
					return drop(session);
				}
				return super.beforeCommand(session, request);
			}

			public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
				return request.getArgument().equals("drop.xml") ? drop(session) : FtpletResult.DEFAULT;
			}

			// Sends 150, writes a few bytes on the data connection, closes it and answers 426.
			// SKIP keeps the server from running the command itself.
			private FtpletResult drop(FtpSession session) throws FtpException, IOException {
				session.write(new DefaultFtpReply(150, "Opening"));
				try {
					session.getDataConnection().openConnection().transferToClient(session, "<a>cut");
				} catch (Exception e) {
					throw new IOException(e);
				}
				session.getDataConnection().closeDataConnection();
				session.write(new DefaultFtpReply(426, "Data connection dropped"));
				return FtpletResult.SKIP;
			}
		});
		m_server = factory.createServer();
		m_server.start();
		// Port 0 let the system pick one; the listener reports the real port only after start.
		m_port = factory.getListener("default").getPort();
	}

	private BaseUser user(String name, String password, List<Authority> authorities) {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(m_root.toString());
		user.setAuthorities(authorities);
		return user;
	}

	@AfterEach
	void stop() {
		m_server.stop();
	}

	private String url(String path) {
		return "ftp://127.0.0.1:" + m_port + "/" + path;
	}

	private String userUrl(String path) {
		return "ftp://" + USER + "127.0.0.1:" + m_port + "/" + path;
	}

	private FtpProtocolHandler handler() {
		return (FtpProtocolHandler) m_engine.getInternalContext().getProtocolHandler(new CharString("ftp"));
	}

	private FTPDescriptor descriptor(String url) throws TLException {
		return (FTPDescriptor) handler().getStreamDescriptor(m_runtime, new CharString(url));
	}

	private FTPWriteable writeable(String path) throws TLException {
		// Writeables always use the URL with the user's credentials, since only that account may
		// write.
		return (FTPWriteable) handler().getWriteable(m_runtime, new CharString(userUrl(path)));
	}

	private String read(StreamDescriptor descriptor) throws Exception {
		// The descriptor owns the stream's closing, so it is handed back in finally even when
		// reading fails.
		InputStream stream = descriptor.getStream(m_runtime);
		try {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			descriptor.close(stream);
		}
	}

	private static TLException assertCode(String code, Executable executable) {
		TLException e = assertThrows(TLException.class, executable);
		assertEquals(code, e.getCode());
		return e;
	}

	@Test
	void fileIsReadThroughTheEngine() throws Exception {
		assertEquals("<a x='1'>hi</a>", read(descriptor(url("a.xml"))));
		EventRecorder recorder = new EventRecorder();
		InputUtility.read(m_runtime, null, new SingletonIterator<CharArrayReference>(new CharString(url("a.xml"))),
				ContentType.AUTO, recorder);
		assertEquals(List.of("document " + url("a.xml"), "0 element a", "1 attribute x=1", "1 text hi", "end"),
				recorder.m_events);
		assertCode(InputUtility.PATH_NOT_FOUND_EXCEPTION, () -> read(descriptor(url("missing.xml"))));
	}

	@Test
	void directoryIsReadAsACollectionOfItsFiles() throws Exception {
		FTPDescriptor descriptor = descriptor(url("dir/"));
		Map<String, String> documents = new TreeMap<String, String>();
		// getStream gives each file of the folder in turn and null when none are left. The update
		// clause closes each stream before the next is asked for, and the properties describe the
		// current file.
		for (InputStream stream; (stream = descriptor.getStream(m_runtime)) != null; descriptor.close(stream)) {
			XSInteger size = new XSInteger();
			XSDateTime time = new XSDateTime();
			descriptor.getProperty(size, InputSequenceProperties.DOCUMENT_SIZE);
			descriptor.getProperty(time, InputSequenceProperties.LAST_UPDATE_TIME);
			documents.put(descriptor.getDocumentURI().toString(), new String(stream.readAllBytes(),
					StandardCharsets.UTF_8) + " " + size + " " + Instant.ofEpochMilli(time.getDateTime()));
		}
		// The sizes are the byte counts of the two files, 4 for b.xml and 9 for c.xml, and the
		// times are their set modification times.
		assertEquals(Map.of(url("dir/b.xml"), "<b/> 4 " + OLD, url("dir/c.xml"), "<c>cc</c> 9 " + RECENT), documents);
	}

	@Test
	void probesTellFilesDirectoriesAndMissingNames() throws Exception {
		assertEquals(DocumentStatus.AVAILABLE, descriptor(url("a.xml")).exists(m_runtime));
		assertEquals(DocumentStatus.AVAILABLE, descriptor(url("dir/")).exists(m_runtime));
		assertEquals(DocumentStatus.DOES_NOT_EXIST, descriptor(url("missing.xml")).exists(m_runtime));
		// A name with a space makes every probe fail with the same code, rather than answering
		// that the document does not exist.
		assertCode("xq-dynamic-40001", () -> descriptor(url("a b.xml")).exists(m_runtime));
		assertCode("xq-dynamic-40001", () -> descriptor(url("a b.xml")).isDocument(m_runtime));
		assertCode("xq-dynamic-40001", () -> descriptor(url("a b/")).targetDocument(m_runtime, new CharString("b.xml")));
		assertTrue(descriptor(url("a.xml")).isDocument(m_runtime));
		assertFalse(descriptor(url("a.xml")).isCollection(m_runtime));
		// Without the trailing slash, dir is not taken as a document, while dir/ is a collection.
		assertFalse(descriptor(url("dir")).isDocument(m_runtime));
		assertTrue(descriptor(url("dir/")).isCollection(m_runtime));
	}

	@Test
	void linkResolvedFromTheTargetFolderReturnsThere() throws Exception {
		FTPClient client = new FTPClient(new FTPUrl(new CharString(url("dir"))), 5000);
		client.open();
		try {
			// The client now works in dir, so the link's ../a.xml leads back up to a.xml.
			client.changeDirectoryToTarget();
			FTPEntry link = new FTPListing(false).parse(new ByteArrayInputStream(
					"lrwxrwxrwx 1 ftp ftp 8 May 06 2020 link -> ../a.xml\n".getBytes())).next();
			assertEquals("a.xml", client.resolveSymbolicLink(link, false).getName().toString());
			// Reading b.xml by its bare name after resolving the link shows that the client
			// returned to dir.
			assertEquals("<b/>", new String(client.get("b.xml").readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			client.close();
		}
	}

	@Test
	void targetDocumentMovesTheDescriptor() throws Exception {
		FTPDescriptor descriptor = descriptor(url("dir/"));
		descriptor.targetDocument(m_runtime, new CharString("b.xml"));
		assertEquals(url("dir/b.xml"), descriptor.getDocumentURI().toString());
		assertEquals("<b/>", read(descriptor));
		// A failed retarget leaves the descriptor usable, and an absolute URL then moves it out of
		// the folder.
		assertCode("xq-dynamic-40001", () -> descriptor.targetDocument(m_runtime, new CharString(url("a b.xml"))));
		descriptor.targetDocument(m_runtime, new CharString(url("a.xml")));
		assertEquals("<a x='1'>hi</a>", read(descriptor));
	}

	@Test
	void readAfterAProbeStartsInTheMovedTargetsFolder() throws Exception {
		FTPDescriptor descriptor = descriptor(url("dir/"));
		// The probe runs first, yet the read afterwards must start in dir and find c.xml.
		assertEquals(DocumentStatus.AVAILABLE, descriptor.exists(m_runtime));
		descriptor.targetDocument(m_runtime, new CharString("c.xml"));
		assertEquals("<c>cc</c>", read(descriptor));
	}

	@Test
	void xmlDocumentsAreWrittenByReplaceAndInsert() throws Exception {
		FTPWriteable writeable = writeable("a.xml");
		XSString uniqueId = new XSString();
		// Mode 1 on an existing file replaces its content, and uniqueId receives the written
		// document's URL.
		OutputSequence out = writeable.getOutputSequence(m_runtime, 1, uniqueId);
		m_engine.xquery(out, "<b xmlns='' y='2'>new &amp; <i>more</i></b>");
		writeable.release(out);
		// The serializer writes double-quoted attributes and keeps the ampersand escaped.
		assertEquals("<b y=\"2\">new &amp; <i>more</i></b>", Files.readString(m_root.resolve("a.xml")));
		assertEquals(userUrl("a.xml"), uniqueId.toString());

		writeable = writeable("dir/");
		// Mode 2 on a folder inserts a new file whose name starts with xquery-temp; the name is
		// cut from the returned URL after the folder's URL.
		out = writeable.getOutputSequence(m_runtime, 2, uniqueId);
		m_engine.xquery(out, "<c xmlns=''/>");
		writeable.release(out);
		String name = uniqueId.toString().substring(userUrl("dir/").length());
		assertTrue(name.startsWith("xquery-temp"), name);
		assertEquals("<c/>", Files.readString(m_root.resolve("dir").resolve(name)));
	}

	@Test
	void writesTheCodeRefusesFail() throws Exception {
		// Each refused case has its own code: mode 2 on an existing file, mode 1 on a missing one,
		// mode 1 on a folder, and delete or clear.
		assertCode("xq-dynamic-40105", () -> writeable("a.xml").getOutputSequence(m_runtime, 2, null));
		assertCode("xq-dynamic-40104", () -> writeable("missing.xml").getOutputSequence(m_runtime, 1, null));
		assertCode("xq-dynamic-40106", () -> writeable("dir").getOutputSequence(m_runtime, 1, null));
		assertCode("xq-dynamic-40103", () -> writeable("a.xml").delete(m_runtime, new CharString("a.xml")));
		assertCode("xq-dynamic-40103", () -> writeable("a.xml").clear(m_runtime));
		assertCode("xq-dynamic-40001",
				() -> writeable("dir/").targetDocument(m_runtime, null, new CharString("a b.xml"), null, null));
		// A missing folder and the folder cut, whose listing the ftplet drops, both fail as stream
		// errors.
		assertCode("xq-dynamic-40005", () -> writeable("none/a.xml").getOutputSequence(m_runtime, 1, null));
		assertCode("xq-dynamic-40005", () -> writeable("cut/a.xml").getOutputSequence(m_runtime, 1, null));
		FTPWriteable refused = (FTPWriteable) handler().getWriteable(m_runtime,
				new CharString(userUrl("a.xml").replace("secret", "wrong")));
		assertCode("xq-dynamic-40005", () -> refused.getOutputSequence(m_runtime, 1, null));
		FTPWriteable anonymous = (FTPWriteable) handler().getWriteable(m_runtime, new CharString(url("new.xml")));
		// Anonymous has no write permission, so both the insert and the retarget end in a stream
		// error.
		assertCode("xq-dynamic-40005", () -> anonymous.getOutputSequence(m_runtime, 2, null));
		assertCode("xq-dynamic-40005",
				() -> anonymous.targetDocument(m_runtime, null, new CharString("new.xml"), null, null));
		// each failure above ended the session it had opened
		for (long end = System.currentTimeMillis() + 5000; connections() > 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertEquals(0, connections());
	}

	private int connections() {
		return ((DefaultFtpServer) m_server).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
	}

	@Test
	void readGoesThroughTheDeploymentProxy() throws Exception {
		// A one-connection socket on loopback acts as the proxy, and the future accepts a single
		// request on another thread.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = proxy.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String line = in.readLine();
					// Reads past the headers up to the blank line, so the response goes out only
					// after the whole request has arrived.
					while (!in.readLine().isEmpty()) {
					}
					socket.getOutputStream().write(
							"HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: 4\r\n\r\n<p/>".getBytes());
					return line;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			// Deployment properties are shared by the whole engine, so the proxy is removed in
			// finally to keep it from other tests.
			XQueryEngine.getDeploymentProperties().setProperty("browser.proxy",
					"http://127.0.0.1:" + proxy.getLocalPort() + "/");
			try {
				assertEquals("<p/>", read(descriptor(url("a.xml")).newInstance(m_runtime, true)));
			} finally {
				XQueryEngine.getDeploymentProperties().remove("browser.proxy");
			}
			// The proxy receives the full ftp URL in its request line.
			assertEquals("GET " + url("a.xml") + " HTTP/1.1", request.get());
		}
	}

	@Test
	void badLoginAndDroppedDataConnectionAreStreamErrors() {
		// A wrong password and a dropped data connection both fail with the stream code.
		assertCode("xq-dynamic-40005", () -> read(descriptor(userUrl("a.xml").replace("secret", "wrong"))));
		TLException e = assertCode("xq-dynamic-40005", () -> InputUtility.read(m_runtime, null,
				new SingletonIterator<CharArrayReference>(new CharString(url("drop.xml"))), ContentType.AUTO,
				new EventRecorder()));
		// The cause carries the server's 426 reply, so the failure comes from the dropped
		// transfer, not from parsing the few bytes sent.
		assertTrue(e.getCause().getMessage().startsWith("426"), e.getCause().getMessage());
	}
}

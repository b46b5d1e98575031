/*
 * Tests that the engine signs HTTP requests with credentials taken from the runtime. The Basic
 * tests run a JDK server whose one context accepts only user "ann" with password "pw", and read
 * the page through InputUtility with credentials from either the runtime's "credentials" external
 * object or the HTTP authorization option. The NTLM test runs ntlmPeer on another thread over a
 * raw socket; the peer plays a three-step handshake and returns the LM and NT responses from the
 * engine's Type 3 message, which the test compares to fixed vectors. WebAuthManagerTest reuses
 * PAGE, BODY, runtime, read and ntlmPeer.
 */
package com.drabenix.xquery.streaming.protocol.http.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.EventRecorder;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.BasicCredentials;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.common.NTLMCredentials;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.QueryRuntimeProxy;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Authentication through the engine: Basic against the JDK's server, NTLM against a scripted peer.
 */
class HttpAuthTest {

	/**
	 * The events the recorder produces for BODY, in its own format, without the leading document
	 * event.
	 */
	static final List<String> PAGE = Arrays.asList("0 element a", "1 text hi", "end");
	/**
	 * ASCII bytes, so the Content-Length equals the 9 characters.
	 */
	static final byte[] BODY = "<a>hi</a>".getBytes(StandardCharsets.US_ASCII);

	static QueryRuntime runtime(Object credentials) {
		return new QueryRuntimeProxy(new DefaultSystemContext(new XQueryEngine())) {
			@Override
			public Object getExternalObject(String key) throws TLException {
				// Only the "credentials" key is answered here, and with null when the test passes
				// null; every other key goes to the default system context.
				return "credentials".equals(key) ? credentials : super.getExternalObject(key);
			}
		};
	}

	private static Credentials basic(String user, String password) {
		BasicCredentials basic = new BasicCredentials();
		basic.setUserCredentials(user, password);
		Credentials credentials = new Credentials();
		credentials.put(new CharString("127.0.0.1"), basic);
		return credentials;
	}

	/** The events of the page after the document event. */
	static List<String> read(QueryRuntime runtime, String uri) throws TLException {
		EventRecorder recorder = new EventRecorder();
		InputUtility.read(runtime, null, new SingletonIterator<CharArrayReference>(new CharString(uri)),
				ContentType.AUTO, recorder);
		// subList(1, ...) drops the document event and is a view over the recorder's list.
		return recorder.m_events.subList(1, recorder.m_events.size());
	}

	/** Runs a Basic-protected page for user "ann", password "pw", and gives its URI to the test. */
	private interface BasicJob {
		void run(String uri) throws Exception;
	}

	private static void withBasicServer(BasicJob job) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.xml", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY);
			}
		}).setAuthenticator(new BasicAuthenticator("test") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return "ann".equals(user) && "pw".equals(password);
			}
		});
		server.start();
		try {
			job.run("http://127.0.0.1:" + server.getAddress().getPort() + "/a.xml");
		} finally {
			// Stopped in finally, so a failing assertion still releases the port.
			server.stop(0);
		}
	}

	@Test
	void basicCredentialsOfTheRuntimeOpenThePageAndWrongOnesFail() throws Exception {
		withBasicServer(uri -> {
			assertEquals(PAGE, read(runtime(basic("ann", "pw")), uri));
			TLException wrong = assertThrows(TLException.class, () -> read(runtime(basic("ann", "nope")), uri));
			// A wrong password gets another 401, which the engine reports as a TLException with
			// this code.
			assertEquals("web-http-00401", wrong.getCode());
		});
	}

	@Test
	void basicCredentialsComeFromTheAuthorizationOption() throws Exception {
		withBasicServer(uri -> {
			MutableQueryRuntime runtime = new MutableQueryRuntime(runtime(null));
			// The option holds "user:password" and the runtime has no credentials object, so only
			// the option can sign the request.
			runtime.setOption(HTTPEngine.HTTP_AUTHORIZATION, new CharString("ann:pw"));
			assertEquals(PAGE, read(runtime, uri));
		});
	}

	/**
	 * A loopback peer that answers one connection: 401 NTLM, then a Type 2 with the nonce
	 * 0123456789abcdef, then the page; it returns the LM and NT responses of the Type 3 message.
	 */
	static byte[][] ntlmPeer(ServerSocket listener) throws Exception {
		// Only one connection is accepted, so the engine has to run the whole handshake over that
		// single connection.
		try (Socket socket = listener.accept()) {
			// A 10-second read timeout makes a stalled engine fail the peer instead of blocking it
			// forever.
			socket.setSoTimeout(10000);
			// ISO-8859-1 maps each byte to one character, so header lines pass through byte for
			// byte.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
			// Signature at offset 0, message type at 8, flag bytes at 20 and 21, and the 8-byte
			// challenge at 24; every other byte stays zero.
			byte[] type2 = new byte[40];
			System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, type2, 0, 8);
			type2[8] = 2;
			type2[20] = 1; // flags: Unicode
			type2[21] = 2; // flags: NTLM
			System.arraycopy(HexFormat.of().parseHex("0123456789abcdef"), 0, type2, 24, 8);
			// Step 0 answers with a bare "NTLM" to open the handshake, and step 1 answers with the
			// encoded Type 2.
			String[] challenges = { "NTLM", "NTLM " + Base64.getEncoder().encodeToString(type2) };
			byte[] type3 = null;
			for (int step = 0; step < 3; step++) {
				byte[] message = null;
				for (String line; !(line = in.readLine()).isEmpty();) {
					if (line.startsWith("Authorization: NTLM ")) {
						// substring(20) drops the 20-character prefix "Authorization: NTLM ".
						message = Base64.getDecoder().decode(line.substring(20).trim());
					}
				}
				// no message, then Type 1, then Type 3
				assertEquals(step == 0 ? -1 : 2 * step - 1, message == null ? -1 : message[8]);
				if (step < 2) {
					// Content-Length 0 lets the engine send its next request on the same
					// connection.
					out.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: " + challenges[step]
							+ "\r\nContent-Length: 0\r\n\r\n");
				} else {
					type3 = message;
					// Connection: close ends the exchange once the page is sent.
					out.write("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + BODY.length
							+ "\r\nConnection: close\r\n\r\n" + new String(BODY, StandardCharsets.US_ASCII));
				}
				out.flush();
			}
			// In the Type 3 message, the header at offset 12 describes the LM response and the one
			// at 20 describes the NT response.
			return new byte[][] { field(type3, 12), field(type3, 20) };
		}
	}

	/** The bytes of the security buffer whose header is at the offset. */
	private static byte[] field(byte[] message, int at) {
		// Reads the little-endian 16-bit length and the low 16 bits of the offset; bytes 0x18,
		// 0x00 give a length of 24, the size of each vector (48 hex digits).
		int length = (message[at] & 0xff) | (message[at + 1] & 0xff) << 8;
		int offset = (message[at + 4] & 0xff) | (message[at + 5] & 0xff) << 8;
		return Arrays.copyOfRange(message, offset, offset + length);
	}

	/**
	 * The first row is the published NTLMv1 example (password "SecREt01", challenge 0123456789abcdef).
	 * No published vector has a password longer than the 14 characters of the LM hash; the second
	 * row's responses were computed from the definition: DES of the challenge under the MD4 of the
	 * whole UTF-16LE password (NT), under the LM hash of its first 14 characters (LM).
	 */
	@ParameterizedTest
	@CsvSource({
			"SecREt01, c337cd5cbd44fc9782a667af6d427c6de67c20c2d3e77c56, 25a98c1c31e81847466b29b2df4680f39958fb8c213a9cc6",
			"SecREt01SecREt01x, c337cd5cbd44fc975e21e97132b63c5125255afd18ea65bd, 894916f8bb491dd77d9bbe1e8c9b7bafe3266f1b7203b011" })
	void ntlmType3AnswersTheNtlmV1Vectors(String password, String lm, String nt) throws Exception {
		NTLMCredentials ntlm = new NTLMCredentials();
		ntlm.setCredentials("DOMAIN", "WORKSTATION", "user", "DOMAIN", password);
		Credentials credentials = new Credentials();
		credentials.put(new CharString("127.0.0.1"), ntlm);
		// Port 0 and a backlog of 1 on the loopback address; the peer learns nothing else about
		// the engine.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The peer runs off this thread so the engine's blocking read can proceed; checked
			// exceptions are wrapped because a Supplier cannot throw them.
			CompletableFuture<byte[][]> peer = CompletableFuture.supplyAsync(() -> {
				try {
					return ntlmPeer(listener);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			assertEquals(PAGE, read(runtime(credentials), "http://127.0.0.1:" + listener.getLocalPort() + "/a.xml"));
			// Collected only after read has returned, with a 10-second bound in case the peer
			// never finishes.
			byte[][] responses = peer.get(10, TimeUnit.SECONDS);
			HexFormat hex = HexFormat.of();
			assertArrayEquals(hex.parseHex(lm), responses[0], "LM");
			assertArrayEquals(hex.parseHex(nt), responses[1], "NT");
		}
	}
}

package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.QueryIOException;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * A URI reference resolved against a base as RFC 3986 (section 5.2) says, with the helpers that
 * read schemes and percent encoding. Characters are kept as given, so IRIs pass through.
 */
public class URI {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Second-level labels under which a country's domains are registered, as in "bbc.co.uk".
	 */
	private static final Set<String> GENERIC_SECOND_LEVELS =
			Set.of("ac", "co", "com", "edu", "go", "gov", "mil", "ne", "net", "or", "org");

	private final CharArrayReference m_uri;
	private final CharArrayReference m_protocol;

	/**
	 * @param runtime the runtime the URI is used in
	 * @param uri a URI reference, taken as it is when relative
	 * @throws TLException when the reference holds a control character
	 */
	public URI(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		this(runtime, null, uri);
	}

	/**
	 * @param runtime the runtime the URI is used in
	 * @param base the URI that a relative reference is resolved against, or null to take the
	 *        reference as it is
	 * @param reference a URI reference
	 * @throws TLException when the base or the reference holds a control character
	 */
	public URI(QueryRuntime runtime, CharArrayReference base, CharArrayReference reference) throws TLException {
		Parts target = new Parts(checked(reference));
		if (target.m_scheme != null) {
			target.m_path = removeDotSegments(target.m_path);
		} else if (base != null) {
			target.resolveAgainst(new Parts(checked(base)));
		}
		m_uri = new CharString(target.toString());
		m_protocol = target.m_scheme != null ? new CharString(target.m_scheme) : null;
	}

	/**
	 * @return the URI, resolved
	 */
	public CharArrayReference getURI() {
		return m_uri;
	}

	/**
	 * @return the scheme, as written, or null when the URI is relative
	 */
	public CharArrayReference getProtocol() {
		return m_protocol;
	}

	/**
	 * @param runtime the runtime whose engine holds the protocol handlers
	 * @return the URL parsed by the handler of the scheme, or null when the URI is relative or no
	 *         handler serves its scheme
	 * @throws TLException when the handler finds the URL malformed
	 */
	public URL resolve(QueryRuntime runtime) throws TLException {
		if (m_protocol == null) {
			return null;
		}
		ProtocolHandler handler = runtime.getXQueryEngine().getInternalContext().getProtocolHandler(m_protocol);
		return handler != null ? handler.getURL(runtime, m_uri) : null;
	}

	/**
	 * @param runtime the runtime whose engine holds the protocol handlers
	 * @param uri a URI
	 * @return the URL parsed by the handler of the scheme, or null when the URI is relative or no
	 *         handler serves its scheme
	 * @throws TLException when the URI is malformed
	 */
	public static URL resolve(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		return new URI(runtime, uri).resolve(runtime);
	}

	/**
	 * @param uri a URI reference
	 * @return whether it has no scheme
	 */
	public static boolean isRelative(CharArrayReference uri) {
		return schemeEnd(uri) < 0;
	}

	/**
	 * @param uri a URI reference
	 * @return its scheme, sharing its characters, or null when it has none
	 */
	public static CharArrayReference getProtocolFor(CharArrayReference uri) {
		int end = schemeEnd(uri);
		return end < 0 ? null : uri.getSubSequence(0, end);
	}

	/**
	 * Tells whether two hosts belong to the same registered domain: the last two labels, or three
	 * under a country's generic second level ("www.bbc.co.uk" and "news.bbc.co.uk"). Addresses and
	 * single labels must be equal. Case is ignored.
	 *
	 * @param host a host
	 * @param other another host
	 * @return whether they are in one domain
	 */
	public static boolean domainEqual(CharArrayReference host, CharArrayReference other) {
		return domainOf(host.toString()).equalsIgnoreCase(domainOf(other.toString()));
	}

	/**
	 * Percent-decodes a URI, the escapes giving the bytes of UTF-8 characters; '+' is kept.
	 *
	 * @param uri the encoded text
	 * @return the decoded text
	 * @throws MalformedURLException when a '%' is not followed by two hexadecimal digits
	 */
	public static CharArrayReference decode(String uri) throws MalformedURLException {
		UnsyncStringBuffer buffer = new UnsyncStringBuffer(uri.length());
		decode(buffer, uri);
		return buffer;
	}

	/**
	 * Percent-decodes a URI, the escapes giving the bytes of UTF-8 characters; '+' is kept.
	 *
	 * @param buffer receives the decoded text; on error, the text decoded before the bad escape
	 * @param uri the encoded text
	 * @throws MalformedURLException when a '%' is not followed by two hexadecimal digits
	 */
	public static void decode(UnsyncStringBuffer buffer, String uri) throws MalformedURLException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int length = uri.length();
		int i = 0;
		while (i < length) {
			if (uri.charAt(i) != '%') {
				buffer.append(uri.charAt(i++));
				continue;
			}
			bytes.reset();
			while (i < length && uri.charAt(i) == '%') {
				int high = i + 2 < length ? hexValue(uri.charAt(i + 1)) : -1;
				int low = high >= 0 ? hexValue(uri.charAt(i + 2)) : -1;
				if (low < 0) {
					buffer.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
					throw new MalformedURLException("Bad escape at index " + i + " of " + uri);
				}
				bytes.write(high << 4 | low);
				i += 3;
			}
			buffer.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Percent-encodes the UTF-8 bytes of every character but letters, digits, '-', '.', '_' and
	 * '~', so the result can stand anywhere in a URI or in quoted XML.
	 *
	 * @param uri the text
	 * @return the encoded text
	 */
	public static CharArrayReference encodeFully(CharArrayReference uri) {
		byte[] bytes = uri.toString().getBytes(StandardCharsets.UTF_8);
		UnsyncStringBuffer buffer = new UnsyncStringBuffer(bytes.length);
		for (byte b : bytes) {
			char c = (char) (b & 0xFF);
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '.'
					|| c == '_' || c == '~') {
				buffer.append(c);
			} else {
				buffer.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
			}
		}
		return buffer;
	}

	/**
	 * @return the index of the ':' that ends the scheme (a letter, then letters, digits, '+', '-'
	 *         or '.'), or -1 when there is no scheme
	 */
	private static int schemeEnd(CharSequence uri) {
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			if (c == ':') {
				return i > 0 ? i : -1;
			}
			boolean letter = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
			if (!letter && (i == 0 || !(c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
				return -1;
			}
		}
		return -1;
	}

	private static String checked(CharArrayReference uri) throws TLException {
		String text = uri.toString();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c == 0x7F) {
				throw QueryIOException.malformedUri(null, text);
			}
		}
		return text;
	}

	private static int hexValue(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		return -1;
	}

	private static String domainOf(String host) {
		String name = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
		int last = name.lastIndexOf('.');
		if (last < 0 || name.indexOf(':') >= 0 || Character.isDigit(name.charAt(name.length() - 1))) {
			return name;
		}
		int start = name.lastIndexOf('.', last - 1);
		if (start >= 0 && name.length() - last == 3
				&& GENERIC_SECOND_LEVELS.contains(name.substring(start + 1, last).toLowerCase())) {
			start = name.lastIndexOf('.', start - 1);
		}
		return name.substring(start + 1);
	}

	/**
	 * RFC 3986, section 5.2.4.
	 */
	private static String removeDotSegments(String path) {
		StringBuilder output = new StringBuilder(path.length());
		String input = path;
		while (!input.isEmpty()) {
			if (input.startsWith("../")) {
				input = input.substring(3);
			} else if (input.startsWith("./") || input.startsWith("/./")) {
				input = input.substring(2);
			} else if (input.equals("/.")) {
				input = "/";
			} else if (input.startsWith("/../") || input.equals("/..")) {
				input = input.length() == 3 ? "/" : input.substring(3);
				output.setLength(Math.max(output.lastIndexOf("/"), 0));
			} else if (input.equals(".") || input.equals("..")) {
				input = "";
			} else {
				int next = input.indexOf('/', 1);
				if (next < 0) {
					next = input.length();
				}
				output.append(input, 0, next);
				input = input.substring(next);
			}
		}
		return output.toString();
	}

	/**
	 * The five components of a URI reference (RFC 3986, appendix B); an absent component is null,
	 * except the path, which is empty.
	 */
	private static final class Parts {

		private String m_scheme;
		private String m_authority;
		private String m_path;
		private String m_query;
		private String m_fragment;

		private Parts(String uri) {
			int start = schemeEnd(uri) + 1;
			if (start > 0) {
				m_scheme = uri.substring(0, start - 1);
			}
			int end = uri.length();
			int hash = uri.indexOf('#', start);
			if (hash >= 0) {
				m_fragment = uri.substring(hash + 1);
				end = hash;
			}
			int question = uri.indexOf('?', start);
			if (question >= 0 && question < end) {
				m_query = uri.substring(question + 1, end);
				end = question;
			}
			if (uri.startsWith("//", start)) {
				int slash = uri.indexOf('/', start + 2);
				int authorityEnd = slash >= 0 && slash < end ? slash : end;
				m_authority = uri.substring(start + 2, authorityEnd);
				start = authorityEnd;
			}
			m_path = uri.substring(start, end);
		}

		/**
		 * Makes this relative reference the target URI against the base (RFC 3986, section 5.2.2).
		 */
		private void resolveAgainst(Parts base) {
			if (m_authority != null) {
				m_path = removeDotSegments(m_path);
			} else {
				if (m_path.isEmpty()) {
					m_path = base.m_path;
					if (m_query == null) {
						m_query = base.m_query;
					}
				} else if (m_path.startsWith("/")) {
					m_path = removeDotSegments(m_path);
				} else {
					m_path = removeDotSegments(merge(base));
				}
				m_authority = base.m_authority;
			}
			m_scheme = base.m_scheme;
		}

		/**
		 * RFC 3986, section 5.2.3.
		 */
		private String merge(Parts base) {
			if (base.m_authority != null && base.m_path.isEmpty()) {
				return "/" + m_path;
			}
			return base.m_path.substring(0, base.m_path.lastIndexOf('/') + 1) + m_path;
		}

		/**
		 * RFC 3986, section 5.3.
		 */
		public String toString() {
			StringBuilder result = new StringBuilder();
			if (m_scheme != null) {
				result.append(m_scheme).append(':');
			}
			if (m_authority != null) {
				result.append("//").append(m_authority);
			}
			result.append(m_path);
			if (m_query != null) {
				result.append('?').append(m_query);
			}
			if (m_fragment != null) {
				result.append('#').append(m_fragment);
			}
			return result.toString();
		}
	}
}

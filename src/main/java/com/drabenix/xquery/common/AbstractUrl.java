package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base of the URLs whose host is resolved through DNS; the address is looked up once and kept.
 */
public abstract class AbstractUrl implements URL {

	/**
	 * The User-Agent that requests carry when the runtime names none.
	 */
	public static final CharArrayReference DEFAULT_USER_AGENT = new CharString("Mozilla/5.0 (compatible)");

	private InetAddress m_inetAddress;

	/**
	 * A URL whose address is not looked up yet.
	 */
	protected AbstractUrl() {
	}

	/**
	 * @param url the URL copied, whose address, once looked up, is shared
	 */
	protected AbstractUrl(AbstractUrl url) {
		m_inetAddress = url.m_inetAddress;
	}

	/**
	 * {@inheritDoc}
	 */
	public InetAddress getInetAddress() throws UnknownHostException {
		if (m_inetAddress == null) {
			m_inetAddress = InetAddress.getByName(getHost().toString());
		}
		return m_inetAddress;
	}

	/**
	 * The bytes of an IPv4 address, high byte first; an IPv6 address is folded by XOR of its
	 * four 32-bit words.
	 */
	public int getInetAddress32() throws UnknownHostException {
		byte[] address = getInetAddress().getAddress();
		int result = 0;
		for (int i = 0; i < address.length; i += 4) {
			result ^= (address[i] & 0xFF) << 24 | (address[i + 1] & 0xFF) << 16 | (address[i + 2] & 0xFF) << 8
					| address[i + 3] & 0xFF;
		}
		return result;
	}
}

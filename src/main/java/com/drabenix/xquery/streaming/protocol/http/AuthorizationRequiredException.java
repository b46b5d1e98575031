package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.xquery.streaming.protocol.http.auth.AuthorizationScheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A response whose status is 401 (Unauthorized). It listens to the headers of that response and
 * keeps its challenges (WWW-Authenticate).
 */
public class AuthorizationRequiredException extends IOException implements HeaderListener {

	private static final String WWW_AUTHENTICATE = "WWW-Authenticate";

	private final List<CharArrayReference> m_challenges = new ArrayList<CharArrayReference>();

	/**
	 * @param message the status line of the response
	 */
	public AuthorizationRequiredException(String message) {
		super(message);
	}

	/**
	 * @return the first challenge whose scheme this client has, else the first challenge, or null
	 *         when the response had none
	 */
	public CharArrayReference getWWWAuthenticate() {
		for (CharArrayReference challenge : m_challenges) {
			int space = challenge.indexOf(' ');
			if (AuthorizationScheme.getInstance(space > 0 ? challenge.getSubSequence(0, space) : challenge) != null) {
				return challenge;
			}
		}
		return m_challenges.isEmpty() ? null : m_challenges.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	public void begin() {
		m_challenges.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	public void onResponseCode(int code) {
	}

	/**
	 * Keeps a copy of each challenge.
	 */
	public void onHeaderProperty(Header header) {
		if (Strings.equalsIgnoreCase(header.getName(), WWW_AUTHENTICATE)) {
			m_challenges.add(header.getValue().copy(true));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void end() {
	}
}

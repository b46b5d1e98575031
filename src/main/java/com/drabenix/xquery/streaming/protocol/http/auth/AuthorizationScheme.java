package com.drabenix.xquery.streaming.protocol.http.auth;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.protocol.http.ConnectParameters;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A way of answering the authentication challenge (WWW-Authenticate) of an HTTP server.
 */
public abstract class AuthorizationScheme {

	/**
	 * @param name the name of a scheme, in any case, such as "Basic" or "NTLM"
	 * @return the scheme of that name, or null when there is none or it cannot run here
	 */
	public static AuthorizationScheme getInstance(CharArrayReference name) {
		if (Strings.equalsIgnoreCase(name, "Basic")) {
			return BasicAuthorizationScheme.getInstance();
		}
		if (Strings.equalsIgnoreCase(name, "NTLM") && NTLMAuthorizationScheme.getInstance().confirmAvailable()) {
			return NTLMAuthorizationScheme.getInstance();
		}
		return null;
	}

	/**
	 * @return the name of the scheme, as a challenge starts with it
	 */
	public abstract String getName();

	/**
	 * Writes the Authorization header lines that answer a challenge, each ended by CRLF.
	 *
	 * @param runtime the runtime, whose "credentials" external object holds the credentials
	 * @param parameters the URL asked for
	 * @param challenge the value of the WWW-Authenticate header
	 * @param out the request being written
	 * @return whether the challenge was answered
	 * @throws IOException when the request cannot be written
	 * @throws TLException when the credentials cannot be had
	 */
	public abstract boolean authorize(QueryRuntime runtime, ConnectParameters parameters,
			CharArrayReference challenge, PrintWriter out) throws IOException, TLException;

	/**
	 * @return whether the scheme can run on this platform
	 */
	public abstract boolean confirmAvailable();

	/**
	 * @return whether the scheme needs the connection kept open between its requests
	 */
	public abstract boolean keepAlive();
}

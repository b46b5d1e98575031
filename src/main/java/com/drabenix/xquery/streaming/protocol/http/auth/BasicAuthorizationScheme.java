package com.drabenix.xquery.streaming.protocol.http.auth;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.io.Base64Encoder;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.BasicCredentials;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.streaming.protocol.http.ConnectParameters;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Answers a Basic challenge with the user name and password of the host: the runtime's
 * credentials for it, else the credentials stored for the site, else the HTTP authorization
 * option ("user:password").
 */
public final class BasicAuthorizationScheme extends AuthorizationScheme {

	private static final BasicAuthorizationScheme INSTANCE = new BasicAuthorizationScheme();

	private BasicAuthorizationScheme() {
	}

	/**
	 * @return the one instance of the scheme
	 */
	public static BasicAuthorizationScheme getInstance() {
		return INSTANCE;
	}

	/**
	 * @return "Basic"
	 */
	public String getName() {
		return "Basic";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean authorize(QueryRuntime runtime, ConnectParameters parameters, CharArrayReference challenge,
			PrintWriter out) throws IOException, TLException {
		if (!Strings.startsWithIgnoreCase(challenge, getName())) {
			return false;
		}
		CharArrayReference userPassword = runtime.getOption(HTTPEngine.HTTP_AUTHORIZATION);
		Credentials credentials = (Credentials) runtime.getExternalObject("credentials");
		if (credentials == null) {
			credentials = new Credentials();
		}
		String current = WebAuthManager.getCurrentSourceIdentify(runtime);
		BasicCredentials basic = (BasicCredentials) credentials.get(parameters.getHost(), BasicCredentials.class);
		boolean isValid = basic != null && (basic.getSourceIdentify() == null || current.equals(basic.getSourceIdentify()));
		if (!isValid) {
			basic = (BasicCredentials) parameters.associateCredentials(runtime, credentials)
					.get(parameters.getHost(), BasicCredentials.class);
			isValid = basic != null && current.equals(basic.getSourceIdentify());
		}
		if (isValid) {
			userPassword = new CharString(basic.getUsername() + ':' + basic.getPassword());
		}
		if (userPassword == null) {
			return false;
		}
		out.print("Authorization: Basic ");
		Base64Encoder.encode(out, userPassword);
		out.print("\r\n");
		return true;
	}

	/**
	 * @return true: Basic needs nothing beyond the JDK
	 */
	public boolean confirmAvailable() {
		return true;
	}

	/**
	 * @return false: each request carries the credentials, on any connection
	 */
	public boolean keepAlive() {
		return false;
	}
}

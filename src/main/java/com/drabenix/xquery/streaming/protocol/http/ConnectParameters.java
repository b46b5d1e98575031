package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.common.URL;

/**
 * Where an HTTP request goes: the host and port to connect to and the resource to ask for there.
 */
public interface ConnectParameters extends URL {

	/**
	 * @return the port to connect to
	 */
	int getPort();

	/**
	 * @return the whole URI asked for
	 */
	CharArrayReference getURI();

	/**
	 * @return the URI up to the last '/' of its path
	 */
	CharArrayReference getBaseURL();

	/**
	 * @return the browser whose settings the request takes, or null for the runtime's
	 */
	Browser getBrowser();

	/**
	 * @param runtime the runtime
	 * @param credentials the credentials the runtime holds
	 * @return the credentials with those stored for this URL's site added
	 */
	Credentials associateCredentials(QueryRuntime runtime, Credentials credentials);
}

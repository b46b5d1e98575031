package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * The cookies that a browser holds for the sites it visits.
 */
public interface CookieSupport {

	/**
	 * @param runtime the runtime
	 * @param parameters the URL asked for
	 * @return the browser's cookies for it
	 */
	Iterator<Cookie> getCookies(QueryRuntime runtime, ConnectParameters parameters);

	/**
	 * @param file a file of the browser's cookies
	 * @return the cookies it holds
	 * @throws IOException when the file cannot be read
	 */
	Iterator<Cookie> parse(File file) throws IOException;
}

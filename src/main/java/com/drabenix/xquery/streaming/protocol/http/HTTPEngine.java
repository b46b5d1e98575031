package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.streaming.protocol.http.cache.DelegatingHTTPCache;

/**
 * The options of the HTTP readers, and the HTTP cache they share.
 */
public final class HTTPEngine {

	private static final String NAMESPACE = "http://www.rainingdata.com/TigerLogic/namespaces/tig";

	/**
	 * Whether a redirect is followed to its target rather than reported.
	 */
	public static final QName HTTP_FOLLOW_REDIRECTS = XQueryOptions.addBooleanOption(NAMESPACE, "http-follow-redirects");

	/**
	 * Whether the redirect of a frame is followed.
	 */
	public static final QName HTTP_FOLLOW_FRAME_REDIRECTS =
			XQueryOptions.addBooleanOption(NAMESPACE, "http-follow-frame-redirects");

	/**
	 * Whether a malformed or failed response is read as it comes rather than rejected.
	 */
	public static final QName HTTP_RECOVERY = XQueryOptions.addBooleanOption(NAMESPACE, "http-recovery");

	/**
	 * Whether requests go past the HTTP cache.
	 */
	public static final QName BYPASS_CACHE = XQueryOptions.addBooleanOption(NAMESPACE, "bypass-cache");

	/**
	 * The connect and read timeout, in milliseconds.
	 */
	public static final QName HTTP_TIMEOUT = XQueryOptions.addOption(NAMESPACE, "http-timeout");

	/**
	 * The user name and password ("user:password") that requests are signed with by Basic.
	 */
	public static final QName HTTP_AUTHORIZATION = XQueryOptions.addOption(NAMESPACE, "http-authorization");

	/**
	 * The source that a fetch is made for, under which site credentials are stored.
	 */
	public static final QName HTTP_ORIGIN = XQueryOptions.addOption(NAMESPACE, "http-origin");

	/**
	 * Whether a failed authentication is not reported as a notification.
	 */
	public static final QName SKIP_REPORTING_EVENT = XQueryOptions.addBooleanOption(NAMESPACE, "skip-reporting-event");

	/**
	 * Whether the document URI of some redirected sites stays the one asked for.
	 */
	public static final QName STABLE_REDIRECTS = XQueryOptions.addBooleanOption(NAMESPACE, "stable-redirects");

	/**
	 * The User-Agent that requests carry.
	 */
	public static final QName USER_AGENT = XQueryOptions.addOption(NAMESPACE, "user-agent");

	private static final DelegatingHTTPCache s_cache = new DelegatingHTTPCache();

	private HTTPEngine() {
	}

	/**
	 * @return the HTTP cache; it stores nothing until it is targeted at a cache
	 */
	public static DelegatingHTTPCache getCache() {
		return s_cache;
	}
}

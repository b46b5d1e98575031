package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A URL parsed by the protocol handler of its scheme.
 */
public interface URL {

	/**
	 * @return the URL up to the last '/' of its path, against which relative references resolve
	 */
	CharArrayReference getBase();

	/**
	 * @return the host, empty when the scheme has none
	 */
	CharArrayReference getHost();

	/**
	 * @return the scheme, such as "http"
	 */
	String getProtocol();

	/**
	 * @return the text that starts URLs of the scheme, such as "http://"
	 */
	String getProtocolPrefix();

	/**
	 * @return the address of the host, or null when the scheme has no host
	 * @throws UnknownHostException when the host cannot be resolved
	 */
	InetAddress getInetAddress() throws UnknownHostException;

	/**
	 * @return the address of the host in 32 bits, or 0 when the scheme has no host
	 * @throws UnknownHostException when the host cannot be resolved
	 */
	int getInetAddress32() throws UnknownHostException;

	/**
	 * @return a URL equal to this one
	 */
	URL copy();

	/**
	 * Gives back the text the URL holds; the URL is not used afterwards.
	 */
	void release();

	/**
	 * @return the whole URL
	 */
	CharArrayReference asString();

	/**
	 * @return the resource the URL names on its host, such as the path and query of an HTTP URL
	 */
	CharArrayReference getResource();
}

package com.drabenix.xquery.streaming.protocol.http;

/**
 * Receives a response code and header properties, with begin and end hooks.
 */
public interface HeaderListener {

	public abstract void begin();

	public abstract void onResponseCode(int code);

	public abstract void onHeaderProperty( Header header );

	public abstract void end();

}

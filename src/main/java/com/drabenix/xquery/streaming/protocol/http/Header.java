/*
 * A header's name and value, plus the query runtime it belongs to.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

public interface Header {
	
	public abstract CharArrayReference getName();
	public abstract CharArrayReference getValue();
	public abstract QueryRuntime getQueryRuntime();
	public abstract void clear();

}

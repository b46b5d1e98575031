/*
 * Read access to a received response: its cookies, encoding flags, length encoding, redirect
 * target, response code and buffered body data, plus release.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.CharArrayReference;

public interface HeaderInformation  {
	
    public abstract Cookies getCookies();
    public abstract boolean isChunkedEncoding();
    public abstract boolean isGZipEncoding();
    public abstract CharArrayReference getLengthEncoding();
    public abstract CharArrayReference getRedirect();
    public abstract int getResponseCode();
    public abstract ByteBufferReference getDataBuffer();
    public abstract ByteArrayReference getExistingData();
    public abstract void release();
    
}

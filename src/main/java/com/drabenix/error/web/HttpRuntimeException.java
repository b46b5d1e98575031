/*
 * Unchecked HTTP error type under the web runtime base, adding no state; constructors only forward
 * code, message and optional cause.
 */
package com.drabenix.error.web;

import com.drabenix.error.WebRuntimeException;

public class HttpRuntimeException extends WebRuntimeException
{
	public HttpRuntimeException(String errorCode, String detailMessage)
	{
		super(errorCode, detailMessage);
	}
	
	public HttpRuntimeException(String errorCode, String detailMessage, Throwable cause)
	{
		super(errorCode, detailMessage, cause);
	}	

}

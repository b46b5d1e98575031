/*
 * Unchecked web error base whose constructors forward error code, detail message and optional
 * cause unchanged.
 */
package com.drabenix.error;

public class WebRuntimeException extends TLRuntimeException
{
	public WebRuntimeException(String errorCode, String detailMessage)
	{
		super(errorCode, detailMessage);
	}
	
	public WebRuntimeException(String errorCode, String detailMessage, Throwable cause)
	{
		super(errorCode, detailMessage, cause);
	}	

}

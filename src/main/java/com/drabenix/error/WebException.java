/*
 * Checked exception base for web errors, forwarding error code, detail message and optional cause.
 */
package com.drabenix.error;

public class WebException extends TLException
{
	public WebException(String errorCode, String detailMessage)
	{
		super(errorCode, detailMessage);
	}
	
	public WebException(String errorCode, String detailMessage, Throwable cause)
	{
		super(errorCode, detailMessage, cause);
	}	

}

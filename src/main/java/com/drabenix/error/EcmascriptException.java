/*
 * Checked exception base for ECMAScript errors, forwarding error code, detail message and optional
 * cause upward.
 */
package com.drabenix.error;

public class EcmascriptException extends TLException
{
	public EcmascriptException(String errorCode, String detailMessage)
	{
		super(errorCode, detailMessage);
	}
	
	public EcmascriptException(String errorCode, String detailMessage, Throwable cause)
	{
		super(errorCode, detailMessage, cause);
	}	

}

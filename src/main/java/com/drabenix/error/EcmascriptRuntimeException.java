/*
 * Unchecked ECMAScript error base; both constructors forward error code, detail message and
 * optional cause to the parent.
 */
package com.drabenix.error;

public class EcmascriptRuntimeException extends TLRuntimeException
{
	public EcmascriptRuntimeException(String errorCode, String detailMessage)
	{
		super(errorCode, detailMessage);
	}
	
	public EcmascriptRuntimeException(String errorCode, String detailMessage, Throwable cause)
	{
		super(errorCode, detailMessage, cause);
	}	

}

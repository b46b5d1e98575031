/*
 * Checked HTTP error type beneath the web exception base; constructors pass code, message and
 * optional cause straight through.
 */
package com.drabenix.error.web;

import com.drabenix.error.WebException;

public class HttpException extends WebException
{
	public HttpException(String errorCode, String detailMessage)
	{
		super(errorCode, detailMessage);
	}
	
	public HttpException(String errorCode, String detailMessage, Throwable cause)
	{
		super(errorCode, detailMessage, cause);
	}	

}

/*
 * IOException subtype carrying nothing extra; all four constructors just forward message and
 * cause, letting callers catch it separately.
 */
package com.belrora.qahttpd;

import java.io.IOException;

public class HTTPdInvalidRequestHeaderException extends IOException
{
	public HTTPdInvalidRequestHeaderException()
	{
		super();
	}
	
	public HTTPdInvalidRequestHeaderException(String message)
	{
		super(message);
	}
	
	public HTTPdInvalidRequestHeaderException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public HTTPdInvalidRequestHeaderException(Throwable cause)
	{
		super(cause);
	}
}

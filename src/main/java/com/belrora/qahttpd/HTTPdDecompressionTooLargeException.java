/*
 * IOException subtype with no state of its own; its four constructors pass message and cause
 * straight through, so callers can catch it by type.
 */
package com.belrora.qahttpd;

import java.io.IOException;

public class HTTPdDecompressionTooLargeException extends IOException
{
	public HTTPdDecompressionTooLargeException()
	{
		super();
	}
	
	public HTTPdDecompressionTooLargeException(String message)
	{
		super(message);
	}
	
	public HTTPdDecompressionTooLargeException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public HTTPdDecompressionTooLargeException(Throwable cause)
	{
		super(cause);
	}
}

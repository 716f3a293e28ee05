package com.galnemex.tools.http;

/**
 * Unchecked exception for wrong use of the HTTP client, and the error of a request that the
 * client itself ends (for example when it is closed).
 */
public class HTTPClientException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	
	public HTTPClientException(String message)
	{
		super(message);
	}
}

package com.galnemex.tools.http;

/**
 * The content (body) of an HTTP request.
 */
public class HTTPRequestContent
{
	private final byte[] content;
	
	
	public HTTPRequestContent(byte[] content)
	{
		this.content = content;
	}
	
	byte[] getContent()
	{
		return content;
	}
}

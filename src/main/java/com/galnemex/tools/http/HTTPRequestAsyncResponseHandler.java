package com.galnemex.tools.http;

/**
 * Receives the completed response of one request, on a thread of the client. The response is
 * also delivered when the request failed: check getHttpRequest().hasErrorException().
 */
public interface HTTPRequestAsyncResponseHandler
{
	void handleAsyncEvent(HTTPResponse httpResponse);
}

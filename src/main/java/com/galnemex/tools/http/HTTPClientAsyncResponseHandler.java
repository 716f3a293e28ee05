package com.galnemex.tools.http;

/**
 * Receives the completed response of every request that has no handler of its own, on a thread
 * of the client. The response is also delivered when the request failed: check
 * getHttpRequest().hasErrorException().
 */
public interface HTTPClientAsyncResponseHandler
{
	void handleAsyncEvent(HTTPResponse httpResponse);
}

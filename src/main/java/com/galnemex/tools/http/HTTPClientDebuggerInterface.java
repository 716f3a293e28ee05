package com.galnemex.tools.http;

/**
 * Asked by a processing thread before it sends a request. Returning true suspends that thread
 * until HTTPClient.resumeSuspendedHTTPRequest(request id) is called; that call returns false
 * while the thread has not yet reached its suspended state, so a debugger may retry it.
 */
public interface HTTPClientDebuggerInterface
{
	boolean suspendHTTPRequest(HTTPRequest httpRequest);
}

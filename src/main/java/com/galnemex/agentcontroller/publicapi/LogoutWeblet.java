/*
 * Ends the caller's authenticated session, if the request carries one, by removing it from the
 * server context and marking the response header to force its deletion. It then always answers
 * with a 302 redirect to the root path.
 */
package com.galnemex.agentcontroller.publicapi;

import com.belrora.qahttpd.HTTPdAuthenticatedSession;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;

public class LogoutWeblet implements HTTPdWebletInterface
{

	@Override
	public String[] getAllowedHTTPRequestMethods()
	{
		return new String[] {"GET"};
	}

	@Override
	public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException
	{
		HTTPdAuthenticatedSession authenticatedSession = req.getRequestHeader().getAuthenticatedSession();

		// Without a session nothing is removed, but the redirect still follows.
		if (authenticatedSession != null) 
		{
			httpdContext.removeAuthenticatedSession(req.getRequestHeader().getAuthenticatedSession());
			res.getResponseHeader().setForceDeleteAuthenticatedSession();
		}
		
		// always redirect to index page
		res.setStatusCode(302);
		res.getResponseHeader().addHeaderField("Location", "/");
	}
	
}

/*
 * Handles a POST with a JSON body by comparing its authTokenValue field to the token held by the
 * ServerContext. On a match it creates and registers an authenticated session for the request and
 * returns the JSON response with no error set. On a mismatch it reports a failed authentication
 * attempt and returns the response with authTokenValueError set. A wrong content type or an
 * unreadable body ends with status 400 and no body.
 */
package com.galnemex.agentcontroller.publicapi;

import com.belrora.qahttpd.HTTPdAuthenticatedSession;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.agentcontroller.apilib.JsonApiResponse;
import com.galnemex.agentcontroller.internal.ServerContext;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AuthenticateBrowserWeblet implements HTTPdWebletInterface
{

	@Override
	public String[] getAllowedHTTPRequestMethods()
	{
		return new String[] {"POST"};
	}

	@Override
	public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException
	{
		HTTPdLogAdapterInterface log = httpdContext.getLogAdapter();
		
		// report the anonymous form submit of the remote address
		httpdContext.reportAnonymousFormSubmit(req.getRemoteAddress());
		
		// The ServerContext must already be stored under this key, since it is first used at the
		// token comparison.
		ServerContext serverContext = (ServerContext)httpdContext.getHashMap().getObject("ServerContext");
		
		// The match is exact apart from case, so a header such as application/json; charset=utf-8
		// is rejected.
		if (!req.getContentType().equalsIgnoreCase("application/json"))
		{
			// only JSON formatted data
			log.message(HTTPdLogAdapterInterface.LOG_WARN, "Wrong content type received in " + getClass().getSimpleName());
			res.setStatusCode(400); // bad request
			return;
		}
		
		// parse JSON parameters
		String inputAuthTokenValue = "";
		try
		{
			// A body that is not a JSON object, such as an array, throws here and ends in the
			// catch below; a missing field yields an empty string.
			JsonObject inputObject = Json.parse(new String(req.getContent(), StandardCharsets.UTF_8)).asObject();
			inputAuthTokenValue = inputObject.getString("authTokenValue", "");
		}
		catch (Exception ex)
		{
			// something went wrong in the input
			log.message(HTTPdLogAdapterInterface.LOG_WARN, "No JSON data received in " + getClass().getSimpleName());
			res.setStatusCode(400); // bad request
			return;
		}

		res.setContentType("application/json");
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[] {"authTokenValueError"});
		
		// Exact, case-sensitive string comparison against the server's token.
		if (inputAuthTokenValue.compareTo(serverContext.getAuthTokenValue()) != 0)
		{
			String sessionStateLogEntry = "";
			
			// log failed authentication
			httpdContext.reportFailedAuthenticationAttempt(req.getRemoteAddress(), sessionStateLogEntry); 
	
			// return JSON error message
			jsonApiResponse.setErrorFieldError("authTokenValueError");
			res.print(jsonApiResponse.toJson().toString());
			return;
		}
		
		HTTPdAuthenticatedSession authenticatedSession = httpdContext.createNewAuthenticatedSession(req);
		httpdContext.addNewAuthenticatedSession(authenticatedSession, req);
		
		res.print(jsonApiResponse.toJson().toString());
	}
	
}

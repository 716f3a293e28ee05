package com.galnemex.agentcontroller.internal;

import com.belrora.qahttpd.HTTPdAbstractRequestFilter;
import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.QAHTTPdContext;

/**
 * Redirects requests under the restricted path prefixes to configurationArgs[0] when the session
 * is not authenticated. It does nothing while auth tokens are disabled.
 */
public class AccessFilter extends HTTPdAbstractRequestFilter
{
	// If an access filter aborts the request, the request is never
	// processed. An HTTP response status code is used to indicate
	// why the request could not be performed.
	// The configurationArgs of the filter are used to specify this
	// filter-specific configuration:
	// configurationArgs[0] = RedirectURL 		Redirect location

	
	// Path prefixes that require an authenticated session.
	private static final String[] WEB_BROWSER_RESTRICTED_PATHS_PREFIX =
		{
			"/com/belrora/qahttpd/",
			
			"/com/galnemex/agentcontroller/htdocs/product/",
					
			"/com/galnemex/agentcontroller/browserapi/",
		};
	
	
	@Override
	public void filterRequest(HTTPdConnection connection, HTTPdRequest req, 
		QAHTTPdContext httpdContext, String[] configurationArgs)
	{
		final ServerContext serverContext = (ServerContext)httpdContext.getHashMap().getObject("ServerContext");
		// With auth tokens disabled every path passes, restricted or not.
		if (serverContext.isAuthTokenEnabled() == false)
		{
			return;
		}
		
		if (isWebBrowserRestrictedPath(req.getPath()))
		{
			if (req.getRequestHeader().hasAuthenticatedSession() == false)
			{
				// Abort this HTTP request since it is to restricted content
				// and the session is not authenticated: redirect instead.

				final HTTPdResponse abortResponse = new HTTPdResponse(req, connection, httpdContext);
				// 307 tells the client to repeat the request at the new location with the same
				// method.
				abortResponse.setStatusCode(307);
				abortResponse.getResponseHeader().addHeaderField("Location", configurationArgs[0]);
				setAbortRequest(abortResponse);
				return;
			}
		}
	}
		
	
	private static boolean isWebBrowserRestrictedPath(final String requestPath)
	{
		for (String restrictedPathPrefix : WEB_BROWSER_RESTRICTED_PATHS_PREFIX)
		{
			// Plain case-sensitive prefix match, so "/com/galnemex/agentcontroller/browserapi/x"
			// matches but "/com/galnemex/agentcontroller/browserapi" without the trailing slash does
			// not.
			if (requestPath.startsWith(restrictedPathPrefix))
			{
				return (true);
			}
		}
		
		return (false);
	}

}

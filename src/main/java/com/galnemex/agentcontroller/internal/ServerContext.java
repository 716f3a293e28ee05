/*
 * Holds the configuration directory and properties and settles the authentication-token mode once,
 * in the constructor. When tokens are enabled, the value comes from the AuthTokenValue setting if
 * it is non-blank, otherwise from a token file in the internal data directory, otherwise from a
 * newly generated value that is saved to that file. The token file is deleted whenever it is not
 * the source. The HTTP context and memory log adapter are set afterwards by package code and read
 * through getters.
 */
package com.galnemex.agentcontroller.internal;

import com.belrora.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.agentcontroller.product.Lib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class ServerContext
{
	private static final String AUTH_TOKEN_FILE_NAME = "authToken.dat";

	
	private final File agentControllerConfigDirectory;
	private final Properties agentControllerProperties;
	
	private QAHTTPdContext httpdContext = null;
	private HTTPdCircularMemoryLogAdapter circularMemoryLogAdapter = null;
	
	
	private final boolean authTokenEnabled;
	private String authTokenValue = "";
	
	
	public ServerContext(File agentControllerConfigDirectory, Properties agentControllerProperties) 
		throws IOException
	{
		this.agentControllerConfigDirectory = agentControllerConfigDirectory;
		this.agentControllerProperties = agentControllerProperties;
		
		
		// Only the text "true" in any case after trimming enables tokens, e.g. " TRUE " does but
		// "yes" or a missing setting does not.
		String authTokenEnabledStr = agentControllerProperties.getProperty("AuthTokenEnabled", "").trim();
		authTokenEnabled = authTokenEnabledStr.equalsIgnoreCase("true");
		System.out.println("AuthTokenEnabled = " + authTokenEnabled);
		
		
		// Resolving the path also creates the internal data directory, so construction can throw
		// IOException even with tokens disabled.
		final File authTokenFile = new File(InternalDataLib.getInternalDataDirectory(agentControllerProperties).getCanonicalPath()
				+ File.separator + AUTH_TOKEN_FILE_NAME);
		if (authTokenEnabled)
		{
			// The server context gets its authTokenValue from the AuthTokenValue setting
			// if the setting has a non-blank value.
			authTokenValue = agentControllerProperties.getProperty("AuthTokenValue", "").trim();
			
			if (authTokenValue.length() == 0)
			{
				// Use authTokenValue from file if it exists in the internal data directory.
				// This keeps the same authTokenValue across restarts.
				if (authTokenFile.exists())
				{
					final List<String> lines = FileUtils.readLines(authTokenFile, StandardCharsets.UTF_8);
					// Only the first line is used; an empty file throws IndexOutOfBoundsException.
					authTokenValue = lines.get(0);
				}
				else
				{
					// Generate a new authTokenValue and save it on file.
					authTokenValue = Lib.generateRandomString(14);
					FileUtils.writeStringToFile(authTokenFile, authTokenValue, StandardCharsets.UTF_8);
				}
				
				System.out.println("AuthTokenValue = ******** (stored in " + authTokenFile.getPath() + ")");
			}
			else
			{
				// Use authTokenValue from setting and delete any stored token file.
				
				if (authTokenFile.exists())
				{
					// Deleting the file means that if the setting is later blanked, a new token is
					// generated rather than an old stored one reused.
					authTokenFile.delete();
				}
				
				System.out.println("AuthTokenValue = ********");
			}
		}
		else
		{
			if (authTokenFile.exists())
			{
				authTokenFile.delete();
			}
		}
	}
	
	public File getAgentControllerConfigDirectory()
	{
		return (agentControllerConfigDirectory);
	}
	

	public Properties getAgentControllerProperties()
	{
		return (agentControllerProperties);
	}
	
	
	void setHttpdContext(final QAHTTPdContext httpdContext)
	{
		this.httpdContext = httpdContext;
	}
	
	public QAHTTPdContext getHttpdContext()
	{
		return (httpdContext);
	}
	
	
	/**
	 * Dereferences httpdContext, so it throws NullPointerException until setHttpdContext has been
	 * called.
	 */
	public HTTPdLogAdapterInterface getLogAdapter()
	{
		return (httpdContext.getLogAdapter());
	}
	
	
	void setMemoryLogAdapter(HTTPdCircularMemoryLogAdapter circularMemoryLogAdapter)
	{
		this.circularMemoryLogAdapter = circularMemoryLogAdapter;
	}
	
	public HTTPdCircularMemoryLogAdapter getMemoryLogAdapter()
	{
		return this.circularMemoryLogAdapter;
	}

	public boolean isAuthTokenEnabled()
	{
		return (authTokenEnabled);
	}

	/**
	 * Empty when tokens are disabled.
	 */
	public String getAuthTokenValue()
	{
		return (authTokenValue);
	}
}

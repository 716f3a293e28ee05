package com.galnemex.tools.http;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies that servers set (Set-Cookie), per host, and sends them back to the same host.
 * Path, domain, secure and expiry attributes are not evaluated; a cookie with an empty value or
 * Max-Age=0 (or less) is deleted.
 */
public class HTTPCookieHandler
{
	private final HashMap<String, LinkedHashMap<String, String>> hostCookies = new HashMap<String, LinkedHashMap<String, String>>();
	
	
	synchronized void storeCookies(String host, List<String> setCookieValues)
	{
		for (String setCookie : setCookieValues)
		{
			String[] parts = setCookie.split(";");
			int eq = parts[0].indexOf('=');
			if (eq <= 0)
			{
				continue;
			}
			String name = parts[0].substring(0, eq).trim();
			String value = parts[0].substring(eq + 1).trim();
			boolean delete = value.isEmpty();
			for (int i = 1; i < parts.length; i++)
			{
				String attribute = parts[i].trim().toLowerCase();
				if (attribute.startsWith("max-age=") && attribute.substring(8).trim().matches("0|-\\d+"))
				{
					delete = true;
				}
			}
			LinkedHashMap<String, String> cookies = hostCookies.computeIfAbsent(host.toLowerCase(), k -> new LinkedHashMap<String, String>());
			if (delete)
			{
				cookies.remove(name);
			}
			else
			{
				cookies.put(name, value);
			}
		}
	}
	
	/**
	 * Returns the value of the Cookie header field for the host, or null if it has no cookies.
	 */
	synchronized String getCookieHeaderValue(String host)
	{
		LinkedHashMap<String, String> cookies = hostCookies.get(host.toLowerCase());
		if (cookies == null || cookies.isEmpty())
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append("; ");
			}
			sb.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		return sb.toString();
	}
}

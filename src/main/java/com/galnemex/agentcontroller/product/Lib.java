package com.galnemex.agentcontroller.product;

import java.security.SecureRandom;

public class Lib
{
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	
	private static final SecureRandom random = new SecureRandom();
	
	
	private Lib()
	{
	}
	
	
	/**
	 * Random letters and digits, e.g. for the auth token and the queue ids.
	 */
	public static String generateRandomString(int length)
	{
		final StringBuilder sb = new StringBuilder(length);
		for (int x = 0; x < length; x++)
		{
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}
}

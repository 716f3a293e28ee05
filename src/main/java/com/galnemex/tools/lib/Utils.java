package com.galnemex.tools.lib;

import java.util.TimeZone;

/**
 * General helper methods.
 */
public class Utils
{
	private Utils()
	{
	}
	
	/**
	 * The default time zone of this JVM, e.g. "Europe/Zurich (UTC+01:00)".
	 */
	public static String getCurrentTimeZoneAsString()
	{
		final TimeZone timeZone = TimeZone.getDefault();
		final int offsetMinutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
		return timeZone.getID() + " (UTC" + (offsetMinutes < 0 ? "-" : "+") + String.format("%02d:%02d", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60) + ")";
	}
}

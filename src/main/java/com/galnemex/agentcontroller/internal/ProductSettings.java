/*
 * Fixed product identity strings, the pool nickname and file name of the replication database, and
 * a numeric comparison of dotted major.minor.patch versions.
 */
package com.galnemex.agentcontroller.internal;

public class ProductSettings
{
	public final static String	PRODUCT_NAME = "GALNEMEX-Agent-Controller";
	public final static String	PRODUCT_VERSION = "1.0.2";
	public final static String	PRODUCT_RELEASE_DATE = "24 Jan 2026";
	
	// Minimum required product version of GALNEMEX-Measuring-Agent.
	public final static String MIN_REQUIRED_MEASURING_AGENT_PRODUCT_VERSION = "4.5.13";
	
	public final static String	REPLICATION_DB_NICKNAME = "ReplicationDB";
	public final static String REPLICATION_DB_FILENAME = "Replication.db";
	
	
	
	private ProductSettings()
	{
	}
	
	
	public static int compareProductVersion(String versionA, String versionB)
	{
		final String[] partsA = versionA.split("\\.");
		final int majorNumberA = Integer.parseInt(partsA[0]);
		final int minorNumberA = Integer.parseInt(partsA[1]);
		final int patchNumberA = Integer.parseInt(partsA[2]);
		// Packs the three parts into one int, e.g. "1.0.2" becomes 1000002; the order holds only
		// while minor and patch stay below 1000, fewer than three parts throw
		// ArrayIndexOutOfBoundsException and a fourth part is ignored.
		final Integer intA = (majorNumberA * 1000000) + (minorNumberA * 1000) + patchNumberA;

		final String[] partsB = versionB.split("\\.");
		final int majorNumberB = Integer.parseInt(partsB[0]);
		final int minorNumberB = Integer.parseInt(partsB[1]);
		final int patchNumberB = Integer.parseInt(partsB[2]);
		final Integer intB = (majorNumberB * 1000000) + (minorNumberB * 1000) + patchNumberB;

		return (intA.compareTo(intB));
	}
	
	public static boolean isEqualOrNewerProductVersion(String loadedProductVersion, String specificProductVersion)
	{
		int c = compareProductVersion(loadedProductVersion, specificProductVersion);
		// True when the first version is the same as or newer than the second, e.g. "1.0.2"
		// against "1.0.2".
		return (c >= 0);
	}

}

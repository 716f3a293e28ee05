/*
 * Turns the InternalDataDirectory property into a File and creates that directory when it does not
 * exist yet.
 */
package com.galnemex.agentcontroller.internal;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class InternalDataLib
{
	private InternalDataLib()
	{
	}

	
	public static File getInternalDataDirectory(Properties agentControllerProperties) throws IOException
	{
		final File internalDataDirectory = 
				new File(agentControllerProperties.getProperty("InternalDataDirectory", null));
		
		// mkdir creates only the last path element, so a missing parent directory also ends in the
		// IOException.
		if ((internalDataDirectory.exists() == false) && (internalDataDirectory.mkdir() == false))
		{
			throw new IOException("Failed to create directory " + internalDataDirectory.getPath());
		}
		
		return (internalDataDirectory);
	}
	
}

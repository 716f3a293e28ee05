/*
 * Supplies SQLite connections to the server's connection pool: init fixes the connection settings
 * and the JDBC URL from the database file path in configArgs[0] and makes sure the schema exists,
 * then getNewConnection opens a fresh connection with those settings on each call, so init must
 * run first.
 */
package com.galnemex.agentcontroller.internal;

import com.belrora.qahttpd.HTTPdSQLConnectionAdapterInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;

public class SQLiteDBAdapter implements HTTPdSQLConnectionAdapterInterface
{
	
	public static final int CURRENT_PRODUCT_SQLITE_USER_VERSION = 1;
	
	
	private SQLiteConfig sqLiteConfig = null;
	private String jdbcUrl = null;
	
	
	@Override
	public void init(final String nickname, final String[] configArgs, 
			final QAHTTPdContext httpdContext)
	{
		sqLiteConfig = new SQLiteConfig();
		
		sqLiteConfig.setBusyTimeout(30 * 1000);
			// Timeout waiting for a lock = max 30 seconds

		sqLiteConfig.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
		
		sqLiteConfig.setUserVersion(CURRENT_PRODUCT_SQLITE_USER_VERSION);
		
		jdbcUrl = "jdbc:sqlite:" + configArgs[0];
		
		// Create the directory of the database file and the replication table when they are missing
		new File(configArgs[0]).getAbsoluteFile().getParentFile().mkdirs();
		// Resources close in reverse order; a missing schema resource gives a null stream, whose
		// read fails inside the try and is reported by the catch.
		try (Connection connection = getNewConnection(); Statement statement = connection.createStatement();
				InputStream schema = getClass().getResourceAsStream("/com/galnemex/agentcontroller/db/UserMeasuringAgentTable.sql"))
		{
			statement.executeUpdate(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			// Any failure aborts init, with the file path and the cause attached.
			throw new IllegalStateException("Cannot create the database schema in " + configArgs[0], e);
		}
	}

	@Override
	public Connection getNewConnection() throws Exception
	{
		return (DriverManager.getConnection(jdbcUrl, sqLiteConfig.toProperties()));
	}
	
}

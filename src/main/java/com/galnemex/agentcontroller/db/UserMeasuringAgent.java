/*
 * Static helpers for measuring-agent rows: exact-match tests on connectionType, a case-insensitive
 * ordering by agentDescription, database reads and writes, and conversion to and from JSON. Each
 * database method borrows a connection from the pool registered under REPLICATION_DB_NICKNAME,
 * does one piece of work through UserMeasuringAgentTable or one prepared query, and hands the
 * connection back in a finally block, so no connection is held between calls. The list readers
 * sort their results with AgentDescriptionComparator before returning them. fromJsonObject and
 * toJsonObject map the 0/1 flag columns to JSON booleans and back.
 */
package com.galnemex.agentcontroller.db;

import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.agentcontroller.db.autogen.UserMeasuringAgentTable;
import com.galnemex.agentcontroller.internal.ProductSettings;
import com.eclipsesource.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class UserMeasuringAgent
{
	private UserMeasuringAgent()
	{
	}
	
	/**
	 * The two connectionType values the helpers below understand; isInboundConnected and
	 * isOutboundConnected match them exactly, so "Inbound" matches neither.
	 */
	public static final String CONNECTION_TYPE_INBOUND = "inbound";
	public static final String CONNECTION_TYPE_OUTBOUND = "outbound";
	/**
	 * Holds the same two strings, so contains() tells whether a connectionType is one of the known
	 * kinds; fromJsonObject does not consult it.
	 */
	public static final HashSet<String> VALID_CONNECTION_TYPES_SET = 
			new HashSet<>(Arrays.asList(CONNECTION_TYPE_INBOUND, CONNECTION_TYPE_OUTBOUND));
	
	
	/**
	 * compareTo == 0 is a case-sensitive exact match; a null connectionType throws
	 * NullPointerException rather than returning false.
	 */
	public static boolean isInboundConnected(final UserMeasuringAgentTable.Data measuringAgent)
	{
		return (measuringAgent.connectionType.compareTo(CONNECTION_TYPE_INBOUND) == 0); 
	}
	
	public static boolean isOutboundConnected(final UserMeasuringAgentTable.Data measuringAgent)
	{
		return (measuringAgent.connectionType.compareTo(CONNECTION_TYPE_OUTBOUND) == 0); 
	}
	
	
	/**
	 * Orders rows by agentDescription ignoring case, e.g. "alpha" sorts before "Beta", whereas
	 * plain compareTo would put "Beta" first because uppercase letters have lower codes; a null
	 * description throws.
	 */
	public static class AgentDescriptionComparator implements Comparator<UserMeasuringAgentTable.Data>
	{
		@Override
		public int compare(UserMeasuringAgentTable.Data o1, UserMeasuringAgentTable.Data o2)
		{
			return (o1.agentDescription.compareToIgnoreCase(o2.agentDescription));
		}

	}
	
	

	public static UserMeasuringAgentTable.Data getAgentById(QAHTTPdContext httpdContext, long agentId) throws SQLException
	{
		// Starts as null so the finally block can refer to it even when borrowing fails; the same
		// borrow, one table call, return-in-finally pattern repeats in each database method here.
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool(ProductSettings.REPLICATION_DB_NICKNAME);
			final UserMeasuringAgentTable userMeasuringAgentTable = new UserMeasuringAgentTable(sqlConnection);
			
			// The row is returned as the table class produced it; what an unknown agentId yields
			// is decided there.
			final UserMeasuringAgentTable.Data resultRow = userMeasuringAgentTable.selectByAgentId(agentId);
			
			return (resultRow);
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool(ProductSettings.REPLICATION_DB_NICKNAME, sqlConnection);
		}
	}
	
	public static ArrayList<UserMeasuringAgentTable.Data> getAllAgents(QAHTTPdContext httpdContext) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool(ProductSettings.REPLICATION_DB_NICKNAME);
			final UserMeasuringAgentTable userMeasuringAgentTable = new UserMeasuringAgentTable(sqlConnection);
	
			final ArrayList<UserMeasuringAgentTable.Data> resultList = userMeasuringAgentTable.selectAll();
			
			// Sorting happens in memory on the returned list, so the order does not depend on how
			// selectAll orders its rows.
			resultList.sort(new AgentDescriptionComparator());
			
			return (resultList);
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool(ProductSettings.REPLICATION_DB_NICKNAME, sqlConnection);
		}
	}
	
	public static ArrayList<UserMeasuringAgentTable.Data> getAllAgentsOfOwnerUserId(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool(ProductSettings.REPLICATION_DB_NICKNAME);
			final UserMeasuringAgentTable userMeasuringAgentTable = new UserMeasuringAgentTable(sqlConnection);
			
			final ArrayList<UserMeasuringAgentTable.Data> resultList = userMeasuringAgentTable.selectByOwnerUserId(ownerUserId);
			
			resultList.sort(new AgentDescriptionComparator());
			
			return (resultList);
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool(ProductSettings.REPLICATION_DB_NICKNAME, sqlConnection);
		}
	}
	
	public static ArrayList<UserMeasuringAgentTable.Data> getAllOutboundAgentsOfOwnerUserId(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool(ProductSettings.REPLICATION_DB_NICKNAME);
			final UserMeasuringAgentTable userMeasuringAgentTable = new UserMeasuringAgentTable(sqlConnection);
			
			final ArrayList<UserMeasuringAgentTable.Data> resultList = new ArrayList<>();
			// Filtering is done in Java after loading all of the owner's rows; rows whose
			// connectionType is "inbound" or anything other than exactly "outbound" are dropped,
			// and only the remainder is sorted.
			final ArrayList<UserMeasuringAgentTable.Data> resultSet = userMeasuringAgentTable.selectByOwnerUserId(ownerUserId);
			for (UserMeasuringAgentTable.Data data : resultSet)
			{
				if (isOutboundConnected(data))
				{
					resultList.add(data);
				}
			}
			
			resultList.sort(new AgentDescriptionComparator());
			
			return (resultList);
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool(ProductSettings.REPLICATION_DB_NICKNAME, sqlConnection);
		}
	}
	
	public static long getNumOutboundAgentsByUniqueAgentId(QAHTTPdContext httpdContext, String uniqueAgentId, boolean activeAgentsOnly) throws SQLException
	{
		// Counts every row with the given uniqueAgentId whatever its connectionType; the optional
		// clause is a fixed string and the id is bound as a parameter, never concatenated.
		String sqlStatement = "SELECT COUNT(*) FROM UserMeasuringAgentTable WHERE uniqueAgentId = ?";
		if (activeAgentsOnly)
		{
			sqlStatement += " AND agentActive = 1";
		}
		
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool(ProductSettings.REPLICATION_DB_NICKNAME);
			
			PreparedStatement pstmt = null;
			try
			{
				pstmt = sqlConnection.prepareStatement(sqlStatement);

				pstmt.setString(1, uniqueAgentId);
				
				final ResultSet rs = pstmt.executeQuery();
				// COUNT(*) without GROUP BY yields exactly one row, so the result of next() is not
				// checked; with no matches the value read is 0.
				rs.next();
				
				return (rs.getLong(1));
			}
			finally
			{
				// Closing the statement also closes its result set under JDBC; this inner finally
				// runs before the outer one hands the connection back.
				if (pstmt != null)
				{
					pstmt.close();
				}
			}
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool(ProductSettings.REPLICATION_DB_NICKNAME, sqlConnection);
		}
	}
	
	public static void addAgent(QAHTTPdContext httpdContext, 
			UserMeasuringAgentTable.Data userMeasuringAgent) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool(ProductSettings.REPLICATION_DB_NICKNAME);
			final UserMeasuringAgentTable userMeasuringAgentTable = new UserMeasuringAgentTable(sqlConnection);
			
			// No field is checked here before insertData, so the caller must supply a fully filled
			// row, e.g. one built by fromJsonObject.
			userMeasuringAgentTable.insertData(userMeasuringAgent);
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool(ProductSettings.REPLICATION_DB_NICKNAME, sqlConnection);
		}
	}
	
	public static void updateAgent(QAHTTPdContext httpdContext, 
			UserMeasuringAgentTable.Data userMeasuringAgent) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool(ProductSettings.REPLICATION_DB_NICKNAME);
			final UserMeasuringAgentTable userMeasuringAgentTable = new UserMeasuringAgentTable(sqlConnection);
			
			userMeasuringAgentTable.updateData(userMeasuringAgent);
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool(ProductSettings.REPLICATION_DB_NICKNAME, sqlConnection);
		}
	}
	
	public static void deleteAgent(QAHTTPdContext httpdContext, long agentId) throws SQLException
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = httpdContext.getSQLConnectionFromPool(ProductSettings.REPLICATION_DB_NICKNAME);
			final UserMeasuringAgentTable userMeasuringAgentTable = new UserMeasuringAgentTable(sqlConnection);
			
			userMeasuringAgentTable.deleteData(agentId);
		}
		finally
		{
			httpdContext.returnSQLConnectionToPool(ProductSettings.REPLICATION_DB_NICKNAME, sqlConnection);
		}
	}

	

	public static UserMeasuringAgentTable.Data fromJsonObject(JsonObject o)
	{
		// Missing JSON fields are filled with default values.
		final UserMeasuringAgentTable userMeasuringAgentTable = new UserMeasuringAgentTable(null);
		final UserMeasuringAgentTable.Data data = userMeasuringAgentTable.getNewDataInstance();
		data.agentId = o.getLong("agentId", -1);
		// JSON booleans become 1L or 0L in the row; a missing or false flag gives 0L.
		if (o.getBoolean("createdBySystem", false))
		{
			data.createdBySystem = 1L;
		}
		else
		{
			data.createdBySystem = 0L;
		}
		// Ids and the port default to -1 when absent, strings to the empty string.
		data.ownerUserId = o.getLong("ownerUserId", -1);
		if (o.getBoolean("agentActive", false))
		{
			data.agentActive = 1L;
		}
		else
		{
			data.agentActive = 0L;
		}
		data.agentDescription = o.getString("agentDescription", "");
		data.agentHost = o.getString("agentHost", "");
		
		data.agentPort = o.getLong("agentPort", -1);
		
		data.authToken = o.getString("authToken", "");
		
		data.sharedMeasuringAgentTemplateId = o.getLong("sharedMeasuringAgentTemplateId", -1);
		
		if (o.getBoolean("isLaunchedByCloudCredits", false))
		{
			data.isLaunchedByCloudCredits = 1L;
		}
		else
		{
			data.isLaunchedByCloudCredits = 0L;
		}
		
		// An absent connectionType becomes "inbound"; a present value is stored as given, even one
		// not in VALID_CONNECTION_TYPES_SET.
		data.connectionType = o.getString("connectionType", CONNECTION_TYPE_INBOUND);
		
		data.uniqueAgentId = o.getString("uniqueAgentId", "");
		
		return (data);
	}
	
	public static JsonObject toJsonObject(UserMeasuringAgentTable.Data measuringAgent)
	{
		return (toJsonObject(measuringAgent, true));
	}
	
	
	/**
	 * Flags are written as true only when the stored value is exactly 1, so a stored 2 reads back
	 * through fromJsonObject as 0; with includeAuthToken false the key is omitted and a round trip
	 * yields an empty authToken.
	 */
	public static JsonObject toJsonObject(
		UserMeasuringAgentTable.Data measuringAgent, 
		boolean includeAuthToken)
	{
		JsonObject o = new JsonObject();
		
		o.add("agentId", measuringAgent.agentId);
		o.add("createdBySystem", (measuringAgent.createdBySystem == 1));
		o.add("ownerUserId", measuringAgent.ownerUserId);
		o.add("agentActive", (measuringAgent.agentActive == 1));
		o.add("agentDescription", measuringAgent.agentDescription);
		o.add("agentHost", measuringAgent.agentHost);
		o.add("agentPort", measuringAgent.agentPort);
		
		if (includeAuthToken)
		{
			o.add("authToken", measuringAgent.authToken);
		}
		
		o.add("sharedMeasuringAgentTemplateId", measuringAgent.sharedMeasuringAgentTemplateId);
		o.add("isLaunchedByCloudCredits", (measuringAgent.isLaunchedByCloudCredits == 1));
		o.add("connectionType", measuringAgent.connectionType);
		o.add("uniqueAgentId", measuringAgent.uniqueAgentId);

		return (o);
	}
	
}

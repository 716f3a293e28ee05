/*
 * Maps one database table of measuring-agent rows to Java objects. Data carries the twelve columns
 * of one row. Each method that runs SQL prepares a fresh PreparedStatement on the single
 * Connection given to the constructor, binds its parameters, executes it and closes it in a
 * finally block. Queries that return whole rows pass their ResultSet to getResultSetData, which
 * copies columns into Data objects by column name and then replaces nulls with -1 or the empty
 * string. No commit or rollback is issued anywhere, so transaction boundaries belong to whoever
 * owns the connection.
 */
package com.galnemex.agentcontroller.db.autogen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class UserMeasuringAgentTable
{
   /**
    * Set once in the constructor and used by every SQL method for the object's whole lifetime. The
    * class never closes it, so the caller who supplied it stays responsible for closing it and for
    * its auto-commit and isolation settings.
    */
   private Connection  sqlConnection;

   // -------------------------------------------------------------------------------------------------------------
   // Constructor
   // -------------------------------------------------------------------------------------------------------------
   public
   UserMeasuringAgentTable(Connection pSqlConnection)
   {
      // Nothing is checked here. A null connection only shows up as a NullPointerException on the
      // first prepareStatement call, not at construction.
      sqlConnection = pSqlConnection;
   }

   // ------------------------------------------------------------
   // Get sql connection
   // ------------------------------------------------------------
   public Connection
   getSQLConnection()
   {
      // Returns the shared connection itself, not a copy of its settings. Anything a caller does
      // to it, such as closing it or switching auto-commit off, affects every later call on this
      // object.
      return sqlConnection;
   }


   // ------------------------------------------------------------
   // Data structure
   // ------------------------------------------------------------
   public class Data
   {
      /**
       * Non-static inner class, so each instance needs an enclosing UserMeasuringAgentTable; code
       * outside gets one through getNewDataInstance. Every field starts at the sentinel -1 or the
       * empty string. A Data inserted unchanged therefore writes those sentinels into the row
       * rather than SQL NULL.
       */
      public Long                      agentId = -1L;
      /**
       * The numeric fields are boxed Longs, so they can hold null. insertData and updateData unbox
       * them for setLong, and a null field there throws NullPointerException before any SQL runs.
       */
      public Long                      createdBySystem = -1L;
      public Long                      ownerUserId = -1L;
      public Long                      agentActive = -1L;
      /**
       * The String fields are the ones that can come back null from the database, because
       * getString yields null for SQL NULL. nullToDefaultValues turns those nulls into the empty
       * string.
       */
      public String                    agentDescription = "";
      public String                    agentHost = "";
      public Long                      agentPort = -1L;
      public String                    authToken = "";
      public Long                      sharedMeasuringAgentTemplateId = -1L;
      public Long                      isLaunchedByCloudCredits = -1L;
      public String                    connectionType = "";
      public String                    uniqueAgentId = "";

      // ----------------------------------------------------------------------------------------------
      // toString()
      // ----------------------------------------------------------------------------------------------
      @Override
      public String toString()
      {
         // Joins all twelve fields with '|' in the same order as the column lists, with no
         // escaping, so a '|' inside a string field cannot be told apart from a separator. A null
         // field prints as the text null. Example: a fresh Data prints as
         // -1|-1|-1|-1|||-1||-1|-1||. The authToken text is included as it is stored.
         return (""+agentId+"|"+createdBySystem+"|"+ownerUserId+"|"+agentActive
               +"|"+agentDescription+"|"+agentHost+"|"+agentPort+"|"+authToken
               +"|"+sharedMeasuringAgentTemplateId+"|"+isLaunchedByCloudCredits+"|"+connectionType
               +"|"+uniqueAgentId);   
      }      

      // ----------------------------------------------------------------------------------------------
      // nullToDefaultValues() 
      // ----------------------------------------------------------------------------------------------
      public void
      nullToDefaultValues()
      {
         // Puts back, field by field, the same sentinels the field initialisers use: -1 for each
         // Long and the empty string for each String. Values that are not null are left alone.
         // getResultSetData calls it on every row. Calling it on a hand-built Data before
         // insertData or updateData prevents a null Long from failing when it is unboxed.
         if (agentId == null) agentId = -1L;
         if (createdBySystem == null) createdBySystem = -1L;
         if (ownerUserId == null) ownerUserId = -1L;
         if (agentActive == null) agentActive = -1L;
         // For rows built by getResultSetData, only these String branches can see a real null. The
         // Long fields there are filled from getLong, which returns the primitive 0 for SQL NULL,
         // and boxing 0 never produces null.
         if (agentDescription == null) agentDescription = "";
         if (agentHost == null) agentHost = "";
         if (agentPort == null) agentPort = -1L;
         if (authToken == null) authToken = "";
         if (sharedMeasuringAgentTemplateId == null) sharedMeasuringAgentTemplateId = -1L;
         if (isLaunchedByCloudCredits == null) isLaunchedByCloudCredits = -1L;
         if (connectionType == null) connectionType = "";
         if (uniqueAgentId == null) uniqueAgentId = "";
      }
   }

   // ----------------------------------------------------------------------------------------------
   // Get new data object instance 
   // ----------------------------------------------------------------------------------------------
   public Data
   getNewDataInstance()
   {
      // Needed because Data is an inner class; without it, outside code would have to write
      // table.new Data(). The returned object is tied to no row until it is passed to insertData
      // or updateData.
      return (new Data());
   }

   /**
    * The order of the column list fixes the parameter indexes 1 to 12 bound in insertData. Adding
    * or reordering a column here means renumbering every setLong and setString call there to
    * match.
    */
   public static final String SQL_INSERT = 
         "INSERT INTO UserMeasuringAgentTable (agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for insert. Inserts row into table 
   // ----------------------------------------------------------------------------------------------
   public void
   insertData(Data data)
         throws SQLException
   {
      // pstmt starts as null so the finally block can tell whether prepareStatement itself failed,
      // and then skip the close. Every SQL method below uses the same pattern.
      PreparedStatement   pstmt = null;

      try
      {
         // agentId is bound from the Data object rather than generated by this code, so the caller
         // chooses the key. What a key that already exists leads to is decided by the table
         // itself.
         pstmt = sqlConnection.prepareStatement(SQL_INSERT);
         // setLong takes a primitive long, so each Long field is unboxed here. A null field throws
         // NullPointerException before executeUpdate runs; calling nullToDefaultValues first
         // avoids that.
         pstmt.setLong(1,data.agentId);
         pstmt.setLong(2,data.createdBySystem);
         pstmt.setLong(3,data.ownerUserId);
         pstmt.setLong(4,data.agentActive);
         pstmt.setString(5,data.agentDescription);
         pstmt.setString(6,data.agentHost);
         pstmt.setLong(7,data.agentPort);
         pstmt.setString(8,data.authToken);
         pstmt.setLong(9,data.sharedMeasuringAgentTemplateId);
         pstmt.setLong(10,data.isLaunchedByCloudCredits);
         pstmt.setString(11,data.connectionType);
         pstmt.setString(12,data.uniqueAgentId);

         // The affected-row count returned by executeUpdate is discarded. The caller learns of a
         // failure only through an SQLException.
         pstmt.executeUpdate();
      }
      finally
      {
         // Closing in finally releases the statement on both success and failure, while an
         // exception from executeUpdate still reaches the caller. If close itself throws, Java
         // lets that exception replace the earlier one.
         if (pstmt != null)
            pstmt.close();
      }
   }

   /**
    * Removes every row whose agentId equals the parameter. Finding no match is not an error for a
    * DELETE.
    */
   public static final String SQL_DELETE = 
         "DELETE FROM UserMeasuringAgentTable WHERE agentId = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for delete by TABLE KEY. Deletes row from table by its key 
   // ----------------------------------------------------------------------------------------------
   public void
   deleteData(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_DELETE);
         // Unboxing agentId means deleteData(null) throws NullPointerException instead of deleting
         // anything.
         pstmt.setLong(1,agentId);

         // The row count is ignored, so deleting an agentId that is not in the table completes
         // without any signal. Example: deleteData(42L) on a table with no agentId 42 returns
         // normally and changes nothing.
         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   /**
    * Has no ORDER BY, so the order of rows in the returned list is whatever order the database
    * delivers them in.
    */
   public static final String SQL_SELECT = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select all the data in table
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectAll()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         // Reads the entire table into one in-memory list in a single call, with no paging.
         pstmt = sqlConnection.prepareStatement(SQL_SELECT);
         ResultSet rs = pstmt.executeQuery();

         // getResultSetData must run inside the try block. The finally block closes the statement,
         // and closing a JDBC Statement also closes its ResultSet, so reading afterwards would
         // fail. The return value is fully computed before finally runs.
         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_BY_AGENTID = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE agentId = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by TABLE KEY. 
   // Selects data by its key or returns null if it does not exist
   // ----------------------------------------------------------------------------------------------
   public Data
   selectByAgentId(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_AGENTID);
         // Unboxes agentId, so selectByAgentId(null) throws NullPointerException rather than
         // returning null.
         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         ArrayList<Data> aList = getResultSetData(rs);
         // An empty list means no match and turns into null. If several rows share the agentId,
         // only the first one the database returns is kept. Example: with no row for agentId 42
         // the list size is 0, so the method returns null; with one row it returns that row's
         // Data.
         if (aList.size() == 0)
            return null;
         else
            return aList.get(0);
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   /**
    * Equality comparison: rows whose createdBySystem is SQL NULL never match, even when the
    * argument is -1. The -1 default exists only in the Java objects built from those rows, not in
    * the table.
    */
   public static final String SQL_SELECT_BY_CREATEDBYSYSTEM = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE createdBySystem = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by createdBySystem 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectByCreatedBySystem(Long createdBySystem)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_CREATEDBYSYSTEM);

         pstmt.setLong(1,createdBySystem);

         ResultSet rs = pstmt.executeQuery();

         // The list comes straight from getResultSetData. It is empty rather than null when
         // nothing matches, so callers can iterate over it without a null check.
         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_BY_OWNERUSERID = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE ownerUserId = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by ownerUserId 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectByOwnerUserId(Long ownerUserId)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_OWNERUSERID);

         // ownerUserId is unboxed for setLong, so a null owner throws NullPointerException instead
         // of searching for rows with a NULL owner.
         pstmt.setLong(1,ownerUserId);

         ResultSet rs = pstmt.executeQuery();

         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   /**
    * The value is compared exactly as passed. This class gives no meaning to particular
    * agentActive values, so any long the caller supplies is used verbatim in the filter.
    */
   public static final String SQL_SELECT_BY_AGENTACTIVE = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE agentActive = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by agentActive 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectByAgentActive(Long agentActive)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_AGENTACTIVE);

         pstmt.setLong(1,agentActive);

         ResultSet rs = pstmt.executeQuery();

         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_BY_AGENTDESCRIPTION = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE agentDescription = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by agentDescription 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectByAgentDescription(String agentDescription)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_AGENTDESCRIPTION);

         // The description is bound as a parameter value, so quotes or SQL keywords inside it are
         // matched as plain text rather than read as SQL. Whether the comparison ignores case is
         // decided by the database's collation, not here.
         pstmt.setString(1,agentDescription);

         ResultSet rs = pstmt.executeQuery();

         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_BY_AGENTHOST = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE agentHost = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by agentHost 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectByAgentHost(String agentHost)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_AGENTHOST);

         // This is an '=' comparison, not LIKE, so characters such as % or _ in agentHost are
         // matched literally and act as no wildcard.
         pstmt.setString(1,agentHost);

         ResultSet rs = pstmt.executeQuery();

         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_BY_AGENTPORT = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE agentPort = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by agentPort 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectByAgentPort(Long agentPort)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_AGENTPORT);

         // Can return several rows. Example: selectByAgentPort(8080L) returns one Data for each
         // row whose agentPort equals 8080, in database order.
         pstmt.setLong(1,agentPort);

         ResultSet rs = pstmt.executeQuery();

         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_BY_AUTHTOKEN = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE authToken = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by authToken 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectByAuthToken(String authToken)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_AUTHTOKEN);

         // Passing the empty string matches only rows whose authToken is stored as an empty
         // string. Rows where the column is SQL NULL are not matched by '=', even though they read
         // back as the empty string.
         pstmt.setString(1,authToken);

         ResultSet rs = pstmt.executeQuery();

         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_BY_SHAREDMEASURINGAGENTTEMPLATEID = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE sharedMeasuringAgentTemplateId = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by sharedMeasuringAgentTemplateId 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectBySharedMeasuringAgentTemplateId(Long sharedMeasuringAgentTemplateId)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_SHAREDMEASURINGAGENTTEMPLATEID);

         // Unboxes the argument like the other Long filters. The full twelve-column row is
         // fetched, so every field of each returned Data is filled.
         pstmt.setLong(1,sharedMeasuringAgentTemplateId);

         ResultSet rs = pstmt.executeQuery();

         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_BY_ISLAUNCHEDBYCLOUDCREDITS = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE isLaunchedByCloudCredits = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by isLaunchedByCloudCredits 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectByIsLaunchedByCloudCredits(Long isLaunchedByCloudCredits)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_ISLAUNCHEDBYCLOUDCREDITS);

         // Any long is accepted as the filter value. Only rows that compare equal in the database
         // are returned, and a value no row holds gives an empty list.
         pstmt.setLong(1,isLaunchedByCloudCredits);

         ResultSet rs = pstmt.executeQuery();

         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_BY_CONNECTIONTYPE = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE connectionType = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by connectionType 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectByConnectionType(String connectionType)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_CONNECTIONTYPE);

         // Bound with setString, so the connectionType text reaches the database unchanged. No
         // trimming or normalising is done before the comparison.
         pstmt.setString(1,connectionType);

         ResultSet rs = pstmt.executeQuery();

         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_BY_UNIQUEAGENTID = 
         "SELECT agentId,createdBySystem,ownerUserId,agentActive,agentDescription,agentHost,agentPort,authToken,sharedMeasuringAgentTemplateId,isLaunchedByCloudCredits,connectionType,uniqueAgentId FROM UserMeasuringAgentTable WHERE uniqueAgentId = ?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select by uniqueAgentId 
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   selectByUniqueAgentId(String uniqueAgentId)
         throws SQLException
   {
      ArrayList<Data> aList = new ArrayList<Data>();

      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_BY_UNIQUEAGENTID);

         // Returns a list rather than a single object. If more than one row holds this
         // uniqueAgentId, all of them are returned, in database order.
         pstmt.setString(1,uniqueAgentId);

         ResultSet rs = pstmt.executeQuery();

         return (getResultSetData(rs));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   /**
    * Fetches one column for one key instead of all twelve, and returns the bare value rather than
    * a Data object.
    */
   public static final String SQL_SELECT_CREATEDBYSYSTEM = 
         "SELECT createdBySystem FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select createdBySystem by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public Long
   selectCreatedBySystem(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_CREATEDBYSYSTEM);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         // The boolean from rs.next() is discarded, so these single-value getters assume the
         // agentId exists. With no row, the cursor is past the end before the read, and what that
         // read does is left to the driver.
         rs.next();
         // rs.getLong returns a primitive, which is boxed to pick the Long overload of
         // nullToDefaultValue. Because the argument is never null, a NULL column comes back as 0,
         // not -1.
         return (nullToDefaultValue(rs.getLong("createdBySystem"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_OWNERUSERID = 
         "SELECT ownerUserId FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select ownerUserId by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public Long
   selectOwnerUserId(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_OWNERUSERID);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         rs.next();
         // Example: for a row with ownerUserId 12 this returns 12L. If two rows share the agentId,
         // only the value from the first row delivered is seen.
         return (nullToDefaultValue(rs.getLong("ownerUserId"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_AGENTACTIVE = 
         "SELECT agentActive FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select agentActive by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public Long
   selectAgentActive(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_AGENTACTIVE);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         rs.next();
         // Reads the value by column label, so SQL_SELECT_AGENTACTIVE must keep agentActive
         // unaliased; renaming it there breaks this lookup.
         return (nullToDefaultValue(rs.getLong("agentActive"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_AGENTDESCRIPTION = 
         "SELECT agentDescription FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select agentDescription by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public String
   selectAgentDescription(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_AGENTDESCRIPTION);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         rs.next();
         // getString yields null for SQL NULL, and the String overload of nullToDefaultValue maps
         // that to the empty string. Callers therefore cannot tell a NULL description from an
         // empty one.
         return (nullToDefaultValue(rs.getString("agentDescription"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_AGENTHOST = 
         "SELECT agentHost FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select agentHost by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public String
   selectAgentHost(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_AGENTHOST);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         rs.next();
         // The value is copied out before finally closes the statement and its ResultSet, so the
         // returned String stays usable after the method ends.
         return (nullToDefaultValue(rs.getString("agentHost"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_AGENTPORT = 
         "SELECT agentPort FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select agentPort by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public Long
   selectAgentPort(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_AGENTPORT);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         rs.next();
         // Example: a stored port of 8080 returns 8080L, while a NULL port returns 0L from getLong
         // rather than the -1 sentinel.
         return (nullToDefaultValue(rs.getLong("agentPort"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_AUTHTOKEN = 
         "SELECT authToken FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select authToken by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public String
   selectAuthToken(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_AUTHTOKEN);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         rs.next();
         // Returns the stored token text unchanged. The empty string covers both an empty column
         // and a NULL one.
         return (nullToDefaultValue(rs.getString("authToken"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_SHAREDMEASURINGAGENTTEMPLATEID = 
         "SELECT sharedMeasuringAgentTemplateId FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select sharedMeasuringAgentTemplateId by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public Long
   selectSharedMeasuringAgentTemplateId(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_SHAREDMEASURINGAGENTTEMPLATEID);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         rs.next();
         // Example: a row with sharedMeasuringAgentTemplateId 3 yields 3L. Only the first row is
         // read even if the key matches more than one.
         return (nullToDefaultValue(rs.getLong("sharedMeasuringAgentTemplateId"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_ISLAUNCHEDBYCLOUDCREDITS = 
         "SELECT isLaunchedByCloudCredits FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select isLaunchedByCloudCredits by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public Long
   selectIsLaunchedByCloudCredits(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_ISLAUNCHEDBYCLOUDCREDITS);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         rs.next();
         // Returns the raw stored number. This class applies no interpretation of
         // isLaunchedByCloudCredits values beyond the NULL-to-0 behaviour of getLong.
         return (nullToDefaultValue(rs.getLong("isLaunchedByCloudCredits"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_CONNECTIONTYPE = 
         "SELECT connectionType FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select connectionType by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public String
   selectConnectionType(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_CONNECTIONTYPE);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         rs.next();
         // Same read pattern as the other String getters: a NULL column becomes the empty string
         // through nullToDefaultValue.
         return (nullToDefaultValue(rs.getString("connectionType"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_SELECT_UNIQUEAGENTID = 
         "SELECT uniqueAgentId FROM UserMeasuringAgentTable WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for select uniqueAgentId by TABLE KEY 
   // ----------------------------------------------------------------------------------------------
   public String
   selectUniqueAgentId(Long agentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_SELECT_UNIQUEAGENTID);

         pstmt.setLong(1,agentId);

         ResultSet rs = pstmt.executeQuery();
         rs.next();
         // Looks the row up by agentId and returns its uniqueAgentId. The reverse lookup is
         // selectByUniqueAgentId, which returns a list.
         return (nullToDefaultValue(rs.getString("uniqueAgentId"))); 
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   /**
    * agentId appears only in the WHERE clause, so this statement rewrites the other eleven columns
    * and always leaves the row's key unchanged.
    */
   public static final String SQL_UPDATE = 
         "UPDATE UserMeasuringAgentTable SET createdBySystem=?,ownerUserId=?,agentActive=?,agentDescription=?,agentHost=?,agentPort=?,authToken=?,sharedMeasuringAgentTemplateId=?,isLaunchedByCloudCredits=?,connectionType=?,uniqueAgentId=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates all fields in the data object except its 
   // TABLE KEY
   // ----------------------------------------------------------------------------------------------
   public void
   updateData(Data data)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE);
         // The indexes follow SQL_UPDATE: the eleven SET columns take 1 to 11 in order, and
         // agentId takes 12. Reordering that string without renumbering here would write values
         // into the wrong columns.
         pstmt.setLong(1,data.createdBySystem);
         pstmt.setLong(2,data.ownerUserId);
         pstmt.setLong(3,data.agentActive);
         pstmt.setString(4,data.agentDescription);
         pstmt.setString(5,data.agentHost);
         pstmt.setLong(6,data.agentPort);
         pstmt.setString(7,data.authToken);
         pstmt.setLong(8,data.sharedMeasuringAgentTemplateId);
         pstmt.setLong(9,data.isLaunchedByCloudCredits);
         pstmt.setString(10,data.connectionType);
         pstmt.setString(11,data.uniqueAgentId);

         // The key is bound last to fill the single placeholder in the WHERE clause. If no row has
         // this agentId, nothing changes and no error is raised.
         pstmt.setLong(12,data.agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_CREATEDBYSYSTEM = 
         "UPDATE UserMeasuringAgentTable SET createdBySystem=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates createdBySystem field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateCreatedBySystem(Long agentId, Long createdBySystem)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_CREATEDBYSYSTEM);
         // The value goes to index 1 and agentId to index 2, the reverse of the method's argument
         // order, because the SET placeholder comes before the WHERE placeholder in the SQL.
         pstmt.setLong(1,createdBySystem);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_OWNERUSERID = 
         "UPDATE UserMeasuringAgentTable SET ownerUserId=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates ownerUserId field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateOwnerUserId(Long agentId, Long ownerUserId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_OWNERUSERID);
         // Example: updateOwnerUserId(5L, 12L) runs SET ownerUserId=12 WHERE agentId=5. If agentId
         // 5 is absent, no row changes and the method still returns normally.
         pstmt.setLong(1,ownerUserId);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_AGENTACTIVE = 
         "UPDATE UserMeasuringAgentTable SET agentActive=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates agentActive field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateAgentActive(Long agentId, Long agentActive)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_AGENTACTIVE);
         // Both arguments are unboxed, so a null for either one throws NullPointerException before
         // the statement executes.
         pstmt.setLong(1,agentActive);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_AGENTDESCRIPTION = 
         "UPDATE UserMeasuringAgentTable SET agentDescription=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates agentDescription field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateAgentDescription(Long agentId, String agentDescription)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_AGENTDESCRIPTION);
         // The text is stored as given. No trimming or length check happens here, so any limit on
         // the column is enforced by the database.
         pstmt.setString(1,agentDescription);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_AGENTHOST = 
         "UPDATE UserMeasuringAgentTable SET agentHost=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates agentHost field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateAgentHost(Long agentId, String agentHost)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_AGENTHOST);
         // Updates only agentHost. The other columns of the row keep their stored values, unlike
         // updateData, which rewrites all eleven non-key columns.
         pstmt.setString(1,agentHost);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_AGENTPORT = 
         "UPDATE UserMeasuringAgentTable SET agentPort=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates agentPort field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateAgentPort(Long agentId, Long agentPort)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_AGENTPORT);
         // Accepts any long, including -1 or other negative values. No range check is made before
         // the value is written.
         pstmt.setLong(1,agentPort);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_AUTHTOKEN = 
         "UPDATE UserMeasuringAgentTable SET authToken=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates authToken field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateAuthToken(Long agentId, String authToken)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_AUTHTOKEN);
         // Replaces the stored token with a single UPDATE. When other sessions see the new value
         // depends on the connection's auto-commit and transaction settings.
         pstmt.setString(1,authToken);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_SHAREDMEASURINGAGENTTEMPLATEID = 
         "UPDATE UserMeasuringAgentTable SET sharedMeasuringAgentTemplateId=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates sharedMeasuringAgentTemplateId field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateSharedMeasuringAgentTemplateId(Long agentId, Long sharedMeasuringAgentTemplateId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_SHAREDMEASURINGAGENTTEMPLATEID);
         // Writes only the template reference column. Nothing here checks that the value refers to
         // an existing row elsewhere.
         pstmt.setLong(1,sharedMeasuringAgentTemplateId);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_ISLAUNCHEDBYCLOUDCREDITS = 
         "UPDATE UserMeasuringAgentTable SET isLaunchedByCloudCredits=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates isLaunchedByCloudCredits field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateIsLaunchedByCloudCredits(Long agentId, Long isLaunchedByCloudCredits)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_ISLAUNCHEDBYCLOUDCREDITS);
         // Example: updateIsLaunchedByCloudCredits(7L, 1L) sets that column to 1 for agentId 7,
         // and to nothing at all if no such row exists.
         pstmt.setLong(1,isLaunchedByCloudCredits);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_CONNECTIONTYPE = 
         "UPDATE UserMeasuringAgentTable SET connectionType=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates connectionType field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateConnectionType(Long agentId, String connectionType)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_CONNECTIONTYPE);
         // The value is bound at index 1 ahead of the key at index 2, matching the order of
         // placeholders in SQL_UPDATE_CONNECTIONTYPE.
         pstmt.setString(1,connectionType);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_UPDATE_UNIQUEAGENTID = 
         "UPDATE UserMeasuringAgentTable SET uniqueAgentId=? WHERE agentId=?";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for update by TABLE KEY. Updates uniqueAgentId field in table row
   // ----------------------------------------------------------------------------------------------
   public void
   updateUniqueAgentId(Long agentId, String uniqueAgentId)
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_UPDATE_UNIQUEAGENTID);
         // Whether two rows may end up with the same uniqueAgentId is left to the table's
         // constraints. No duplicate check is made before writing.
         pstmt.setString(1,uniqueAgentId);

         pstmt.setLong(2,agentId);

         pstmt.executeUpdate();
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   /**
    * An aggregate with no GROUP BY returns exactly one row, even on an empty table. That is why
    * each MIN and MAX getter can call rs.next() once and then read column 1.
    */
   public static final String SQL_MIN_AGENTID = 
         "SELECT MIN(agentId) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for min(agentId)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMinAgentId()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_AGENTID);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Column 1 is read by index because the aggregate column has no declared alias. Example:
         // with agentIds 3, 7 and 9 this returns 3. With no rows MIN is NULL and getLong returns
         // 0, not -1 or null.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MAX_AGENTID = 
         "SELECT MAX(agentId) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for max(agentId)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMaxAgentId()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_AGENTID);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Example: with agentIds 3, 7 and 9 this returns 9. An empty table also yields 0, so a
         // result of 0 does not distinguish an empty table from a real maximum of 0.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   /**
    * MIN and MAX skip NULL values, so rows with NULL in this column do not affect the result. Only
    * when every row is NULL, or there are no rows, does the result fall back to 0.
    */
   public static final String SQL_MIN_CREATEDBYSYSTEM = 
         "SELECT MIN(createdBySystem) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for min(createdBySystem)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMinCreatedBySystem()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_CREATEDBYSYSTEM);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MAX_CREATEDBYSYSTEM = 
         "SELECT MAX(createdBySystem) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for max(createdBySystem)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMaxCreatedBySystem()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_CREATEDBYSYSTEM);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Reads the single aggregate row produced by SQL_MAX_CREATEDBYSYSTEM. Example: with
         // values 1, 1 and 4 stored, the result is 4L.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MIN_OWNERUSERID = 
         "SELECT MIN(ownerUserId) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for min(ownerUserId)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMinOwnerUserId()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_OWNERUSERID);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Example: with owners 12 and 40, and one row whose owner is NULL, the result is 12L,
         // because the NULL row is ignored.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MAX_OWNERUSERID = 
         "SELECT MAX(ownerUserId) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for max(ownerUserId)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMaxOwnerUserId()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_OWNERUSERID);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Returns the largest ownerUserId stored, or 0 when the table is empty or the column is
         // NULL in every row.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MIN_AGENTACTIVE = 
         "SELECT MIN(agentActive) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for min(agentActive)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMinAgentActive()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_AGENTACTIVE);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Works on whatever numbers are stored in agentActive. Example: with values 0 and 1
         // present, the result is 0L; on an empty table it is also 0L.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MAX_AGENTACTIVE = 
         "SELECT MAX(agentActive) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for max(agentActive)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMaxAgentActive()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_AGENTACTIVE);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Example: with agentActive values 0 and 1 the result is 1L. The sentinel -1, if stored,
         // counts as an ordinary number in the comparison.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MIN_AGENTPORT = 
         "SELECT MIN(agentPort) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for min(agentPort)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMinAgentPort()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_AGENTPORT);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Example: with ports 8080 and 9090 this gives 8080L. Rows inserted with the -1 default
         // take part too, so -1L becomes the minimum whenever such a row exists.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MAX_AGENTPORT = 
         "SELECT MAX(agentPort) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for max(agentPort)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMaxAgentPort()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_AGENTPORT);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Example: with ports 8080 and 9090 this returns 9090L. An empty table gives 0L.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MIN_SHAREDMEASURINGAGENTTEMPLATEID = 
         "SELECT MIN(sharedMeasuringAgentTemplateId) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for min(sharedMeasuringAgentTemplateId)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMinSharedMeasuringAgentTemplateId()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_SHAREDMEASURINGAGENTTEMPLATEID);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // A stored -1 is an ordinary value to MIN, so rows written from an untouched Data pull
         // the result down to -1.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MAX_SHAREDMEASURINGAGENTTEMPLATEID = 
         "SELECT MAX(sharedMeasuringAgentTemplateId) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for max(sharedMeasuringAgentTemplateId)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMaxSharedMeasuringAgentTemplateId()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_SHAREDMEASURINGAGENTTEMPLATEID);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Returns the highest template id stored. NULL rows are skipped, and 0 is returned when
         // nothing non-NULL remains.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MIN_ISLAUNCHEDBYCLOUDCREDITS = 
         "SELECT MIN(isLaunchedByCloudCredits) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for min(isLaunchedByCloudCredits)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMinIsLaunchedByCloudCredits()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MIN_ISLAUNCHEDBYCLOUDCREDITS);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Same single-row aggregate read as the others. Example: with values 0, 1 and -1 stored,
         // the result is -1L.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   public static final String SQL_MAX_ISLAUNCHEDBYCLOUDCREDITS = 
         "SELECT MAX(isLaunchedByCloudCredits) FROM UserMeasuringAgentTable";

   // ----------------------------------------------------------------------------------------------
   // Prepared statement for max(isLaunchedByCloudCredits)
   // ----------------------------------------------------------------------------------------------
   public Long
   getMaxIsLaunchedByCloudCredits()
         throws SQLException
   {
      PreparedStatement   pstmt = null;

      try
      {
         pstmt = sqlConnection.prepareStatement(SQL_MAX_ISLAUNCHEDBYCLOUDCREDITS);
         ResultSet rs = pstmt.executeQuery();
         rs.next();

         // Example: with values 0 and 1 stored, the result is 1L. Because getLong maps NULL to 0,
         // an all-NULL column reads as 0L.
         return (rs.getLong(1));
      }
      finally
      {
         if (pstmt != null)
            pstmt.close();
      }
   }

   // ----------------------------------------------------------------------------------------------
   // Returns a list of records containing data from the table by examining the values returned 
   // in ResultSet
   // ----------------------------------------------------------------------------------------------
   public ArrayList<Data>
   getResultSetData(ResultSet rs)
         throws SQLException
   {
      // Expects rs to be positioned before its first row. The loop advances it to the end, so a
      // second call on the same ResultSet returns an empty list.
      ArrayList<Data> aList = new ArrayList<Data>();

      // The column count and names come from the metadata once, and are then reused for every row.
      ResultSetMetaData rsmd = rs.getMetaData();
      int numCols = rsmd.getColumnCount();

      while (rs.next())
      {
         Data data = new Data();

         // Dispatching on each column's name rather than its position lets this one method serve
         // every whole-row SELECT here, whatever its column order or subset. A column missing from
         // the query leaves that field at its initial -1 or empty string.
         for (int i=1; i<=numCols; i++)
         {
            // The switch below compares names exactly and with case significant. A driver that
            // reports a name in another case, such as AGENTID, matches no branch, and that field
            // keeps its default.
            String columnName = rsmd.getColumnName(i);

            // There is no default branch, so a column whose name matches none of the cases is
            // skipped without error.
            switch (columnName)
            {
               case "agentId":
                  // The value is read again by label, not by the loop index i. If two columns
                  // share a name, the first matching column is the one read.
                  data.agentId = rs.getLong("agentId");
                  break;
               case "createdBySystem":
                  // getLong returns the primitive 0 for SQL NULL, so a NULL numeric column leaves
                  // the field at 0 rather than -1, and the later null check does not change it.
                  data.createdBySystem = rs.getLong("createdBySystem");
                  break;
               case "ownerUserId":
                  data.ownerUserId = rs.getLong("ownerUserId");
                  break;
               case "agentActive":
                  data.agentActive = rs.getLong("agentActive");
                  break;
               case "agentDescription":
                  // getString can return null here. That null survives only until
                  // nullToDefaultValues runs at the end of the row.
                  data.agentDescription = rs.getString("agentDescription");
                  break;
               case "agentHost":
                  data.agentHost = rs.getString("agentHost");
                  break;
               case "agentPort":
                  data.agentPort = rs.getLong("agentPort");
                  break;
               case "authToken":
                  data.authToken = rs.getString("authToken");
                  break;
               case "sharedMeasuringAgentTemplateId":
                  data.sharedMeasuringAgentTemplateId = rs.getLong("sharedMeasuringAgentTemplateId");
                  break;
               case "isLaunchedByCloudCredits":
                  data.isLaunchedByCloudCredits = rs.getLong("isLaunchedByCloudCredits");
                  break;
               case "connectionType":
                  data.connectionType = rs.getString("connectionType");
                  break;
               case "uniqueAgentId":
                  data.uniqueAgentId = rs.getString("uniqueAgentId");
                  break;
            }
         }
         // Runs only after all columns have been copied, so every Data added to the list has no
         // null fields. Example: a row whose agentHost is NULL ends up with agentHost set to the
         // empty string.
         data.nullToDefaultValues();         
         // Rows are appended in the order rs delivers them, so the list order matches the query's
         // row order.
         aList.add(data);
      }

      // Returns an empty list, never null, when the query produced no rows.
      return aList;
   }

   // ----------------------------------------------------------------------------------------------
   // If s string is null, returns default value empty string
   // ----------------------------------------------------------------------------------------------
   public static String
   nullToDefaultValue(String s)
   {
      // Static so the single-value getters can call it without a Data instance. Example: null
      // gives the empty string, and "abc" gives "abc" unchanged.
      if (s == null)
         return "";
      else
         return s;
   }

   // ----------------------------------------------------------------------------------------------
   // If s long is null, returns default value "-1"
   // ----------------------------------------------------------------------------------------------
   public static Long
   nullToDefaultValue(Long l)
   {
      // The -1L default matches the Data field initialisers. A boxed 0 is returned unchanged, so
      // only a true null maps to -1.
      if (l == null)
         return -1L;
      else
         return l;
   }

   // ----------------------------------------------------------------------------------------------
   // If s double is null, returns default value "-1"
   // ----------------------------------------------------------------------------------------------
   public static Double
   nullToDefaultValue(Double d)
   {
      // Returns -1.0 for null. The overload is chosen at compile time from the argument's static
      // type, so a bare null literal passed to nullToDefaultValue would be ambiguous among the
      // String, Long and Double versions and would not compile.
      if (d == null)
         return -1.0D;
      else
         return d;
   }


}

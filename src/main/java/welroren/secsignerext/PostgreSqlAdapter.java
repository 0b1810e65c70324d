/*
 * Adapts a shared JDBC connection layer to PostgreSQL: it parses host, port and database name from
 * the configured JDBC URL, builds the pooled data source and maps error SQLStates to connection,
 * duplicate-key and authentication checks. It also generates PostgreSQL-specific SQL for currval,
 * default-value inserts, search_path and the creation of the database, user and schema. Parameter
 * binding converts internal type codes to JDBC setters, and invokeSetter converts result values
 * back into the types that reflective setters expect. The host, port and databaseName fields set
 * by parseUrl during construction are read later by getServerUrl, createDataSource,
 * applyDatabaseName and createDatabase.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.sql.ConnectionPoolDataSource;

import org.postgresql.ds.PGConnectionPoolDataSource;

import welroren.common.PropertyUtil;

/**
 * Implements the database dialect for PostgreSQL databases.
 */
public class PostgreSqlAdapter extends ConnectionSettings
{

   /**
    * Stays null when the configured URL has no path, which makes createDatabase fail with an
    * IOException.
    */
   private String databaseName;
   /**
    * Host and port come from the configured JDBC URL and are reused for the server URL and the
    * pooled data source.
    */
   private String host;
   private int port;

   // Text used in exception or a DB server message
   // when trying to insert a duplicate primary key:
   public static String uniqueViolationMessage = "duplicate key violates unique constraint";
   
   ////////////////////////////////////////////////////////////////////////

   protected PostgreSqlAdapter(ServerConfig serverConf, RequestContext reqC, String connId, String url) 
      throws SQLException, MalformedURLException, IOException
   {
      // The URL is parsed only after the superclass is set up, because it is read from getConfig()
      // for this connection ID and not from the url argument.
      super(serverConf, reqC, connId, url, true);

      String jdbcUrl = getConfig().getJdbcUrl(getConnectionId());
      parseUrl(jdbcUrl);
   }

   /**
    * Splits the JDBC URL into host, port and database name; for a path "/signdb" the database name
    * becomes "signdb", while a path without a leading slash raises MalformedURLException.
    */
   protected void parseUrl(String jdbcUrl)
      throws MalformedURLException
   {
      HttpUrl httpUrl = new HttpUrl(jdbcUrl);
      host = httpUrl.getHost();
      port = httpUrl.getPort();

      String path = httpUrl.getPath();
      if (path != null)
      { // Parse out database name:
         if (!path.startsWith("/"))
         {
            throw new MalformedURLException("PostgreSQL JDBC URL \"" + jdbcUrl + "\" path does not start with '/'.");
         }
         databaseName = path.substring(1);
         Logger.logInfo("JDBC database name = \"" + databaseName + "\".");
      }
   }

   /**
    * Returns the JDBC URL of the server without database name.
    */
   @Override
   public String getServerUrl()
   {
      // The trailing slash with no database lets callers reach the server before the configured
      // database exists, for example to run createDatabase.
      return "jdbc:postgresql://" + host + ":" + port + "/";
   }

   /**
    * Adds the driver's sslmode property on top of the inherited properties, but only when the
    * configured value is not blank; a null or whitespace-only value leaves the property unset.
    */
   @Override
   public void addConnectionProperties(ServerConfig serverConf, String connId, PropertyUtil pu)
   {
      super.addConnectionProperties(serverConf, connId, pu);

      // Passes a configured SSL mode to the driver.
      String sslModeValue = serverConf.getSslMode(connId);
      if (sslModeValue != null && !sslModeValue.trim().isEmpty()) {
         pu.setProperty("sslmode", sslModeValue);
      }
   }

   /**
    * Logs whether the current backend connection uses TLS, first checking that the pg_stat_ssl
    * view exists so that the second query cannot fail on servers without it.
    */
   @Override
   public void logSslStatus(Connection conn) 
      throws SQLException
   {
      // The view pg_stat_ssl provides the SSL metadata of the connection, if it exists:
      // select ssl, version, cipher, bits from pg_stat_ssl where pid = pg_backend_pid();

      String checkExists = "SELECT EXISTS ( SELECT FROM information_schema.tables WHERE table_schema = 'pg_catalog' AND table_name = 'pg_stat_ssl' );";
      
      PreparedStatement pstmtCheck = conn.prepareStatement(checkExists);
      log("JDBC in " + getConnectionId() + ": " + checkExists, 1, 20);
      ResultSet rs = pstmtCheck.executeQuery();

      // If the existence query returns no row, the flag stays false and the fallback message is
      // logged.
      boolean sslTableExists = false;
      while (rs.next()) {
         sslTableExists = rs.getBoolean(1);
      }
      pstmtCheck.close();

      if (sslTableExists) {
         log("pg_stat_ssl available, check whether TLS/SSL is used.", 1, 20);
         String sql = "select ssl, version, cipher, bits from pg_stat_ssl where pid = pg_backend_pid();";

         PreparedStatement pstmt = conn.prepareStatement(sql);
         log("JDBC in " + getConnectionId() + ": " + sql, 1, 20);
         rs = pstmt.executeQuery();

         // With zero rows sslUsed stays false, so a backend missing from the view is reported as
         // "TLS/SSL not used"; with several rows the last one wins, but only a warning is logged.
         boolean sslUsed = false;
         String sslVersion = null;
         String sslCipher = null;
         int  sslBits = 0;
         int rows = 0;
         while (rs.next()) {
            sslUsed = rs.getBoolean(1);
            sslVersion = rs.getString(2);
            sslCipher = rs.getString(3);
            sslBits = rs.getInt(4);
            rows++;
         }
         pstmt.close();

         if (rows > 1) {
            log("pg_stat_ssl contains more then one row for current pg_backend_pid()", 1, 10);
         }
         else if (sslUsed) {
            log("TLS Version: " + sslVersion + "  SSL Cipher: " + sslCipher + " " + sslBits + " bits.", 1, 20);
         }
         else {
            log("TLS/SSL not used.", 1, 20);
         }
      }
      else {
         log("pg_stat_ssl not available to check whether TLS/SSL is used.", 1, 20);
      }
   }

   /**
    * Runs the whole batch in one call and traces only after it succeeds; a failing batch
    * propagates its SQLException without a trace.
    */
   @Override
   protected void executeBatch(PreparedStatement pstmt)
      throws SQLException
   {
      pstmt.executeBatch();
      trace("JDBC: query executed = Batch On Batch Size Module", 1);
   }

   /**
    * Returns the text of SELECT version() from the last returned row, or null when any step fails,
    * because every exception is caught and logged as a warning instead of thrown.
    */
   @Override
   protected String getServerVersion()
   {
      String ret = null;
      try {
         Connection conn = getConnection();
         Statement stmt = null;
         try {
         stmt = conn.createStatement();
         ResultSet rsv = stmt.executeQuery("SELECT version()");        
         while (rsv.next())
         {
            ret = rsv.getString(1);
            Logger.logInfo("DB " + getConnectionId() + " connected: " + ret);
         }  

         // Reuses the same statement for the encoding query; under JDBC this closes the version
         // result set, which has already been fully read.
         ResultSet rse = stmt.executeQuery("show server_encoding");
         while (rse.next())
         {
             Logger.logInfo("DB " + getConnectionId() + " encoding: " + rse.getString(1));
         }
         }
         finally {
            // Statement and connection are always given back, even if a query fails, so pooled
            // connections are not leaked.
            if (null != stmt) closeStatement(stmt);
            releaseConnection(conn);
         }
      }
      catch (Exception exc) {
         Logger.logInfo("WARNING: " + exc.getMessage());
      }
      return ret;
   }

   /**
    * Returns whether the given exception indicates a network connection problem.
    */
   @Override
   protected boolean isConnectionError(Throwable exc)
   {
      // Returns true only when the message contains one of two fixed code strings; a null
      // exception or a null message yields false.
      boolean isConnError = false;
      if (null != exc && null != exc.getMessage())
      {
         String excMsg = exc.getMessage();
         isConnError = excMsg.contains("SQL30081N") ||
                       excMsg.contains("CLI0614E");
      }
      return isConnError;
   }


   /**
    * The SQLState decides by itself when it is present, with 23505 as the unique-violation state;
    * only when it is null does the message text fall back to uniqueViolationMessage, and any
    * non-SQL exception is false.
    */
   @Override
   public boolean isUniqueViolation(Exception exc)
   {
      if (null == exc)
      {
         log("UniqueRowViolation Test: NULL EXCEPTION", 0, 50);
         return false;   
      }
      if (exc instanceof SQLException)
      {
         String SQLstate;
         int SQLerror;
         SQLException sqlExc = (SQLException)exc;
         SQLstate = sqlExc.getSQLState();
         SQLerror = sqlExc.getErrorCode();
         if (null != SQLstate) 
         {
            log("UniqueRowViolation Test: " + sqlExc.getMessage() + ": SQLStatus= " + SQLstate + "; SQLError= " + SQLerror, 0, 50);
            return SQLstate.trim().equals("23505");
         }
         log("UniqueRowViolation Test: SQLExc " + exc, 0, 50);
         if (null != exc.getMessage())
         {
            return exc.getMessage().contains(PostgreSqlAdapter.uniqueViolationMessage);
         }
         log("UniqueRowViolation Test: NULL MESSAGE EXCEPTION", 0, 50);
      }
      return false;
   }

   /**
    * Checks the SQLState for invalid authorization or password
    * and for a missing database or schema.
    */
   @Override
   public boolean isAuthenticationError(Exception exc)
   {
      // Non-SQL exceptions, including null, are never authentication errors; the four states cover
      // invalid authorization, wrong password, unknown database and unknown schema.
      if (!(exc instanceof SQLException))
      {
         return false;
      }
      String SQLstate = ((SQLException)exc).getSQLState();
      return  "28000".equals(SQLstate) || "28P01".equals(SQLstate) 
          ||  "3D000".equals(SQLstate) || "3F000".equals(SQLstate);
   }

   ////////////////////////////////////////////////////////////////////////

   @Override
   protected String currvalSql(String qualifiedTable, String seqName)
   {
      // Reuses the table's schema for the sequence, so table "APP.CERT" with sequence "CertID"
      // gives "SELECT currval('APP.CertID')"; an unqualified table gives "SELECT
      // currval('CertID')".
      String schemaPrefix;
      int dotPos = qualifiedTable.indexOf('.');
      if (dotPos > -1)
      {
         schemaPrefix = qualifiedTable.substring(0, dotPos) + ".";
      } else {
         schemaPrefix = "";
      }
      return "SELECT currval('" + schemaPrefix + seqName + "')"; 
   }

   /**
    * seqColumn is not used: DEFAULT VALUES fills every column, the sequence-backed key included,
    * from its column default.
    */
   @Override
   protected String getInsertDefaultValuesSql(String tableName, String seqColumn)
   {
      return "INSERT into " + qualifyTableName(tableName) + " DEFAULT VALUES;";
   }

   /**
    * PostgreSQL needs no prefix before the parenthesis, so the arguments are ignored and the
    * result is the same for every call.
    */
   @Override
   public String openParenthesis(BusinessObject rel, String ownTable, boolean asUpdate)
   {
      return "(";
   }

   @Override
   public String openParenthesisForSchema(BusinessObject rel, String ownTable, boolean asUpdate)
   {
      return "(";
   }

   /**
    * The configured schema is upper-cased before it goes into SET search_path, the same form used
    * by createUserAndSchema.
    */
   @Override
   public void setSearchPath(Connection conn, boolean failIfDbNotAvailable)
      throws SQLException
   {
      String schema = getConfig().getSchema(getConnectionId()).toUpperCase();
      String sqlStmt = "SET search_path TO " + schema;
      log(sqlStmt, 1, 20);
      Statement setSchemaStmt = conn.createStatement();
      try {
         setSchemaStmt.execute(sqlStmt);
      }
      catch (Exception exc)
      {
         log("\"" + sqlStmt + "\" failed: " + exc.getMessage(), 0, 20);
         // The failure is logged together with the statement text and then rethrown unchanged, and
         // the finally block still closes the statement.
         throw exc;
      }
      finally
      {
         closeStatement(setSchemaStmt);
      }
   } 
   
   /**
    * Sends a setNull or setObject to stmt depending on the value of sqlType.
    */
   @Override
   public void setParameter(PreparedStatement pstmt, int parIdx, Object value, int sqlType)
      throws SQLException 
   {
      // Each internal type code selects a JDBC setter, and every branch casts value to the
      // expected class, so a value of the wrong class raises ClassCastException.
      switch (sqlType)
      {
         case 10: // boolean
            pstmt.setInt(parIdx, ((Boolean)value).booleanValue() ? 1 : 0);
            break;

         case 6: // bytes
            byte[] bytes = (byte[])value;
            // An empty byte array is stored as SQL NULL rather than as a zero-length binary
            // stream.
            if (bytes.length > 0)
            {
               pstmt.setBinaryStream(parIdx, new ByteArrayInputStream(bytes), bytes.length);
            } else {
               setNullParameter(pstmt, parIdx, sqlType);
            }
            break;

         case 5: // timestamp
            pstmt.setTimestamp(parIdx, new Timestamp(((Date)value).getTime()));
            break;

         case 7:
         case 8: // decimal values
            pstmt.setBigDecimal(parIdx, (BigDecimal)value);
            break;

         // Fingerprints are stored as Base64 text and not as binary data, which matches
         // invokeSetter decoding Base64 strings for ByteArrayValue setters.
         case 12: // fingerprint
            CertFingerprint cfp = (CertFingerprint)value;
            byte[] buf = cfp.getBytes();
            
            // For databases which require Base64 encoding:
            String b64 = new String(Base64Util.encode(buf, false), StandardCharsets.UTF_8);
            trace("setObject Base64 encoding byte array col=" + parIdx + ", in=" + DeviceHashCodec.encode(buf) + ", out=" + b64, 2);
            pstmt.setString(parIdx, b64);
            break;
            
         default:
            pstmt.setObject(parIdx, value);
      }
   }

   /**
    * Sends a setNull to pstmt with the JDBC type matching sqlType.
    */
   @Override
   public void setNullParameter(PreparedStatement pstmt, int parIdx, int sqlType)
      throws SQLException 
   {
      // Type 10 gets an INTEGER null because setParameter writes booleans as the ints 1 and 0;
      // unlisted codes fall back to JAVA_OBJECT.
      switch (sqlType)
      {
         case 10:
            pstmt.setNull(parIdx, Types.INTEGER);
            break;

         case 2:
         case 9:
            pstmt.setNull(parIdx, Types.INTEGER);
            break;

         case 3:
            pstmt.setNull(parIdx, Types.DOUBLE);
            break;
         
         case 5:
         case 13:
            pstmt.setNull(parIdx, Types.TIMESTAMP);
            break;
            
         case 14:
            pstmt.setNull(parIdx, Types.BIGINT);
            break;
            
         case 4:
         // Code 12 takes a VARCHAR null because fingerprints are bound as Base64 strings.
         case 12:
            pstmt.setNull(parIdx, Types.VARCHAR);
            break;
            
         case 6:
            pstmt.setNull(parIdx, Types.BINARY);
            break;

         default:
            pstmt.setNull(parIdx, Types.JAVA_OBJECT);
      }
   }

   /**
    * Returns the length of a LOB in bytes and submits the given value 
    * to the given setter method.
    */
   @Override
   public int getLobLength(Object attrObj, Method setMet, Object[] setMetValues, Connection conn) 
   {
      // Only byte arrays have a measurable length; any other value type returns 0 with a warning,
      // but the setter is still invoked.
      int lobLength = 0;
      if (setMetValues[0] instanceof byte[])
      {
         lobLength = ((byte[])setMetValues[0]).length;
      }
      else
      {
         Logger.logWarning("Cannot get LOB size. It's not byte[], but " + setMetValues[0].getClass().getName());
      }
      invokeSetter(setMet, attrObj, setMetValues, conn);
      return lobLength;
   }

   /**
    * Converts the first value in setMetValues, in place, to what the setter's first parameter
    * expects and then invokes the setter by reflection, logging instead of throwing every failure
    * it catches.
    */
   @Override
   public void invokeSetter(Method setMet, Object attrObj, Object[] setMetValues, Connection conn)
   {
      Class[] parameterTypes = setMet.getParameterTypes();
      if (getLogLevel() >= 2)
         trace("setAttribute: " + setMet.getName() + " : " + setMetValues[0].getClass(), 2);

      // A ByteArrayValue parameter receives a Base64 string from the database, which is decoded
      // back into bytes first.
      if (parameterTypes[0].equals(ByteArrayValue.class))
      {  
         trace("setAttribute Base64 decoding byte array " + setMet.getName(), 2);
         byte[] buf = Base64Util.decode((String)setMetValues[0]);
         setMetValues[0] = new ByteArrayValue(buf);
      }
      String parameterType = parameterTypes[0].getName();

      // Numbers become booleans by sign, so a Short or Integer 1 gives true and 0 gives false;
      // after the Short conversion the value is Boolean, so the Integer branch does not invoke the
      // setter a second time; values of any other type are not passed to the setter.
      if (parameterType.equals("java.lang.Boolean")) 
      {
         if (setMetValues[0] instanceof Short)
         {
            setMetValues[0] = ((Short)setMetValues[0]).intValue() > 0;
            try {
               setMet.invoke(attrObj, setMetValues);
            } catch (Exception exc) { Logger.logStackTrace(exc); }
         }
         if (setMetValues[0] instanceof Integer)
         {
             setMetValues[0] = ((Integer)setMetValues[0]).intValue() > 0;
             try {
                setMet.invoke(attrObj, setMetValues);
             } catch (Exception exc) { Logger.logStackTrace(exc); }
         }
         return;
      }
      
      // The first attempt passes the value unchanged; only an IllegalArgumentException, meaning
      // the argument type does not match, starts a numeric conversion.
      try {
         setMet.invoke(attrObj, setMetValues);
      }
      catch (IllegalArgumentException exc)
      { //On the first chance try a conversion of a DECIMAL to setMet type:
         trace("-- trying BigInt/BigDecimal...", 2);
         BigDecimal bigVal = null;
         Integer intVal = null;
         Long longVal = null;
         boolean isConverted = true;
         if (setMetValues[0] instanceof BigDecimal)
         {
            bigVal = (BigDecimal)setMetValues[0];
         } else if (setMetValues[0] instanceof Integer) {
            intVal = (Integer)setMetValues[0];
         } else if (setMetValues[0] instanceof Long) {
            longVal = (Long)setMetValues[0];
         }

         // BigDecimal and Integer values are converted to the parameter type by convertDecimal and
         // convertInteger; a Long is unboxed only for long or Long parameters and is otherwise
         // retried as it is.
         if (null != bigVal)
         {
            setMetValues[0] = convertDecimal(parameterType, bigVal);
         } 
         else if (null != intVal) 
         {
            setMetValues[0] = convertInteger(parameterType, intVal);
         }
         else if (null != longVal)
         {
            if (parameterType.equals("java.lang.Long") || parameterType.equals("long"))
            {
               setMetValues[0] = longVal.longValue();
            }
         } 
         else  
         {
            isConverted = false;
         }

         // Values that are not numbers cannot be converted, so the original argument-mismatch
         // exception is logged instead of retrying.
         if (isConverted)
         {
            try {
               setMet.invoke(attrObj, setMetValues);
            } catch (Exception excC) { Logger.logStackTrace(excC); }
         } else {
            Logger.logStackTrace(exc);
         }
      }
      catch (Exception exc) { Logger.logStackTrace(exc); }
   }

   ////////////////////////////////////////////////////////////////////////

   /**
    * Creates the PostgreSQL connection pool data source.
    */
   @Override
   public ConnectionPoolDataSource createDataSource()
      throws SQLException
   {
      // Builds the pool from the parsed host, port and database name plus the configured
      // credentials and login timeout.
      PGConnectionPoolDataSource pgpcds = new PGConnectionPoolDataSource();
      int nLoginTimeout = getConfig().getLoginTimeout(getConnectionId());
      pgpcds.setServerName(host);
      pgpcds.setPortNumber(port);
      pgpcds.setDatabaseName(databaseName);
      try {
         String user = getConfig().getDbUser(getConnectionId());
         String pass = getConfig().getDbPassword(getConnectionId());
         pgpcds.setUser(user);
         pgpcds.setPassword(pass);
      }
      catch (IOException ioexc)
      {
         // Configuration read failures are wrapped as SQLException, keeping the cause, so callers
         // handle a single exception type.
         throw new SQLException(ioexc.getMessage(), ioexc);
      }
      pgpcds.setLoginTimeout(nLoginTimeout);
      
      return pgpcds;
   }

   /**
    * Comments out SET statements unless tables are created automatically.
    */
   @Override
   protected String filterStatement(String sqlStmt, String createProtocolSuffix, boolean autoTableCreate) 
   {
      // With automatic table creation every statement runs; otherwise any statement whose trimmed,
      // upper-cased text starts with "SET " is turned into an SQL comment, so "  set search_path
      // TO X" becomes "-- " followed by the original text.
      if (autoTableCreate)
      {
         return sqlStmt;
      }
      if (sqlStmt.trim().toUpperCase().startsWith("SET "))
      {
         return "-- " + sqlStmt;
      } 
      else {
         return sqlStmt; 
      }
   }

   /**
    * Checks if the configured database is empty.
    * 
    * @return true if the database is empty.
    * @exception SQLException is thrown if the empty check or the connection creation fails
    */
   @Override
   public boolean isDatabaseEmpty()
      throws SQLException
   {
      boolean ret = false;
      Connection conn = getConnection();
      PreparedStatement pstmt = null;
      try {
      // The search path is set first, so a missing schema or failed login surfaces here as an
      // SQLException.
      setSearchPath(conn, true);
      
      // Counts all tables and views outside the system schemas.
      String sqlStmt = "SELECT count(*) FROM information_schema.tables WHERE table_schema NOT IN ('pg_catalog', 'information_schema')";

      pstmt = conn.prepareStatement(sqlStmt);
      log("JDBC in " + getConnectionId() + ": " + sqlStmt, 1, 20);
      ResultSet rs = pstmt.executeQuery();

      if (rs.next())
      {
         // Counts every table and view outside pg_catalog and information_schema, including those
         // in public, so an empty database gives 0 and ret becomes true.
         int nTableCount = rs.getInt(1);
         Logger.logInfo("The database with connection ID " + getConnectionId() + " contains " + nTableCount + " tables or views.");
         ret = nTableCount < 1;
         
         // Tables which all belong to the public schema are not counted as content.
         String sqlStmtPublic = "SELECT count(*) FROM information_schema.tables WHERE table_schema IN ('public')";
         PreparedStatement pstmtPublic = conn.prepareStatement(sqlStmtPublic);
         try {
         log("JDBC in " + getConnectionId() + ": " + sqlStmtPublic, 1, 20);
         ResultSet rsPublic = pstmtPublic.executeQuery();
         if (rsPublic.next())
         {
            int nTablePublicCount = rsPublic.getInt(1);
            // The database counts as empty when every table is in public and there are fewer than
            // 10; for example 3 tables that are all public give 3 == 3 and 3 < 10, so ret is true.
            if (nTableCount == nTablePublicCount && nTablePublicCount < 10)
            { // All existing tables belong to the public schema. Don't make this check for more then 10 tables.
               Logger.logInfo("All the already existing " + nTablePublicCount + " tables or views belong to the public schema. Database considered empty.");
               ret = true;  
            }
         }
         }
         finally {
            closeStatement(pstmtPublic);
         }
      }
      if (!ret)
      {
         Logger.logInfo("Even with \"autotablecreate=on\" no tables would be created.");
      }
      }
      finally {
         // The statement is closed and the connection released whether or not a query failed.
         if (null != pstmt) closeStatement(pstmt);
         releaseConnection(conn);
      }
      return ret;
   }

   @Override
   public void createDatabase(Connection conn) 
     throws SQLException, IOException
   {
     // The name comes from the parsed JDBC URL; without it no SQL is sent.
     if (null == databaseName)
     {
        throw new IOException("The configured database name to create is null.");
     }
     Logger.logInfo("Creating the PostgreSQL database '" + databaseName + "'.");
     Statement stmt = conn.createStatement();
     String sqlStmt = "CREATE DATABASE " + databaseName;
     Logger.logInfo("JDBC in " + getConnectionId() + ": " + sqlStmt);
     stmt.execute(sqlStmt);

     stmt.close();
   }

   /**
    * Creates the configured user, then a schema owned by that user, then makes that schema the
    * user's default search path; this order matters because the schema needs an existing owner.
    */
   @Override
   public void createUserAndSchema(String ownerId, String passwd, Connection conn) 
     throws SQLException, IOException
   {
     // The user, password and schema are read from the configuration for this connection, and
     // every missing value raises an IOException before any SQL runs.
     String user = getConfig().getDbUser(getConnectionId());
     String pass = getConfig().getDbPassword(getConnectionId());
     String schema = getConfig().getSchema(getConnectionId());
     if (null == schema)  
     {
        throw new IOException("The configured database schema to create is null.");
     }
     schema = schema.toUpperCase();
     if (null == user)  
     {
        throw new IOException("The configured database user to create is null.");
     }
     if (null == pass)  
     {
        throw new IOException("The configured password of the database user to create is null.");
     }
     Logger.logInfo("Creating the PostgreSQL database user '" + user + "'.");
     Statement stmt = conn.createStatement();
     // Quotes in the password are doubled to keep the string literal intact.
     String sqlStmt = "CREATE USER " + user + " WITH PASSWORD '" + pass.replace("'", "''") + "'";
     // The logged form replaces the password with asterisks so it does not reach the log.
     Logger.logInfo("JDBC in " + getConnectionId() + ": " + "CREATE USER " + user + " WITH PASSWORD '***'");
     stmt.execute(sqlStmt);
     stmt.close();

     Logger.logInfo("Creating the PostgreSQL server schema '" + schema + "'.");
     stmt = conn.createStatement();
     sqlStmt = "CREATE SCHEMA " + schema + " AUTHORIZATION " + user;
     Logger.logInfo("JDBC in " + getConnectionId() + ": " + sqlStmt);
     stmt.execute(sqlStmt);
     stmt.close();

     stmt = conn.createStatement();
     sqlStmt = "ALTER USER " + user + " SET search_path TO " + schema;
     Logger.logInfo("JDBC in " + getConnectionId() + ": " + sqlStmt);
     stmt.execute(sqlStmt);
     stmt.close();
   }

   ////////////////////////////////////////////////////////////////////////

   @Override
   public int getDialectId()
   {
      return 3;
   }

   /**
    * Returns the product name.
    */
   @Override
   public String getProductName()
   {
      return "PostgreSQL";
   }


   /**
    * Passes the database name parsed from the configured URL to the data-source settings; it can
    * be null when the URL has no path.
    */
   @Override
   protected void applyDatabaseName(DataSourceSettings ds) 
   {
      ds.setDatabaseName(databaseName);
   }


   /**
    * Raises the sequence &lt;table&gt;ID to the maximum value of the column &lt;table&gt;ID
    * if the sequence lags behind.
    */
   @Override
   protected void syncSequence(String table, Connection conn)
   {
      PreparedStatement pstmt = null;
      try {
         if (table.equalsIgnoreCase("person")){
            System.out.println();
         }
         long lastSequenceNo = 0;
         int iCount = 0;
         boolean bFound = false;
         int iIdx = table.indexOf('.');
         // The schema prefix is removed before "ID" is appended, so "APP.Cert" gives the sequence
         // "CertID".
         String sequenceName = table.substring(iIdx+1) + "ID";   //CertID  
         // The catalog stores unquoted names in lower case, so the lookup uses "certid"; only a
         // count of exactly 1 counts as found.
         String sql = "SELECT COUNT(*) FROM information_schema.sequences WHERE sequence_name='"+ sequenceName.toLowerCase() + "' ";
         Logger.logTrace("JDBC in " + getConnectionId() + ": " + sql);
         pstmt = conn.prepareStatement(sql);  
         ResultSet rs = pstmt.executeQuery();
         while (rs.next()) {
            iCount = rs.getInt(1);
            if (iCount ==1) {
               bFound = true;
               // get the last sequence value
               sql = "select last_value FROM " + sequenceName.toUpperCase();
               pstmt.close();
               Logger.logTrace("JDBC in " + getConnectionId() + ": " + sql);
               pstmt = conn.prepareStatement(sql);  
               rs = pstmt.executeQuery();
               while (rs.next()) {
                  lastSequenceNo = rs.getLong(1);
                  Logger.logTrace("JDBC in " + getConnectionId() + ": last " + sequenceName + " = " + lastSequenceNo);
               } 
            }
         }

         if (bFound) {
           // Reads the highest key actually in use; an empty table yields NULL, which getLong
           // reads as 0.
           sql = "select max(" + sequenceName + ") from " + table;
           pstmt.close();
           Logger.logTrace("JDBC in " + getConnectionId() + ": " + sql);
           pstmt = conn.prepareStatement(sql);   
           rs = pstmt.executeQuery();
           long maxSequenceNo = 0;
           while (rs.next()) {
              maxSequenceNo = rs.getLong(1);
              Logger.logTrace("JDBC in " + getConnectionId() + ": max(" + sequenceName + ") = " + maxSequenceNo);
           }
           // The sequence is only raised, never lowered; for example last_value 40 and max 57 set
           // it to 57, so the next nextval returns 58.
           if (lastSequenceNo < maxSequenceNo) {
              long seqNo = 0;
              sql = "select setval('" + sequenceName + "',  (SELECT MAX(" + sequenceName + ") FROM " + table + ")) ";
              pstmt.close();
              Logger.logTrace("JDBC in " + getConnectionId() + ": " + sql);
              pstmt = conn.prepareStatement(sql);  
              Logger.logInfo("JDBC in " + getConnectionId() + ": will increase Sequence " + sequenceName + " from " + lastSequenceNo + " to " + maxSequenceNo);
               rs = pstmt.executeQuery();
               while (rs.next()) {
                  seqNo = rs.getLong(1);
               }   
               Logger.logInfo("JDBC in " + getConnectionId() + ": increased Sequence " + sequenceName + " to " + maxSequenceNo);
           }
         }
         rs.close();
         pstmt.close();
      } catch (SQLException sqlexc) {
         Logger.logStackTrace(sqlexc);
      } finally {
         if (null != pstmt) {
            try { pstmt.close(); } catch (SQLException exc) { Logger.logStackTrace(exc); }
         }
      }
   }

}

package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * Class to provide helper JDBC methods for Hive access.
 */
public class HiveHelper {
    private static Logger logger = Logger.getLogger(HiveHelper.class);
    private static final String driverName = "org.apache.hive.jdbc.HiveDriver";
    private Configuration config;
    private String userName;
    private CipherInfo cipherInfo;
    private String databaseServer;
    private String databasePort;
    private String jdbcCustomURI;
    private String jdbcProperties;
    private boolean isFromMapReduce = false;

    static {
        try {
            Class.forName(driverName);
        } catch (Exception e) {
            // Really bad - we can't load the JDBC driver.
            throw new RuntimeException(e);
        }
    }

    /**
     * Constructor
     *
     * @param conf          configuration settings
     * @param databaseServer The database server to connect to.
     * @param databasePort The database port to connect to.
     * @param userName user name used for Hive connection
     * @param cipherInfo information to de-crypt password used for Hive connection
     * @param jdbcProperties jdbc properties
     * @param isFromMapReduce flag indicating a MapReduce job is running
     */
    public HiveHelper(Configuration conf, String databaseServer, String databasePort, String userName, CipherInfo cipherInfo, String jdbcProperties, boolean isFromMapReduce) {
        config = conf;
        this.databaseServer = databaseServer;
        this.databasePort = databasePort;
        this.userName = userName;
        this.cipherInfo = cipherInfo;
        this.jdbcProperties = jdbcProperties; //only applies to class and with the above constructor
        this.isFromMapReduce = isFromMapReduce;
    }

    /**
     * Constructor with jdbc custom URI
     *
     * @param conf          configuration settings
     * @param jdbcURI jdbc URI with user name and password included in URI
     * @param userName user name used for Hive connection
     * @param cipherInfo information to de-crypt password used for Hive connection
     * @param isFromMapReduce flag indicating a MapReduce job is running
     */
    public HiveHelper(Configuration conf, String jdbcURI, String userName, CipherInfo cipherInfo, boolean isFromMapReduce) {
        config = conf;
        this.jdbcCustomURI = jdbcURI;
        this.userName = userName;
        this.cipherInfo = cipherInfo;
        this.isFromMapReduce = isFromMapReduce;
    }

    public static Connection getFlatConnection(String uri) throws IOException{
        Connection cn = null;
        try {
            cn = DriverManager.getConnection(uri);
            return cn;
        } catch (SQLException e) {
            logger.error("Exception occurred", e);
            throw new IOException(e);
        }
    }

    /**
     * Used whenever a custom URI was given, bypassing the server, port and jdbcProperties
     * settings. The log line masks a case-insensitive "password=" value up to the next ';', '?' or
     * '#', so "...;password=abc;ssl=true" logs as "...;password=****;ssl=true".
     */
    private Connection getConnectionUsingCustomURI() throws SQLException, IOException {
        // Mask any password embedded in the URI before logging it
        logger.info("Hive Custom JDBC connection string : [" + this.jdbcCustomURI.replaceAll("(?i)(password=)[^;?#]*", "$1****") + "]");
        // With a user name the password is decrypted from cipherInfo and passed separately;
        // without one, the URI itself must carry any credentials.
        if (this.userName != null)
            return DriverManager.getConnection(this.jdbcCustomURI, this.userName, this.cipherInfo.deCrypt());
        else
            return DriverManager.getConnection(this.jdbcCustomURI);
    }

    private Connection getRealConnection(String connString) throws SQLException, IOException{
        logger.info("JDBC Connection: [" + connString + "]");
        // Authentication defaults to NONE. With KERBEROS the principal or delegation token is
        // already in the URL, so no user or password is passed.
        String hiveAuthentication = config.get(HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION.toString(), "NONE");
        if (hiveAuthentication.equalsIgnoreCase("KERBEROS"))
            return DriverManager.getConnection(connString);
        else {
            // Falls back to the current Hadoop user's short name and stores it in the field, so
            // later connections reuse it. This write is why both getConnection overloads are
            // synchronized.
            if (this.userName == null)
                this.userName = UserGroupInformation.getCurrentUser().getShortUserName();
            return DriverManager.getConnection(connString, this.userName, this.cipherInfo.deCrypt());
        }
    }

    public synchronized Connection getConnection(String schemaName) throws SQLException, IOException{
        //Check if we are to go the Custom JDBC URI route...
        if (this.jdbcCustomURI != null)
            return getConnectionUsingCustomURI();
        else
        {
            // An explicit server takes precedence over HA discovery here, and the interactive
            // namespace is never used.
            String connString = getConnectionString1(this.config, this.databaseServer, this.databasePort, schemaName, this.jdbcProperties);
            return getRealConnection(connString);
        }
    }

    /**
     * Get a connection to a Hive Database
     *
     * @param schemaName The database name to connect to
     * @param isLLAPInteractive true if we should connect to Hive LLAP Interactive Service
     * @return A connection to the Hive database.
     * @throws SQLException if we cannot connect to the database
     */
    public synchronized Connection getConnection(String schemaName, boolean isLLAPInteractive) throws SQLException, IOException{
        //Check if we are to go the Custom JDBC URI route...
        if (this.jdbcCustomURI != null)
            return getConnectionUsingCustomURI();
        else
        {
            // HA discovery takes precedence here, even when an explicit server was configured.
            String connString = getConnectionString2(this.config, this.databaseServer, this.databasePort, schemaName, this.jdbcProperties, isLLAPInteractive);
            return getRealConnection(connString);
        }
    }

    /**
     * Run statistics against a given Hive table
     *
     * @param schemaName the name of the Hive schema (database) containing the table
     * @param tableName the name of the Hive table
     */
    public void runAnalyzeStats(String schemaName, String tableName) throws IOException {
        // Errors from the statistics query are logged and swallowed; only a failure to close the
        // statement or connection reaches the caller as an IOException.
        Connection cn = null;
        Statement stmt = null;

        try
        {
            String sqlTxt = null;
            cn = getCommonConnection(schemaName);
            stmt = cn.createStatement();

            // Defaults to "1". Value 0 skips, 1 clears numRows and rawDataSize, and any other
            // number runs ANALYZE. A non-numeric value throws NumberFormatException, which is
            // caught and logged like a query error.
            String runStatsStr = this.config.get(InputParms.SAS_EP_OUTPUT_RUNSTATS.getConfigParm(), "1");
            int runStats = Integer.parseInt(runStatsStr);

            String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);

            // The connection is already open; returning inside try still runs the finally block,
            // so it is closed.
            if (runStats == 0)
                return;
            else if (runStats == 1)
                sqlTxt = "alter table " + fullTableName + " unset tblproperties ('numRows','rawDataSize')";
            else
            {
                sqlTxt = "ANALYZE TABLE " + fullTableName + " COMPUTE STATISTICS";
            }

            logger.info(sqlTxt.toString());
            stmt.execute(sqlTxt.toString());

            logSQLWarnings(stmt);

        }
        catch (Exception exp) {
            // This behaviour is debatable ... should we be ignoring ?
            logger.info("Ignored Error from Table Statistics Query: " + exp.toString());
        }
        finally {
            try {
                if (stmt != null)  stmt.close();
                if (cn != null) cn.close();
            } catch (SQLException e) {
                throw new IOException(e);
			}
        }
    }

    /**
     * Create a Hive table
     *
     * @param hdmd the HDMD definition
     * @param schemaName the name of the Hive schema (database) containing the table
     * @param tableName the name of the Hive table
     * @param tableOptions user options for inclusion in the table definition, for instance, 'STORED AS PARQUET'
     * @param isOverwrite whether the Hive table should be overwritten
     * @param location The external location of the table (or null or empty string)
     */
    public void createTable(Hdmd hdmd, String schemaName, String tableName, String tableOptions, boolean isOverwrite, String location) throws IOException{
        Connection cn = null;
        Statement stmt = null;

        try {
            cn = getCommonConnection(schemaName);
            stmt = cn.createStatement();

            String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
            // The drop runs before the CREATE is built, so if the CREATE then fails the old table
            // is already gone.
            if (isOverwrite)
                dropCommonTable(stmt, fullTableName);

            // The schema and table names are passed unquoted; quoting is left to MetadataHelper.
            StringBuffer sqlTxt = MetadataHelper.constructCreateTableSQLStatement(hdmd, schemaName, tableName, tableOptions, location);

            logger.info(sqlTxt.toString());
            stmt.execute(sqlTxt.toString());

            logSQLWarnings(stmt);

        } catch (Exception exp) {
            throw new IOException(exp);
        }
        finally {
            try {
                if (stmt != null)  stmt.close();
                if (cn != null) cn.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Create a Hive table
     *
     * @param columnsAndTypes the Hive columns plus their SQL Types
     * @param schemaName the name of the Hive schema (database) containing the table
     * @param tableName the name of the Hive table
     * @param tableOptions user options for inclusion in the table definition, for instance, 'STORED AS PARQUET'
     * @param isOverwrite whether the Hive table should be overwritten
     * @param location The external location of the table (or null or empty string)

     */
    public void createTable(String[] columnsAndTypes, String schemaName, String tableName, String tableOptions, boolean isOverwrite, String location) throws IOException{
        // An empty location counts as no location, giving a managed rather than an EXTERNAL table.
        boolean isExternal = (location != null) && (location.length() > 0);

        Connection cn = null;
        Statement stmt = null;
        StringBuffer sqlTxt = new StringBuffer();

        try {
            cn = getCommonConnection(schemaName);
            stmt = cn.createStatement();

            String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
            if (isOverwrite)
                dropCommonTable(stmt, fullTableName);

            sqlTxt.append("CREATE " + (isExternal? "EXTERNAL ":"") + "TABLE " + fullTableName);
            sqlTxt.append(" (");
            // The array needs at least one entry; an empty array throws
            // ArrayIndexOutOfBoundsException, which surfaces as an IOException. Entries are
            // appended unquoted, so {"id INT","name STRING"} gives "CREATE TABLE `s`.`t` (id INT,
            // name STRING)".
            sqlTxt.append(columnsAndTypes[0]);
            for (int i = 1 ; i < columnsAndTypes.length ; i++)
            {
                sqlTxt.append(", " + columnsAndTypes[i]);
            }
            sqlTxt.append(")");

            // The trailing space keeps a following LOCATION clause separated from the options.
            if (tableOptions != null && tableOptions.length() > 0)
                sqlTxt.append(" " + tableOptions + " ");

            if (isExternal)
                sqlTxt.append("LOCATION " + quoteLiteral(location) + " ");

            logger.info(sqlTxt.toString());
            stmt.execute(sqlTxt.toString());

            logSQLWarnings(stmt);

        } catch (Exception exp) {
            throw new IOException(exp);
        }
        finally {
            try {
                if (stmt != null)  stmt.close();
                if (cn != null) cn.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Load data into a Hive table at Job Commit
     *
     * @param filePath the path of the file being loaded into the Hive table
     * @param schemaName the name of the Hive schema (database) containing the table
     * @param tableName the name of the Hive table
     * @param isOverwrite whether the Hive table should be overwritten
     */
    public void loadDataAtJobHCatalogCommit(String filePath, String schemaName, String tableName, boolean isOverwrite) throws IOException{

        Connection cn = null;
        Statement stmt = null;
        StringBuffer sqlTxt = new StringBuffer();

        try {
            cn = getCommonConnection(schemaName);
            stmt = cn.createStatement();

            String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);

            // For "/tmp/x" with overwrite this yields "LOAD DATA INPATH '/tmp/x'  OVERWRITE  INTO
            // TABLE `s`.`t`"; the doubled spaces are harmless.
            sqlTxt.append("LOAD DATA INPATH " + quoteLiteral(filePath) + " ");
            if (isOverwrite)
                sqlTxt.append(" OVERWRITE ");
            sqlTxt.append(" INTO TABLE " + fullTableName);

            logger.info(sqlTxt.toString());
            stmt.execute(sqlTxt.toString());

            logSQLWarnings(stmt);

        } catch (Exception exp) {
            throw new IOException(exp);
        }
        finally {
            try {
                if (stmt != null)  stmt.close();
                if (cn != null) cn.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Insert data into a partitioned Hive table
     *
     * @param intoSchema the name of the Hive schema (database) containing the destination table
     * @param intoTable the name of the Hive table
     * @param fromSchema the name of the Hive schema (database) containing the source table
     * @param fromTable the name of the temporary table
     * @param partitionedColumns the names of the partitioned columns
     */
    public void insertOverwriteIntoTable(String intoSchema, String intoTable, String fromSchema, String fromTable, String[] partitionedColumns) throws IOException{
        Connection cn = null;
        Statement stmt = null;
        StringBuffer sqlTxt = new StringBuffer();

        try {
            // Opened on the destination schema; the source table is fully qualified, so its schema
            // need not match.
            cn = getCommonConnection(intoSchema);
            stmt = cn.createStatement();

            String fullIntoTableName = quoteIdentifier(intoSchema) + "." + quoteIdentifier(intoTable);
            String fullFromTableName = quoteIdentifier(fromSchema) + "." + quoteIdentifier(fromTable);

            sqlTxt.append("INSERT OVERWRITE TABLE " + fullIntoTableName);
            // Partition columns are joined unquoted, e.g. {"year","month"} gives "PARTITION
            // (year,month)". Their values come from the trailing columns of SELECT *, which needs
            // the nonstrict dynamic partitioning added to generated URLs but not to a custom URI.
            if (partitionedColumns != null && partitionedColumns.length > 0) {
                sqlTxt.append(" PARTITION (");
                sqlTxt.append(partitionedColumns[0]);
                for (int i = 1; i < partitionedColumns.length; i++) {
                    sqlTxt.append("," + partitionedColumns[i]);
                }
                sqlTxt.append(")");
            }
            sqlTxt.append(" SELECT * FROM " + fullFromTableName);

            logger.info(sqlTxt.toString());
            stmt.execute(sqlTxt.toString());

            logSQLWarnings(stmt);

        } catch (Exception exp) {
            throw new IOException(exp);
        }
        finally {
            try {
                if (stmt != null)  stmt.close();
                if (cn != null) cn.close();
            } catch (SQLException e) {
                throw new IOException(e);
			}
        }
    }

    /**
     * Drop a Hive table
     *
     * @param schemaName the name of the Hive schema (database) containing the destination table
     * @param tableName the name of the Hive table
     */
    public void dropTable(String schemaName, String tableName) throws IOException{

        Connection cn = null;
        Statement stmt = null;

        try {
            cn = getCommonConnection(schemaName);
            stmt = cn.createStatement();

            String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
            // IF EXISTS makes dropping a missing table a no-op; PURGE bypasses the trash.
            dropCommonTable(stmt, fullTableName);

        } catch (Exception exp) {
            throw new IOException(exp);
        }
        finally {
            try {
                if (stmt != null)  stmt.close();
                if (cn != null) cn.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the ZooKeeper discovery form
     * "quorum/db;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=ns". For interactive,
     * "-interactive" is added only once, so "hiveserver2" becomes "hiveserver2-interactive".
     */
    private void buildJDBCConnectionStringHiveHA(Configuration conf, StringBuffer connString, String dbName, boolean isHiveInteractive) {
        String zookeeperQuorum = conf.get(HiveConf.ConfVars.HIVE_ZOOKEEPER_QUORUM.toString());
        String zookeeperNamespace = conf.get("hive.server2.zookeeper.namespace");
        // Fix zookeeperNamespace to reflect the fact that we are connecting to Hive Interactive Service...
        if (isHiveInteractive && !zookeeperNamespace.endsWith("-interactive"))
            zookeeperNamespace += "-interactive";

        connString = connString.append(zookeeperQuorum + "/" + dbName + ";serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=" + zookeeperNamespace);
    }

    /**
     * Order matters in a hive2 URL: ';' entries before '?' are session settings, and entries after
     * '?' are Hive configuration. SSL and auth must therefore be appended before the '?' below.
     */
    private void buildJDBCConnectionStringPart2(Configuration conf, StringBuffer connString, String jdbcProps) {
        String hiveAuthentication = conf.get(HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION.toString(), "NONE");
        boolean isUseSSL = conf.getBoolean(HiveConf.ConfVars.HIVE_SERVER2_USE_SSL.toString(), false);

        logger.info("Hive Authentication: " + HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION.toString() + "=" + hiveAuthentication + " SSL=" + isUseSSL);

        if (isUseSSL)
            connString.append(";ssl=" + isUseSSL);

        // Tasks in a MapReduce job authenticate with a delegation token rather than a Kerberos
        // principal.
        if (hiveAuthentication.equalsIgnoreCase("KERBEROS")) {
            // Should deal with delegation tokens here
            if (isFromMapReduce)
                connString.append(";auth=delegationToken");
            else
                connString.append(";auth=kerberos;principal=" + conf.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString()));
        }

        // Turn dynamic partitioning on
        connString.append("?" + HiveConf.ConfVars.DYNAMICPARTITIONING.toString()+ "=true");
        // Nonstrict mode lets every partition column be dynamic, as insertOverwriteIntoTable
        // needs.
        connString.append(";" + HiveConf.ConfVars.DYNAMICPARTITIONINGMODE.toString() + "=nonstrict");

        //Stop this from causing problems on LLAP Servers
        if (!UtilityFunctions.isHiveLLAP(conf))
            connString.append(";hive.enforce.bucketing=true");

        // Appended after the '?', so these properties are sent as Hive configuration entries, not
        // session settings.
        if (jdbcProps != null && jdbcProps.length() > 0)
            connString.append(";" + jdbcProps);
    }

    private String getConnectionString1(Configuration conf, String dbServer, String dbPort, String dbName, String jdbcProps) {
        StringBuffer connString = new StringBuffer("jdbc:hive2://");

        if (dbServer != null && dbServer.length() > 0) {
            // Specifying a specific dbServer...
            if (dbPort == null || dbPort.length() == 0)
                dbPort = conf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT.toString(), "10000");

            connString.append(dbServer + ":" + dbPort + "/" + dbName);
        }
        else {
            // Let's check if Hive is configured for HA..
            boolean isHiveHA = conf.getBoolean("hive.server2.support.dynamic.service.discovery", false);
            if (isHiveHA)
                buildJDBCConnectionStringHiveHA(conf, connString, dbName, false);
            else
            {
                if (dbPort == null || dbPort.length() == 0)
                    dbPort = conf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT.toString(), "10000");

                dbServer = conf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_BIND_HOST.varname, "localhost");
                connString.append(dbServer + ":" + dbPort + "/" + dbName);
            }
        }

        buildJDBCConnectionStringPart2(conf, connString, jdbcProps);

        return connString.toString();
    }

    private String getConnectionString2(Configuration conf, String dbServer, String dbPort, String dbName, String jdbcProps, boolean isHiveInteractive) {
        StringBuffer connString = new StringBuffer("jdbc:hive2://");

        // Let's check if Hive is configured for HA..
        boolean isHiveHA = conf.getBoolean("hive.server2.support.dynamic.service.discovery", false);

        if (isHiveHA)
            buildJDBCConnectionStringHiveHA(conf, connString, dbName, isHiveInteractive);
        else
        {
            if (dbServer == null || dbServer.length() == 0)
                dbServer = conf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_BIND_HOST.varname, "localhost");

            if (dbPort == null || dbPort.length() == 0)
                dbPort = conf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT.toString(), "10000");

            connString.append(dbServer + ":" + dbPort + "/" + dbName);
        }

        buildJDBCConnectionStringPart2(conf, connString, jdbcProps);

        return connString.toString();
    }

    /**
     * Converts SQLException to IOException so the public table methods throw only IOException. The
     * non-custom path always uses getConnection(schemaName), never the LLAP interactive variant.
     */
    private Connection getCommonConnection(String schemaName) throws IOException {
        try {
            if (jdbcCustomURI == null)
                return getConnection(schemaName);
            else
                return getConnectionUsingCustomURI();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Backticks inside the name are doubled, so a`b becomes `a``b`. A null name becomes `null`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Backslashes are escaped before quotes so the escapes added for quotes are not doubled again:
     * O'B\x becomes 'O\'B\\x'. A null value becomes 'null'.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private void dropCommonTable(Statement stmt, String fullTableName) throws IOException {
        try {
            String sqlTxt = "DROP TABLE IF EXISTS " + fullTableName + " PURGE";
            logger.info(sqlTxt);
            stmt.execute(sqlTxt);
            logSQLWarnings(stmt);
        } catch (Exception exp) {
            throw new IOException(exp);
        }
    }

    /**
     * Walks the chain through getNextException, logging each link with its stack trace. SQLWarning
     * is a subclass of SQLException, so the Statement overload below resolves to this one.
     */
    private void logSQLWarnings(SQLException sqlWarn) {
        logger.warn("SQLWarning: ");
        while (sqlWarn != null) {
            logger.warn(sqlWarn.toString());
            logger.warn("Cause:     " + sqlWarn.getCause());
            logger.warn("ErrorCode: " + sqlWarn.getErrorCode());
            logger.warn("Message:   " + sqlWarn.getMessage());
            logger.warn("SQLState:  " + sqlWarn.getSQLState());
            logger.warn("Traceback: ");
            StackTraceElement[] sta = sqlWarn.getStackTrace();
            if (sta != null) {
                int elements = sta.length;
                for (int i = 0; i < elements; i++)
                    logger.warn(sta[i].toString());
            }
            logger.warn("");
            sqlWarn = sqlWarn.getNextException();
        }
    }

    /**
     * A failure to read warnings is only logged, so a statement that succeeded is never reported
     * as failed.
     */
    private void logSQLWarnings(Statement stmt) {
        try {
            SQLWarning warnings = stmt.getWarnings();
            if (warnings != null) logSQLWarnings(warnings);
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
    }
}

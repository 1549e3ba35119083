/*
 * Runs Hive DDL and DML over JDBC: creating, dropping, loading, overwriting and gathering
 * statistics for tables. Each public table operation opens its own connection through
 * getCommonConnection, builds one SQL string with quoted schema and table names, logs and executes
 * it, logs any statement warnings, and closes the statement and connection in a finally block.
 * Connections come either from a fixed custom JDBC URI or from a hive2 URL built out of the Hadoop
 * configuration. The URL covers explicit host, ZooKeeper discovery or bind-host fallback, plus
 * Kerberos or delegation-token authentication and dynamic-partition settings. Failures are wrapped
 * in IOException, except in the statistics step, which only logs them.
 */
package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;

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

public class HiveHelper {
    private static Logger logger = Logger.getLogger(HiveHelper.class);
    /**
     * Loaded once in the static initializer, so DriverManager can resolve jdbc:hive2 URLs before
     * any connection is requested.
     */
    private static final String driverName = "org.apache.hive.jdbc.HiveDriver";
    private Configuration config = null;
    private String userName = null;
    private String password = null;
    private String databaseServer = null;
    private String databasePort = null;
    /**
     * When non-null, getCommonConnection uses this URI as-is and ignores the config, server, port
     * and properties fields.
     */
    private String jdbcCustomURI = null;
    /**
     * Appended verbatim after a semicolon at the end of the built connection URL.
     */
    private String jdbcProperties = null;

    static {
        try {
            Class.forName(driverName);
        } catch (Exception e) {
            // A missing driver fails class initialization, so no HiveHelper can be created without
            // it.
            throw new RuntimeException(e);
        }
    }

    public HiveHelper(Configuration conf, String databaseServer,
                      String databasePort, String userName, String password, String jdbcProperties) {
        this.config = conf;
        this.databaseServer = databaseServer;
        this.databasePort = databasePort;
        this.userName = userName;
        this.password = password;
        this.jdbcProperties = jdbcProperties;
    }

    /**
     * With this constructor config stays null, so runAnalyzeStats falls back to its default mode
     * and connections go through the custom URI.
     */
    public HiveHelper(String jdbcURI, String userName,
                      String password) {
        this.jdbcCustomURI = jdbcURI;
        this.userName = userName;
        this.password = password;
    }

    public void runAnalyzeStats(String schemaName, String tableName)
        throws IOException {
        Connection connection = null;
        Statement stmt = null;
        try {
            String sqlTxt = null;
            // The connection is opened before the mode is read, so even the early return in mode 0
            // goes through the finally block that closes it.
            connection = getCommonConnection(schemaName, false);
            stmt = connection.createStatement();
            String runStatsStr = (config == null) ? "1"
                : config.get(InputParms.SAS_EP_OUTPUT_RUNSTATS.getConfigParm(), "1");
            // A non-numeric value throws here and is swallowed by the catch below, leaving
            // statistics untouched.
            int runStats = Integer.parseInt(runStatsStr);
            String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
            if (runStats == 0) { // don't update stats
                return;
            } else if (runStats == 1) { // unset tblproperties
                sqlTxt = "alter table " + fullTableName + " unset tblproperties ('numRows','rawDataSize')";
            } else { // run stats command
                sqlTxt = "ANALYZE TABLE " + fullTableName +
                    " COMPUTE STATISTICS";
            }
            logger.info(sqlTxt.toString());
            stmt.execute(sqlTxt.toString());
            logSQLWarnings(stmt);
        }
        catch (Exception e) {
            // Statistics are best-effort: any failure is logged and the caller continues.
            logger.info("Ignored Error from Table Statistics Query: " + e.toString());
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    public void createTable(Hdmd hdmd, String schemaName, String tableName,
                            String tableOptions, boolean isOverwrite, boolean isFromMapReduce, String location)
        throws IOException {
        Connection connection = null;
        Statement stmt = null;
        try {
            // isFromMapReduce only changes the URL under Kerberos, where it selects
            // delegation-token authentication instead of a principal.
            connection = getCommonConnection(schemaName, isFromMapReduce);
            stmt = connection.createStatement();
            String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
            if (isOverwrite) {
                // The drop runs on the same statement before the CREATE, so a failed drop aborts
                // the create as an IOException.
                dropCommonTable(stmt, fullTableName);
            }

            StringBuffer sqlTxt = MetadataHelper
                .constructCreateTableSQLStatement(
                    hdmd, schemaName, tableName, tableOptions, location);
            logger.info(sqlTxt.toString());
            stmt.execute(sqlTxt.toString());
            logSQLWarnings(stmt);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    public void createTable(String[] columnsAndTypes, String schemaName, String tableName,
                            String tableOptions, boolean isOverwrite, String location) throws IOException {
        // A non-empty location makes the table EXTERNAL and adds a LOCATION clause; null or ""
        // creates a managed table.
        boolean isExternal = (location != null && location.length() > 0);
        Connection connection = null;
        Statement stmt = null;
        StringBuffer sqlTxt = new StringBuffer();
        try {
            connection = getCommonConnection(schemaName, false);
            stmt = connection.createStatement();
            String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
            if (isOverwrite) {
                dropCommonTable(stmt, fullTableName);
            }
            sqlTxt.append("CREATE " + (isExternal ? "EXTERNAL " : "") +
                "TABLE " + fullTableName);
            // Column definitions are inserted unquoted, so each entry must already be valid Hive
            // syntax. For {"id int", "name string"} this yields "(id int, name string)". An empty
            // array throws here and surfaces as an IOException.
            sqlTxt.append(" (");
            // Add first column to the string
            sqlTxt.append(columnsAndTypes[0]);
            // Now add any trailing columns to the string
            for (int i = 1; i < columnsAndTypes.length; i++) {
                sqlTxt.append(", " + columnsAndTypes[i]);
            }
            sqlTxt.append(")");
            if (tableOptions != null && tableOptions.length() > 0) {
                // Table options go before LOCATION, in the order Hive's CREATE TABLE grammar
                // expects for clauses such as ROW FORMAT or STORED AS.
                sqlTxt.append(" " + tableOptions + " ");
            }
            if (isExternal) {
                sqlTxt.append( "LOCATION " + quoteLiteral(location) + " " );
            }
            logger.info(sqlTxt.toString());
            stmt.execute(sqlTxt.toString());
            logSQLWarnings(stmt);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    public void loadDataAtJobHCatalogCommit(String filePath,
                                            String schemaName, String tableName, boolean isOverwrite)
        throws IOException {
        Connection connection = null;
        Statement stmt = null;
        StringBuffer sqlTxt = new StringBuffer();
        try {
            // Always connects as a MapReduce caller, so under Kerberos the URL asks for
            // delegation-token authentication.
            connection = getCommonConnection(schemaName, true);
            stmt = connection.createStatement();
            String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
            // LOAD DATA INPATH moves the file into the table's storage rather than copying it;
            // without OVERWRITE the rows are appended to the existing data.
            sqlTxt.append("LOAD DATA INPATH " + quoteLiteral(filePath) + " ");
            if (isOverwrite) {
                sqlTxt.append(" OVERWRITE ");
            }
            sqlTxt.append(" INTO TABLE " + fullTableName);
            logger.info(sqlTxt.toString());
            stmt.execute(sqlTxt.toString());
            logSQLWarnings(stmt);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    public void insertOverwriteIntoTable(String intoSchema, String intoTable,
                                         String fromSchema, String fromTable, String[] partitionedColumns) throws IOException {
        Connection connection = null;
        Statement stmt = null;
        StringBuffer sqlTxt = new StringBuffer();
        try {
            connection = getCommonConnection(intoSchema, false);
            stmt = connection.createStatement();
            String fullIntoTableName = quoteIdentifier(intoSchema) + "." + quoteIdentifier(intoTable);
            String fullFromTableName = quoteIdentifier(fromSchema) + "." + quoteIdentifier(fromTable);
            sqlTxt.append("INSERT OVERWRITE TABLE " + fullIntoTableName);
            // Partition columns are listed bare, without values, which makes this a
            // dynamic-partition insert; it relies on the dynamic-partition settings added to the
            // connection URL. For {"year","month"} this produces " PARTITION (year,month)".
            if (partitionedColumns != null && partitionedColumns.length > 0) {
                sqlTxt.append(" PARTITION (");
                // Add first column to the string
                sqlTxt.append(partitionedColumns[0]);
                // Now add any trailing columns to the string
                for (int i = 1; i < partitionedColumns.length; i++) {
                    sqlTxt.append("," + partitionedColumns[i]);
                }
                sqlTxt.append(")");
            }
            // SELECT * maps source columns to target columns by position, so the source table's
            // column order must match the target's, partition columns included.
            sqlTxt.append(" SELECT * FROM " + fullFromTableName);
            logger.info(sqlTxt.toString());
            stmt.execute(sqlTxt.toString());
            logSQLWarnings(stmt);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    public void dropTable(String schemaName, String tableName)
        throws IOException {
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = getCommonConnection(schemaName, false);
            stmt = connection.createStatement();
            String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
            dropCommonTable(stmt, fullTableName);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Synchronized like the other getConnection overload. Without a user name the URI alone must
     * carry any credentials.
     */
    public synchronized Connection getConnection() throws SQLException {
        // Use the Hive road for the connection
        logger.info("Hive Custom JDBC connection string : [" + jdbcCustomURI + "]");
        if (userName != null) {
            return DriverManager.getConnection(jdbcCustomURI, userName, password);
        } else {
            return DriverManager.getConnection(jdbcCustomURI);
        }
    }

    // Use the Hive road for the connection
    public synchronized Connection getConnection(String schemaName, boolean isFromMapreduce)
        throws SQLException, IOException {
        // Requires a non-null config; only the first constructor supplies one.
        String connString = getJDBCConnectionString(config, databaseServer, databasePort, schemaName, jdbcProperties, isFromMapreduce, false);
        String hiveAuthentication = config.get(HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION.toString(), "NONE");
        if (hiveAuthentication.equalsIgnoreCase("KERBEROS")) {
            // Under Kerberos the identity comes from the ticket or delegation token named in the
            // URL, so user name and password are not passed.
            return DriverManager.getConnection(connString.toString());
        } else {
            if (userName == null) {
                // The current Hadoop user's short name is cached in the field, so later
                // connections from this instance reuse it.
                userName = UserGroupInformation.getCurrentUser()
                    .getShortUserName();
            }
            return DriverManager.getConnection(connString.toString(),
                userName, password);
        }
    }

    /**
     * Passes no server, so the host always comes from ZooKeeper discovery or the bind-host
     * setting, and the namespace gets the LLAP suffix. isFromMapRed is false, so under Kerberos
     * the principal form is used.
     */
    public static String getLlapJDBCConnectionString(Configuration conf, String dbName) {
        return getJDBCConnectionString(conf, null, null, dbName, null, false, true);
    }

    // Use the Hive road for the connection
    private static String getJDBCConnectionString(Configuration conf, String dbServer, String dbPort, String dbName, String jdbcProps, boolean isFromMapRed, boolean isLLAP) {
        StringBuffer connString = new StringBuffer("jdbc:hive2://");
        if (dbServer != null && dbServer.length() > 0) {
            if (dbPort == null || dbPort.length() == 0) {
                dbPort = conf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT.toString(), "10000");
            }
            connString.append(dbServer + ":" + dbPort + "/" + dbName);
        } else {
            // check for Hive High Availability option
            boolean isHiveHA = conf.getBoolean("hive.server2.support.dynamic.service.discovery", false);
            if (isHiveHA) {
                // build the zookeeper JDBC url parameter string
                String zookeeperQuorum = conf.get(HiveConf.ConfVars.HIVE_ZOOKEEPER_QUORUM.toString());
                String zookeeperNamespace = conf.get("hive.server2.zookeeper.namespace");
                if (isLLAP) {
                    // The suffix is added at most once; a namespace "hs2" becomes
                    // "hs2-interactive", while "hs2-interactive" is left unchanged.
                    if (!zookeeperNamespace.endsWith("-interactive")) {
                        zookeeperNamespace = zookeeperNamespace + "-interactive";
                    }
                }

                // For discovery the quorum string stands in for host:port, followed by the
                // discovery mode and namespace parameters.
                connString.append(zookeeperQuorum + "/" + dbName +
                    ";serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=" + zookeeperNamespace);
            } else {
                if (dbPort == null || dbPort.length() == 0) {
                    dbPort = conf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT.toString(), "10000");
                }
                // Any dbPort passed in is kept here, but dbServer is always taken from the
                // bind-host setting, since this branch is only reached when it was empty.
                dbServer = conf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_BIND_HOST.varname, "localhost");
                connString.append(dbServer + ":" + dbPort + "/" + dbName);
            }
        }

        // add authentication parameters if needed
        String hiveAuthentication = conf.get(HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION.toString(), "NONE");
        logger.info("Hive Authentication: " + HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION.toString() + "=" + hiveAuthentication);
        // Authentication parameters are added only for Kerberos; other modes rely on the user name
        // and password passed to DriverManager.
        if (hiveAuthentication.equalsIgnoreCase("KERBEROS")) {
            if (isFromMapRed) {
                connString.append(";auth=delegationToken");
            } else {
                connString.append(";auth=kerberos;principal=" + conf.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString()));
            }
        }

        // enable dynamic partitioning
        connString.append("?" + HiveConf.ConfVars.DYNAMICPARTITIONING.toString() + "=true");
        connString.append(";" + HiveConf.ConfVars.DYNAMICPARTITIONINGMODE.toString() + "=nonstrict");
        // The bucketing flag is added only for non-LLAP configurations.
        if (!UtilityFunctions.isHiveLLAP(conf)) {
            connString.append(";hive.enforce.bucketing=true");
        }
        // add any additional hive params in the hive jdbc connection path
        if (jdbcProps != null && jdbcProps.length() > 0) {
            connString.append(";" + jdbcProps);
        }
        logger.info("Hive JDBC connection string: [" + connString.toString() + "]");
        return connString.toString();
    }

    /**
     * The custom URI takes precedence; schemaName and isFromMapReduce matter only for the
     * config-built URL. SQLExceptions become IOException so callers see a single checked exception
     * type.
     */
    private Connection getCommonConnection(String schemaName, boolean isFromMapReduce)
        throws IOException {
        try {
            if (jdbcCustomURI == null) {
                return getConnection(schemaName, isFromMapReduce);
            } else {
                return getConnection();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private void dropCommonTable(Statement stmt, String fullTableName)
        throws IOException {
        try {
            // IF EXISTS makes dropping a missing table a no-op, and PURGE deletes the data
            // immediately instead of moving it to trash.
            String sqlTxt = "DROP TABLE IF EXISTS " + fullTableName + " PURGE";
            logger.info(sqlTxt);
            stmt.execute(sqlTxt);
            logSQLWarnings(stmt);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Walks the chain through getNextException and logs every linked warning with its state, code
     * and stack trace, stopping at the first null.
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
                for (int i = 0; i < elements; i++) {
                    logger.warn(sta[i].toString());
                }
            }
            logger.warn("");

            sqlWarn = sqlWarn.getNextException();
        }
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in backticks and doubles any embedded backtick, so a`b becomes `a``b`. A
        // null name becomes the text "null".
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    private static String quoteLiteral(String value) {
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash just added before each quote. For example it's becomes 'it\'s'.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Failure to read warnings is only logged, so it never fails the operation that already
     * succeeded.
     */
    private void logSQLWarnings(Statement stmt) {
        try {
            SQLWarning warnings = stmt.getWarnings();
            if (warnings != null) {
                logSQLWarnings(warnings);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
    }
}

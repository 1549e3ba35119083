/*
 * Stand-in for the Hive Warehouse Connector, which Maven Central does not serve; only the members
 * the project's callers use. Table reads and writes go to Spark's own SQL.
 */
package com.hortonworks.spark.sql.hive.llap;

import java.util.Collections;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Runs queries, catalog statements and updates through Spark SQL on the session's catalog.
 */
public class HiveWarehouseSessionImpl implements HiveWarehouseSession {

	private final SparkSession sparkSession;

	HiveWarehouseSessionImpl(SparkSession sparkSession) {
		this.sparkSession = sparkSession;
	}

	public void setDatabase(String database) {
		sparkSession.catalog().setCurrentDatabase(database);
	}

	/** Catalog statements (SHOW, DESCRIBE, ...). */
	public Dataset<Row> execute(String sql) {
		// Rows are not capped here. The real connector's execute returns at most a configured
		// number of rows.
		return sparkSession.sql(sql);
	}

	public Dataset<Row> executeQuery(String sql) {
		return sparkSession.sql(sql);
	}

	public Dataset<Row> sql(String sql) {
		return sparkSession.sql(sql);
	}

	/** DDL and DML statements. */
	public void executeUpdate(String sql) {
		sparkSession.sql(sql);
	}

	public void dropTable(String tableName, boolean ifExists, boolean purge) {
		sparkSession.sql("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "IDENTIFIER(:table)" + (purge ? " PURGE" : ""),
				Collections.<String, Object>singletonMap("table", tableName));
	}

	/**
	 * The session holds no connection of its own; the Spark session stays open for the application.
	 */
	public void close() {
	}
}

/*
 * Stand-in for the Hive Warehouse Connector, which Maven Central does not serve; only the members
 * the project's callers use. Table reads and writes go to Spark's own SQL.
 */
package com.hortonworks.spark.sql.hive.llap;

import org.apache.spark.sql.SparkSession;

/**
 * Builds a session over a Spark session.
 */
public class HiveWarehouseBuilder {

	private final SparkSession sparkSession;

	private HiveWarehouseBuilder(SparkSession sparkSession) {
		this.sparkSession = sparkSession;
	}

	public static HiveWarehouseBuilder session(SparkSession sparkSession) {
		return new HiveWarehouseBuilder(sparkSession);
	}

	/**
	 * Statements run through the Spark session, as its user, so the credentials are not used.
	 */
	public HiveWarehouseBuilder userPassword(String user, String password) {
		return this;
	}

	public HiveWarehouseSessionImpl build() {
		return new HiveWarehouseSessionImpl(sparkSession);
	}
}

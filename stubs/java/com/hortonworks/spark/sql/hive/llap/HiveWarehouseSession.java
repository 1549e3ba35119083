/*
 * Stand-in for the Hive Warehouse Connector, which Maven Central does not serve; only the members
 * the project's callers use. Table reads and writes go to Spark's own SQL.
 */
package com.hortonworks.spark.sql.hive.llap;

/**
 * Session type imported by the generated driver code, which writes through the connector's data
 * source by this name.
 */
public interface HiveWarehouseSession {

	/** Data source name of the connector, for Dataset writes. */
	String HIVE_WAREHOUSE_CONNECTOR = HiveWarehouseConnector.class.getName();
}

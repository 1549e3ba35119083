/*
 * Stand-in for the Hive Warehouse Connector, which Maven Central does not serve; only the members
 * the project's callers use. Table reads and writes go to Spark's own SQL.
 */
package com.hortonworks.spark.sql.hive.llap;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.CreatableRelationProvider;
import org.apache.spark.sql.types.StructType;

import scala.collection.immutable.Map;

/**
 * Data source for Dataset writes: inserts the rows into the existing table named by the "table"
 * option ("database.table").
 */
public class HiveWarehouseConnector implements CreatableRelationProvider {

	@Override
	public BaseRelation createRelation(SQLContext sqlContext, SaveMode mode, Map<String, String> parameters, Dataset<Row> data) {
		data.write().mode(mode).insertInto(parameters.apply("table"));
		return new BaseRelation() {
			@Override
			public SQLContext sqlContext() {
				return sqlContext;
			}

			@Override
			public StructType schema() {
				return data.schema();
			}
		};
	}
}

/*
 * Runs a table-to-table pass. A SASContext built from the threadds2 argument generates a SQL query
 * for schemaName.tableName, and Spark runs that query. Each partition of the resulting Dataset is
 * mapped through a DatasetToDatasetFunction, and the mapped rows are inserted into
 * default.sparkout. The task context carries the output table name sparkout, the table options
 * "stored as orc" and overwrite. The table is then read back and up to 500 rows are printed before
 * the session stops.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.DatasetToDatasetFunction;

import java.io.IOException;

import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class CACase4TableDriver extends AbstractDriver {



    public CACase4TableDriver(String[] args) {
        super(args);
    }

    @Override
    public void drive() throws IOException {
        String[] args = this.getArgs();
        int i = 0;
        String threadds2 = args[i++];
        String datads2 = args[i++];
        String inputHdmd = args[i++];
        String outputHdmd = args[i++];
        String outputFolder = args[i++];
        String schemaName = args[i++];
        String tableName = args[i++];
        String partitionBy = args[i++];
        String threadLocalOrderBy = args[i++];
        String dataLocalOrderBy = args[i++];
        String traceLevel = args[i++];
        // The trace argument must be decimal text within the short range, for example "2".
        // Anything else throws NumberFormatException.
        short trace = Short.valueOf(traceLevel).shortValue();

        SparkSession spark = this.getSparkSession();
        SASContext sasCtxt1 = SASContextBuilder.createSASContext(spark, threadds2, false);
        TaskContext taskCtxt1 = sasCtxt1.getTaskContext();
        taskCtxt1.setTraceLevel(trace);
        taskCtxt1.setDbMaxText(256);
        taskCtxt1.setOutputTable("sparkout");
        taskCtxt1.setOutputTableOptions("stored as orc");
        taskCtxt1.setOverwrite(true);
        // All task context settings are applied before the SQL is generated and before the mapping
        // function is created from sasCtxt1. The query text is built from the partitionBy and
        // threadLocalOrderBy arguments and the inputHdmd argument.
        String sql = sasCtxt1.generateSQLStatement(schemaName, tableName, partitionBy, threadLocalOrderBy, inputHdmd);

        Dataset<Row> tableDataset = spark.sql(sql);
        DatasetToDatasetFunction func1 = sasCtxt1.createDatasetToDatasetFunction(tableDataset);
        // mapPartitions on a Dataset needs an explicit Encoder. The function supplies its own row
        // encoder, which sets the schema of resultds.
        Dataset<Row> resultds = tableDataset.mapPartitions(func1, func1.getRowEncoder());
        DataFrameWriter<Row> writer = resultds.write();
        sasCtxt1.createOutputTable();
        // insertInto matches columns by position and requires default.sparkout to exist, so
        // createOutputTable is called just before it. The insert is also the action that first
        // runs the query and the partition mapping.
        writer.insertInto("`default`.`sparkout`");
        Dataset<Row>  r = this.getSparkSession().table("default.sparkout");
        // show(500) prints at most 500 rows to standard output.
        r.show(500);
        this.stop();
    }

    public static void main(String[] args) throws Exception {
        CACase4TableDriver driver = new CACase4TableDriver(args);
        driver.drive();
    }
}

/*
 * Chains a table read into a table write through two SASContexts. Stage 1 builds a query from the
 * threadds2 context, runs it, and maps each row partition through a DatasetToPairFunction into
 * Writable pairs, coalesced to one partition. Stage 2 uses a context built from datads2, whose
 * input metadata is taken from stage 1's task context. It turns the pairs back into Rows with a
 * FilePairToDatasetFunction, wraps them in a Dataset and inserts them into default.sparkout. No
 * stage executes until insertInto, after which up to 500 rows of the table are printed.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.DatasetToPairFunction;
import com.ralnoro.spark.ep.functions.FilePairToDatasetFunction;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class CACase5TableDriver extends AbstractDriver {
    public CACase5TableDriver(String[] args) {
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
        // Decimal text within the short range, for example "1", parses to the trace level.
        // Anything else throws NumberFormatException before a context is created.
        short trace = Short.valueOf(traceLevel).shortValue();

          SparkSession spark = this.getSparkSession();
        SASContext sasCtxt1 = SASContextBuilder.createSASContext(spark, threadds2, false);
        TaskContext taskCtxt1 = sasCtxt1.getTaskContext();
        taskCtxt1.setDbMaxText(256);
        taskCtxt1.setTraceLevel(trace);
        // The SQL comes from the schema, table, partitionBy and threadLocalOrderBy arguments plus
        // inputHdmd. DbMaxText and trace are set on the task context before this call.
        String sql = sasCtxt1.generateSQLStatement(schemaName, tableName, partitionBy, threadLocalOrderBy, inputHdmd);

        // Stage 1: Table to DS2
        Dataset<Row> tableDataset = spark.sql(sql);
        DatasetToPairFunction func1 = sasCtxt1.createDatasetToPairFunction(tableDataset);
        // javaRDD() moves to the RDD API so mapPartitionsToPair can emit Writable pairs.
        // coalesce(1), with no shuffle, leaves a single partition, so stage 2 gets every stage 1
        // pair in one call.
        JavaPairRDD<Writable, Writable> pairRDDFromEP = tableDataset.javaRDD().mapPartitionsToPair(func1).coalesce(1);
        // Stage 2: DS2 to Table
        SASContext sasCtxt2 = SASContextBuilder.createSASContext(spark, datads2, false);
        TaskContext taskCtxt2 = sasCtxt2.getTaskContext();
        taskCtxt2.setTraceLevel(trace);
        taskCtxt2.setDbMaxText(256);
        taskCtxt2.setOutputTable("sparkout");
        taskCtxt2.setOutputTableOptions("stored as orc");
        taskCtxt2.setOverwrite(true);
        // Stage 1's output metadata is read on the driver here, while stage 1 has not yet
        // executed, because all the steps above are lazy.
        taskCtxt2.setInputMetadataInfo(taskCtxt1.getOutputMetadataInfo());
        FilePairToDatasetFunction func2 = sasCtxt2.createFilePairToDatasetFunction();

        // This step is lazy: func2 runs on each partition only when the insert below executes.
        JavaRDD<Row> jrdd = pairRDDFromEP.mapPartitions(func2);
        Dataset<Row> stage2ds = sasCtxt2.createDataset(jrdd);
        DataFrameWriter<Row> writer = stage2ds.write();
        // insertInto requires default.sparkout to exist and matches columns by position, so
        // createOutputTable is called immediately before the insert.
        sasCtxt2.createOutputTable();
        writer.insertInto("`default`.`sparkout`");
        Dataset<Row>  r = spark.table("default.sparkout");
        // show(500) prints at most 500 rows of the table just written.
        r.show(500);
        this.stop();
    }

    public static void main(String[] args) throws Exception {
        CACase5TableDriver driver = new CACase5TableDriver(args);
        driver.drive();
    }
}

/*
 * Runs two table passes joined by a global key sort. Stage 1 builds a query from the threadds2
 * context, runs it, and maps each row partition through a DatasetToPairFunction that also receives
 * dataLocalOrderBy. The resulting pairs are sorted by key into one partition. Stage 2, built from
 * datads2 with input metadata from stage 1's task context, turns the sorted pairs back into Rows
 * with a FilePairToDatasetFunction. Those rows are inserted into default.sparkout, and the table
 * is read back and up to 500 rows printed.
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

public class CACase6TableDriver extends AbstractDriver {

    public CACase6TableDriver(String[] args) {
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
        // Trace text such as "2" parses to a short. Non-numeric or out-of-range text throws
        // NumberFormatException.
        short trace = Short.valueOf(traceLevel).shortValue();

        SparkSession sparkSession = this.getSparkSession();
        SASContext sasCtxt1 = SASContextBuilder.createSASContext(sparkSession, threadds2, false);
        TaskContext taskCtxt1 = sasCtxt1.getTaskContext();
        taskCtxt1.setDbMaxText(256);
        taskCtxt1.setTraceLevel(trace);

        // The query depends on the schema, table, partitionBy and threadLocalOrderBy arguments and
        // on inputHdmd.
        String sql = sasCtxt1.generateSQLStatement(schemaName, tableName, partitionBy, threadLocalOrderBy, inputHdmd);
        Dataset<Row> tableDataset = sparkSession.sql(sql);
        DatasetToPairFunction func1 = sasCtxt1.createDatasetToPairFunction(tableDataset, dataLocalOrderBy);
        JavaPairRDD<Writable, Writable> stage1ds = tableDataset.javaRDD().mapPartitionsToPair(func1);
        // sortByKey(true, 1) shuffles every pair into one partition in ascending key order. Keys
        // are compared by natural ordering, so they must implement Comparable at runtime or a
        // ClassCastException is thrown.
        JavaPairRDD<Writable, Writable> sortedByKeyRDD = stage1ds.sortByKey(true, 1);

        SASContext sasCtxt2 = SASContextBuilder.createSASContext(sparkSession, datads2, false);
        TaskContext taskCtxt2 = sasCtxt2.getTaskContext();
        taskCtxt2.setDbMaxText(256);
        taskCtxt2.setOutputTable("sparkout");
        taskCtxt2.setOutputTableOptions("stored as orc");
        taskCtxt2.setOverwrite(true);
        taskCtxt2.setTraceLevel(trace);
        // Stage 1's output metadata is read on the driver and set on stage 2 before any action has
        // run.
        taskCtxt2.setInputMetadataInfo(taskCtxt1.getOutputMetadataInfo());
        FilePairToDatasetFunction partitionMapper = sasCtxt2.createFilePairToDatasetFunction();

        // This step is lazy. Because the sorted RDD has one partition, partitionMapper is called
        // once, on the complete sorted sequence of pairs.
        JavaRDD<Row> result = sortedByKeyRDD.mapPartitions(partitionMapper);
        Dataset<Row> resultds = sasCtxt2.createDataset(result);
        DataFrameWriter<Row> writer = resultds.write();
        // insertInto needs default.sparkout to exist and maps columns by position, so
        // createOutputTable runs just before it. The insert is the action that executes the whole
        // pipeline.
        sasCtxt2.createOutputTable();
        writer.insertInto("`default`.`sparkout`");
        Dataset<Row>  r = this.getSparkSession().table("default.sparkout");
        // show(500) prints at most 500 rows.
        r.show(500);
        this.stop();
    }

    public static void main(String[] args) throws Exception {
        CACase6TableDriver driver = new CACase6TableDriver(args);
        driver.drive();
    }

}

/*
 * Runs two file passes joined by a global sort. Stage 1 reads the input file as key/value pairs,
 * repartitions and sorts them within partitions by threadLocalOrderBy, and maps each partition
 * through a FilePairToPairFunction that also receives dataLocalOrderBy. The pairs it emits are
 * then sorted by key into a single partition. Stage 2 uses a job config from datads2 naming the
 * output folder and metadata, and takes its input metadata from stage 1's task context. It writes
 * that sorted partition with a FilePairToFileFunction. Deletion of the output folder precedes the
 * write, and output metadata follows it.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.FilePairToFileFunction;
import com.ralnoro.spark.ep.functions.FilePairToPairFunction;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;

public class CACase6FileDriver extends AbstractDriver {
    private static final Logger logger = Logger.getLogger(CACase6FileDriver.class);

    public CACase6FileDriver(String[] args) {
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
        // Short.valueOf accepts only decimal text within -32768..32767. For example, "0" works and
        // "abc" throws NumberFormatException.
        short trace = Short.valueOf(traceLevel).shortValue();

        JobConfigHelper jc1 = this.createJobConfigHelper();
        jc1.setDs2FileName(threadds2);
        jc1.setInputMetadataFileName(inputHdmd);
        jc1.setTraceLevel(trace);
        String jobConfFileName1 = jc1.serializeJobConf();
        SASContext sasCtxt1 = SASContextBuilder.createSASContext(this.getSparkSession(), jobConfFileName1);
        TaskContext taskCtxt1 = sasCtxt1.getTaskContext();

        JavaPairRDD<Writable, Writable> pairedRDD = this.createJavaPairRDDFromFile(sasCtxt1, threadLocalOrderBy);
        JavaPairRDD<Writable, Writable> sortedPartition = this.repartitionAndSortWithinPartitions(pairedRDD, 4);
        // The dataLocalOrderBy argument is passed only to stage 1's function. threadLocalOrderBy
        // drives the read above.
        FilePairToPairFunction func1 = sasCtxt1.createFilePairToPairFunction(dataLocalOrderBy);
        JavaPairRDD<Writable, Writable> pairedRDDFromEP = sortedPartition.mapPartitionsToPair(func1);
        // sortByKey(true, 1) shuffles all pairs into one partition in ascending key order, so
        // stage 2 reads a single fully sorted stream. The Java API sorts by natural ordering, so
        // keys must implement Comparable at runtime or the sort throws ClassCastException.
        JavaPairRDD<Writable, Writable> sortedByKeyRDD = pairedRDDFromEP.sortByKey(true, 1);

        JobConfigHelper jc2 = this.createJobConfigHelper();
        jc2.setDs2FileName(datads2);
        jc2.setOutputMetadataFileName(outputHdmd);
        jc2.setOutputFolderName(outputFolder);
        jc2.setOutputOverwrite(true);
        jc2.setWriteOutputMetadata(true);
        jc2.setTraceLevel(trace);
        String jobConfFileName2 = jc2.serializeJobConf();
        SASContext sasCtxt2 = SASContextBuilder.createSASContext(this.getSparkSession(), jobConfFileName2);
        TaskContext taskCtxt2 = sasCtxt2.getTaskContext();
        // Stage 1's output metadata is handed to stage 2 on the driver before the write action
        // below starts.
        taskCtxt2.setInputMetadataInfo(taskCtxt1.getOutputMetadataInfo());
        taskCtxt2.setOutputRecordFormat("DELIMITED");
        // The folder is deleted before foreachPartition begins writing into it.
        this.deleteOutputFolder(taskCtxt2);
        FilePairToFileFunction toFileFunction = sasCtxt2.createFilePairToFileFunction();
        // This is the action that runs the read, both shuffles, stage 1 and the write. With one
        // partition, toFileFunction is called once.
        sortedByKeyRDD.foreachPartition(toFileFunction);

        // The logged lineage shows both shuffle boundaries: the repartition and the sortByKey.
        logger.info(sortedByKeyRDD.toDebugString());

        // Runs only after foreachPartition has returned.
        this.writeOutputMetaData(taskCtxt2);

        this.stop();
    }

    public static void main(String[] args) throws Exception {
        CACase6FileDriver driver = new CACase6FileDriver(args);
        driver.drive();
    }
}

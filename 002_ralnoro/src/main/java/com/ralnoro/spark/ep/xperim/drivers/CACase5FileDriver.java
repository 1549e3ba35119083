/*
 * Chains two passes over file data. Stage 1 reads the input file as key/value pairs, repartitions
 * and sorts them within partitions by threadLocalOrderBy, maps each partition through a
 * FilePairToPairFunction from the threadds2 job config, and coalesces to one partition. Stage 2
 * builds a second job config from datadas2 with the output folder and metadata, and takes its
 * input metadata from stage 1's task context. It writes that single partition with a
 * FilePairToFileFunction. Nothing runs until the foreachPartition call, and output metadata is
 * written once that call returns.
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
import org.apache.spark.api.java.JavaPairRDD;

public class CACase5FileDriver extends AbstractDriver {

    public CACase5FileDriver(String[] args) {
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
        short trace = Short.valueOf(traceLevel).shortValue();

        JobConfigHelper jc1 = this.createJobConfigHelper();
        jc1.setDs2FileName(threadds2);
        jc1.setInputMetadataFileName(inputHdmd);
        jc1.setTraceLevel(trace);
        // Stage 1's config sets no output folder or output metadata file. Its results flow on as
        // the pairRDDFromEP RDD instead.
        String jobConfFileName1 = jc1.serializeJobConf();
        SASContext sasCtxt1 = SASContextBuilder.createSASContext(this.getSparkSession(), jobConfFileName1);
        TaskContext taskCtxt1 = sasCtxt1.getTaskContext();

        JavaPairRDD<Writable, Writable> pairedRDD = this.createJavaPairRDDFromFile(sasCtxt1, threadLocalOrderBy);
        JavaPairRDD<Writable, Writable> sortedPartition = this.repartitionAndSortWithinPartitions(pairedRDD, 4);
        FilePairToPairFunction func1 = sasCtxt1.createFilePairToPairFunction();
        // coalesce(1) merges all partitions into one without a further shuffle. As a result, stage
        // 2's single FilePairToFileFunction call receives every pair stage 1 produces.
        JavaPairRDD<Writable, Writable> pairRDDFromEP = sortedPartition.mapPartitionsToPair(func1).coalesce(1);

// Stage 2: DS2 to DS2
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
        // Stage 1's output metadata is read on the driver here, before the only action below has
        // run either stage.
        taskCtxt2.setInputMetadataInfo(taskCtxt1.getOutputMetadataInfo());
        // The record format is set directly on the task context after sasCtxt2 is built, not
        // through the serialized job config.
        taskCtxt2.setOutputRecordFormat("DELIMITED");
        // Deletion happens on the driver before foreachPartition starts writing.
        this.deleteOutputFolder(taskCtxt2);
        FilePairToFileFunction toFile = sasCtxt2.createFilePairToFileFunction();
        // This action runs both stages. With one partition, toFile is invoked once.
        pairRDDFromEP.foreachPartition(toFile);

        // Called only after foreachPartition has returned, so every pair has been written first.
        this.writeOutputMetaData(taskCtxt2);

        this.stop();
    }

    public static void main(String[] args) throws Exception {
        CACase5FileDriver driver = new CACase5FileDriver(args);
        driver.drive();
    }
}

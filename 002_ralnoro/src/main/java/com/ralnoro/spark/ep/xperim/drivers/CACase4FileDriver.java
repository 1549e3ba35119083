/*
 * Runs one file-to-file pass on Spark. Eleven positional arguments fill a JobConfigHelper, and the
 * serialized job config's file name builds a SASContext. The input file is then read as key/value
 * pairs keyed by the threadLocalOrderBy argument, repartitioned and sorted within partitions, and
 * written out partition by partition through a FilePairToFileFunction. The output folder is
 * deleted before that write, output metadata is written after it, and the Spark session is stopped
 * last.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.FilePairToFileFunction;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;

public class CACase4FileDriver extends AbstractDriver {
    private static final Logger logger = Logger.getLogger(CACase4FileDriver.class);

    public CACase4FileDriver(String[] args) {
        super(args);
    }

    @Override
    public void drive() throws IOException {
        String[] args = this.getArgs();
        // Arguments are taken in a fixed order by post-incrementing i. Fewer than eleven arguments
        // throws ArrayIndexOutOfBoundsException before any Spark work starts.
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
        // Short.valueOf parses decimal text, so "3" gives trace level 3. Non-numeric text, or a
        // value outside -32768..32767, throws NumberFormatException.
        short trace = Short.valueOf(traceLevel).shortValue();

        JobConfigHelper jc = this.createJobConfigHelper();
        jc.setDs2FileName(threadds2);
        jc.setInputMetadataFileName(inputHdmd);
        jc.setOutputMetadataFileName(outputHdmd);
        jc.setOutputFolderName(outputFolder);
        jc.setOutputOverwrite(true);
        jc.setWriteOutputMetadata(true);
        jc.setOutputRecordFormat("DELIMITED");
        jc.setTraceLevel(trace);
        // All setters run before serializeJobConf, because only the returned file name is passed
        // on to createSASContext.
        String jobConfFileName = jc.serializeJobConf();
        SASContext sasCtxt1 = SASContextBuilder.createSASContext(this.getSparkSession(), jobConfFileName);
        TaskContext taskCtxt1 = sasCtxt1.getTaskContext();
        // Runs on the driver before foreachPartition, the first action, so deletion finishes
        // before any partition writes.
        this.deleteOutputFolder(taskCtxt1);

        JavaPairRDD<Writable, Writable> pairedRDD = this.createJavaPairRDDFromFile(sasCtxt1, threadLocalOrderBy);
        JavaPairRDD<Writable, Writable> sortedRDD = this.repartitionAndSortWithinPartitions(pairedRDD, 4);
        FilePairToFileFunction func1 = sasCtxt1.createFilePairToFileFunction();
        // foreachPartition is the action that actually runs the read, the shuffle and the sort. It
        // returns only after every partition has been handled, which is why writeOutputMetaData
        // comes after it.
        sortedRDD.foreachPartition(func1);

        logger.info(sortedRDD.toDebugString());

        this.writeOutputMetaData(taskCtxt1);

        this.stop();
    }



    public static void main(String[] args) throws Exception {
        CACase4FileDriver driver = new CACase4FileDriver(args);
        driver.drive();
    }
}

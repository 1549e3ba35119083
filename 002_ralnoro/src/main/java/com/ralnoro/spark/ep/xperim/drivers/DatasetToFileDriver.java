/*
 * Runs a SAS context over the rows of a Spark SQL query and has each partition write delimited
 * output files under /tmp/x. The output settings go into a Hadoop JobConf and into the context's
 * TaskContext, and the serialized JobConf is registered before any partition runs. After all
 * partitions finish, the driver writes the output metadata, deletes the JobConf's temporary local
 * files and stops Spark.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.DatasetToFileFunction;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Dataset input
 * 
 *         input1: job configuration file name input2: SQL query selecting
 *         the input dataset
 */
public class DatasetToFileDriver extends AbstractDriver {
    private static Logger logger = Logger.getLogger(DatasetToFileDriver.class);

    public DatasetToFileDriver(String[] args) {
        super(args);
    }

    @Override
    public void drive() throws IOException {

        String args[] = getArgs();
        
        String outputFolder  = "/tmp/x";
        
        // May need to update this when changing output folder
        String outputHdmd  = "/tmp/x.sashdmd";

        SparkSession sparkSession = getSparkSession();
        SparkContext sparkContext = this.getSparkContext();
        // Building the JobConf from Spark's Hadoop configuration keeps the cluster settings, and
        // the output options below are added on top of them.
        JobConf jobConf = new JobConf(sparkContext.hadoopConfiguration());
        FileOutputFormat.setOutputPath(jobConf, new Path(outputFolder ));
           // The metadata path, output folder and DELIMITED format set here are set again on the
           // TaskContext below, so both views of the job name the same output.
           jobConf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), outputHdmd);
           jobConf.set(InputParms.SAS_EP_OUTPUT.getConfigParm(), outputFolder );
           jobConf.set(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), "DELIMITED");

        boolean isOverwrite = false;
        SASContext sasContext = SASContextBuilder.createSASContext(sparkSession, args[0], isOverwrite);

        {
            TaskContext tc = sasContext.getTaskContext();
            tc.setTraceLevel((short) 10);
            tc.setDbMaxText(10);
            tc.setOutputMetadataFileName(outputHdmd);
            tc.setOutputFileName(outputFolder );
            tc.setOutputRecordFormat("DELIMITED");
            tc.setFileOutputMethod(true);
            // The JobConf is serialized only after all its output keys are set, so the file named
            // in the TaskContext already holds them.
            String jobConfFileName = UtilityFunctions.serializeJobConf(jobConf);
            tc.setJobConfFileName(jobConfFileName);
        }        

        {
    Dataset<Row> tableDataset = sparkSession.sql(args[1]);

        // Dataset based function called by foreachPartition
    {
        DatasetToFileFunction function = sasContext.createDatasetToFileFunction(tableDataset);
        // foreachPartition is an action, so the query runs here and each partition is passed to
        // the function before the next line executes.
        tableDataset.foreachPartition(function);
        // The metadata is written only after every partition has finished writing its files.
        this.writeOutputMetaData(sasContext.getTaskContext());

    }

        }

        logger.info("========================================== THIS IS THE END ===================================================");

        // cleanup the job configuration local files
        UtilityFunctions.deleteTemporaryFiles(jobConf);
        this.stop();
    }

    @Override
    public void test() {
    }

    /*
     * Main function.
     */
    public static void main(String[] args) throws Exception {

        // Create the driver to use.  Pass in options.
        DatasetToFileDriver driver = new DatasetToFileDriver(args);
        driver.drive();
    }

}

/*
 * Reads files as key/value pairs through HadoopFileInputFormat, turns each partition into Rows
 * with a SAS function, and inserts the result into the Hive table default.sparkout. The
 * command-line inputs and a fixed output folder are first written into a JobConf, and the SAS
 * context is built from it. Nothing is read until the insert runs. The JobConf's temporary files
 * are deleted after the insert finishes.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.channels.file.HadoopFileInputFormat;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.FilePairToDatasetFunction;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * File input
 * 
 *         input1: DS2 program file input2: input metadata (hdmd) file
 *         input3: input path
 */
public class FileDriver extends AbstractDriver {

    public FileDriver(String[] args) {
        super(args);
    }

    @Override
    public void drive() throws IOException {
        //////////////////////////////////////////////////////////////
        ///                                      INTRO
        //////////////////////////////////////////////////////////////

        String[] args = getArgs();

        SparkSession sparkSession = getSparkSession();
        JavaSparkContext jsc = getJavaSparkContext();

        //
        // Output path.
        //
        String outputFolder = "/tmp/xcsv";

        //////////////////////////////////////////////////////////////
        ///                          INPUT / OUTPUT INITIALIZATION
        //////////////////////////////////////////////////////////////
        //
        // This section (and the section before) are SAS specific.
        // They are required to process the options
        // and setup the environment
        //
        // Add options to the job conf
        //
        JobConf jobConf = createJobConfiguration();
        // args[2] becomes the input path, args[1] the input metadata key and args[0] the DS2
        // program key.
        FileInputFormat.setInputPaths(jobConf, new Path(args[2]));
        FileOutputFormat.setOutputPath(jobConf, new Path(outputFolder));
        jobConf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), args[1]);
        jobConf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), args[0]);
        // The output metadata path is derived from the folder, so "/tmp/xcsv" gives
        // "/tmp/xcsv.sashdmd".
        jobConf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), outputFolder + ".sashdmd");

        // Set boolean to write out metadata file
        jobConf.setBoolean(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm(), true);


        // The context is built from the finished JobConf, so every option above must be set before
        // this call.
        SASContext sasContext = SASContextBuilder.createSASContext(sparkSession, jobConf);
        sasContext.getTaskContext().setOutputTable("sparkout");
        sasContext.getTaskContext().setOutputTableOptions("stored as orc");
        sasContext.getTaskContext().setOverwrite(true);

        // hadoopRDD is lazy and only records how to read the input; the files are opened when the
        // insert below runs.
        JavaPairRDD<Writable, Writable> pairRDD = jsc.hadoopRDD(jobConf, HadoopFileInputFormat.class, Writable.class, Writable.class);

        FilePairToDatasetFunction mapper = sasContext.createFilePairToDatasetFunction();
        JavaRDD<Row> result = pairRDD.mapPartitions(mapper);
        // The mapper's encoder supplies the schema for the Rows it produces.
        Dataset<Row> resultds = sparkSession.createDataset(result.rdd(), mapper.getRowEncoder());

        // Force to hive
        sasContext.createOutputTable();
        DataFrameWriter<Row> writer = resultds.write();
        // insertInto needs the table to exist, which is why createOutputTable runs first. It is
        // also the action that triggers the read and the mapping, and it matches columns by
        // position.
        writer.insertInto("default.sparkout");


        UtilityFunctions.deleteTemporaryFiles(jobConf);

        this.stop();
    }

    public static void main(String[] args) throws Exception {

        // Create the driver to use.  Pass in options.
        FileDriver driver = new FileDriver(args);
        driver.drive();
    }
}

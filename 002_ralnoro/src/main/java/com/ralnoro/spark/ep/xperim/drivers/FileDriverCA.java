package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.PairPartitionedToDatasetFunction;
import com.ralnoro.spark.ep.functions.PairPartitionedToFileFunction;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.Tuple2;

/**
 * File input. Used to test the scenario of calling a function using the
 * hadoop RDD
 *
 * This test can input the data to the PairPartitionedToDatasetFunction
 * mapPartition function which will then output the result to a hive table.
 *
 * The data can also be used to test the "to file" function. In this case
 * PairPartitionedToFileFunction is used in the foreachPartition SparkRDD 
 * function.
 *
 * input1: DS2 program file
 * input2: input hdmd
 * input3: output hdmd
 * input4: output folder
 * input5: keys / comma delimited
 * input6: flag to indicate whether data is saved to file or to table
 */
public class FileDriverCA extends AbstractDriver
{

	private static final Logger logger = Logger.getLogger(FileDriverCA.class);

	public FileDriverCA(String[] args)
	{
		super(args);
	}

    /**
     * collect brings the whole RDD to the driver, so this suits only small inputs; every key and
     * value must be a SerializableBytesWritable or the cast fails.
     */
    private void collectAndPrintPairRDD(JavaPairRDD<Writable, Writable> pairRDD)
    {
        ////////////////////////////////////
        ////    COLLECT AND PRINT INPUT
        ///////////////////////////////////
        List<Tuple2<Writable, Writable>> asList = pairRDD.collect();
        Iterator<Tuple2<Writable, Writable>> it = asList.iterator();
        while (it.hasNext())
        {
            Tuple2<Writable, Writable> tuple = it.next();
            SerializableBytesWritable k = (SerializableBytesWritable) tuple._1;
            SerializableBytesWritable v = (SerializableBytesWritable) tuple._2;
            // getBytes may return a buffer longer than the valid data, and this conversion uses
            // the whole array rather than only the valid length.
            logger.info("K=[" + new String(k.getBytes()) + "] V=[" +
			            new String(v.getBytes()) + "]");
        }
    }

    private void collectAndPrintResult(JavaRDD<Writable> result1)
    {
        ////////////////////////////
        ////    COLLECT AND PRINT OUT
        ///////////////////////////
        List<Writable> list = result1.collect();
        Iterator<Writable> it = list.iterator();
        while (it.hasNext())
        {
            SerializableBytesWritable sbw = (SerializableBytesWritable) it.next();
            String s = new String(sbw.getBytes());
            logger.info(s);
        }
    }

	@Override
	public void drive() throws IOException
	{
		String[] args = getArgs();
		String ds2 = args[0];
        String inputHdmd = args[1];
        String outputHdmd = args[2];
        String outputFolder = args[3];
        String keys = args[4];
        // Only the text "true", in any case, selects file output; any other value sends the output
        // to the table.
        String isOutputToFile = args[5];

		JobConfigHelper jc = createJobConfigHelper();

		jc.setDs2FileName(ds2);
		jc.setInputMetadataFileName(inputHdmd);
        jc.setOutputMetadataFileName(outputHdmd);

        jc.setOutputFolderName(outputFolder);
		jc.setOutputOverwrite(true);
		jc.setWriteOutputMetadata(true);

        ///////////////////////////////////////////////
        // Set options based on output mechanism
        ///////////////////////////////////////////////
		if (isOutputToFile.equalsIgnoreCase("true"))
        {
            // Write the output to a delimited file
            jc.setOutputRecordFormat("DELIMITED");
        }
		else
        {
            // Write the data as native
            jc.setOutputRecordFormat("NATIVE");
        }
		jc.setTraceLevel((short)4);

        // Serialize the configuration. After that the
        // job configuration will be ready to be used
		String jobConfFileName = jc.serializeJobConf();


        ///////////////////////////////////////////
        //// INITIALIZE SAS CONTEXT
        ///////////////////////////////////////////

        // Initialize SAS context for the job
        SASContext sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
		TaskContext taskContext = sasContext.getTaskContext();

        // Specify the output table
        taskContext.setOutputSchemaName("default");
        // The schema and table set here need to name the same table that insertInto writes to
        // below, default.sparkout.
        taskContext.setOutputTable("sparkout");



        //Delete the output folder
		deleteOutputFolder(taskContext);


        //////////////////////////////////////////
        //// RUN THE CA ALGORITHM
        //////////////////////////////////////////

        // run the partitioning algorithm to generate pairRDD
		JavaPairRDD<Writable,Iterable<Writable>> partitionedByRDD = createJavaPairRDDFromFileGroupedByKey(sasContext, keys);


        ////////////////////////////////////////////
        //// EITHER WRITE THE RESULT TO FILE OR TABLE
        ////////////////////////////////////////////
        if (isOutputToFile.equalsIgnoreCase("true"))
        {
            // Write the result to an HDFS Delimited File

            // GET RECORD WRITER FUNCTION
            PairPartitionedToFileFunction mapperToFile = sasContext.createPairPartitionedToFileFunction();

            // MAIN FLOW: PartitionedByRDD -> mapperToFile -> delimited file
            partitionedByRDD.foreachPartition(mapperToFile);
            writeOutputMetaData(taskContext);
        }
		else
        {
           // WRITE THE RESULT TO TABLE

           // GET DATA PARTITION READER FUNCTION
           PairPartitionedToDatasetFunction partitionMapper = sasContext.createPairPartitionedToDatasetFunction();
           // MAIN FLOW: PartitionedByRDD -> mapperToDataset -> Dataset of Rows
           JavaRDD<Row> result = partitionedByRDD.mapPartitions(partitionMapper);
           Dataset<Row> resultds = this.getSparkSession().createDataset(result.rdd(), partitionMapper.getRowEncoder());
           DataFrameWriter<Row> writer =  resultds.write();
           // The table is created after the writer is obtained but before insertInto, which needs
           // the table to exist already.
           sasContext.createOutputTable();
           writer.insertInto("`default`.`sparkout`");

           // this is for test only
           Dataset<Row> r = this.getSparkSession().table("default.sparkout");
           // show reads the table back and prints at most 500 rows.
           r.show(500);
           //////////////////////////
        }


		this.stop();
	}

	public static void main(String[] args) throws Exception
	{

		// Create the driver to use.  Pass in options.
		FileDriverCA driver = new FileDriverCA(args);
		driver.drive();
	}
}

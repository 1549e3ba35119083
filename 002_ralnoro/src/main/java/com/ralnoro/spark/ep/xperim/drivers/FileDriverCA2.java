package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.FilePairToDatasetFunction;
import com.ralnoro.spark.ep.functions.MapToPairFunction;
import com.ralnoro.spark.ep.xperim.functions.GroupByFunction;
import com.ralnoro.spark.ep.xperim.functions.ReducerFunction;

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
 * hadoop RDD scenario
 *
 * input1: DS2 program to execute
 * input2: input hdmd
 * input3: output hdmd
 * input4: hdfs output folder
 */
public class FileDriverCA2 extends AbstractDriver
{

	private static final Logger logger = Logger.getLogger(FileDriverCA2.class);

	public FileDriverCA2(String[] args)
	{
		super(args);
	}

	@Override
	public void drive() throws IOException
	{
		String[] args = getArgs();
		String ds2 = args[0];
        String inputHdmd = args[1];
        String outputHdmd = args[2];
        String outputFolder = args[3];

		JobConfigHelper jc = createJobConfigHelper();


		jc.setDs2FileName(ds2);
		jc.setInputMetadataFileName(inputHdmd);
        jc.setOutputMetadataFileName(outputHdmd);


        jc.setOutputFolderName(outputFolder);
		jc.setOutputOverwrite(true);
		jc.setWriteOutputMetadata(true);
		// The DELIMITED setting is replaced straight away by NATIVE; the last call to
		// setOutputRecordFormat is the one that counts.
		jc.setOutputRecordFormat("DELIMITED");

        // write to a Hive table as a native Hive table
		jc.setOutputRecordFormat("NATIVE");

		jc.setTraceLevel((short)4);


		String jobConfFileName = jc.serializeJobConf();

        // initialize SAS context for the job
        SASContext sasContext = SASContextBuilder.createSASContext(this.getSparkSession(), jobConfFileName);

		TaskContext taskContext = sasContext.getTaskContext();

        // Specify the output table
        taskContext.setOutputSchemaName("default");
        taskContext.setOutputTable("sparkout");

        //Delete the output folder
		deleteOutputFolder(taskContext);

        // run the partitioning algorithm to generate
        // JavaPairRDD
        JavaPairRDD<Writable, Writable> pairRDD = createJavaPairRDDFromFile(sasContext);

        // STEP 1. INITIALIZING THE MAPPER AND RUNNING
        // THE MAPPING FUNCTION ON THE PARTITIONED RDD

        // creates the map function for performing DS2 code
        FilePairToDatasetFunction mapper = sasContext.createFilePairToDatasetFunction();

        // main flow: PairRDD -> mapper -> Dataset of Rows
        JavaRDD<Row> result = pairRDD.mapPartitions(mapper);

        Dataset<Row> resultds = this.getSparkSession().createDataset(result.rdd(), mapper.getRowEncoder());

        // Force to hive
        DataFrameWriter<Row> writer =  resultds.write();
        // insertInto needs the table to exist, so createOutputTable must come before it.
        sasContext.createOutputTable();
        writer.insertInto("`default`.`sparkout`");

        // this is for test only
        Dataset<Row> r = this.getSparkSession().table("default.sparkout");
        r.show(500);

        ////////////////////////////////////////
        // TEST POINT 5
        ////////////////////////////////////////
        ReducerFunction rf = new ReducerFunction();
        ////////////////////////////////////////
        GroupByFunction groupFunc = new GroupByFunction();
        // the reader refills one key and one value object per split: group a copy of each record
        JavaPairRDD<Writable, Writable> records = pairRDD.mapToPair(new MapToPairFunction());
        // The GroupByFunction result becomes the String key of each group.
        JavaPairRDD<String,Iterable<Tuple2<Writable, Writable>>> grouped2 = records.groupBy(groupFunc);

        ////////////////////////////////////////
        // TEST POINT 6
        ////////////////////////////////////////
        List<Tuple2<String,Iterable<Tuple2<Writable, Writable>>>> list = grouped2.collect();
        Iterator<Tuple2<String,Iterable<Tuple2<Writable, Writable>>>> it = list.iterator();
        while (it.hasNext())
        {
           Tuple2<String,Iterable<Tuple2<Writable, Writable>>> tuple = it.next();

             String ks1 = tuple._1();

            logger.info("KEY=[" + ks1 + "]");
           Iterable<Tuple2<Writable, Writable>> it2 = tuple._2;

           Iterator<Tuple2<Writable, Writable>>  itx = it2.iterator();
           while (itx.hasNext())
           {

                Tuple2<Writable, Writable> t = itx.next();
                SerializableBytesWritable kww = (SerializableBytesWritable)t._1();
                // Only the first getLength() bytes are valid; the backing array may contain
                // trailing bytes left over from earlier data.
                String tks1 = new String(kww.getBytes(), 0, kww.getLength());

                SerializableBytesWritable vbww = (SerializableBytesWritable)t._2();
                String tvs1 = new String(vbww.getBytes(), 0, vbww.getLength());

                logger.info("   KEY=[" + tks1 + "] VALUE=[" + tvs1 + "]");
           }

        }


        JavaPairRDD<Writable,Iterable<Writable>> grouped1 = records.groupByKey();

        ////////////////////////////////////////
        // TEST POINT 6
        ////////////////////////////////////////
        List<Tuple2<Writable,Iterable<Writable>>> list2 = grouped1.collect();
        Iterator<Tuple2<Writable,Iterable<Writable>>> it1 = list2.iterator();
        while (it1.hasNext())
        {
            Tuple2<Writable,Iterable<Writable>> tuple = it1.next();

            SerializableBytesWritable key = (SerializableBytesWritable)tuple._1();
            String ks1 = new String(key.getBytes(), 0, key.getLength());
            logger.info("KEY=[" + ks1 + "]");

            Iterable<Writable> it2 = tuple._2;
            Iterator<Writable> itx = it2.iterator();
            while (itx.hasNext())
            {
                SerializableBytesWritable bww = (SerializableBytesWritable)itx.next();
                String vs1 = new String(bww.getBytes(), 0, bww.getLength());

                logger.info("   VALUE=[" + vs1 + "]");
            }

        }
        // saveAsTextFile fails if outputFolder already exists.
        grouped1.saveAsTextFile(outputFolder);

        this.stop();
		this.stop();
	}

	public static void main(String[] args) throws Exception
	{

		// Create the driver to use.  Pass in options.
		FileDriverCA2 driver = new FileDriverCA2(args);
		driver.drive();
	}
}

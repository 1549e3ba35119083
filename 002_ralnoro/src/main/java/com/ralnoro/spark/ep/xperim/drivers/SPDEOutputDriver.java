/*
 * Configures a job with a DS2 program, input and output metadata and an SPD output format, then
 * runs that program over an input file with Spark. All settings go into a JobConfigHelper, which
 * is serialized to a file, and the SAS context is built from that file's name. The output folder
 * is cleared, the input is read as key/value pairs, and each partition is handed to the file
 * function. Output metadata is written after that action finishes, and temporary files are removed
 * last.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.FilePairToFileFunction;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.spark.api.java.JavaPairRDD;

public class SPDEOutputDriver extends AbstractDriver
{

	public SPDEOutputDriver(String[] args)
	{
		super(args);
	}

	@SuppressWarnings("resource")
	@Override
	public void drive() throws IOException
	{
		String[] args = getArgs();

		// Arguments are positional and read in this fixed order; fewer than 11 throws
		// ArrayIndexOutOfBoundsException.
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
		// The trace argument must parse as a short, for example "10", or a NumberFormatException
		// ends the run.
		short trace = Short.valueOf(traceLevel);
		String spdTableName = "sparkout";
		
		JobConfigHelper jc = createJobConfigHelper();
		
		jc.setDs2FileName(threadds2);
		jc.setInputMetadataFileName(inputHdmd);
		jc.setOutputMetadataFileName(outputHdmd);
		jc.setOutputFolderName(outputFolder);
		jc.setOutputRecordFormat("FIXED");
		jc.setOutputOverwrite(true);
		jc.setWriteOutputMetadata(true);
		jc.setTraceLevel(trace);
		jc.setTempFolder("/tmp/spd");
		jc.setSPDOutputFileName(spdTableName);
		// The metadata path is derived from the table name, giving /tmp/spd/sparkout.sashdmd
		// inside the temp folder set above.
		jc.setSPDOutputMetadataFileName("/tmp/spd/"+spdTableName+".sashdmd");
		
		jc.setOutputCommitterClass(FileOutputCommitter.class);
		jc.setOutputFormatClass(SPDOutputFormat.class);
		jc.setOutputFormatClass(SPDOutputFormat.class.getName());
		jc.setMapOutputKeyClass(Writable.class);
		jc.setMapOutputValueClass(BytesWritable.class);
		
		
		// Every setting above has to be made before this call, because the SAS context is created
		// from the serialized file name it returns.
		String jobConfFileName = jc.serializeJobConf();
		SASContext sasCtxt1 = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
		TaskContext taskCtxt1 = sasCtxt1.getTaskContext();
		// Clears the previous output before new files are written.
		deleteOutputFolder(taskCtxt1);
		
		JavaPairRDD<Writable, Writable> inputDataRDD = createJavaPairRDDFromFile(sasCtxt1);

		FilePairToFileFunction func1 = sasCtxt1.createFilePairToFileFunction();
		
		// foreachPartition is an action, so the job runs here and nothing comes back to the
		// driver; the function writes its own output.
		inputDataRDD.foreachPartition(func1);
		
		// Runs only after all partitions have finished, because the action above blocks until the
		// job ends.
		writeOutputMetaData(taskCtxt1);
		
		UtilityFunctions.deleteTemporaryFiles(jc.getJobConf());

		stop();
	}

	public static void main(String[] args) throws Exception
	{
		SPDEOutputDriver driver = new SPDEOutputDriver(args);
		driver.drive();

	}

}

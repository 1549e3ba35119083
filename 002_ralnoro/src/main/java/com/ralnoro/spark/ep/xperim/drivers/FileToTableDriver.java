package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.hadoop.ep.client.JobConfigHelper;
import com.ralnoro.spark.ep.drivers.AbstractDriver;

import java.io.IOException;

/**
 * This class is a test driver class to test the SAS Xperim functionality.
 *         
 * 
 * input1: DS2 program to execute
 * input2: input hdmd
 */
public class FileToTableDriver extends AbstractDriver
{

	public FileToTableDriver(String[] args)
	{
		super(args);
	}

	@Override
	public void drive() throws IOException
	{
	    String[] args = getArgs();
	    String ds2 = args[0];
	    String inputHdmd = args[1];

	    JobConfigHelper jc  = createJobConfigHelper();

	    jc.setDs2FileName(ds2);
	    jc.setInputMetadataFileName(inputHdmd);
	    // Output goes to the table default.sparkout, stored as ORC, and overwrites it on each run.
	    jc.setOutputTableName("sparkout");
	    jc.setOutputSchemaName("default");
        jc.setOutputTableOptions("stored as orc");
        jc.setOutputOverwrite(true);

        // NATIVE is the record format used in the other drivers here when writing to a table
        // rather than to delimited files.
        jc.setOutputRecordFormat("NATIVE");
	    // The serialized file is what the job reads, so every setting must come before this call.
	    String jobConfFileName = jc.serializeJobConf();
	    readHadoopFileUsingStandardFramework(jobConfFileName);

	    this.stop();
	}


    public static void main(String[] args) throws Exception
    {

        // Create the driver to use.  Pass in options.
        FileToTableDriver driver = new FileToTableDriver(args);
        driver.drive();
    }

}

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
 * input3: output folder
 */
public class FileDriver2 extends AbstractDriver
{

	public FileDriver2(String[] args)
	{
		super(args);
	}

	@Override
	public void drive() throws IOException
	{
	    String[] args = getArgs();
	    String ds2 = args[0];
	    String inputHdmd = args[1];
	    String outputFolder = args[2];

	    JobConfigHelper jc  = createJobConfigHelper();

	    jc.setDs2FileName(ds2);
	    jc.setInputMetadataFileName(inputHdmd);
	    // The output metadata path is derived from the folder, for example "out" gives
	    // "out.sashdmd".
	    jc.setOutputMetadataFileName(outputFolder + ".sashdmd");
	    jc.setOutputFolderName(outputFolder);
        jc.setOutputOverwrite(true);
	    jc.setWriteOutputMetadata(true);
	    jc.setOutputRecordFormat("DELIMITED");
	    // The configuration is serialized only after every setter has run; settings made after
	    // this call would not be in the file.
	    String jobConfFileName = jc.serializeJobConf();
	    // The job runs from the serialized file name, not from the helper object.
	    readHadoopFileUsingStandardFramework(jobConfFileName);

	    this.stop();
	}


    public static void main(String[] args) throws Exception
    {

        // Create the driver to use.  Pass in options.
        FileDriver2 driver = new FileDriver2(args);
        driver.drive();
    }

}

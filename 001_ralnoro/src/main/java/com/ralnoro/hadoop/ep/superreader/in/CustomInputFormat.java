/*
 * Lets a user-named InputFormat create the splits and the record readers, and wraps each reader in
 * a CustomReader before returning it.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.custom.CustomFileUtils;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.IOException;

import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/** 
 * CustomInputFormat delegates split creation and record reading to a user
 * specified InputFormat.
 * 
 */

@SuppressWarnings( "rawtypes" )
public class CustomInputFormat<K, V> extends FileInputFormat<K, V>
{	
	private static Logger logger = Logger.getLogger(CustomInputFormat.class);
	
	/** 
	 * Returns an array of user specified input splits
	 */
	@SuppressWarnings("unchecked")
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException 
	{
		InputSplit[]        splits          = null;
		InputFormat<K, V>   userInputFormat = null;

    	Hdmd hdmd = HdmdFactory.getInputHdmdSingleton( jobConf );
    	// The format class here comes from the input Hdmd, while getRecordReader builds its format
    	// through the one-argument createUserInputFormat.
    	userInputFormat = (InputFormat)CustomFileUtils.createUserInputFormat( jobConf, hdmd.getUserInputFormat() );
    	splits          = userInputFormat.getSplits( jobConf, numSplits );

		// Logs how many splits the user format produced.
		logger.info("Number of splits returned by [" + userInputFormat.getClass().getName() + "]=[" + splits.length + "]");
		
		return splits;
	}
	
	/**
	 * Return a user specified RecordReader wrapped in a CustomReader
	 */
	@SuppressWarnings("unchecked")
	@Override
	public RecordReader<K, V> getRecordReader( InputSplit inputSplit
											 , JobConf    jobConf
											 , Reporter   reporter) throws IOException
	{
		InputFormat<K, V>      userInputFormat = (InputFormat)CustomFileUtils.createUserInputFormat(jobConf);
		RecordReader<K, V>     userReader      = userInputFormat.getRecordReader( inputSplit
				, jobConf  
				, reporter);				
		// CustomReader declares its type parameters as <V, K>, so these arguments give its inner
		// RecordReader<K, V> the same types as userReader.
		CustomReader<V, K>     customReader    = new CustomReader<V, K>(jobConf, inputSplit, reporter);
		
		// setUserRecordReader checks the value type and throws IOException for an unsupported one,
		// so such a reader fails here, before any record is read.
		customReader.setUserRecordReader( userReader );

		return( customReader );
	}
}

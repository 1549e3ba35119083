package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.hadoop.ep.InputChannel;

import java.io.IOException;

import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * This superclass allows mappers to implement and use super readers.
 * 
 */
public abstract class SuperReaderSuperClass<K, V> implements RecordReader<K, V> {
	/**
	 * Public and set at construction; reader threads reach it through getReporter().
	 */
	public Reporter reporter;
	private JobConf jobConf;

	/**
	 * Create a SuperReaderSuperClass.
	 * @param reporter a Hadoop {@link Reporter}
	 */
	public SuperReaderSuperClass(Reporter reporter) {
		this.reporter = reporter;
	}
	
	/**
	 * Mappers using super readers must implement this method.
	 * This method is called by the super reader thread to read bytes.
	 * 
	 * @return the bytes of the next record, or null when the split has no more records
	 */
	public abstract byte[] next () throws IOException;
	
	/**
	 * Readers that support channels override this method.
	 * This method is called by the super reader thread when
	 * in the Spark native interface mode. This method 
	 * writes input records to the InputChannel
	 * passed in the parameter list.
	 * 
	 * @param inputChannel an instance of the InputChannel class
	 */
	public void readData(InputChannel inputChannel) throws IOException {
		// Only called when isSupportChannels() returns true, so readers that override one must
		// override both.
		throw new IOException("readData() : This routine has not been implemented.");
	}
	/**
	 * Tells the super reader thread whether this reader writes
	 * its input to an InputChannel via <code>readData()</code>.
	 * 
	 */
	public boolean isSupportChannels() {
		return false;
	}

	public Reporter getReporter() {
		return reporter;
	}

	public JobConf getJobConf() {
		return jobConf;
	}
	
	public void setJobConf (JobConf jobConf) {
		this.jobConf =jobConf;
	}
	

	/**
	 * Called when the next split is in a file with the same name as the previous one; returning
	 * true keeps this reader open and reuses it, false makes the thread close it and create a new
	 * reader.
	 */
	public boolean reset(JobConf conf, FileSplit split) throws IOException {
		return false;
	}
}

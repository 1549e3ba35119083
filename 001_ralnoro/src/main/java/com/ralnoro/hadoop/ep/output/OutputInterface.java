package com.ralnoro.hadoop.ep.output;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.ThreadInfo;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

/**
 * Superclass of output based implementation
 *
 */
public abstract class OutputInterface extends OutputChannelInterface {

	/**
	 * Does any startup needed, at the time of triggering output
	 */
	public abstract void initialize() throws IOException;

	/**
	 * @return Returns the outputMetadataInfo.
	 */
	public MetadataInfo getOutputMetadataInfo() throws IOException {
		return outputMetadataInfo;
	}

	/**
	 * @param outputMetadataInfo
	 *            The outputMetadataInfo to set.
	 */
	public void setOutputMetadataInfo(MetadataInfo outputMetadataInfo) {
		this.outputMetadataInfo = outputMetadataInfo;
	}

	/**
	 * @return Returns the reporter.
	 */
	public Reporter getReporter() {
		return reporter;
	}

	/**
	 * @param reporter
	 *            The reporter to set.
	 */
	public void setReporter(Reporter reporter) {
		this.reporter = reporter;
	}

	/**
	 * @return Returns the jobConf.
	 */
	public JobConf getJobConf() {
		// Returns whatever setJobConf stored, so storing a plain Configuration makes this cast
		// throw ClassCastException.
		return (JobConf)jobConf;
	}

	/**
	 * @param jobConf
	 *            The jobConf to set.
	 */
	public void setJobConf(Configuration jobConf) {
		this.jobConf = jobConf;
	}

	/**
	 * @return the threadInfoArray
	 */
	public ThreadInfo[] getThreadInfoArray() {
		return threadInfoArray;
	}

	/**
	 * @param count
	 *            the number of thread info entries to create
	 */
	public ThreadInfo[] createThreadInfoArray(int count) {
		// Replaces any earlier array, so references from a previous call stop seeing new entries.
		// Ids run from 0 to count-1.
		threadInfoArray = new ThreadInfo[count];
		for(int i=0; i<count; i++) {
			threadInfoArray[i] = new ThreadInfo();
			threadInfoArray[i].setId(i);
		}
		return threadInfoArray;
	}

	// Private methods and data.
	private MetadataInfo outputMetadataInfo;
	private Reporter reporter;
	private Configuration jobConf;
	private ThreadInfo[] threadInfoArray;
}

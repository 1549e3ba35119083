package com.ralnoro.hadoop.ep.versa;

import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * An input format for SAS Versa files producing {@code LongWritable}/{@code BytesWritable} records.
 */
public class EPVersaInputFormat extends FileInputFormat<LongWritable, BytesWritable>
{
	/**
	 * Computes the splits with a configured {@link VersaInputFormat} and hands them
	 * to the {@link SplitDistributor}.
	 */
	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException 
	{		
		// Adds the EP settings to the job before the Versa format reads metadata and computes
		// splits, so both see the same configuration.
		EpConfiguration.augment(jobConf);
		VersaInputFormat versaInputFormat = new VersaInputFormat();
		versaInputFormat.configure(jobConf);
		InputSplit[] splits = versaInputFormat.getSplits(jobConf, numSplits);

		// The distributor may regroup or reassign the Versa splits, so the returned array need not
		// match the computed one.
		return SplitDistributor.getDistribution(jobConf, splits);			
	}

	/**
	 * Uses the super reader when it is enabled, otherwise the record reader of
	 * a configured {@link VersaInputFormat}.
	 */
	@Override
	public RecordReader<LongWritable, BytesWritable> getRecordReader(
			InputSplit split, JobConf jobConf, Reporter reporter) throws IOException 
	{
		// When the super reader is on, each split is cast to FileSplit and the super reader builds
		// the Versa reader by class name.
		if(SuperReader.isEnabled(jobConf))
		{
			return new SuperReader<LongWritable, BytesWritable>(jobConf, (FileSplit)split, reporter, VersaInputFormat.class.getName());
		}
		else
		{
			// A new format is configured for each split, so the metadata file is read again in
			// every task.
			VersaInputFormat spdInputFormat = new VersaInputFormat();
			spdInputFormat.configure(jobConf);		
			return spdInputFormat.getRecordReader(split, jobConf, reporter);
		}
	}
}

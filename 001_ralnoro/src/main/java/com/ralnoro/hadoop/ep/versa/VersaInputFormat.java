package com.ralnoro.hadoop.ep.versa;

import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.sv.DPFFilter;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * SAS Versa FileInputFormat implementation for the old mapred API
 */
public class VersaInputFormat extends FileInputFormat<LongWritable, BytesWritable> implements JobConfigurable 
{
	private int recordLength;
	boolean configured = false;

	/**
	 * Reads the record length from the input metadata so that split sizes
	 * can be aligned to whole records, and installs the data file path filter.
	 */
	@Override
	public void configure(final JobConf jobConf)
	{
		// The record length must be positive, or computeSplitSize divides by zero.
		MetadataInfo inputMetadataInfo = MapperUtil.getMetadataFromFile(jobConf); 
		recordLength = inputMetadataInfo.getRecordLength();

		// Only files accepted by DPFFilter become input, so split computation sees data partition
		// files and no metadata file.
		setInputPathFilter(jobConf, DPFFilter.class);
		configured = true;
	}
	
	@Override // FileInputFormat
    public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException 
    {   
		// Split computation can also run without EPVersaInputFormat, so the EP settings are added
		// here too.
		EpConfiguration.augment(jobConf);
    	return super.getSplits(jobConf, numSplits);
    }
	
	@Override // FileInputFormat
	public RecordReader<LongWritable, BytesWritable> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException 
	{
		// Only FileSplit is accepted; any other split type fails with a ClassCastException.
		FileSplit fsplit = (FileSplit) split;
		reporter.setStatus(fsplit.toString());
		return new VersaRecordReader(fsplit, jobConf, reporter);				
	}

	/**
	 * Rounds the split size down to a multiple of the record length and adds one record.
	 * @param goalSize the preferred number of bytes for the FileSplit
	 * @param minSize the minimum possible FileSplit length
	 * @param blockSize the hdfs block size
	 */
	@Override
	public long computeSplitSize(long goalSize, long minSize, long blockSize) 
	{
		// Example: a split size of 1000 with record length 64 becomes 1000/64*64 + 64 = 960 + 64 =
		// 1024.
		long splitSize = super.computeSplitSize(goalSize, minSize, blockSize);
		// Adding one record after rounding down means the result is never below one record and can
		// go past the base size by up to one record.
		return splitSize/recordLength * recordLength + recordLength;
	}	

}

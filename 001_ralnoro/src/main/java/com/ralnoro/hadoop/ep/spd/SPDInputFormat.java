/*
 * Splits fixed-length record files on record boundaries and reads them with SPDRecordReader.
 * configure must run before splits are computed, since it loads the record length from the job's
 * metadata. It also installs DPFFilter as the input path filter used by split computation.
 */
package com.ralnoro.hadoop.ep.spd;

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

public class SPDInputFormat extends FileInputFormat<LongWritable, BytesWritable>	implements JobConfigurable {
	private int recordLength;
	boolean configured = false;
	
	@Override
	public void configure(JobConf job) {
		MetadataInfo inputMetadataInfo = MapperUtil
		.getMetadataFromFile(job);

		recordLength = inputMetadataInfo.getRecordLength();
		setInputPathFilter(job, DPFFilter.class);
		configured = true;
	}

	
	public InputSplit[] getSplits(JobConf job, int numSplits)
			throws IOException {
		EpConfiguration.augment(job);
		
		return super.getSplits(job, numSplits);
	}
	
	public RecordReader<LongWritable, BytesWritable> getRecordReader(
			InputSplit split, JobConf job, Reporter reporter)
			throws IOException {
		FileSplit fsplit = (FileSplit) split;
		// Shows the split's description as the task status before reading starts.
		reporter.setStatus(fsplit.toString());
		return new SPDRecordReader(fsplit, job, reporter);

	}

	public long computeSplitSize(long goalSize, long minSize,
			long blockSize) {
		long splitSize = super.computeSplitSize(goalSize, minSize, blockSize);
		// Rounds down to whole records and then adds one more record. A base size of 1000 with
		// record length 300 gives 900 + 300 = 1200, and an exact 900 also becomes 1200.
		return (splitSize / recordLength) * recordLength + recordLength;
	}
}

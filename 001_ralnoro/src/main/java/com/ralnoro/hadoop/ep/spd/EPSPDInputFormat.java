package com.ralnoro.hadoop.ep.spd;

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
 * This input format is intended to be used as the input format
 * for an EP process.
 *
 */
public class EPSPDInputFormat extends FileInputFormat<LongWritable, BytesWritable>{

    /**
	 * Computes the splits with an SPDInputFormat and distributes them.
	 */
	@Override
	public InputSplit[] getSplits(JobConf job, int numSplits)
			throws IOException {
		// Augmenting the job first gives the split computation and distribution the extended
		// settings.
		EpConfiguration.augment(job);
		final SPDInputFormat spdInputFormat =
			new SPDInputFormat();
		// configure must run before getSplits because split sizing depends on the record length it
		// loads.
		spdInputFormat.configure(job);
		// Delegate actual split computation to the SPDInputFormat
		InputSplit []splits = spdInputFormat.getSplits(job, numSplits);
		
		// Now muddy the waters by distributing the splits
		return SplitDistributor.getDistribution(job, splits);
	}

	@Override
	/**
	 * Return the appropriate record reader as determined by the
	 * configuration. Return the SuperReader record reader if
	 * enabled, otherwise the SPDInputFormat record reader.
	 * 
	 */
	public RecordReader<LongWritable, BytesWritable> getRecordReader(InputSplit split, JobConf job,
			Reporter reporter) throws IOException {
		if(SuperReader.isEnabled(job)) {
			// The SuperReader receives the delegate format's class name so it can build SPD
			// readers itself; the cast requires a FileSplit.
			return new SuperReader<LongWritable, BytesWritable>(job, (FileSplit)split, 
					reporter, SPDInputFormat.class.getName());
		}
		else {
			final SPDInputFormat spdInputFormat =
				new SPDInputFormat();
			// A fresh delegate is configured per call because record length and the path filter
			// come from the job.
			spdInputFormat.configure(job);
			
			return spdInputFormat.getRecordReader(split, job, reporter);
		}
	}
}

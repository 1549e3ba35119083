package com.ralnoro.access.hadoop.ep.delimited;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Input format for delimited files that returns SampleDelimitedRecordReader and does not split
 * compressed files.
 */
public class SampleDelimitedInputFormat extends FileInputFormat<LongWritable,Text> implements JobConfigurable {
	private static Logger logger = Logger.getLogger(SampleDelimitedInputFormat.class);

	/**
	 * Stores the compression codec information that was configured
	 */
	private CompressionCodecFactory compressionCodecs = null;
	
	@Override
	public void configure(JobConf conf) {
		
		compressionCodecs = new CompressionCodecFactory(conf);
	}
	/** 
	 * Makes sure the compression codecs are configured before computing the splits.
	 * 
	 * @param jobConf
	 * @param numSplits
	 * @return array of input splits to be map/reduced
	 * @throws IOException
	 */
	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits)
			throws IOException {
		// configure may not have been called yet
		if (compressionCodecs == null) {
			// configure must run before isSplitable, which uses the codec factory with no null
			// check.
			configure(jobConf);
		}
		
		InputSplit[] splits = super.getSplits(jobConf, numSplits);
		return splits;
	}
	  
	 /**
	  * Method to compute a reasonable split size
	 */
	@Override
	protected long computeSplitSize(long goalSize, long minSize, long blockSize) {
		
		long splitSize =  super.computeSplitSize(goalSize, minSize, blockSize);
		
		return splitSize;
	}

	/*
	 * Overriding this so that compressed files are not split
	 */
	@Override
	protected boolean isSplitable(FileSystem fs, Path file) {
		
		// A file with a known compression codec is kept as one split, since a compressed stream
		// cannot begin mid file.
		return (compressionCodecs.getCodec(file) == null);
	}

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split,
			JobConf jobConf, Reporter reporter) throws IOException {
		
		logger.info("Create a reader: " + SampleDelimitedRecordReader.class.getName());
		return new SampleDelimitedRecordReader(jobConf, (FileSplit) split, reporter);
	}

}

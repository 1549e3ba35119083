/*
 * Hadoop input format that hands each split of a JSON file to a record reader chosen by
 * compression. configure must run first, since it builds the codec factory that isSplitable and
 * getRecordReader use, and it also calls MapperUtil.getMetadataFromFile on the job. getSplits
 * passes the job to EpConfiguration.augment before the standard file splitting runs. Files
 * matching a known codec are kept whole and read by CompressedJsonRecordReader; others are split
 * and read by JsonRecordReader.
 */
package com.ralnoro.access.hadoop.ep.json;

import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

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

/**
 * Input format for JSON that splits along record boundaries.
 */
public class JsonInputFormat extends FileInputFormat<LongWritable, Text> implements JobConfigurable
{
	/**
	 * Null until configure runs.
	 */
	private CompressionCodecFactory compressionCodecs = null;

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException
	{
		EpConfiguration.augment(jobConf);

		return super.getSplits(jobConf, numSplits);
	}


	@Override
	public void configure(JobConf conf)
	{
		compressionCodecs = new CompressionCodecFactory(conf);
		MapperUtil.getMetadataFromFile(conf);
	}


	protected boolean isSplitable(FileSystem fs, Path file)
	{
		// A file whose name matches a known codec is read as one split.
		return compressionCodecs.getCodec(file) == null;
	}

	/**
	 * @see org.apache.hadoop.mapred.FileInputFormat#getRecordReader(org.apache.hadoop.mapred.InputSplit,
	 *      org.apache.hadoop.mapred.JobConf, org.apache.hadoop.mapred.Reporter)
	 */
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit genericSplit, JobConf job, Reporter reporter)
			throws IOException
	{
		Path file = ((FileSplit) genericSplit).getPath();

		// Uncompressed files go to JsonRecordReader, not to JSONRecordReader2.
		if (compressionCodecs.getCodec(file) == null)
		{
			JsonRecordReader dataBlockRecordReader = new JsonRecordReader(job, (FileSplit) genericSplit, reporter);
			return dataBlockRecordReader;
		}
		else
		{
			return new CompressedJsonRecordReader(job, (FileSplit) genericSplit, reporter);
		}
	}
}

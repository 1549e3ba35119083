/*
 * Computes splits for XML input and gives each split an XMLReader. getSplits creates the codec
 * factory before calling super.getSplits, which consults isSplitable for each file, so compressed
 * files become single whole-file splits.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;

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
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * The SuperReader's XML input format: returns an XMLReader per split; compressed files are not
 * split.
 */
public class XMLInputFormat extends FileInputFormat<LongWritable, Text>
{
    private CompressionCodecFactory compressionCodecs = null;

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException 
	{
		// Rebuilt on every getSplits call; isSplitable reads it only from within super.getSplits.
		compressionCodecs = new CompressionCodecFactory(jobConf);
		// Off by default; the filter is installed before files are listed, so filtered files get
		// no split.
		if (jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false)) {
			setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
		}
		return super.getSplits(jobConf, numSplits);
	}

    protected boolean isSplitable(FileSystem fs, Path file) {
        // A path whose suffix maps to a known codec is read whole.
        return compressionCodecs.getCodec(file) == null;
    }

    @Override
    public RecordReader<LongWritable, Text> getRecordReader(InputSplit inputSplit, JobConf job, Reporter reporter)  throws IOException
    {
      // The split must be a FileSplit; any other InputSplit type fails the cast.
      return new XMLReader(job, (FileSplit) inputSplit, reporter);
    }
}

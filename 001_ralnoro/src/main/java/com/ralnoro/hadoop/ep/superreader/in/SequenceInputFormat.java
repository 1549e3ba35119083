/*
 * Reads sequence files as Writable pairs. Input file names can optionally be filtered during split
 * planning, and each split's reader is built with metadata that MapperUtil loads from the job
 * configuration.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;

/**
 * The sequenceInput format class.
 *
 */
public class SequenceInputFormat extends SequenceFileInputFormat<Writable, Writable> {

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
		// The special-character file name filter is installed only when this flag is true;
		// otherwise splits are planned with no extra filter.
		if (jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false))
			setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
		return super.getSplits(jobConf, numSplits);
	}

	@Override
	public RecordReader<Writable, Writable> getRecordReader(InputSplit genericSplit, // file
																						// split
			JobConf job, // job configuration
			Reporter reporter) throws IOException {
		// Metadata is loaded on every getRecordReader call, once per split. The split must be a
		// FileSplit, or the cast fails.
		MetadataInfo meta = MapperUtil.getMetadataFromFile(job);
		return new SequenceReader(job, (FileSplit) genericSplit, meta, reporter);
	}

}

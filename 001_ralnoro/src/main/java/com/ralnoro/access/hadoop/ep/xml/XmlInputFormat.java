/*
 * Turns XML input paths into Hadoop splits and picks a record reader for each split. configure
 * builds the codec factory that both isSplitable and getRecordReader read. getSplits calls
 * configure itself when the framework has not, because isSplitable runs inside super.getSplits and
 * needs the factory. Files with a known compression codec stay whole, so each compressed split
 * starts at offset zero. The base-class splits pass through SplitDistributor before they are
 * returned, and getRecordReader prefers the SuperReader when the job enables it.
 */
package com.ralnoro.access.hadoop.ep.xml;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.XMLInputFormat;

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
 * Input format for XML files whose records are the elements named by the record tag. Uncompressed
 * files get XmlRecordReader, which seeks to the split offset; compressed files are one split each
 * and get CompressedXmlRecordReader. With the SuperReader enabled, XMLInputFormat reads instead.
 */
public class XmlInputFormat extends FileInputFormat<LongWritable, Text> implements JobConfigurable {

	/**
	 * Null until configure runs; getSplits tests for null to configure on demand.
	 */
	private CompressionCodecFactory compressionCodecs = null;

	@Override
	public void configure(JobConf conf) {
		compressionCodecs = new CompressionCodecFactory(conf);
		MapperUtil.getMetadataFromFile(conf);
	}

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
		EpConfiguration.augment(jobConf);
		if (compressionCodecs == null) {
			configure(jobConf);
		}
		// Off by default; the filter must be set before super.getSplits lists the input files, or
		// filtered files would still get splits.
		if (jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false)) {
			setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
		}
		InputSplit[] splits = super.getSplits(jobConf, numSplits);
		// The distributor's result is returned in place of the plain file splits.
		return SplitDistributor.getDistribution(jobConf, splits);
	}

	@Override
	protected boolean isSplitable(FileSystem fs, Path file) {
		// Called by super.getSplits for each file: a path whose suffix maps to a codec yields
		// false, so that file becomes a single split.
		return compressionCodecs.getCodec(file) == null;
	}

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter)
			throws IOException {
		reporter.setStatus(split.toString());
		// The SuperReader check comes before the codec check; it is handed this package's sibling
		// XMLInputFormat class name to read with.
		if (SuperReader.isEnabled(jobConf)) {
			return new SuperReader<LongWritable, Text>(jobConf, (FileSplit) split, reporter, XMLInputFormat.class.getName());
		}
		// compressionCodecs must already be set by configure or getSplits when this runs.
		if (compressionCodecs.getCodec(((FileSplit) split).getPath()) == null) {
			return new XmlRecordReader(jobConf, (FileSplit) split, reporter);
		}
		return new CompressedXmlRecordReader(jobConf, (FileSplit) split, reporter);
	}
}

/*
 * Adapts Hadoop's old mapred file input format so that a job's splits and record readers come from
 * an inner format, chosen by the file type in the input metadata. getSplits first adds
 * embedded-process settings to the job configuration and rejects versions below 14000. It then
 * asks the inner format for splits and hands them to SplitDistributor to be regrouped.
 * getRecordReader returns a wrapper that triggers the read on the executor, not a reader that
 * yields rows itself. configure must run before isSplitable can consult the compression codecs.
 */
package com.ralnoro.spark.ep.channels.file;

import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class SuperReaderInputFormat<K, V> extends FileInputFormat<K, V> implements JobConfigurable {

	private static final Logger logger = Logger.getLogger(SuperReaderInputFormat.class);

	/**
	 * Stays null until configure runs, and while it is null isSplitable treats every file as
	 * splittable.
	 */
	private CompressionCodecFactory compressionCodecs = null;
	/**
	 * Set only as a side effect of getDistributedSplits, so getInnerInputFormatClassName returns
	 * null on an instance whose getSplits hasn't run.
	 */
	private String innerInputFormatClassName;
	
	public void configure(JobConf jobConf) {
		compressionCodecs = new CompressionCodecFactory(jobConf);
	}

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
		logger.info("getSplits has been called.");
		// Runs before the version lookup, so the lookup sees any settings that augment adds.
		EpConfiguration.augment(jobConf);

		int epVersion = Version.getEPVersion(jobConf);
		// The check sits outside the try, so a rejected version throws without
		// deleteTemporaryFiles being called.
		if (epVersion < 14000) {
			throw new IOException("Embedded Process installed on the server is not supported.");
		}

		try {
			return getDistributedSplits(jobConf, numSplits);
		} catch (IOException e) {
			// Temporary files tied to the job are removed when splitting fails, and then the same
			// exception is rethrown unchanged.
			UtilityFunctions.deleteTemporaryFiles(jobConf);
			throw e;
		}
	}

	public RecordReader<K, V> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {

		Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
		String fileType = hdmd.getFileType().getName();
		// The metadata's type name is upper-cased to match the FileType constant names, for
		// example json maps to JSON.
		FileType epFileType = FileType.valueOf(fileType.toUpperCase());

		if (epFileType == null) {
			throw new IOException("Unable to get record reader. " + fileType + " is an invalid file type." + fileType);
		}
		Class<?> innerInputFormat = epFileType.getInputFormatClass();
		String innerClassName = innerInputFormat.getName();

		logger.info("Using Super Reader Wrapper. Inner input format class [" + innerClassName + "]");
		// The wrapper is essentially a Reader itself. We need to create a different
		// object to pass thru the actual input format type which will be used
		// by the Spark framework.
		return new SuperReaderWrapper<K, V>(jobConf, (FileSplit) split, reporter, innerClassName);
	}

	protected boolean isSplitable(FileSystem fs, Path filename) {
		// A file is splittable only when no codec matches its name, so a compressed file is read
		// whole by one split.
		return compressionCodecs != null ? compressionCodecs.getCodec(filename) == null : true;
	}

	@SuppressWarnings("unchecked")
	private InputSplit[] getDistributedSplits(JobConf jobConf, int numSplits) throws IOException {

		String inputHDMDFileName = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
		// Fails early when the input metadata setting is absent, before the Hdmd singleton is
		// loaded.
		if (inputHDMDFileName == null) {
			throw new IOException("Input metatdata must be provided.");
		}

		Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
		String fileType = hdmd.getFileType().getName();
		if (fileType.equals("JSON")) {
			throw new IOException("JSON is no supported.");
		}
		InputFormat<K,V> innerInputFormat = (InputFormat<K,V>) UtilityFunctions.constructInputFormatClass(jobConf, fileType, true);
		innerInputFormatClassName = innerInputFormat.getClass().getName();
		logger.info("Inner file input format class name [" + innerInputFormatClassName + "]");

		InputSplit[] splits = innerInputFormat.getSplits(jobConf, numSplits);
		// The job sees the regrouped result from SplitDistributor, not the inner format's own
		// splits.
		return SplitDistributor.getDistribution(jobConf,	splits);
	}

	public String getInnerInputFormatClassName() {
		return innerInputFormatClassName;
	}

}

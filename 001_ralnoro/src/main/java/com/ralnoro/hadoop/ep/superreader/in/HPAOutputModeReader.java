/*
 * Supplies a reader that yields no records: both next methods only log and report no data,
 * position and progress stay at zero, and reset keeps nothing it is given.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * HPAOutputMode reader class.
 *
 */
public class HPAOutputModeReader extends
		SuperReaderSuperClass<LongWritable, BytesWritable> {
	private static Logger logger = Logger.getLogger(HPAOutputModeReader.class);

	public HPAOutputModeReader(Reporter reporter) {
		super(reporter);
	}

	@Override
	public LongWritable createKey() {
		// A new empty key is made on every call; nothing in this reader ever fills it.
		return new LongWritable();
	}

	@Override
	public BytesWritable createValue() {
		return new BytesWritable();
	}

	@Override
	public long getPos() throws IOException {
		return 0;
	}

	@Override
	public float getProgress() throws IOException {
		return 0;
	}

	@Override
	public byte[] next() throws IOException {
		logger.info("next()");
		// Returns null rather than a byte array, so the byte-oriented read path gets no data here.
		return null;
	}

	@Override
	public synchronized boolean next(LongWritable key, BytesWritable value)
			throws IOException {
		logger.info("next(k,v)");
		// Always false, so a caller's read loop ends on its first call without key or value being
		// touched.
		return false;
	}

	@Override
	public void close() throws IOException {
		logger.info("Close has been called " + this.hashCode());
	}

	@Override
	public boolean reset(JobConf conf, FileSplit split) throws IOException {
		logger.info("Reset has been called " + this.hashCode());
		// Reports false after logging; neither the configuration nor the split is retained.
		return false;
	}

}

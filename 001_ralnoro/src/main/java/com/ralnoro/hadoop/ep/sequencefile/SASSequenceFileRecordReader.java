/*
 * Adapts Hadoop's SequenceFileRecordReader of RecordKey and RecordValue to EpRecordReader. The
 * split-based constructor builds the inner reader, which createKey, createValue, getPos,
 * getProgress and close use. next hands control to the superclass's processNext. getDataBlock
 * pulls one record at a time and wraps its value bytes in an InputData.
 */
package com.ralnoro.hadoop.ep.sequencefile;

import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.hadoop.ep.logging.AbstractLogger;
import com.ralnoro.hadoop.ep.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileRecordReader;

public class SASSequenceFileRecordReader extends EpRecordReader implements
		RecordReader<RecordKey, RecordValue> {
    private static AbstractLogger logger = 
    		LoggerFactory.getLogger(SASSequenceFileRecordReader.class);
	private SequenceFileRecordReader<RecordKey, RecordValue> reader = null;
	
	public SASSequenceFileRecordReader(Configuration conf, FileSplit split, Reporter reporter) throws IOException
	{
		super(conf, reporter);

		String method = "SASSequenceFileRecordReader";
        if (logger.isTrace) { logger.entry(method); }

		// Only this constructor creates the inner reader; the stream-based constructors pass their
		// arguments to the superclass and leave it null.
		reader = new SequenceFileRecordReader(conf, split);
		
        if (logger.isTrace) { logger.exit(method); }
	}

	public SASSequenceFileRecordReader(InputStream in, long offset,
			long endOffset, int maxLineLength) {
		super(in, offset, endOffset, maxLineLength);
	}

	public SASSequenceFileRecordReader(InputStream in, long offset,
			long endOffset, Configuration job) throws IOException {
		super(in, offset, endOffset, job);
	}

	@Override
	public void close() throws IOException {
		super.close();
		// The superclass is closed before the inner sequence file reader.
		reader.close();
	}

	@Override
	public RecordKey createKey() {
		return reader.createKey();
	}

	@Override
	public RecordValue createValue() {
		return reader.createValue();
	}

	@Override
	public long getPos() throws IOException {
		return reader.getPos();
	}

	@Override
	public float getProgress() throws IOException {
		return reader.getProgress();
	}
	
	@Override
	public synchronized boolean next(RecordKey key, RecordValue value) throws IOException 
	{
		// No record is read here; the key and value arguments are not passed on, and the
		// superclass's processNext receives this reader instead.
		return processNext(this);
	}
	
	/**
	 * Each block carries exactly one record. The value's bytes become the data, the record count
	 * is 1 and the data length is the byte array's length. The key is read but not placed in the
	 * block.
	 */
	public InputData getDataBlock(int blockSize) throws IOException
	{
		String method = "getDataBlock";
        if (logger.isTrace) { logger.entry(method); }

        boolean hasData = false;
        int blockCount = 0;
        RecordKey key = null;
        RecordValue value = null;
        byte [] theBuffer = null;
        InputData epServerInputData = new InputData();
        
		key = reader.createKey();
		value = reader.createValue();
		// Returns false at the end of the split; in that case no data, count or length is set,
		// only the control code.
		hasData = reader.next(key, value);
		
		if (hasData) {
			blockCount++;
			theBuffer = value.getBytes();
			epServerInputData.setData(theBuffer);
			epServerInputData.setNumberOfRecords(blockCount);
			epServerInputData.setDataLength(theBuffer.length);
		} else {
			if (logger.isTrace) { logger.trace("End of sequence file has been reached."); }	
			// Signal end of file
			epServerInputData.setControl(3);
		} 
		
        if (logger.isTrace) { logger.exit(method); }

		return epServerInputData;
	}
	
}

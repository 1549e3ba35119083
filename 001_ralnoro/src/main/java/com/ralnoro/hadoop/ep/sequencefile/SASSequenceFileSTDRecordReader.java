/*
 * A generic RecordReader that wraps Hadoop's SequenceFileRecordReader over a file split. It passes
 * createKey, createValue, getPos, getProgress and close straight to the inner reader. next reads
 * each record into the caller's key and value and keeps the value's bytes.
 */
package com.ralnoro.hadoop.ep.sequencefile;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.logging.AbstractLogger;
import com.ralnoro.hadoop.ep.logging.LoggerFactory;
import com.ralnoro.hadoop.ep.record.InputRecordContainer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.SequenceFileRecordReader;

public class SASSequenceFileSTDRecordReader<K, V> implements RecordReader<K, V> {
    private static AbstractLogger logger = 
    		LoggerFactory.getLogger(SASSequenceFileSTDRecordReader.class);
	private SequenceFileRecordReader<K, V> sasRecordReader = null;
	private InputRecordContainer inputRecordContainer;
	private byte [] theBuffer;

	
	public SASSequenceFileSTDRecordReader(Configuration conf, FileSplit split,
			MetadataInfo inputFileMetadata) throws IOException 
	{
		super();

		// The inner reader is built from the configuration and the split alone.
		sasRecordReader = new SequenceFileRecordReader(conf,
				split);
	}

	@Override
	public void close() throws IOException {
		sasRecordReader.close();
	}

	@Override
	public K createKey() {
		return sasRecordReader.createKey();
	}

	@Override
	public V createValue() {
		return sasRecordReader.createValue();
	}

	@Override
	public long getPos() throws IOException {
		return sasRecordReader.getPos();
	}

	@Override
	public float getProgress() throws IOException {
		return sasRecordReader.getProgress();
	}

	@Override
	public synchronized boolean next(K key, V value) throws IOException {
		String method = "next";
        if (logger.isTrace) { logger.entry(method); }
		boolean hasData = false;

		// Fresh objects are created here; the record is read into the caller's key and value.
		K _key = sasRecordReader.createKey();
		V _value = sasRecordReader.createValue();
		
        // Read the record
        if (sasRecordReader.next(key, value)) {
        	RecordValue sasByteArrayValue = (RecordValue) value;
			// Holds the bytes of the latest record read and is overwritten on each successful
			// call.
			theBuffer = sasByteArrayValue.getBytes();
			hasData = true;
        } else {
        	if (logger.isTrace) { logger.trace("End of sequence file has been reached."); }
        } 

        if (logger.isTrace) { logger.exit(method); }
		// hasData is true only when a record was read.
		return hasData;
	}

	
}

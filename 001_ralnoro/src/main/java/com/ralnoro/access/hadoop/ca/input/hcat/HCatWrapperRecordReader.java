/*
 * Adapts a mapreduce HCatalog record reader to the mapred RecordReader interface. The constructor
 * initializes the inner reader with the split and task context. next then advances the inner
 * reader and copies its current record into the caller's value, while getProgress and getPos are
 * both derived from the inner progress. An InterruptedException from the inner reader is rethrown
 * wrapped in CodeAcceleratorException. The static getBytes renders a record's fields as
 * delimiter-separated text.
 */
package com.ralnoro.access.hadoop.ca.input.hcat;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;

/**
 * A wrapper that adapts HCatRecordReader (the mapreduce variety) to
 * InputFormat<LongWritable, HCatRecord> (i.e. it adapts HCatInputFormat to the
 * mapred variety).
 *
 */
public class HCatWrapperRecordReader implements
		RecordReader<LongWritable, HCatRecord> {

	private final org.apache.hadoop.mapreduce.RecordReader<WritableComparable,HCatRecord> inner;
	private final LongWritable outKey = new LongWritable();
	/**
	 * Captured at construction only to turn fractional progress into an estimated byte position.
	 */
	private final long splitLength;

	public HCatWrapperRecordReader(org.apache.hadoop.mapreduce.RecordReader<WritableComparable,HCatRecord> recordReader,
			InputSplit split, JobConf conf, Reporter reporter, TaskAttemptContext context) throws IOException, InterruptedException {
		
		inner = recordReader;
		splitLength = split.getLength();
		
		// The inner reader must be initialized before nextKeyValue is called; doing it here makes
		// the reader usable as soon as construction returns.
		inner.initialize(split, context);
		
	}
	
	@Override
	public void close() throws IOException {
		inner.close();
	}

	@Override
	public LongWritable createKey() {
		// Returns the same LongWritable on every call rather than a new one.
		return outKey;
	}

	@Override
	public HCatRecord createValue() {
		// A new, empty record; next fills it in place through copy.
		return new DefaultHCatRecord();
	}

	/**
	 * Estimated as splitLength times progress, e.g. a 1000-byte split at progress 0.25 gives 250.
	 */
	@Override
	public long getPos() throws IOException {
		// estimated from the progress through the split
		return (long)(splitLength * getProgress());
	}

	@Override
	public float getProgress() throws IOException {
		try {
			return inner.getProgress();
		} catch (InterruptedException e) {
			throw new CodeAcceleratorException(e);
	    }
	}
	
	@Override
	public boolean next(LongWritable key, HCatRecord value) throws IOException {
		try {
			boolean nextKey = inner.nextKeyValue();
			if (nextKey) {
				// Keys carry no position; every record gets key 0.
				key.set(0);
				HCatRecord innerValue = inner.getCurrentValue();
				// Fills the record supplied by the caller from the inner reader's current record,
				// so callers keep reusing the object from createValue.
				value.copy(innerValue);
			}
			return nextKey;
		} catch (InterruptedException e) {
			throw new CodeAcceleratorException(e);
		} 
	}
	
	/**
	 * Null fields become empty text, and the delimiter goes only between fields. Example: fields
	 * [1, null, "x"] with ',' give "1,,x", and a record with no fields gives an empty array. The
	 * bytes use the platform default charset.
	 */
	public static byte[] getBytes(HCatRecord record, char delimiter) throws HCatException {
		
		List<Object> fields = record.getAll();
		int fieldCount = fields.size();

		StringBuilder sb = new StringBuilder();
		int idx = 0;
		
		for ( Object columnValueObject : fields ) {
			if ( columnValueObject != null ) {
	            sb.append(columnValueObject);
	        }
	        if (idx < fieldCount - 1) {
	            sb.append(delimiter);
	        }
			++idx;
		}
		
		return sb.toString().getBytes();
		
	}
	
	/**
	 * @deprecated This is provided for backwards compatibility only.
	 * Use the two-parameter {@link HCatWrapperRecordReader#getBytes(HCatRecord, char)} instead.
	 */
	@Deprecated
	@SuppressWarnings("unused")
	public static byte[] getBytes(HCatRecord record, char delimiter, List<String> fieldNames, HCatSchema schema) throws HCatException {
		
		// The field names and schema are ignored; the output matches the two-argument form.
		return HCatWrapperRecordReader.getBytes(record, delimiter);
	}
}

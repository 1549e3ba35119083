/*
 * Wraps a user RecordReader whose values are HCatalog records and feeds those records to an
 * InputChannel instead of building byte blocks. setRecordReader must be called first; it stores
 * the reader and rejects any other value type. readData then pulls records until the reader or the
 * channel stops. Key, value, position and progress calls pass straight to the user reader.
 */
package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.hadoop.ep.InputChannel;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;

public class CustomHCatRecordReader<V, K> extends EpRecordReader implements RecordReader<K, V> {
	private RecordReader<K, V> userReader;

	public CustomHCatRecordReader(Configuration conf, Reporter reporter) throws IOException {
		super(conf, reporter);
	}

	public CustomHCatRecordReader(InputStream in, long offset, long endOffset, int maxLineLength) {
		super(in, offset, endOffset, maxLineLength);        
	}

	public CustomHCatRecordReader(InputStream in, long offset, long endOffset, Configuration job) throws IOException {
		super(in, offset, endOffset, job);        
	}

	public RecordReader<K, V> getRecordReader() {
		return userReader;
	}

	public void setRecordReader(RecordReader<K, V> recordReader) throws IOException {
		this.userReader = recordReader;

		V value = userReader.createValue();
		// Only the class of a fresh sample value is checked; the key type is not constrained.
		if (!(value instanceof DefaultHCatRecord || value instanceof HCatRecord))
		{
			throw new IOException("User specified record reader returns a Key/Value pair that is not supported by the framework.");
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		userReader.close();
	}

	@Override
	public K createKey() {
		return userReader.createKey();
	}

	@Override
	public V createValue() {
		return userReader.createValue();
	}

	@Override
	public long getPos() throws IOException {
		return userReader.getPos();
	}

	@Override
	public synchronized boolean next(K key, V value) throws IOException {
		// The key and value arguments are unused; the work goes to the inherited processNext,
		// given this reader.
		return processNext((EpRecordReader) this);
	}

	@Override
	public float getProgress() throws IOException {
		return userReader.getProgress();
	}

	// Input serializer support
	@Override
	public boolean isSupportInputSerializer()
	{
		return true;
	}

	@Override
	public void readData(InputChannel inputChannel) throws IOException
	{
		// One key and value pair is reused for every record, so the channel must serialize each
		// record before the next read refills them.
		K key = userReader.createKey();
		V recordValue = userReader.createValue();

		// The user reader advances before the channel's failure flag is checked, so after a
		// failure at most one more record is read but not sent.
		while (userReader.next(key, recordValue) && !inputChannel.isFailed())
		{
			// Records that are not already DefaultHCatRecord are copied into one from their getAll
			// field list.
			inputChannel.serializeHCatalogRecord(recordValue instanceof DefaultHCatRecord ? (DefaultHCatRecord) recordValue : new DefaultHCatRecord(((HCatRecord) recordValue).getAll()));
		}
	}

	@Override
	public InputData getDataBlock(int blockSize) throws IOException 
	{
		throw new IOException("getDataBlock() : This routine has not been implemented.");
	}
}

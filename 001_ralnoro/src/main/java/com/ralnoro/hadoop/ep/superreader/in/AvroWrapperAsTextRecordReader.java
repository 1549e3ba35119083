package com.ralnoro.hadoop.ep.superreader.in;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * <p>This RecordReader wraps a user specified RecordReader and delegates
 * all calls to it, passing key and value in swapped order.</p>
 * 
 */

@SuppressWarnings( "rawtypes" )
public class AvroWrapperAsTextRecordReader<K, V> implements RecordReader<Text, Text> 
{
	private RecordReader<Text, Text> userReader;
	
	/**
	 * Ignores all arguments; setRecordReader must be called before any other method is used.
	 */
	public AvroWrapperAsTextRecordReader( org.apache.hadoop.conf.Configuration conf
										, InputSplit                           split
										, Reporter                             reporter) {}
	
	public void setRecordReader(RecordReader<Text, Text> reader) 
	{
		this.userReader = reader;
	}

	public void close() throws IOException 
	{
		userReader.close();
	}

	public Text createKey() 
	{
		return userReader.createKey();
	}

	public Text createValue() 
	{
		return userReader.createValue();
	}

	public long getPos() throws IOException 
	{
		return userReader.getPos();
	}

	public float getProgress() throws IOException 
	{
		return userReader.getProgress();
	}
	
	/**
	 * Calls the wrapped reader's next with value first and key second, so whatever it writes as
	 * key lands in the caller's value object and vice versa.
	 */
	public boolean next(Text key, Text linevalue) throws IOException 
	{
		// Key and value are handed to the underlying reader in swapped order
		return userReader.next(linevalue, key);
	}
}

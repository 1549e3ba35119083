package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.NativeTextBuffer;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.superreader.SuperReaderNativeSuperClass;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.Reporter;

public class DelimitedNativeReader<K, V> extends SuperReaderNativeSuperClass<K, V>
{
    private DelimitedLineReader liner;
    
	public DelimitedNativeReader( Configuration conf, FileSplit split, Reporter reporter) throws IOException
	{
		super(reporter);
		int linesToSkip = 0;
		liner = new DelimitedLineReader(conf, split);
		if (split.getStart()==0)  // This is the first split 
		{
			Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(conf);
			Integer headerLinesInteger = hdmd.getHeaderLines();
			if (headerLinesInteger != null)
			{
				linesToSkip = headerLinesInteger;
			}
			Text tempText = new Text();
			while (linesToSkip > 0) {
				liner.next(null, tempText);
				--linesToSkip;
			}		
		}
	}  
	public void close() throws IOException 
	{
	   liner.close();
	}

	public K createKey() 
	{
		return null;
	}
	public V createValue() 
	{
		return null;
	}
	public long getPos() throws IOException 
	{
		return liner.getPos();
	}
	public synchronized boolean next(K key, V value) throws IOException 
	{
		return false;
	}

	public float getProgress() throws IOException 
	{
		return liner.getProgress();
	}

	public byte[] next() throws IOException 
	{
		return null;
	}

	@Override
	public boolean next(NativeBuffer nativeBuffer) throws IOException
	{
		NativeTextBuffer nativeTextBuffer = nativeBuffer.getTextBuffer();
		if (liner.next(null, nativeTextBuffer ) )
		{
			nativeTextBuffer.set( Constants.NEWLINE );
			nativeBuffer.rowArraySize++;
			return true;
		}
		return false;
	}
}

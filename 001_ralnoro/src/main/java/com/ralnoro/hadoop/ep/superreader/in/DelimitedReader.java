package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.Reporter;

public class DelimitedReader extends SuperReaderSuperClass<LongWritable, Text>
{
    private LineRecordReader liner;
    
	public DelimitedReader( Configuration conf, FileSplit split, Reporter reporter) throws IOException
	{
	  super(reporter);
		int linesToSkip = 0;
		liner = new LineRecordReader(conf, split);

		if (split.getStart()==0)  // This is the first split 
		{
			Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(conf);
			Integer headerLinesInteger = hdmd.getHeaderLines();
			if (headerLinesInteger != null)
			{
				linesToSkip = headerLinesInteger;
			}
			Text tempText = new Text();
			LongWritable tempLW = new LongWritable();
			while (linesToSkip > 0) {
				liner.next(tempLW, tempText);
				--linesToSkip;
			}		
		}
	}  
	public void close() throws IOException 
	{
	   liner.close();
	}

	public LongWritable createKey() 
	{
		return liner.createKey();
	}
	public Text createValue() 
	{
		return liner.createValue();
	}
	public long getPos() throws IOException 
	{
		return liner.getPos();
	}
	public synchronized boolean next(LongWritable key, Text value)	throws IOException 
	{
		return liner.next(key,value);
	}

	public float getProgress() throws IOException 
	{
		return liner.getProgress();
	}

	public byte[] next() throws IOException 
	{
		byte[] recordBytes = null;
		Text recordText = liner.createValue();
		LongWritable	key	= liner.createKey();
		if(next(key, recordText)) {
		    recordText.append(Constants.NEWLINE,0,Constants.NEWLINE.length);
		    int size = recordText.getLength();
		    byte[] allBytes = recordText.getBytes();
		    recordBytes = new byte[size];
		    System.arraycopy(allBytes, 0, recordBytes, 0, size);
		}
		return recordBytes;
	}
}

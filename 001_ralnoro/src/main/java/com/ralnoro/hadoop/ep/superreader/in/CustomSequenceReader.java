package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class CustomSequenceReader extends SuperReaderSuperClass<Writable, Writable>
{
	private RecordReader<Writable, Writable> userRecordReader;
	// -2 for BytesWritable values, 50001 for Text values
	private int valueDataType;

	public CustomSequenceReader( Configuration conf, FileSplit split, Reporter reporter) {
		super(reporter);
	}

	public RecordReader<Writable, Writable> getUserRecordReader() {
		return userRecordReader;
	}
	public void setUserRecordReader(RecordReader<Writable, Writable> reader) throws IOException {
		Writable value =reader.createValue();
		userRecordReader=reader;
		if (value instanceof BytesWritable) { 
			valueDataType = -2;
		} else {
			if (value instanceof Text) {
				valueDataType = 50001;
			} else {
				throw new IOException("User specified record reader returns a Key/Value pair that is not supported by the framework.");
			}
		}
	}
	public RecordReader<Writable, Writable> getRecordReader() {
		return userRecordReader;
	}

	public void setRecordReader(RecordReader<Writable,Writable> _recordReader) {
		userRecordReader = _recordReader;
	}

	public void close() throws IOException {
		userRecordReader.close();
	}
	public Writable createKey() {
		return userRecordReader.createKey();
	}

	public Writable createValue() {
		return userRecordReader.createValue();
	}

	public long getPos() throws IOException {
		return userRecordReader.getPos();
	}

	public float getProgress() throws IOException {
		return userRecordReader.getProgress();
	}

	@Override
	public byte[] next() throws IOException {
		Writable userKey = null;
		Writable userRecord = null;
		byte[] recordBytes = null;
		boolean isGood = false;
		userRecord = userRecordReader.createValue();
		userKey=userRecordReader.createKey();
		isGood = userRecordReader.next(userKey, userRecord);
		if (!isGood) { 
			return null; 
		}
		if (valueDataType == 50001) {
			  Text recordText = (Text) userRecord;
			  int size = recordText.getLength();
			  byte[] allBytes = recordText.getBytes();
			  int lastCharPos = 0;
			  if (allBytes.length  >= size ) {
	                	  lastCharPos = size-1;
	               }else {
	                	  lastCharPos = allBytes.length-1;
	               }	    
	              if (size > 0 && (allBytes[lastCharPos] == Constants.NEWLINE[0] || allBytes[lastCharPos] == Constants.CR[0]) ) {
                 	  // Text already ends with a line terminator
	            	  recordBytes = new byte[size];
		              System.arraycopy(allBytes, 0, recordBytes, 0, size);
			          return recordBytes;
	              }
		      recordBytes = new byte[size+1];
		      System.arraycopy(allBytes, 0, recordBytes, 0, size);
		      System.arraycopy(Constants.NEWLINE, 0, recordBytes, size, Constants.NEWLINE.length);
                      return recordBytes;
 		}
		BytesWritable allBytes = (BytesWritable) userRecord;
		int size = allBytes.getLength();
		byte[] bytes = allBytes.getBytes();
		if (size == bytes.length) {
		    return bytes;
                } 
		recordBytes = new byte[size];
	        System.arraycopy(bytes, 0, recordBytes, 0, size);
	        return recordBytes;
                 
	}

	public synchronized boolean next(Writable callerKey, Writable callerRecord) throws IOException {
		byte[] recordBytes = next();
		if(recordBytes == null) {
			return false;
		}
		if (valueDataType == 50001) {
		  Text recordText = (Text) callerRecord;
		  recordText.set(recordBytes, 0, recordBytes.length);
		} else {
		  BytesWritable allBytes = (BytesWritable) callerRecord; 
		  allBytes.set(recordBytes, 0, recordBytes.length);
                }
		return true;
	}	
}

package com.ralnoro.access.hadoop.ep.delimited;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Plain line reader over a file split that reports progress on each read.
 */
public class SampleDelimitedRecordReader implements RecordReader<LongWritable, Text> {

	private LineRecordReader liner;
	private Reporter reporter;
	
	  public SampleDelimitedRecordReader(Configuration conf, FileSplit split, Reporter reporter) throws IOException  {
		 
		  this.liner = new LineRecordReader(conf, split);
		  this.reporter = reporter;
		  
	     }
	    
	    public void close() throws IOException {
			liner.close();
		}

		public LongWritable createKey() {
			return liner.createKey();
		}

		public Text createValue() {
			return liner.createValue();
		}

		    public long getPos() throws IOException 
		    {
		    	return liner.getPos();
		    }

		    /**
		     * Method to read the next value
		     * 
		     * @param key The key to read the record into
		     * @param value The Text object to read the record into
		     * @see org.apache.hadoop.mapred.RecordReader#next(java.lang.Object,java.lang.Object)
		     * 
		     * @return boolean indicating whether more data was found to be read
		     *  
		     * @throws IOException if data from the input stream cannot be read
		     * 
		     * */
			    public synchronized boolean next(LongWritable key, Text value) throws IOException {
		         // Reports progress before every read so a slow read is not seen as a stalled
		         // task.
		         reporter.progress();
		        
		        return liner.next(key, value);
		      }
		    

			public float getProgress() throws IOException {
				return liner.getProgress();
			}

}

package com.ralnoro.access.hadoop.ep.delimited;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.model.InputData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Reads delimited data line by line through a Hadoop LineRecordReader:
 * <br/><br/>
 * 1.  Header lines are skipped at the start of the file
 * <br/>
 * 2.  Each non empty row gets a new line character added to it, regardless of length or contents
 * <br/>
 * 3.  If you need to override this behavior, you *must* create your own RecordReader.  
 * 
 */
public class DelimitedRecordReader extends EpRecordReader implements RecordReader<LongWritable, Text>{

	
	 /**
	  * Reads lines of a delimited file, skips header lines at the start of a file, and puts a
	  * newline after every non empty row in each block.
	  */
	 private LineRecordReader liner;
	 private LongWritable _key = null;
	 private ByteArrayOutputStream byteStream =  null;
	 
	    /**
	     * Delimited Constructor
	     * @param conf Configuration object used to hold configuration parameters
	     * @param split FileSplit to read
	     * @param reporter Reporter object, used for progress reporting
	     *
	     * @throws IOException on failure to read the InputStream
	    */
	     public DelimitedRecordReader(Configuration conf, FileSplit split, Reporter reporter) throws IOException  {
			 
	    	 super(conf, reporter);
	    	 
	    	 /*
	    	  * delegating to the existing Hadoop mechanism
	    	  */
	         liner = new LineRecordReader(conf, split);
	         
	         // Only this constructor makes the line reader and buffer; the other two leave them
	         // null.
	         byteStream = new ByteArrayOutputStream();
	        
	         /*
	          * header lines only exist at the start of the file
	          */
	         if( split.getStart()==0 )
	         {
	        	 /*
	        	  * skip header lines
	        	  */
	        	 int linesToSkip = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), 0);
	        	 Text  tempText = new Text();
	        	 LongWritable tempLW = new LongWritable();
	        	 while(linesToSkip > 0 ){
	        		 
	        		 // The result of next is ignored, so a file shorter than the header count ends
	        		 // up read to its end.
	        		 this.liner.next( tempLW, tempText );
	        		 linesToSkip--;
	        	 }
	        
	        	 
	         }
	         
	     }
	  
	    
	    /**
		 * A base class constructor to hold a byte buffer and parameters for a subclass record reader
		 * @param in
		 * @param offset
		 * @param endOffset
		 * @param maxLineLength
		 */
		public DelimitedRecordReader(InputStream in, long offset, long endOffset, int maxLineLength) {
	    	
			super(in,offset,endOffset,maxLineLength);
	    	
	    }

	    /**
		 * A base class constructor to hold a byte buffer and parameters for a subclass record reader
		 * @param in
		 * @param offset
		 * @param endOffset
		 * @param job JobConf object used to hold configuration parameters
		 * @throws IOException
		 */
		public DelimitedRecordReader(InputStream in, long offset, long endOffset, Configuration job) throws IOException {
	
			super(in,offset,endOffset,job);
	    	
	    }	
	    
		/**
		 * Method to perform all necessary cleanup.
		 *
		 * @throws IOException
		 */
		public void close() throws IOException {
			
			super.close();
			if (liner != null) {
				liner.close();
			}
			if (byteStream != null) {
				byteStream.close();
			}
	
		}
	    
		/**
		 * Method to create a key object to read with
		 *
		 * @return LongWritable on which to call "next" in order to the read data
		 * */
		public LongWritable createKey() {
			return liner.createKey();
		}
		
		/**
		 * Method to create a Text object to read with
		 *
		 * @return Text object on which to call "next" in order to the read data
		 * */
		public Text createValue() {
			return liner.createValue();
		}
		
		  /**
	     * Method to return the position so far, in the file
	     *
	     *@return long value of the current byte position
	     *@ throws IOException
	     */
	    public long getPos() throws IOException 
	    {
	    	return liner.getPos();
	    }

		    /**
		     * Method to read the next value
		     * 
		     * @param key The key to read the record into
		     * @param value The Text object to read the record into
		     * 
		     * @return boolean indicating whether more data was found to be read
		     *  
		     * @throws IOException if data from the input stream cannot be read
		     * @see org.apache.hadoop.mapred.RecordReader#next(java.lang.Object,java.lang.Object)
		     * */
		    public synchronized boolean next(LongWritable key, Text value) throws IOException {
		    	
		    	// The key is kept so getDataBlock can pass it to the line reader; next must run
		    	// before any block read.
		    	this._key = key;
		    	
		    	return processNext(this); 
		    	
		    }


		  /**
	     * Returns the progress of the file read at the moment
	     *
	     * @return float with the percentage of progress so far
	     * @throws IOException
	     */
	    public float getProgress() throws IOException {
	    	return liner.getProgress();
	    }
	    

	    @Override
	   public InputData getDataBlock(int blockSize) throws IOException{
	   
	    	InputData inputData = new InputData();
	    	Text linevalue = null;
	    	byte[] linevalueBytes = null;
	    	boolean retval = false;
	    	int counter = 0;
	    	
	    	/*
	    	 * ensure that the stream is reset before reading from it
	    	 */
	    	byteStream.reset();
	    	
	    	do 
	    	{
	     		linevalue = new Text();
	    		retval = liner.next(_key, linevalue);
	    		// Read before checking retval; at end of input the length is 0 and not used.
	    		int size = linevalue.getLength();
	    		
	    		/*
	    		 * this method will return false if there is no more data to be read
	    		 * Here, we set the control object to break out of the calling methods loop
	    		 */
	    		if( !retval )
	    		{
	    			inputData.setControl(3);
	    			
	    			/*
	    			 * breaking out of the loop immediately because it is time to return
	    			 */
	    			break;
	    		}
	    				    	
	    		linevalueBytes = linevalue.getBytes();
	    		
	    		/*
	    		 * If we have a non empty row, count it for the block
	    		 */
	    		if( linevalueBytes == null || (size == 0 ) ){
	    		    
	    	    	continue; 
	    	    }
	    		
	    		byteStream.write( linevalueBytes, 0, size);
	    		
	    		/*
	    		 * terminate the row
	    		 */
	    		byteStream.write( Constants.NEWLINE, 0, Constants.NEWLINE.length );
	    		
	    	    counter++;
	    	    
	    	} while ( counter < blockSize );
	    		
	    		
	    	// Fewer than blockSize when input ends; control 3 tells the caller it is the last
	    	// block.
	    	inputData.setNumberOfRecords(counter);
	    	inputData.setData( byteStream.toByteArray());
	    	inputData.setDataLength(inputData.getData().length);
	    	
	    	return inputData;
	   
	    }
	    
}

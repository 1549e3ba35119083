package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Wraps another RecordReader whose values are Text or BytesWritable and packs its rows into
 * blocks; the wrapped reader must be set through setRecordReader before any read, close or
 * position call.
 */
public class CustomSequenceFileRecordReader extends EpRecordReader implements RecordReader<Writable,Writable>{


	/**
	 * This holds a reference to the actual RecordReader object this class wraps
	 */
	private RecordReader<Writable,Writable> _recordReader;

	
   /**
	* This holds the ByteStream object that will be used to return row data for this reader
	*/
   private ByteArrayOutputStream _byteStream =  null;
   
   /**
    * The wrapped RecordReader may return either Text or BytesWritable values.
    * Since we have to support both, we check the type of the value object returned
    */
   private boolean valueIsText = false;
   /**
    * Line terminators used to decide whether a text row already ends
    * with a line break before a newline character is appended to it
    */
  private static final byte CR = '\r';
  private static final byte LF = '\n';
  
   /**
    * Appended to text rows whose last byte is neither LF nor CR, so each row in a block ends with
    * a line break.
    */
   private byte[] _newline = {'\n'};
   
   /**
    * Constructor for a custom sequence file reader
    * @param conf The JobConf object
    * @param reporter The Hadoop Reporter object
    * @throws IOException
    */
   public CustomSequenceFileRecordReader(Configuration conf, Reporter reporter) throws IOException {
  	 
  	 super(conf,reporter);
  	 
  	// Only this constructor creates the buffer; the other two leave it null, so getDataBlock and
  	// close need this one.
  	_byteStream = new ByteArrayOutputStream(65536);
  	 
  	 
   }
   
	/**
	 * A base class constructor to hold a byte buffer and parameters for a subclass record reader
	 * @param in
	 * @param offset
	 * @param endOffset
	 * @param maxLineLength
	 */
	public CustomSequenceFileRecordReader(InputStream in, long offset, long endOffset,
			int maxLineLength) {
		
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
	public CustomSequenceFileRecordReader(InputStream in, long offset, long endOffset, Configuration job) throws IOException{
		
		super(in,offset,endOffset,job);
		
	}	
	
	/**
	 * Method to get the actual RecordReader object this class wraps
	 * @return
	 */
	public RecordReader<Writable, Writable> getRecordReader() {
		return _recordReader;
	}

	/**
	 * Method to set the actual RecordReader object for this class to wrap
	 * @param _recordReader
	 */
	public void setRecordReader(RecordReader<Writable,Writable> _recordReader) {
		this._recordReader = _recordReader;
	}
	
	 /**
	   * Method to return the position so far, in the file
	   *
	   *@return long value of the current byte position
	   *@ throws IOException
	   */
	 public long getPos() throws IOException 
	 {
		 return _recordReader.getPos();
	 }
	 
	 /**
	   * Method to perform all necessary cleanup.
	   *
	   * @throws IOException
	   */
	  public void close() throws IOException {
		  
		  // The base class is closed first, then the wrapped reader, then the buffer; a failure in
		  // an earlier close skips the later ones.
		  super.close();
		  _recordReader.close();
			_byteStream.close();
	    
	  }

	    /**
	     * Method to create a key object to read with
	     *
	     * @return Writable on which to call "next" in order to the read data
	     * */
	public Writable createKey() {
		return _recordReader.createKey();
	}

	    /**
	     * Method to create a value object to read with
	     *
	     * @return Writable object on which to call "next" in order to the read data
	     * */
	public Writable createValue() {
		return _recordReader.createValue();
	}

	 /**
	   * Returns the progress of the file read at the moment
	   *
	   * @return float with the percentage of progress so far
	   * @throws IOException
	  */
	 public float getProgress() throws IOException {
		 return _recordReader.getProgress();
	 }

	    /**
	     * Method to read the next value
	     * 
	     * @param key The key to read the record into
	     * @param value The object to read the record into
	     * 
	     * @return boolean indicating whether more data was found to be read
	     *  
	     * @throws IOException if data from the input stream cannot be read
	     * @see org.apache.hadoop.mapred.RecordReader#next(java.lang.Object,java.lang.Object)
	     * */
	    public synchronized boolean next(Writable key, Writable value) throws IOException {
	    	// The value type is checked on every call because getDataBlock trusts valueIsText to
	    	// pick its cast; any type other than Text or BytesWritable fails here before reading.
	    	Writable customValue  = _recordReader.createValue();
	    	
	    	if( customValue instanceof Text ){
	    		// The flag is never reset to false, so one wrapped reader must give a single value
	    		// type.
	    		valueIsText = true;
	    	}
	    	else if( customValue instanceof BytesWritable) {
	    		/*
			     * nothing to do here
			     */
			 } else {
				 String msgDetail = MessageFormat.format(
							MapperUtil.getResourceBundle(this.getJobConf()).getString(
									"reader.custom.seq.file.data.type.error.fmt.txt"),
							"org.apache.hadoop.io.BytesWritable", "org.apache.hadoop.io.Text");

			   throw new IOException(msgDetail);
		 }
	    	// The base class drives the reading from here, passing this reader as the source of
	    	// data blocks.
	    	return processNext(this);
	    }


		/**
	     *Method to read the stream in a block of rows
	     *
	     * @param blockSize int, the number of records to read into the return object
	     * 
	     * @return InputData object containing a block of data to send to the Output Stream
		 * @throws IOException 
	     * */
	   public InputData getDataBlock(int blockSize) throws IOException{
	   
	    	InputData inputData = new InputData();
	    	Writable linevalue = null;
	    	Writable key = null;
	    	byte[] linevalueBytes = null;
	    	Text lineValueAsText = null;
	    	BytesWritable lineValueAsBytes = null;
	    	boolean isGood = false;
	    	int counter = 0;
	    	int lastCharPos = 0;
	    	
	    	/*
	    	 * reset the stream so that its position is at 0
	    	 */
	    	_byteStream.reset();
	    	
	    	// The loop ends after blockSize counted rows or at end of input; a blockSize of zero
	    	// or less still reads one record, as the test is at the bottom.
	    	do 
	    	{
	     		int size = 0; 
	       		linevalue = _recordReader.createValue();
	    		key = _recordReader.createKey();
	    		
	    		// Fresh key and value objects are made for each record, so no bytes are left over
	    		// from the row before.
	    		isGood = _recordReader.next( key, linevalue);
	    		
	    		/*
	    		 * this method will return false if there is no more data to be read
	    		 * Here, we set the control object to break out of the calling methods loop
	    		 */
	    		if( !isGood )
	    		{
	    			// Control code 3 marks end of input for the caller; the rows already buffered
	    			// are still returned with it.
	    			inputData.setControl(3);
	    			
	    			/*
	    			 * breaking out of the loop immediately because it is time to return
	    			 */
	    			break;
	    		}
	  
	    		if( valueIsText ){
	    			lineValueAsText = (Text) linevalue;
	    			// getBytes may return a backing array longer than the row, so only the first
	    			// getLength bytes are valid.
	    			size = lineValueAsText.getLength();
	    			linevalueBytes = lineValueAsText.getBytes();
	    		}
	    		else {
	    			lineValueAsBytes = (BytesWritable) linevalue;
	    			size =  lineValueAsBytes.getLength();
	    			linevalueBytes = lineValueAsBytes.getBytes();
	    		}
	    		   		
	    		/*
	    		 * If we have a non empty row, count it for the block
	    		 */
	    		if( linevalueBytes == null || (size == 0 ) ){
	    		    
	    	    	// Empty rows are dropped and not counted, so a run of them can read more than
	    	    	// blockSize records.
	    	    	continue; 
	    	    }
	    		_byteStream.write( linevalueBytes, 0, size);
	    		
	    		
	    		/*
	    		 * if the data is text:
	    		 *   check the last character of the row and append a new line
	    		 *   character unless the row already ends with one
	    		 */
	    		if(valueIsText){
	    			 // Picks the last valid byte; for a 5 byte row in an 8 byte array this is
	    			 // position 4.
	    			 lastCharPos = linevalueBytes.length >= size ? (size - 1): linevalueBytes.length-1;
	    	    	
	    	    	if( ( linevalueBytes[lastCharPos] != LF ) && (linevalueBytes[lastCharPos] != CR)){
	    	    		
	    	        
	    	    		_byteStream.write( _newline, 0, _newline.length );
	    	    		
	    	    	}
	    		} 
	    		
	    	    
	    	    // Only rows written to the buffer are counted.
	    	    counter++;
	    	    
	    	} while ( counter < blockSize );
	    		
	    		
	    	// The count may be lower than blockSize when input ends; on an immediate end it is 0
	    	// and the data is empty.
	    	inputData.setNumberOfRecords(counter);
	    	// toByteArray returns a new array, so a later reset of the buffer leaves this block
	    	// intact.
	    	inputData.setData( _byteStream.toByteArray());
	    	inputData.setDataLength(inputData.getData().length);
	    	
	    	return inputData;
	   
	    }
	    
}

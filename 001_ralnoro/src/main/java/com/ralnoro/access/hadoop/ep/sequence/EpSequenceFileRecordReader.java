/*
 * Reads records from a Hadoop sequence file split and turns each value into a newline-terminated
 * text record, collected into blocks by getDataBlock. Values of the five standard Writable types
 * are written as their text form. Any other value type is flattened column by column, calling
 * public getters named after the metadata columns and joining the results with the separator.
 * next() hands control to the base class's processNext, passing this reader. Only the
 * Configuration/FileSplit constructor sets up the sequence reader, byte stream and metadata; the
 * stream-based constructors initialise only the base class and leave these fields null.
 */
package com.ralnoro.access.hadoop.ep.sequence;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileRecordReader;

/**
 * Reads Hadoop sequence files and writes each record's value as delimited text,
 * using reflection on the value object for non-standard value types.
 */
public class EpSequenceFileRecordReader<K, V> extends EpRecordReader implements RecordReader<K, V>
{
	/**
	 * Delegate that does the sequence file decoding; keys, values, position and progress all come
	 * from it.
	 */
	private SequenceFileRecordReader<K,V> recordReader = null;
	/**
	 * Reused across blocks: it starts at 64 KiB, grows as needed and is reset at the start of each
	 * getDataBlock.
	 */
	private ByteArrayOutputStream byteStream = null;
	/**
	 * Column list used only for non-standard value types; it gives the field order, the getter
	 * names and the type tags.
	 */
	private MetadataInfo inputFileMetadata = null;
	
    public EpSequenceFileRecordReader(Configuration configuration, FileSplit split, MetadataInfo inputMetadataInfo, Reporter reporter) throws IOException
    {
    	super(configuration, reporter);
        this.inputFileMetadata = inputMetadataInfo;
    	this.recordReader = new SequenceFileRecordReader<K, V>(configuration, split);
        this.byteStream = new ByteArrayOutputStream(65536);
    }

    public EpSequenceFileRecordReader( InputStream in, long offset, long endOffset, int maxLineLength )
    {
        super(in, offset, endOffset, maxLineLength);
    }

    public EpSequenceFileRecordReader( InputStream in, long offset, long endOffset, Configuration job ) throws IOException
    {
        super( in, offset, endOffset, job );
    }
    
    @Override
    public void close() throws IOException
    {
        // The base class is closed first, then the delegate; closing a ByteArrayOutputStream has
        // no effect on its contents.
        super.close();
        this.recordReader.close();
        this.byteStream.close();
    }

    /**
     * Creates a key object through the underlying sequence file reader.
     */
    @Override
    public K createKey()
    {
        return this.recordReader.createKey();
    }

    /**
     * Creates a value object through the underlying sequence file reader.
     */
    @Override
    public V createValue()
    {
        return this.recordReader.createValue();
    }

    @Override
    public long getPos() throws IOException
    {
        return this.recordReader.getPos();
    }

    @Override
    // record processing is delegated to the base class
    public synchronized boolean next(K key, V value) throws IOException
    {
        // The key and value arguments are not passed on, so this method ignores them.
        return super.processNext(this);
    }

    @Override
    public float getProgress() throws IOException
    {
        return this.recordReader.getProgress();
    }

    // fills a buffer with up to blockSize records
    // if an exception occurs parsing the records, throw an IOException with a message associated to the exception
    @Override
    public InputData getDataBlock(int blockSize) throws IOException
    {
    	// Control starts at 1 and becomes 3 when the delegate has no more records, so a block can
    	// hold fewer than blockSize records, including zero.
    	InputData inputData = new InputData();
    	boolean isGood = false;
    	int counter = 0;
    	// reset keeps the buffer's capacity but drops the previous block's bytes, so each
    	// InputData holds only this block's records.
    	this.byteStream.reset();
    	K key = null;
    	V value = null;
    	
    	Class<?> valueClass = this.recordReader.getValueClass();
    	ColumnMetadataInfo[] cols = this.inputFileMetadata.getColumns();
    	ColumnMetadataInfo col = null;
    	String colName = null;
    	String colType = null;
    	String methodName = null;
    	Method method = null;
    	do
    	{  		
            // Fresh key and value objects are created for every record rather than reused.
            key = this.recordReader.createKey();
            value = this.recordReader.createValue();
            isGood = this.recordReader.next(key, value);    
          
            // The loop exits before counting at end of input; records already written stay in the
            // block.
            if (!isGood)
            {
            	inputData.setControl(3);
            	break;
            }
           
        	// A null value writes nothing and does not increment counter, so the loop keeps
        	// reading until blockSize real records or end of input.
        	if (value != null)
        	{
        		if (isHadoopStandardDataType(value))
        		{
        			readValue(value);
        		}
        		else
        		{
		    		// For a value with getName() returning "a" and getId() returning 5, and
		    		// columns name:VARCHAR then id:INT, this writes "a", SEPARATOR, "5", and then
		    		// NEWLINE after the loop.
		    		for (int i = 0; i < cols.length; i++)
		    		{
		    			col = cols[i];
		    			colName = col.getName();
		    			colType = col.getType();
		    			
	                    // Construct the getter name from the column name by uppercasing its first character
	                    // and keeping the rest unchanged.
	                    // i.e. a) colname = "c" => "get" + "C"
	                    // i.e. b) colname = "cC" => "get" + "C" + "C"
	                    // i.e. c) colname = "Cb" => "get" + "C" + "b"
                        methodName = "get" + Character.toUpperCase(colName.charAt(0));
                        // An empty column name makes charAt above throw
                        // StringIndexOutOfBoundsException, outside the try, so it is not turned
                        // into the IOException below.
                        if (colName.length() > 1)
                        {
                            methodName += colName.substring(1);
                        }
                        // getMethod finds only public no-argument methods, inherited ones
                        // included, and any failure from lookup, invoke or the casts below is
                        // caught by the handler.
                        try
		    			{		    				 
	                        // call POJO method based on column name
		    				method = valueClass.getMethod(methodName);
			    	        // use reflection approach
			        	    Object valueObj = valueClass.cast(value);
			        	    
			        	    // get the method return
			        	    Object obj = method.invoke(valueObj);
                            // The casts need exact boxed types: an INT column whose getter returns
                            // Long throws ClassCastException. A null return throws
                            // NullPointerException, and a type not listed writes an empty field,
                            // still followed by a separator.
                            if ("CHAR".equalsIgnoreCase(colType) || "VARCHAR".equalsIgnoreCase(colType))
		        	        {
		        	        	String strval= (String)obj;
		        	        	this.byteStream.write(strval.getBytes("UTF-8"), 0, strval.getBytes("UTF-8").length);
		        	        }
		        	        else if ("DOUBLE".equalsIgnoreCase(colType))
		        	        {
		        	        	Double doubleval = (Double)obj;
		        	        	this.byteStream.write(Double.toString(doubleval).getBytes("UTF-8"), 0, Double.toString(doubleval).getBytes("UTF-8").length);	
		        	        }
		        	        else if ("REAL".equalsIgnoreCase(colType))
		        	        {
		        	        	Float floatval= (Float)obj;
		        	        	this.byteStream.write(Float.toString(floatval).getBytes("UTF-8"), 0, Float.toString(floatval).getBytes("UTF-8").length);
		        	        }    
		        	        else if ("INT".equalsIgnoreCase(colType) || "TINYINT".equalsIgnoreCase(colType) || "SMALLINT".equalsIgnoreCase(colType))
		        	        {
		        	        	Integer intval= (Integer)obj;
		        	        	this.byteStream.write(Integer.toString(intval).getBytes("UTF-8"), 0, Integer.toString(intval).getBytes("UTF-8").length);
		        	        }
                            // todo: Should BIGINT be converted to BigInteger? 
		        	        else if ("BIGINT".equalsIgnoreCase(colType))
		        	        {
                                // BIGINT accepts any Number, so Long, Integer or BigInteger
                                // getters all work through toString.
                                Number bigintval = (Number)obj;   
		        	        	this.byteStream.write(bigintval.toString().getBytes("UTF-8"), 0, bigintval.toString().getBytes("UTF-8").length);    
		        	        } 
		        	        else if ("DATE".equalsIgnoreCase(colType) || "TIME".equalsIgnoreCase(colType) || "TIMESTAMP".equalsIgnoreCase(colType))
		        	        {
		        	        	// Date-like getters must return Long; turning the value into text
		        	        	// for the given colType is left to UtilityFunctions.getDateString.
		        	        	Long longval= (Long)obj;
		        	        	String dateStr = UtilityFunctions.getDateString(longval, colType);
		        	        	this.byteStream.write(dateStr.getBytes("UTF-8"), 0, dateStr.getBytes("UTF-8").length);    
		        	        } 
		    			}
		    			catch(Exception e)
		    			{
		    				// The caught exception is not attached; only the column name reaches
		    				// the message, formatted from the job's resource bundle.
		    				String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(getJobConf()).getString("reader.fake.column.read.error.fmt.txt"), colName);
		                    throw new IOException(msgDetail);
		    				
		    			}
		    			
	 					// Separators go only between columns: three columns give two separators
	 					// and no trailing one.
	 					if (i+1 < cols.length)
						{
	 						this.byteStream.write(Constants.SEPARATOR, 0, Constants.SEPARATOR.length);
						}
	
		    		} 
        		}
         			
        		// Write End of Record
            	this.byteStream.write(Constants.NEWLINE, 0, Constants.NEWLINE.length);
    	  		// Only written records are counted, so the block holds exactly counter
    	  		// NEWLINE-terminated records.
    	  		counter++; 		
        	}
        }
        while (counter < blockSize);
            
    	// setData already sets the length from the array, so setDataLength writes the same value
    	// again.
    	inputData.setNumberOfRecords(counter);
		inputData.setData(byteStream.toByteArray());
		inputData.setDataLength(inputData.getData().length);
    
    	return inputData;
	}
    
    
    // Handle Hadoop standard data types Text, DoubleWritable, LongWritable, FloatWritable, and IntWritable
    private boolean isHadoopStandardDataType(V value)
    {
    	// instanceof also matches subclasses; any other Writable, such as BooleanWritable, takes
    	// the reflection path instead.
    	if (value instanceof Text
    		|| value instanceof DoubleWritable
    		|| value instanceof LongWritable
    		|| value instanceof FloatWritable
    		|| value instanceof IntWritable )
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    private void readValue(V value) throws UnsupportedEncodingException
    {
		// Text writes only getLength() bytes because its backing array can be longer than the
		// valid content.
		if (value instanceof Text)
		{
			Text obj = (Text)value;
			this.byteStream.write(obj.getBytes(), 0, obj.getLength());
		}
		else if (value instanceof DoubleWritable)
		{
			DoubleWritable obj = (DoubleWritable)value;
    	    double doubleval = obj.get();
    	    // Numbers use Java's toString form, so a double 1e10 is written as "1.0E10".
    	    this.byteStream.write(Double.toString(doubleval).getBytes("UTF-8"), 0, Double.toString(doubleval).getBytes("UTF-8").length);	
		}
		else if (value instanceof LongWritable)
		{
			LongWritable obj = (LongWritable)value;
    	    long longVal = obj.get();
    	    this.byteStream.write(Long.toString(longVal).getBytes("UTF-8"), 0, Long.toString(longVal).getBytes("UTF-8").length);
		}
		else if (value instanceof FloatWritable)
		{
			FloatWritable obj = (FloatWritable)value;
    	    float floatval = obj.get();
    	    this.byteStream.write(Float.toString(floatval).getBytes("UTF-8"), 0, Float.toString(floatval).getBytes("UTF-8").length);
		}
		else if (value instanceof IntWritable)
		{
			IntWritable obj = (IntWritable)value;
    	    int intval = obj.get();
    	    this.byteStream.write(Integer.toString(intval).getBytes("UTF-8"), 0, Integer.toString(intval).getBytes("UTF-8").length);
		}
    }
    
}

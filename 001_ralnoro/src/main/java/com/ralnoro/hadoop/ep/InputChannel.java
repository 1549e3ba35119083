package com.ralnoro.hadoop.ep;

import com.cloudera.recordservice.core.Records;
import com.ralnoro.access.hadoop.ep.client.Constants;

import java.io.IOException;

import org.apache.hadoop.hive.llap.Row;
import org.apache.hadoop.io.Text;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;

/**
 * 
 * The InputChannel class is a streaming class (input) that allows the serialization 
 * of structures supplied by various sources. The class effectively is a layer that 
 * marshals binary structures into native buffers used by the SAS EP Embedded Process. 
 * 
 */
public class InputChannel extends NativeBufferSerDe
{
    
    private final ThreadInfo threadInfo;

    public InputChannel(TaskContext ctxt, ThreadInfo thrInfo) 
    {
    	// The taskContext field is assigned after super(), so the superclass constructor cannot
    	// use it.
    	super(ctxt, ctxt.getInputMetadataInfo());  // Needed to resolve some methods 
    	
    	this.taskContext = ctxt;
        this.threadInfo  = thrInfo;
        // Any failure here is rethrown unchecked, so a constructor can fail with a
        // RuntimeException.
        initialize();
    }

	
    /**
     * Check if the task was stopped
     * 
     * @return boolean indicting if the task was stopped
     */
    public synchronized boolean isStopped()
    {
    	return this.threadInfo.isStopped();
    }
 	

	/**
	 * Populate the input buffers for the mapper in stream mode
	 * 
	 * @param bytes - array of bytes from the mapper
	 * @param offset - Offset in the bytes array
	 * @param length - Length of record in bytes
	 */
	public final void pushInputData(byte[] bytes, int offset, int length) throws IOException 
	{
		// A row count of 1 is used for stream mode.
		serializeByteArrayRecords(threadInfo, bytes, offset, length, 1);
    }	

	
	/**
	 * Populate the input buffers for the mapper in array mode
	 * 
	 * @param bytes - array of bytes from the mapper
	 * @param offset - Offset in the bytes array
	 * @param length - Length of record in bytes
	 * @param rowArraySize - The row array size used in multi-row delivery of tabular data
	 */
	public final void pushInputData(byte[] bytes, int offset, int length, int rowArraySize) throws IOException 
	{
		serializeByteArrayRecords(threadInfo, bytes, offset, length, rowArraySize);
    }

	
    /**
     * Close the connection with SAS EP
     */
	public synchronized void close() throws IOException 
	{
		close(threadInfo);	
    	// Buffers are released through close before failure is reported, so the native side gets
    	// them back even on error.
    	if (taskContext.isFailed()) throw new IOException("A failure occured during execution. Abormal termination of SAS Embedded Process.");
	}


    /**
     * Has the EP task failed ?
     * 
     * @return boolean value
     */
    public boolean isFailed() 
    {
        return this.taskContext.isFailed();
    }
    
    
    /**
     * Insert an Apache Hive LLAP record 
     *
	 * @param record - A Hive LLAP row
     * @throws IOException
     */
	public void serializeHiveLLAPRecord(Row record) throws IOException 
	{
		serializeHiveLlapRecord(threadInfo, record);
	}
	

	/**
	 * Insert an Apache HCatalog record
	 * 
	 * @param record The HCatalog input record
	 * @throws IOException
	 */
	public void serializeHCatalogRecord(DefaultHCatRecord record) throws IOException
	{
		serializeHCatalogRecord(threadInfo, record);
	}


    /**
     * Insert a Cloudera Record Service row
     *
     * @param record The Record Service row record
     * @throws IOException
     */
	public void serializeRecordServiceRecord(Records.Record record) throws IOException 
	{
		serializeRecordServiceRecord(threadInfo, record);		
	}
	

	/**
	 * Insert a Hadoop Text record
	 * 
	 * @param value The value of the Hadoop Text record
	 * @throws IOException
	 */
	public void serializeHadoopTextRecord(Text value) throws IOException 
	{
		// Only the first getLength() bytes are valid; the backing array may be longer.
		serializeHadoopTextRecord(threadInfo, value.getBytes(), value.getLength());		
	}


    /**
     * Set if the task has failed 
     * @param isFailed - boolean failure state
     */
    public void setFailed(boolean isFailed)
    {
        this.taskContext.setFailed(isFailed);
    }
 
    
    /**
     * Initialize the class variables 
     */
    private void initialize() 
    {    	
		// Status 1 is set at start and 3 on failure; the codes are defined by ThreadInfo.
		threadInfo.setStatus(ThreadInfo.RUNNING);	
		this.setNativeRecordLength(this.taskContext.getNativeInputRecordLength());
		try 
		{
			this.epNativeInterface = DynamicEmbeddedProcess.getInstance();
			this.nativeBuffer      = epNativeInterface.getInputEmptyBuffer(this.taskContext);
		} 
		catch (IOException e) 
		{
			threadInfo.setException(e);
			threadInfo.setStatus(ThreadInfo.FAILED);	
			// Failure type 8 marks a failure while getting the first input buffer.
			taskContext.signalFailureType(Constants.SIGNAL_INPUTCHANNEL_INITIALIZATION_FAILURE);
			throw new RuntimeException(e);
		}		
    }
 
}

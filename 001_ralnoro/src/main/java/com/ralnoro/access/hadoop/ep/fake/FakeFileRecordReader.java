/*
 * Supplies map tasks with a record reader that carries no input data: the configuration
 * constructor builds one empty block, which getDataBlock returns. Reading goes through next, which
 * passes this reader to the inherited processNext. Position and progress stay at zero.
 */
package com.ralnoro.access.hadoop.ep.fake;

import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.model.InputData;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class FakeFileRecordReader
    extends
        EpRecordReader
    implements
        RecordReader<LongWritable, BytesWritable> {
    
    // Data block for the fake map task.
    private InputData inputData;
    
    /**
     * Constructor
     * @param conf
     * @param reporter
     * @throws IOException
     */
    public FakeFileRecordReader(Configuration conf, Reporter reporter)
            throws IOException {
        // Call super class first
        super(conf, reporter);
        
        // Build the fake input data block
        inputData = new InputData();
        // Control 3 is the value the JSON reader sets on a block once it reaches end of file, so
        // this block signals end of input from the first read, with zero records and no bytes.
        inputData.setControl(3);
        inputData.setNumberOfRecords(0);
        inputData.setData(null);
        inputData.setDataLength(0); 
    }


    /**
     * @inheritDoc
     */
    public FakeFileRecordReader(InputStream in, long offset, long endOffset,
            int maxLineLength) {
        // This constructor and the one below leave inputData unset, so getDataBlock returns null
        // for readers built through them.
        super(in, offset, endOffset, maxLineLength);
    }
    
    /**
     * @inheritDoc
     */
    public FakeFileRecordReader(InputStream in, long offset, long endOffset,
            Configuration job)
            throws IOException{       
        super(in, offset, endOffset, job);
    }

    /**
     * @inheritDoc
     */
    public void close() throws IOException {
        super.close();
    }
    
    /**
     * @inheritDoc
     */
    public LongWritable createKey() {
        return new LongWritable();
    }
    

    /**
     * @inheritDoc
     */
    public BytesWritable createValue() {
        return new BytesWritable();
    }

    /**
     * @inheritDoc
     */
       public long getPos() throws IOException {
        // Nothing is ever read, so the position never moves from zero.
        return 0;
    }

    /**
     * @inheritDoc
     */
    public float getProgress() throws IOException {
        return 0.0f;
    }


    /**
     * @inheritDoc
     */
    @Override
    public synchronized boolean next(LongWritable key, BytesWritable value)
      throws IOException {
        return processNext(this);
    }

    /**
     * @inheritDoc
     */
    public InputData getDataBlock(int blockSize) {
    	// The blockSize argument is ignored, and the same instance built in the constructor is
    	// returned on every call.
    	return inputData;
    }
        
}

/*
 * Reads a sequence file split as raw records, copying each key and its uncompressed value into the
 * byte arrays of a RecordKey and a RecordValue. The constructor aligns the reader to a sync
 * marker. next reads until the end of the file, or until a sync marker past the split end.
 * Progress is measured between the aligned start and the split end.
 */
package com.ralnoro.hadoop.ep.sequencefile;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;

public class SASSequenceFileRawRecordReader implements RecordReader<RecordKey, RecordValue> {

	private SequenceFile.Reader reader;
	private long start;
	private long end;

	private boolean done = false;

    /**
     * Shared by the key read and the value read; it is reset after each copy so the next read
     * fills it from offset zero.
     */
    private DataOutputBuffer buffer = new DataOutputBuffer();
	private SequenceFile.ValueBytes vbytes;

	public SASSequenceFileRawRecordReader(Configuration conf, FileSplit split) 	throws IOException {

        Path path = split.getPath();
        FileSystem fs = path.getFileSystem(conf);

        this.reader = new SequenceFile.Reader(fs, path, conf);
        this.end = split.getStart() + split.getLength();

        // A split that starts past the file header jumps to the next sync marker, so reading
        // begins on a record boundary.
        if (split.getStart() > reader.getPosition())
          reader.sync(split.getStart());

        this.start = reader.getPosition();
        this.vbytes = reader.createValueBytes();
        
        this.done = (this.start >= end);
	}
	
	public RecordKey createKey() {
		return new RecordKey();
	}

	public RecordValue createValue() {
		return new RecordValue();
	}
	
    public String getKeyClassName() {
    	return reader.getKeyClassName();
    }
	
	public String getValueClassName() {
		return reader.getValueClassName();
	}

	@Override
	public synchronized boolean next(RecordKey key, RecordValue val)
			throws IOException {
		if (done) return false;
		long pos = reader.getPosition();
	    boolean eof = (-1 == reader.nextRawKey(this.buffer));
	    if(!eof)
	    {
			key.setBytes(Arrays.copyOf(buffer.getData(), buffer.getLength()));
			this.buffer.reset();
			reader.nextRawValue(vbytes);
			// Write the uncompressed value bytes into the buffer
			vbytes.writeUncompressedBytes(buffer);
			val.setBytes(Arrays.copyOf(buffer.getData(), buffer.getLength()));
			this.buffer.reset();
	    }
	    // The position is taken before reading, so once a sync marker has been seen, a record
	    // starting at or past the split end ends the split and is not reported.
	    return !(done = (eof || (pos >= end && reader.syncSeen())));
	}

	@Override
	public long getPos() throws IOException {
		return reader.getPosition();
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	@Override
	public float getProgress() throws IOException {
		if(end == start) {
			return 0.0f;
		}
		else {
			// For example, start 100, end 300 and position 200 give 0.5; the clamp keeps any read
			// past the end at 1.
			return Math.min(1.0f, (float)((reader.getPosition() - start) / (double)(end - start)));
		}
	}

}

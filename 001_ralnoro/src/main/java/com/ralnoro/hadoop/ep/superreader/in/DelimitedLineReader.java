package com.ralnoro.hadoop.ep.superreader.in;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.SplitCompressionInputStream;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.util.LineReader;

public class DelimitedLineReader implements RecordReader<LongWritable, Text> {
    
    private CompressionCodecFactory compressionCodecs = null;
    private long start;
    private long position;
    private long end;
    private LineReader inFileStream;
    private Seekable filePosition;
    private CompressionCodec codec;
    private Decompressor decompressor;

    
	public DelimitedLineReader(Configuration job, FileSplit split) throws IOException
	{
		start = split.getStart();
		end = start + split.getLength();
		final Path filePath = split.getPath();
		compressionCodecs = new CompressionCodecFactory(job);
		codec = compressionCodecs.getCodec(filePath);
		// open the file
		FileSystem fs = filePath.getFileSystem(job);
		FSDataInputStream fileIn = fs.open(filePath);
		// Compressed input is read through the codec's decompressing stream
		if (codec != null) {
			decompressor = CodecPool.getDecompressor(codec);
			if (codec instanceof SplittableCompressionCodec) {
				final SplitCompressionInputStream cIn = ((SplittableCompressionCodec) codec).createInputStream(fileIn, decompressor, start, end,SplittableCompressionCodec.READ_MODE.BYBLOCK);
				inFileStream = new LineReader(cIn, job);
				start = cIn.getAdjustedStart();
				end = cIn.getAdjustedEnd();
				filePosition = cIn;
			} else {
				inFileStream = new LineReader(codec.createInputStream(fileIn, decompressor), job);
				filePosition = fileIn;
			}
		} else {
			// Regular file, not compressed
			fileIn.seek(start);
			inFileStream = new LineReader(fileIn, job);
			filePosition = fileIn;
		}

        //skip the partial first line, it belongs to the previous split
        if(start != 0) {
            start += inFileStream.readLine(new Text(), 0, maxBytesToConsume(start));
        }
        position = start;
	}	
	
	public LongWritable createKey() {
		return null;
	}
	
	public Text createValue() {
		return new Text();
	}
	private int maxBytesToConsume(long _pos) {
	    return codec != null
	      ? Integer.MAX_VALUE
	      : (int) Math.min(Integer.MAX_VALUE, end - _pos);
	  }
    private long getFilePosition() throws IOException {
        if (codec != null && null != filePosition) {
            return filePosition.getPos();
        } else {
            return position;
        }
    }
    /**
     * Reads the next line into value.
     */
    public synchronized boolean next(LongWritable key, Text value) throws IOException {
        // stop once the position is past the end of the split
        int bytesRead;
        if (getFilePosition() <= end) {
               bytesRead = inFileStream.readLine(value);
               if(bytesRead <= 0) {
                        return false;
               }
               position += bytesRead;
               return true;
        } else {
               return false;
        }
    }
	
	
	public synchronized float getProgress() throws IOException
	{
		if (start == end) {
			return 0.0f;
		} else {
	            return Math.min(1.0f, (getFilePosition() - start) / (float) (end - start));
		}
	}
	
	public synchronized long getPos() throws IOException 
	{
		return position;
	}
	
	public synchronized void close() throws IOException 
	{
		try
		{
			if (inFileStream!=null)
			{
				inFileStream.close();
			}
		}
		finally
		{
			if(decompressor!=null) 
			{
				CodecPool.returnDecompressor(decompressor);
			}
		}		
	}

}

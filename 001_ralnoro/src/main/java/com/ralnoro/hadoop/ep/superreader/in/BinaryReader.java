/*
 * Reads one split of a fixed-length binary file as a run of records, each exactly recordLength
 * bytes, keyed by the offset before the record. The constructor opens the file and, when a codec
 * matches its name, reads through a decompressing stream. Otherwise it seeks to the split start
 * and requires the split length to be a whole number of records. next() stops at the split end for
 * uncompressed or splittable compressed input, and at end of stream for a compressed file that
 * cannot be split; reset() points the same reader at another split.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.SplitCompressionInputStream;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

/**
 * <p>Binary format reader. An input flat file is considered as a sequence
 * of fixed size data blocks of the length of the logical record size. Each
 * data block is returned one at a time to a Hadoop mapper.
 * </p>
 *  
 */
public class BinaryReader extends SuperReaderSuperClass<LongWritable, BytesWritable>
{
	  private int    recordLength;
	  /**
	   * Byte range of the split; for a splittable codec createCompressedStream replaces both with
	   * the codec's adjusted block bounds.
	   */
	  private long   start;
	  private long   end;
	  /**
	   * Offset returned as the key and by getPos; it advances by the bytes of each record read,
	   * counted after decompression when the input is compressed.
	   */
	  private long   currPosition;

	  private  CompressionCodec        codec;
	  private  Decompressor            decompressor;
	  private  boolean                 isCompressed;
	  /**
	   * True for uncompressed input and, through createCompressedStream, for a splittable codec;
	   * it decides which end test next() uses.
	   */
	  private  boolean                 isSplittable=false;
	  private  long                    splitSize;
	  private  FSDataInputStream       inputStream;
      private  CompressionInputStream  inputStreamCompressed;
      /**
       * Stream whose position next() compares with end for compressed splittable input.
       */
      private  Seekable                filePositioner;

      public BinaryReader(Configuration conf, FileSplit split, Reporter reporter) throws IOException 
      {
    	super( reporter );
  		// Keeps a JobConf the superclass already holds; otherwise the given configuration is
  		// stored and must be a JobConf for the cast to succeed.
  		if( this.getJobConf() == null ) {
  			this.setJobConf( (JobConf)conf );
  		}
		Path              filePath = split.getPath();

							recordLength = conf.getInt(MetadataConfigParms.INPUT_META_RECLEN.getConfigParm(), 0);
              
		CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(conf);
	    codec = compressionCodecs.getCodec(filePath);
	    
		FileSystem fs = filePath.getFileSystem(conf);
		inputStream   = fs.open(filePath);

		start     = split.getStart();
		end       = start + split.getLength();
		splitSize = split.getLength();
	    if( codec != null ) 
	    {
	    	decompressor       = CodecPool.getDecompressor(codec);
	    	inputStreamCompressed = createCompressedStream();
	    }
	    else 
	    {
	    	isSplittable = true;
	    	// Example: a 1000-byte split with 300-byte records leaves 100 bytes over and is
	    	// rejected before any read.
	    	if ((splitSize % recordLength) > 0){
	    		// Binary read must be consistent on the physical file block boundaries
	    		// and logical records must fit physical file blocks boundaries as well: 
	    		// splitSize = recordLength * number of logical records
	    		String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(conf).getString("reader.binary.incomplete.records.error.fmt.txt"), splitSize, recordLength);
	    		throw  new IOException(msgDetail);
	    	}else{
	    		inputStream.seek(start);	    	
	    		filePositioner = inputStream;
	    	}
	    }
	    this.currPosition = start;
  }

  @Override
  public void close() throws IOException 
  {
	  try {
		  if( inputStream != null ) {
			  inputStream.close();
		  }
		  if( inputStreamCompressed != null ) {
			  inputStreamCompressed.close();
		  }
	  }
	  finally {
		  // Returned in finally so the pooled decompressor goes back even if closing a stream
		  // throws.
		  if( decompressor != null ) {
			  CodecPool.returnDecompressor(decompressor);
		  }
	  }
  }

  @Override
  public synchronized boolean reset( JobConf  conf
		  						   , FileSplit split) throws IOException 
  {
	    start    = split.getStart();
	    end      = start + split.getLength();
	    
	    // Compressed input is reopened from the new split's path and rebuilt, which also
	    // recomputes start and end for a splittable codec. Uncompressed input only seeks, so the
	    // new split must lie in the file already open.
	    if( this.isCompressed )
	    {
	    	inputStreamCompressed.close();
	    	inputStream = split.getPath().getFileSystem(conf).open(split.getPath());
	    	inputStreamCompressed = createCompressedStream();
	    }
	    else
	    {
	    	inputStream.seek(start);
	    }
	    currPosition = start;
	    return( true );
  }
  
  @Override
  public LongWritable createKey() 
  {
    return new LongWritable();
  }

  @Override
  public BytesWritable createValue() 
  {
    return new BytesWritable();
  }

  @Override
  public long getPos() throws IOException 
  {
    return currPosition;
  }

  @Override
  public float getProgress() throws IOException 
  {
    // A zero-length split reports no progress instead of dividing by zero, and the cap at 1 covers
    // reading past end, as a non-splittable compressed file does. Example: start 100, end 1100,
    // position 600 gives 0.5.
    if (start == end) 
    {
      return 0.0f;
    } 
    else 
    {
      return Math.min( 1.0f
    		  	     , (float) (currPosition-start)/(end-start));
    }
  }
  
  @Override
  public synchronized boolean next( LongWritable key
		  						  , BytesWritable   value) throws IOException 
  {
    byte[] recordBuffer = null;
    
    // The key holds the offset of the record about to be read, and it is set even when no record
    // follows.
    key.set(currPosition);

    recordBuffer=next();
	if( recordBuffer!=null ) {
	   value.set( recordBuffer
				, 0
				, recordBuffer.length);
	   return( true );
	}
	else {
	   return( false );
	}
  }
  
  public synchronized byte[] next() throws IOException
  {
	  // Splittable compressed input compares the compressed stream position with the adjusted end
	  // and still reads at equality, while uncompressed input compares the record offset and stops
	  // at equality.
	  byte[] recordBuffer   = null;
	  int    bytesRead      = 0;

	  //
	  // For uncompressed or splittable input, EOF is end of split. For non-splittable
	  // we must continue to the end of the file
	  //
	  if( ( isSplittable && ( isCompressed ? filePositioner.getPos() <= end : currPosition < end ) ) || !isSplittable )
	  {
		  recordBuffer = new byte[recordLength];
		  // We read record size exactly.  
		  if (isCompressed){
			  bytesRead = MapperUtil.fillBuffer(recordBuffer,inputStreamCompressed);
		  }else{
			  bytesRead = MapperUtil.fillBuffer(recordBuffer,inputStream);
		  }
		  // A result of -1 ends the input with null; any other short count is a partial record and
		  // raises an IOException.
		  if( bytesRead == -1 )
		  {
			  	recordBuffer = null;
		  }
		  else if( bytesRead != recordLength )
		  {
			  	String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(this.getJobConf()).getString("reader.binary.not.enough.bytes.error.fmt.txt")
						  													, recordLength
						  													, bytesRead);
			  	throw  new IOException(msgDetail);			  
		  }
		  currPosition = currPosition + bytesRead;
	  }
	  
	  return( recordBuffer );
  }

  /**
   * Opens the decompressing stream. Splittable codecs are read by block and
   * the split boundaries are adjusted accordingly.
   * @throws IOException
   */
  private CompressionInputStream createCompressedStream() throws IOException
  {
    if (codec instanceof SplittableCompressionCodec) 
    {
      // Reading by block lets the codec move start and end to block boundaries, which the fields
      // then take over.
      this.isSplittable = true;
      SplitCompressionInputStream comprInStream =
          ((SplittableCompressionCodec)codec).createInputStream(
            inputStream, decompressor, this.start, this.end,
            SplittableCompressionCodec.READ_MODE.BYBLOCK);
      
      this.start = comprInStream.getAdjustedStart();
      this.end   = comprInStream.getAdjustedEnd();
      this.inputStreamCompressed = comprInStream;
    }
    else
    {
    	this.inputStreamCompressed = codec.createInputStream(inputStream);
    	// The file is one split, which BinaryInputFormat starts at the header size: the header
    	// is skipped in the decompressed data.
    	IOUtils.skipFully(this.inputStreamCompressed, this.start);
    }
    
    this.filePositioner                                  = this.inputStreamCompressed;
    // isCompressed is set only here, so it stays false when no codec matched.
    this.isCompressed = ( filePositioner != null );
    
	return( this.inputStreamCompressed );
  }

}

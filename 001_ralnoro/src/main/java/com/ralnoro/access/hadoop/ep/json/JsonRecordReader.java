package com.ralnoro.access.hadoop.ep.json;

import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.model.InputData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Reads one split and returns each JSON object whose first key is the configured tag. For example,
 * {"id":1,"x":{}} with tag id is returned whole.
 */
public class JsonRecordReader extends EpRecordReader implements RecordReader<LongWritable, Text> {
	private static final byte[] comma = ",".getBytes();

	private final byte[] startTag;

	private final byte startBrace;

	private final byte endBrace;
	
	private final byte quote;
	
	private String tag;

	private long start;

	private long end;

	private final FSDataInputStream fsin;

	private DataOutputBuffer buffer = new DataOutputBuffer();

	private LineRecordReader  lineReader;
	
	private static Logger logger = Logger.getLogger(JsonRecordReader.class);

	private  ByteArrayOutputStream byteStream = null;
	

	/**
	 * Data structure based on start and end offsets in the split.
	 *
	 * @throws IOException
	 */
	public JsonRecordReader(Configuration conf, FileSplit split, Reporter reporter) throws IOException {    
		super(conf, reporter);
		
	    byte[] tmp = null;
	    
	    // The record tag setting must be set; if it is absent, trim throws NullPointerException.
	    tag = conf.get(MetadataConfigParms.INPUT_META_RECORDTAG.getConfigParm()).trim();
	    
	    startTag = tag.getBytes("utf-8");
	    tmp = "{".getBytes("utf-8");
	    startBrace = tmp[0];
	    tmp = "}".getBytes("utf-8");
	    endBrace = tmp[0];
	    tmp = "\"".getBytes("utf-8");
	    quote = tmp[0];
	    
	    start = split.getStart();
	    end = start + split.getLength();
	    Path file = split.getPath();
	    FileSystem fs = file.getFileSystem(conf);

	    fsin = fs.open(file);
	    
	    fsin.seek(start); // Move to the start of the file/block	    

	    if (start == 0L) { // We are at the beginning of the file
	      /**
	       * This is similar to the mapred.lib.NLineInputFormat. In this
	       * case the line reader works well inside the line.    
	       */    
	      int linesToSkip = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), 0);
	      if (linesToSkip > 0) {
	        lineReader = new LineRecordReader(conf, split);
	        Text tempText = new Text();
	        LongWritable tempLW = new LongWritable();
	        for ( ; linesToSkip > 0 ; linesToSkip--) {
	          lineReader.next(tempLW, tempText);
	        }    
	        fsin.seek(lineReader.getPos());
	      }
	    }
	   
	    byteStream = new  ByteArrayOutputStream(65536);
	  }
	

	/**
	 * Make a single pass through and read until the results is found. Close on:
	 * 
	 * 1. the start of a matching JSON object 2. false when end is reached
	 * 
	 * @return true if is a match.
	 * @throws IOException
	 */
	private boolean readUntilStart() throws IOException {
	    int i = 0;
	    int b;
	    boolean startBraceEncountered = false;
	 
	    while (true) {
	        b = fsin.read();
	        
	        // end of file:
	        if (b == -1) {
	            return false;
	        }
	 
	        if (b == startBrace) {
	     	  startBraceEncountered = true;
	        } 
	       
	        if (startBraceEncountered) {	    
	          // Matched beginning of start tag
	          if (b == startTag[i]) {
	            if (++i >= startTag.length) {
	          	  // The tag must be followed by optional whitespace and a quote, so tag id does
	          	  // not match key "idx".
	          	  if (endOfTag( )) {
	          	    return true;	
	          	  } else {
	          	    i = 0;
	          	    startBraceEncountered = false;
	          	  }
	            }
	          } else { //reset on mismatch
	            i = 0;
	            // A quote, a '{' or whitespace keeps the candidate open, so { "id" and {"id" both
	            // match. Any other byte drops it.
	            if (b != quote && b != startBrace) { // If was an open quote or start brace then keep startBraceEncountered = true
	          	 if (!Character.isWhitespace(b)) {
	          	   startBraceEncountered = false;
	          	 }
	            }
	          }
	        }
	 
	        // A candidate that began inside the split may be finished past its end
	        if (!startBraceEncountered && fsin.getPos() >= end) {
	            return false;
	        }
	    }
	}
	
	/**
	 * Consumes optional whitespace and one quote. On EOF or any other byte it seeks back, so those
	 * bytes are scanned again.
	 */
	private boolean endOfTag( ) throws IOException {
		long pos = fsin.getPos();
		int b ;
		while (true) {
		  b = fsin.read(); 
		  if (b  == -1) {
		    fsin.seek(pos);
		    return false;
		  }
		  if (b == quote) {
			 break; 
		  }
		  if (!Character.isWhitespace(b)) {
			  fsin.seek(pos);
			  return false;
		  }
		}
		return true;
	}

	public boolean readnext(Text value) throws IOException {
	    if (fsin.getPos() < end && readUntilStart()) {
	        try {
	        	  // The consumed prefix is rebuilt as {"tag", so whitespace around the tag in the
	        	  // input is not kept.
	        	  buffer.write(startBrace);
		          buffer.write(quote);
		          buffer.write(startTag);
		          buffer.write(quote);
	        	if (readUntilEnd()) {
	              value.set(buffer.getData(), 0, buffer.getLength());
	              return true;	
	        	}
	        } finally {
	            buffer.reset();
	        }
	    }
	    return false; 
	}

	/**
	 * Read the contents of the buffer up to and including the matching end
	 * brace.
	 * 
	 * @return true if there was a matching end brace.
	 * @throws IOException
	 */
	private boolean readUntilEnd() throws IOException {
		// Starts at depth 1 for the '{' consumed by readUntilStart and copies through the matching
		// '}'. Braces inside strings are not counted.
		int b;
		
		int openBraces = 1;
		boolean inString = false;
		boolean escaped = false;
		while (true) {
			b = fsin.read();
			// end of file:
			if (b == -1) {
			   return false;
			}
			buffer.write(b);
			if (inString) {
				if (escaped) {
					escaped = false;
				} else if (b == '\\') {
					escaped = true;
				} else if (b == quote) {
					inString = false;
				}
				continue;
			}
			if (b == quote) {
				inString = true;
				continue;
			}
			if (b == startBrace) {
				openBraces++;
			}
			if (b == endBrace) {
				openBraces--;
			}
			if (openBraces == 0) {
				return true;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.access.hadoop.ep.client.EpRecordReader#close()
	 */
	@Override
	public void close() throws IOException {
    	
		super.close();
		
		if(null != lineReader ) {
			lineReader.close();
		}
		
		fsin.close();
	    byteStream.close();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.access.hadoop.ep.client.EpRecordReader#createKey()
	 */
	@Override
	public LongWritable createKey() {
		return new LongWritable();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.access.hadoop.ep.client.EpRecordReader#createValue()
	 */
	@Override
	public Text createValue() {
		return new Text();
	}
	
	
	@Override
	public long getPos() throws IOException {  
	    return fsin.getPos();
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.hadoop.mapred.RecordReader#getProgress()
	 */
	@Override
	public float getProgress() throws IOException {
	    // Can exceed 1, since a record may end past end. An empty split divides by zero.
	    return (float)(fsin.getPos() - start) / (end - start);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.access.hadoop.ep.client.EpRecordReader#next(java.lang.Object,
	 *      java.lang.Object)
	 */
	@Override
	public synchronized boolean next(LongWritable key, Text value) throws IOException {
		return processNext(this);
	}
	

	/**
	 * Each record is followed by a comma, and no brackets are added; two records give
	 * "{...},{...},". Control 3 marks that the split ran out.
	 */
	@Override  
	public InputData getDataBlock(int blockSize) throws IOException {
	  InputData inputData =  new InputData();
	  getReporter().setStatus(reporterReadStatus);  
	  Text record = new Text();
	  int counter = 0;
	  byteStream.reset();

	  do {
		  record = new Text();
	      boolean readSuccessful = readnext(record);
	      if (!readSuccessful) {
	        // If we are here we don't have any more data 
	    	if (logger.isDebugEnabled()) {
	    	  logger.debug("JsonRecordReader.getDataBlock(): EOF REACHED!"); 
	    	}
	    	inputData.setControl(3);
	        break;
	      }    
	      // No matter what is the case we will write whatever data we got
	      byteStream.write(record.getBytes(), 0, record.getLength());

	      byteStream.write(comma, 0, comma.length);
	      getReporter().setStatus(reporterDataBlockStatus);
	    } while(++counter < blockSize);
	    inputData.setNumberOfRecords(counter);
	    inputData.setData(byteStream.toByteArray());  
	    inputData.setDataLength(inputData.getData().length);
	    return inputData;
	}
}

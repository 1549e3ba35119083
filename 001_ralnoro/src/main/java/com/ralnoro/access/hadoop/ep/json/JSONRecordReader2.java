/*
 * Reads one split of a JSON text file and returns records found by configurable start tags,
 * packing them into JSON array blocks for InputData. The constructor parses the configured tag
 * expression into RecordTag entries, seeks to the split start and skips any header lines at file
 * offset 0. Each readRecord call scans forward for a start tag, then copies bytes up to the end
 * byte at brace depth zero and wraps them in braces. getDataBlock collects records into
 * byteStream, which it leaves holding an opening '[' for the next call. recordCount is shared
 * between the search and readRecord and decides whether a record gets a leading comma.
 */
package com.ralnoro.access.hadoop.ep.json;

import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.model.InputData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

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

public class JSONRecordReader2 extends EpRecordReader implements RecordReader<LongWritable, Text>{
  /**
   * Byte values of JSON punctuation, filled once by the static block below.
   */
  private static final byte startBrace;
  private static final byte endBrace;
  private static final byte startBracket;
  private static final byte endBracket;
  private static final byte[] comma ;
  private static final byte quote;
  /**
   * Candidate start tags; a record begins wherever any one of them matches, and all of them share
   * the same end byte.
   */
  private List<RecordTag> _RECORD_TAGS;
  /**
   * Start tags found since the last getDataBlock reset; readRecord puts a comma before every
   * record except the first.
   */
  private int recordCount;
  /**
   * Index in _RECORD_TAGS of the tag matched by the latest search;
   * collectRecordDataUntilEndOfRecord reads that tag's bytes, so it must run only after a
   * successful search.
   */
  private int tagInUseIndex;
  /**
   * Split bounds as file offsets; no new record is started once the position reaches end.
   */
  private long start;
  private long end;
  private final FSDataInputStream fsin;
  /**
   * Holds the record being built; readRecord resets it after every attempt.
   */
  private DataOutputBuffer buffer = new DataOutputBuffer();
  /**
   * Created only when header lines are skipped at offset 0.
   */
  private LineRecordReader  lineReader;
  /**
   * Accumulates one block of records as a JSON array.
   */
  private  ByteArrayOutputStream byteStream = null;
  
  
  static {
	  byte ltmp= 0;
	  byte lbrace= 0;
	  byte rtmp= 0;
	  byte rbrace= 0;
	  byte[] q0 = null;
	  byte[] q1 = null;
	 // Uses UTF-8; if that lookup throws, the same characters are encoded with the platform
	 // default instead.
	 try {    	   
     	 ltmp = "[".getBytes("utf-8")[0];        	
     	 rtmp = "]".getBytes("utf-8")[0];      	   	 
     	 lbrace = "{".getBytes("utf-8")[0];     	 
     	 rbrace = "}".getBytes("utf-8")[0]; 
     	 q0 = "\"".getBytes("utf-8");
         q1 = ",".getBytes("utf-8");
     } catch(Exception e){
     	 ltmp = "[".getBytes()[0];        	
     	 rtmp = "]".getBytes()[0];
     	 lbrace = "{".getBytes()[0];
     	 rbrace = "}".getBytes()[0];
     	 q0 = "\"".getBytes();
         q1 = ",".getBytes();
    }
     startBracket = ltmp;
     endBracket = rtmp;
     startBrace = lbrace;
     endBrace = rbrace;
     quote = q0[0]; 
     comma = q1;    
 }
  
  /**
   * One candidate start tag with its matching state; indx counts how many start bytes have matched
   * so far and is reset before every search.
   */
  private static class RecordTag {
	    byte[] startTag;
	    
	    byte endTag = endBrace;
	     
	    int indx;
	    
	    boolean isFound;
	    
	    public RecordTag(byte[] startTag, byte endTag) {
	      this.startTag = startTag;
	      this.endTag = endTag;
	    }    
	  }
  
  public JSONRecordReader2(Configuration conf, FileSplit split, Reporter reporter) throws IOException {  
    super(conf, reporter);
    Path file = split.getPath();
    FileSystem fs = file.getFileSystem(conf);
    byte recordEndtag = endBrace;
    // The record tag setting must be present, because its value is trimmed directly.
    String hdmdRecordTag = conf.get(MetadataConfigParms.INPUT_META_RECORDTAG.getConfigParm()).trim();
    String  hdmdRecordEndTag = conf.get(MetadataConfigParms.INPUT_META_RECORDENDTAG.getConfigParm());
    // A non-blank value replaces the default '}', and then only its first byte after trimming.
    if (hdmdRecordEndTag != null && hdmdRecordEndTag.trim().length() > 0) {
    	 recordEndtag = hdmdRecordEndTag.trim().getBytes("utf-8")[0];
    }
       
   
    // Example: tag user gives one tag "user":{ while (a | 'x') gives "a":{ and the literal x.
    _RECORD_TAGS =  parseRecordTags(hdmdRecordTag.getBytes("utf-8"), recordEndtag);
    start = split.getStart();
    end = start + split.getLength();
    fsin = fs.open(file);   
    fsin.seek(start); // Move to the start of the file/block    
    
    if (start == 0L) { // We are at the beginning of the file
      /**
       * This is similar to the mapred.lib.NLineInputFormat. In this
       * case the line reader works well inside the line.    
       */    
      int linesToSkip = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), 0);
      // The line reader opens its own stream over the split, so fsin is moved to the line reader's
      // position after the headers; without that seek the header lines would be scanned as data.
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
   
    // Preloads '[' so the first block is a JSON array; recordCount 0 keeps the first record free
    // of a leading comma.
    byteStream = new  ByteArrayOutputStream(65536);  
    byteStream.write(new byte[]{startBracket}, 0,  1);
    recordCount = 0; 
  }
  
  

  /**
   * Returns the trimmed text between the first open byte and the last close byte, or null when
   * either is missing or both fall at one position. Example: "name" with quote and quote gives
   * name, while a lone quote gives null.
   */
  private String findStringBetween(byte[] element, char open, char close) { 
     String result = null;
     int openPos = -1;
     int closePos= -1;
     for (int i = 0; i < element.length; i++) {
    	   if (element[i] == open) {
    		  openPos = i; 
    		  break;
    	   }
     }
     if (openPos != -1) {
    	 for (int i = (element.length - 1); i > -1; i--) {
    	   if (element[i] == close) {
    		   closePos = i;
    		   break;
    	   }
         }
    	if (closePos != -1 && closePos != openPos) {
    		 result = new String(element,openPos + 1, closePos - openPos -1); 
    	    }
     }
     return ((result != null) ? result.trim() : null); 
  }
  
  
  /**
   * Single-byte tags stay as given; longer ones become a quoted key followed by ":{", taking the
   * text between the outer quotes if there are any. Example: user and "user" both give "user":{.
   */
  private RecordTag createRecordTag(byte[] startElement, byte stopElement) {
	   RecordTag recTag = null;
	   if (startElement.length > 1) {
	       String stringTag = findStringBetween(startElement,'"','"');
	       if (stringTag != null) {
	         stringTag = "\"" + stringTag + "\":{";
	       } else {
	    	  stringTag = "\"" + new String(startElement) + "\":{"; 
	       }	      	       	    
	       startElement = stringTag.getBytes();
	     }      
	     recTag = new RecordTag(startElement, stopElement); 
	    return recTag;
  }
  
  /**
   * A value inside parentheses is a '|'-separated list; a token in single quotes is matched byte
   * for byte, while other tokens go through createRecordTag. Without parentheses, or with empty
   * ones, the whole value is one tag.
   */
  private List<RecordTag> parseRecordTags(byte[] startElement, byte stopElement) {
	  RecordTag recTag = null;
	  List<RecordTag> recordTags = new ArrayList<RecordTag> ();
	  String expression =  findStringBetween(startElement,'(',')');
	  if (expression  == null || expression.equals("")) {
		  recTag = createRecordTag (startElement, stopElement); 
		  recordTags.add(recTag);
	  } else {
		  StringTokenizer tokens = new StringTokenizer(expression, "|");
		  while (tokens.hasMoreTokens()) {
			  String tag = tokens.nextToken().trim();  
			  String auxTag =  findStringBetween(tag.getBytes(),'\'','\'');
			  if (auxTag != null) {
				recTag = new RecordTag(auxTag.getBytes(), stopElement);  
			  } else {
	              recTag = createRecordTag(tag.getBytes(), stopElement);
			  }
			  recordTags.add(recTag);
		  }
		  
	  }
	  return recordTags;
  }
  
     
  /**
   * Matches every tag in parallel against each byte read and skips whitespace for all of them, so
   * "user" : { matches "user":{. A mismatch restarts that tag at 0 and tests the byte again as its
   * first byte. On a full match it increments recordCount, leaves the tag's index in tagInUseIndex
   * and stops just after the tag.
   */
  private boolean readUntilRecordStartTagIsFound() throws IOException {
    int theByte = -1;
    Iterator<RecordTag> it = _RECORD_TAGS.iterator();
    while(it.hasNext()) {
    	RecordTag recTag = it.next();
    	recTag.indx = 0;
        recTag.isFound = false;
    }
    
    
    while(((theByte = fsin.read()) != -1)) {
    	boolean isTagFound = false;
    	// If we've read past the end, stop.
        if (fsin.getPos() >= end) { 
           return false;
        } 	
    	tagInUseIndex = -1;
    	Iterator<RecordTag> it1 = _RECORD_TAGS.iterator();
    	
        while(it1.hasNext()) {    		
        	RecordTag recTag = it1.next(); 
        	byte[] startTag = recTag.startTag;
        	tagInUseIndex++;
        	if (recTag.indx < startTag.length) {
		          // Try to match the next byte of the start tag    
		          if( Character.isWhitespace(theByte) ) {          
		            continue;
		          }
		          
		          if( theByte != startTag[recTag.indx] ) {
		            // So far not a match, Maybe it starts from the beginning, try that
		            recTag.indx = 0;
		          }
		          
		          if( theByte != startTag[recTag.indx] ) {
		            continue;
		          }
		          
		          //  At this point we have definetly found a match         
		          isTagFound = true;
		          recTag.indx++;
        	}
          // If we got this far, then all the bytes in the start tag have been
          // matched.
        	if (recTag.indx == startTag.length && isTagFound) {
        		recordCount++;
	            recTag.isFound = true;  
	            return true;
        	}
        }   
     }  
    
    return false;
  }


  /**
   * Copies the record body into buffer, tracking quoted strings so braces and the end byte inside
   * strings are copied as data. Braces outside strings change openBrace; the first end byte at
   * depth zero ends the record and is not copied. The split end is not checked here, so a record
   * that starts inside the split is read to completion.
   */
  private boolean  collectRecordDataUntilEndOfRecord() throws IOException {   
	    int theByte = -1;
	    int openBrace = 0;
	    boolean isQuoted = false;
	    boolean isEscaped = false;
	    
	    while(((theByte = fsin.read()) != -1)) {    
	      if (theByte == quote && !isEscaped) {
	    	  isQuoted = ! isQuoted;
	      }
	      // An escape lasts only for the byte right after an unescaped backslash inside a string;
	      // in "a\"b" the middle quote does not close the string.
	      isEscaped = isQuoted && !isEscaped && theByte == '\\';
	      if (theByte == startBrace && !isQuoted) {
	           openBrace++;
	      } else if (theByte == endBrace && !isQuoted && openBrace > 0) {
	        // Matched inner brace
	        openBrace--;
	      } else
	       {	  
	    	// A single-byte start tag seen again outside a string is dropped from the body; a '{'
	    	// tag never reaches this test because the first branch counts it.
	    	if (theByte == _RECORD_TAGS.get(tagInUseIndex).startTag[0] && !isQuoted && _RECORD_TAGS.get(tagInUseIndex).startTag.length == 1) {
	    		continue;
	    	  }   	  
	          if( openBrace == 0 && (theByte == _RECORD_TAGS.get(tagInUseIndex).endTag) && !isQuoted) {
	              // We matched everything
	        	  // leave the cursor just before } 
	        	  fsin.seek(fsin.getPos() -1);          
	              return true;
	           }
	       } // End else
           buffer.write(theByte);
	    } 	    
	    return false;
  }
  

  /**
   * Builds one record as "{" + body + "}", with a leading comma for every record after the first of each block.
   * For example, body "\"a\":1" gives "{\"a\":1}". The tag's key itself is not copied. buffer is
   * reset even when no end is found.
   */
  private boolean readRecord(Text record) throws IOException {
    // The position check keeps any new record from starting at or past end.
    if(fsin.getPos() < end && readUntilRecordStartTagIsFound()) {
      try {      
    	// The search has already incremented recordCount, so it is 1 for the first record of a
    	// block.
    	if (recordCount != 1) { 
    	  buffer.write(comma);
    	}
    	buffer.write(startBrace);
       
    	if( collectRecordDataUntilEndOfRecord() ) {
    	    buffer.write(endBrace);
    	    record.set(buffer.getData(), 0, buffer.getLength());  
    	    return true;
    	}
      } finally {
    	  buffer.reset();
      }
    }  
    return false;
  }

  
  /* (non-Javadoc)
   * @see com.ralnoro.access.hadoop.ep.client.EpRecordReader#close()
   */
  @Override
  public void close() throws IOException {  
    super.close();
    
    if( null != lineReader ) {
      lineReader.close();
    }
    
    fsin.close();
    byteStream.close();
  }
  
  /* (non-Javadoc)
   * @see com.ralnoro.access.hadoop.ep.client.EpRecordReader#createKey()
   */
  @Override
  public LongWritable createKey() {
    return new LongWritable();
  }

  /* (non-Javadoc)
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
  
  /* (non-Javadoc)
   * @see com.ralnoro.access.hadoop.ep.client.EpRecordReader#getProgress()
   */
  @Override
  public float getProgress() throws IOException { 
    // Fraction of the split consumed, e.g. start 100, end 200 and position 150 give 0.5; it can
    // exceed 1 while a record runs past end.
    return (float)(fsin.getPos() - start) / (end - start);
  }

  /*
   * (non-Javadoc)
   * @see com.ralnoro.access.hadoop.ep.client.EpRecordReader#next(java.lang.Object,
   *      java.lang.Object)
   */
  @Override
  public synchronized boolean next(LongWritable key, Text value) throws IOException {
    // The key and value arguments are not used here; the result is whatever processNext returns
    // for this reader.
    return processNext(this);
  }

  
  @Override 
  public InputData getDataBlock(int blockSize) throws IOException {
	  InputData inputData =  new InputData();
	  getReporter().setStatus(reporterReadStatus);  
	  int numberOfRecords = 0;
      // The test follows the read, so at least one record is attempted even when blockSize is 0 or
      // less.
      do {
	     Text record = new Text();
		 if(!readRecord(record)) {
		    // Control 3 marks that no further record was found; records read before this point are
		    // still returned.
		    inputData.setControl(3);
		    // If we are here we don't have any more data 	    
		    break;
		 }   
		 // No matter what is the case we will write whatever data we got
		 byteStream.write(record.getBytes(), 0, record.getLength());
		 getReporter().setStatus(reporterDataBlockStatus);
      } while(++numberOfRecords < blockSize);
      
      // Complete the Json Record
      byteStream.write(new byte[]{endBracket}, 0,  1);  
      // Counts only successful reads; e.g. two records give [{"a":1},{"b":2}] and none gives [].
      inputData.setNumberOfRecords(numberOfRecords);
      inputData.setData(byteStream.toByteArray());  
      inputData.setDataLength(inputData.getData().length);
      byteStream.reset();
      // Open the next block's JSON array; its first record takes no leading comma.
      byteStream.write(new byte[]{startBracket}, 0,  1);
      recordCount = 0;
      return inputData; 
  }
  
  /**
   * Alternative block builder: clears byteStream first, dropping the '[' left by getDataBlock, and
   * writes each record followed by a comma without enclosing brackets.
   */
  public  InputData _getDataBlock(int blockSize) throws IOException
  {
	  InputData inputData =  new InputData();
	  getReporter().setStatus(reporterReadStatus);  
	  int counter = 0;
	  Text record = new Text();
	  byteStream.reset();
	  do {
	      record =  new Text();
		  boolean readSuccessful = readRecord(record);
		  if (!readSuccessful) {
		    // If we are here we don't have any more data 		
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

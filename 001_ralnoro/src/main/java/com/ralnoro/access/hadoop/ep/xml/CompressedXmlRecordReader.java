package com.ralnoro.access.hadoop.ep.xml;

import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.model.InputData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class CompressedXmlRecordReader extends EpRecordReader implements RecordReader<LongWritable, Text> {
	private final String startTag;
	private final String endTag;
	private DataOutputBuffer buffer = new DataOutputBuffer();
	private final LineRecordReader lineReader;
	private int linePos;
	private String currentLine = "";
	private ByteArrayOutputStream byteStream = null;
	
	/**
	 * Tags are built from the configured record tag, e.g. "row" gives "<row>" and "</row>".
	 */
	public CompressedXmlRecordReader(Configuration conf, FileSplit split, Reporter reporter) throws IOException {
		super(conf, reporter);
		
		StringBuilder sb = new StringBuilder();
		String recordTag = conf.get(MetadataConfigParms.INPUT_META_RECORDTAG.getConfigParm());
		sb.append("<").append(recordTag).append(">");
		startTag = sb.toString();
		sb.insert(1, "/");
		endTag = sb.toString();
		
		linePos = -1;
		lineReader = new LineRecordReader(conf, split);
		
        // handle headers
        if(split.getStart() == 0) { // Check if we're the first block.
          // Header lines are skipped only by the reader whose split starts at offset 0, so they
          // are removed once per file.
          int linesToSkip = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), 0);
          Text tempText = new Text(); LongWritable tempLW = new LongWritable();
          while(linesToSkip-- > 0) { lineReader.next(tempLW, tempText); }  //nuke the headers
        }
        
		byteStream = new ByteArrayOutputStream();
	}

	@Override
	public void close() throws IOException {
		super.close();
		lineReader.close();
		byteStream.close();
	}

	@Override
	public LongWritable createKey() {
		return lineReader.createKey();
	}

	@Override
	public Text createValue() {
		return lineReader.createValue();
	}

	@Override
	public long getPos() throws IOException {
		return lineReader.getPos();
	}

	@Override
	public synchronized boolean next(LongWritable key, Text value) throws IOException {
	    return processNext(this);

	}

	@Override
	public float getProgress() throws IOException {
		return lineReader.getProgress();
	}
	
	public boolean readnext(LongWritable key, Text value) throws IOException {
		if (readUntilMatch(key, value, startTag, false)) {
			try {
				buffer.write(startTag.getBytes("utf-8"));
				if (readUntilMatch(key, value, endTag, true)) {
					value.set(buffer.getData(), 0, buffer.getLength());
					return true;
				}
			} finally {
				// Reset in finally so a partial record from a failed end-tag search never prefixes
				// the next one.
				buffer.reset();
			}
		}
		return false;
	}

	/**
	 * The match index i survives a change of line, so a tag broken across a line break still
	 * matches. Line terminators are never seen, so a record's lines are joined without separators.
	 */
	private boolean readUntilMatch(LongWritable key, Text value, String match, boolean withinBlock) throws IOException {
		int i = 0;
		while (true) {
	         // The initial linePos of -1 with an empty currentLine makes the first call read a
	         // line. A false from the line reader means no more input.
	         if (currentLine.length() <= linePos+1) {
	             if (!lineReader.next(key, value)) { return false; }
	        	 currentLine = value.toString(); linePos=0;
	        }
	        while (linePos < currentLine.length()) {
	       	    char b = currentLine.charAt(linePos);
	            // Only the end-tag search copies characters, so the record keeps everything up to
	            // and including the end tag; readnext writes the start tag itself.
	            if (withinBlock) {
	            	buffer.write(b);
	            }
				if (b == match.charAt(i)) {
					i++;
					if (i >= match.length()) {
						// Leave linePos past the matched tag so the next search resumes right
						// after it.
						linePos++;
						return true;
					}
				} else {
					i = 0;
				}
				linePos++;
			}
		}
	}
	
	@Override
	public InputData getDataBlock(int blockSize) throws IOException {
		InputData inputData = new InputData();
		Text record = new Text();
		LongWritable key = new LongWritable();
		int counter = 0;

		byteStream.reset();
		// The do-while reads at least one record even when blockSize is 0 or less. Records are
		// concatenated with no separator.
		do {
			record = new Text();
			boolean readSuccessful = readnext(key, record);
			if (readSuccessful) {
				int size = record.getLength();
				byteStream.write(record.getBytes(), 0, size);
			} else {
				// end of input reached
				inputData.setControl(3);
				break;
			}
			// Only records actually read are counted, so a short final block reports its true
			// record count.
			counter++;
		} while (counter < blockSize);
		
		inputData.setNumberOfRecords(counter);
		inputData.setData(byteStream.toByteArray());
		inputData.setDataLength(inputData.getData().length);
		return inputData;
	}
	
}

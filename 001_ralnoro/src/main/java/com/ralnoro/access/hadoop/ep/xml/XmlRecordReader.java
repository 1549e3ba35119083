/*
 * Reads records from an XML file split in a Hadoop job, each record being one element named by the
 * configured record tag. The constructor builds the start, end and empty-element tags, opens the
 * file at the split start and, for the first split only, skips header lines. getDataBlock calls
 * readnext repeatedly and joins the records into one InputData block. The shared stream position
 * sets the split boundary, progress and getPos.
 */
package com.ralnoro.access.hadoop.ep.xml;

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

public class XmlRecordReader extends EpRecordReader implements RecordReader<LongWritable, Text> {
	private final byte[] startTag;
	private final byte[] endTag;
	private final byte[] emptyTag; 
	private long start;
	private long end;
	private final FSDataInputStream fsin;
	private DataOutputBuffer buffer = new DataOutputBuffer();
	private LineRecordReader lineReader;
	private ByteArrayOutputStream byteStream = null;
	
	public XmlRecordReader(Configuration conf, FileSplit split, Reporter reporter) throws IOException {
		super(conf, reporter);
		
		StringBuilder sb = new StringBuilder();
		String recordTag = conf.get(MetadataConfigParms.INPUT_META_RECORDTAG.getConfigParm());
		// For record tag row the tags become <row>, </row> and <row/>: a slash is inserted after
		// the bracket, removed, then inserted before the closing bracket.
		sb.append("<").append(recordTag).append(">");
		startTag = sb.toString().getBytes("utf-8");
		sb.insert(1, "/");
		endTag = sb.toString().getBytes("utf-8");
		sb.delete(1, 2);
		sb.insert(sb.length()-1, "/");
		emptyTag = sb.toString().getBytes("utf-8");
		
		start = split.getStart();
		end = start + split.getLength();
		Path file = split.getPath();
		FileSystem fs = file.getFileSystem(conf);
		fsin = fs.open(file);
		fsin.seek(start);
		
        // handle headers
        if(start == 0) { // Check if we're the first block.
          int linesToSkip = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), 0);
          if(linesToSkip > 0) {
        	  // A line reader over the same split counts the header lines, then the stream moves
        	  // to where it stopped, so tag scanning begins after the headers.
        	  lineReader = new LineRecordReader(conf, split);
        	  Text tempText = new Text(); LongWritable tempLW = new LongWritable();
        	  while(linesToSkip-- > 0) { lineReader.next(tempLW, tempText); }  //nuke the headers
        	  fsin.seek(lineReader.getPos());
          }
        }
        
		byteStream = new ByteArrayOutputStream();
	}

	@Override
	public void close() throws IOException {

		super.close();
		// lineReader exists only when the first split skipped header lines.
		if(lineReader != null) { lineReader.close(); }
		fsin.close();
		byteStream.close();
	}

	@Override
	public LongWritable createKey() {
		return new LongWritable();
	}

	@Override
	public Text createValue() {
		return new Text();
	}

	@Override
	public long getPos() throws IOException {
		return fsin.getPos();
	}

	@Override
	public synchronized boolean next(LongWritable key, Text value) throws IOException {
	    // Delegates to the inherited processNext; key and value are not filled here.
	    return processNext(this);
	}

	@Override
	public float getProgress() throws IOException {
		// Can exceed 1 when the last record runs past the split end.
		return (fsin.getPos() - start) / (float) (end - start);
	}
	
	@Override
	public InputData getDataBlock(int blockSize) throws IOException
	{
		InputData inputData = new InputData();
		Text record = null;
		int counter = 0;
		
		byteStream.reset();
		// The do-while reads one record even when blockSize is zero or negative; counter counts
		// only records read, and control 3 marks input ending before the block filled.
		do {
			boolean dataAvailable = true;
			record = new Text();
			dataAvailable = readnext(record);
			if (dataAvailable)
			{
				byteStream.write(record.getBytes(), 0, record.getLength());
				getReporter().setStatus(reporterDataBlockStatus);
			}
			else
			{
				// end of input reached
				inputData.setControl(3);
				break;
			}
			counter++;
		} while (counter < blockSize);
		
		inputData.setNumberOfRecords(counter);
		inputData.setData(byteStream.toByteArray());
		inputData.setDataLength(inputData.getData().length);
        return inputData;
	}

	// Returns 1 when the tag matched, 2 for an empty element tag, 0 when nothing matched.
	private byte readUntilMatch(byte[] match, boolean isWithinBlock) throws IOException {
		int i = 0;
		while (true) {
			int b = fsin.read();
			if (b == -1)
				return 0;
			if (isWithinBlock) {
				buffer.write(b);
			}
			// Outside a record the empty and start tags share one index, agreeing up to their last
			// character, so <row/> returns 2 and <row> returns 1; inside a record only the end tag
			// is sought and every byte is buffered.
			if (!isWithinBlock && (byte) b == emptyTag[i]) {
				i++;
				if (i >= emptyTag.length) {
					return 2;
				}
			} else if ((byte) b == match[i]) {
				i++;
				if (i >= match.length) {
					return 1;
				}
			} else {
				i = 0;
			}
			// Only a start-tag search stops past the split end; a record already begun is read
			// beyond it.
			if (!isWithinBlock && i == 0 && fsin.getPos() >= end) {
				return 0;
			}
		}
	}

	private boolean readnext(Text value) throws IOException {
		// A record is begun only when its search starts before the split end.
		if (fsin.getPos() < end) {
			byte rc = readUntilMatch(startTag, false);
			if (rc > 0) {
				try {
					// The start tag was consumed without buffering, so it is written back; an
					// empty element becomes <row></row>.
					buffer.write(startTag);
					if (rc == 2) {
						buffer.write(endTag);

					} else if (readUntilMatch(endTag, true) != 1) {
						return false;
					}
					value.set(buffer.getData(), 0, buffer.getLength());
					return true;
				} finally {
					// Runs also when the end tag is missing, so the next record starts empty.
					buffer.reset();
				}
			}
		}
		return false;
	}
}

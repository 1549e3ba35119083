package com.ralnoro.access.hadoop.ep.json;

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
import org.apache.log4j.Logger;

/**
 * Treats each JSON object holding the record tag as a single record without breaking it down into lines. For example:
 * record tag name = emp then
 * 
 * 
 * Single node might contain a sequence like: {"emp": ...} {"emp": ...}
 * 
 * 
 */
public class CompressedJsonRecordReader extends EpRecordReader
        implements RecordReader<LongWritable, Text> {
    /**
     * Separator written after every record, including the last one in a block.
     */
    private static final byte[] comma = ",".getBytes();
    private final String tag;
    private final String startTag;
    private final LineRecordReader lineReader;
    private final char startBrace = '{';
    private final char endBrace = '}';
    private int linePos;
    private String pendingLine; // line holding unread text after the last record

    private DataOutputBuffer buffer = new DataOutputBuffer();
    /**
     * Logs under the JsonRecordReader category, not this class.
     */
    private static Logger logger = Logger.getLogger(JsonRecordReader.class);
    private ByteArrayOutputStream byteStream = null; // For compressed Hadoop reads

    public CompressedJsonRecordReader(Configuration conf, FileSplit split, Reporter reporter) throws IOException {
        // EP Record Reader contstructor
        super(conf, reporter);

        // Fails with a NullPointerException when the record tag property is missing.
        tag = conf.get(MetadataConfigParms.INPUT_META_RECORDTAG.getConfigParm()).trim(); // This is the name of the node that constitutes the limit of a record
        startTag = "\"" + tag + "\""; // json name value pairs must have quotes around the name.
        lineReader = new LineRecordReader(conf, split);
        // Header lines are skipped only for the split that starts the file; later splits begin
        // mid-file where no header exists.
        if (split.getStart() == 0) { // in this case we are starting at the beginning of the file, not an arbitrary starting point in this node/value pair
            int linesToSkip = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), 0);
            Text tempText = new Text();
            LongWritable tempLW = new LongWritable();
            while (linesToSkip > 0) {
                lineReader.next(tempLW, tempText);
                linesToSkip--;
            }
        }
        byteStream = new ByteArrayOutputStream(65536);
        // -1 means no line read yet; readUntilStart sets it before use.
        linePos = -1;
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
    public synchronized boolean next(LongWritable key, Text value)
            throws IOException {
        return processNext(this);
    }

    @Override
    public float getProgress() throws IOException {
        return lineReader.getProgress();
    }

    /**
     * Gets the position of the node that opens a segment
     * 
     * This will effectively filter out those json nodes that are not of a match for the name of the desired node/value pair,
     *   so that only the desired ones will constitute a record.
     *   
     *   Because there could be other nodes in between this node, and the original parent node, we need to check for something
     *   outside of those other nodes.
     *   
     * @param key
     * @param value
     * @return
     * @throws IOException
     */
    private boolean readUntilStart(LongWritable key, Text value) throws IOException {
        boolean startBraceEncountered = false;
        int i = 0;
        boolean resume = pendingLine != null && linePos < pendingLine.length();
        if (resume) {
            value.set(pendingLine);
        }
        pendingLine = null;
        // read lines until start tag is found
        while (resume || lineReader.next(key, value)) {
            String currentLine = value.toString();
            if (!resume) {
                linePos = 0;
            }
            resume = false;
            for (; linePos < currentLine.length(); linePos++) {
                char b = currentLine.charAt(linePos);
                // Save position of a startBrace, continue as long as only empty spaces encountered
                if (b == startBrace) {
                    startBraceEncountered = true;
                }
                // Matching the quoted tag only counts after a brace, so "emp" as a value or as a
                // nested key after other text is not taken as a record start.
                if (startBraceEncountered && (b == startTag.charAt(i))) {
                    i++;
                    if (i < startTag.length()) {
                        continue;
                    }
                    // Leaves linePos just past the closing quote so readUntilEnd continues from
                    // there in the same line.
                    linePos++;

                    return true;
                } else {
                    // Restart the tag match; any character other than a brace or whitespace cancels the open brace
                    i = 0;
                    // A brace or whitespace keeps the open-brace state so input like "{ \"emp\""
                    // still matches, though the tag match itself restarts.
                    if (b == startBrace || Character.isWhitespace(b)) {
                        continue;
                    }
                    startBraceEncountered = false;
                }
            }
        }
        return false;
    }

    public boolean readnext(LongWritable key, Text value) throws IOException {
        if (readUntilStart(key, value)) {
            try {
                buffer.write(startBrace);
                // The brace and quoted tag are rebuilt because readUntilEnd starts copying only
                // after them; any whitespace between brace and tag is dropped.
                buffer.write(startTag.getBytes("utf-8"));
                // The record ends when braces balance, counting from the opening brace already
                // consumed; braces inside string values are not counted.
                if (readUntilEnd(key, value)) {
                    value.set(buffer.getData(), 0, buffer.getLength());
                    return true;
                }
            } finally {
                // Reset in finally so a partial record from a failed or truncated read never leaks
                // into the next one.
                buffer.reset();
            }
        }
        return false;
    }

    private boolean readUntilEnd(LongWritable key, Text value) throws IOException {
        int openBraces = 1;
        boolean inString = false;
        boolean escaped = false;
        String currentLine = value.toString();
        while (true) {
            if (linePos < currentLine.length()) {
                char b = currentLine.charAt(linePos);
                int charLen = Character.charCount(currentLine.codePointAt(linePos));

                buffer.write(currentLine.substring(linePos, linePos + charLen).getBytes("utf-8"));
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else if (b == '\\') {
                        escaped = true;
                    } else if (b == '"') {
                        inString = false;
                    }
                } else if (b == '"') {
                    inString = true;
                } else if (b == startBrace) {
                    openBraces++;
                } else if (b == endBrace) {
                    openBraces--;
                }
                if (openBraces == 0) {
                    linePos++;
                    pendingLine = currentLine;
                    return true;
                }
                linePos += charLen;
            } else {
                // End of input before the braces balance drops the partial record and reports no
                // record.
                if (!lineReader.next(key, value)) {
                    return false;
                }
                currentLine = value.toString();
                linePos = 0;
            }
        }
    }

    /**
     * 
     * @inheritDoc
     */
    public InputData getDataBlock(int blockSize) throws IOException {
        // Packs up to blockSize records into one byte array, each followed by a comma.
        InputData inputData = new InputData();
        getReporter().setStatus(reporterReadStatus);
        LongWritable key = new LongWritable();
        Text record = new Text();
        int counter = 0;
        byteStream.reset();

        do {
            // Reset record to get ready for next record read
            record = new Text();
            // Read next record
            boolean readSuccessful = readnext(key, record);
            // Act if read (was one successful or end of file was reached)
            if (!readSuccessful) {
                if (logger.isDebugEnabled()) {
                    logger.debug("CompressedJsonRecordReader.getDataBlock(): EOF REACHED!");
                }
                // Set control and exit
                inputData.setControl(3);
                break;
            } else { // Write the record to the stream
                int size = record.getLength();
                    byteStream.write(record.getBytes(), 0, size);
                    byteStream.write(comma, 0, comma.length);

                getReporter().setStatus(reporterDataBlockStatus);

            }
        } while (++counter < blockSize);

        // Calculate metric values
        inputData.setNumberOfRecords(counter);
        // toByteArray copies, so the stream can be reset and reused for the next block.
        inputData.setData(byteStream.toByteArray());
        inputData.setDataLength(inputData.getData().length);
        return inputData;
    }
}

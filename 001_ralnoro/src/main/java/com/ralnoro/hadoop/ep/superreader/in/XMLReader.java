/*
 * Extracts XML records from a file split by scanning raw bytes for a configured record tag,
 * returning each element from start tag to end tag as one Text value. The constructor builds the
 * start, end and self-closing tag bytes, opens the file and looks up a codec by file name. It then
 * calls reset to position at the split start and skip header lines. readnext uses readUntilMatch
 * twice: once outside a record to find a start or empty tag, then inside one to copy bytes into
 * the shared buffer until the end tag.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.Reporter;

public class XMLReader extends SuperReaderSuperClass<LongWritable, Text> {

  private final byte[] startTag;
  private final byte[] endTag;
  private final byte[] emptyTag;
  /**
   * Only the split starting at offset 0 skips header lines, and the count is decremented to zero,
   * so a later reset skips nothing.
   */
  private int linesToSkip;
  private long start;
  private long end;
  private final FSDataInputStream inputStream;
  /**
   * Collects the current record's bytes; emptied after every readnext attempt.
   */
  private DataOutputBuffer buffer = new DataOutputBuffer();
  private LineRecordReader lineReader;
  private CompressionInputStream inputStreamCompressed;
  private CompressionCodec codec;
  private boolean isCompressed;
  /**
   * Counts bytes read from the uncompressed stream, for the end-of-split check in readnext.
   */
  private long currPosition;

  public XMLReader(final Configuration conf,
                   final FileSplit split,
                   final Reporter reporter) throws IOException {

    super(reporter);

    final StringBuilder sb = new StringBuilder();
    final String recordTag = conf.get(MetadataConfigParms.INPUT_META_RECORDTAG.getConfigParm());
    linesToSkip = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), 0);

    // For record tag "row" this builds "<row>", "</row>" and "<row/>".
    sb.append("<").append(recordTag).append(">");
    startTag = sb.toString().getBytes("utf-8");
    sb.insert(1, "/"); // '</tag>'
    endTag = sb.toString().getBytes("utf-8");
    sb.delete(1, 2); // '<tag/>'
    sb.insert(sb.length() - 1, "/");
    emptyTag = sb.toString().getBytes("utf-8");
    
    final Path file = split.getPath();
    final FileSystem fs = file.getFileSystem(conf);
    inputStream = fs.open(file);
    codec = new CompressionCodecFactory(conf).getCodec(file);

    // The configuration must be a JobConf, or this cast throws.
    reset((JobConf) conf, split);
  }

  @Override
  public void close() throws IOException {
    if (lineReader != null) lineReader.close();
    if (inputStreamCompressed != null) inputStreamCompressed.close();
    if (inputStream != null) inputStream.close();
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
    return inputStream.getPos();
  }

  @Override
  public synchronized boolean next(final LongWritable key,
                                   final Text record) throws IOException {

    // Only the value is filled; the key is never set.
    if (readnext(record)) {
      return true;
    }
    return false;
  }

  @Override
  public synchronized float getProgress() throws IOException {

    if (start == end) {
      return 0.0F;
    }
    // With start 100, end 300 and position 200 this gives 0.5; it is capped at 1 because a record
    // begun before end is read past it.
    return Math.min(1.0F, (inputStream.getPos() - start) / (float) (end - start));
  }

  @Override
  public synchronized boolean reset(final JobConf conf, final FileSplit split)
      throws IOException {
    start = split.getStart();
    end = start + split.getLength();

    // With a codec the stream is wrapped at its current position without seeking;
    // createCompressedStream sets isCompressed.
    if (codec != null) {
      inputStreamCompressed = createCompressedStream();
    } else {
      inputStream.seek(start);
      currPosition = start;
    }

    if (start == 0 && linesToSkip > 0) {

      // A line reader over the same split only measures the header: its position after the skipped
      // lines is the byte count to skip, read away one byte at a time when compressed and sought
      // past otherwise.
      lineReader = new LineRecordReader(conf, split);
      Text tempText = new Text();
      LongWritable tempLW = new LongWritable();
      long bytesSkipped;
      while (linesToSkip > 0) {
        lineReader.next(tempLW, tempText);
        --linesToSkip;
      }
      bytesSkipped = lineReader.getPos() - 0;
      if (isCompressed) {
        for (; bytesSkipped > 0; --bytesSkipped) {
          inputStreamCompressed.read();
        }
      } else {
        inputStream.seek(bytesSkipped);
        currPosition = bytesSkipped;
      }
      lineReader.close();
    }

    return true;
  }

  @Override
  public byte[] next() throws IOException {
    byte[] recordBytes = null;
    LongWritable key = new LongWritable();
    Text record = new Text();
    if (next(key, record)) {
      byte[] allBytes = record.getBytes();
      recordBytes = new byte[record.getLength()];
      System.arraycopy(allBytes, 0, recordBytes, 0, recordBytes.length);
    }
    return recordBytes;
  }


  /**
   * Returns 1 when match is found, 2 when the empty tag is found (only outside a record), and 0 at
   * end of stream or split. Inside a record every byte read, including the end tag, is written to
   * the buffer.
   */
  private byte readUntilMatch(final byte[] match,
                              boolean isWithinBlock) throws IOException {

    int i = 0;
    while (true) {
      int oneByte = -1;
      if (isCompressed) {
        oneByte = inputStreamCompressed.read(); // uncompressed byte stream
      } else {
        oneByte = inputStream.read(); // uncompressed byte stream
        currPosition++;
      }
      if (oneByte == -1) {
        // return EOF
        return 0;
      }
      if (isWithinBlock) {
        buffer.write(oneByte);
      }
      // Start and empty tags share their prefix, so one counter tracks both. For "<row>", the '>'
      // fails emptyTag[4] ('/') but matches startTag[4] and returns 1; for "<row/>", the '/' and
      // '>' complete emptyTag and return 2.
      if (!isWithinBlock && oneByte == emptyTag[i]) {
        i++;
        if (i >= emptyTag.length) {
          return 2;
        }
      } else {
        if (oneByte == match[i]) {
          i++;
          if (i >= match.length) {
            return 1;
          }
        } else {
          i = 0;
        }
      }
      if (!isCompressed) {
        // The split end is checked only outside a record with no partial match, so a record
        // starting before end is read to completion. Compressed input ignores the split end and
        // stops scanning at a zero byte.
        if (!isWithinBlock && i == 0 && inputStream.getPos() >= end) {
          return 0;
        }
      } else {
        if (oneByte == 0 && !isWithinBlock && i == 0) {
          return 0;
        }
      }
    } // end while true
  }

  private boolean readnext(final Text value) throws IOException {
    if (!isCompressed && currPosition >= end) {
      return false;
    }

    final byte rc = readUntilMatch(startTag, false);

    if (rc > 0) {
      try {
        // The start tag was matched outside a record and so never buffered; it is written here. An
        // empty tag "<row/>" is returned as "<row></row>".
        buffer.write(startTag);
        if (rc == 2) {
          buffer.write(endTag);
          value.set(buffer.getData(), 0, buffer.getLength());
          return true;
        }
        if (readUntilMatch(endTag, true) == 1) {
          value.set(buffer.getData(), 0, buffer.getLength());
          return true;
        }
        return false;
      } finally {
        // Runs even when no end tag is found or an exception is thrown, so each attempt starts
        // with an empty buffer.
        buffer.reset();
      }
    } else {
      return false;
    }
  }

  private CompressionInputStream createCompressedStream() throws IOException {
    inputStreamCompressed = codec.createInputStream(inputStream);
    // Decides whether readUntilMatch and readnext use the compressed stream.
    isCompressed = (inputStreamCompressed != null);
    return inputStreamCompressed;
  }
}

/*
 * Writes each record's key and value as raw bytes to one output file per task, with a tab between
 * them when both are present. getRecordWriter creates the file and hands its stream to a
 * BinaryRecordWriter, which owns the stream and closes it in close.
 */
package com.ralnoro.access.hadoop.ca;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Progressable;

public class BinaryOutputFormat<K, V extends BinaryComparable> extends FileOutputFormat<K, V> {

  /**
   * BinaryRecordWriter - A RecordWriter that writes BinaryComparable values as raw bytes
   */
  public static class BinaryRecordWriter<K1, V1 extends BinaryComparable> implements RecordWriter<K1, V1> {

    private final FSDataOutputStream fileOut;
    private static final String utf8 = "UTF-8";
    private final byte[] keyValueSeparator;

    public BinaryRecordWriter(FSDataOutputStream fileOut) throws UnsupportedEncodingException {
      this.fileOut = fileOut;
      // The separator is encoded once here rather than on every write.
      this.keyValueSeparator = "\t".getBytes(utf8);
    }

    @Override
    public void close(Reporter reporter) throws IOException {
      fileOut.close();
    }

    @Override
    public void write(K1 key, V1 value) throws IOException {
      // A NullWritable key counts as absent, just like a null key.
      boolean nullKey = key == null || key instanceof NullWritable;

      boolean nullValue = value == null;
      // A record with neither part writes nothing at all, not even a separator.
      if (nullKey && nullValue) {
        return;
      }
      if (!nullKey) {
        writeObject(key);
      }
      // Nothing is written after the value, so consecutive records follow each other directly; a
      // key-only record is just the key bytes.
      if (!nullKey && !nullValue) {
        fileOut.write(keyValueSeparator);
      }
      if (!nullValue) {
        // write the raw bytes rather than the value's string form
        byte[] bytes = value.getBytes();
        // get bytes up to the stated length in order to avoid trailing empty bytes
        int length = value.getLength();
        fileOut.write(bytes, 0, length);
      }
    }

    private void writeObject(Object o) throws IOException {
      // Text keys are written from their backing array up to getLength, because that array can be
      // longer than the content; other keys go through toString encoded as UTF-8.
      if (o instanceof Text) {
        Text to = (Text) o;
        fileOut.write(to.getBytes(), 0, to.getLength());
      } else {
        fileOut.write(o.toString().getBytes(utf8));
      }
    }
  }

  @Override
  public RecordWriter<K, V> getRecordWriter(FileSystem fs, JobConf conf, String name, Progressable progressable) throws IOException {

    // The stream is created at the task's output path for this name, and progressable lets the
    // create call report progress.
    Path outputPath = FileOutputFormat.getTaskOutputPath(conf, name);
    FSDataOutputStream fileOut = fs.create(outputPath, progressable);
    return new BinaryRecordWriter<K, V>(fileOut);
  }

}

/*
 * Supplies an old-API FileOutputFormat whose record writer discards every key and value and whose
 * close does nothing, so nothing this writer receives is stored.
 */
package com.ralnoro.hadoop.ep.outputformat;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Progressable;

public class DummyOutputFormat extends FileOutputFormat<Writable, Writable>
{
  @Override
  public RecordWriter<Writable, Writable> getRecordWriter(FileSystem fs, JobConf jobConf,
                                                          String name, Progressable progress) throws IOException
  {
    // A new writer is made on each call, and fs, jobConf, name and progress are all ignored, so no
    // output file is opened.
    return new DummyRecordWriter();
  }

  /**
   * Inner, non-static class, so each writer holds a reference to the format instance that created
   * it.
   */
  public class DummyRecordWriter implements RecordWriter<Writable, Writable>
  {
    public DummyRecordWriter()
    {
      super();
    }

    @Override
    public synchronized void write(Writable key, Writable value) throws IOException
    {
    }

    @Override
    public synchronized void close(Reporter reporter) throws IOException
    {

    }

  } // End of DummyRecordWriter class
} // End of DummyOutputFormat class

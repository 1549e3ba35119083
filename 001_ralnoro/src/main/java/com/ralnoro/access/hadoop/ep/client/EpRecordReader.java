/*
 * Drives one embedded-process task from the Hadoop side. The constructor captures the JobConf, the
 * reporter and a start time. processNext then sets system properties and the task context, opens
 * the channels, and feeds input into the input channel until the reader signals the end or the
 * task fails. Input goes in either through a reader that writes to the channel itself or by
 * pulling blocks through getDataBlock. Afterwards it closes the channels and tears down the core
 * environment. The defaults here (no serializer support, a readData that throws) steer readers
 * onto the block-pulling path.
 */
package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.InputChannel;
import com.ralnoro.hadoop.ep.TaskAgent;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.SuperWriterChannel;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public abstract class EpRecordReader implements DataBlockReaderInterface {

  private final static Logger logger = Logger.getLogger(EpRecordReader.class);

  /**
   * 65536 bytes, that is 64 KiB.
   */
  public static final int BUFFER_SIZE = 64 * 1024;

  private JobConf jobConf;

  private final Reporter reporter;

  /**
   * Status texts are looked up once from the job's resource bundle in the constructor; they are
   * public and mutable, so callers can read or replace them.
   */
  public String reporterReadStatus;

  public String reporterDataBlockStatus;

  /**
   * Wall-clock time taken at construction; the elapsed time logged by processNext is measured from
   * here, so it includes any delay between construction and the call.
   */
  private final long start;

  /**
   * A null configuration is rejected with a RuntimeException and a non-JobConf one with an
   * IOException; start is recorded before either check.
   */
  public EpRecordReader(Configuration conf, Reporter reporter)
    throws IOException {
    start = System.currentTimeMillis();
    if (conf == null) {
      throw new RuntimeException(MapperUtil.getResourceBundle(jobConf).getString("reader.configuration.required.error.txt"));
    }

    if (!(conf instanceof JobConf)) {
      throw new IOException(MapperUtil.getResourceBundle(jobConf).getString("communication.server.invalid.configuration.error.txt"));
    }

    this.reporter = reporter;

    jobConf = (JobConf) conf;
    reporterReadStatus = MapperUtil.getResourceBundle(jobConf).getString("reporter.status.reading.input.txt");
    reporterDataBlockStatus = MapperUtil.getResourceBundle(jobConf).getString("reporter.status.reading.data.block.txt");
  }

  public JobConf getJobConf() {
    return jobConf;
  }

  public Reporter getReporter() {
    return reporter;
  }

  /**
   * Both stream-based constructors never complete normally, so usable instances come only from the
   * Configuration-and-Reporter constructor.
   */
  public EpRecordReader(InputStream in, long offset, long endOffset, int maxLineLength) {
    throw new RuntimeException (MapperUtil.getResourceBundle(jobConf).getString("reader.invalid.constructor.error.txt"));
  }

  public EpRecordReader(InputStream in, long offset, long endOffset, Configuration job)
      throws IOException {
      throw new RuntimeException (MapperUtil.getResourceBundle(jobConf).getString("reader.invalid.constructor.error.txt"));
  }

  /**
   * Nothing to release here; the channels are closed inside processNext.
   */
  public void close() throws IOException { }

  @Override
  public void readData(InputChannel inputChannel) throws IOException {
    throw new IOException("readData() : This routine has not been implemented.");
  }

  /**
   * Returning false sends processNext down the getDataBlock loop rather than calling readData, so
   * the throwing readData above is not reached through that path.
   */
  @Override
  public boolean isSupportInputSerializer() {
    return false;
  }

  /**
   * Runs the whole task for the given reader, which may be this object or another; it returns
   * false whenever it completes normally, and any exception from the body is rethrown wrapped in
   * an IOException.
   */
  public boolean processNext(DataBlockReaderInterface reader) throws IOException {
    SuperWriterChannel superOutputWriterChannel = null;

    // System properties and the augmented task context must be in place before any channel is
    // opened, because both channels are opened from taskContext.
    EpConfiguration.setSystemProperties(jobConf);
    TaskContext taskContext = TaskAgent.augmentTaskContext(jobConf);
    taskContext.setReporter(reporter);

    InputChannel inputChannel = TaskAgent.openInputChannel(taskContext);
    // Grid modes 1 and 3 do not open an output writer channel
    if (taskContext.getGridMode() != Constants.GRID_MODE_HPA_INPUT && taskContext.getGridMode() != Constants.GRID_MODE_CAS_INPUT) {
      superOutputWriterChannel = TaskAgent.openOutputSuperWriterChannel(taskContext, jobConf);
    }
    // A fetch size of zero or less skips reading entirely, but the channels are still closed and
    // the environment destroyed.
    int fetchSize  = taskContext.getFetchSize();
    try {
      if (reader.isSupportInputSerializer()) {
        if (fetchSize > 0) {
          reader.readData(inputChannel);
        }
      } else {
        if (fetchSize > 0) {
          // isKeepReading turns false only on the end marker; the loop also quits once the task
          // context reports failure, checked after each block.
          boolean isKeepReading = true;
          do {
            InputData inputData = reader.getDataBlock(fetchSize);
            // Control value 3 marks the last data block
            if (inputData.getControl() == 3) {
              isKeepReading = false;
            }
            // The push comes after the end-marker check, so a last block marked with control 3 is
            // still delivered if it carries data; an empty block is skipped and ends the loop only
            // if it carries the marker.
            if (inputData.getDataLength() > 0) {
              inputChannel.pushInputData(inputData.getData(), 0, inputData.getDataLength(), inputData.getNumberOfRecords());
            }
          } while (isKeepReading && !taskContext.isFailed());
        }
      }
      // Closing and teardown run only on the success path; if reading throws, they are skipped and
      // control goes straight to the catch.
      TaskAgent.closeIOChannels(inputChannel, superOutputWriterChannel);
      DynamicEmbeddedProcess.getInstance().destroyCoreEnv();
      logger.info("SAS Embedded Process core environment has been destroyed.");
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      long elapsed = System.currentTimeMillis() - start;
      logger.info("SAS Embedded Process EP Record Reader executed in " + elapsed + " ms");
      // Because this throw sits in finally, a failed task reports this IOException even when the
      // body already threw, replacing the wrapped exception.
      if(taskContext.isFailed()){
        throw new IOException("Abormal termination of SAS Embedded Process.");
      }
    }
    return false;
  }

}

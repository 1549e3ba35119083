package com.ralnoro.spark.ep.channels;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBufferSerDe;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.spark.ep.SparkChannel;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;

/***************************************************************************/
/**
 *
 * The SparkInputChannel class represents a Spark channel used by the Embedded Process.
 *
 */

public class SparkInputChannel extends NativeBufferSerDe implements SparkChannel {

  private static final Logger logger = Logger.getLogger(SparkInputChannel.class);
  protected ThreadInfo threadInfo;
  private boolean isClosed;
  long totalTime;

  /*******************************************************************/
  /**
   *
   * Creates a spark Embedded Process Input Channel
   *
   * @param ctxt
   */
  public SparkInputChannel(TaskContext ctxt) {
    super(ctxt, ctxt.getInputMetadataInfo());
    initialize();
  }


  /*********************************************************************/
  /**
   *
   * Returns true if this thread is stopped
   *
   * @return isStopped
   */
  public synchronized boolean isStopped() {
    return this.threadInfo.isStopped();
  }


  /*****************************************************/
  /**
   *
   * Closes the channel
   *
   */
  @Override
  public synchronized void close() throws IOException{
    // Guarded so repeated close() calls end the native writer only once; the timing line is logged
    // on every call.
    if (!this.isClosed) {
      close(this.threadInfo);
      this.isClosed = true;
      this.epNativeInterface.inputFilledBufferWriterDone(this.taskContext);
    }
    // totalTime is in nanoseconds; for example 2500000 logs as 2.5 ms.
    double tTime = (double)totalTime/1000000;
    logger.info("Dataset partition input channel ended. Serialization time: "+ tTime + " ms.");

  }

  public void serializeSparkRow(Row row) throws IOException {

    // A null row is skipped and adds no serialization time.
    if (row == null){
      return;
    } else {
      // Adds the nanoseconds the serialization call returns to the running total logged by
      // close().
      totalTime += serializeSparkRow(this.threadInfo, row);
    }
  }

  /*********************************************************************/
  /**
   *
   * This method updates the protected variable nativeBuffer to point to the first input buffer.
   *
   * This method, which calls the native method getInputEmptyBuffer, sets the exception and status if a failure occurs.
   *
   */
  public void setFirstInputFilledBuffer(){

    try {
      // The record length is set before the first buffer is fetched.
      setNativeRecordLength(taskContext.getNativeInputRecordLength());
      this.nativeBuffer = this.epNativeInterface.getInputEmptyBuffer(taskContext);
    } catch (IOException e) {
      threadInfo.setException(e);
      threadInfo.setStatus(ThreadInfo.FAILED);
      // Failures in this class signal failure type 8 and are rethrown unchecked, so callers need
      // not declare IOException.
      taskContext.signalFailureType(Constants.SIGNAL_INPUTCHANNEL_INITIALIZATION_FAILURE);
      throw new RuntimeException(e);
    }
  }


  /*******************************************************/
  /**
   *
   * Initializes the EP thread
   *
   */
  private void initialize() {
    logger.info("Spark input channel started.");
    // Create thread information
    this.threadInfo = new ThreadInfo();
    // The id and name come from two reads of the counter, so they can differ if it changes in
    // between.
    long count = taskContext.getCountInUse().get();
    threadInfo.setId((int) (count));
    threadInfo.setName("SPARK_INPUT_CHANNEL-"+taskContext.getCountInUse().get());
    threadInfo.setStatus(ThreadInfo.RUNNING);
    taskContext.addToInputThreadInfoVector(this.threadInfo);
    // Renames the calling thread, which runs the constructor.
    Thread.currentThread().setName(this.threadInfo.getName());

    // Initialize EP stuff
    try {
      this.epNativeInterface = DynamicEmbeddedProcess.getInstance();

    } catch (IOException e) {
      threadInfo.setException(e);
      threadInfo.setStatus(ThreadInfo.FAILED);
      taskContext.signalFailureType(Constants.SIGNAL_INPUTCHANNEL_INITIALIZATION_FAILURE);
      throw new RuntimeException(e);
    }
  }
}

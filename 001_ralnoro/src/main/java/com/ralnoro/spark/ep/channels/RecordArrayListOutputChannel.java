/*
 * Moves filled native output buffers from the embedded process into a RecordArrayList on a
 * dedicated thread. run() registers a new ThreadInfo with the TaskContext and copies the task's
 * output record format onto the list. It then loops: it takes a filled buffer, adds its row, block
 * and byte counts to the ThreadInfo, appends the buffer to the list and hands it back as an empty
 * buffer. The loop ends when no filled buffer is returned or a soft close is requested. The
 * finally block tells the embedded process this writer is done, on both success and failure.
 */
package com.ralnoro.spark.ep.channels;

import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;

import java.io.IOException;

/**********************************************************/
/**
 *
 * This class implements row array list output channel.
 *
 */
public class RecordArrayListOutputChannel extends OutputChannelInterface {

  /**
   * Destination list; it gets the record format before any buffer, then every filled buffer in the
   * order the embedded process delivers them.
   */
  private final RecordArrayList _EP_RECORD_ARRAYLIST;
  private ThreadInfo threadInfo;
  private DynamicEmbeddedProcess epNativeInterface;

  /*****************************************************/
  /**
   *
   * Constructor
   *
   * @param taskContext
   * @param resultSet
   * @param threadInfo
   */
  public RecordArrayListOutputChannel(TaskContext taskContext, RecordArrayList resultSet, ThreadInfo threadInfo) {

    this.taskContext = taskContext;
    this._EP_RECORD_ARRAYLIST = resultSet;
    this.threadInfo = threadInfo;
  }

  /*******************************************************************************************************/
  /**
   *
   * Moves the filled output buffers into _EP_RECORD_ARRAYLIST until no buffer is left or a soft close
   * is requested.
   *
   */
  @Override
  public void run() {
    Thread.currentThread().setName("OUTCHANNEL");
    // The ThreadInfo passed to the constructor is replaced here, so the counters and status
    // registered with the TaskContext belong to this run.
    threadInfo = new ThreadInfo();
    threadInfo.setStatus(ThreadInfo.RUNNING);
    taskContext.addToOutputThreadInfoVector(threadInfo);
    try {
      epNativeInterface = DynamicEmbeddedProcess.getInstance();
      String recordFormat = taskContext.getOutputRecordFormat();
      _EP_RECORD_ARRAYLIST.setRecordFormat(recordFormat);
      // Registers this channel as an empty-buffer writer before the loop;
      // outputEmptyBufferWriterDone in the finally block closes that registration even when the
      // loop throws.
      epNativeInterface.outputEmptyBufferIncrementWriter(taskContext);
      while (true) {

        NativeBuffer nbuffer = epNativeInterface.getOutputFilledBuffer(taskContext);
        // A null buffer ends the loop normally and leads to the SUCCEEDED status.
        if (nbuffer == null) {
        	break;
        } else {
          threadInfo.outputRecords += nbuffer.getRowArraySize();
          threadInfo.blocksCount++;
          threadInfo.outputBytesCount += nbuffer.getLength();
          _EP_RECORD_ARRAYLIST.add(nbuffer);
          // The buffer is returned as empty only after its counts were read and it was added to
          // the list.
          epNativeInterface.putOutputEmptyBuffer(taskContext, nbuffer);
          if (isReadyToSoftClose()) {
            break;
          }
        }
      }
      threadInfo.setStatus(ThreadInfo.SUCCEEDED);
    } catch (Exception e) {
      threadInfo.setException(e);
      threadInfo.setStatus(ThreadInfo.FAILED);
      // Signals the failure to the task, then rethrows unchecked because run() cannot declare
      // checked exceptions.
      taskContext.signalFailureType((short) 6);
      throw new RuntimeException(e);
    } finally {
      epNativeInterface.outputEmptyBufferWriterDone(taskContext);
    }
  }

  @Override
  public void close() throws IOException {
  }
}

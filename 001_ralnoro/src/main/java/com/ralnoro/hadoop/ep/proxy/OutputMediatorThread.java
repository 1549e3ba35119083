/*
 * Moves processed output from the embedded process to the client. run repeatedly takes a filled
 * native buffer, copies its bytes into a new array, updates the ThreadInfo counters and returns
 * the buffer. It then appends the copy to this thread's OutputRecordSet and calls the client to
 * pull it. A null buffer ends the loop as SUCCEEDED; any exception marks the ThreadInfo FAILED and
 * is rethrown.
 */
package com.ralnoro.hadoop.ep.proxy;

import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;

public class OutputMediatorThread extends Thread
{
  private ThreadInfo threadInfo;
  private Client client;
  private OutputRecordSet _EP_RECORD_SET;
  private Object collector;
  private DynamicEmbeddedProcess epNativeInterface;
  private TaskContext taskContext;

  public OutputMediatorThread(TaskContext taskCtxt, Client cli, ThreadInfo thrInfo)
  {
    taskContext = taskCtxt;
    client = cli;
    this.threadInfo = thrInfo;
    threadInfo.setStatus(ThreadInfo.PREP);
    _EP_RECORD_SET = new OutputRecordSet();
  }

  public void run()
  {
    int recordCount = 0;
    int length = 0;
    byte[] outputData = null;
    Thread currentThread = Thread.currentThread();
    currentThread.setName(threadInfo.getName());
    NativeBuffer nativeBuffer = null;

    threadInfo.setStatus(ThreadInfo.RUNNING);

    try
    {
      epNativeInterface = DynamicEmbeddedProcess.getInstance();

      String recordFormat = taskContext.getOutputRecordFormat();
      _EP_RECORD_SET.setRecordFormat(recordFormat);
      // Only FIXED format needs a record length, read from the output metadata, because the record
      // set slices fixed-size records out of each block.
      if (recordFormat.equalsIgnoreCase("FIXED"))
      {
        int recordLength = taskContext.getOutputMetadataInfo().getRecordLength();
        _EP_RECORD_SET.setRecordLength(recordLength);
      }

      while (true)
      {
        nativeBuffer = epNativeInterface.getOutputFilledBuffer(taskContext);

        if (nativeBuffer == null)
        {
          threadInfo.setStatus(ThreadInfo.SUCCEEDED);
          break;
        } else
        {
          length = (int) nativeBuffer.getLength();
          outputData = new byte[length];
          // The copy lets the native buffer be handed back below before the client reads the data;
          // a 4096-byte buffer yields a new 4096-byte array filled from offset 0.
          nativeBuffer.get(0, outputData, 0, length);

          recordCount = nativeBuffer.getRowArraySize();

          threadInfo.outputRecords += recordCount;
          threadInfo.blocksCount++;
          threadInfo.outputBytesCount += outputData.length;
        }
        epNativeInterface.putOutputEmptyBuffer(taskContext, nativeBuffer);

        //hand the data over to the client
        _EP_RECORD_SET.add(outputData, recordCount);
        client.pullOutputData(_EP_RECORD_SET, collector);
      }
    } catch (Exception e)
    {
      threadInfo.setException(e);
      threadInfo.setStatus(ThreadInfo.FAILED);
      throw new RuntimeException(e);
    }
    finally
    {
      // Runs on success and on failure alike, so the embedded process is told this writer is done
      // in both cases.
      epNativeInterface.outputEmptyBufferWriterDone(taskContext);
    }
  }

  public ThreadInfo getThreadInfo()
  {
    return threadInfo;
  }

  /**
   * Sets the collector passed to the client along with the output records.
   * @param theCollector
   */
  public void setCollector(Object theCollector)
  {
    this.collector = theCollector;
  }
}

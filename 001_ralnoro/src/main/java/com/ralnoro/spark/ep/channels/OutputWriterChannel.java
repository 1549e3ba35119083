package com.ralnoro.spark.ep.channels;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.hadoop.ep.output.OutputFileWriter;

import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;

/**
 * This class extends the Embedded Process framework 'run()' method and implements the code responsible to transfer the
 * data that is being read by the Proc Explore code from the native buffers and place it in the DFS_OutPut file.
 * 
 */
public class OutputWriterChannel extends OutputChannelInterface {

  /**
   * Replaced in run() by a new instance, so the one registered in the constructor is never updated
   * afterwards.
   */
  private ThreadInfo threadInfo;

  // Interface to the native calls
  private DynamicEmbeddedProcess epNativeInterface;

  /**
   * Constructor
   * 
   * @param taskContext
   *          The TaskContext object created in this JVM
   */
  public OutputWriterChannel(TaskContext taskContext) {
    this.taskContext = taskContext;

    // Initialize information for this thread.
    threadInfo = new ThreadInfo();

    this.taskContext.addToOutputThreadInfoVector(threadInfo);
  }

  /**
   * Nothing to release.
   */
  @Override
  public void close() throws IOException {

  }

  /**
   * Main execution thread that reads the data from the native buffers and writes it to a uniquely named file in the
   * output directory.
   */
  @Override
  public void run() {

    Thread currentThread = Thread.currentThread();

    // Also used in the output file name, so every file name carries the same thread-name suffix.
    currentThread.setName("OUTCHANNEL");

    threadInfo = new ThreadInfo();

    threadInfo.setStatus(ThreadInfo.RUNNING);

    taskContext.addToOutputThreadInfoVector(threadInfo);

    OutputFileWriter outputWriter = null;

    try {

      this.epNativeInterface = DynamicEmbeddedProcess.getInstance();

      Configuration hadoopConfig = new Configuration();

      MetadataInfo outputMetadataInfo = this.epNativeInterface.getOutputMetadataInfo(taskContext);

      // A random UUID keeps file names unique when several writers share one output directory.
      String uniqueName = "sasdata-" + UUID.randomUUID().toString() + "-" + Thread.currentThread().getName() + ".out";
      // The output file goes into the directory reported by getInputDir() of the output metadata.
      String outputPath = outputMetadataInfo.getInputDir();
      String fileName = outputPath + "/" + uniqueName;

      outputWriter = new OutputFileWriter(hadoopConfig, fileName);

      // Registers this thread as a writer; the finally block's outputEmptyBufferWriterDone
      // balances it.
      epNativeInterface.outputEmptyBufferIncrementWriter(taskContext);

      for (;;) {
        NativeBuffer nativeBuffer = this.epNativeInterface.getOutputFilledBuffer(taskContext);

        if (nativeBuffer != null) {
          threadInfo.outputRecords += nativeBuffer.getRowArraySize();
          threadInfo.blocksCount += 1;
          threadInfo.outputBytesCount += nativeBuffer.getLength();

          // The whole used length of the buffer is written at once, starting at offset 0.
          outputWriter.write(nativeBuffer, 0, (int) nativeBuffer.getLength());

          this.epNativeInterface.putOutputEmptyBuffer(taskContext, nativeBuffer);

          // Checked only after the buffer is written and returned, so no taken buffer is lost on a
          // soft close.
          if (isReadyToSoftClose())
            break;
        } else
          break;
      }

      threadInfo.setStatus(ThreadInfo.SUCCEEDED);
    } catch (Exception e) {
      threadInfo.setException(e);
      threadInfo.setStatus(ThreadInfo.FAILED);

      // Signals the task context so the other threads learn of this channel's failure, as the
      // other output channels do.
      taskContext.signalFailureType((short) 6);
      throw new RuntimeException(e);
    } finally {
      /*
       * makes sure this thread is always decremented when the run method exits
       */
      if (outputWriter != null) {
        try {
          outputWriter.close();
        } catch (Exception e) {
          threadInfo.setException(e);
          threadInfo.setStatus(ThreadInfo.FAILED);
          taskContext.signalFailureType((short) 6);
        }
      }
      this.epNativeInterface.outputEmptyBufferWriterDone(taskContext);
    }

  }
}

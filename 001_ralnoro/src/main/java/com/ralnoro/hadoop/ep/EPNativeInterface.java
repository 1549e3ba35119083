package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.GlobalCounter;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.bind.JAXBException;

import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * This class interfaces between the Mapper and the native Embedded Process.
 * 
 * Callers should check if the native library was loaded before using this interface.
 * The intention is that this interface will be overridden (implemented) by the class that is
 * targeted for the specific Hadoop cluster being used.
 * 
 * Each Map-Reduce Task has its own TaskContext.
 * 
 */
public abstract class EPNativeInterface {
  private static final Logger logger = Logger.getLogger(EPNativeInterface.class);

  /**
   * Flag indicating if the native library was loaded.
   */
  private static boolean isNativeLibraryLoaded = false;

  /**
   * Singleton instance of this class.
   */
  protected static volatile EPNativeInterface epNativeInterface = null;

  /**
   * The process ID associated with the Mapper running in the JVM.
   * This is used for attaching a debugger.
   */
  protected static long processID = 0L;
  /**
   * The process name of the Mapper running in the JVM.
   */
  protected static String processName = null;

  /**
   * The EP core environment handle reference
   */
  protected static long epEnvh = -1L;
  
  protected static String country;
  protected static String language;

  /**
   * Default buffer flag: records are parsed with the HDMD ripper.
   */
  public static final int FLAG_USE_HDMD_RIPPER = 0x01;
  
  /**
   * For binary columns, use the data buffer directly.
   */
  public static final int FLAG_USE_DIRECT_COPY  = 0x10;



  /** The TKEHDMD_BURNCLIENT_SPDE bit of the TKEHDMD_BURNCLIENT flags used by the native library.
   */
  public static final int TKEHDMD_BURNCLIENT_SPDE = 0x80;


  static {
    try {
      System.loadLibrary("hdepjni");

      processName = ManagementFactory.getRuntimeMXBean().getName();
      // The runtime name usually has the form "pid@host", so the part before '@' is the process
      // id; for example "12345@node7" gives 12345.
      processID = Long.parseLong(processName.split("@")[0]);

      logger.info("SAS Embedded Process implementation version: " + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION);

      // Set last, so the flag is true only when the library loaded and the lines above ran without
      // throwing.
      isNativeLibraryLoaded = true;
    } catch (UnsatisfiedLinkError e) {
      logger.warn("SAS Embedded Process native library could not be loaded. " + e.getMessage());
    }

  }

  /**
   * Runs the map-reduce task in the Embedded Process.
   * When this method terminates, we're done processing the map-reduce task.
   * @param taskContext where this task operates
   * @throws Exception an exception has occurred
   */
  protected abstract void blessTheExecution(TaskContext taskContext) throws Exception;

  /**
   * <code>createIntercessor</code> creates the thread named DonAlvaro for this taskContext.
   * This method may be overridden to supply a different thread.
   *
   * @param epNative the EPNativeInterface instance
   * @param taskCtxt the TaskContext
   * @return the Thread
   */
  protected Alvaro createIntercessor(EPNativeInterface epNative,
          TaskContext taskCtxt) {
      // Each call creates a new thread named "DonAlvaro" for the given context. The thread is not
      // started here.
      Alvaro alvaro = new Alvaro(epNative, taskCtxt);
      alvaro.setName("DonAlvaro");
      return alvaro;
  }


  /**
   * isNativeLibraryLoaded returns true if the native library was loaded.
   * 
   * @return true if the native library was loaded; false otherwise.
   */
  public static boolean isNativeLibraryLoaded() {
    return (isNativeLibraryLoaded);
  }

  /**
   * Destroy the EP core environment.
   * <br><br>
   * The core environment has to be bootstrapped first before this is called.
   */
  public synchronized void destroyCoreEnv() {
    // The handle is set to 0 after destruction, and the method is synchronized. A second call
    // therefore skips the native destroy calls.
    if (epEnvh != 0) {
      destroyCoreEnvironment(epEnvh);
      destroyTKEnvironment();

      logger.info("SAS Embedded Process Core TK Environment has been destroyed.");
    }
    epEnvh = 0;
  }

  /**
   * Connect an EP Task to the data source.
   *
   * @param taskCtxt where this task operates
   * @throws IOException an I/O error has occurred
   */
  public void connect(TaskContext taskCtxt) throws IOException {
    int rc;
    // Any non-zero native status is reported as an IOException. The message text comes from the
    // resource bundle for the configured country and language.
    rc = tktsDriverConnect(taskCtxt.getEpTaskh());
    if (rc != 0) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("abnormal.termination.during.connect.phase.txt");
        throw (new IOException(msgDetail));
    }
    logger.info("SAS Embedded Process task is now connected.");
  }

  /**
   * Disconnect an EP Task from the data source.
   *
   * @param taskCtxt where this task operates
   * @throws IOException An abnormal disconnection from the data source
   */
  public void disconnect(TaskContext taskCtxt) throws IOException {
    long epTaskh = taskCtxt.getEpTaskh();
    // A zero task handle means there is nothing to disconnect, and the method does nothing.
    if (epTaskh != 0) {
      int rc = tktsDriverDisconnect(taskCtxt.getEpTaskh());
      if (rc != 0) {
          String msgDetail = MapperUtil.getResourceBundle(country, language).getString("abnormal.termination.during.disconnect.phase.txt");
          throw (new IOException(msgDetail));
      }
      logger.info("SAS Embedded Process task is now disconnected.");
    }
  }

  /**
   * Destroy EP Task environment: free (release) any buffers and then any memory owned by the taskcontext.
   *
   * @param taskCtxt where this task operates
   * @throws IOException an I/O error has occurred
   */
  public void destroyTaskEnv(TaskContext taskCtxt) throws IOException {
    long epTaskh = taskCtxt.getEpTaskh();

    // Java-held native buffers and thread info are released before the native task environment is
    // destroyed.
    int count = taskCtxt.freeInputBuffers();
    if (count > 0) {
        logger.info("Released " + count + " input native buffers.");
    }

    count = taskCtxt.freeOutputBuffers();
    if (count > 0) {
        logger.info("Released " + count + " output native buffers.");
    }

    taskCtxt.clearThreadInfo();

    // The user format buffer is freed and then cleared, so a repeated call does not free it again.
    if (taskCtxt.getUserFormatNatBuffer() != null) {
      taskCtxt.getUserFormatNatBuffer().free();
      taskCtxt.setUserFormatNatBuffer(null);
      logger.info("Released user format native buffer.");
    }

    if (epTaskh != 0) {
      int rc = destroyTaskEnvironment(epTaskh);
      // The handle is zeroed before rc is checked, so even a failed destroy is not attempted twice
      // by a later call.
      taskCtxt.setEpTaskh(0);
      if (rc != 0) {
          String msgDetail = MapperUtil.getResourceBundle(country, language).getString("abnormal.termination.during.destroytaskenv.phase.txt");
          throw (new IOException(msgDetail));
      }
    }

    logger.info("SAS Embedded Process Task Environment has been destroyed.");
  }

  public boolean setEnvironmentVariable(String name, String value) {
      boolean isSuccess = setEnv(name, value);
      return (isSuccess);
  }

  public long tkmAlloc(long size) {
      // The TKM memory calls always use the static core environment handle, not a task handle.
      return (tkmAlloc(epEnvh, size));
  }
  public long tkmRealloc(long address, long size) {
      return (tkmRealloc(epEnvh, address, size));
  }
  public void tkmRelease(long address) {
      tkmRelease(epEnvh, address);
  }


  protected OptimalMemoryParms calculateOptimalMemoryParms(long maxMapRedTaskMemory, int inputBuffers, long recordLength, long optimalBufferSize) {
      return new OptimalMemoryParms(maxMapRedTaskMemory, inputBuffers, recordLength, optimalBufferSize);
  }

  /**
   * Blocking get buffer from queue method on the native side.
   * Get buffer from queue waits until data is in that queue.
   *
   * @param queueh the queue handle
   * @return the native queue status
   */
  public int getBufferFromQueue(long queueh) {
    return (getBufferFromQueue(epEnvh, queueh));
  }

  /**
   * Signal the input queue as ended
   *
   * @param queueh the queue handle
   * @throws IOException an I/O error has occurred
   */
  public void queueDone(long queueh) throws IOException {
      // A false native result becomes an IOException that names the queue handle.
      boolean isSuccess = queueDone(epEnvh, queueh);
      if (!isSuccess) {
          throw new IOException("Failed to signal queue done on queue: " + queueh);
      }
  }

  /**
   * Put the filled input buffer in the native queue.
   *
   * @param nativeBuffer the filled NativeBuffer
   * @param queueh the native queue handle
   * @param bufferInfo the native buffer info
   * @throws IOException an I/O error has occurred
   */
  public void putBufferInQueue(NativeBuffer nativeBuffer, long queueh, long bufferInfo) throws IOException {

    boolean isSuccess;

    // The trailing 0 passes no buffer flags for queue puts.
    isSuccess = putBufferInQueue(epEnvh, queueh, bufferInfo, nativeBuffer.getId(), nativeBuffer.getAddress(), nativeBuffer.getLength(), nativeBuffer.getCapacity(), nativeBuffer.getRowArraySize(), 0);

    if (! isSuccess) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("epinterface.failed.put.buffer.in.queue.txt");
        throw (new IOException(msgDetail));
    }
  }

  /**
   * Get the next free buffer from the EP core's input pool.
   * 
   * @param taskCtxt the TaskContext
   * @return the empty NativeBuffer
   * @throws IOException an I/O error has occurred
   */
  public NativeBuffer getInputEmptyBuffer(TaskContext taskCtxt) throws IOException {

    NativeBuffer nativeBuffer = null;

    // A pool of zero input buffers is rejected up front, because every later step indexes into a
    // pool of that size.
    if (taskCtxt.getInputBuffers() == 0) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("epinterface.inputbuffers.cannot.be.zero.txt");
        throw (new IOException(msgDetail));
    }

    // Allocate the native input buffers lazily until the pool is full.
    synchronized (taskCtxt.inLock) {
      taskCtxt.inEmptyBufferGets++;
      // The buffer array is created on the first call only. inBufferCount counts how many buffers
      // exist so far, and each buffer's id equals its slot in the array.
      if (taskCtxt.inBufferCount == 0) {
          taskCtxt.setInputNativeBuffersArray(new NativeBuffer[taskCtxt.inputBuffers]);
      }
      // The first inputBuffers calls each return a freshly allocated buffer without waiting on the
      // native side. After the pool is full, buffers are only recycled through getInEmptyBuffer.
      if (taskCtxt.inBufferCount < taskCtxt.inputBuffers) {
        nativeBuffer = NativeBuffer.allocateTKNative(taskCtxt.inBufferCount,
                                                     taskCtxt.getInBufferCapacity());

        taskCtxt.setInputNativeBufferAt(nativeBuffer, taskCtxt.inBufferCount);
        taskCtxt.inBufferCount++;

        return nativeBuffer;
      }
    }

    // The native wait happens outside inLock, so several input threads can block at once. The wait
    // is summed in nanoseconds.
    long t1 = System.nanoTime();
    int id = getInEmptyBuffer(taskCtxt.getEpTaskh());
    taskCtxt.inputGetEmptyBufferWaitTime += (System.nanoTime() - t1);

    // The returned id indexes the buffer array, so anything outside 0..inputBuffers-1 is treated
    // as a failure.
    if (id < 0 || id >= taskCtxt.inputBuffers) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("epinterface.failed.get.empty.input.buffer.txt");
        throw (new IOException(msgDetail));
    }

    nativeBuffer = taskCtxt.getInputNativeBufferAt(id);
    // A recycled buffer is reset before it is handed out again for filling.
    nativeBuffer.reset();
    return nativeBuffer;
  }

  /**
   * Put the filled input buffer to the EP core.
   *
   * @param taskCtxt the TaskContext
   * @param nativeBuffer the NativeBuffer filled buffer
   * @throws IOException an I/O error has occurred
   */
  public void putInputFilledBuffer(TaskContext taskCtxt, NativeBuffer nativeBuffer) throws IOException {
    int flags = FLAG_USE_HDMD_RIPPER;
    // Record format 10 selects FLAG_USE_DIRECT_COPY instead of the ripper flag. The two flags are
    // alternatives, not bits combined here.
    if (nativeBuffer.getRecordFormat() == 10) {
        // When we don't need to use the HDMD Ripper to parse the records, it can be more
        // efficient to transfer them by copy directly to the column data buffer for binary columns.
        flags = FLAG_USE_DIRECT_COPY;
    }

    // This counter is guarded by the taskCtxt monitor, not by inLock.
    synchronized (taskCtxt) {
        taskCtxt.inFilledBufferPuts++;
    }
    boolean isSuccess = putInFilledBuffer(taskCtxt.getEpTaskh(), nativeBuffer.getId(), nativeBuffer.getAddress(), nativeBuffer.getLength(), nativeBuffer.getCapacity(), nativeBuffer.getRowArraySize(), flags);
    if (! isSuccess) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("epinterface.failed.put.filled.input.buffer.txt");
        throw (new IOException(msgDetail));
    }
  }

  /**
   * Get the next filled buffer from the EP core's output pool.
   * 
   * @param taskCtxt the TaskContext
   * @return the filled NativeBuffer, or null when the native side signals the end of output
   * @throws IOException an I/O error has occurred
   */
  public NativeBuffer getOutputFilledBuffer(TaskContext taskCtxt) throws IOException {
    // New output buffers start at 8192 bytes. The native side can grow them, and it reports the
    // new address, capacity and reallocation count on each filled get.
    long outputBufferSize = 8192L;
    NativeBuffer nativeBuffer = null;


    if (taskCtxt.outputBuffers == 0) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("epinterface.outputbuffers.cannot.be.zero.txt");
        throw (new IOException(msgDetail));
    }
    synchronized (taskCtxt.outLock) {
        taskCtxt.outFilledBufferGets++;
        if (taskCtxt.outBufferCount == 0) {
            // The output buffer array is created on the first call only, sized to outputBuffers.
            taskCtxt.setOutputNativeBuffersArray(new NativeBuffer[taskCtxt.outputBuffers]);
        }
        if (taskCtxt.outBufferCount < taskCtxt.outputBuffers) {
            nativeBuffer = NativeBuffer.allocateTKNative(taskCtxt.outBufferCount,
                                                         outputBufferSize);
            taskCtxt.setOutputNativeBufferAt(nativeBuffer, taskCtxt.outBufferCount);
            // Each new buffer is given to the native empty pool before the count is raised, so the
            // core has buffers to fill. Each call adds at most one buffer until outputBuffers
            // exist.
            putOutputEmptyBuffer(taskCtxt, nativeBuffer);
            taskCtxt.outBufferCount++;
        }
    }

    long t1 = System.nanoTime();
    // This blocks outside outLock until the core returns a filled buffer or the end marker. The
    // wait is summed in nanoseconds.
    long[] rc = getOutFilledBuffer(taskCtxt.getEpTaskh());
    taskCtxt.outputGetFilledBufferWaitTime += (System.nanoTime() - t1);

    // The array layout is address, id, length, capacity, rowArraySize, reallocCount, recordFormat,
    // native record length, in that order.
    long address = rc[0];
    int id = (int)rc[1];
    int length = (int)rc[2];
    long capacity = rc[3];
    int rowArraySize = (int)rc[4];
    int reallocCount = (int)rc[5];
    short recordFormat = (short)rc[6];
    int natRecordLen = (int)rc[7];


    // An id and length of -1 means no more filled buffers are available.
    if (id == -1 && length == -1) {
        return null;
    }

    // Any id other than the -1 end marker must index the output buffer array.
    if (id < 0 || id >= taskCtxt.outputBuffers) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("epinterface.failed.get.filled.output.buffer.txt");
        throw (new IOException(msgDetail));
    }

    nativeBuffer = taskCtxt.getOutputNativeBufferAt(id);

    // The address and capacity are overwritten every time, because the native side may have moved
    // or resized the buffer.
    nativeBuffer.setAddress(address);
    nativeBuffer.setId(id);
    nativeBuffer.setCapacity(capacity);
    nativeBuffer.setLength(length);
    nativeBuffer.setRowArraySize(rowArraySize);
    nativeBuffer.setReallocCount(reallocCount);
    nativeBuffer.setRecordFormat(recordFormat);
    nativeBuffer.setNativeRecordLength(natRecordLen);

    return nativeBuffer;
  }

  /**
   * Release the empty buffer to the EP core.
   * 
   * @param taskCtxt the TaskContext
   * @param nativeBuffer the NativeBuffer empty buffer
   * @throws IOException an I/O error has occurred
   */
  public void putOutputEmptyBuffer(TaskContext taskCtxt, NativeBuffer nativeBuffer) throws IOException {
    int id;
    long address;
    long length;
    long capacity;
    boolean isSuccess;

    synchronized (taskCtxt) {
        taskCtxt.outEmptyBufferPuts++;
    }
    // A null buffer is sent as all -1 values with flags 0, matching the -1 id/length end marker
    // used for filled buffers.
    if (nativeBuffer == null) {
        id = -1;
        address = -1;
        length = -1;
        capacity = -1;

        isSuccess = putOutEmptyBuffer(taskCtxt.getEpTaskh(), id, address, length, capacity, 0);
    } else {
        int flags = FLAG_USE_HDMD_RIPPER;
        // The same format-10 rule as on the input side picks direct copy for the empty buffer.
        if (nativeBuffer.getRecordFormat() == 10) {
            // When we don't need to use the HDMD Ripper to parse the records, it can be more
            // efficient to transfer them by copy directly to the column data buffer for binary columns.
            flags = FLAG_USE_DIRECT_COPY;
        }
        isSuccess = putOutEmptyBuffer(taskCtxt.getEpTaskh(), nativeBuffer.getId(), nativeBuffer.getAddress(), nativeBuffer.getLength(), nativeBuffer.getCapacity(), flags);
    }

    if (! isSuccess) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("epinterface.failed.put.empty.output.buffer.txt");
        throw (new IOException(msgDetail));
    }
  }

  /**
   * Inform EP core that the native Input thread(s) increment their writers
   * when reading continuous (input data file), maybe compressed, streams of data.
   * 
   * @param taskCtxt the TaskContext
   * @return the total number of writers
   */
  public int inputEmptyBufferIncrementWriter(TaskContext taskCtxt) {
    // The number of writers registered is the context's compute thread count.
    return(inEmptyBufferIncrementWriter(taskCtxt.getEpTaskh(), taskCtxt.getComputeTKThreads()));
  }

  /**
   * Inform EP core that the Java input thread fills buffers.
   * 
   * @param taskCtxt the TaskContext
   * @return the native result
   */
  public int inputFilledBufferIncrementWriter(TaskContext taskCtxt) {
    // Only one Java writer is registered for filled input buffers.
    return(inFilledBufferIncrementWriter(taskCtxt.getEpTaskh(), 1));
  }

  /**
   * Inform EP core that the native output thread(s) fill buffers
   * when writing continuous (output data file), maybe compressed, streams of data.
   * 
   * @param taskCtxt the TaskContext
   * @return the total number of writers
   */
  public int outputFilledBufferIncrementWriter(TaskContext taskCtxt) {
    return(outFilledBufferIncrementWriter(taskCtxt.getEpTaskh(), taskCtxt.getComputeTKThreads()));
  }

  /**
   * Inform EP core that the Java output thread returns empty buffers.
   * 
   * @param taskCtxt the TaskContext
   * @return the native result
   */
  public int outputEmptyBufferIncrementWriter(TaskContext taskCtxt) {
    // Only one Java writer is registered for returned empty output buffers.
    return(outEmptyBufferIncrementWriter(taskCtxt.getEpTaskh(), 1));
  }

  /**
   * Call this after all the input readers have terminated.
   * 
   * @param taskCtxt the TaskContext
   * @return the native result
   */
  public int inputFilledBufferWriterDone(TaskContext taskCtxt) {
      return(inFilledBufferWriterDone(taskCtxt.getEpTaskh()));
  }

  /**
   * Call this after all the output writers have terminated.
   * 
   * @param taskCtxt the TaskContext
   * @return the native result
   */
  public int outputEmptyBufferWriterDone(TaskContext taskCtxt) {
      return(outEmptyBufferWriterDone(taskCtxt.getEpTaskh()));
  }

  /**
   * Tell the TK EP core to specifically initialize its queue writers.
   * 
   * @param taskCtxt the TaskContext
   * @return the native status code
   */
  public int initializeInputQueueWriters(TaskContext taskCtxt) {
      return(initializeInputQueueWriters(taskCtxt.getEpTaskh()));
  }

  /**
   * Initialize Queue Writers for the Output queues.
   * 
   * @param taskCtxt the TaskContext
   * @return the native status code
   */
  public int initializeOutputQueueWriters(TaskContext taskCtxt) {
      return(initializeOutputQueueWriters(taskCtxt.getEpTaskh()));
  }

  /**
   * Flush the remainder of some unfinished buffers in the output buffer.
   * 
   * @param taskCtxt the TaskContext
   * @return the flush count
   * @throws IOException the flush count was negative
   */
  public int flushOutputEmptyBuffer(TaskContext taskCtxt) throws IOException {
    int flushCount = flushOutEmptyBuffer(taskCtxt.getEpTaskh());
    // A negative count means the native flush failed. Zero or more is the number of buffers
    // flushed.
    if (flushCount < 0) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("epinterface.failed.flush.empty.output.buffer.txt");
        throw (new IOException(msgDetail));
    }
    return(flushCount);
  }

  /**
   * The Native Library returns the output metadata as an HDMD XML byte array.
   */
  public byte[] getOutputMetadataBytes(TaskContext taskCtxt) throws IOException {
    byte[] outputMetadata = getOutputMetaData(taskCtxt.getEpTaskh());
    // A null or empty metadata array is treated as failure of the native call.
    if (outputMetadata == null || outputMetadata.length == 0) {
        String msgDetail =  MapperUtil.getResourceBundle(country, language).getString("abnormal.termination.during.getoutputmetadata.phase.txt");
        throw(new IOException(msgDetail));
    }

    // The raw HDMD XML is logged only at trace level 10 or higher.
    if (taskCtxt.getTraceLevel() >= 10 ) {
        logger.info("OUTPUT HDMD directly from EP Native call to getOutputMetdata():\n" + new String(outputMetadata));
    }

    return(outputMetadata);
  }
  /**
   * Write the selected output metadata file.
   * 
   * @param taskContext the TaskContext
   * @throws IOException an I/O error has occurred
   */
  public void writeOutputMetadata(TaskContext taskContext) throws IOException {
    // Only task 0 writes the output metadata file, and not when the grid mode is 2. Other tasks
    // only log that they skip it.
    if (taskContext.isWriteOutputMetadata() && taskContext.getTaskID() == 0 && taskContext.getGridMode() != Constants.GRID_MODE_HPA_OUTPUT) {
      MetadataInfo outputMetadataInfo = taskContext.getOutputMetadataInfo();
      String fileName = taskContext.getOutputMetadataFileName();
      if (fileName != null) {
          // This writes the HDMD bytes held by the cached output metadata info.
          FileMetadata.writeMetadataToFile(outputMetadataInfo.getHdmdBytes(), fileName);
          logger.info("Task ID " + taskContext.getTaskID() + " wrote output metadata to " + fileName);
      } else {
        logger.info("Output metadata was not specified.");
      }
    } else {
      logger.info("Task ID " + taskContext.getTaskID() + " does not write output metadata.");
    }
  }

  /**
   * The Native Library returns the XML as an HDMD serialized byte array.
   * But then we turn that into a MetadataInfo class.
   * @param taskCtxt the current TaskContext.
   */
  public MetadataInfo getOutputMetadataInfo(TaskContext taskCtxt) throws IOException {
    synchronized (taskCtxt.metaLock) {
        MetadataInfo outputMetadataInfo = taskCtxt.getOutputMetadataInfo();
        // The first call loads the metadata from the native side and caches it through
        // loadIntoMetadataInfo. Later calls return the cached object.
        if (outputMetadataInfo == null) {
            byte[] metadataBuffer = getOutputMetadataBytes(taskCtxt);
            return(loadIntoMetadataInfo(taskCtxt, metadataBuffer));
        }

        return(outputMetadataInfo);
    }
  }

  /**
   * In order to support the writing of the output metadata, we need to apply SAS Column
   * Names ('foo', 'bar 34', etc.) as the hadoop mapped fields.
   *
   * So, get the nominal output metadata and then overlay the output columns with the
   * "mapped fields."
   * 
   * @param taskCtxt the current TaskContext.
   * @throws IOException an I/O error has occurred
   */
  public MetadataInfo getOutputMetadataInfoWithRenames(TaskContext taskCtxt) throws IOException {
    synchronized (taskCtxt.metaLock) {
      // Unlike getOutputMetadataInfo, this always re-reads from the native side and replaces any
      // cached metadata with the renamed version.
      byte[] metadataBuffer = getOutputMetadataBytes(taskCtxt);
      try {
        Hdmd hdmd;
        try (ByteArrayInputStream hdmdStream = new ByteArrayInputStream(metadataBuffer)) {
          hdmd = HdmdFactory.createHdmd(hdmdStream);
        }
        MetadataHelper.renameOutputColumns(taskCtxt, hdmd);
        // The renamed HDMD is serialized back to XML, and that XML is what gets cached.
        byte[] bytes = HdmdFactory.createXml(hdmd);
        return(loadIntoMetadataInfo(taskCtxt, bytes));
      } catch (JAXBException e) {
        // JAXB parse or serialize failures are wrapped so that callers see only IOException.
        throw(new IOException(e));
      }
    }
  }

  /**
   * Get the fetch size.
   * Any positive return value indicates successful read.
   * A zero return value is success, but there are no records.
   * @param taskCtxt the TaskContext
   * @return the fetch size
   * @throws IOException an I/O error has occurred
   */
  public int getFetchSize(TaskContext taskCtxt) throws IOException {
    synchronized (taskCtxt.fetchLock) {
        int fetchSize = taskCtxt.getFetchSize();
        // Integer.MIN_VALUE means the fetch size has not been asked for yet. Only the first caller
        // under fetchLock queries the native side, and later callers get the cached value. That
        // cached value includes the -1 that prepare() stores on failure.
        if (fetchSize == Integer.MIN_VALUE) {
            fetchSize = getFetchSize(taskCtxt.getEpTaskh());
            taskCtxt.setFetchSize(fetchSize);
            if (fetchSize > 0) {
                long recordLength = taskCtxt.getInputMetadataInfo().getEstimatedRecordLength();
                long natRecordLength = taskCtxt.getNativeInputRecordLength();
                logger.info("Estimated record length: " + recordLength
                        + ". Native record length: " + natRecordLength);
                // Get the larger of the two record lengths
                recordLength = Math.max(natRecordLength, recordLength);
                // Grow the size a bit to be sure we
                // have enough room.
                int inBufferCapacity = (int)(fetchSize * recordLength * 1.10);
                // The buffer capacity is the fetch size times the larger record length, plus 10%
                // headroom. For example, 1000 rows of 200 bytes gives (int)(1000 * 200 * 1.10) =
                // 220000 bytes. The cast drops any fraction.
                taskCtxt.setRecordLength(recordLength);
                taskCtxt.setInBufferCapacity(inBufferCapacity);
                String msgDetail = MessageFormat.format(
                        MapperUtil.getResourceBundle(country, language)
                                .getString("info.display.fetch.size.message.txt"),
                        fetchSize, taskCtxt.inputBuffers, inBufferCapacity * taskCtxt.inputBuffers);
                logger.info(msgDetail);
            } else if (fetchSize == 0) {
                logger.warn("No data will be read. Fetch size is not greater than 0.");
            } else {
                logger.error("An error occured during DS2 execution.");
            }
         }
    }

    // This is checked outside the lock on the cached value. -1 comes either from the native
    // fetch-size call or from a failed prepare(), and both end in the same exception.
    if (taskCtxt.getFetchSize() == -1) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("abnormal.termination.during.prepare.phase.fetchsize.txt");
        throw new IOException(msgDetail);
    }

    return taskCtxt.getFetchSize();
  }

  /**
   * Adjust the EP Task Environment for execution.
   * 
   * @param taskCtxt the TaskContext
   * @throws IOException an I/O error has occurred
   */
  public void prepare(TaskContext taskCtxt) throws IOException {
    int rc;
    rc = tktsPrepare(taskCtxt.getEpTaskh());
    if (rc != 0) {
      // Set the fetchSize to -1 so that getFetchSize() reports the failed
      // prepare phase.
      synchronized (taskCtxt.fetchLock) {
        // The -1 is stored under the same lock that getFetchSize uses, so a later getFetchSize
        // call throws the prepare-phase error.
        taskCtxt.setFetchSize(-1);
      }

      String msgDetail = MapperUtil.getResourceBundle(country, language).getString("abnormal.termination.during.prepare.phase.txt");
      throw (new IOException(msgDetail));
    }

    // Load the column offsets of the HDMD as they are after prepare.
    // Each column is reported as ordinal, offset, indOffset and indLength.
    long[] results = getHdmdColumnsOffset(taskCtxt.getEpTaskh());
    ColumnMetadataInfo[] columns = taskCtxt.getInputMetadataInfo().getColumns();
    // The native array holds groups of four longs (ordinal, offset, indOffset, indLength) followed
    // by one trailing record length. For example, two columns give 9 longs, and the loop stops
    // before the last one.
    for (int i = 0; i < results.length-1; ) {
        int ordinal = (int)results[i++];
        int offset = (int)results[i++];
        int indOffset = (int)results[i++];
        int indLength = (int)results[i++];
        // Ordinals are 1-based indexes into the input columns, so ordinal 3 updates columns[2]. A
        // group with an ordinal of zero or less is skipped.
        if (ordinal > 0) {
            ColumnMetadataInfo column = columns[(ordinal-1)];
            column.setOffset(offset);
            column.setIndOffset(indOffset);
            column.setIndLength(indLength);
            if (logger.isDebugEnabled()) {
                logger.debug("ORDINAL       : " + column.getOrdinal() + " " + column.getName());
                logger.debug("  CHAR/BUF/BYTE : " + column.getCharLength() + " / " + column.getBufferLength() + " / " + column.getByteLength());
                logger.debug("  OFFSET        : " + column.getOffset());
                logger.debug("  INDOFFSET     : " + column.getIndOffset());
                logger.debug("  INDLENGTH     : " + column.getIndLength());
            }
        }
    }
    // The last value of the results is the native input record length
    taskCtxt.setNativeInputRecordLength(results[results.length-1]);

    logger.info("DS2 program is now prepared and ready for execution.");
  }

  /**
   * Print the task summary when the task is complete.
   * 
   * @param taskCtxt the TaskContext
   */
  public void printInputTaskSummary(TaskContext taskCtxt) {
    long splitCount = 0;
    long inputRecords = 0;
    long inputBytes = 0;

    Reporter reporter = taskCtxt.getReporter();
    Iterator<ThreadInfo> it = taskCtxt.getInputThreadInfoVector().iterator();
    while (it.hasNext()) {
        ThreadInfo threadInfo = it.next();
        if (threadInfo != null) {
            splitCount += threadInfo.getSplitCount();
            inputRecords += threadInfo.inputRecords;
            inputBytes += threadInfo.inputBytesCount;
        }
    }
    // The summary is logged only when there was input. The Hadoop counters below are still
    // incremented, possibly by zero.
    if (inputRecords > 0 || inputBytes > 0) {
        logger.info("Task INPUT Summary:");
        logger.info("  Task status ..................: " + (taskCtxt.isFailed() == false ? "SUCCEEDED" : "FAILED"));
        logger.info("  Number of input threads ......: " + taskCtxt.getInputThreads());
        logger.info("  Number of compute threads ....: " + taskCtxt.getComputeTKThreads());
        logger.info("  Number of splits .............: " + splitCount);
        logger.info("  Input records ................: " + inputRecords);
        logger.info("  Input bytes ..................: " + inputBytes);
        logger.info("  Transcode errors .............: " + taskCtxt.getTranscodeErrors());
        logger.info("  Truncation errors ............: " + taskCtxt.getTruncationCount());
        logger.info("  Input buffer reallocations ...: " + taskCtxt.getInputBufferReallocations());
        if (taskCtxt.getTraceLevel() >= 10) {
            // Wait times are kept in nanoseconds; dividing by 1,000,000 gives milliseconds.
            double time = (double)taskCtxt.getInputGetEmptyBufferWaitTime() / (double)1000000;
            logger.info("  Get empty input buffer wait ..: " + time + " ms.");
            logger.info("  Get empty input count ........: " + taskCtxt.inEmptyBufferGets);
        }
        if (taskCtxt.getPartitionID() >= 0) {
            logger.info("  Partition ID .................: " + taskCtxt.getPartitionID());
        }
    }
    if (reporter != null) {
      reporter.incrCounter(GlobalCounter.INPUT_RECORDS, inputRecords);
      reporter.incrCounter(GlobalCounter.INPUT_BYTES, inputBytes);
      reporter.incrCounter(GlobalCounter.TRANSCODE_ERRORS, taskCtxt.getTranscodeErrors());
      reporter.incrCounter(GlobalCounter.TRUNCATIONS, taskCtxt.getTruncationCount());
    }
  }

  /**
   * Print the task summary when the task is complete.
   * 
   * @param taskCtxt the TaskContext
   */
  public void printOutputTaskSummary(TaskContext taskCtxt) {
    long outputRecords = 0;
    long outputBytes = 0;
    Reporter reporter = taskCtxt.getReporter();
    Iterator<ThreadInfo> it = taskCtxt.getOutputThreadInfoVector().iterator();
    while (it.hasNext()) {
        ThreadInfo threadInfo = it.next();
        // Output records and bytes are summed over all output threads.
        outputRecords += threadInfo.outputRecords;
        outputBytes += threadInfo.outputBytesCount;
    }
    logger.info("Task OUTPUT Summary:");
    // A task is reported as producing output only when its byte count is above zero.
    if (outputBytes > 0) {
        logger.info("  Writer status ................: " + (taskCtxt.isFailed() == false ? "SUCCEEDED" : "FAILED"));
        logger.info("  Number of output threads .....: " + taskCtxt.getOutputThreads());
        logger.info("  Output records ...............: " + outputRecords);
        logger.info("  Output bytes .................: " + outputBytes);
        logger.info("  Output buffer reallocations ..: " + taskCtxt.getOutputBufferReallocations());
        if (taskCtxt.getTraceLevel() >= 10) {
            double time = (double)taskCtxt.getOutputGetFilledBufferWaitTime() / (double)1000000;
            logger.info("  Get filled output buffer wait : " + time + " ms.");
            logger.info("  Get filled output count ......: " + taskCtxt.outFilledBufferGets);
        }
        if (taskCtxt.getPartitionID() >= 0) {
            logger.info("  Partition ID .................: " + taskCtxt.getPartitionID());
        }
    } else {
        logger.info("  This task produced no output records.");
    }

    if (reporter != null) {
      reporter.incrCounter(GlobalCounter.OUTPUT_RECORDS, outputRecords);
      reporter.incrCounter(GlobalCounter.OUTPUT_BYTES, outputBytes);
    }
  }

  public long[] getHdmdColumnsOffset(TaskContext taskCtxt) {
    return(getHdmdColumnsOffset(taskCtxt.getEpTaskh()));
  }


  /**
   * Decode a SAS encoded password with the native library.
   */
  public CipherInfo decodePassword(CipherInfo sasEncodedPasswordCipherInfo) throws IOException {
    // The decrypted value of the given cipher is passed to the native decoder with the core
    // environment handle. The result is wrapped in a new CipherInfo.
    return(new CipherInfo(decodePassword(epEnvh, sasEncodedPasswordCipherInfo.deCrypt())));
  }

  private MetadataInfo loadIntoMetadataInfo(TaskContext taskCtxt, byte[] xml) throws IOException {
    FileMetadata fileMeta = new FileMetadata();
    MetadataInfo outputMetadataInfo = fileMeta.getMetadata(xml);
    // The input directory of the output metadata is set to the task's output file name.
    outputMetadataInfo.setInputDir(taskCtxt.getOutputFileName());
    // The XML and the parsed info are stored together on the context, replacing any earlier pair.
    taskCtxt.setOutputMetadataXML(xml);
    taskCtxt.setOutputMetadataInfo(outputMetadataInfo);
    return(outputMetadataInfo);
  }

  /**
   * Call your native execute.
   * This method may be overridden by the derivation of this class.
   * 
   * @param taskCtxt the TaskContext
   * @throws IOException an I/O error has occurred
   */
  protected void execute(TaskContext taskCtxt) throws IOException {
    int rc;
    rc = tktsExecute(taskCtxt.getEpTaskh());
    if (rc != 0) {
        String msgDetail = MapperUtil.getResourceBundle(country, language).getString("abnormal.termination.during.execute.phase.txt");
        throw (new IOException(msgDetail));
    }
  }

  /**
   * Pause this implementation so that a debugger can be attached.
   * 
   * @param cprPath -- path to the xterm cpron debugger
   * @param display -- X display where xterm happens
   * @param cprHome -- optional $HOME path
   * @throws IOException an I/O error has occurred
   */
  protected void attachDebugger(String cprPath, String display, String cprHome) throws IOException {
    logger.info("SAS Embedded Process waiting for debugger.");

    // The debugger is launched only when both a path and a display are non-empty. Otherwise the
    // method only waits.
    if (cprPath != null && cprPath.length() > 0 && display != null && display.length() > 0) {
      long pid = processID;
      // The temporary script name ends with the process id and is removed when the JVM exits.
      File scriptFile = File.createTempFile("sasepcpron", "" + pid);
      scriptFile.deleteOnExit();
      PrintWriter writer = new PrintWriter(scriptFile);
      writer.println("export DISPLAY=" + display);
      if (cprHome != null && cprHome.length() > 0) {
          writer.println("export HOME=" + cprHome);
       }
      // The script passes this JVM's process id to the debugger with -p, so it attaches to this
      // process.
      writer.println(cprPath + " -p " + pid + " -display " + display);
      writer.flush();
      writer.close();

      Vector<String> commands = new Vector<String>();
      commands.add("bash");
      commands.add(scriptFile.getAbsolutePath());

      logger.info("Staring CPR process: " + cprPath + " -p " + pid + " -display " + display);
      ProcessBuilder procBuilder = new ProcessBuilder(commands);
      procBuilder.directory(null);
      // The launched process is not waited on. The sleep below is the only pause.
      procBuilder.start();
    }

    try {
      // The loop pauses for about six seconds whether or not a debugger was started. An interrupt
      // ends the wait early and is logged.
      short count = 6;
      while (count > 0) {
        --count;
        Thread.sleep(1000);
       }
    } catch (InterruptedException e) {
      logger.error(e.getMessage());
    }

    logger.info("SAS Embedded Process is moving on...");
  }

  /**
   * embeddedBootstrap is the JNI method that bootstraps the local TK core EP.
   * 
   * @param bootstrapParms string of bootstrap arguments
   * @param envh environment handle
   * @return environment handle
   */
  protected native long embeddedBootstrap(String bootstrapParms, long envh);

  /**
   * createTaskEnvironment is the JNI method that creates your workspace for consuming inputs and receiving
   * outputs.
   * 
   * @param envh environment handle
   * @param buf array of shorts
   * @param intArgs array of ints
   * @param longArgs array of longs
   * @param booleanArgs array of booleans
   * @param charArgs array of chars
   * @param args array of strings
   * @return handle associated with a task environment
   */
  protected native long createTaskEnvironment(
                                              long envh,
                                              short[] buf,
                                              int[] intArgs,
                                              long[] longArgs,
                                              boolean[] booleanArgs,
                                              char[] charArgs,
                                              String[] args);

  /**
   * destroyTaskEnvironment is a JNI method that releases your workspace for consuming inputs and receiving
   * outputs.
   * 
   * @param taskh task handle
   * @return 0 for success, non-zero for failure
   */
  protected native int destroyTaskEnvironment(long taskh);

  /**
   * destroyCoreEnvironment is a JNI method: destroys your hdepjni environment.
   * 
   * @param envh environment handle
   * @return true or false
   */
  protected native boolean destroyCoreEnvironment(long envh);

  /**
   * destroyTKEnvironment is a JNI method: destroys your TK library environment.
   * 
   * @return true or false
   */
  protected native boolean destroyTKEnvironment();

  /**
   * connect to data source.
   * 
   * @param taskh task handle
   * @return 0 for success, non-zero for failure
   */
  protected native int tktsDriverConnect(long taskh);

  /**
   * Prepare the logic of this map task.
   * 
   * @param taskh task handle
   * @return 0 for success, non-zero for failure
   */
  protected native int tktsPrepare(long taskh);

  /**
   * disconnect from data source.
   * 
   * @param taskh task handle
   * @return 0 for success, non-zero for failure
   */
  protected native int tktsDriverDisconnect(long taskh);

  /**
   * execute map task.
   * 
   * @param taskh task handle
   * @return 0 for success, non-zero for failure
   */
  protected native int tktsExecute(long taskh);

  /**
   * Signal the input queue as ended
   *
   * @param envh environment handle
   * @param queueh the queue handle
   * @return true for success, false for failure
   */
  protected native boolean queueDone(long envh, long queueh);

  /**
   * Blocking get buffer from queue method on the native side.
   * Get buffer from queue waits until data is in that queue.
   *
   * @param envh environment handle
   * @param queueh the queue handle
   * @return the native queue status
   */
  protected native int getBufferFromQueue(long envh, long queueh);

  /**
   * Put a filled buffer into the native queue.
   * 
   * @param buf the native buffer info
   * @return true for success, false for failure
   */
  protected native boolean putBufferInQueue(long envh, long queueh, long buf, int id, long address, long length, long capacity, int rowArraySize, int flags);

  /**
   * Get the next free buffer from the EP core's input pool.
   * 
   * @param taskh task handle
   * @return buffer id
   */
  protected native int getInEmptyBuffer(long taskh);

  /**
   * When the input buffer is filled, send it to the EP function for processing.
   * 
   * @param id Identifier
   * @param data filled buffer data
   * @param length of filled buffer data
   * @param capacity usable capacity of filled buffer
   * @return true for success, false for failure
   */
  protected native boolean putInFilledBuffer(long taskh, int id, long data, long length, long capacity, int rowArraySize, int flags);

  /**
   * Get the next filled buffer from the EP core's output pool.
   * 
   * @param taskh task handle
   * @return next filled output buffer.  When this method returns, the NativeBuffer has to be updated with the members of the structure
   */
  protected native long[] getOutFilledBuffer(long taskh);

  /**
   * Release the empty buffer to the EP core.
   * 
   * @param taskh task handle
   * @param id of Empty Buffer
   * @param data of Empty Buffer
   * @param length of Empty Buffer
   * @param capacity of Empty Buffer
   * @return true for success, false for failure
   */
  protected native boolean putOutEmptyBuffer(long taskh, int id, long data, long length, long capacity, int flags);

  /**
   * Inform EP core that the input thread(s) intend to fill buffers.
   * 
   * @param taskh task handle
   * @return the native result
   */
  protected native int inFilledBufferIncrementWriter(long taskh, int inputThreads);

  /**
   * Inform EP core that the output thread(s) intend to return empty buffers.
   * 
   * @param taskh task handle
   * @return the native result
   */
  protected native int outEmptyBufferIncrementWriter(long taskh, int outputThreads);

  /**
   * Inform EP core that the native Input thread(s) increment their writers
   * when reading continuous (input data file), maybe compressed, streams of data.
   * 
   * @param taskh task handle
   * @return the native result
   */
  protected native int inEmptyBufferIncrementWriter(long taskh, int inDecompressionWriters);

  /**
   * Inform EP core that the native output thread(s) fill buffers
   * when writing continuous (output data file), maybe compressed, streams of data.
   * 
   * @param taskh task handle
   * @return the native result
   */
  protected native int outFilledBufferIncrementWriter(long taskh, int outCompressionWriters);

  /**
   * Call this after all the input readers associated with this task have terminated.
   * 
   * @param taskh task handle
   * @return the native result
   */
  protected native int inFilledBufferWriterDone(long taskh);

  /**
   * Call this after all the output task readers are terminated.
   * 
   * @param taskh task handle
   * @return the native result
   */
  protected native int outEmptyBufferWriterDone(long taskh);

  /**
   * Tell the TK EP core to specifically initialize its queue writers.
   * 
   * @param taskh task handle
   * @return the native status code
   */
  protected native int initializeInputQueueWriters(long taskh);

  /**
   * Initialize Queue Writers for the Output queues.
   * 
   * @param taskh task handle
   * @return the native status code
   */
  protected native int initializeOutputQueueWriters(long taskh);

  /**
   * Flush the remainder of some unfinished buffers in the output buffer.
   * 
   * @param taskh task handle
   * @return the flush count, negative on failure
   */
  protected native int flushOutEmptyBuffer(long taskh);

  /**
   * Get the output metadata based on the task handle
   * @return byte array containing the output metadata.
   */
  protected native byte[] getOutputMetaData(long taskh);

  /**
   * Get the total number of truncations encountered while transcoding names.
   * @param taskh task handle
   * @return total number of truncations as an int
   */
  protected native int getTruncations(long taskh);

  /**
   * Get the total number of transcode errors encountered while transcoding names.
   * @param taskh task handle
   * @return total number of transcode errors as an int
   */
  protected native int getTrancodeErrors(long taskh);

  /**
   * Get the fetch size.
   * Any positive return value indicates successful read.
   * A zero return value is success, but there are
   * no records.
   * @param taskh task handle
   * @return fetch size as an int
   */
  protected native int getFetchSize(long taskh);

  /**
   * Allocate a TKM buffer.
   * @param size is the size of the requested buffer
   * @return the address of the buffer
   */
  protected native long tkmAlloc(long envh, long size);

  /**
   * Release a TKM buffer.
   * @param address is the address of the buffer
   */
  protected native void tkmRelease(long envh, long address);

  /**
   * Extend a TKM buffer.
   * @param address is the address of the buffer
   * @param size is the size of the requested buffer
   * @return the address of the buffer
   */
  protected native long tkmRealloc(long envh, long address, long size);

  /**
   * get native metadata column area offsets.  These offsets can be re-calculated
   * after the prepare phase of the Execution.
   * @param taskh task handle
   * @return array of longs holding the ordinal, the offset, the indOffset and the indLength
   * of each column, followed by the native record length.
   */
  protected native long[] getHdmdColumnsOffset(long taskh);

  /**
   * Decode an encoded password.
   * @param encodedPassword - The encoded password as a string.
   * @return the string of the decoded password.
   */
  protected native String decodePassword(long envh, String encodedPassword);

  /**
   * Set an environment variable as seen by the Native Interface
   * @param name  - The name of the environment variable.
   * @param value - The value of the environment variable.
   * @return whether the operation succeeded.
   */
  protected native boolean setEnv(String name, String value);
}

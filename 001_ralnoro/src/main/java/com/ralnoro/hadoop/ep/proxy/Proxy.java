package com.ralnoro.hadoop.ep.proxy;

import com.cloudera.recordservice.core.Records;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.InputChannel;
import com.ralnoro.hadoop.ep.TaskAgent;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.output.OutputInterface;
import com.ralnoro.hadoop.ep.superreader.in.HiveLlapRow;
import com.ralnoro.hadoop.ep.superreader.in.RecordServiceExtendedRecord;

import java.io.IOException;

import org.apache.hadoop.hive.llap.Row;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;

/**
 * Input channel that clients push data or records into; the results come back through
 * Client.pullOutputData on the output threads.
 */
public class Proxy extends InputChannel
{
  private Object theCollector;

  /**
   * Constructs and builds the Proxy object.
   *
   * @param taskCtxt Context for the Proxy
   * @param thrInfo Thread info object for the Proxy
   */
  public Proxy(TaskContext taskCtxt, ThreadInfo thrInfo)
  {
    super(taskCtxt, thrInfo);
  }

  /**
   * Obtains the Job Conf to retrieve the passed in parameters and initializes and returns the Proxy object.
   * This creates a callback so the Processed Data is returned using the method pullOutputData in the Client interface.
   *
   * @param client Client interface object and the client to send the processed data a pull call back.
   * @param jobConf JobConf for the configuration for the instantiation of the proxy.
   * @param inputMetaData Metadata describing the data being sent into the Proxy
   * @param outputMetaData Metadata describing the data being sent out of the Proxy
   * @param ds2Bytes The Processing/Transformation logic to be applied on the data pushed to the proxy.
   * @param formatFile Name of the format file that this proxy is operating on.
   * @param keepListFileName Name of the keep list file.
   * @param keepListColumns Columns to keep.
   * @return The Proxy with associated parameters.
   */
  public static Proxy createProxy(Client client, JobConf jobConf, String inputMetaData, String outputMetaData, byte[] ds2Bytes,
                                  String formatFile, String keepListFileName, String keepListColumns)
  {
    // A null DS2 file name here leaves the DS2 logic to the supplied bytes.
    setJobProperties(jobConf, inputMetaData, outputMetaData, null, formatFile, keepListFileName, keepListColumns);
    return commonCreateProxy(client, jobConf, ds2Bytes);
  }

  /**
   * Obtains the Job Conf to retrieve the passed in parameters and initializes and returns the Proxy object.
   * This creates a callback so the Processed Data is returned using the method pullOutputData in the Client interface.
   *
   * @param client Client interface object and the client to send the processed data a pull call back.
   * @param jobConf JobConf for the configuration for the instantiation of the proxy.
   * @param inputMetaData Metadata describing the data being sent into the Proxy
   * @param outputMetaData Metadata describing the data being sent out of the Proxy
   * @param ds2File Name of the file containing the DATA step processing logic.
   * @param formatFile Name of the format file that this proxy is operating on.
   * @param keepListFileName Name of the keep list file.
   * @param keepListColumns Columns to keep.
   * @return The Proxy with associated parameters.
   */
  public static Proxy createProxy(Client client, JobConf jobConf, String inputMetaData,
                                  String outputMetaData, String ds2File, String formatFile,
                                  String keepListFileName, String keepListColumns)
  {
    setJobProperties(jobConf, inputMetaData, outputMetaData, ds2File, formatFile, keepListFileName, keepListColumns);
    return commonCreateProxy(client, jobConf, null);
  }

  public MetadataInfo getOutputMetadataInfo() {
      return this.taskContext.getOutputMetadataInfo();
  }

  public synchronized void pushInputData(byte[] bytes, int offset, int length, Object collector) throws IOException
  {
      // Connect the collector to the OutputMediator if this is the first time
      if (theCollector == null)
      {
        OutputMediator out = (OutputMediator)this.taskContext.getOutputChannel();
        out.setCollector(collector);
        theCollector = collector;
      }

      super.pushInputData(bytes, offset, length);
  }

  public synchronized void pushRecord(Object record, Object collector) throws IOException
  {
    // Connect the collector to the OutputMediator if this is the first time
    if (theCollector == null) {
      OutputMediator out = (OutputMediator)this.taskContext.getOutputChannel();
      out.setCollector(collector);
      theCollector = collector;
    }

    // An HCatRecord that is not a DefaultHCatRecord is copied into a DefaultHCatRecord first.
    if ((record instanceof DefaultHCatRecord) || (record instanceof HCatRecord)) {
      super.serializeHCatalogRecord((record instanceof DefaultHCatRecord) ? (DefaultHCatRecord)record
          : new DefaultHCatRecord(((HCatRecord)record).getAll()));
    } else if (record.getClass().getName().equals("com.cloudera.recordservice.core.Records.Record")) {
      super.serializeRecordServiceRecord((Records.Record)record);
    } else if (record.getClass().getName().equals("com.ralnoro.hadoop.ep.superreader.in.RecordServiceExtendedRecord")) {
      Records.Record innerRecord = ((RecordServiceExtendedRecord)record).getInnerRecord();
      super.serializeRecordServiceRecord(innerRecord);
    } else if (record.getClass().getName().equals("com.ralnoro.hadoop.ep.superreader.in.HiveLlapRow")) {
      HiveLlapRow rowWrapper = (HiveLlapRow)record;
      Row row = rowWrapper.getRow();
      super.serializeHiveLLAPRecord(row);
    } else {
      throw new IOException("Unsupported record format " + record.getClass().getName());
    }
  }

  public synchronized void close() throws IOException
  {
    // Order matters: input is flagged done, then the wait for the thread from getDonAlvaro, then
    // the output channel is closed, then native resources are torn down.
    this.epNativeInterface = DynamicEmbeddedProcess.getInstance();
    super.close();

    // Signals end of input so the native side can drain and the output threads see their null
    // buffer.
    this.epNativeInterface.inputFilledBufferWriterDone(this.taskContext);

    try
    {
      // Waits for that thread to finish before output is closed and the native task is destroyed.
      this.taskContext.getDonAlvaro().join();
    }
    catch (InterruptedException e)
    {
      // Interrupted while waiting; continue with the shutdown.
    }

    OutputInterface out = (OutputInterface)this.taskContext.getOutputChannel();
    out.close();

    this.epNativeInterface.printInputTaskSummary(this.taskContext);
    this.epNativeInterface.printOutputTaskSummary(this.taskContext);
    this.epNativeInterface.disconnect(this.taskContext);
    this.epNativeInterface.destroyTaskEnv(this.taskContext);
    TaskAgent.removeTaskContext(this.taskContext);
    // Destroy global resources:
    this.epNativeInterface.destroyCoreEnv();

    // Failure is reported only after cleanup, so resources are released even when the task fails.
    if (this.taskContext.isFailed())
      throw new IOException("Embedded Process Mediator failed during execution.");
  }

  /**
   * Performs common instantiation logic for the Proxy.
   *
   * @param client Client so the call back information can be registered in the output mediator.
   * @param jobConf JobConf to be passed to the TaskContext.
   * @param ds2Bytes DS2 bytes to execute on the data in the job.  Null if a DS2 file is present.
   *
   * @return The Proxy with the appropriate parameters to get started.
   */
  private static Proxy commonCreateProxy(Client client, JobConf jobConf, byte[] ds2Bytes)
  {
    TaskContext taskContext = null;
    ThreadInfo inputThreadInfo = new ThreadInfo();

    try
    {
      taskContext = new TaskContext(jobConf);

      taskContext.setDs2Bytes(ds2Bytes);

      // Only task 0 writes output metadata, so it is produced once per job.
      if (taskContext.getTaskID() == 0)
        taskContext.setWriteOutputMetadata(true);

        // The mediator is registered before augmentTaskContext so it is in place when the task is
        // configured.
        OutputMediator outputMediator = new OutputMediator();
        // Set up the callback:
        outputMediator.setCallBack(client);
        // Set our own output mediator that will write into our own output interface for writing Rows
        taskContext.setOutputChannel(outputMediator);

      //the Proxy uses a single input thread
      taskContext.setInputThreads(1);

      // The returned context replaces the local one and is the one given to the Proxy.
      taskContext = TaskAgent.augmentTaskContext(taskContext);

      inputThreadInfo.setStatus(ThreadInfo.PREP);
      taskContext.addToInputThreadInfoVector(inputThreadInfo);
    }
    catch (IOException e)
    {
      // Checked setup errors are rethrown unchecked, so createProxy declares no exceptions.
      throw new RuntimeException(e);
    }

    return new Proxy(taskContext, inputThreadInfo);
  }

  /**
   * Sets the job properties the TaskContext needs.
   *
   * @param jobConf JobConf to be passed to the TaskContext.
   * @param inputMetaData Metadata describing the data being sent into the Proxy
   * @param outputMetaData Metadata describing the data being sent out of the Proxy
   * @param ds2File Name of the file containing the DATA step processing logic.
   * @param formatFile Name of the format file that this proxy is operating on.
   * @param keepListFileName Name of the keep list file.
   * @param keepListColumns Columns to keep.
   */
  private static void setJobProperties(JobConf jobConf, String inputMetaData, String outputMetaData,
                                       String ds2File, String formatFile, String keepListFileName, String keepListColumns)
  {

    // Null or empty values leave any existing setting in jobConf unchanged.
    if (inputMetaData != null && inputMetaData.length() > 0)
      jobConf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), inputMetaData);
    if (outputMetaData != null && outputMetaData.length() > 0)
      jobConf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), outputMetaData);

    if (formatFile != null && formatFile.length() > 0)
    {
      jobConf.set(InputParms.SAS_EP_FORMAT_FILE.getConfigParm(), formatFile);
    }

    if (ds2File != null && ds2File.length() > 0)
      jobConf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), ds2File);

    if (keepListFileName != null && keepListFileName.length() > 0)
    {
      jobConf.set(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), keepListFileName);
    }
    if (keepListColumns != null && keepListColumns.length() > 0)
    {
      jobConf.set(InputParms.SAS_EP_DS2_KEEP_COLUMNS.getConfigParm(), keepListColumns);
    }

    try
    {
      EpConfiguration.setSystemProperties(jobConf);
    } catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

}

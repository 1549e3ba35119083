package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.proxy.Client;
import com.ralnoro.hadoop.ep.proxy.OutputRecordSet;
import com.ralnoro.hadoop.ep.proxy.Proxy;

import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * BaseEPDelegate provides common code that delegates that
 * use EP Proxy need implement.
 *
 * @see com.ralnoro.hadoop.ep.proxy.Client
 */
public abstract class BaseEPDelegate<K extends WritableComparable<?>> extends CodeAcceleratorDelegate<K> implements Client
{
  private final static Logger logger = Logger.getLogger(BaseEPDelegate.class);

  /**
   * If debug logging is enabled
   */
  private final boolean debugEnabled = logger.isDebugEnabled();

  /**
   * If trace logging is enabled
   */
  private final boolean traceEnabled = logger.isTraceEnabled();

  /**
   * Progress string
   */
  private final String pushString;

  /**
   * Progress string
   */
  private final String pullString;

  /**
   * The EP proxy that handles moving the data away to EP and back again
   */
  protected Proxy proxy;

  /**
   * Reporter used for providing pusher/puller status/
   */
  protected Reporter reporter;

  /**
   * True if job has a reduce
   */
  private boolean hasReducer;

  /**
   * Constructor
   * @param conf JobConf
   * @param resourceBundle Resource bundle
   * @param metadata Metadata
   * @param hasReducer True if job has a reducer
   * @param key empty K as it cannot be created
   */
  public BaseEPDelegate(JobConf conf, ResourceBundle resourceBundle, MetadataInfo metadata, boolean hasReducer, K key)
  {
    super(metadata,conf,resourceBundle,hasReducer,key);

    //Get the status strings
    pushString = resourceBundle.getString("ca.reporter.status.push.data.txt");
    pullString = resourceBundle.getString("ca.reporter.status.pull.data.txt");
    this.hasReducer = hasReducer;
  }


  /**
   * Replaces the base map: no key is built here and nothing is collected directly. Each record
   * goes to the EP proxy, and output reaches the collector later through pullOutputData.
   * initializeProxy must have run first, or proxy is null.
   */
  @Override
  public void map(WritableComparable<?> inKey, Writable inValue, OutputCollector<WritableComparable<?>, Writable> collector, Reporter rptr) throws IOException
  {
    // Only the first Reporter is kept, so pullOutputData can report progress even when called
    // outside map.
    if (reporter == null)
    {
      reporter = rptr;
    }

    reporter.setStatus(pushString);

    Object record = null;
    // Binary-comparable values such as Text and BytesWritable are flattened to bytes by the
    // subclass. Every other Writable is handed to the proxy as is.
    if(inValue instanceof BinaryComparable)
    {
      record = getBytes(inValue);
    }
    else
    {
      record = inValue;
    }
    CodeAcceleratorHelper.epCollect(reporter, isBinary, isSequence, CodeAcceleratorHelper.RecordCounters.MAP_RECORDS_PUSHED_TO_EP, proxy, record, collector);

  }

  /**
   * If we have DS2 conversion code, we want to use this.
   *
   * @param conf JobConf
   * @param inputHDMD Input HDMD
   * @param outputHDMD output HDMD
   * @param conversionDS2Pgm Program written to the front end server to be run on input data read.
   */
  public void initializeProxy(JobConf conf, String inputHDMD, String outputHDMD, byte[] conversionDS2Pgm)
  {
    // These three settings may be absent from the configuration; conf.get then yields null and
    // null is passed to the proxy.
    String ds2FormatFile = conf.get(InputParms.SAS_EP_FORMAT_FILE.getConfigParm());
    String keepListFile = conf.get(CodeAcceleratorParms.MAP_KEEP_LIST_FILE.getConfigParm());
    String keepListColumns = conf.get(CodeAcceleratorParms.MAP_KEEP_LIST_COLUMNS.getConfigParm());


    if (debugEnabled)
    {
      StringBuilder msg = new StringBuilder( 256 );
      msg.append( "conf(): initializing EP Proxy with : \n\tInput HDMD: " );
      msg.append( inputHDMD );
      msg.append( "\n\tOutputHDMD:" );
      msg.append( outputHDMD );
      msg.append( "\n\tDS2 Program: " );
      // The program bytes are decoded with the platform default charset, for logging only.
      msg.append( new String( conversionDS2Pgm ) );
      msg.append( "\n\tDS2 Keep List file: [" );
      msg.append( keepListFile + "] Columns [" + keepListColumns + "]" );
      msg.append( "\n\tDS2 Format: " );
      msg.append( ds2FormatFile );

      logger.debug(msg);
    }
    //Create Proxy
    proxy = Proxy.createProxy(this, conf, inputHDMD, outputHDMD, conversionDS2Pgm, ds2FormatFile, keepListFile,keepListColumns);

  }

  /**
   * If we have DS2 conversion code that is a file handle
   *
   * @param conf JobConf
   * @param inputHDMD Input HDMD
   * @param outputHDMD output HDMD
   * @param conversionDS2Pgm Program/file name for DS2 program to be converted to a program
   */
  public void initializeProxy(JobConf conf, String inputHDMD, String outputHDMD, String conversionDS2Pgm)
  {
    String ds2FormatFile = conf.get(InputParms.SAS_EP_FORMAT_FILE.getConfigParm());
    String keepListFile = conf.get(CodeAcceleratorParms.MAP_KEEP_LIST_FILE.getConfigParm());
    String keepListColumns = conf.get(CodeAcceleratorParms.MAP_KEEP_LIST_COLUMNS.getConfigParm());

    if (debugEnabled)
    {
      StringBuilder msg = new StringBuilder( 256 );
      msg.append( "conf(): initializing EP Proxy with : \n\tInput HDMD: " );
      msg.append( inputHDMD );
      msg.append( "\n\tOutputHDMD:" );
      msg.append( outputHDMD );
      msg.append( "\n\tDS2 Program: " );
      msg.append( conversionDS2Pgm );
      msg.append( "\n\tDS2 Keep List file: [" );
      msg.append( keepListFile + "] Columns [" + keepListColumns + "]" );
      msg.append( "\n\tDS2 Format: " );
      msg.append( ds2FormatFile );

      logger.debug(msg);
    }

    //Create Proxy
    proxy = Proxy.createProxy(this, conf, inputHDMD, outputHDMD, conversionDS2Pgm, ds2FormatFile, keepListFile,keepListColumns);

  }

  /**
   * Returns the Metadata information associated with the last batch being handled
   * by the proxy.
   *
   * @param conf configuration parameters
   * @return DataInfo metadata from the proxy, null if there is no proxy
   */
  @Override
  public MetadataInfo getOutputMetadataInfo(JobConf conf)
  {

    if (proxy != null)
    {
      return proxy.getOutputMetadataInfo();
    }

    return null;
  }

  /**
   * Transfers records received from EP to the job's output collector.
   *
   * @param recordSet record reader
   * @param objCollector collector
   *
   * @throws IOException
   */
  @Override
  public void pullOutputData(OutputRecordSet recordSet, Object objCollector) throws IOException
  {
    // The proxy hands the collector back as Object, so this cast relies on it being the one given
    // to epCollect in map.
    @SuppressWarnings("unchecked")
    OutputCollector<WritableComparable<?>, Writable> collector = (OutputCollector<WritableComparable<?>, Writable>) objCollector;

    // reporter stays null until map has run once, so every use of it is guarded.
    if (reporter != null)
    {
      reporter.setStatus(pullString);
    }

    // With a null collector the record set is not read at all, and its records are dropped.
    if (collector != null)
    {
      if(debugEnabled)
      {
        logger.debug("pullOutputData(): pulled " + recordSet.getSize() + " records.");
      }
      while (recordSet.next())
      {


        if (reporter != null)
        {
          reporter.progress();
        }

        byte[] record = recordSet.getRecord();

        if (CodeAcceleratorHelper.RecordCounters.isCounterEnabled() && reporter != null)
        {
          reporter.incrCounter(CodeAcceleratorHelper.RecordCounters.MAP_RECORDS_PULLED_FROM_EP, 1);
        }

        if (traceEnabled)
        {
          logger.trace("pullOutputData(): Pulling (string): " + new String(record));
          logger.trace("pullOutputData(): Pulling (bytes) : " + Arrays.toString(record));
        }

        // With a reducer, key is assumed to be a CodeAcceleratorKeyWritable, and keyInfo must have
        // been set by createKeyInfo. The key is rebuilt in place from each output record.
        if (hasReducer)
        {
          CodeAcceleratorKeyWritable caKey = (CodeAcceleratorKeyWritable) key;
          keyInfo.buildKeyFromBytes(caKey, record);

          if (traceEnabled)
          {
            logger.trace("Key(bytes): " + Arrays.toString(caKey.getBytes()));
            logger.trace("Value: " + Arrays.toString(record));
            logger.trace("Value(String): " + new String(record));
          }
        }
        else
        {
          if (traceEnabled)
          {
            // Without a reducer, key is never rebuilt and keeps whatever object the constructor
            // received.
            logger.trace("Key is null");
          }
        }

        setValue(record, reporter);
        // The same key and value objects are reused for every record, so the collector must
        // consume or copy them before the next iteration.
        collector.collect(key, value);

        if (traceEnabled)
        {
          logger.trace("Value: " + Arrays.toString(record));
          logger.trace("Value(String): " + new String(record));
        }
      }
    }

  }

  /**
   * Reports if the Proxy is Finished.
   *
   * @return true if receiver is finished.
   */
  @Override
  public boolean isProxyStopped()
  {
    // Throws if initializeProxy was never called.
    return proxy.isStopped();
  }

  /**
   * @throws IOException upon device error.
   */
  @Override
  public void close() throws IOException
  {
    if (reporter != null)
    {
      reporter.setStatus(resourceBundle.getString("ca.reporter.status.close.txt"));
    }

    // The proxy is closed even when there is no reporter. A null proxy here throws.
    proxy.close();
  }

  /**
   * Gets the proxy
   *
   * @return Proxy the proxy
   */
  public Proxy getProxy()
  {
    return proxy;
  }
}

package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperRecordReader;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.log4j.Logger;

/**
 * EPHCatDelegate provides an interface for managing
 * the job of passing HCAT data to EP for processing
 * during a map phase of a Hadoop job.
 *
 * This is a more specific subclass of {@link BaseEPDelegate}
 */
public class EPHCatDelegate<K extends WritableComparable<?>> extends BaseEPDelegate<K>
{
  /**
   * Logger
   */
  private final static Logger logger = Logger.getLogger(EPHCatDelegate.class);

  /**
   * If debug logging is enabled
   */
  private final boolean debugEnabled = logger.isDebugEnabled();

  /**
   * Data delimiter
   */
  private final char delimiter;

  /**
   * Constructor
   * @param conf
   * @param resourceBundle
   * @param metadata
   * @param hasReducer
   * @param key
   */
  public EPHCatDelegate(JobConf conf, ResourceBundle resourceBundle, MetadataInfo metadata, boolean hasReducer, K key)
  {
      // The field separator is taken from the input metadata and used to flatten each HCatRecord
      // into delimited bytes.
      super(conf, resourceBundle, metadata, hasReducer, key);
      this.delimiter = metadata.getFieldSeperatorChar();
      if (debugEnabled)
      {
        logger.debug("Delimiter: " + delimiter);
      }
  }


  /**
   * Use the bytes from the {@link HCatRecord} to create an array of bytes:
   *
   *  i.e. Field delim text_field format
   *
   * @param inValue HCatRecord
   * @return an array of bytes delimited by field delimiter
   */
  @Override
  public byte[] getBytes(Writable inValue)
  {
    try
    {
      // Any Writable other than an HCatRecord fails here with a ClassCastException. HCatException
      // is rethrown unchecked so the method signature stays free of it.
      return HCatWrapperRecordReader.getBytes((HCatRecord) inValue, delimiter);
    }
    catch (HCatException e)
    {
      throw new CodeAcceleratorException(e);
    }
  }


  /**
   * Method to process HCat records
   *
   * @param inKey input key
   * @param inValue input value
   * @param collector output collector
   */
  @Override
  public void map(WritableComparable<?> inKey, Writable inValue, OutputCollector<WritableComparable<?>, Writable> collector, Reporter rptr) throws IOException
  {
    // As in the base class, the first Reporter is kept for the pull side. epCollect, however,
    // receives the current rptr.
    if (reporter == null)
    {
      reporter = rptr;
    }

    //Pass data
    CodeAcceleratorHelper.epCollect(rptr, isBinary, isSequence, CodeAcceleratorHelper.RecordCounters.MAP_RECORDS_PUSHED_TO_EP, proxy, inValue, collector);
  }

  @Override
  public byte[] computeKey(CodeAcceleratorKeyInfo keyInfo, CodeAcceleratorKeyWritable key, Writable inValue)
  {
    // Assumes inValue is an HCatRecord.
    return keyInfo.computeKeyFromHCatRecord(key, (HCatRecord) inValue);
  }
}

package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperRecordReader;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.util.ResourceBundle;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.log4j.Logger;

/**
 * HCatDelegate provides an interface for managing
 * the job of processing HCatRecord information during a
 * map phase of a Hadoop job.
 *
 * This is a more specific subclass of {@link CodeAcceleratorDelegate}
 */
public class HCatDelegate<K extends WritableComparable<?>> extends CodeAcceleratorDelegate<K>
{
  /**
   * Logger
   */
  private final static Logger logger = Logger.getLogger(HCatDelegate.class);

  /**
   * Used to guard against calling expensive logging routines on every loop
   */
  private final boolean debugEnabled = logger.isDebugEnabled();

  /**
   * Data delimiter
   */
  private final char delimiter;

  /**
   * Constructor
   * @param conf
   * @param inputMetadata
   * @param resourceBundle
   * @param hasReducer
   * @param key
   */
  public HCatDelegate(JobConf conf, MetadataInfo inputMetadata, ResourceBundle resourceBundle, boolean hasReducer, K key)
  {
      super(inputMetadata, conf, resourceBundle, hasReducer, key);
      // The separator is fixed at construction from the input metadata.
      this.delimiter = inputMetadata.getFieldSeperatorChar();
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
      // Non-HCatRecord values throw ClassCastException. HCatException is wrapped unchecked.
      return HCatWrapperRecordReader.getBytes((HCatRecord) inValue, delimiter);
    }
    catch (HCatException e)
    {
      throw new CodeAcceleratorException(e);
    }
  }

  /**
   * Computes key from HCATRecord and use it to populate {@link CodeAcceleratorKeyWritable}
   * @param keyInfo Utility information for creating keys.
   * @param key where the key is to be stored.
   * @param inValue the HCATRecord
   */
  @Override
  public byte[] computeKey(CodeAcceleratorKeyInfo keyInfo, CodeAcceleratorKeyWritable key, Writable inValue)
  {
    // Assumes inValue is an HCatRecord; the key is written into the given key object.
    return keyInfo.computeKeyFromHCatRecord(key, (HCatRecord) inValue);
  }

}

package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.util.ResourceBundle;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;

/**
 * HDMDDelegate manages the records of HDMD-described input (delimited text or fixed binary)
 * during the map phase when they need no conversion by EP.
 *
 * This is a more specific subclass of {@link CodeAcceleratorDelegate}
 */
public class HDMDDelegate<K extends WritableComparable<?>> extends CodeAcceleratorDelegate<K>
{
  /**
   * Constructor
   * @param conf
   * @param inputMetadata
   * @param resourceBundle
   * @param hasReducer
   * @param key
   */
  public HDMDDelegate(JobConf conf, MetadataInfo inputMetadata, ResourceBundle resourceBundle, boolean hasReducer, K key)
  {
    // The superclass takes the metadata first and the configuration second, which is the reverse
    // of this constructor's order.
    super(inputMetadata, conf, resourceBundle, hasReducer, key);
  }

  /**
   * The record bytes of a Text or BytesWritable value; any other type is an error.
   *
   * @param inValue Input value, as a Writable
   * @param resourceBundle bundle of the error message
   */
  public static byte[] getBytes(Writable inValue, ResourceBundle resourceBundle)
  {
    return CodeAcceleratorHelper.getBytes(inValue, resourceBundle);
  }

  @Override
  public byte[] getBytes(Writable inValue)
  {
    // Uses the delegate's own bundle, so error messages come from the bundle given at
    // construction.
    return getBytes(inValue, resourceBundle);
  }

  /**
   * Fills the key from the group by columns of the record and returns the record bytes.
   */
  @Override
  public byte[] computeKey(CodeAcceleratorKeyInfo keyInfo, CodeAcceleratorKeyWritable key, Writable inValue)
  {
    // The bytes are read before the branch, so the value's type is checked on the XML path too,
    // and the caller gets back the same bytes either way.
    byte[] bytes = getBytes(inValue);
    // Only a Text value is keyed as an XML string. XML in any other Writable is keyed from its raw
    // bytes.
    if (isXML && inValue instanceof Text)
    {
      keyInfo.computeKeyFromXML(key, ((Text) inValue).toString());
    }
    else
    {
      keyInfo.buildKeyFromBytes(key, bytes);
    }
    return bytes;
  }
}

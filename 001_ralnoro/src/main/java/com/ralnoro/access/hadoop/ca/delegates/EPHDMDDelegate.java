/*
 * Extends the EP proxy delegate for input described by HDMD metadata, turning each record into
 * bytes through the static HDMDDelegate helper and building reduce keys according to the record's
 * concrete Writable type. BytesWritable and Text values fill the key in place and then return the
 * record's own bytes, while the two reader row classes return whatever their key builder produces.
 */
package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.superreader.in.HiveLlapRow;
import com.ralnoro.hadoop.ep.superreader.in.RecordServiceExtendedRecord;

import java.util.ResourceBundle;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;

public class EPHDMDDelegate<K extends WritableComparable<?>> extends BaseEPDelegate<K>
{
  /**
   * Constructor
   *
   * @param conf
   * @param resourceBundle
   * @param metadata
   * @param hasReducer
   * @param key
   */
  public EPHDMDDelegate(JobConf conf, ResourceBundle resourceBundle, MetadataInfo metadata, boolean hasReducer, K key) {
    super(conf, resourceBundle, metadata, hasReducer, key);
  }

  /**
   * Convert the input object to a byte array.
   *
   * @param inValue Input value, as a Writable
   */
  @Override
  public byte[] getBytes(Writable inValue)
  {
    return HDMDDelegate.getBytes(inValue, resourceBundle);
  }

  @Override
  public byte[] computeKey(CodeAcceleratorKeyInfo keyinfo, CodeAcceleratorKeyWritable theKey, Writable inValue)
  {
    // obtain a key value for this input value
    if (inValue instanceof BytesWritable)
    {
      keyinfo.buildKeyFromBytes(theKey, CodeAcceleratorHelper.copyBytes( (BytesWritable) inValue));
    }
    else if (inValue instanceof Text)
    {
      // isXML comes from the input file type in the base constructor, so XML text takes the XML
      // key path and all other text is parsed as delimited.
      if (isXML)
      {
        keyinfo.computeKeyFromXML(theKey, ((Text) inValue).toString());
      }
      else
      {
        keyinfo.computeKeyFromDelimitedString(theKey, ((Text) inValue).toString());
      }
    }
    else
    {
      // The exact class-name match means subclasses of these row classes do not match; they fall
      // through with no key built.
      if(inValue.getClass().getName().equals("com.ralnoro.hadoop.ep.superreader.in.RecordServiceExtendedRecord"))
      {
        return keyinfo.computeKeyFromRecordService(theKey, (RecordServiceExtendedRecord)inValue);
      }
      else if(inValue.getClass().getName().equals("com.ralnoro.hadoop.ep.superreader.in.HiveLlapRow"))
      {
        return keyinfo.computeKeyFromLlapRow(theKey, (HiveLlapRow)inValue);
      }
    }

    // Reached for BytesWritable, Text and any unmatched type; the key, when built, was filled in
    // place above.
    return getBytes(inValue);
  }
}

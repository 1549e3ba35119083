/*
 * Turns one input value into records for the parent SparkInputChannel's serialization. Binary
 * values pass through as they are. Text values either take the Hadoop text (CLOB) path or are sent
 * as byte records that end in a newline. The choice between the two text paths is read once from
 * the task context.
 */
package com.ralnoro.spark.ep.channels;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;

import java.io.IOException;

public class FileInputChannel extends SparkInputChannel {

  /**
   * Read once in the constructor, so every text record on this channel takes the same path.
   */
  private final boolean isHadoopTextAsCLOB;

  public FileInputChannel(TaskContext ctxt) {
    super(ctxt);
    isHadoopTextAsCLOB = ctxt.isSerializeTextAsCLOB();
  }

  public void serializeFileRecord(Object value) throws IOException {
    // A null value produces no record at all.
    if (value == null) {
      return;
    }
    // byte array records
    SerializableBytesWritable record = (SerializableBytesWritable) value;
    int valueType = record.getValueDataType();
    if (valueType == java.sql.Types.BINARY) {
      serializeByteArrayRecords(threadInfo, record.getBytes(), 0, record.getLength(), 1);
    } else {
      // text values
      if (valueType == 50001 || valueType == 50008) {
        if (isHadoopTextAsCLOB) {
          serializeHadoopTextRecord(threadInfo, record.getBytes(), record.getLength());
        } else {
          int actualLength = record.getLength();
          // An empty text value still yields one record holding just the newline.
          if (actualLength == 0) {
            serializeByteArrayRecords(threadInfo, Constants.NEWLINE, 0, Constants.NEWLINE.length, 1);
          } else {
            byte[] recordBytes = record.getBytes();
            int lastCharPos = actualLength - 1;
            // if the last char is not [\n\r], rebuild the record adding a
            // trailing newline
            if (recordBytes[lastCharPos] != Constants.NEWLINE[0] && recordBytes[lastCharPos] != Constants.CR[0]) {
              // A 3-byte value is rebuilt as 4 bytes: the original bytes followed by the newline.
              record.reset(actualLength + 1);
              record.copyFromInto(recordBytes, 0, 0, actualLength);
              record.copyFromInto(Constants.NEWLINE, 0, actualLength, Constants.NEWLINE.length);
            }
            serializeByteArrayRecords(threadInfo, record.getBytes(), 0, record.getLength(), 1);
          }
        }
      } else {
        // Any value type other than binary or the two text type codes is rejected.
        throw new IOException("User specified record reader returns a" + " Key/Value pair that is not supported by the framework. "
            + value.getClass().getName());
      }
    }
  }


}

/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 * Plays the service's worker: reads a task's split with the table's input format and SerDe.
 */
package com.cloudera.recordservice.mapred;

import com.cloudera.recordservice.core.RecordServiceException;
import com.cloudera.recordservice.core.Records;
import com.cloudera.recordservice.mr.Schema;

import java.io.IOException;

import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * The rows of one task, as the split's columns.
 */
public class RecordReaderCore {
  private final RecordServiceInputSplit split;
  private final RecordReader<Object, Writable> reader;
  private final Object key;
  private final Writable value;
  private final Deserializer deserializer;
  private final StructObjectInspector inspector;
  private final StructField[] fields;
  private final Object[] partitionValues;
  private final Records records;

  @SuppressWarnings("unchecked")
  RecordReaderCore(JobConf job, RecordServiceInputSplit split) throws IOException {
    this.split = split;
    try {
      InputFormat<Object, Writable> format =
          (InputFormat<Object, Writable>) ReflectionUtils.newInstance(job.getClassByName(split.inputFormatClass), job);
      deserializer = (Deserializer) ReflectionUtils.newInstance(job.getClassByName(split.serdeClass), job);
      deserializer.initialize(job, split.tableProperties);
      inspector = (StructObjectInspector) deserializer.getObjectInspector();
      reader = format.getRecordReader(split.split, job, Reporter.NULL);
    } catch (ClassNotFoundException | SerDeException e) {
      throw new IOException(e.getMessage(), e);
    }
    key = reader.createKey();
    value = reader.createValue();
    int n = split.fieldNames.length;
    fields = new StructField[n];
    partitionValues = new Object[n];
    for (int i = 0; i < n; i++) {
      if (split.fieldNames[i] != null) {
        fields[i] = inspector.getStructFieldRef(split.fieldNames[i]);
      } else {
        PrimitiveTypeInfo type = (PrimitiveTypeInfo) TypeInfoUtils.getTypeInfoFromTypeString(split.schema.getHiveType(i));
        partitionValues[i] = ObjectInspectorConverters.getConverter(
            PrimitiveObjectInspectorFactory.javaStringObjectInspector,
            PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(type)).convert(split.partitionValues[i]);
      }
    }
    records = new Records(split.schema, this::nextRow);
  }

  private Object[] nextRow() throws IOException, RecordServiceException {
    if (!reader.next(key, value)) {
      return null;
    }
    Object row;
    try {
      row = deserializer.deserialize(value);
    } catch (SerDeException e) {
      throw new RecordServiceException(e.getMessage(), e);
    }
    Object[] values = new Object[fields.length];
    for (int i = 0; i < fields.length; i++) {
      values[i] = fields[i] == null ? partitionValues[i]
          : ((PrimitiveObjectInspector) fields[i].getFieldObjectInspector())
              .getPrimitiveJavaObject(inspector.getStructFieldData(row, fields[i]));
    }
    return values;
  }

  public Schema schema() {
    return new Schema(split.schema);
  }

  public Records records() {
    return records;
  }

  long getPos() throws IOException {
    return reader.getPos();
  }

  float getProgress() throws IOException {
    return reader.getProgress();
  }

  void close() throws IOException {
    reader.close();
  }
}

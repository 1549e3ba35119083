/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 */
package com.cloudera.recordservice.mapred;

import com.cloudera.recordservice.core.Schema;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * One task of a planned request: a split of the table's own input format, with what a worker needs
 * to turn its rows into the requested columns. For each column, fieldNames names the table field,
 * or is null for a partition column, whose value is in partitionValues.
 */
public class RecordServiceInputSplit implements InputSplit {
  Schema schema;
  String inputFormatClass;
  String serdeClass;
  Properties tableProperties;
  String[] fieldNames;
  String[] partitionValues;
  InputSplit split;

  public RecordServiceInputSplit() {}

  RecordServiceInputSplit(Schema schema, String inputFormatClass, String serdeClass, Properties tableProperties,
      String[] fieldNames, String[] partitionValues, InputSplit split) {
    this.schema = schema;
    this.inputFormatClass = inputFormatClass;
    this.serdeClass = serdeClass;
    this.tableProperties = tableProperties;
    this.fieldNames = fieldNames;
    this.partitionValues = partitionValues;
    this.split = split;
  }

  @Override
  public long getLength() throws IOException {
    return split.getLength();
  }

  @Override
  public String[] getLocations() throws IOException {
    return split.getLocations();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    schema.write(out);
    Text.writeString(out, inputFormatClass);
    Text.writeString(out, serdeClass);
    out.writeInt(tableProperties.size());
    for (String key : tableProperties.stringPropertyNames()) {
      Text.writeString(out, key);
      Text.writeString(out, tableProperties.getProperty(key));
    }
    for (int i = 0; i < fieldNames.length; i++) {
      out.writeBoolean(fieldNames[i] != null);
      Text.writeString(out, fieldNames[i] != null ? fieldNames[i] : partitionValues[i]);
    }
    Text.writeString(out, split.getClass().getName());
    split.write(out);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    schema = Schema.read(in);
    inputFormatClass = Text.readString(in);
    serdeClass = Text.readString(in);
    tableProperties = new Properties();
    for (int n = in.readInt(); n > 0; n--) {
      tableProperties.setProperty(Text.readString(in), Text.readString(in));
    }
    fieldNames = new String[schema.cols.size()];
    partitionValues = new String[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {
      boolean isField = in.readBoolean();
      String value = Text.readString(in);
      if (isField) {
        fieldNames[i] = value;
      } else {
        partitionValues[i] = value;
      }
    }
    try {
      split = (InputSplit) ReflectionUtils.newInstance(Class.forName(Text.readString(in)), null);
    } catch (ClassNotFoundException e) {
      throw new IOException(e.getMessage(), e);
    }
    split.readFields(in);
  }
}

/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 */
package com.cloudera.recordservice.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The columns of a request's result, in select order.
 */
public class Schema {

  public enum Type {
    BOOLEAN, TINYINT, SMALLINT, INT, BIGINT, FLOAT, DOUBLE, STRING, VARCHAR, CHAR, TIMESTAMP_NANOS, DECIMAL
  }

  public static class TypeDesc {
    public final Type typeId;

    TypeDesc(Type typeId) {
      this.typeId = typeId;
    }
  }

  public static class ColumnDesc {
    public final String name;
    public final TypeDesc type;
    /** The Hive type name the column was planned from, e.g. "decimal(10,2)". */
    final String hiveType;

    ColumnDesc(String name, String hiveType) throws RecordServiceException {
      this.name = name;
      this.hiveType = hiveType;
      this.type = new TypeDesc(toType(hiveType));
    }

    @Override
    public String toString() {
      return name + " " + hiveType;
    }
  }

  public final List<ColumnDesc> cols = new ArrayList<ColumnDesc>();

  public void addColumn(String name, String hiveType) throws RecordServiceException {
    cols.add(new ColumnDesc(name, hiveType));
  }

  public String getHiveType(int i) {
    return cols.get(i).hiveType;
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(cols.size());
    for (ColumnDesc col : cols) {
      out.writeUTF(col.name);
      out.writeUTF(col.hiveType);
    }
  }

  public static Schema read(DataInput in) throws IOException {
    Schema schema = new Schema();
    int n = in.readInt();
    try {
      for (int i = 0; i < n; i++) {
        schema.addColumn(in.readUTF(), in.readUTF());
      }
    } catch (RecordServiceException e) {
      throw new IOException(e.getMessage(), e);
    }
    return schema;
  }

  private static Type toType(String hiveType) throws RecordServiceException {
    String base = hiveType.toLowerCase(Locale.ROOT).replaceAll("\\(.*", "").trim();
    switch (base) {
      case "boolean": return Type.BOOLEAN;
      case "tinyint": return Type.TINYINT;
      case "smallint": return Type.SMALLINT;
      case "int": return Type.INT;
      case "bigint": return Type.BIGINT;
      case "float": return Type.FLOAT;
      case "double": return Type.DOUBLE;
      case "string": return Type.STRING;
      case "varchar": return Type.VARCHAR;
      case "char": return Type.CHAR;
      case "timestamp": return Type.TIMESTAMP_NANOS;
      case "decimal": return Type.DECIMAL;
      default:
        throw new RecordServiceException("Unsupported column type: " + hiveType, null);
    }
  }
}

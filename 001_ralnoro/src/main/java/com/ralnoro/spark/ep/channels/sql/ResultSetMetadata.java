/*
 * Describes the columns of a ResultSet in JDBC terms, using its Spark schema. The constructor
 * calls getSchema once to cache the field array, then fills a map from Spark DataType classes to
 * java.sql.Types codes. getColumnType looks types up in that map, and getPrecision and getScale
 * branch on its result. Column indexes are 1-based. Some methods read the cached fields, while
 * others fetch the schema from the ResultSet again on each call.
 */
package com.ralnoro.spark.ep.channels.sql;

import java.io.IOException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;

public class ResultSetMetadata {

  ResultSet resultSet;
  StructField [] fields;
  /**
   * The map is keyed by the DataType's runtime class rather than by the instance, so every
   * DecimalType maps to DECIMAL whatever its precision and scale.
   */
  Map<Class<?>, Integer> typeMap; 

  public ResultSetMetadata(ResultSet resultSet) throws IOException {
    this.resultSet = resultSet;
    typeMap = new HashMap<Class<?>, Integer>();
    // If the ResultSet cannot resolve its schema, getSchema throws an IOException here and
    // construction fails.
    this.fields = resultSet.getSchema().fields();
    populateTypeMap();
  }
  
  private void populateTypeMap() {
    // TODO: initialize this once
    if (typeMap != null) {
      typeMap.put(DataTypes.BinaryType.getClass(), Types.BINARY); 
      typeMap.put(DataTypes.BooleanType.getClass(), Types.BOOLEAN);   
      // Byte, Long and Short map to TINYINT, BIGINT and SMALLINT respectively.
      typeMap.put(DataTypes.ByteType.getClass(), Types.TINYINT); 
      typeMap.put(DataTypes.DateType.getClass(), Types.DATE); 
      // A default decimal instance is created only to obtain its class; its precision and scale
      // play no part.
      typeMap.put(DataTypes.createDecimalType().getClass(), Types.DECIMAL); 
      typeMap.put(DataTypes.DoubleType.getClass(), Types.DOUBLE); 
      typeMap.put(DataTypes.FloatType.getClass(), Types.FLOAT); 
      typeMap.put(DataTypes.IntegerType.getClass(), Types.INTEGER); 
      typeMap.put(DataTypes.LongType.getClass(), Types.BIGINT); 
      typeMap.put(DataTypes.NullType.getClass(), Types.NULL);   
      typeMap.put(DataTypes.ShortType.getClass(), Types.SMALLINT); 
      typeMap.put(DataTypes.StringType.getClass(), Types.VARCHAR); 
      typeMap.put(DataTypes.TimestampType.getClass(), Types.TIMESTAMP); 
    }
  }
  
  public String getCatalogName() throws IOException {
    return resultSet.getSchema().catalogString();
  }

  public String getColumnClassName(int columnIndex) {
    // Returns the Spark type's short text form, such as "int" or "decimal(10,2)", not a Java class
    // name.
    return fields[columnIndex - 1].dataType().simpleString();
  }

  public int getColumnCount() throws IOException {
    return resultSet.getSchema().size();
  }

  public String getColumnLabel(int columnIndex) throws IOException {
    // Both the label and the name come from the StructField name, so the two methods always return
    // the same value.
    return resultSet.getSchema().fields()[columnIndex - 1].name();
  }

  public String getColumnName(int columnIndex) throws IOException {
    return resultSet.getSchema().fields()[columnIndex - 1].name();
  }

  /**
   * Unmapped types are reported as Types.OTHER.
   */
  public int getColumnType(int columnIndex) throws IOException {
    DataType type = resultSet.getSchema().fields()[columnIndex - 1].dataType();
    // Lookup is by exact class, so types missing from the map, such as arrays, maps and structs,
    // fall back to OTHER.
    Integer sqlType = typeMap.get(type.getClass());
    return sqlType == null ? Types.OTHER : sqlType.intValue();
  }

  public String getColumnTypeName(int columnIndex) throws IOException {
    return resultSet.getSchema().fields()[columnIndex - 1].dataType().typeName();
  }

  public int getPrecision(int columnIndex) throws IOException {
    int columnType = getColumnType(columnIndex);
    // DECIMAL is the only case read from the schema; decimal(10,2), for example, gives 10. The
    // integer codes return fixed values, and every other type, including DOUBLE and VARCHAR, gives
    // 0.
    switch (columnType) {
      case Types.BIGINT:
        return 17;
      case Types.INTEGER:
        return 10;
      case Types.DECIMAL:
        // The cast holds because only the DecimalType class maps to DECIMAL.
        DecimalType decimal = (DecimalType) fields[columnIndex - 1].dataType();
        return decimal.precision();
      case Types.SMALLINT:
        return 5;
      case Types.TINYINT:
        return 3;
      default:
        return 0;
    }
  }

  public int getScale(int columnIndex) throws IOException {
    int columnType = getColumnType(columnIndex);
    // Non-decimal columns report a scale of 0; a decimal(10,2) column reports 2.
    if (columnType != Types.DECIMAL) {
      return 0;
    }
    DecimalType decimal = (DecimalType) fields[columnIndex - 1].dataType();
    return decimal.scale();
  }

  public String getSchemaName() throws IOException {
    // Returns the same catalog string as getCatalogName, for example struct<id:int,name:string>.
    return resultSet.getSchema().catalogString();
  }

  /**
   * Returns 1 for a nullable column and 0 for a non-nullable one.
   */
  public int isNullable(int columnIndex) throws IOException {
    return resultSet.getSchema().fields()[columnIndex - 1].nullable() ? 1 : 0;
  }

}

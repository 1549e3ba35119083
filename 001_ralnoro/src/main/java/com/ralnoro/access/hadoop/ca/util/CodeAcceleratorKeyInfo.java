package com.ralnoro.access.hadoop.ca.util;

import com.cloudera.recordservice.core.ByteArray;
import com.cloudera.recordservice.core.Decimal;
import com.cloudera.recordservice.core.Records;
import com.cloudera.recordservice.core.Schema;
import com.cloudera.recordservice.core.TimestampNanos;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.delegates.CodeAcceleratorDelegate;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.in.HiveLlapRow;
import com.ralnoro.hadoop.ep.superreader.in.RecordServiceExtendedRecord;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Random;
import java.util.ResourceBundle;

import org.apache.hadoop.hive.llap.Row;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.log4j.Logger;

/**
 * Crude way of computing unique key based on column offsets and lengths.
 */
public class CodeAcceleratorKeyInfo {

  private static final Logger logger = Logger.getLogger(CodeAcceleratorKeyInfo.class);
  private final boolean debugEnabled = logger.isDebugEnabled();

  private final int groupByColumnCount;
  private final int partitionByColumnCount;
  private int[] columnOffsets;

  private int[] columnLengths;

  private final char fieldsep;
  private final char textqualifier;
  private final int columnCount;
  private final int numReducers;
  private int nextKey;
  private final ResourceBundle resourceBundle;
  private final boolean delimited;
  private final CodeAcceleratorIdentifier[] groupByColumns;
  private final int[] columnToGroupBy;
  private final byte[] fieldsepbytes;
  private final byte[] MISSING_BYTES = {0};

  /**
   * Pre-compute useful BY LIST information
   * @param partitionColumns The partition columns, which must be the leading group by columns
   * @param groupByColumns The group by columns
   */
  public CodeAcceleratorKeyInfo(JobConf conf, CodeAcceleratorIdentifier[] partitionColumns,
      CodeAcceleratorIdentifier[] groupByColumns, char fieldsep, char textqual,
      int columnCount, String recfm) throws IOException {
    this.resourceBundle = MapperUtil.getResourceBundle(conf);
    this.fieldsep = fieldsep;
    // without a delimiter, the key columns are separated by the byte 0x01
    byte[] tempbytes = new byte[1];
    if (fieldsep != 0) {
       tempbytes[0]= (byte)fieldsep;
    }
    else {
       tempbytes[0]=1; 
    }
    this.fieldsepbytes = tempbytes;
    this.textqualifier = textqual;
    this.columnCount = columnCount;
    groupByColumns = (groupByColumns != null) ? groupByColumns : partitionColumns;
    this.partitionByColumnCount = (partitionColumns != null) ? partitionColumns.length : 0;
    this.groupByColumnCount = (groupByColumns != null) ? groupByColumns.length : partitionByColumnCount;
    this.groupByColumns = groupByColumns;
    this.columnToGroupBy = new int[columnCount];
    Arrays.fill(columnToGroupBy,-1);
    if (groupByColumns != null) {

      // verify that partition columns are the same than the first group by columns
      if (partitionByColumnCount > 0) {
        if (partitionByColumnCount > groupByColumnCount) {
          throw new CodeAcceleratorException(MessageFormat.format(
              resourceBundle.getString("ca.key.partition.invalid.count.error.fmt.txt"),
              partitionByColumnCount, groupByColumnCount));
        }
        for (int i = 0; i < partitionByColumnCount; ++i) {
          if (!partitionColumns[i].equals(groupByColumns[i])) {
            String pString = Arrays.toString(partitionColumns);
            String gString = Arrays.toString(groupByColumns);
            throw new CodeAcceleratorException(MessageFormat.format(
                resourceBundle.getString("ca.key.partition.groupby.inconsistent.error.fmt.txt"),
                pString, gString));
          }
        }
      }

      
      for (int i = 0; i < groupByColumnCount; ++i) {
        columnToGroupBy[groupByColumns[i].getColumnIndex()]=i;
      }

      if (debugEnabled) {
        logger.debug("getPartitionColumns(): Delimiter is \"" + fieldsep + "\" [" + (byte) fieldsep
            + "] ; record format is " + recfm);
        if (fieldsep != 0) {
          logger.debug("getPartitionColumns(): Delimiter bytes are \""
              + Arrays.toString(Character.toString(fieldsep).getBytes()) + "\"");
        }
        logger.debug("group by column list : " + Arrays.toString(groupByColumns));
        if (partitionColumns != null) {
          logger.debug("partition column list: " + Arrays.toString(partitionColumns));
        }
      }
    }

    // Build a key from a sequence for random distribution to reducers
    this.numReducers = conf.getNumReduceTasks();

    this.delimited = "DELIMITED".equalsIgnoreCase(recfm);
    if (delimited && groupByColumnCount > 0 && fieldsep == 0) {
      throw new CodeAcceleratorException(
          resourceBundle.getString("reader.configuration.no.input.delimiter.error.txt"));
    }

    // create a starting key
    if (groupByColumnCount == 0 && numReducers > 1) {
      Random r = new Random();
      this.nextKey = r.nextInt(numReducers);
      if (debugEnabled) {
        logger.debug("conf(); Generate keys for " + numReducers + " reducer(s) starting with "
            + this.nextKey);
      }
    }

  }

  public int getPartitionColumnCount() {
    return this.partitionByColumnCount;
  }

  /**
   * Build a key from the group by column values of the record. Without group by columns the key
   * is a sequence number used to distribute the records over the reducers.
   * 
   * @param k resulting key
   * @param bytes record bytes
   */
  public <K, V> void buildKeyFromBytes(K k, byte[] bytes) {
    // TO DO - need to verify this offset array stuff.
    assert k instanceof CodeAcceleratorKeyWritable : "key info should not exist in this case";

    CodeAcceleratorKeyWritable key = (CodeAcceleratorKeyWritable) k;
    key.reset();
    if (groupByColumnCount > 0) {
      computeKeyFromBytes(key, bytes);
    } else if (this.numReducers <= 1) {
      // every record get assigned a sequence
      ByteBuffer buffer = ByteBuffer.allocate(4);
      buffer.putInt(0);
      key.add(buffer.array(), true);
    } else {
      // every record get assigned a sequence
      ByteBuffer buffer = ByteBuffer.allocate(4);
      buffer.putInt(nextKey);
      key.add(buffer.array(), true);
      nextKey = (nextKey + 1) % this.numReducers;
    }
  }

  public <K, V> byte[] buildKeyAndConvertRecordToBytes(K k, Writable inValue,
      CodeAcceleratorDelegate<?> mapper) {
    // TO DO - need to verify this offset array stuff.
    assert k instanceof CodeAcceleratorKeyWritable : "key info should not exist in this case";

    CodeAcceleratorKeyWritable key = (CodeAcceleratorKeyWritable) k;
    key.reset();
    if (groupByColumnCount > 0) {
      return mapper.computeKey(this, key, inValue);
    } else if (this.numReducers <= 1) {
      // every record get assigned a sequence
      ByteBuffer buffer = ByteBuffer.allocate(4);
      buffer.putInt(0);
      key.add(buffer.array(), true);
    } else {
      // every record get assigned a sequence
      ByteBuffer buffer = ByteBuffer.allocate(4);
      buffer.putInt(nextKey);
      key.add(buffer.array(), true);
      nextKey = (nextKey + 1) % this.numReducers;
    }
    return mapper.getBytes(inValue);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CodeAcceleratorKeyInfo [groupByColumnCount=");
    builder.append(groupByColumnCount);
    builder.append(", partitionByColumnCount=");
    builder.append(partitionByColumnCount);
    builder.append(", columnOffsets=");
    builder.append(Arrays.toString(columnOffsets));
    builder.append(", columnLengths=");
    builder.append(Arrays.toString(columnLengths));
    builder.append(", delimiter=");
    builder.append(fieldsep);
    builder.append(", numReducers=");
    builder.append(numReducers);
    builder.append(", nextKey=");
    builder.append(nextKey);
    builder.append("]");
    return builder.toString();
  }

  private void computeKeyFromBytes(CodeAcceleratorKeyWritable key, byte[] inputBytes) {

    if (delimited) {
      computeKeyFromDelimitedString(key, new String(inputBytes));
    } else {
      // iterate through all the group by columns
      for (int groupByIdx = 0; groupByIdx < this.groupByColumnCount; groupByIdx++) {

        byte[] value;
        
        CodeAcceleratorIdentifier columnIdent = groupByColumns[groupByIdx];
        ColumnMetadataInfo column = columnIdent.getColumnMetadata();

        int columnOffset = (int) column.getOffset();
        int columnLength = column.getByteLength();

        if (logger.isTraceEnabled()) {
          logger.trace("ColMetaInfo: " + column.getName());
          logger.trace("Offset: " + columnOffset);
          logger.trace("InputBytes: " + Arrays.toString(inputBytes));
          logger.trace("Column: " + column.getName());
          logger.trace("Column size: " + columnLength);
          logger.trace("Column offset: " + columnOffset);
        }
        value = Arrays.copyOfRange(inputBytes, columnOffset, columnOffset + columnLength);
        boolean isPartitionColumn = groupByIdx < this.partitionByColumnCount;
        key.add(value, isPartitionColumn);
        key.add(this.fieldsepbytes,isPartitionColumn);
      }
    }
  }

  public void computeKeyFromDelimitedString(CodeAcceleratorKeyWritable key, String record) {
    String[] recordColumns = CodeAcceleratorHelper.splitString(record, fieldsep, textqualifier,
        this.columnCount);
    // iterate through all the group by columns
    for (int i = 0; i < this.groupByColumnCount; i++) {
      // take the column index
      CodeAcceleratorIdentifier columnIdent = groupByColumns[i];

      String value = recordColumns[columnIdent.getColumnIndex()];
      boolean isPartitionColumn = i < this.partitionByColumnCount;
      if (value.length() > 0) {
        key.add(value.getBytes(), isPartitionColumn);
      } else {
        key.add(MISSING_BYTES, isPartitionColumn);
      }
      key.add(this.fieldsepbytes,isPartitionColumn); 
    }
  }

  public byte[] computeKeyFromHCatRecord(CodeAcceleratorKeyWritable key, HCatRecord record) {

    char delim = '\u0001';
    StringBuilder sb = new StringBuilder();

    byte[][] keyBytes = new byte[this.groupByColumnCount][];
    String obj = null;
    Double dobj = null;
    Integer iobj = null;
    
    for (int i = 0; i < this.columnCount; i++) {
      Object o = record.get(i);
      int groupByIdx = columnToGroupBy[i];
      if (o == null) {
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = MISSING_BYTES;
        }
      } else if (o instanceof String) {
        obj = (String) o;
        sb.append(obj.trim());
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = obj.getBytes();
        }
      } else if (o instanceof Double) {
        dobj = (Double) o;
        sb.append(dobj.toString());
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Double.SIZE / Byte.SIZE).putDouble(dobj.doubleValue()).array();
        }
      } else if (o instanceof Integer) {
        iobj = (Integer) o;
        sb.append(iobj.toString());
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(iobj.intValue()).array();
        }
      } else {
        sb.append(o.toString());
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = o.toString().getBytes();
        }
      }
      if (i < (this.columnCount - 1)) { // add the delimiter on one less than all
                                        // records
        sb.append(delim);
      }
    }

    
    // process the key

    for (int i = 0; i < this.groupByColumnCount; i++) {
      boolean isPartitionColumn = i < this.partitionByColumnCount;
      key.add(keyBytes[i],isPartitionColumn);
      key.add(this.fieldsepbytes,isPartitionColumn);
    }
    return sb.toString().getBytes();

  }
  
  public byte[] computeKeyFromLlapRow(CodeAcceleratorKeyWritable key, HiveLlapRow llapRow) {
    char delim = '\u0001';
    StringBuilder sb = new StringBuilder();
    byte[][] keyBytes = new byte[this.groupByColumnCount][];
    Row row = llapRow.getRow();

    for (int i = 0; i < this.columnCount; i++) {
      Object column = row.getValue(i); // column object is erased to object - original type has to be determined
      int groupByIdx = columnToGroupBy[i];
      if (column == null) {
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = MISSING_BYTES;
        }
      } else if (column instanceof Boolean) {  // Boolean will store as a Byte
        Boolean bobj = (Boolean)column;
        boolean booleanValue = bobj.booleanValue();
        byte bbyteValue = (byte)(booleanValue ? 1 : 0);
        sb.append(bbyteValue);
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Byte.SIZE / Byte.SIZE).put(bbyteValue).array();
        }
      } else if (column instanceof Byte) {
        Byte byteValue = (Byte)column;
        sb.append(byteValue);
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Byte.SIZE / Byte.SIZE).put(byteValue.byteValue()).array();
        }
      } else if (column instanceof Short) {
        short shortValue = ((Short)column).shortValue();
        sb.append(shortValue);
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Short.SIZE / Byte.SIZE).putShort(shortValue).array();
        }
      } else if (column instanceof Integer) {
        int intValue = ((Integer)column).intValue();
        sb.append(intValue);
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(intValue).array();
        }
      } else if (column instanceof Long) {
        long longValue = ((Long)column).longValue();
        sb.append(longValue);
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(longValue).array();
        }
      } else if (column instanceof Float) {
        float floatValue = ((Float)column).floatValue();
        sb.append(floatValue);
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Float.SIZE / Byte.SIZE).putFloat(floatValue).array();
        }
      } else if (column instanceof Double) {
        double doubleValue = ((Double)column).doubleValue();
        sb.append(doubleValue);
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Double.SIZE / Byte.SIZE).putDouble(doubleValue).array();
        }
      } else if (column instanceof String) {
        String sBuffer = (String)column;
        sb.append(sBuffer.trim());
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = sBuffer.getBytes();
        }
      } else if (column instanceof BigDecimal) {
        BigDecimal decValue = (BigDecimal)column;
        String decString = decValue.toString();
        sb.append(decString);
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = decString.getBytes();
        }
      } else if (column instanceof Date) {
        Date dateValue = (Date)column;
        long time = dateValue.getTime();
        sb.append(dateValue.toString());
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(time).array();
        }
      } else if (column instanceof Timestamp) {
        Timestamp timestamp = (Timestamp)column;
        long time = timestamp.getTime();
        sb.append(timestamp.toString());
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(time).array();
        }
      } else if (column instanceof org.apache.hadoop.hive.common.type.Date) {
        org.apache.hadoop.hive.common.type.Date hiveDate = (org.apache.hadoop.hive.common.type.Date)column;
        long time = hiveDate.toEpochMilli();
        sb.append(hiveDate.toString());
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(time).array();
        }
      } else if (column instanceof org.apache.hadoop.hive.common.type.Timestamp) {
        org.apache.hadoop.hive.common.type.Timestamp hiveTimestamp = (org.apache.hadoop.hive.common.type.Timestamp)column;
        long time = hiveTimestamp.toEpochMilli();
        sb.append(hiveTimestamp.toString());
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(time).array();
        }
      } else {
        throw new RuntimeException("Unsupported Hive LLAP data type " + column.getClass().getName() + " at ordinal " + i + ".");
      }

      if (i < (this.columnCount - 1)) { // add the delimiter on one less than all
                                        // records
        sb.append(delim);
      }
    }

    // process the key

    for (int i = 0; i < this.groupByColumnCount; i++) {
      boolean isPartitionColumn = i < this.partitionByColumnCount;
      key.add(keyBytes[i],isPartitionColumn);
      key.add(this.fieldsepbytes,isPartitionColumn);
    }
    return sb.toString().getBytes();
  }
  
  public byte[] computeKeyFromRecordService(CodeAcceleratorKeyWritable key, RecordServiceExtendedRecord extendedRecord) {

    char delim = '\u0001';
    StringBuilder sb = new StringBuilder();

    byte[][] keyBytes = new byte[this.groupByColumnCount][];
    for (int i = 0; i < this.columnCount; i++) {      
      Records.Record record = extendedRecord.getInnerRecord();
      Schema.ColumnDesc columnDesc = record.getSchema().cols.get(i);

      int groupByIdx = columnToGroupBy[i];

      if (record.isNull(i)) {
        if (groupByIdx >= 0) {
          keyBytes[groupByIdx] = MISSING_BYTES;
        }
      } else {
        switch(columnDesc.type.typeId) {
          case BOOLEAN:
            boolean booleanValue = record.nextBoolean(i);     
            byte bbyteValue = (byte) (booleanValue ? 1 : 0);;
            sb.append(bbyteValue);
            if (groupByIdx >= 0) {
              keyBytes[groupByIdx] = ByteBuffer.allocate(Byte.SIZE / Byte.SIZE).put(bbyteValue).array();
            } 
          break;   
          case TINYINT:
            byte byteValue = record.nextByte(i);     
            sb.append(byteValue);
            if (groupByIdx >= 0) {
              keyBytes[groupByIdx] = ByteBuffer.allocate(Byte.SIZE / Byte.SIZE).put(byteValue).array();
            }
           break;
          case SMALLINT:
            short shortValue = record.nextShort(i);     
            sb.append(shortValue);
            if (groupByIdx >= 0) {
              keyBytes[groupByIdx] = ByteBuffer.allocate(Short.SIZE / Byte.SIZE).putShort(shortValue).array();
            }
           break;
          case INT:
            int intValue = record.nextInt(i);     
            sb.append(intValue);
            if (groupByIdx >= 0) {
              keyBytes[groupByIdx] = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(intValue).array();
            }
           break;
          case BIGINT:
            long longValue = record.nextLong(i);        	
            sb.append(longValue);
            if (groupByIdx >= 0) {
              keyBytes[groupByIdx] = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(longValue).array();
            }
           break;
          case FLOAT:
            float floatValue = record.nextFloat(i);     
            sb.append(floatValue);
            if (groupByIdx >= 0) {
              keyBytes[groupByIdx] = ByteBuffer.allocate(Float.SIZE / Byte.SIZE).putFloat(floatValue).array();
            }
           break;
          case DOUBLE:
            double doubleValue = record.nextDouble(i);        	
            sb.append(doubleValue);
            if (groupByIdx >= 0) {
              keyBytes[groupByIdx] = ByteBuffer.allocate(Double.SIZE / Byte.SIZE).putDouble(doubleValue).array();
            }
           break;
          case STRING:
          case VARCHAR:
          case CHAR:
            ByteArray byteBuffer = record.nextByteArray(i);
            String sBuffer = byteBuffer.toString();
            sb.append(sBuffer);
            if (groupByIdx >= 0) {
              keyBytes[groupByIdx] = sBuffer.getBytes();
            }
           break;
          case TIMESTAMP_NANOS:
            TimestampNanos tsNanosValue = record.nextTimestampNanos(i);        	
            sb.append(tsNanosValue.toTimeStamp().toString());
            if (groupByIdx >= 0) {
              keyBytes[groupByIdx] = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(tsNanosValue.toTimeStamp().getTime()).array();
            }
            break;          
          case DECIMAL:
            Decimal decValue = record.nextDecimal(i);          
            String decString = decValue.toBigDecimal().toString();
            sb.append(decString);
            if (groupByIdx >= 0) {
              keyBytes[groupByIdx] = decString.getBytes();
            }
            break;
           default:
          	throw new RuntimeException("Unsupported data type: " + columnDesc);
        }
      }
      

      if (i < (this.columnCount - 1)) { // add the delimiter on one less than all
                                        // records
        sb.append(delim);
      }
    }

    // process the key

    for (int i = 0; i < this.groupByColumnCount; i++) {
      boolean isPartitionColumn = i < this.partitionByColumnCount;
      key.add(keyBytes[i],isPartitionColumn);
      key.add(this.fieldsepbytes,isPartitionColumn);
    }
    return sb.toString().getBytes();
  }

  public void computeKeyFromXML(CodeAcceleratorKeyWritable key, String record) {
    // iterate through all the group by columns
    for (int i = 0; i < this.groupByColumnCount; i++) {
      // find the index of the column in the record
      CodeAcceleratorIdentifier column = groupByColumns[i];

      String tag = column.getColumnMetadata().getTag();
      String startTag = "<" + tag + ">";
      String endTag = "</" + tag + ">";
      int recordStart = record.indexOf(startTag);
      boolean isPartitionColumn = i < this.partitionByColumnCount;
      if (recordStart >= 0) {
        int startIndex = recordStart + startTag.length();
        int endIndex = record.indexOf(endTag, startIndex);
        String value = endIndex < 0 ? "" : record.substring(startIndex, endIndex).trim();
        if (value.length() > 0) {
          key.add(value.getBytes(), isPartitionColumn);
        } else {
          key.add(MISSING_BYTES, isPartitionColumn);
        }
      } else {
        key.add(MISSING_BYTES, isPartitionColumn);
      }
      key.add(this.fieldsepbytes,isPartitionColumn);
    }
  }

  int getNumReducers() {
    return this.numReducers;
  }

  public int getGroupByColumnCount() {
    return this.groupByColumnCount;
  }



}

package com.ralnoro.hadoop.ep;

import com.cloudera.recordservice.core.ByteArray;
import com.cloudera.recordservice.core.Decimal;
import com.cloudera.recordservice.core.Records;
import com.cloudera.recordservice.core.TimestampNanos;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.llap.Row;
import org.apache.hadoop.hive.llap.Schema;
import org.apache.hadoop.io.Writable;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Abstraction class that deserializes the HiveLlap, HCatalog, RecordService,
 * HadoopText, and Spark Rows into a temporary record, then serializes
 * it into a given native buffer. The serialization and the deserialization is
 * performed using a java class that implements the Writable interface. The
 * intermediate record that is formed holds one row at a time.
 */
public class NativeBufferSerDe implements Writable {
    /**
     * The default charset name is read once when the class loads and is used to skip a Charset
     * lookup when it is already UTF-8.
     */
    private static final String DEFAULT_CHARSET_NAME =  Charset.defaultCharset().name();
    protected int recordPositionInBuffer;
    protected NativeBuffer nativeBuffer;
    protected ColumnMetadataInfo[] columnMetaInfo;
    protected MetadataInfo metadataInfo;
    protected long nativeRecordLength;
    protected TaskContext taskContext;
    protected DynamicEmbeddedProcess epNativeInterface;

    /**
     * Constructor for a NativeBufferSerDe object. It expects the task context
     * and the metadata info object.
     *
     * @param taskCtxt An initialized TaskContext object.
     * @param metadata An initialized MetadataInfo object.
     */
    public NativeBufferSerDe(TaskContext taskCtxt, MetadataInfo metadata) {
        this.taskContext = taskCtxt;
        this.metadataInfo = metadata;
        // The column metadata is taken from the metadata object once, and setColumnMetaInfo can
        // replace it later.
        this.columnMetaInfo = metadata.getColumns();
    }

    /**
     * Returns this native record serializer's TaskContext object.
     *
     * @return TaskContext An already initialized TaskContext object.
     */
    public TaskContext getTaskContext() { return taskContext; }

    /**
     * Returns the current record count that is currently in the active buffer.
     *
     * @return integer The number of records in the current buffer.
     */
    public int getRecordPositionInBuffer() {
        return this.recordPositionInBuffer;
    }

    /**
     * Increment the current buffer internal record position indicator by one.
     */
    public void incrementRecordPositionInBuffer() {
        this.recordPositionInBuffer++;
    }

    /**
     * Returns the value for rowArraySize from the buffer.
     *
     * @return integer Current buffer rowArraySize value.
     */
    public int getRowArraySize() {
        return this.nativeBuffer.getRowArraySize();
    }

    /**
     * Set the active native buffer, apply the metadata byte order to it and
     * reset the record position.
     *
     * @param buffer Native buffer
     */
    public void setNativeBuffer(NativeBuffer buffer) {
        this.nativeBuffer = buffer;
        // Each new buffer takes the byte order from the metadata before anything is written to it,
        // and writing starts again at record slot 0.
        this.nativeBuffer.setByteOrder(metadataInfo.getByteOrder());
        this.recordPositionInBuffer = 0;
    }

    /**
     * Accessor to return the native metadata contents;
     *
     * @return The column metadata buffer contents.
     */
    public ColumnMetadataInfo[] getColumnMetaInfo() {
        return this.columnMetaInfo;
    }

    /**
     * Set the native column metadata contents directly.
     * 
     * @param columnMetaInfo The column metadata contents.
     */
    public void setColumnMetaInfo(ColumnMetadataInfo[] columnMetaInfo) {
        this.columnMetaInfo = columnMetaInfo;
    }

    /**
     * Accessor to return native record length of the current record;
     *
     * @return The native record length.
     */
    public long getNativeRecordLength() {
        return this.nativeRecordLength;
    }

    /**
     * Set the native record length directly.
     */
    public void setNativeRecordLength(long recLength) {
        this.nativeRecordLength = recLength;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        throw new IOException("readFields( DataInput arg0 ) is not implemented.");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        throw new IOException("write( DataOutput arg0 ) is not implemented.");
    }

    /**
     * Serialize a column value from a Hive LLAP Row object into
     * a native buffer.
     *
     * @param threadInfo Input reader thread object.
     * @param row Hive LLAP Row object.
     * @throws IOException is thrown if an I/O error occurs.
     */
    public void serializeHiveLlapRecord(ThreadInfo threadInfo, Row row)
        throws IOException {

        Schema schema = row.getSchema();
        int numberOfColumns = schema.getColumns().size();

        // Ordinals start at 1 while row values start at 0, hence the getValue(ordinal - 1) call.
        // The row is assumed to match the column metadata in order and count.
        for (int ordinal = 1; ordinal <= numberOfColumns; ordinal++) {
            Object column = row.getValue(ordinal - 1);
            if (column == null) {
                this.setNull(ordinal);
            } else if (column instanceof Byte) {
                this.setByte(ordinal, (byte) column);
            } else if (column instanceof Short) {
                this.setShort(ordinal, (short) column);
            } else if (column instanceof Integer) {
                this.setInt(ordinal, (int) column);
            } else if (column instanceof Long) {
                this.setLong(ordinal, (long) column);
            } else if (column instanceof Float) {
                this.setFloat(ordinal, (float) column);
            } else if (column instanceof Double) {
                this.setDouble(ordinal, (double) column);
            } else if (column instanceof String) {
                // Strings may carry TIME values, which are stored as doubles when the column
                // metadata says TIME.
                this.setStringCheckingForTimeType(ordinal, (String) column);
            } else if (column instanceof BigDecimal) {
                this.setDecimal(ordinal, (BigDecimal) column);
            } else if (column instanceof java.sql.Date) {
                this.setDateAsDouble(ordinal, (java.sql.Date) column);
            } else if (column instanceof java.sql.Timestamp) {
                this.setTimestampAsDouble(ordinal, (java.sql.Timestamp) column);
            } else if (column instanceof org.apache.hadoop.hive.common.type.Date) {
                org.apache.hadoop.hive.common.type.Date hiveDate = (org.apache.hadoop.hive.common.type.Date) column;
                // The Hive date is converted through its text form so that it can reach the
                // java.sql.Date setter. This relies on that text being in the yyyy-[m]m-[d]d form
                // that Date.valueOf accepts.
                java.sql.Date sqlDate = java.sql.Date.valueOf(hiveDate.toString());
                this.setDateAsDouble(ordinal, sqlDate);
            } else if (column instanceof org.apache.hadoop.hive.common.type.Timestamp) {
                org.apache.hadoop.hive.common.type.Timestamp hiveTimestamp =
                    (org.apache.hadoop.hive.common.type.Timestamp) column;
                // The Hive timestamp is converted the same way, and Timestamp.valueOf needs
                // yyyy-mm-dd hh:mm:ss[.f...] text.
                java.sql.Timestamp sqlTimestamp = java.sql.Timestamp.valueOf(hiveTimestamp.toString());
                this.setTimestampAsDouble(ordinal, sqlTimestamp);
            } else {
                throw new IOException("Unsupported Hive LLAP data type " + column.getClass().getName() +
                    " at ordinal " + ordinal + ".");
            }
        }

        this.pushRecord(threadInfo);
    }

    /**
     * Serialize a column value from a HCatalog row object into
     * a native buffer.
     *
     * @param threadInfo Input reader thread object.
     * @param record HCatalog Row object.
     * @throws IOException is thrown if an I/O error occurs.
     */
    public void serializeHCatalogRecord(ThreadInfo threadInfo, DefaultHCatRecord record)
        throws IOException {

        int ordinal = 1;
        List<Object> columns = record.getAll();
        for ( Object column : columns ) {
            if (column == null) {
                this.setNull(ordinal);
            } else if (column instanceof Byte) {
                this.setByte(ordinal, (byte) column);
            } else if (column instanceof Short) {
                this.setShort(ordinal, (short) column);
            } else if (column instanceof Integer) {
                this.setInt(ordinal, (int) column);
            } else if (column instanceof Long) {
                this.setLong(ordinal, (long) column);
            } else if (column instanceof Float) {
                this.setFloat(ordinal, (float) column);
            } else if (column instanceof Double) {
                this.setDouble(ordinal, (double) column);
            } else if (column instanceof String) {
                // Plain strings and CHAR values are written as-is, while VARCHAR values below go
                // through the TIME check.
                this.setString(ordinal, (String) column);
            } else if (column instanceof HiveChar) {
                this.setString(ordinal, ((HiveChar) column).getValue());
            } else if (column instanceof HiveVarchar) {
                this.setStringCheckingForTimeType(ordinal, ((HiveVarchar) column).getValue());
            } else if (column instanceof HiveDecimal) {
                this.setDecimal(ordinal, ((HiveDecimal) column).bigDecimalValue());
            } else if (column instanceof java.sql.Date) {
                this.setDateAsDouble(ordinal, (java.sql.Date) column);
            } else if (column instanceof java.sql.Timestamp) {
                this.setTimestampAsDouble(ordinal, (java.sql.Timestamp) column);
            } else if (column.getClass().getName().equals("org.apache.hadoop.hive.common.type.Date")) {
                org.apache.hadoop.hive.common.type.Date hiveDate = (org.apache.hadoop.hive.common.type.Date) column;
                java.sql.Date sqlDate = java.sql.Date.valueOf(hiveDate.toString());
                this.setDateAsDouble(ordinal, sqlDate);
            } else if (column.getClass().getName().equals("org.apache.hadoop.hive.common.type.Timestamp")) {
                org.apache.hadoop.hive.common.type.Timestamp hiveTimestamp =
                    (org.apache.hadoop.hive.common.type.Timestamp) column;
                java.sql.Timestamp sqlTimestamp = java.sql.Timestamp.valueOf(hiveTimestamp.toString());
                this.setTimestampAsDouble(ordinal, sqlTimestamp);
            } else {
                throw new IOException("Unsupported Hive/HCatalog data type " + column.getClass().getName() +
                    " at ordinal " + ordinal + ".");
            }

            ordinal++;
        }

        this.pushRecord(threadInfo);
    }

    /**
     * Serialize a column value from a RecordService row object into
     * a native buffer.
     *
     * @param threadInfo Input reader thread object.
     * @param record RecordService Row object.
     * @throws IOException is thrown if an I/O error occurs.
     */
    public void serializeRecordServiceRecord(ThreadInfo threadInfo, Records.Record record)
        throws IOException {

        int ordinal = 1;
        for (int indx = 0; indx < record.getSchema().cols.size(); indx++) {
            com.cloudera.recordservice.core.Schema.ColumnDesc columnDesc =
                record.getSchema().cols.get(indx);
            // Null columns are tested first so that no typed read is attempted on them.
            if (record.isNull(indx)) {
                this.setNull(ordinal);
            } else {
                switch (columnDesc.type.typeId) {
                    case BOOLEAN:
                        this.setBoolean(ordinal, record.nextBoolean(indx));
                        break;

                    case TINYINT:
                        this.setByte(ordinal, record.nextByte(indx));
                        break;

                    case SMALLINT:
                        this.setShort(ordinal, record.nextShort(indx));
                        break;

                    case INT:
                        this.setInt(ordinal, record.nextInt(indx));
                        break;

                    case BIGINT:
                        this.setLong(ordinal, record.nextLong(indx));
                        break;

                    case FLOAT:
                        this.setFloat(ordinal, record.nextFloat(indx));
                        break;

                    case DOUBLE:
                        this.setDouble(ordinal, record.nextDouble(indx));
                        break;

                    case STRING:
                        // Fall Through
                    case VARCHAR:
                        // Fall Through
                    case CHAR:
                        {
                            ByteArray byteBuffer = record.nextByteArray(indx);
                            // The bytes are copied straight from the backing array without any
                            // character decoding or length limit. The array must be array-backed
                            // and big enough for offset + len.
                            this.setByteArray(ordinal, byteBuffer.byteBuffer().array(), byteBuffer.offset(), byteBuffer.len());
                        }
                        break;

                    case TIMESTAMP_NANOS:
                        {
                            TimestampNanos timestamp = record.nextTimestampNanos(indx);
                            // Timestamps that carry nanosecond precision are converted to
                            // java.sql.Timestamp and then stored as a double.
                            this.setTimestampAsDouble(ordinal, timestamp.toTimeStamp());
                        }
                        break;

                    case DECIMAL:
                        {
                            Decimal decimal = record.nextDecimal(indx);
                            this.setDecimal(ordinal, decimal.toBigDecimal());
                        }
                        break;

                    default:
                        throw new RuntimeException("Unsupported data type: " + columnDesc);
                }
            }
            ordinal++;
        }

        this.pushRecord(threadInfo);
    }

    /**
     * Serialize a Hadoop column value from a text input file into a native buffer.
     *
     * @param threadInfo Input reader thread object.
     * @param rawBytes Hadoop text row of data.
     * @param recordLength Record length in bytes for the rawBytes argument.
     * @throws IOException is thrown if an I/O error occurs.
     */
    public void serializeHadoopTextRecord(ThreadInfo threadInfo, byte[] rawBytes,
        int recordLength) throws IOException {

        int ordinal = 1;
        int pos = 0;
        int columnLength = 0;
        int startOfCol = 0;
        // The separator is compared against single bytes, so only single-byte separators split the
        // text correctly.
        char separator = this.metadataInfo.getFieldSeperatorChar();
        for (int i = 0; i < this.columnMetaInfo.length; i++) {
            columnLength = 0;
            // The scan stops at the separator or at the end of the record. For example, with the
            // bytes "12,,ab" and a comma separator, the columns are 12, null and ab.
            while (pos < recordLength && rawBytes[pos] != separator) {
                pos++;
                columnLength++;
            }

            // An empty field, including one past the end of a short record, is stored as null.
            if (columnLength == 0) {
                this.setNull(ordinal);
            } else {
                String sValue;
                switch (this.columnMetaInfo[i].getDataType()) {
                    case java.sql.Types.BIGINT:
                        // new String uses the platform charset. Parse errors from the number
                        // parsers are thrown unchanged.
                        sValue = new String(rawBytes, startOfCol, columnLength);
                        long lValue = Long.parseLong(sValue);
                        this.setLong(ordinal, lValue);
                        break;

                    case java.sql.Types.BOOLEAN:
                        sValue = new String(rawBytes, startOfCol, columnLength);
                        boolean zValue = Boolean.parseBoolean(sValue);
                        this.setBoolean(ordinal, zValue);
                        break;

                    case java.sql.Types.CHAR:
                        // Fall Through
                    case java.sql.Types.VARCHAR:
                        // Text bytes are copied as-is with no length limit against the column
                        // width.
                        this.setByteArray(ordinal, rawBytes, startOfCol, columnLength);
                        break;

                    case java.sql.Types.DECIMAL:
                        // Fall Through
                    case java.sql.Types.NUMERIC:
                        sValue = new String(rawBytes, startOfCol, columnLength);
                        java.math.BigDecimal bigDecimal = new java.math.BigDecimal(sValue);
                        this.setDecimal(ordinal, bigDecimal);
                        break;

                    case java.sql.Types.INTEGER:
                        sValue = new String(rawBytes, startOfCol, columnLength);
                        int iValue = Integer.parseInt(sValue);
                        this.setInt(ordinal, iValue);
                        break;

                    case java.sql.Types.REAL:
                        // Fall Through
                    case java.sql.Types.FLOAT:
                        sValue = new String(rawBytes, startOfCol, columnLength);
                        float fValue = Float.parseFloat(sValue);
                        this.setFloat(ordinal, fValue);
                        break;

                    case java.sql.Types.DOUBLE:
                        sValue = new String(rawBytes, startOfCol, columnLength);
                        double dValue = Double.parseDouble(sValue);
                        this.setDouble(ordinal, dValue);
                        break;

                    case java.sql.Types.SMALLINT:
                        sValue = new String(rawBytes, startOfCol, columnLength);
                        short shValue = Short.parseShort(sValue);
                        this.setShort(ordinal, shValue);
                        break;

                    case java.sql.Types.TINYINT: 
                        sValue = new String(rawBytes, startOfCol, columnLength);
                        byte yValue = Byte.parseByte(sValue);
                        this.setByte(ordinal, yValue);
                        break;

                    default:
                        throw new IOException("Unsupported data type " + 
                            this.columnMetaInfo[i].getDataType() +
                            " at ordinal " + ordinal +
                            " column " + this.columnMetaInfo[i].getName() + ".");
                }
            }

            // Skipping past the separator makes the next column start right after it.
            pos++;
            startOfCol = pos;
            ordinal++;
        }

        this.pushRecord( threadInfo);
    }

    /**
     * Serialize a column value from a Spark Row into a native buffer.
     *
     * @param threadInfo Input reader thread object.
     * @param row Spark Row object.
     * @throws IOException is thrown if an I/O error occurs.
     * @return The number of nanoseconds it took to serializeSparkRow a row of data.
     */
    public long serializeSparkRow(ThreadInfo threadInfo, org.apache.spark.sql.Row row) throws IOException {

        long start = System.nanoTime();
        long total = 0;
        int ordinal = 1;
        StructType rowSchema = row.schema();

        // When there is no schema, no record is pushed and the method returns 0.
        if (rowSchema == null) {
            // Without a schema nothing is serialized.
            return total;
        }

        StructField[] fields = rowSchema.fields();
        for (int indx = 0; indx < fields.length; indx++) {
            if (row.isNullAt(indx)) {
                this.setNull( ordinal);
            } else {
                DataType fieldDataType = fields[indx].dataType();
                if (fieldDataType == DataTypes.DoubleType) {
                    this.setDouble( ordinal, row.getDouble(indx));
                } else if (fieldDataType == DataTypes.LongType) {
                    this.setLong( ordinal, row.getLong(indx));
                } else if (fieldDataType == DataTypes.IntegerType) {
                    this.setInt( ordinal, row.getInt(indx));
                } else if (fieldDataType == DataTypes.StringType) {
                    this.setStringCheckingForTimeType( ordinal, row.getString(indx));
                } else if (fieldDataType == DataTypes.FloatType) {
                    this.setFloat( ordinal, row.getFloat(indx));
                } else if (fieldDataType == DataTypes.ByteType) {
                    this.setByte( ordinal, row.getByte(indx));
                } else if (fieldDataType == DataTypes.ShortType) {
                    this.setShort( ordinal, row.getShort(indx));
                } else if (fieldDataType instanceof DecimalType) {
                    this.setDecimal( ordinal, row.getDecimal(indx));
                } else if (fieldDataType == DataTypes.DateType) {
                    this.setDateAsDouble( ordinal, row.getDate(indx));
                } else if (fieldDataType == DataTypes.TimestampType) {
                    Timestamp timestamp = (Timestamp) row.getAs(indx);
                    this.setTimestampAsDouble( ordinal, timestamp);
                } else if (fieldDataType == DataTypes.BinaryType) {
                    throw new IOException("Invalid or unsupported data type: " + fieldDataType.typeName() + " on ordinal " + indx + ".");
                } else if (fieldDataType == DataTypes.BooleanType) {
                    throw new IOException("Invalid or unsupported data type: " + fieldDataType.typeName() + " on ordinal " + indx + ".");
                } else if (fieldDataType == DataTypes.NullType) {
                    throw new IOException("Invalid or unsupported data type: " + fieldDataType.typeName() + " on ordinal " + indx + ".");
                } else {
                    throw new IOException("Invalid or unsupported data type: " + fieldDataType.typeName() + " on ordinal " + indx + ".");
                }
            }

            ordinal++;
        }

        // The reported time covers only the column conversion and not pushRecord, which may flush.
        total = (System.nanoTime() - start);

        this.pushRecord( threadInfo);

        return total;
    }

    /**
     * Serialize a Spark row into a native buffer, using the column data types
     * from the native metadata.
     *
     * @param threadInfo Input reader thread object.
     * @param row Spark Row object.
     * @throws IOException is thrown if an I/O error occurs.
     */
    public void serializeSparkRowUsingHDMDDataTypes(ThreadInfo threadInfo, org.apache.spark.sql.Row row)
        throws IOException {

        int ordinal = 1;
        StructType structType = row.schema();
        StructField[] fields = structType.fields();
        // The loop is driven by the column metadata count, so the row must have at least that many
        // fields, or fields[indx] throws.
        for (int indx = 0; indx < this.columnMetaInfo.length; indx++) {
            StructField field = fields[indx];
            if (row.isNullAt(indx)) {
                this.setNull(ordinal);
            } else {
                DataType fieldDataType = field.dataType();
                switch (this.columnMetaInfo[indx].getDataType()) {
                    case java.sql.Types.BIGINT:
                        this.setLong(ordinal, row.getLong(indx));
                        break;

                    case java.sql.Types.TINYINT:
                        this.setByte(ordinal, row.getByte(indx));
                        break;

                    case java.sql.Types.CHAR:
                        // Fall Through
                    case java.sql.Types.VARCHAR:
                        this.setString(ordinal, row.getString(indx));
                        break;

                    case java.sql.Types.DATE:
                        this.setDateAsDouble(ordinal, row.getDate(indx));
                        break;

                    case java.sql.Types.DECIMAL:
                        // Fall Through
                    case java.sql.Types.NUMERIC:
                        this.setDecimal(ordinal, row.getDecimal(indx));
                        break;

                    case java.sql.Types.INTEGER:
                        this.setInt(ordinal, row.getInt(indx));
                        break;

                    case java.sql.Types.REAL:
                        // Fall Through
                    case java.sql.Types.FLOAT:
                        this.setFloat(ordinal, row.getFloat(indx));
                        break;

                    case java.sql.Types.DOUBLE:
                        // A Spark float field in a column declared DOUBLE is read with getFloat,
                        // because getDouble would fail to cast it. setFloat then widens it if the
                        // column type is DOUBLE.
                        if (fieldDataType == DataTypes.FloatType) {
                            this.setFloat(ordinal, row.getFloat(indx));
                        } else {
                            this.setDouble(ordinal, row.getDouble(indx));
                        }
                        break;

                    case java.sql.Types.SMALLINT:
                        this.setShort(ordinal, row.getShort(indx));
                        break;

                    case java.sql.Types.TIME:
                        // Fall Through
                    case java.sql.Types.TIMESTAMP:
                        // The value is cast directly, so the Spark field must hold a
                        // java.sql.Timestamp.
                        Timestamp timestamp = (Timestamp) row.getAs(indx);
                        this.setTimestampAsDouble(ordinal, timestamp);
                        break;

                    default:
                        throw new IOException("Invalid or unsupported data type: " + fieldDataType.typeName() +
                            " at ordinal " + (indx + 1));
                }
            }

            ordinal++;
        }

        this.pushRecord( threadInfo);
    }

    /**
     * Serialize a column value from a Spark Row into a native buffer.
     *
     * @param threadInfo Input reader thread object.
     * @param row Spark Row object.
     * @throws IOException is thrown if an I/O error occurs.
     * @return The number of nanoseconds it took to serializeSparkRowUsingColumnsAsObjectArray a row of data.
     */
    public long serializeSparkRowUsingColumnsAsObjectArray(ThreadInfo threadInfo, org.apache.spark.sql.Row row) throws IOException {
        long start = System.nanoTime();
        long total = 0;
        // The cast requires the row to be a GenericRowWithSchema. Any other Row implementation
        // throws ClassCastException.
        GenericRowWithSchema genericRow = (GenericRowWithSchema) row;
        Object[] rowColumnsAsObject = genericRow.values();
        int ordinal = 1;
        for (int indx = 0; indx < rowColumnsAsObject.length; indx++) {
            if (rowColumnsAsObject[indx] == null) {
                this.setNull(ordinal);
            } else {
                // The Java class of each value picks the setter, so no schema or metadata types
                // are consulted apart from the TIME and DOUBLE checks inside the setters.
                if (rowColumnsAsObject[indx] instanceof String) {
                    this.setStringCheckingForTimeType(ordinal, (String) rowColumnsAsObject[indx]);
                } else if (rowColumnsAsObject[indx] instanceof java.sql.Date) {
                    this.setDateAsDouble(ordinal, (java.sql.Date) rowColumnsAsObject[indx]);
                } else if (rowColumnsAsObject[indx] instanceof java.sql.Timestamp) {
                    this.setTimestampAsDouble(ordinal, (java.sql.Timestamp) rowColumnsAsObject[indx]);
                } else if (rowColumnsAsObject[indx] instanceof Double) {
                    this.setDouble(ordinal, (double) rowColumnsAsObject[indx]);
                } else if (rowColumnsAsObject[indx] instanceof Float) {
                    this.setFloat(ordinal, (float) rowColumnsAsObject[indx]);
                } else if (rowColumnsAsObject[indx] instanceof Byte) {
                    this.setByte(ordinal, (byte) rowColumnsAsObject[indx]);
                } else if (rowColumnsAsObject[indx] instanceof Integer) {
                    this.setInt(ordinal, (int) rowColumnsAsObject[indx]);
                } else if (rowColumnsAsObject[indx] instanceof Long) {
                    this.setLong(ordinal, (long) rowColumnsAsObject[indx]);
                } else if (rowColumnsAsObject[indx] instanceof Short) {
                    this.setShort(ordinal, (short) rowColumnsAsObject[indx]);
                } else if (rowColumnsAsObject[indx] instanceof BigDecimal) {
                    this.setDecimal(ordinal, (BigDecimal) rowColumnsAsObject[indx]);
                } else {
                    throw new IOException("Invalid or unsupported data type: " +
                        rowColumnsAsObject[indx].getClass().getName() + " on ordinal " + indx + ".");
                }
            }

            ordinal++;
        }

        total = (System.nanoTime() - start);

        this.pushRecord( threadInfo);

        return total;
    }

    /**
     * Helper method that appends a block of already serialized records to
     * the active buffer.
     *
     * @param threadInfo Input reader thread object.
     * @param bytes Array of bytes containing the serialized records.
     * @param offset Offset position in the bytes byte array to read from.
     * @param length Number of bytes to push.
     * @param rowArraySize The number of records in the bytes byte array.
     * @throws IOException is thrown if an I/O error occurs.
     */
    public final void serializeByteArrayRecords(ThreadInfo threadInfo, byte[] bytes,
        int offset, int length, int rowArraySize) throws IOException {

        // An empty or negative-length block is ignored, so neither the buffer nor the row count
        // changes.
        if ( length <=  0)
            return;
        this.nativeBuffer.setRecordFormat((short) 0);
        this.nativeBuffer.append( bytes, offset, length);
        // We use rowArraySize and not 1 because this can include certain number of rows
        // that will reflect the rowArraySize field in the nativeBuffer object.
        this.recordPositionInBuffer += rowArraySize;

        if (this.recordPositionInBuffer >= taskContext.getFetchSize()) {
            if (this.taskContext.isFailed()) {
                throw new IOException("Task context is signaling a failure during execution.");
            }
            try {
                this.flushBuffer(threadInfo);
                // The buffer is replaced here with an empty one for the next block, and it must
                // have format 0 again because blocks are appended as-is.
                this.nativeBuffer = this.epNativeInterface.getInputEmptyBuffer(taskContext);
                this.nativeBuffer.setRecordFormat((short) 0);
            } catch(IOException ioe) {
                threadInfo.setException(ioe);
                threadInfo.setStatus(ThreadInfo.STOPPED);
            }
        }
    }

    /**
     * Helper method that increments the number of records in the buffer by one
     * and hands the buffer to the embedded process if the buffer row record
     * count is at its limit.
     *
     * @param threadInfo Input reader thread object.
     * @throws IOException is thrown if an I/O error occurs.
     */
    private final void pushRecord(ThreadInfo threadInfo) throws IOException {

        // The position moves on only after all columns of the row have been written at the old
        // position. Incrementing it earlier would scatter the row across two record slots.
        this.recordPositionInBuffer++;
        // Record format 10 marks the buffer as filled row by row through the setters.
        // serializeByteArrayRecords uses 0 for buffers filled with pre-serialized blocks.
        this.nativeBuffer.setRecordFormat((short) 10);

        // A buffer is full once it holds fetch-size records. It is then handed to the embedded
        // process and replaced with an empty one.
        if (this.recordPositionInBuffer >= this.taskContext.getFetchSize()) {
            // A failed task is checked before flushing, so no more buffers are handed over once a
            // failure has been signalled.
            if (this.taskContext.isFailed()) {
                throw new IOException("Task context is signaling a failure during execution.");
            }
            try {
                // flushBuffer resets the position to 0, so the next row starts at the beginning of
                // the new buffer.
                this.flushBuffer(threadInfo);
                this.nativeBuffer = this.epNativeInterface.getInputEmptyBuffer(taskContext);
                // A freshly fetched buffer has its format set again because the format is a
                // property of each buffer object, not of this serializer.
                this.nativeBuffer.setRecordFormat((short) 10);
            } catch(IOException ioe) {
                threadInfo.setException(ioe);
                threadInfo.setStatus(ThreadInfo.STOPPED);
            }
        }
    }

    /**
     * Push the filled buffer onto EP FrontEnd.
     *
     * @param threadInfo Input reader thread object.
     * @throws IOException is thrown if an I/O error occurs.
     */
    private void flushBuffer(ThreadInfo threadInfo) throws IOException {

        // The statistics are added before the position is reset to 0 below, because they count
        // this buffer's records.
        threadInfo.inputRecords += this.recordPositionInBuffer;
        threadInfo.inputBytesCount += this.nativeBuffer.getLength();
        threadInfo.blocksCount += 1;
        // The row count and record length are stamped on the buffer just before hand-off, so the
        // receiver can walk the fixed-size records.
        this.nativeBuffer.setRowArraySize( this.recordPositionInBuffer);
        this.nativeBuffer.setNativeRecordLength( this.nativeRecordLength);
        this.epNativeInterface.putInputFilledBuffer(this.taskContext, this.nativeBuffer);
        // After hand-off the position restarts at 0 for the next buffer.
        this.recordPositionInBuffer = 0;
    }

    /**
     * Serialization close and flush operations.
     *
     * @param threadInfo Input reader thread object.
     * @throws IOException is thrown if an I/O error occurs.
     */
    public void close(ThreadInfo threadInfo) throws IOException {

        // Flush the current buffer if it's not empty and no errors have occurred.
        if (!(threadInfo.isStopped()) && !(this.taskContext.isFailed()) && this.recordPositionInBuffer > 0) {
            this.flushBuffer( threadInfo);
        }

        // Set the final status for this thread.
        if (this.taskContext.isFailed()) {
            threadInfo.setStatus(ThreadInfo.FAILED);
        } else {
            threadInfo.setStatus(ThreadInfo.SUCCEEDED);
        }
    }

    /**
     * Set a HDMD Date value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Date value to be set in the buffer.
     */
    public void setDate(int ordinal, java.sql.Date value) {
        if (isNull( ordinal, value) || !isDateInSASRange(ordinal, value.getTime()))
            return;

        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setDate( offset, value);
        setIndicator( ordinal, 4);
    }

    /**
     * Set a HDMD Date value, encoded as a double, into the next available row column
     * in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Date value to be set in the buffer.
     */
    public void setDateAsDouble(int ordinal, java.sql.Date value) {
        if (isNull( ordinal, value) || !isDateInSASRange(ordinal, value.getTime()))
            return;

        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setDateAsDouble( offset, value);
        this.setIndicator( ordinal, 8);
    }

    /**
     * Set a HDMD DateTime value, encoded as a double, into the next available row column
     * in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Date value to be set in the buffer.
     */
    public void setDateTimeAsDouble(int ordinal, java.sql.Date value) {
        if (isNull( ordinal, value) || !isDateInSASRange(ordinal, value.getTime()))
            return;

        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setDateTimeAsDouble( offset, value);
        this.setIndicator( ordinal, 8);
    }


    /**
     * Set a HDMD Time value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Time value to be set in the buffer.
     */
    public void setTime(int ordinal, java.sql.Time value) {
        // The offset is computed before the null check here. This is harmless because isNull
        // writes only the indicator.
        long offset = getColumnOffset( ordinal);
        if (isNull( ordinal, value))
            return;

        this.nativeBuffer.setTime( offset, value);
        this.setIndicator( ordinal, 3);
    }

    /**
     * Set a HDMD Time value, encoded as a double, into the next available row column
     * in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Time value to be set in the buffer.
     */
    public void setTimeAsDouble(int ordinal, java.sql.Time value) {
        if (isNull( ordinal, value))
            return;

        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setTimeAsDouble( offset, value.getTime());
        this.setIndicator( ordinal, 8);
    }

    /**
     * Set a HDMD Time value, encoded as a double, into the next available row column
     * in the buffer. This API is used for time values that arrive as Strings; the
     * string is parsed into a double and then set in the buffer as a double.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual Time value to be set in the buffer as String.
     */
    public void setStringTimeAsDouble(int ordinal, String value) throws IOException {
        if (isNull( ordinal, value))
            return;

        // Both ':' and '.' act as separators, so "hh:mm:ss" gives 3 parts and "hh:mm:ss.f" gives 4
        // parts. Any other count is rejected. A part that is not a number makes Integer.parseInt
        // throw NumberFormatException.
        String[] timeSplit = value.split("[:.]");
        if (timeSplit.length < 3 || timeSplit.length > 4)
            throw new IOException("Invalid TIME format [" + value + "] at column ordinal " + ordinal + ".");

        int mil = 0;
        int hrs = Integer.parseInt(timeSplit[0].trim());
        int min = Integer.parseInt(timeSplit[1].trim());
        int sec = Integer.parseInt(timeSplit[2].trim());
        if (timeSplit.length == 4)
            mil = Integer.parseInt(timeSplit[3].trim());

        // The time is converted to seconds since midnight. For example, "10:30:15.5" gives 10*3600
        // + 30*60 + 15 = 37815 seconds, plus 0.5 seconds from the fourth field, which is read
        // as a decimal fraction of a second.
        double time = ((((double) hrs) * 60) + ((double) min)) * 60;
        time += (double) sec;
        time += (timeSplit.length == 4) ? ((double) mil) / Math.pow(10, timeSplit[3].trim().length()) : 0.0;

        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setDouble( offset, time);
        this.setIndicator( ordinal, 8);
    }

    /**
     * Set a HDMD DateTime value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD DateTime value to be set in the buffer.
     */
    public void setTimestamp(int ordinal, java.sql.Timestamp value) {
        if (isNull( ordinal, value) || !isDateInSASRange(ordinal, value.getTime()))
            return;

        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setTimestamp( offset, value);
        this.setIndicator( ordinal, 11);
    }

    /**
     * Set a HDMD DateTime value, encoded as a double, into the next available row column
     * in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD DateTime value to be set in the buffer.
     */
    public void setTimestampAsDouble(int ordinal, java.sql.Timestamp value) {
        if (isNull( ordinal, value) || !isDateInSASRange(ordinal, value.getTime()))
            return;

        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setTimestampAsDouble( offset, value);
        this.setIndicator( ordinal, 8);
    }

    /**
     * Set a HDMD Decimal value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Decimal value to be set in the buffer.
     */
    public void setDecimal(int ordinal, BigDecimal value) throws IOException {
        if (isNull( ordinal, value))
            return;

        // Columns typed DOUBLE are written as doubles.
        if (this.columnMetaInfo[ordinal - 1].getType().equalsIgnoreCase("DOUBLE")) {
            this.setDouble( ordinal, value.doubleValue()); 
            return;
        } 

        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setDecimal( offset, value);
        this.setIndicator( ordinal, 16);
    }

    /**
     * Set a HDMD Boolean value into the next available row column in the buffer.
     * The boolean value takes a single byte.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Boolean value to be set in the buffer.
     */
    public void setBoolean(int ordinal, boolean value) {
        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setBoolean( offset, value);
        this.setIndicator( ordinal, 1);
    }

    /**
     * Set a HDMD Byte value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Byte value to be set in the buffer.
     */
    public void setByte(int ordinal, byte value) {
        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setByte( offset, value);
        this.setIndicator( ordinal, 1);
    }

    /**
     * Set a HDMD Char value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Char value to be set in the buffer.
     */
    public void setChar(int ordinal, char value) {
        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setChar( offset, value);
        this.setIndicator( ordinal, 2);
    }

    /**
     * Set a HDMD Character value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Character value to be set in the buffer.
     */
    public void setChar(int ordinal, Character value) {
        long offset = getColumnOffset( ordinal);
        if (isNull( ordinal, value))
            return;

        this.nativeBuffer.setChar( offset, value);
        this.setIndicator( ordinal, 2);
    }

    /**
     * Set a HDMD Short value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Short value to be set in the buffer.
     */
    public void setShort(int ordinal, short value) {
        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setShort( offset, value);
        this.setIndicator( ordinal, 2);
    }

    /**
     * Set a HDMD Integer value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Integer value to be set in the buffer.
     */
    public void setInt(int ordinal, int value) {
        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setInt( offset, value);
        this.setIndicator( ordinal, 4);
    }

    /**
     * Set a HDMD Float value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Float value to be set in the buffer.
     */
    public void setFloat(int ordinal, float value) {
        // Columns typed DOUBLE are written as doubles.
        if (this.columnMetaInfo[ordinal - 1].getType().equalsIgnoreCase("DOUBLE")) {
            this.setDouble( ordinal, value);
            return;
        } 

        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setFloat( offset, value);
        this.setIndicator( ordinal, 4);
    }

    /**
     * Set a HDMD Long Long value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Long Long value to be set in the buffer.
     */
    public void setLong(int ordinal, long value) {
        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setLong( offset, value);
        this.setIndicator( ordinal, 8);
    }

    /**
     * Set a HDMD Double value into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Double value to be set in the buffer.
     */
    public void setDouble(int ordinal, double value) {
        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setDouble( offset, value);
        this.setIndicator( ordinal, 8);
    }

    /**
     * Set a HDMD Number column into the next available row column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual HDMD Number Type value to be set in the buffer.
     */
    public void setNumber(int ordinal, Number value) {
        if (isNull( ordinal, value))
            return;

        // A Number subclass that is not listed here, such as BigDecimal, leaves the column and its
        // indicator untouched.
        if (value instanceof Byte)
            setByte( ordinal, value.byteValue());
        else if (value instanceof Short)
            setShort( ordinal, value.shortValue());
        else if (value instanceof Integer)
            setInt( ordinal, value.intValue());
        else if (value instanceof Float)
            setFloat( ordinal, value.floatValue());
        else if (value instanceof Long)
            setLong( ordinal, value.longValue());
        else if (value instanceof Double)
            setDouble( ordinal, value.doubleValue());
    }

    /**
     * Conditional helper method, that determines whether or not the string being processed
     * is of time datatype or some other datatype. If it is time datatype then it calls the
     * setStringTimeAsDouble(-) API to set the string value by parsing it into double.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual string value to be set in the buffer if it is not of time datatype.
     */
    public void setStringCheckingForTimeType(int ordinal, String value) throws IOException {

        int columnType = this.columnMetaInfo[ordinal - 1].getDataType();
        // Time values may arrive as Strings. When the column is of time
        // data type, the string is parsed and stored as a double.
        if (columnType != java.sql.Types.TIME) {
            setString(ordinal, value);
        } else {
            setStringTimeAsDouble( ordinal, value);
        }
    }

    /**
     * Set the String value at the column ordinal position in the buffer,
     * the subsequent set operations on buffer will be based on the next
     * available row column position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Actual String value.
     */
    public void setString(int ordinal, String value) {
        byte[] bytes = null;

        if (isNull( ordinal, value))
            return;

        long offset = getColumnOffset( ordinal);
        // The byte limit is the larger of the character length and the byte length from the
        // metadata.
        int maxByteLength = Math.max(this.columnMetaInfo[ordinal - 1].getCharLength(),
            this.columnMetaInfo[ordinal - 1].getByteLength());

        // Only create the Charset instance if the default does not match.
        if (!DEFAULT_CHARSET_NAME.equals("UTF-8"))
            bytes = value.getBytes(Charset.forName("UTF-8"));
        else
            bytes = value.getBytes();

        // A value longer than the limit is cut to the limit in bytes, and this can split a
        // multi-byte UTF-8 character. Each cut is counted once in the task context.
        if (bytes.length <= maxByteLength) {
            maxByteLength = bytes.length;
        } else {
            // The value is truncated to the maximum column length; count the
            // truncated string values.
            this.taskContext.incrementTruncationCount(1);
        }

        this.nativeBuffer.setByteArray( offset, bytes, 0, maxByteLength);
        // For strings, the indicator holds the number of bytes actually written instead of a fixed
        // type width.
        this.setIndicator( ordinal, maxByteLength);
    }

    /**
     * Set an array of byte values into the next available row
     * column in the buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Array of byte values.
     */
    public void setByteArray(int ordinal, byte[] value) {
        setByteArray( ordinal, value, 0, value.length);
    }

    /**
     * Set an array of byte values into the next available row
     * column in the buffer at the srcOffset position. The srcOffset
     * argument more or less defines how many bytes to skip from the
     * beginning of the value byte array.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Array of byte values.
     * @param srcOffset Offset position bytes in the value argument.
     * @param length Number of bytes from the value bytes to set.
     */
    public void setByteArray(int ordinal, byte[] value, int srcOffset, int length) {
        if (isNull( ordinal, value))
            return;

        long offset = getColumnOffset( ordinal);
        this.nativeBuffer.setByteArray( offset, value, srcOffset, length);
        // The indicator records the byte length that was copied. Unlike setString, this path does
        // no truncation against the column width.
        this.setIndicator( ordinal, length);
    }

    /**
     * Helper method that sets the indicator to the NULL value (-1).
     *
     * @param ordinal Column ordinal position in metadata.
     */
    public void setNull(int ordinal) {
        this.setIndicator( ordinal, -1);
    }

    /**
     * Conditional helper method that sets the default indicator for the NULL
     * SQL type, if the value is of 'null' object type.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param object HDMD object.
     */
    private boolean isNull(int ordinal, Object object) {
        if (object == null) {
            this.setIndicator( ordinal, -1);
            return true;
        }

        return false;
    }

    /**
     * Conditional helper method that sets the default indicator for the NULL
     * SQL type, if the date value is not within the sas acceptable date range.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param millis HDMD date value in millis.
     */
    private boolean isDateInSASRange(int ordinal, long millis) {
        // A new Calendar is created on each call, so this check adds an allocation for every date
        // value.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        int year = cal.get(Calendar.YEAR);

        // Only set the date if it is not(!) below sas acceptable year limit.
        if (year < 1582) {
            this.setIndicator( ordinal, -1);
            return false;
        }

        return true;
    }

    /**
     * Get a HDMD Date value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return java.sql.Date HDMD Date value.
     */
    public java.sql.Date getDate(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getDate( offset);
    }

    /**
     * Get a HDMD Date or DateTime value, encoded as a double, from the buffer
     * at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return java.sql.Date HDMD Date value.
     */
    public java.sql.Date getDateFromDouble(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getDateFromDouble(offset);
    }

    /**
     * Get a HDMD Date or DateTime value, as a double, from the buffer at
     * the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Double representation of a HDMD Date value.
     */
    public Double getDateAsDouble(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getDouble( offset);
    }

    /**
     * Get a Time value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return java.sql.Time HDMD Time value.
     */
    public java.sql.Time getTKTSTime(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getTime( offset);
    }

    /**
     * Get a Time value, encoded as a double, from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return java.sql.Time HDMD Time value.
     */
    public java.sql.Time getTimeFromDouble(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getTimeFromDouble(offset);
    }

    /**
     * Get a Double value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Double HDMD Time value.
     */
    public Double getTimeAsDouble(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getDouble( offset);
    }

    /**
     * Get a Double value from the buffer at the column ordinal position and return in String.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Double HDMD Time value.
     */
    public String getTimeFromDoubleAsString(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getTimeFromDoubleAString(offset);
    }

    /**
     * Get a DateTime value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return java.sql.Timestamp HDMD Timestamp value.
     */
    public java.sql.Timestamp getTimestamp(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getTimestamp( offset);
    }

    /**
     * Get a DateTime value, encoded as a double, from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return java.sql.Timestamp HDMD Timestamp value.
     */
    public java.sql.Timestamp getTimestampFromDouble(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getTimestampFromDouble(offset);
    }

    /**
     * Get a Double value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Double HDMD DateTime value.
     */
    public Double getTimestampAsDouble(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getDouble( offset);
    }

    /**
     * Get a Decimal value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java Decimal value.
     */
    public BigDecimal getDecimal(int ordinal) {
        int dataLength = getDataLength(ordinal);
        if (dataLength == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getDecimal( offset, dataLength);
    }

    /**
     * Get a Boolean value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java Boolean value.
     */
    public Boolean getBoolean(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        // True only when the stored byte is 1. Any other byte reads as false.
        return this.nativeBuffer.getByte( offset) == 1;
    }

    /**
     * Get a Byte value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java Byte value.
     */
    public Byte getByte(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getByte( offset);
    }

    /**
     * Get a Char value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java Char value.
     */
    public Character getChar(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getChar( offset);
    }

    /**
     * Get a Short value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java Short value.
     */
    public Short getShort(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getShort( offset);
    }

    /**
     * Get a Integer value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java Integer value.
     */
    public Integer getInt(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getInt( offset);
    }

    /**
     * Get a Float value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java Float value.
     */
    public Float getFloat(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getFloat( offset);
    }

    /**
     * Get a Long value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java Long value.
     */
    public Long getLong(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getLong( offset);
    }

    /**
     * Get a Double value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java Double value.
     */
    public Double getDouble(int ordinal) {
        if (getDataLength(ordinal) == -1)
            return null;

        long offset = getColumnOffset( ordinal);
        return this.nativeBuffer.getDouble( offset);
    }

    /**
     * Get the String value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java String value.
     */
    public String getString(int ordinal) {
        long offset = getColumnOffset( ordinal);

        int dataLength = getDataLength(ordinal);
        if (dataLength == -1)
            return null;

        byte[] bytes = new byte[dataLength];
        // Exactly the number of bytes in the indicator is read, and no trimming is done.
        this.nativeBuffer.get( offset, bytes, 0, bytes.length);
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Get the String value from the buffer at the column ordinal position, trimmed
     * by the native buffer.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return Java String value.
     */
    public String getStringTrimmed(int ordinal) {
        long offset = getColumnOffset( ordinal);

        int dataLength = getDataLength( ordinal);
        if (dataLength == -1)
            return null;

        byte[] bytes = this.nativeBuffer.getTrimmed( offset, dataLength);
        return new String( bytes, Charset.forName("UTF-8"));
    }

    /**
     * Get an array of bytes value from the buffer at the column ordinal position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param length Byte array length argument.
     * @return Java byte[] value.
     */
    public byte[] getByteArray(int ordinal, int length) {
        byte[] value = new byte[length];
        getByteArray( ordinal, value, 0, value.length);
        return value;
    }

    /**
     * Copies value.length bytes from the buffer at the column ordinal position
     * into value, starting at index 0. The srcOffset and length arguments are
     * not used.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value Array of byte values.
     * @param srcOffset Offset position bytes in the value argument.
     * @param length Number of bytes from the value bytes to set.
     */
    public void getByteArray(int ordinal, byte[] value, int srcOffset, int length) {
        long offset = getColumnOffset( ordinal);

        // The copy always fills all of value starting at index 0, whatever srcOffset and length
        // are.
        this.nativeBuffer.get( offset, value, 0, value.length);
    }

    /**
     * Helper method that returns the next column position offset in bytes
     * for the current buffer and current native metadata record contents.
     *
     * @param ordinal Column ordinal position in metadata.
     * @return The column offset position in bytes.
     */
    private long getColumnOffset(int ordinal) {
        // Every record in the buffer occupies exactly nativeRecordLength bytes, so a column's byte
        // position is the record slot times that length plus the column's offset from metadata.
        // For example, with a record length of 40, record position 3 and a column offset of 12,
        // the column starts at byte 132. The result only points at the right slot while
        // recordPositionInBuffer still names the row being built, so it must not change until all
        // of that row's columns are set.
        long offset = this.nativeRecordLength * this.recordPositionInBuffer;
        offset += this.columnMetaInfo[ordinal - 1].getOffset();
        return offset;
    }

    /**
     * Helper method that detects the indicator length in bytes for the
     * column ordinal value and reads that the data length from the current
     * buffer position.
     *
     * @return int Column data length in bytes.
     */
    private int getDataLength(int ordinal) {
        int dataLen = 0;
        // Reads use the current recordPositionInBuffer, so the getters return values from
        // whichever record slot the position currently points at.
        long recOffsetInBuffer = this.nativeRecordLength * this.recordPositionInBuffer;
        long indOffset = recOffsetInBuffer + this.columnMetaInfo[ordinal - 1].getIndOffset();
        int indLength = this.columnMetaInfo[ordinal - 1].getIndLength();
        // The width is read back the same way it was written. Any width other than 1, 2 or 4,
        // including 8 and 16, is reported as -1, so the getters treat such a column as null.
        switch(indLength) {
            case 1:
                dataLen = this.nativeBuffer.getByte( indOffset);
                break;

            case 2:
                dataLen = this.nativeBuffer.getShort( indOffset);
                break;

            case 4:
                dataLen = this.nativeBuffer.getInt( indOffset);
                break;

            default:
                dataLen = -1;
                break;
        }
        return dataLen;
    }

    /**
     * Helper method that indicates the data length and type to be
     * written in the respective buffer column position.
     *
     * @param ordinal Column ordinal position in metadata.
     * @param value The data length of data type.
     */
    private void setIndicator(int ordinal, int value) {
        // Ordinals start at 1; the column metadata array starts at 0.
        ordinal -= 1;
        long indOffset = this.columnMetaInfo[ordinal].getIndOffset();
        // An indicator offset of -1 means the column has no indicator. In that case nothing is
        // written, and a null value then leaves no mark in the buffer.
        if (indOffset == -1) {
            return;
        }

        int indLength = this.columnMetaInfo[ordinal].getIndLength();
        // The indicator sits in the same record slot as its column data, so it uses the same
        // record base as getColumnOffset. For example, with a record length of 40, record position
        // 2 and an indicator offset of 36, the indicator is written at byte 116.
        long recOffsetInBuffer = this.nativeRecordLength * this.recordPositionInBuffer;
        long indOffsetInBuffer = recOffsetInBuffer + indOffset;
        // The indicator width comes from the metadata, and the length or -1 marker is narrowed to
        // that width. A one-byte indicator can only hold lengths up to 127 before the cast wraps
        // the value. Any width other than 1, 2, 4, 8 or 16 is silently skipped.
        switch(indLength) {
            case 1:
                this.nativeBuffer.setByte( indOffsetInBuffer, (byte) value);
                break;

            case 2:
                this.nativeBuffer.setShort( indOffsetInBuffer, (short) value);
                break;

            case 4:
                this.nativeBuffer.setInt( indOffsetInBuffer, value);
                break;

            case 8:
                this.nativeBuffer.setLong( indOffsetInBuffer, value);
                break;

            case 16:
                this.nativeBuffer.setLongLong( indOffsetInBuffer, value);
                break;
        }
    }
}

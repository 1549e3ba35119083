package com.ralnoro.hadoop.ep.record;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfoHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.datatype.Date;
import com.ralnoro.hadoop.ep.datatype.Time;
import com.ralnoro.hadoop.ep.datatype.TimeRepresentation;
import com.ralnoro.hadoop.ep.datatype.Timestamp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.hadoop.conf.Configuration;

/**
 * This record container is an essential protocol specification for RecordReaders and MapReduceMappers within the Hadoop environment.
 * <p>
 * The producer is expected to abide by the rules of the current SAS/EP implementation.
 * 
 */
public class RecordSelfContained {
	private MetadataInfo metadataInfo;
	private int bufferLength;
	private LinkedList<Object> _RECORD_DATA;
	private LinkedList<byte[]> _RECORD_DATA_PACKED_BYTES;
	/**
	 * metadata for the columns whose data is maintained in this record
	 */
	protected ColumnMetadataInfo[] _COLUMN_METADATA_INFO_ARRAY;

	// Constructors
	public RecordSelfContained(Configuration config, String metadataFile) {
		prepare(config, metadataFile);
	}

	// ////////////////////////////////////////////
	//
	// Data Setter Methods
	//
	// ////////////////////////////////////////////
	public synchronized void clearRecord() {
		for (int x = 0; x < _RECORD_DATA.size(); x++) {
			_RECORD_DATA_PACKED_BYTES.set(x, null);
			_RECORD_DATA.set(x, null);
		}
	}

	public synchronized void set(int index, Object value) throws RecordContainerException {
		setObject(index, value);
	}

	/**
	 * <p>
	 * The BigDecimal is converted to a double if the precision or scale of the
	 * value is greater than the precision or scale defined in the parameter
	 * meta data.
	 * </p>
	 * 
	 * @see PreparedStatement#setBigDecimal(int, java.math.BigDecimal)
	 */
	public synchronized void setBigDecimal(int index, BigDecimal value) throws RecordContainerException {
		validateParameterIndex(index);
		// A null value is stored as null with the NUMERIC type.
		if (value == null) {
			setNull(index, Types.NUMERIC);
			return;
		}
		int valuePrecision = value.precision();
		int valueScale = value.scale();
		long paramPrecision = _COLUMN_METADATA_INFO_ARRAY[index - 1].getByteLength();
		// The column's byte length serves as the allowed precision here.
		int paramScale = _COLUMN_METADATA_INFO_ARRAY[index - 1].getDecimalDigits();
		// A value wider than the column, for example 123.456 against scale 2, is stored as a
		// double instead of being rounded, and the column type check switches to DOUBLE.
		if (valuePrecision > paramPrecision || valueScale > paramScale) {
			double dValue = value.doubleValue();
			validateParameterDataType(index, Types.DOUBLE);
			setValue(index - 1, dValue);
		} else {
			validateParameterDataType(index, Types.NUMERIC);
			setValue(index - 1, value);
		}
	}

	/**
	 * Support for setting boolean types.
	 * 
	 * @see PreparedStatement#setBoolean(int, boolean)
	 */
	public synchronized void setBoolean(int index, boolean isTrue) throws RecordContainerException {
		validateParameterIndex(index);
		validateParameterDataType(index, Types.BIT);
		if (isTrue) {
			// Booleans are stored as the byte 1 or 0.
			setValue(index - 1, new Byte((byte) 1));
		} else {
			setValue(index - 1, new Byte((byte) 0));
		}
	}

	/**
	 * @see PreparedStatement#setByte(int, byte)
	 */
	public synchronized void setByte(int index, byte value) throws RecordContainerException {
		validateParameterIndex(index);
		validateParameterDataType(index, Types.TINYINT);
		setValue(index - 1, new Byte(value));
	}

	/**
	 * Character columns receive the bytes as a string; all other columns
	 * receive the raw bytes.
	 * 
	 * @see PreparedStatement#setBytes(int, byte[])
	 */
	public synchronized void setBytes(int index, byte[] littleBytes) throws RecordContainerException {
		int type = _COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType();
		if (type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR) {
			// Character columns are routed through setString, which does its own index check. The
			// bytes are decoded with the platform default charset.
			setString(index, new String(littleBytes));
		} else {

			validateParameterIndex(index);
			// Any binary type keeps its own type; every other type is checked against VARBINARY.
			if (type != Types.BINARY && type != Types.VARBINARY && type != Types.LONGVARBINARY) {

				validateParameterDataType(index, Types.VARBINARY);
			}
			setValue(index - 1, littleBytes);
		}
	}

	/**
	 * @see PreparedStatement#setDate(int, java.sql.Date)
	 */
	public synchronized void setDate(int index, Date dateValue) throws RecordContainerException {
		setDate(index, dateValue, null);
	}

	/**
	 * @see PreparedStatement#setDate(int, java.sql.Date, java.util.Calendar)
	 */
	public synchronized void setDate(int index, Date dateValue, Calendar calendar) throws RecordContainerException {
		validateParameterIndex(index);
		validateParameterDataType(index, Types.DATE);
		TimeRepresentation dateRep = null;
		if (dateValue != null) {
			dateRep = new TimeRepresentation(dateValue, calendar);
		}
		setValue(index - 1, dateRep);
	}

	/**
	 * @see PreparedStatement#setDouble(int, double)
	 */
	public synchronized void setDouble(int index, double value) throws RecordContainerException {
		validateParameterIndex(index);
		validateParameterDataType(index, Types.DOUBLE);
		setValue(index - 1, new Double(value));
	}

	/**
	 * @see PreparedStatement#setFloat(int, float)
	 */
	public synchronized void setFloat(int index, float value) throws RecordContainerException {
		validateParameterIndex(index);
		if (_COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType() == Types.DOUBLE) {
			// A float sent to a DOUBLE column is widened and stored as a Double.
			setDouble(index, value);
		} else {
			validateParameterDataType(index, Types.FLOAT);
			setValue(index - 1, new Float(value));
		}
	}

	/**
	 * @see PreparedStatement#setInt(int, int)
	 */
	public synchronized void setInt(int index, int value) throws RecordContainerException {
		validateParameterIndex(index);
		validateParameterDataType(index, Types.INTEGER);
		// The column metadata itself is changed to INTEGER with C type 10, so later setters on
		// this index see INTEGER.
		if (_COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType() != Types.INTEGER) {
			_COLUMN_METADATA_INFO_ARRAY[index - 1].setDataType(Types.INTEGER);
			_COLUMN_METADATA_INFO_ARRAY[index - 1].setCDataType(10);
		}
		setValue(index - 1, new Integer(value));
	}

	/**
	 * @see PreparedStatement#setLong(int, long)
	 */
	public synchronized void setLong(int index, long value) throws RecordContainerException {
		validateParameterIndex(index);
		validateParameterDataType(index, Types.BIGINT);
		Long longValue = new Long(value);
		setValue(index - 1, longValue);
	}

	/**
	 * <p>
	 * Send SQL NULL for the parameter value. Take care to specify the correct
	 * SQL type for each parameter.
	 * </p>
	 * 
	 */
	public synchronized void setNull(int index, int type) throws RecordContainerException {
		validateParameterIndex(index);
		validateParameterDataType(index, type);
		setValue(index - 1, null);
	}

	/**
	 * <p>
	 * Use this method to specify user defined types.
	 * </p>
	 * 
	 * @see PreparedStatement#setObject(int, Object)
	 */
	public synchronized void setObject(int index, Object value) throws RecordContainerException {
		validateParameterIndex(index);

		if (value == null) {
			// A null value keeps the column's declared type for the null marker.
			setNull(index, _COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType());
		} else {

			// The value is coerced to the column's declared type; time, date, timestamp and string
			// results go through their typed setters so they get the same wrapping and length
			// handling.
			Object coercedObj = ColumnMetadataInfoHelper.coerceObject(value, _COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType());

			if (coercedObj == null) {
				throw new RecordContainerException("invalidObjectConversionError.txt");
			} else {
				if (coercedObj instanceof Time) {
					setTime(index, (Time) coercedObj);
				} else if (coercedObj instanceof Date) {
					setDate(index, (Date) coercedObj);
				} else if (coercedObj instanceof Timestamp) {
					setTimestamp(index, (Timestamp) coercedObj);
				} else if (coercedObj instanceof String) {
					setString(index, (String) coercedObj);
				} else {
					setValue(index - 1, coercedObj);
				}
			}
		}
	}

	/* ------------------------------------------------------------- */

	/**
	 * @see PreparedStatement#setObject(int, Object, int)
	 */
	public synchronized void setObject(int index, Object value, int targettype) throws RecordContainerException {
		validateParameterIndex(index);
		// Here the caller's target type drives coercion, not the column's declared type.
		validateParameterDataType(index, targettype);

		if (value == null) {
			setValue(index - 1, null);
		} else {

			Object coercedObj = ColumnMetadataInfoHelper.coerceObject(value, targettype);

			if (coercedObj == null) {
				throw new RecordContainerException("invalidObjectConversionError.txt");
			} else {
				if (coercedObj instanceof Time) {
					setTime(index, (Time) coercedObj);
				} else if (coercedObj instanceof Date) {
					setDate(index, (Date) coercedObj);
				} else if (coercedObj instanceof Timestamp) {
					setTimestamp(index, (Timestamp) coercedObj);
				} else if (coercedObj instanceof String) {
					setString(index, (String) coercedObj);
				} else {
					setValue(index - 1, coercedObj);
				}
			}
		}

	}

	/* ------------------------------------------------------------- */

	/**
	 * <p>
	 * For DECIMAL and NUMERIC targets the value is coerced to a BigDecimal
	 * with the given scale; other target types ignore the scale.
	 * </p>
	 * 
	 * @see PreparedStatement#setObject(int, Object, int, int)
	 */
	public synchronized void setObject(int index, Object value, int targettype, int scale) throws RecordContainerException {
		validateParameterIndex(index);

		if (targettype == Types.DECIMAL || targettype == Types.NUMERIC) {

			validateParameterDataType(index, targettype);

			// The cast assumes the coercion returns a BigDecimal for DECIMAL and NUMERIC targets.
			BigDecimal coercedObj = (BigDecimal) ColumnMetadataInfoHelper.coerceObject(value, targettype);

			if (coercedObj == null) {
				throw new RecordContainerException("invalidObjectConversionError.txt");
			} else {
				// Rounds half up when the scale drops digits, for example 1.25 set to scale 1 gives 1.3.
				coercedObj = coercedObj.setScale(scale, RoundingMode.HALF_UP);
				setValue(index - 1, coercedObj);
			}
		} else {
			setObject(index, value, targettype);
		}

	}

	/* ------------------------------------------------------------- */

	/**
	 * @see PreparedStatement#setShort(int, short)
	 */
	public synchronized void setShort(int index, short value) throws RecordContainerException {
		validateParameterIndex(index);
		validateParameterDataType(index, Types.SMALLINT);
		setValue(index - 1, new Short(value));
	}

	/**
	 * Character and binary columns keep their own type; any other column is
	 * treated as VARCHAR and the buffer length is updated from the string
	 * length.
	 * 
	 * @see PreparedStatement#setString(int, String)
	 */
	public synchronized void setString(int index, String value) throws RecordContainerException {
		validateParameterIndex(index);
		int type = _COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType();
		if ((type == Types.VARCHAR) || (type == Types.BINARY) || (type == Types.CHAR) || (type == Types.LONGVARCHAR)
				|| (type == Types.LONGVARBINARY) || (type == Types.VARBINARY)) {
			validateParameterDataType(index, type);
		} else {
			validateParameterDataType(index, Types.VARCHAR);

			if (value != null) {
				// For a non-character column the buffer length grows to fit the string;
				// packColumnData grows it again from the same length.
				setBufferLength(index, value.length());
			}
		}
		setValue(index - 1, value);
	}

	/**
	 * @see PreparedStatement#setTime(int, java.sql.Time)
	 */
	public synchronized void setTime(int index, Time timeValue) throws RecordContainerException {
		setTime(index, timeValue, null);
	}

	/**
	 * @see PreparedStatement#setTime(int, java.sql.Time, java.util.Calendar)
	 */
	public synchronized void setTime(int index, Time timeValue, Calendar calendar) throws RecordContainerException {
		validateParameterIndex(index);
		validateParameterDataType(index, Types.TIME);
		TimeRepresentation timeRep = null;
		if (timeValue != null) {
			timeRep = new TimeRepresentation(timeValue, calendar);
		}
		setValue(index - 1, timeRep);
	}

	/**
	 * @see PreparedStatement#setTimestamp(int, java.sql.Timestamp)
	 */
	public synchronized void setTimestamp(int index, Timestamp timeStampValue) throws RecordContainerException {
		setTimestamp(index, timeStampValue, null);
	}

	/**
	 * @see PreparedStatement#setTimestamp(int, java.sql.Timestamp,
	 *      java.util.Calendar)
	 */
	public synchronized void setTimestamp(int index, Timestamp timeStampValue, Calendar calendar) throws RecordContainerException {
		validateParameterIndex(index);
		validateParameterDataType(index, Types.TIMESTAMP);
		TimeRepresentation timeStampRep = null;
		if (timeStampValue != null) {
			timeStampRep = new TimeRepresentation(timeStampValue, calendar);
		}
		setValue(index - 1, timeStampRep);
	}

	
	public synchronized int getColumnCount() {
		if (_COLUMN_METADATA_INFO_ARRAY != null) {
			return _COLUMN_METADATA_INFO_ARRAY.length;
		} else {
			return 0;
		}
	}

	public synchronized Object getValue(int index) {

		// Unlike the setters, this index is 0-based and unchecked.
		return _RECORD_DATA.get(index);
	}

	public synchronized byte[] getValuePackedBytes(int index) {
		byte[] bytes = _RECORD_DATA_PACKED_BYTES.get(index);
		if (bytes == null) {
			Object theValue = _RECORD_DATA.get(index);
			bytes = packColumnData(index, theValue);
			// The bytes replace the entry at index, so a later lookup of this index finds them.
			_RECORD_DATA_PACKED_BYTES.set(index, bytes);
		}
		return bytes;
	}

	public synchronized int getValuePackedBytesSize(int index) {
		return getValuePackedBytes(index).length;
	}

	public synchronized int getNumberOfColumns() {
		return _RECORD_DATA.size();
	}

	public synchronized long calculateColumnDataPackedBytesSize() {
		long totalBytes = 0;
		for (byte[] bytes : _RECORD_DATA_PACKED_BYTES) {
			// A null entry, as left by clearRecord, throws NullPointerException here.
			totalBytes += bytes.length;
		}

		return totalBytes;
	}

	private synchronized void setValue(int index, Object paramValue) {
		// Both lists are written at the same 0-based index with set; a shorter list is first
		// padded with null entries up to that index.
		while (_RECORD_DATA.size() <= index) {
			_RECORD_DATA.add(null);
		}
		while (_RECORD_DATA_PACKED_BYTES.size() <= index) {
			_RECORD_DATA_PACKED_BYTES.add(null);
		}
		_RECORD_DATA_PACKED_BYTES.set(index, packColumnData(index, paramValue));
		_RECORD_DATA.set(index, paramValue);
	}

	private byte[] packColumnData(int ordinal, Object theValue) {
		byte[] bytes = null;

		if (theValue == null) {
			// A null value resets the shared bufferLength to 0, discarding the width recorded for
			// earlier columns.
			bufferLength = 0;
			bytes = BytesSerializer.nullValue2ByteArray(ordinal);
		} else if (theValue instanceof String) {
			bytes = BytesSerializer.string2ByteArray(ordinal, (String) theValue);
			setBufferLength(ordinal, ((String) theValue).length());
		} else if (theValue instanceof byte[]) {
			bytes = BytesSerializer.byteArray2ByteArray(ordinal, (byte[]) theValue);
			setBufferLength(ordinal, ((byte[]) theValue).length);
		} else if (theValue instanceof Number) {
			if (theValue instanceof BigDecimal) {
				bytes = BytesSerializer.bigDecimal2ByteArray(ordinal, (BigDecimal) theValue);

			} else {
				bytes = BytesSerializer.number2ByteArray(ordinal, (Number) theValue);
			}
			// Byte 4 of the serialized form is taken as the value width, which assumes it follows
			// a 4-byte ordinal header.
			setBufferLength(ordinal, bytes[4]);
		} else if (theValue instanceof TimeRepresentation) {
			Object dateTimeValue = ((TimeRepresentation) theValue).getRawDateTimeValue();
			if (dateTimeValue instanceof Date) {
				bytes = BytesSerializer.date2ByteArray(ordinal, (Date) dateTimeValue);
			} else if (dateTimeValue instanceof Time) {
				bytes = BytesSerializer.time2ByteArray(ordinal, (Time) dateTimeValue);
			} else if (dateTimeValue instanceof Timestamp) {
				bytes = BytesSerializer.timeStamp2ByteArray(ordinal, (Timestamp) dateTimeValue);
			}
			setBufferLength(ordinal, bytes[4]);
		} else {
			// Unrecognised value types pack to zero bytes and leave the buffer length unchanged.
			bytes = new byte[0];
		}
		return bytes;
	}

	private void prepare(Configuration config, String metadataFile) {

		// The lists start with no elements; setValue pads them up to the column it sets.
		metadataInfo = UtilityFunctions.getMetadataFromFile(config, metadataFile);
		_COLUMN_METADATA_INFO_ARRAY = metadataInfo.getColumns();

		_RECORD_DATA = new LinkedList<Object>();
		_RECORD_DATA_PACKED_BYTES = new LinkedList<byte[]>();
	}

	private void setBufferLength(int index, int size) {
		// The size is scaled by the column's wide-character size, and bufferLength only ever grows
		// until a null value resets it. index is 0-based here.
		size = size * _COLUMN_METADATA_INFO_ARRAY[index].getSizeOfWChar();
		if (size > bufferLength) {
			bufferLength = size;
		}
	}
	
	// ////////////////////////////////////////////
	// Validation Methods
	// ////////////////////////////////////////////
	/**
	 * Validates that the given index is within the parameter range. Position of
	 * paramenters starts at 1.
	 * 
	 * @throws RecordContainerException
	 *             if index is out of range.
	 */
	private void validateParameterIndex(int index) throws RecordContainerException
	{
		// Setter indexes are 1-based and must not exceed the column count.
		if (index < 1 || index > _COLUMN_METADATA_INFO_ARRAY.length) {
			throw new RecordContainerException("Generic.InvalidIndex.txt");
		}
	}

	private void validateParameterDataType(int index, int type) {
		if (_COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType() != type) {
		}
	}

}

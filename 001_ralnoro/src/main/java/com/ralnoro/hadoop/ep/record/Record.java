package com.ralnoro.hadoop.ep.record;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfoHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.datatype.Date;
import com.ralnoro.hadoop.ep.datatype.Time;
import com.ralnoro.hadoop.ep.datatype.TimeRepresentation;
import com.ralnoro.hadoop.ep.datatype.Timestamp;
import com.ralnoro.hadoop.ep.logging.AbstractLogger;
import com.ralnoro.hadoop.ep.logging.LoggerFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.Calendar;

import org.apache.hadoop.conf.Configuration;

/**
 * 
 * This class is the base class for part record.
 * It is initialized from the column metadata read from a metadata file.
 * It contains the set methods for all the data types and performs 
 * the appropriate checks to make sure the Meta data matches the value given.
 * 
 */
public class Record {
	
	/**
	 * Logger for error and debugging 
	 */
	private static AbstractLogger logger = LoggerFactory.getLogger(Record.class);

	/**
	 * Count of rows appended by add() since the last clearBuffer(); only add() increments it and
	 * clearBuffer() resets it to 0.
	 */
	protected int currentBatchSize;
	
	/**
	 * Not assigned anywhere in this class; subclasses may use it.
	 */
	protected long recordNumber;
	protected MetadataInfo metadataInfo;
	/**
	 * One entry per column, in column order: the 1-based index passed to every setter maps to
	 * element index - 1. The current value of each column is kept on its entry.
	 */
	protected ColumnMetadataInfo[] _COLUMN_METADATA_INFO_ARRAY;

	/**
	 * Loads the column metadata once; the column array and the column count are fixed for the life
	 * of the record.
	 */
	public Record(Configuration config, String metadataFileName){
		metadataInfo = UtilityFunctions.getMetadataFromFile(config, metadataFileName);
		_COLUMN_METADATA_INFO_ARRAY = metadataInfo.getColumns();
	}
	

	/**
	 * Clears the current value of every column.
	 * 
	 */
	public synchronized void clearCurrent() {
		String method = "clearParameters";
		if (logger.isTrace) {
			logger.entry(method);//this is TRACE
		}
		for(int x=0 ; x < _COLUMN_METADATA_INFO_ARRAY.length ; x++ ){
			_COLUMN_METADATA_INFO_ARRAY[x].setValue(null);
		}
		if (logger.isTrace) {
			logger.exit(method);//this is TRACE
		}
	}

	/**
	 * Resets the values held for every column and the batch size.
	 */
	public synchronized void clearBuffer() {
		String method = "clearBatch";
		if (logger.isTrace) {
			logger.entry(method);
		}
		currentBatchSize = 0;
		for(int x=0 ; x < _COLUMN_METADATA_INFO_ARRAY.length ; x++ ){
			_COLUMN_METADATA_INFO_ARRAY[x].resetValue();
		}
		if (logger.isTrace) {
			logger.exit(method);
		}
	}



	/**
	 * Sets a column value based on the datatype of the column
	 * 
	 * @param index
	 *            column index, starting at 1
	 * @param value
	 *            column value
	 * 
	 * @throws RecordContainerException
	 *             if the index is invalid or the value cannot be converted
	 */
	public synchronized void set(int index, Object value) throws RecordContainerException {


		setObject(index, value);

	}

	/**
	 * Sets the designated column to a java.math.BigDecimal value. If the
	 * column's precision and scale cannot hold the value, it is stored as a
	 * double.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param value
	 *            the column value
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setBigDecimal(int index, BigDecimal value)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);

		// A null value is stored as null with the NUMERIC type.
		if (value == null) {
			setNull(index, Types.NUMERIC);
			return;
		}

		// Compare the value's precision and scale with the column's byte
		// length and decimal digits.
		int valuePrecision = value.precision();
		// Example: 123.45 has precision 5 and scale 2, so it fits a column with byte length 5 or
		// more and 2 or more decimal digits.
		int valueScale = value.scale();
		// The column's byte length is used here as its precision limit.
		long paramPrecision = _COLUMN_METADATA_INFO_ARRAY[index - 1]
				.getByteLength();
		int paramScale = _COLUMN_METADATA_INFO_ARRAY[index - 1]
				.getDecimalDigits();
		// Both limits must hold for the value to stay exact; if either is exceeded, the column is
		// remapped to DOUBLE and the value can lose precision.
		if (valuePrecision <= paramPrecision && valueScale <= paramScale) {
			// The value may be converted and used as a Numeric.
			validateParameterDataType(index, Types.NUMERIC);
			_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(value);
		} else {
			// The value may be converted and used as a double.
			double dValue = value.doubleValue();
			// The column's type is changed to DOUBLE before the value is stored, so it matches the
			// Double that is stored.
			validateParameterDataType(index, Types.DOUBLE);
			_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(dValue);
		}
	}

	/**
	 * Sets the designated column to a Java boolean value, stored as a
	 * byte of 1 or 0.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param isTrue
	 *            the column value
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setBoolean(int index, boolean isTrue)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);
		// A boolean column is mapped to BIT and holds a Byte of 1 or 0, never a Boolean.
		validateParameterDataType(index, Types.BIT);
		if (isTrue) {
			_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(new Byte(
					(byte) 0x01));
		} else {
			_COLUMN_METADATA_INFO_ARRAY[index - 1]
					.setValue(new Byte((byte) 0x00));
		}
	}

	/**
	 * Sets the designated column to a Java byte value.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param value
	 *            the column value
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setByte(int index, byte value)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);
		validateParameterDataType(index, Types.TINYINT);
		_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(new Byte(value));
	}

	/**
	 * Sets the designated column to a byte array. Character columns
	 * receive the bytes as a String.
	 * 
	 * @param index
	 *            Index of the column to be set.
	 * 
	 * @param littleBytes
	 *            Array of bytes to be set.
	 * 
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setBytes(int index, byte[] littleBytes)
			throws RecordContainerException {
		// character columns take the bytes as a string
		int type = _COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType();
		// Character columns are routed to setString before any index check, so an index outside
		// the column range fails here with an array index exception, not with
		// RecordContainerException.
		if (type == Types.CHAR || type == Types.VARCHAR
				|| type == Types.LONGVARCHAR) {
			// Decodes with the platform default charset, so the same bytes can give different text
			// on different hosts.
			setString(index, new String(littleBytes));
		} else {
			// validate parameter index
			validateParameterIndex(index);
			// Any binary type is kept as it is; every other non-character type is remapped to
			// VARBINARY.
			if (type != Types.BINARY && type != Types.VARBINARY
					&& type != Types.LONGVARBINARY) {
				validateParameterDataType(index, Types.VARBINARY);
			}

			_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(littleBytes);
		}
	}

	/**
	 * Sets the designated column to a Date value.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param dateValue
	 *            the column value
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setDate(int index, Date dateValue)
			throws RecordContainerException {
		// A null calendar is passed on to TimeRepresentation as it is.
		setDate(index, dateValue, null);
	}

	/**
	 * Sets the designated column to a Date value, using the given
	 * Calendar object.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param dateValue
	 *            the column value
	 * @param calendar
	 *            the calendar used for the value, may be null
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setDate(int index, Date dateValue, Calendar calendar)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);
		validateParameterDataType(index, Types.DATE);
		TimeRepresentation dateRep = null;
		// A null date stores null instead of building a TimeRepresentation.
		if (dateValue != null) {
			dateRep = new TimeRepresentation(dateValue, calendar);
		}
		_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(dateRep);
	}

	/**
	 * Sets the designated column to a Java double value.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param value
	 *            the column value
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setDouble(int index, double value)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);
		validateParameterDataType(index, Types.DOUBLE);
		_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(new Double(value));
	}

	/**
	 * Sets the designated column to a Java float value. Double columns
	 * receive the value as a double.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param value
	 *            the column value
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setFloat(int index, float value)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);
		// A float sent to a DOUBLE column is widened instead of remapping the column to FLOAT.
		if (_COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType() == Types.DOUBLE) {
			setDouble(index, value);
		} else {
			validateParameterDataType(index, Types.FLOAT);
			_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(new Float(value));
		}
	}

	/**
	 * Sets the designated column to a Java int value.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param value
	 *            the column value
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setInt(int index, int value)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);
		validateParameterDataType(index, Types.INTEGER);
		// The type was already remapped by the call above, so this runs only if the mapping left a
		// type other than INTEGER. It forces INTEGER with C type 10.
		if (_COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType() != Types.INTEGER) {
			_COLUMN_METADATA_INFO_ARRAY[index - 1]
					.setDataType(Types.INTEGER);
			_COLUMN_METADATA_INFO_ARRAY[index - 1]
					.setCDataType(10);
		}
		_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(new Integer(value));

	}

	/**
	 * Sets the designated column to a Java long value.
	 * 
	 * @param index
	 *            Index number of the column.
	 * 
	 * @param value
	 *            Value to be set to the column.
	 * 
	 * @throws RecordContainerException
	 *             If index is less than 1 or greater than the column count.
	 *  
	 */
	public synchronized void setLong(int index, long value)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);
		// A long always remaps the column to BIGINT, even if the column was INTEGER.
		validateParameterDataType(index, Types.BIGINT);
		Long longValue = new Long(value);
		_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(longValue);

	}

	/**
	 * Sets the designated column to null. Note: You must specify the
	 * column's SQL type.
	 * 
	 * @param parameterIndex
	 *            Index of the column to be set to null, starting with 1.
	 * 
	 * @param sqlType
	 *            Type of the column to be set to null.
	 * 
	 * @throws RecordContainerException
	 *             If the value for index is invalid.
	 * 
	 */
	public synchronized void setNull(int parameterIndex, int sqlType)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(parameterIndex);
		// validate SQL Type
		validateParameterDataType(parameterIndex, sqlType);
		// Mapping the type first keeps a null column described by the caller's SQL type.
		_COLUMN_METADATA_INFO_ARRAY[parameterIndex - 1].setValue(null);
	}

	/**
	 * Sets an object after coercing it to the column's data type.
	 * Date, time, timestamp and string values are passed to
	 * their own setters.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param value
	 *            the object containing the column value
	 * @throws RecordContainerException
	 *             if the index is invalid or the object cannot be converted
	 */
	public synchronized void setObject(int index, Object value)
			throws RecordContainerException {

		// validate parameter index
		validateParameterIndex(index);
		// if the value is null, then set to null.
		if (value == null) {
			// A null value keeps the column's own type. The check finds no type change, so no
			// remapping happens.
			setNull(index,
					_COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType());
		} else {
			// try to coerce the object based on the defined data type
			Object coercedObj = ColumnMetadataInfoHelper.coerceObject(value,
					_COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType());
			// A null result from coerceObject means the value cannot be converted to the column's
			// type.
			if (coercedObj == null) {
				throw new RecordContainerException(
						"invalidObjectConversionError.txt");
			}

			// If it was coerced successfully
			if (coercedObj instanceof Time) {
				setTime(index, (Time) coercedObj);
			} else if (coercedObj instanceof Date) {
				setDate(index, (Date) coercedObj);
			} else if (coercedObj instanceof Timestamp) {
				setTimestamp(index, (Timestamp) coercedObj);
			} else if (coercedObj instanceof String) {
				// Strings go through setString so the buffer length is set for non-character
				// columns.
				setString(index, (String) coercedObj);
			}else {
				_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(coercedObj);
			}

		}
	}

	/**
	 * Sets an object after coercing it to the specified target type.
	 * Date, time, timestamp and string values are passed to
	 * their own setters.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param value
	 *            the object containing the column value
	 * @param targettype
	 *            the target type of the column
	 * @throws RecordContainerException
	 *             if the index is invalid or the object cannot be converted
	 */
	public synchronized void setObject(int index, Object value, int targettype)
			throws RecordContainerException {
		
		// validate parameter index
		validateParameterIndex(index);
		// validate parameter type
		validateParameterDataType(index, targettype);

		// Null is stored after the type has already been remapped to targettype.
		if (value == null) {
			_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(null);
		} else {
			// try to coerce the object into based on the specified target type
			Object coercedObj = ColumnMetadataInfoHelper.coerceObject(value,
					targettype);
			if (coercedObj == null) {
				throw new RecordContainerException(
						"invalidObjectConversionError.txt");
			}

			// object was coerced successfully
			if (coercedObj instanceof Time) {
				setTime(index, (Time) coercedObj);
			}
			// if the value is a date type then it needs to go to setDate()
			// method
			else if (coercedObj instanceof Date) {
				setDate(index, (Date) coercedObj);
			} else if (coercedObj instanceof Timestamp) {
				setTimestamp(index, (Timestamp) coercedObj);
			}
             else if (coercedObj instanceof String) {
                            setString(index, (String) coercedObj);
            }
			// else store the coerced value
			else {
				_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(coercedObj);
			}

		}
	}

	/**
	 * Sets an object after coercing it to the specified target type.
	 * DECIMAL and NUMERIC targets also get the given scale; other
	 * targets ignore it.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param value
	 *            the object containing the column value
	 * @param targettype
	 *            the target type of the column
	 * @param scale
	 *            the number scale
	 * @throws RecordContainerException
	 *             if the index is invalid or the object cannot be converted
	 */
	public synchronized void setObject(int index, Object value, int targettype,
			int scale) throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);

		// the scale only applies to DECIMAL and NUMERIC targets
		if (targettype == Types.DECIMAL || targettype == Types.NUMERIC) {
			
			// validate parameter type
			validateParameterDataType(index, targettype);

			// The cast assumes coerceObject returns a BigDecimal for DECIMAL and NUMERIC targets.
			BigDecimal coercedObj = (BigDecimal) ColumnMetadataInfoHelper
					.coerceObject(value, targettype);
			if (coercedObj == null) {
				throw new RecordContainerException(
						"invalidObjectConversionError.txt");
			}

			// Rounds half up if digits would be dropped. For example, 1.25 to scale 1 gives 1.3,
			// while 1.2 to scale 3 gives 1.200.
			coercedObj = coercedObj.setScale(scale, RoundingMode.HALF_UP);

			_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(coercedObj);
		} else {
			// For other targets the scale is ignored.
			setObject(index, value, targettype);
		}
	}

	/**
	 * Sets the designated column to a Java short value.
	 * 
	 * @param index
	 *            Index number of the column.
	 * 
	 * @param value
	 *            Value to which the column is to be set to.
	 * 
	 * @throws RecordContainerException
	 *             If index is less than 1 or greater than the column count.
	 * 
	 */
	public synchronized void setShort(int index, short value)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);
		validateParameterDataType(index, Types.SMALLINT);
		_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(new Short(value));

	}

	/**
	 * Sets the designated column to a Java String value. Columns that are
	 * not character or binary columns are mapped to VARCHAR.
	 * 
	 * @param index
	 *            Index number of the column.
	 * 
	 * @param value
	 *            Value that is to be set to the column.
	 * 
	 * @throws RecordContainerException
	 *             If index is less than 1 or greater than the column count.
	 * 
	 */
	public synchronized void setString(int index, String value)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);

		// Character and binary columns keep their own type. Every other column becomes VARCHAR.
		int type = _COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType();
		if (type == Types.CHAR || type == Types.VARCHAR
				|| type == Types.LONGVARCHAR || type == Types.BINARY
				|| type == Types.VARBINARY || type == Types.LONGVARBINARY) {
			validateParameterDataType(index, type);
		} else {
			validateParameterDataType(index, Types.VARCHAR);
			// use the value length as the buffer length
			if (value != null) {
				// The buffer length is the number of UTF-16 chars in the value, not the number of
				// encoded bytes.
				_COLUMN_METADATA_INFO_ARRAY[index - 1].setBufferLength(value
						.length());
			}
		}
		_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(value);
	}

	/**
	 * Sets the designated column to a Time value.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param timeValue
	 *            the column value
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setTime(int index, Time timeValue)
			throws RecordContainerException {
		setTime(index, timeValue, null);
	}

	/**
	 * Sets the designated column to a Time value, using the given
	 * Calendar object.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param timeValue
	 *            the column value
	 * @param calendar
	 *            the calendar used for the value, may be null
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setTime(int index, Time timeValue, Calendar calendar)
			throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);
		validateParameterDataType(index, Types.TIME);
		TimeRepresentation timeRep = null;
		// A null time stores null.
		if (timeValue != null) {
			timeRep = new TimeRepresentation(timeValue, calendar);
		}
		_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(timeRep);
	}

	/**
	 * Sets the designated column to a Timestamp value.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param timeStampValue
	 *            the column value
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setTimestamp(int index, Timestamp timeStampValue)
			throws RecordContainerException {
		setTimestamp(index, timeStampValue, null);
	}

	/**
	 * Sets the designated column to a Timestamp value, using the
	 * given Calendar object.
	 * 
	 * @param index
	 *            the first column is 1, the second is 2, ...
	 * @param timeStampValue
	 *            the column value
	 * @param calendar
	 *            the calendar used for the value, may be null
	 * @throws RecordContainerException
	 *             if index does not correspond to a column
	 */
	public synchronized void setTimestamp(int index, Timestamp timeStampValue,
			Calendar calendar) throws RecordContainerException {
		// validate parameter index
		validateParameterIndex(index);
		validateParameterDataType(index, Types.TIMESTAMP);
		TimeRepresentation timeStampRep = null;
		// A null timestamp stores null.
		if (timeStampValue != null) {
			timeStampRep = new TimeRepresentation(timeStampValue,
					calendar);
		}
		_COLUMN_METADATA_INFO_ARRAY[index - 1].setValue(timeStampRep);
	}
	

	/**
	 * Returns the number of columns in this record
	 * 
	 */
	public synchronized int  getColumnCount() {
		// Guards against metadata that produced no column array. Other methods index the array
		// without this check.
		if (_COLUMN_METADATA_INFO_ARRAY != null) {
			return _COLUMN_METADATA_INFO_ARRAY.length;
		} else {
			return 0;
		}
	}

	/**
	 * Validates the column index against the column count
	 * 
	 * @param index
	 *            the column index
	 * 
	 * @throws RecordContainerException
	 *             if the index is invalid
	 */
	protected void validateParameterIndex(int index)
			throws RecordContainerException {
		// Indexes are 1-based: the valid range is 1 through the column count.
		if (index >= 1 && index <= _COLUMN_METADATA_INFO_ARRAY.length) {
			// valid index
		} else {
			throw new RecordContainerException("Generic.InvalidIndex.txt");
		}
	}

	/**
	 * Maps the column at the specified index to the specified
	 * java.sql.Types type when its current type differs.
	 * 
	 * @param index
	 *            the column index
	 * @param type
	 *            the java.sql.Types type
	 */
	protected void validateParameterDataType(int index, int type) {
		// This does not reject a mismatched type. It remaps the column's metadata to the requested
		// type, so setters change the column's declared type.
		if (_COLUMN_METADATA_INFO_ARRAY[index - 1].getDataType() != type) {
			UtilityFunctions.mapDataType2CType(_COLUMN_METADATA_INFO_ARRAY[index - 1],
					type);
		}
	}

	/**
	 * Checks the nullity of the column values
	 * 
	 * @throws RecordContainerException
	 *             if any column value is null
	 */
	protected void checkParametersNullity() throws RecordContainerException {
		// Stops at the first column with no value. A column explicitly set to null also fails this
		// check.
		for (int x = 0; x < _COLUMN_METADATA_INFO_ARRAY.length; x++) {
			if (_COLUMN_METADATA_INFO_ARRAY[x].getValue() == null) {
				throw new RecordContainerException("unsetParmError.txt");
			}
		}
	}

}

package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.access.hadoop.ep.utils.CharSetUtil;
import com.ralnoro.hadoop.ep.datatype.Date;
import com.ralnoro.hadoop.ep.datatype.Time;
import com.ralnoro.hadoop.ep.datatype.TimeRepresentation;
import com.ralnoro.hadoop.ep.datatype.Timestamp;
import com.ralnoro.hadoop.ep.record.BytesSerializer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.LinkedList;

/**
 * Each column in the recordDescriptor has different datatype and datalength, along with column name and other attributes.
 * This class will contain column name, datatype, datalength and also the data (value) and number of bytes which form the data (value).
 */
public class ColumnMetadataInfo implements Serializable
{
	/**
	 * When Serialized, jvm require a specific serialVersionUID. Should be updated whenever the fields within the class are changed. 
	 */
	private static final long serialVersionUID = -4697288792042612145L;
	
	/** The default character encoding name for the default JVM */
	public static final String JVM_DEFAULT_CHARACTER_ENCODING = Charset.defaultCharset().name();
	/** The native character encoding identifier (CEI) for the default JVM encoding */
	public static final int NATIVE_CEI_FROM_JVM_CHARACTER_ENCODING = CharSetUtil.getNativeEncoding(JVM_DEFAULT_CHARACTER_ENCODING);
	
	public static final int NULL_INDICATOR = -1;
	
	// Following is the actual memory size of a msbi byte
	public final static int SIZE_OF_BYTE = 1;
		
	// Following is the actual memory size of a msbi boolean
	public final static int SIZE_OF_BOOLEAN = 1;

	// Following is the actual memory size of a msbi tinyint signed
	public final static int SIZE_OF_TINYINT = 1;

	// Following is the actual memory size of a msbi smallint signed
	public final static int SIZE_OF_SMALLINT = 2;

	// Following is the actual memory size of a msbi char
	public final static int SIZE_OF_C_CHAR = 2;
	
	// Following is the actual memory size of a Java char in memory
	public final static int SIZE_OF_JAVA_CHAR = 2;

	// Following is the actual memory size of a msbi short
	public final static int SIZE_OF_SHORT = 2;

	// Following is the actual memory size of a msbi int
	public final static int SIZE_OF_INTEGER = 4;

	// Following is the actual memory size of a float
	public final static int SIZE_OF_FLOAT = 4;

	// Following is actual memory size of a msbi bigint signed
	public final static int SIZE_OF_BIGINT = 8;

	// Following is the actual memory size of a long
	public final static int SIZE_OF_LONG = 8;

	// Following is the actual memory size of a double
	public final static int SIZE_OF_DOUBLE = 8;

	// Following is the actual memory size of a msbi date_internal
	public final static int SIZE_OF_DATE = 4;

	// Following is the actual memory size of a msbi time_internal
	public final static int SIZE_OF_TIME = 3;

	// Following is the actual memory size of a msbi timestamp_internal
	public final static int SIZE_OF_TIMESTAMP = 11;

	// Following is the actual memory size of a msbi numeric
	public final static int SIZE_OF_NUMERIC = 16;

	// Following is the actual memory size of a msbi decimal
	public final static int SIZE_OF_DECIMAL = 16;

	private String name; //columnName

	private int ordinal;
	
	private short sizeOfWChar = 2; //DEFAULT 2-bytes/char, but could be 4-bytes/char

	private int byteLength;
	
	private int charLength;

	private int bufferLength;

	private int decimalDigits; //scale

	private int dataType;

	private int cDataType;

	private String type; //datatype / typename

	private String ctype;

	private Object value;

	private int nullableIndicator; // -1 = null, 0===> notnull and + value is undeterminable
	
	// The following is used to determine if a successful setColumnValue was performed.
    private boolean isValueSet;

	private boolean isDropped;

	private boolean isSelect;
	
	// Row-set values of this column
	private LinkedList<Object> _COLUMN_SET_ARRAY;
	
	// Packed bytes of each row-set value of this column
	private LinkedList<byte[]> _COLUMN_SET_ARRAY_PACKED_BYTES;
	
	// Used to cache the packed bytes form of value
	private byte[] valuePackedBytes;

	// Running total of the packed bytes held in the column set array
	private long columnDataArrayPackedBytesTotalSize;
	
	/**
	 * Start of values for column. This value assumes that one column data is contiguous in one row.
	 * In Cic, each column in a row contains data for multiple rows. 
	 * So, the assumption of one column data is contiguous in one row is still valid.
	 */
	private long offset;
	
	//In Cic, ind is contiguous with values for the column
	private long indOffset;
	
	//In Cic, indLength is always the size of Integer
	private int indLength;
	
	private String encoding;
	
	//Character Encoding Identifier
	private int cei;
	
	private String format; //This is the output format
	
	private String inFormat; //This is the input format 
	
	private String tag;
	
	private int colendian;
	
	//Decimal places in a decimal value
	private int scale;
	
	//The Java encoding directly from the Native/C Encoding
	private String javaEncodingFromNative;

	private int nativeEncoding;
	
	/** default constructor to set the native encoding to the JVMs default character encoding */
	public ColumnMetadataInfo() {
		// This runs at construction, so sizeOfWChar and javaEncodingFromNative already match the
		// JVM default encoding before any setter is called.
		this.setNativeEncoding(NATIVE_CEI_FROM_JVM_CHARACTER_ENCODING);
	}

	public int getColendian()
	{
		return colendian;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(String scales) {
		this.scale = Integer.parseInt(scales);
	}
	
	/**
	 * Column endian codes 0 and 1 both mean little-endian; any other value, including one never
	 * set, gives big-endian.
	 */
	public ByteOrder getByteOrder() {
		if (colendian == 0 || colendian == 1) {
			return ByteOrder.LITTLE_ENDIAN;
		}
		return ByteOrder.BIG_ENDIAN;
	}

	public void setColendian(String colendian) {
		this.colendian = Integer.parseInt(colendian);
	}
	
	public int getByteLength() {
		return byteLength;
	}

	public void setByteLength(int byteLength) {
		this.byteLength = byteLength;
	}

	public int getCharLength() {
		return charLength;
	}

	public void setCharLength(int charLength) {
		this.charLength = charLength;
	}


	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getInFormat() {
		return inFormat;
	}

	public void setInFormat(String inFormat) {
		this.inFormat = inFormat;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getDataType() {
		return this.dataType;
	}

    public void setDataType(int type) {
    	this.dataType = type;
    }
    
	public int getCDataType() {
		return this.cDataType;
	}

    public void setCDataType(int type) {
    	this.cDataType = type;
    }
    
    public String getType() {
    	return type;
    }

    public void setType(String colType) {
    	// This throws NullPointerException on null. An unknown name is stored uppercased but
    	// leaves dataType unchanged.
    	type = colType.toUpperCase();
    	if ("CHAR".equals(type)) {
    		dataType = Types.CHAR;
    	} else if ("VARCHAR".equals(type)) {
    		dataType = Types.VARCHAR;
    	} else if ("DOUBLE".equals(type)) {
    		dataType = Types.DOUBLE;
    	} else if ("REAL".equals(type)) {
    		dataType = Types.REAL;
    	} else if ("INT".equals(type)) {
    		dataType = Types.INTEGER;
    	} else if ("TINYINT".equals(type)) {
    		dataType = Types.TINYINT;
    	} else if ("SMALLINT".equals(type)) {
    		dataType = Types.SMALLINT;
    	} else if ("BIGINT".equals(type)) {
    		dataType = Types.BIGINT;
    	} else if ("DATE".equals(type)) {
    		dataType = Types.DATE;
    	} else if ("TIME".equals(type)) {
    		dataType = Types.TIME;
    	} else if ("TIMESTAMP".equals(type)) {
    		dataType = Types.TIMESTAMP;
    	} else if ("FLOAT".equals(type)) {
    		dataType = Types.FLOAT;
    	} else if ("BINARY".equals(type)) {
    		dataType = Types.BINARY;
    	} else if ("NUMERIC".equals(type)) {
    		dataType = Types.NUMERIC;
    	} else if ("DECIMAL".equals(type)) {
    		dataType = Types.DECIMAL;
    	}
    }

    public String getCtype() {
    	return ctype;
    }

    public void setCtype(String ctype) {
    	this.ctype = ctype.toUpperCase();
    }
    
    public long getOffset() {
		return offset;
	}
    
    public long getIndOffset() {
		return indOffset;
	}
    
    public void setOffset(String value) {
		offset = Long.parseLong(value);
	}
    
    public void setOffset(long value) {
		offset = value;
	}
    
    public void setIndOffset(String value) {
		indOffset = Long.parseLong(value);
	}

    public void setIndOffset(long value) {
		indOffset = value;
	}

    public int getIndLength() {
		return indLength;
	}

    public void setIndLength(String value) {
		indLength = Integer.parseInt(value);
	}

    public void setIndLength(int value) {
		indLength = value;
	}

    public short getSizeOfWChar() {
		return sizeOfWChar;
	}

	public void setSizeOfWChar(short sizeOfWChar) {
		this.sizeOfWChar = sizeOfWChar;
	}

	public int getOrdinal() {
		return ordinal;
	}

    public void setOrdinal(int ordinal) {
    	this.ordinal = ordinal;
    }

    public int getDecimalDigits() {
    	return decimalDigits;
    }

    public void setDecimalDigits(int decimalDigit) {
    	this.decimalDigits = decimalDigit;
    }

    public String getName() {
    	return name;
    }

    public void setName(String columnName) {
    	this.name = columnName;
    }

    public boolean isValueSet() {
    	return isValueSet;
    }

    public boolean isDropped() {
    	return isDropped;
    }

    public void setDropped(boolean isDropped) {
    	this.isDropped = isDropped;
    }

    public boolean isSelect() {
    	return isSelect;
    }

    public void setSelect(boolean is) {
    	isSelect = is;
    }

    public int getNullableIndicator() {
    	return nullableIndicator;
    }

    public void setNullableIndicator(int nullable) {
    	this.nullableIndicator = nullable;
    }
    public long getBufferLength() {
		return bufferLength;
	}

	public void setBufferLength(int size) {
		// The argument is a length in characters or array elements and is scaled by sizeOfWChar.
		// For example, a 10-char string with 4-byte wide chars gives 40.
		size *= sizeOfWChar; //need to multiple charlength by number of bytes per character
		// This only ever grows bufferLength, so it keeps the largest value seen. setValue and a
		// null pack are the only places that reset it to 0.
		if (size > bufferLength) {
			bufferLength = size;
		}
	}

	/**
	 * Currently, the datatypes are extracted from Format which is encoded to the local csm-platform native encoding, whether it be za100 EBCDIC or all other ANSI encodings.
	 * Once the datatypes are extracted, they are converted to UTF-16 which represents how Java processes in-memory character data (IE as UTF-16)
	 */
	
	public String getJavaEncodingFromNativeEncoding() {
		return javaEncodingFromNative;
	}
	
	/**
	 * Call this before setBufferLength if it matters, because sizeOfWChar is read when the buffer
	 * size is scaled.
	 */
	public void setNativeEncoding(int natEncoding) {
		// these native encodings use 4 bytes per wide char
		if (natEncoding == 27 || natEncoding == 26) {
			this.sizeOfWChar = 4;
		}
		this.nativeEncoding = natEncoding;
		this.javaEncodingFromNative = CharSetUtil.getJavaCharacterSet(natEncoding);
	}
	
	/**
	 * @return The integer value of the native (char-encoding, aka cei) that the datatype metadata has been written to currently.
	 */
	public int getNativeEncoding() {
		return this.nativeEncoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getCEI() {
		return cei;
	}

	public void setCEI(int cei) {
		this.cei = cei;
	}

	/***********************************************
	 **************** COLUMN_SET_ARRAY *************
	 **************** COLUMN_SET_ARRAY setters/getters ***********
	 ***********************************************/
	public synchronized boolean addValueToColumnSetArray() {
		boolean success = true;
		if (_COLUMN_SET_ARRAY == null) {
			_COLUMN_SET_ARRAY = new LinkedList<Object>();
			_COLUMN_SET_ARRAY_PACKED_BYTES = new LinkedList<byte[]>();
		}
		//Add value to column's COLUMN SET ARRAY LIST
		_COLUMN_SET_ARRAY.add(value);
		
		// When no value is set, this packs null. The result is then the null-value bytes rather
		// than an empty array.
		byte[] bytes = getValuePackedBytes();
		//Add packedBytes to column's COLUMN SET ARRAY BYTES LIST
		_COLUMN_SET_ARRAY_PACKED_BYTES.add(bytes);
		// This running total must be adjusted on every add and remove, or
		// getColumnSetArrayPackedBytesTotalSize drifts from calculateColumnDataPackedBytesSize.
		columnDataArrayPackedBytesTotalSize += bytes.length;
		
		return success;
	}

	/**
	 * This clears the current value and the whole row set. The two lists stay allocated but empty.
	 */
	public synchronized void resetValue() {
		value = null;
		isValueSet = false;
		valuePackedBytes = null;
		clearColumnSetArray();
	}

	/**
	 * This throws NullPointerException if nothing was ever added, and IndexOutOfBoundsException
	 * for a bad index. isValueSet is left unchanged.
	 */
	public synchronized void moveColumnSetValueToCurrent(int index) {
		value = _COLUMN_SET_ARRAY.get(index);
		valuePackedBytes = _COLUMN_SET_ARRAY_PACKED_BYTES.get(index);
	}
	
	/**
	 * This throws NoSuchElementException on an empty set and NullPointerException before the first
	 * add.
	 */
	public synchronized void removeLastValueFromColumnSet() {
		_COLUMN_SET_ARRAY.removeLast();//remove last value from the list
		byte[] lastOne = _COLUMN_SET_ARRAY_PACKED_BYTES.removeLast();//remove last value from the list
		columnDataArrayPackedBytesTotalSize -= lastOne.length;
	}
	
	public synchronized void clearColumnSetArray() {
		columnDataArrayPackedBytesTotalSize = 0;
		if ( _COLUMN_SET_ARRAY != null && !_COLUMN_SET_ARRAY.isEmpty() ) {
			_COLUMN_SET_ARRAY.clear();
		}
		if ( _COLUMN_SET_ARRAY_PACKED_BYTES != null && !_COLUMN_SET_ARRAY_PACKED_BYTES.isEmpty() ) {
			_COLUMN_SET_ARRAY_PACKED_BYTES.clear();
		}
	}
	
	/***********************************************
	 **************** VALUE setters/getters ********
	 ***********************************************/
	
	// This is the actual physical data
	public synchronized void setValue(final Object paramValue) {
		// bufferLength is reset before packing, so it reflects only this value and not earlier
		// ones.
		bufferLength = 0;
		value = paramValue;
		isValueSet = true;
		// The bytes are packed eagerly here, so later reads return the cached array and don't
		// repack.
		valuePackedBytes = packColumnValue(value);
	}

	public synchronized Object getValue() {
		/**
		 * This method is now invoked during setup/initializing of all record fields.
		 * We need to ensure that the packedBytes are initialied at this point
		 */
		getValuePackedBytes();
		return value;
	}

	public synchronized Object getValue(int index) {
		// An index of -1 means the current value rather than a row-set entry.
		if (index == -1) {
			return value;
		}
		return _COLUMN_SET_ARRAY.get(index);
	}

	public synchronized byte[] getValuePackedBytes() {
		if (valuePackedBytes == null) {
			valuePackedBytes = packColumnValue(value);
		}
		return valuePackedBytes;
	}
	
	public synchronized byte[] getValuePackedBytes(int index) {
		if (index == -1) {
			return getValuePackedBytes();
		}
		byte[] bytes = _COLUMN_SET_ARRAY_PACKED_BYTES.get(index);
		// Entries added by addValueToColumnSetArray are never null, so this branch repacks only
		// for a null slot. The new bytes are appended at the end, not stored at the index.
		if (bytes == null) {
			Object theValue = _COLUMN_SET_ARRAY.get(index);
			bytes = packColumnValue(theValue);
			_COLUMN_SET_ARRAY_PACKED_BYTES.add(bytes);
		}
		return bytes;
	}

	public synchronized int getValuePackedBytesSize() {
		return getValuePackedBytes().length;
	}
	
	public synchronized int getValuePackedBytesSize(int index) {
		return getValuePackedBytes(index).length;
	}
	
	public synchronized LinkedList<Object> getColumnSetArray() {
		return this._COLUMN_SET_ARRAY;
	}
	public synchronized int getColumnSetArraySize() {
		// This throws NullPointerException before the first addValueToColumnSetArray.
		return _COLUMN_SET_ARRAY.size();
	}
	public synchronized long getColumnSetArrayPackedBytesTotalSize() {
		return columnDataArrayPackedBytesTotalSize;
		
	}
	public synchronized long calculateColumnDataPackedBytesSize() {
		long totalBytes = 0;
		// This recomputes the total from the list itself, as a check against the running total.
		for (byte[] bytes : _COLUMN_SET_ARRAY_PACKED_BYTES) {
			totalBytes += bytes.length;
		}
		return totalBytes;
	}
	
	/** strict packing of value */
	private byte[] packColumnValue(Object theValue) {
		byte[] bytes = null;
		if (theValue == null) {
			bufferLength = 0;
			// For null, bufferLength is set to 0 and placeholder bytes keyed by ordinal are
			// returned, not an empty array.
			bytes = BytesSerializer.nullValue2ByteArray(ordinal);
		} else if (theValue instanceof String) {
			bytes = BytesSerializer.string2ByteArray(ordinal, (String) theValue);
			// For a String the length is counted in chars, so setBufferLength scales it by
			// sizeOfWChar.
			setBufferLength(((String) theValue).length());
		} else if (theValue instanceof byte[]) {
			bytes = BytesSerializer.byteArray2ByteArray(ordinal, (byte[]) theValue);
			setBufferLength(((byte[]) theValue).length);
		} else if (theValue instanceof Number) {
			if (theValue instanceof BigDecimal) {
				bytes = BytesSerializer.bigDecimal2ByteArray(ordinal, (BigDecimal) theValue);
			} else {
				bytes = BytesSerializer.number2ByteArray(ordinal, (Number) theValue);
			}
			// This takes bytes[4] of the serialized form as the length. A byte is signed, so any
			// length above 127 becomes negative, and setBufferLength then ignores it.
			setBufferLength(bytes[4] /*bufferLength is always the 5th index*/);
		} else if (theValue instanceof TimeRepresentation) {
			// The wrapper is unwrapped first. If the raw value is none of Date, Time or Timestamp,
			// bytes stays null and bytes[4] throws NullPointerException.
			theValue = ((TimeRepresentation)theValue).getRawDateTimeValue();
			if (theValue instanceof Date) {
				bytes = BytesSerializer.date2ByteArray(ordinal, (Date) theValue);
			} else if (theValue instanceof Time) {
				bytes = BytesSerializer.time2ByteArray(ordinal, (Time) theValue);
			} else if (theValue instanceof Timestamp) {
				bytes = BytesSerializer.timeStamp2ByteArray(ordinal, (Timestamp) theValue);
			}
			setBufferLength(bytes[4] /*bufferLength is always the 5th index*/);
		} else {
			// Any other type packs to an empty array and leaves bufferLength unchanged.
			bytes = new byte[0];
		}
		return bytes;
	}
}

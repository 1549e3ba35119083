package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.access.hadoop.ep.utils.CharSetUtil;

import java.nio.charset.Charset;
import java.sql.Types;

/**
 * Contains meta information for each column.
 * 
 */
public class EPRecordMetadataInfo {
	
	/**
	 * Resolved once, when the class loads, from the JVM default charset; changing the default
	 * charset later does not affect it.
	 */
	public static final String JVM_DEFAULT_CHARACTER_ENCODING = Charset.defaultCharset().name();
	
	/**
	 * Every instance starts from this native code, so all columns share the JVM-derived encoding
	 * unless setNativeEncoding is called again.
	 */
	public static final int NATIVE_CEI_FROM_JVM_CHARACTER_ENCODING =
		CharSetUtil.getNativeEncoding(JVM_DEFAULT_CHARACTER_ENCODING);
	
	public static final int SIZE_OF_BYTE = 1;
	public static final int SIZE_OF_TINYINT = 1;	
	public static final int SIZE_OF_SMALLINT = 2;
	public static final int SIZE_OF_CHAR = 2;
	public static final int SIZE_OF_SHORT = 2;
	public static final int SIZE_OF_INTEGER = 4;
	public static final int SIZE_OF_BIGINT = 8; 
	public static final int SIZE_OF_LONG = 8;
	/**
	 * REAL and FLOAT use 8 bytes here, the same as DOUBLE, not the 4 bytes of a Java float.
	 */
	public static final int SIZE_OF_REAL = 8;
	public static final int SIZE_OF_FLOAT = 8;
	public static final int SIZE_OF_DOUBLE = 8;
	public static final int SIZE_OF_DATE = 6;
	public static final int SIZE_OF_TIME = 6;
	public static final int SIZE_OF_TIMESTAMP = 16;
	public static final int SIZE_OF_NUMERIC = 19;
	public static final int SIZE_OF_DECIMAL = 19;
	
	private short sizeOfWChar = 2;
	private String name;
	private int ordinal;
	private int byteLength;
	/**
	 * byteLength can exceed charLength for multi-byte encodings; for example 10 characters at a
	 * sizeOfWChar of 4 give 40 bytes.
	 */
	private int charLength; // length in characters for CHAR/VACHR types
	private int decimalDigits;
	private int dataType;
	private int cDataType;
	private String type;
	private String ctype;
	private int nullableIndicator;
	
	private  boolean isValueSet;
	private  String offset;
	
	private String encoding; // Column level encoding
	private String format, inFormat, tag;
	
	private String javaEncodingFromNative;
	private int nativeEncoding;
	
	/**
	 * default constructor
	 */
	public EPRecordMetadataInfo() {
		// Setting the native encoding here also fixes sizeOfWChar and javaEncodingFromNative, so
		// those two are never left unset on a new instance.
		this.setNativeEncoding(NATIVE_CEI_FROM_JVM_CHARACTER_ENCODING);		
	} 
	
	/**
	 * sizeOfWChar is only ever raised to 4 and never reset to 2, so calling this again with a
	 * 2-byte encoding keeps the earlier width.
	 */
	private void setNativeEncoding(int natEncoding) {
		// these native encodings use 4-byte wide characters
		if (natEncoding == 27||natEncoding== 26) {
			sizeOfWChar = 4;  // we need to set the wChar size in the converter used
		}
		this.nativeEncoding = natEncoding;
		this.javaEncodingFromNative = CharSetUtil.getJavaCharacterSet(natEncoding);
	}

	/**
	 * @return the sizeOfWChar
	 */
	public short getSizeOfWChar() {
		return sizeOfWChar;
	}
	
	/**
	 * @return the byteLength
	 */
	public int getByteLength() {
		return byteLength;
	}

	/**
	 * @param byteLength the byteLength to set
	 */
	public void setByteLength(int byteLength) {
		this.byteLength = byteLength;
	}

	/**
	 * @return the charLength
	 */
	public int getCharLength() {
		return charLength;
	}

	/**
	 * @param charLength the charLength to set
	 */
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

	/**
	 * @return the dataType
	 */
	public int getDataType() {
		return dataType;
	}
	/**
	 * @param type the dataType to set
	 */
	public void setDataType(int type) {
		this.dataType = type;
	}

	/**
	 * @return the C dataType
	 */
	public int getCDataType() {
		return cDataType;
	}
	/**
	 * @param type the C dataType to set
	 */
	public void setCDataType(int type) {
		this.cDataType = type;
	}
	/**
	 * 
	 * @return the type
	 */
	public String getType() { 
		return type;
	}
	
	/**
	 *
	 * @param colType column type represented by a String
	 */
	public void setType(String colType) {  
		// Upper-casing first makes matching case-insensitive: "varchar" and "VarChar" both map to
		// Types.VARCHAR. A null colType throws NullPointerException here.
		this.type = colType.toUpperCase();
		 
		// A name outside this list (for example "DECIMAL" or "STRING") leaves dataType at its
		// previous value, which is 0 if nothing set it, while type still stores the new name.
		if("CHAR".equals(type)) {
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
		}  
	}
	
	/**
	 * 
	 * @return the ctype
	 */
	public String getCtype() {
		return ctype;
	}

	/**
	 * 
	 * @param ctype the ctype to set
	 */
	public void setCtype(String ctype) {
		// A null ctype throws NullPointerException because it is upper-cased before storing.
		this.ctype = ctype.toUpperCase();
	}
	
	/** 
	 *
	 * @return offset
	 */
	public String getOffset() {
		return offset;
	}
	/**
	 * 
	 * @param offset to set
	 */
	public void setOffset(String offset) {
		this.offset = offset; 
	}

	/**
	 * 
	 * @return column ordinal
	 */
	public int getOrdinal() {
		return ordinal;
	}

	/**
	 * 
	 * @param ordinal to set
	 */
	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}
	
	/**
	 * 
	 * @return decimalDigits
	 */
	public int getDecimalDigits() {
		return decimalDigits;
	}

	/**
	 * 
	 * @param decimalDigit the decimalDigits to set
	 */
	public void setDecimalDigits(int decimalDigit) {
		this.decimalDigits = decimalDigit;
	}
 
	/**
	 * 
	 * @return name of the column
	 */
	public String getName() { 
		return name;
	}

	/**
	 * 
	 * @param columnName to set
	 */
	public void setName(String columnName) {
		this.name = columnName;
	}
	
	/**
	 * 
	 * @return boolean if data has been set for this value
	 */
	public boolean isValueSet() {
		return isValueSet;
	}

	/**
	 * 
	 * @param isSet set the value
	 */
	protected void setIsValueSet(boolean isSet) {
		this.isValueSet = isSet;
	}

	/**
	 * 
	 * @return a Integer indicator if this column is nullable
	 */
	public int getNullableIndicator() {
		return nullableIndicator;
	}

	/**
	 * 
	 * @param nullable indicator to set
	 */
	public void setNullableIndicator(int nullable) {
		this.nullableIndicator = nullable;
	} 
	
	/**
	 * 
	 * @return the Java encoding to use to map from native character data
	 */
	public String getJavaEncodingFromNativeEncoding(){
		return javaEncodingFromNative;
	}
	
	public int getNativeEncoding(){
		return this.nativeEncoding;
	}
	
	/**
	 * @return the encoding
	 */
	public String getEncoding() {
		return encoding;
	}
	/**
	 * @param encoding the encoding to set
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

}

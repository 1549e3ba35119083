/*
 * Defines the type names that Hdmd documents use as string constants. It is a holder class only:
 * every member is a static final String, and there is no behaviour. The upper-case SQL-style names
 * come first. Then comes a second set of shorter names, bound to the same String objects. The last
 * set is lower-case storage type names.
 */
package com.ralnoro.hadoop.ep.hdmd.schema;

/**
 * Namespace for data types used in Hdmd documents.
 */
public class HdmdTypes {

	/**
	 * The private constructor means nothing can create an instance. Code refers to the constants
	 * through the class name.
	 */
	private HdmdTypes() {
		super();
	}

	public static final String TYPE_DOUBLE = "DOUBLE";
	public static final String TYPE_CHAR = "CHAR";
	public static final String TYPE_INT = "INT";
	public static final String TYPE_TINYINT = "TINYINT";
	public static final String TYPE_SMALLINT = "SMALLINT";
	public static final String TYPE_BIGINT = "BIGINT";
	public static final String TYPE_REAL = "REAL";
	public static final String TYPE_FLOAT = "FLOAT";
	public static final String TYPE_VARCHAR = "VARCHAR";
	public static final String TYPE_DATE = "DATE";
	public static final String TYPE_TIME = "TIME";
	public static final String TYPE_TIMESTAMP = "TIMESTAMP";
	public static final String TYPE_DECIMAL = "DECIMAL";
	public static final String TYPE_NUMERIC = "NUMERIC";
	public static final String TYPE_BINARY = "BINARY";

	// Aliases

	public static final String DOUBLE = TYPE_DOUBLE;
	/**
	 * Each alias refers to the same String object as its TYPE_ constant, so comparing them with ==
	 * or equals gives the same result. For example, CHAR == TYPE_CHAR is true.
	 */
	public static final String CHAR = TYPE_CHAR;
	public static final String INT = TYPE_INT;
	public static final String TINYINT = TYPE_TINYINT;
	public static final String SMALLINT = TYPE_SMALLINT;
	public static final String BIGINT = TYPE_BIGINT;
	public static final String REAL = TYPE_REAL;
	public static final String FLOAT = TYPE_FLOAT;
	public static final String VARCHAR = TYPE_VARCHAR;
	public static final String DATE = TYPE_DATE;
	public static final String TIME = TYPE_TIME;
	public static final String TIMESTAMP = TYPE_TIMESTAMP;
	public static final String DECIMAL = TYPE_DECIMAL;
	public static final String NUMERIC = TYPE_NUMERIC;
	public static final String BINARY = TYPE_BINARY;

	/**
	 * The lower-case names are a separate vocabulary from the upper-case ones above. No constant
	 * maps one set onto the other, so any translation between them must be written elsewhere.
	 */
	public static final String C_TYPE_DOUBLE = "double";
	public static final String C_TYPE_CHAR = "char";

	/**
	 * Integer storage names come in signed and unsigned pairs by bit width: 8, 16, 32 and 64.
	 */
	public static final String C_TYPE_INT8 = "int8";
	public static final String C_TYPE_UINT8 = "uint8";

	public static final String C_TYPE_INT16 = "int16";
	public static final String C_TYPE_UINT16 = "uint16";

	public static final String C_TYPE_INT32 = "int32";
	public static final String C_TYPE_UINT32 = "uint32";

	public static final String C_TYPE_INT64 = "int64";
	public static final String C_TYPE_UINT64 = "uint64";

	public static final String C_TYPE_FLOAT = "float";
	public static final String C_TYPE_BINARY = "binary";

	public static final String C_TYPE_NUMERIC = "numeric";
	public static final String C_TYPE_DECIMAL = "decimal";

}

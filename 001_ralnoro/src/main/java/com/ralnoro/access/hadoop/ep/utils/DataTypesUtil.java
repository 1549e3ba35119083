/*
 * Maps a column type name onto a fixed set of upper-case type names. For example, " numeric "
 * becomes DECIMAL, and any unknown name becomes VARCHAR.
 */
package com.ralnoro.access.hadoop.ep.utils;

public class DataTypesUtil {
	public DataTypesUtil() {
	}
	
	/**
	 * The input is upper-cased and trimmed before comparison, so " bigint" matches BIGINT. NUMERIC
	 * maps to DECIMAL, any unlisted name falls back to VARCHAR, and a null type throws
	 * NullPointerException.
	 */
	public static String getHdmdDataType(String type) {		
		type = type.toUpperCase().trim();
		if ("BIGINT".equalsIgnoreCase(type)) {
			return "BIGINT";		
		} else if ("CHAR".equalsIgnoreCase(type)) {
			return "CHAR";		
		} else if ("DATE".equalsIgnoreCase(type)) {
			return "DATE";		
		} else if ("DOUBLE".equalsIgnoreCase(type)) {
			return "DOUBLE";		
		} else if ("INT".equalsIgnoreCase(type)) {
			return "INT";		
		} else if ("REAL".equalsIgnoreCase(type)) {
			return "REAL";		
		} else if ("FLOAT".equalsIgnoreCase(type)) {
			return "FLOAT";		
		} else if ("SMALLINT".equalsIgnoreCase(type)) {
			return "SMALLINT";		
		} else if ("TIME".equalsIgnoreCase(type)) {
			return "TIME";		
		} else if ("TIMESTAMP".equalsIgnoreCase(type)) {
			return "TIMESTAMP";		
		} else if ("TINYINT".equalsIgnoreCase(type)) {
			return "TINYINT";		
		} else if ("VARCHAR".equalsIgnoreCase(type)) {
			return "VARCHAR";		
		} else if ("DECIMAL".equalsIgnoreCase(type)) {
			return "DECIMAL";		
		} else if ("NUMERIC".equalsIgnoreCase(type)) {
			return "DECIMAL";		
		} else if ("BINARY".equalsIgnoreCase(type)) {
			return "BINARY";		
		}		
		
		return "VARCHAR";
	}

}

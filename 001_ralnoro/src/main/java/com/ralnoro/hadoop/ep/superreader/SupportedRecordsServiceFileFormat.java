package com.ralnoro.hadoop.ep.superreader;

/**
 * The Hive table input formats whose tables are read through RecordService when it is installed.
 */
public enum SupportedRecordsServiceFileFormat {
	/**
	 * Names are compared as strings, so these classes need not be on the classpath.
	 */
	TEXT("org.apache.hadoop.mapred.TextInputFormat"),
	SEQUENCE("org.apache.hadoop.mapred.SequenceFileInputFormat"),
	RCFILE("org.apache.hadoop.hive.ql.io.RCFileInputFormat"),
	AVRO("org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat"),
	PARQUET("org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat");

	private final String inputFormatClassName;

	private SupportedRecordsServiceFileFormat(String inputFormatClassName) {
		this.inputFormatClassName = inputFormatClassName;
	}

	/**
	 * @param hiveInputFormatClassName the input format class name of the table
	 * @return true when the class name is one of the supported formats; false for null
	 */
	public static boolean isSupportedFileFormat(String hiveInputFormatClassName) {
		for (SupportedRecordsServiceFileFormat format : values()) {
			// Exact, case-sensitive match. equals is called on the constant, so a null argument
			// returns false, and subclasses of these formats do not match.
			if (format.inputFormatClassName.equals(hiveInputFormatClassName)) {
				return true;
			}
		}
		return false;
	}
}

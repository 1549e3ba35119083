/*
 * Names the JVM system properties that tune the JDBC partition readers, and reads the numeric and
 * boolean ones with defaults. Each constant pairs a property name with a description. The static
 * helpers look up the value with System.getProperty on every call, so a changed property takes
 * effect on the next call.
 */
package com.ralnoro.spark.ep;

public enum JDBCProperties {

	SAS_SPARK_JDBC_CONCURRENT_READERS("sas.spark.jdbc.concurrent.readers", "Specifies the number of concurrent Partition Readers."),
	SAS_SPARK_JDBC_MAX_CACHED_RECORDS_PER_READER("sas.spark.jdbc.max.cached.records.per.reader", "Specifies the maximum number of cached records per reader."),
	SAS_SPARK_JDBC_USE_LINKED_TRANSFER_QUEUE("sas.spark.jdbc.use.linked.transfer.queue", "Specified if the Partition Container will use linked transfer queues."),
	SAS_SPARK_JDBC_SPARK_CONF_DIR("sas.spark.jdbc.spark.conf.dir", "Specifies the path of the SPARK_CONF_DIR."), 
	SAS_SPARK_JDBC_HADOOP_CONF_DIR("sas.spark.jdbc.hadoop.conf.dir", "Specifies the path of the HADOOP_CONF_DIR."), 
	SAS_SPARK_JDBC_HADOOP_VERSION("sas.spark.jdbc.hadoop.version", "Specifies Hadoop version being used (HDP_VERSION)."), 
	SAS_SPARK_JDBC_SPARK_MAJOR_VERSION("sas.spark.jdbc.spark.major.version", "Specifies Spark Version version being used (SPARK_MAJOR_VERSION)."), 
	SAS_SPARK_JDBC_YARN_CONF_DIR("sas.spark.jdbc.yarn.conf.dir", "Specifies Yarn Configuration directory (YARN_CONF_DIR).");


	public final static int SAS_SPARK_JDBC_DEFAULT_CONCURRENT_READERS = 2;
	/*
	 * Default 'sas.spark.jdbc.concurrent.readers' property value,
	 * used if this property is not specified. 
	 */
	
	private String name;
	private String description;

	JDBCProperties(String propName, String propDescription) {
		name = propName;
		description = propDescription;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Non-numeric, zero or negative values fall back to the default: "abc", "0" and "-3" all give
	 * the default, while "8" gives 8. A missing property is read as the default's own text.
	 */
	private static int getNumericValue(String propName, int defaultValue) {

		int number = 0;

		// Get numeric value
		String value = System.getProperty(propName, "" + defaultValue);

		try {
			number = Integer.parseInt(value);
			if (number <= 0)
				number = defaultValue;
		} catch (NumberFormatException nfe) {
			number = defaultValue;
		}

		return number;
	}
	
	private static boolean getBooleanValue(String propName) {
		
		String value = System.getProperty(propName, "false");
		// Only "true", in any letter case, enables the flag; a missing property or any other text
		// gives false.
		if (value.toLowerCase().equals("true"))
		    return true;
		else
		    return false;
	}

	public static boolean useLinkedTransferQueue() {
		return getBooleanValue(SAS_SPARK_JDBC_USE_LINKED_TRANSFER_QUEUE.getName());
	}
	
	public static int getConcurrentReaders() {
		return getNumericValue(SAS_SPARK_JDBC_CONCURRENT_READERS.getName(), SAS_SPARK_JDBC_DEFAULT_CONCURRENT_READERS);
	}

	public static int getMaximumCachedRecordsPerReader() {
		// Without a valid setting, the reader cache is effectively unbounded at Integer.MAX_VALUE
		// records.
		return getNumericValue(SAS_SPARK_JDBC_MAX_CACHED_RECORDS_PER_READER.getName(), Integer.MAX_VALUE);
	}

}

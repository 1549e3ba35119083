/*
 * Pairs each supported output kind with a Hadoop OutputFormat class, a record layout name, and the
 * key and value classes for map output and for final job output. A caller picks one constant and
 * reads all six settings from its getters. The values are set once in the constructor and have no
 * setters.
 */
package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.BinaryOutputFormat;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputFormat;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;
import com.ralnoro.hadoop.ep.versa.VersaOutputFormat;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hive.hcatalog.data.HCatRecord;

/**
 * Enum of output file formats currently supported
 *
 */
public enum OutputFileType {

	/**
	 * The record layout string is not always the constant's own name: SPD and VERSA use FIXED, and
	 * HCAT uses DELIMITED.
	 */
	DELIMITED (TextOutputFormat.class, "DELIMITED", NullWritable.class, Text.class, NullWritable.class, Text.class),
	FIXED (BinaryOutputFormat.class, "FIXED", NullWritable.class, BytesWritable.class, NullWritable.class, BytesWritable.class),
	SPD (SPDOutputFormat.class, "FIXED", NullWritable.class, BytesWritable.class, NullWritable.class, BytesWritable.class),
	/**
	 * Only HCAT has job output types that differ from its map output types: it writes
	 * CodeAcceleratorKeyWritable keys with HCatRecord values.
	 */
	HCAT (HCatWrapperOutputFormat.class, "DELIMITED", NullWritable.class, BytesWritable.class, CodeAcceleratorKeyWritable.class, HCatRecord.class),
	/**
	 * NATIVE has the same output format and Writable types as FIXED; only the record layout string
	 * tells them apart.
	 */
	NATIVE (BinaryOutputFormat.class, "NATIVE", NullWritable.class, BytesWritable.class, NullWritable.class, BytesWritable.class),
	VERSA (VersaOutputFormat.class, "FIXED", NullWritable.class, BytesWritable.class, NullWritable.class, BytesWritable.class);

	private Class<?> outputFormatClass;
	private String recordFormat;
	private Class<?> mapOutKeyClass;
	private Class<?> mapOutValueClass;
	private Class<?> jobOutKeyClass;
	private Class<?> jobOutValueClass;

	/**
	 * Arguments follow constant order: output format, layout, map key, map value, job key, job
	 * value.
	 */
	private OutputFileType(Class<?> theClass, String recFormat, Class<?> mapOutKey, Class<?> mapOutValue, Class<?> joboutKey, Class<?> joboutValue)
	{
		outputFormatClass = theClass;
		recordFormat = recFormat;
		mapOutKeyClass = mapOutKey;
		mapOutValueClass = mapOutValue;
		jobOutKeyClass = joboutKey;
		jobOutValueClass = joboutValue;
	}

	public Class<?> getOutputFormatClass() {
		return outputFormatClass;
	}

	public String getRecordFormat() {
		return recordFormat;
	}

	public Class<?> getMapOutKeyClass() {
		return mapOutKeyClass;
	}

	public Class<?> getMapOutValueClass() {
		return mapOutValueClass;
	}

	public Class<?> getJobOutKeyClass() {
		return jobOutKeyClass;
	}

	public Class<?> getJobOutValueClass() {
		return jobOutValueClass;
	}
}

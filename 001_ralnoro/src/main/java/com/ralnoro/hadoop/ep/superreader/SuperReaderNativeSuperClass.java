package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.hadoop.ep.NativeBuffer;

import java.io.IOException;

import org.apache.hadoop.mapred.Reporter;

/**
 * This superclass allows mappers using the Spark native interface to
 * implement and use super readers.
 * 
 */
public abstract class SuperReaderNativeSuperClass<K, V> extends SuperReaderSuperClass<K, V> {

	/**
	 * Create a SuperReaderNativeSuperClass.
	 * @param reporter a Hadoop {@link Reporter}
	 */
	public SuperReaderNativeSuperClass(Reporter reporter) {
		// The reporter is already stored by the superclass constructor; this assignment repeats
		// it.
		super(reporter);
		this.reporter = reporter;
	}
	
	/**
	 * Mappers using native super readers must implement this method.
	 * This method is called by the super reader thread when
	 * in the Spark native interface mode. This method 
	 * writes input records to the NativeBuffer
	 * passed in the parameter list.
	 * 
	 * @param buffer the native buffer to fill
	 * @return false when the current split has no more records
	 */
	public abstract boolean next(NativeBuffer buffer) throws IOException;
}

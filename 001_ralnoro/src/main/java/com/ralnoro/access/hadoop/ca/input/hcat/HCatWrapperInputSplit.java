/*
 * Wraps an HCatSplit so it can be handed around as a mapred InputSplit, passing length, locations
 * and serialization through to it. getInnerSplit returns the wrapped split for use with
 * mapreduce-side readers.
 */
package com.ralnoro.access.hadoop.ca.input.hcat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.mapred.InputSplit;
import org.apache.hive.hcatalog.mapreduce.HCatSplit;

/**
 * A wrapper that adapts HCatSplit (the mapreduce variety) to
 * InputSplit (i.e. it adapts HCatInputFormat to the mapred variety).
 *
 */
public class HCatWrapperInputSplit implements InputSplit {

	private HCatSplit inner;
	
	/**
	 * Leaves inner null; readFields must run before any other method, as happens when Hadoop
	 * deserializes a Writable.
	 */
	public HCatWrapperInputSplit() {
		
	}
	
	public HCatWrapperInputSplit(HCatSplit inner) {
		this.inner = inner;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// A fresh HCatSplit on every read, so no state from an earlier read carries over.
		this.inner = new HCatSplit();
		this.inner.readFields(in);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		this.inner.write(out);
	}

	@Override
	public long getLength() throws IOException {
		return this.inner.getLength();
	}

	@Override
	public String[] getLocations() throws IOException {
		return this.inner.getLocations();
	}
	
	public org.apache.hadoop.mapreduce.InputSplit getInnerSplit() {
		return this.inner;
	}

}

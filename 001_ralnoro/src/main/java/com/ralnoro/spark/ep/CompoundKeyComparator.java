/*
 * Orders SerializableBytesWritable keys by comparing their bytes lexicographically, using only the
 * first getLength bytes of each backing array so spare buffer space past the length is ignored.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;

import java.io.Serializable;

import org.apache.hadoop.io.WritableComparator;

public class CompoundKeyComparator extends WritableComparator implements Serializable {

	private static final long serialVersionUID = 5220706992429157477L;
	
	@Override
	  public int compare(Object k1, Object k2) {
	    // A key of any other type makes these casts throw ClassCastException.
	    SerializableBytesWritable key1 = (SerializableBytesWritable) k1;
	    SerializableBytesWritable key2 = (SerializableBytesWritable) k2;
	    return compareBytes(key1.getBytes(), 0, key1.getLength(),
	        key2.getBytes(), 0, key2.getLength());
	  }
	
}

/*
 * Maps a key/value pair to its key decoded as a String, which can then be used as a grouping key.
 * The value is decoded only so it can be logged.
 */
package com.ralnoro.spark.ep.xperim.functions;

import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;
import com.ralnoro.spark.ep.functions.GenericFunction;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.Function;

import scala.Tuple2;

public class GroupByFunction extends GenericFunction implements Function<Tuple2<Writable, Writable>, String> {
	
	private static Logger logger = Logger.getLogger(GroupByFunction.class);
	private static final long serialVersionUID = 15000L;
	
	@Override
	public String call(Tuple2<Writable, Writable> v1) throws Exception {
		// Both sides must be SerializableBytesWritable, or the casts throw.
		SerializableBytesWritable key = (SerializableBytesWritable)v1._1;
		SerializableBytesWritable value = (SerializableBytesWritable)v1._2;
		
		// Decoding stops at getLength so that bytes past the valid data are left out of the key.
		String ks = new String(key.getBytes(), 0, key.getLength());
		String vs = new String(value.getBytes(), 0, value.getLength());
		logger.info("MAP_VALUE: k=[" + ks + "]  v=[" + vs +"]");
		return ks;
	}

}

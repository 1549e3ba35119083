/*
 * Logs each value with its first character as a key and returns the value unchanged.
 */
package com.ralnoro.spark.ep.xperim.functions;

import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;
import com.ralnoro.spark.ep.functions.GenericFunction;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.Function;

public class MapperFunction extends GenericFunction implements Function<Writable, Writable> {

	private static Logger logger = Logger.getLogger(MapperFunction.class);
	private static final long serialVersionUID = 15000L;

	@Override
	public Writable call(Writable value) throws Exception {
		byte[] v = ((SerializableBytesWritable)value).getBytes();

		// Only getLength bytes are decoded, leaving out buffer bytes past the valid data.
		String vs = new String(v, 0, ((SerializableBytesWritable)value).getLength());
		// The decoded value must hold at least one character; an empty value makes substring
		// throw.
		String ks = vs.substring(0, 1);
		SerializableBytesWritable k = new SerializableBytesWritable();
		k.set(ks.getBytes(), 0, ks.length());
		logger.info("MAP_VALUE: k=["+ks+"]  v=["+vs+"]");
		
		return value;
	}
}

/*
 * Reduces two values by logging both and returning a fresh random UUID, so the result never
 * depends on the inputs. The returned value holds the UUID's text bytes.
 */
package com.ralnoro.spark.ep.xperim.functions;

import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;
import com.ralnoro.spark.ep.functions.GenericFunction;

import java.util.UUID;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.Function2;

public class ReducerFunction extends GenericFunction implements Function2<Writable, Writable, Writable> {

	
	private static Logger logger = Logger.getLogger(ReducerFunction.class);
	private static final long serialVersionUID = 15000L;
	
	@Override
	public Writable call(Writable v1, Writable v2) throws Exception {
		SerializableBytesWritable k = (SerializableBytesWritable)v1;
		String ks = new String(k.getBytes());
		
		SerializableBytesWritable v = (SerializableBytesWritable)v2;
		// Here the whole backing array is decoded, not just getLength bytes.
		String vs = new String(v.getBytes());
		logger.info("Reducer function has been called. v1=["+ks+"]  v2=["+vs+"]");
		
		String s = UUID.randomUUID().toString();
		SerializableBytesWritable bww = new SerializableBytesWritable();
		// A UUID string is 36 ASCII characters, so its length equals its byte count.
		bww.set(s.getBytes(), 0, s.length());
		return bww;
	}
	
}

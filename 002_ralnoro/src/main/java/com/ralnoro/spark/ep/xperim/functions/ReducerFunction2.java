/*
 * Reduce function over key/value tuples that logs the second tuple's runtime key and value classes
 * and its decoded contents. The first tuple is never read.
 */
package com.ralnoro.spark.ep.xperim.functions;

import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;
import com.ralnoro.spark.ep.functions.GenericFunction;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.Function2;

import scala.Tuple2;

public class ReducerFunction2 extends GenericFunction implements 
	Function2<Tuple2<Writable, Writable>, Tuple2<Writable, Writable>, Tuple2<Writable, Writable>> {

	
	private static Logger logger = Logger.getLogger(ReducerFunction2.class);
	private static final long serialVersionUID = 15000L;
	
	@Override
	public Tuple2<Writable, Writable> call(Tuple2<Writable, Writable> v1, 
										   Tuple2<Writable, Writable> v2)
			throws Exception {
		
		// The classes are logged before the casts below, so if a cast fails the log still shows
		// the actual type.
		logger.info(v2._1().getClass().getName());
		logger.info(v2._2().getClass().getName());
	
		SerializableBytesWritable k = (SerializableBytesWritable)v2._1();

		SerializableBytesWritable v = (SerializableBytesWritable)v2._2();
	
		// The whole backing arrays are decoded here, not just the first getLength bytes.
		logger.info("K=["+new String(k.getBytes()) +"] V=[" + new String(v.getBytes())+"]");
	
		return null;
	
	}
	
	
	
}

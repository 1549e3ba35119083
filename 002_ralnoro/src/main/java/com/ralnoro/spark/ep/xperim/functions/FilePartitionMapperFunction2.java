/*
 * Flattens grouped Writable records into one list of values and logs each value with its key. Each
 * input tuple holds a key and every value grouped under it; the output keeps the values in input
 * order and drops the keys. For example, key A with values v1 and v2 followed by key B with v3
 * yields v1, v2, v3.
 */
package com.ralnoro.spark.ep.xperim.functions;

import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;
import com.ralnoro.spark.ep.functions.GenericFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.FlatMapFunction;

import scala.Tuple2;

public class FilePartitionMapperFunction2 extends GenericFunction 
	implements FlatMapFunction<Iterator<Tuple2<Writable, Iterable<Writable>>>, Writable> {
	
	private static Logger logger = Logger.getLogger(FilePartitionMapperFunction2.class);
	private static final long serialVersionUID = 15000L;	
	
	public FilePartitionMapperFunction2() {
		super();
	}
	
	
	@Override
	public Iterator<Writable> call(Iterator<Tuple2<Writable, Iterable<Writable>>> keysPartition) 
			throws Exception {
		List<Writable> result = new ArrayList<Writable>();
		// An empty partition returns an empty iterator at once, after logging it.
		if(! keysPartition.hasNext()) {
			logger.info("Received an empty partition.");
			return result.iterator();
		}
		while(keysPartition.hasNext()) {

			Tuple2<Writable, Iterable<Writable>> tuple = keysPartition.next();
			Iterable<Writable> recordsPartition = tuple._2;
			// Keys and values must be SerializableBytesWritable, or the casts throw
			// ClassCastException.
			SerializableBytesWritable key = (SerializableBytesWritable)tuple._1;
		
			// Only the first getLength bytes are decoded, leaving out any buffer tail past the
			// valid data.
			String ks = new String(key.getBytes(), 0 , key.getLength());
			
			Iterator<Writable> itRec = recordsPartition.iterator();
			while(itRec.hasNext()) {
				SerializableBytesWritable value = (SerializableBytesWritable)itRec.next();
				
				logger.info("MAP PARTITION: K=["+ks+"] V=["+new String(value.copyBytes()).toString() +"]" +
						" HASHCODES K=["+key.hashCode()+"] V=["+value.hashCode()+"]");
				// Values are collected into an in-memory list, so the whole partition is held at
				// once.
				result.add(value);	
			} 
		}
		
		return result.iterator();
	}

}

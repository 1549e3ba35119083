/*
 * Turns each incoming key/value pair into a new pair whose key and value are new
 * SerializableBytesWritable instances built from the originals, so the returned tuple does not
 * hold the incoming objects.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;

import org.apache.hadoop.io.Writable;
import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

public class MapToPairFunction extends GenericFunction implements PairFunction<Tuple2<Writable, Writable>, Writable, Writable> {

    private static final long serialVersionUID = 15000L;

    @Override
    public Tuple2<Writable, Writable> call(Tuple2<Writable, Writable> tuple) throws Exception {
        // Both casts throw ClassCastException unless the pair actually holds
        // SerializableBytesWritable objects.
        SerializableBytesWritable key = (SerializableBytesWritable) tuple._1;
        SerializableBytesWritable value = (SerializableBytesWritable) tuple._2;

        SerializableBytesWritable newKey = new SerializableBytesWritable(key);
        SerializableBytesWritable newValue = new SerializableBytesWritable(value);

        return new Tuple2<Writable, Writable>(newKey, newValue);
    }
}

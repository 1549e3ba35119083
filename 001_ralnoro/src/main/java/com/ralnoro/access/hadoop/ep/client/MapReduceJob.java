package com.ralnoro.access.hadoop.ep.client;

import java.io.IOException;

import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

/**
 * The mapper class of every standard Embedded Process job. SuperInputFormat and SuperReader.isEPJob
 * recognise an EP job by this class name.
 * <p>
 * The embedded process does the work of the task inside the record reader: either SuperMapRunner
 * (TaskRunner) calls next() once and waits for the engine, or the default map runner calls next()
 * on an EpRecordReader, whose processNext() pushes the whole split to the engine and returns false.
 * Output goes through SuperWriterChannel, not through the collector. So no record ever reaches
 * map(), and map() passes nothing on.
 */
public class MapReduceJob<K1, V1, K2, V2> extends MapReduceBase implements Mapper<K1, V1, K2, V2> {

    /**
     * The framework creates the mapper by reflection, so a public no-argument constructor is
     * required.
     */
    public MapReduceJob() {
        super();
    }

    /**
     * Left empty on purpose. Anything emitted here would go to the collector, which EP output does
     * not use.
     */
    @Override
    public void map(K1 key, V1 value, OutputCollector<K2, V2> output, Reporter reporter) throws IOException {
    }
}

/*
 * Runs the grouped key/value partitions of a pair RDD through the task channels and returns rows
 * for a dataset. The call obtains the task environment from the broadcast context, opens a file
 * input channel and a dataset output channel bound to a local list, then hands off to
 * processPairPartitionedPartition, which feeds every grouped value in and closes both channels.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.FileInputChannel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

import scala.Tuple2;

public class PairPartitionedToDatasetFunction extends GenericFunction implements FlatMapFunction<Iterator<Tuple2<Writable, Iterable<Writable>>>, Row> {
    private static final Logger logger = Logger.getLogger(PairPartitionedToDatasetFunction.class);
    private static final long serialVersionUID = 15000L;

    public PairPartitionedToDatasetFunction(Broadcast<TaskContext> broadcastTaskCtxt) {
        super(broadcastTaskCtxt);

        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Row> call(Iterator<Tuple2<Writable, Iterable<Writable>>> keysPartition) throws Exception {
        // The rows returned are whatever this list holds after processing; it is given to the
        // output channel opener below.
        List<Row> result = new LinkedList<Row>();
        // An empty partition returns an empty iterator before any environment or channel is set
        // up.
        if (!keysPartition.hasNext()) {
            logger.info("Received an empty partition.");
            return result.iterator();
        }

        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        FileInputChannel inputChannel = SparkTaskAgent.openFileInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openDatasetPartitionOutputChannel(taskCtxt, result);

        // Both channels are closed inside this call, before the list's iterator is returned.
        processPairPartitionedPartition(keysPartition, taskCtxt, inputChannel, outputChannel);

        return result.iterator();
    }
}

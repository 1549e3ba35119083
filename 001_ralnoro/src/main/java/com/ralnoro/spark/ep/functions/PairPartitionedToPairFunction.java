/*
 * Feeds the grouped values of each partition through the task channels and returns key/value pairs
 * to Spark. The environment comes from the broadcast context; a file input channel and a pair
 * output channel bound to a local list are then opened in that order, and
 * processPairPartitionedPartition consumes every value and closes both channels.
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
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class PairPartitionedToPairFunction extends GenericFunction implements PairFlatMapFunction<Iterator<Tuple2<Writable, Iterable<Writable>>>, Writable, Writable> {
    private static final Logger logger = Logger.getLogger(PairPartitionedToPairFunction.class);
    private static final long serialVersionUID = 15000L;

    public PairPartitionedToPairFunction(Broadcast<TaskContext> broadcastTaskCtxt) {
        super(broadcastTaskCtxt);

        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Tuple2<Writable, Writable>> call(Iterator<Tuple2<Writable, Iterable<Writable>>> partition) throws Exception {
        // The pairs returned are the contents of this list after processing; it is passed to
        // openPairPartitionOutputChannel below.
        List<Tuple2<Writable, Writable>> result = new LinkedList<Tuple2<Writable, Writable>>();
        // An empty partition yields an empty iterator without creating the environment or opening
        // any channel.
        if (!partition.hasNext()) {
            logger.info("Received an empty partition.");
            return result.iterator();
        }

        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        FileInputChannel inputChannel = SparkTaskAgent.openFileInputChannel(taskCtxt);
        OutputChannelInterface outChannel = SparkTaskAgent.openPairPartitionOutputChannel(taskCtxt, result);

        // An IOException raised while feeding values propagates to Spark only after both channels
        // have been closed.
        processPairPartitionedPartition(partition, taskCtxt, inputChannel, outChannel);

        return result.iterator();
    }
}

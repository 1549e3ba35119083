/*
 * Consumes grouped key/value partitions for their side effect only. Values are fed through a file
 * input channel, results go to the channel opened by openSuperWriterChannel, and nothing is
 * returned to Spark.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.FileInputChannel;

import java.util.Iterator;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class PairPartitionedToFileFunction extends GenericFunction implements VoidFunction<Iterator<Tuple2<Writable, Iterable<Writable>>>> {
    private static final Logger logger = Logger.getLogger(PairPartitionedToFileFunction.class);
    private static final long serialVersionUID = 15000L;

    public PairPartitionedToFileFunction(Broadcast<TaskContext> broadcastTaskCtxt) {
        super(broadcastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public void call(Iterator<Tuple2<Writable, Iterable<Writable>>> keysPartition) throws Exception {

        // Returning early on an empty partition means no task environment or channel is set up for
        // it.
        if (!keysPartition.hasNext()) {
            logger.info("Received an empty partition.");
            return;
        }

        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        FileInputChannel inputChannel = SparkTaskAgent.openFileInputChannel(taskCtxt);
        // Unlike the dataset and pair variants, no local result list is passed here, since this
        // function returns nothing.
        OutputChannelInterface outputChannel = SparkTaskAgent.openSuperWriterChannel(taskCtxt);

        processPairPartitionedPartition(keysPartition, taskCtxt, inputChannel, outputChannel);
    }
}

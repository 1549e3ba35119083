/*
 * Passes one Spark partition of Writable key-value pairs through the EP task environment and
 * returns Tuple2 pairs, for use with mapPartitionsToPair. It gets or creates the task environment
 * from the broadcast task context, then opens a file input channel and a pair output channel that
 * is given the local result list. processPairPartition then moves the data, and the list is
 * returned only once the whole partition is done.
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

/**
 * The <code>FilePairToPairFunction</code> requires a path to a file on disk
 * and returns the results as <code>Tuple2</code> pairs.
 *
 * Usually, this function should be used when the return type of your function is
 * RDD of Tuple2:
 *
 * {@code
 *   ......
 *   JavaPairRDD<Writable, Writable> pairs = fileRDD.mapPartitionsToPair(new FilePairToPairFunction(broadcastCtxt));
 *   ......
 * }
 */

public class FilePairToPairFunction extends GenericFunction implements PairFlatMapFunction<Iterator<Tuple2<Writable, Writable>>, Writable, Writable>
{
    private static final Logger logger = Logger.getLogger(FilePairToPairFunction.class);

    private static final long serialVersionUID = 15000L;

    public FilePairToPairFunction(Broadcast<TaskContext> broadcastTaskCtxt)
    {
        super(broadcastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Tuple2<Writable, Writable>> call(Iterator<Tuple2<Writable, Writable>> partition) throws Exception
    {
        List<Tuple2<Writable, Writable>> result = new LinkedList<Tuple2<Writable, Writable>>();

        // When there are no pairs, an empty iterator is returned and no task environment or
        // channel is created.
        if (!partition.hasNext())
        {
            logger.info("Received an empty partition.");
            return result.iterator();
        }

        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        FileInputChannel inputChannel = SparkTaskAgent.openFileInputChannel(taskCtxt);
        // The result list is handed to the channel here, and its iterator is returned after
        // processPairPartition has finished.
        OutputChannelInterface outputChannel = SparkTaskAgent.openPairPartitionOutputChannel(taskCtxt, result);

        processPairPartition(partition, taskCtxt, inputChannel, outputChannel);

        return result.iterator();
    }
}

/*
 * Passes one Spark partition of Writable key-value pairs through the EP task environment for its
 * side effects. A file input channel takes the pairs, the results go to the super writer channel,
 * and nothing is returned to Spark. The environment is fetched or created from the broadcast task
 * context before either channel is opened.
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

/**
 * The <code>FilePairToFileFunction</code> requires a path to a file on disk
 * on input and writes the results to a file on disk.
 *
 * {@code
 *   ......
 *   fileRDD.foreachPartition(new FilePairToFileFunction(broadcastCtxt));
 *   ......
 * }
 */

public class FilePairToFileFunction extends GenericFunction implements VoidFunction<Iterator<Tuple2<Writable, Writable>>>
{
    private static final Logger logger = Logger.getLogger(FilePairToFileFunction.class);

    private static final long serialVersionUID = 15000L;

    public FilePairToFileFunction(Broadcast<TaskContext> broadcastTaskCtxt)
    {
        super(broadcastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }


    @Override
    public void call(Iterator<Tuple2<Writable, Writable>> partition) throws Exception
    {
        // An empty partition is only logged; no task environment or channel is set up for it.
        if (!partition.hasNext())
        {
            logger.info("Received an empty partition.");
            return;
        }

        // Both channels are opened from this context, so it has to be obtained first.
        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        FileInputChannel inputChannel = SparkTaskAgent.openFileInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openSuperWriterChannel(taskCtxt);

        processPairPartition(partition, taskCtxt, inputChannel, outputChannel);
    }
}

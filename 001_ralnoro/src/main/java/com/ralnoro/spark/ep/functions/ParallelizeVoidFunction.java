/*
 * Runs once per string element for its side effect: it prepares the task environment, opens a
 * dummy input channel and the channel from openSuperWriterChannel, then closes them and logs the
 * elapsed time. The string argument itself is never read.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;

public class ParallelizeVoidFunction extends GenericFunction implements VoidFunction<String> {
    private static final Logger logger = Logger.getLogger(ParallelizeVoidFunction.class);
    private static final long serialVersionUID = 15000L;

    public ParallelizeVoidFunction(Broadcast<TaskContext> broadcastTaskCtxt) {
        super(broadcastTaskCtxt);

        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public void call(String partitionData) throws Exception {
        long start = System.currentTimeMillis();

        // The environment is obtained first because both channel openers below take the resulting
        // context.
        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        SparkTaskAgent.openDummyInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openSuperWriterChannel(taskCtxt);

        // Only the output channel is passed for closing; the input argument is null since no
        // handle to the dummy channel is kept.
        SparkTaskAgent.closeIOChannels(taskCtxt, null, outputChannel);

        UtilityFunctions.printGarbageCollectionStats();
        double executionTime = (double) (System.currentTimeMillis() - start) / 1000;
        logger.info("Function execution time: " + executionTime + " secs.");
    }
}

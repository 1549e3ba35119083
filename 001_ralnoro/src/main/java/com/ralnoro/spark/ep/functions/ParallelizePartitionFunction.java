/*
 * Produces dataset rows for a partition without reading its elements, since the incoming strings
 * are never consumed. It sets up the task environment, opens a dummy input channel and a dataset
 * output channel bound to a local list, then closes the channels and returns the list's contents.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

public class ParallelizePartitionFunction extends GenericFunction implements FlatMapFunction<Iterator<String>, Row> {
    private static final Logger logger = Logger.getLogger(DatasetToDatasetFunction.class);
    private static final long serialVersionUID = 15000L;

    public ParallelizePartitionFunction(Broadcast<TaskContext> broadcastTaskCtxt) {
        super(broadcastTaskCtxt);

        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Row> call(Iterator<String> partition) throws Exception {
        long start = System.currentTimeMillis();
        List<Row> result = new LinkedList<Row>();

        // There is no empty-partition check here, unlike the pair functions, so the environment
        // and channels are set up for every partition.
        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        SparkTaskAgent.openDummyInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openDatasetPartitionOutputChannel(taskCtxt, result);

        // null is passed for the input side because no handle to the dummy channel is kept;
        // closing happens before the list's iterator is returned.
        SparkTaskAgent.closeIOChannels(taskCtxt, null, outputChannel);

        UtilityFunctions.printGarbageCollectionStats();
        // Elapsed milliseconds become seconds, e.g. 1200 ms logs 1.2 secs.
        double executionTime = (double) (System.currentTimeMillis() - start) / 1000;
        logger.info("Function execution time: " + executionTime + " secs.");

        return result.iterator();
    }
}

package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.SparkInputChannel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

import scala.Tuple2;

/**
 * The <code>DatasetToPairFunction</code> allows to send Spark rows to the EPCS
 * and receive <code>Tuple2</code> pairs from the EPCS using
 * {@link OutputChannelInterface}. The <code>DatasetToPairFunction</code> implements
 * the <code>PairFlatMapFunction</code>. Usually, this function should be used
 * when your function is expected to return a Tuple2.
 *
 * {@code
 *   ......
 *   JavaPairRDD<Writable, Writable> pairs = dataset.javaRDD().mapPartitionsToPair(new DatasetToPairFunction(broadcastCtxt));
 *   ......
 * }
 */

public class DatasetToPairFunction extends GenericFunction implements PairFlatMapFunction<Iterator<Row>, Writable, Writable>
{
    private static final Logger logger = Logger.getLogger(DatasetToPairFunction.class);

    private static final long serialVersionUID = 15000L;

    public DatasetToPairFunction(Broadcast<TaskContext> broadcastTaskCtxt)
    {
        super(broadcastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Tuple2<Writable, Writable>> call(Iterator<Row> partition) throws Exception
    {
        // The pair output channel fills this list, so the returned iterator holds every pair the
        // partition produced.
        List<Tuple2<Writable, Writable>> result = new LinkedList<Tuple2<Writable, Writable>>();

        // An empty partition returns an empty iterator without setting up the task environment or
        // opening any channel.
        if (!partition.hasNext())
        {
            logger.info("Received an empty partition.");
            return result.iterator();
        }

        // Set up the environment first, because both channels opened below are created from it.
        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        SparkInputChannel inputChannel = SparkTaskAgent.openInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openPairPartitionOutputChannel(taskCtxt, result);

        processDatasetPartition(partition, taskCtxt, inputChannel, outputChannel);

        return result.iterator();
    }
}

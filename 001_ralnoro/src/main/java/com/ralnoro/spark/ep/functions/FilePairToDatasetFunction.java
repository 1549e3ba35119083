/*
 * Runs one Spark partition of Writable key-value pairs through the EP task environment and returns
 * its results as Spark Rows. It fetches or creates the task environment from the broadcast task
 * context. It then opens a file input channel and a dataset output channel that is given the local
 * result list, and processPairPartition drives the pairs through them. The list's iterator is
 * returned only after the whole partition has been processed.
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

/**
 * The <code>FilePairToDatasetFunction</code> requires a path to a file on disk
 * and returns the dataset as Spark Rows.
 *
 * Usually, this function should be used when the return type of your function is
 * an RDD/Row:
 *
 * {@code
 *   ......
 *   JavaRDD<Row> rows = fileRDD.mapPartitions(new FilePairToDatasetFunction(broadcastCtxt));
 *   ......
 * }
 */

public class FilePairToDatasetFunction extends GenericFunction implements FlatMapFunction<Iterator<Tuple2<Writable, Writable>>, Row>
{
    private static final Logger logger = Logger.getLogger(FilePairToDatasetFunction.class);

    private static final long serialVersionUID = 15000L;

    public FilePairToDatasetFunction(Broadcast<TaskContext> broadcastTaskCtxt)
    {
        super(broadcastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Row> call(Iterator<Tuple2<Writable, Writable>> partition) throws Exception
    {
        List<Row> result = new LinkedList<Row>();

        // An empty partition returns at once, without creating the task environment or opening any
        // channel.
        if (!partition.hasNext())
        {
            logger.info("Received an empty partition.");
            return result.iterator();
        }

        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        FileInputChannel inputChannel = SparkTaskAgent.openFileInputChannel(taskCtxt);
        // The output channel is handed the same list whose iterator is returned below, after
        // processPairPartition has finished.
        OutputChannelInterface outputChannel = SparkTaskAgent.openDatasetPartitionOutputChannel(taskCtxt, result);

        processPairPartition(partition, taskCtxt, inputChannel, outputChannel);

        return result.iterator();
    }
}

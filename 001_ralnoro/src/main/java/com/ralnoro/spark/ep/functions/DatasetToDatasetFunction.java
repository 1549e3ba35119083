package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.SparkInputChannel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapPartitionsFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

/**
 * The <code>DatasetToDatasetFunction</code> allows to send/exchange data with the
 * EPCS using {@link SparkInputChannel} and {@link OutputChannelInterface} respectively.
 * The <code>DatasetToDatasetFunction</code> class implements the <code>MapPartitionsFunction</code>.
 *
 * Usually, this function should be used when the return type of your function is
 * a Dataset of Rows:
 *
 * {@code
 *   ......
 *   Dataset<Row> result = dataset.mapPartitions(new DatasetToDatasetFunction(broadcastCtxt), encoder);
 *   ......
 * }
 */

public class DatasetToDatasetFunction extends GenericFunction implements MapPartitionsFunction<Row, Row>
{
    private static final Logger logger = Logger.getLogger(DatasetToDatasetFunction.class);

    private static final long serialVersionUID = 15000L;

    public DatasetToDatasetFunction(Broadcast<TaskContext> broadcastTaskCtxt)
    {
        super(broadcastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Row> call(Iterator<Row> partition) throws Exception
    {
        // Filled by the output channel while the partition is processed; returned only after
        // processing ends.
        List<Row> result = new LinkedList<Row>();

        // An empty partition returns at once without setting up the task environment or opening
        // any channel.
        if (!partition.hasNext())
        {
            logger.info("Received an empty partition.");
            return result.iterator();
        }

        // The task environment comes from the broadcast context and is set up before either
        // channel opens, because both channels are opened from it.
        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        SparkInputChannel inputChannel = SparkTaskAgent.openInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openDatasetPartitionOutputChannel(taskCtxt, result);

        processDatasetPartition(partition, taskCtxt, inputChannel, outputChannel);

        return result.iterator();
    }
}

package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.SparkInputChannel;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

/**
 * The <code>DatasetToFileFunction</code> allows to send/exchange data with the
 * EPCS using {@link SparkInputChannel} and {@link OutputChannelInterface} respectively.
 * The <code>DatasetToFileFunction</code> implements the <code>ForeachPartitionFunction</code>.
 *
 * The results are written by the super writer channel, nothing is returned:
 *
 * {@code
 *   ......
 *   dataset.foreachPartition(new DatasetToFileFunction(broadcastCtxt));
 *   ......
 * }
 */

public class DatasetToFileFunction extends GenericFunction implements ForeachPartitionFunction<Row>
{
    /**
     * The logger is static, so it is not serialized with the function.
     */
    private static final Logger logger = Logger.getLogger(DatasetToFileFunction.class);

    private static final long serialVersionUID = 15000L;

    public DatasetToFileFunction(Broadcast<TaskContext> broadcastTaskCtxt)
    {
        super(broadcastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public void call(Iterator<Row> partition) throws Exception
    {
        // An empty partition returns at once, so no environment is set up and no output is written
        // for it.
        if (!partition.hasNext())
        {
            logger.info("Received an empty partition.");
            return;
        }

        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        SparkInputChannel inputChannel = SparkTaskAgent.openInputChannel(taskCtxt);
        // Results go to the super writer channel instead of being returned, so this function
        // produces no Spark output.
        OutputChannelInterface outputChannel = SparkTaskAgent.openSuperWriterChannel(taskCtxt);

        processDatasetPartition(partition, taskCtxt, inputChannel, outputChannel);

    }
}

/*
 * Serves as a serializable base for Spark partition functions that feed records from a Spark
 * partition into an input channel and then close the input and output channels together. A
 * broadcast TaskContext is held and read through getTaskContext, and subclasses pass that context
 * to SparkTaskAgent to prepare the task environment. The three process methods differ only in
 * record shape: Spark rows, key/value Writable pairs, or keys grouped with iterables of values.
 * Each one logs the elapsed seconds and the record count only when the channels close without
 * error.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.TaskAccumulator;
import com.ralnoro.spark.ep.channels.FileInputChannel;
import com.ralnoro.spark.ep.channels.SparkInputChannel;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;

import scala.Tuple2;

public class GenericFunction implements Serializable {
    private static final Logger logger = Logger.getLogger(GenericFunction.class);
    public static final long serialVersionUID = 15000L;
    /**
     * Set by the one-argument constructor or by setBroadcastTaskContext; getTaskContext
     * dereferences it, so it must be set before that call.
     */
    private Broadcast<TaskContext> broacastTaskContext;
    private ExpressionEncoder<Row> rowEncoder;
    private Encoder<?> encoder;

    public GenericFunction(Broadcast<TaskContext> broadcastTaskCtxt) {
        this.broacastTaskContext = broadcastTaskCtxt;
    }

    public GenericFunction() {
    }

    /**
     * @param broacastTaskContext the broacastTaskContext to set
     */
    public void setBroadcastTaskContext(Broadcast<TaskContext> broacastTaskContext) {
        this.broacastTaskContext = broacastTaskContext;
    }

    public Broadcast<TaskContext> getBroadcastTaskContext() {
        return broacastTaskContext;
    }

    /**
     * Reads the broadcast's value on each call; subclasses hand the result to
     * SparkTaskAgent.getOrCreateEPTaskEnvironment.
     */
    public TaskContext getTaskContext() {
        return broacastTaskContext.value();
    }

    public ExpressionEncoder<Row> getRowEncoder() {
        return rowEncoder;
    }

    public void setRowEncoder(ExpressionEncoder<Row> rowEncoder) {
        this.rowEncoder = rowEncoder;
    }

    public void setEncoder(Encoder<?> encoder) {
        this.encoder = encoder;
    }

    public Encoder<?> getEncoder() {
        return encoder;
    }

    /**
     * Goes through the broadcast context, so it has the same precondition as getTaskContext.
     */
    public TaskAccumulator getTaskAccumulator() {
        return getTaskContext().getTaskAccumulator();
    }

    /**
     * Streams every row of the partition into the input channel and counts them in size; the
     * output channel is taken only so that both channels are closed together.
     */
    protected void processDatasetPartition(Iterator<Row> partition, TaskContext taskCtxt,
            SparkInputChannel inputChannel, OutputChannelInterface outputChannel) throws IOException {
        long start = System.currentTimeMillis();
        long size = 0;

        try {
            // A fetch size of zero or less skips reading the partition entirely, yet the channels
            // are still closed in the finally block and a size of 0 is logged.
            if (taskCtxt.getFetchSize() > 0) {
                while (partition.hasNext()) {
                    size++;
                    inputChannel.serializeSparkRow(partition.next());
                }
            }
        } catch (IOException e) {
            logger.error("FAILED to execute function: Error: " + e.getMessage());
            // The caught IOException is wrapped in a new one, so callers see the logged failure as
            // its cause.
            throw new IOException(e);
        } finally {
            // Runs on success and on failure alike, so the channels are closed even when
            // serialization throws; the timing log below is reached only on success.
            SparkTaskAgent.closeIOChannels(taskCtxt, inputChannel, outputChannel);
        }

        UtilityFunctions.printGarbageCollectionStats();
        // Milliseconds are converted to seconds as a double, e.g. 2500 ms elapsed gives 2.5 secs.
        double executionTime = (double) (System.currentTimeMillis() - start) / 1000;
        logger.info("Function execution time: " + executionTime + " secs. Partition Size: " + size + ".");
    }

    protected void processPairPartition(Iterator<Tuple2<Writable, Writable>> partition, TaskContext taskCtxt, FileInputChannel inputChannel,
            OutputChannelInterface outputChannel) throws IOException {
        long start = System.currentTimeMillis();
        long size = 0;

        try {
            if (taskCtxt.getFetchSize() > 0) {
                while (partition.hasNext()) {
                    size++;
                    Tuple2<Writable, Writable> next = partition.next();
                    // Only the value of each pair is serialized; the key in next._1 is not used.
                    inputChannel.serializeFileRecord(next._2);
                }
            }
        } catch (IOException e) {
            logger.error("FAILED to execute function: Error: " + e.getMessage());
            throw new IOException(e);
        } finally {
            SparkTaskAgent.closeIOChannels(taskCtxt, inputChannel, outputChannel);
        }

        double executionTime = (double) (System.currentTimeMillis() - start) / 1000;
        logger.info("Function execution time: " + executionTime + " secs. Partition Size: " + size);
    }

    /**
     * Here the input is grouped: each key arrives with an Iterable of values, and every one of
     * those values is sent to the input channel.
     */
    protected void processPairPartitionedPartition(Iterator<Tuple2<Writable, Iterable<Writable>>> keysPartition, TaskContext taskCtxt,
            FileInputChannel inputChannel, OutputChannelInterface outputChannel) throws IOException {
        long start = System.currentTimeMillis();
        long size = 0;

        try {
            if (taskCtxt.getFetchSize() > 0) {
                while (keysPartition.hasNext()) {
                    Tuple2<Writable, Iterable<Writable>> next = keysPartition.next();
                    for (Writable value : next._2) {
                        // size counts values, not keys: two keys with 3 and 4 values give a logged
                        // size of 7.
                        size++;
                        inputChannel.serializeFileRecord(value);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("FAILED to execute function: Error: " + e.getMessage());
            throw new IOException(e);
        } finally {
            SparkTaskAgent.closeIOChannels(taskCtxt, inputChannel, outputChannel);
        }

        double executionTime = (double) (System.currentTimeMillis() - start) / 1000;
        logger.info("Function execution time: " + executionTime + " secs. All partitions Size: " + size);
    }
}

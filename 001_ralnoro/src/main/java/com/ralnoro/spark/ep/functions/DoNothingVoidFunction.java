/*
 * A per-partition ForeachPartitionFunction that logs one message and returns without reading the
 * partition's rows. It can be built with or without a broadcast task context.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

/**
 *
 * The EP asks the Spark Task Agent to do nothing!
 * Just return!
 */

public class DoNothingVoidFunction extends GenericFunction implements ForeachPartitionFunction<Row>
{
    private static final Logger logger = Logger.getLogger(DoNothingVoidFunction.class);

    private static final long serialVersionUID = 15000L;


    public DoNothingVoidFunction(Broadcast<TaskContext> broadcastTaskCtxt)
    {
        super(broadcastTaskCtxt);
    }


    public DoNothingVoidFunction()
    {
        super();
    }

    @Override
    public void call(Iterator<Row> partition) throws Exception
    {
        // The iterator is never advanced, so empty and non-empty partitions take the same path.
        logger.info("Do nothing! Just return.");
    }
}

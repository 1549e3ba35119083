/*
 * A per-row ForeachFunction whose call ignores each row and returns at once. It can be built with
 * or without a broadcast task context, and its call produces no output.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;

import org.apache.spark.api.java.function.ForeachFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

/**
 *
 * The EP asks the Spark Task Agent to do nothing!
 * Just return!
 *
 */

public class DoNothingDatasetVoidFunction extends GenericFunction implements ForeachFunction<Row>
{
    private static final long serialVersionUID = 15000L;


    public DoNothingDatasetVoidFunction(Broadcast<TaskContext> broadcastTaskCtxt)
    {
        super(broadcastTaskCtxt);
    }


    public DoNothingDatasetVoidFunction()
    {
        super();
    }

    @Override
    public void call(Row t) throws Exception
    {
    }
}

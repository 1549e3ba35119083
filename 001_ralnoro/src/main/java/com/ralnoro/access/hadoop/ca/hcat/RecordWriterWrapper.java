/*
 * Forwards mapred writes and the close to a mapreduce HCatalog RecordWriter. The task context
 * given at construction is kept because the mapreduce close needs it. The mapred close supplies
 * only a Reporter, which is ignored.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;

import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hive.hcatalog.data.HCatRecord;

/**
 * A wrapper that adapts HCatalog's record writer (the mapreduce variety) to the mapred
 * RecordWriter. The writer only takes HCatRecords; the key is not written.
 */
public class RecordWriterWrapper implements RecordWriter<WritableComparable<?>, HCatRecord> {

    private final org.apache.hadoop.mapreduce.RecordWriter<WritableComparable<?>, HCatRecord> inner;
    private final TaskAttemptContext context;

    public RecordWriterWrapper(org.apache.hadoop.mapreduce.RecordWriter<WritableComparable<?>, HCatRecord> recordWriter,
            TaskAttemptContext context) {
        this.inner = recordWriter;
        this.context = context;
    }

    @Override
    public void write(WritableComparable<?> key, HCatRecord value) throws IOException {
        try {
            // The key is handed on as given; an interruption becomes a CodeAcceleratorException
            // that carries the original as its cause.
            inner.write(key, value);
        } catch (InterruptedException e) {
            throw new CodeAcceleratorException(e);
        }
    }

    @Override
    public void close(Reporter reporter) throws IOException {
        try {
            // Ends the inner writer with the saved context; the reporter plays no part.
            inner.close(context);
        } catch (InterruptedException e) {
            throw new CodeAcceleratorException(e);
        }
    }
}

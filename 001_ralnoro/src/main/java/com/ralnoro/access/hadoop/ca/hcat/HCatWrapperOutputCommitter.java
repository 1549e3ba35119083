package com.ralnoro.access.hadoop.ca.hcat;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;

import java.io.IOException;

import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.OutputCommitter;
import org.apache.hadoop.mapred.TaskAttemptContext;
import org.apache.hadoop.mapred.TaskAttemptContextImpl;
import org.apache.hadoop.mapred.TaskAttemptID;
import org.apache.hadoop.mapred.TaskID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;

/**
 * A wrapper that adapts HCatalog's output committer (the mapreduce variety) to the mapred
 * OutputCommitter. HCatalog's committer publishes what HCatWrapperOutputFormat wrote into the
 * table and adds the partitions the records named.
 */
public class HCatWrapperOutputCommitter extends OutputCommitter {

    /** HCatalog's committer for the given task. */
    private static org.apache.hadoop.mapreduce.OutputCommitter getInner(org.apache.hadoop.mapreduce.TaskAttemptContext context)
            throws IOException {
        try {
            // A new HCatalog committer is built for every call, so this class carries no state
            // between calls.
            return new HCatOutputFormat().getOutputCommitter(context);
        } catch (InterruptedException e) {
            throw new CodeAcceleratorException(e);
        }
    }

    /**
     * The configuration HCatalog writes and commits under. HCatalog finishes its files with the
     * job's own committer, so that must be Hadoop's file committer there, not this class.
     */
    static JobConf innerConf(JobConf conf) {
        // A copy, so the job's own configuration keeps whatever committer it was given.
        JobConf innerConf = new JobConf(conf);
        innerConf.setOutputCommitter(FileOutputCommitter.class);
        return innerConf;
    }

    private static TaskAttemptContext innerContext(JobConf conf, TaskAttemptID id) {
        return new TaskAttemptContextImpl(innerConf(conf), id);
    }

    /** Context for the job-level calls, under the job's id. */
    private static TaskAttemptContext innerContext(JobContext context) {
        // Job-level calls have no task attempt. Setup, commit and abort all use the same attempt 0
        // of JOB_SETUP task 0 under the job's id, so HCatalog sees one id for every job-level
        // call.
        return innerContext(context.getJobConf(), new TaskAttemptID(new TaskID(context.getJobID(), TaskType.JOB_SETUP, 0), 0));
    }

    private static TaskAttemptContext innerContext(TaskAttemptContext context) {
        // Task calls keep the real attempt id, so HCatalog works on that attempt's files.
        return innerContext(context.getJobConf(), context.getTaskAttemptID());
    }

    @Override
    public void setupJob(JobContext context) throws IOException {
        TaskAttemptContext inner = innerContext(context);
        getInner(inner).setupJob(inner);
    }

    @Override
    public void commitJob(JobContext context) throws IOException {
        TaskAttemptContext inner = innerContext(context);
        getInner(inner).commitJob(inner);
    }

    @Override
    public void abortJob(JobContext context, int runState) throws IOException {
        TaskAttemptContext inner = innerContext(context);
        // Only KILLED maps to KILLED. Every other run state is reported as FAILED.
        getInner(inner).abortJob(inner, (runState == JobStatus.KILLED)
                ? org.apache.hadoop.mapreduce.JobStatus.State.KILLED : org.apache.hadoop.mapreduce.JobStatus.State.FAILED);
    }

    @Override
    public void setupTask(TaskAttemptContext context) throws IOException {
        TaskAttemptContext inner = innerContext(context);
        getInner(inner).setupTask(inner);
    }

    @Override
    public boolean needsTaskCommit(TaskAttemptContext context) throws IOException {
        TaskAttemptContext inner = innerContext(context);
        return getInner(inner).needsTaskCommit(inner);
    }

    @Override
    public void commitTask(TaskAttemptContext context) throws IOException {
        TaskAttemptContext inner = innerContext(context);
        getInner(inner).commitTask(inner);
    }

    @Override
    public void abortTask(TaskAttemptContext context) throws IOException {
        TaskAttemptContext inner = innerContext(context);
        getInner(inner).abortTask(inner);
    }
}

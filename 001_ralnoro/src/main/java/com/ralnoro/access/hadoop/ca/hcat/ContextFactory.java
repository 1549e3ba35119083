package com.ralnoro.access.hadoop.ca.hcat;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContextImpl;
import org.apache.hadoop.mapred.TaskAttemptContextImpl;
import org.apache.hadoop.mapred.TaskAttemptID;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.Progressable;

/**
 * Builds the mapreduce contexts that HCatalog's input and output formats take from a mapred
 * JobConf.
 */
public class ContextFactory {

    /**
     * Only static factories, so the class is never instantiated.
     */
    private ContextFactory() {
    }

    /**
     * Context of the running task attempt, whose id the framework puts in the configuration. Outside
     * a task (on the client) the id is an empty one.
     */
    public static TaskAttemptContext newTaskAttemptContext(JobConf conf) {
        // forName gives null when the property is unset, for example on the client. A malformed id
        // throws instead.
        TaskAttemptID id = TaskAttemptID.forName(conf.get("mapreduce.task.attempt.id"));
        return new TaskAttemptContextImpl(conf, (id == null) ? new TaskAttemptID() : id);
    }

    /**
     * The job id and progress may be null, as checkOutputSpecs passes them.
     */
    public static JobContext newJobContext(JobConf conf, JobID jobId, Progressable progress) {
        return new JobContextImpl(conf, jobId, progress);
    }
}

package com.ralnoro.hadoop.ep.client;

import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.Counters.Counter;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * The reporter of a LOCAL job, which runs the map runner in the client JVM without a task
 * tracker: status lines go to the log and counters are kept in this object.
 */
public class DummyReporter implements Reporter {

    private static final Logger logger = Logger.getLogger(DummyReporter.class);

    /**
     * findCounter creates a counter on first lookup. Counts live only as long as this reporter.
     */
    private final Counters counters = new Counters();

    @Override
    public void setStatus(String status) {
        // Status lines are logged at INFO.
        logger.info(status);
    }

    /**
     * No heartbeat is kept in a local run, so progress reports are dropped.
     */
    @Override
    public void progress() {
    }

    /**
     * Nothing tracks the progress of a local run.
     */
    @Override
    public float getProgress() {
        return 0.0f;
    }

    @Override
    public Counter getCounter(Enum<?> name) {
        return counters.findCounter(name);
    }

    @Override
    public Counter getCounter(String group, String name) {
        return counters.findCounter(group, name);
    }

    @Override
    public void incrCounter(Enum<?> key, long amount) {
        counters.incrCounter(key, amount);
    }

    @Override
    public void incrCounter(String group, String counter, long amount) {
        counters.incrCounter(group, counter, amount);
    }

    /**
     * A local job hands the split straight to the record reader and never to the reporter.
     */
    @Override
    public InputSplit getInputSplit() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("A local job has no input split in its reporter.");
    }
}

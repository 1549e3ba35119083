/*
 * Owns the single native embedded-process handle for the JVM and the cache of task contexts built
 * on it. getTaskContext or augmentTaskContext builds a context through createTaskEnvironment,
 * which runs the native setup steps in a fixed order and starts DS2. openInputChannel and the
 * output channel opener then attach channels, and closeIOChannels detaches them, tearing the
 * environment down and dropping the cache entry when the last counted channel closes. The cache is
 * a plain HashMap, so each method that touches it is static synchronized on the class, and a
 * shutdown hook destroys the core environment when the JVM exits.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.hadoop.ep.output.SuperWriterChannel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;

import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Stages the SAS Embedded Process in a JVM and caches its task environments,
 * so that an identical environment is not created twice.
 * The synchronized methods ensure that only one task environment is created per cache identifier.
 * Only the Hadoop configuration (JobConf object) is used to determine task parameters.
 */
public class TaskAgent {
    private static final Logger logger = Logger.getLogger(TaskAgent.class);
    private static final DynamicEmbeddedProcess epNativeInterface;

    static {
        // An IOException here is rethrown unchecked, which fails class initialization, so any
        // later use of TaskAgent in this JVM fails as well.
        try {
            epNativeInterface = DynamicEmbeddedProcess.getInstance();
            Runtime.getRuntime().addShutdownHook(new ShutdownHook(epNativeInterface));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cache of EP task environments that can be reused.
     * The key is the task context identifier.
     */
    private static final HashMap<String, TaskContext> _EP_TASK_CONTEXT_CACHE;

    static {
        _EP_TASK_CONTEXT_CACHE = new HashMap<String, TaskContext>();
    }

    private TaskAgent() {
    }

    /**
     * Returns the cached task context, creating the task environment on first use.
     */
    public static synchronized TaskContext getTaskContext(JobConf job) throws IOException {
        // The key is the JobConf class name, a constant, so every caller in this JVM shares one
        // cache entry and the job argument is used only when that entry is first built.
        String ctxtId = JobConf.class.getName();
        TaskContext cachedTaskCtxt = _EP_TASK_CONTEXT_CACHE.get(ctxtId);
        if (cachedTaskCtxt == null) {
            // createTaskEnvironment works on a copy of this context, which is why the identifier
            // is set on the returned object rather than on taskCtxt.
            TaskContext taskCtxt = new TaskContext(job);
            cachedTaskCtxt = createTaskEnvironment(taskCtxt);
            cachedTaskCtxt.setIdentifier(ctxtId);
            _EP_TASK_CONTEXT_CACHE.put(ctxtId, cachedTaskCtxt);
            logger.info("Returned a new Task Context. ID: " + ctxtId);
        } else {
            logger.info("Re-using Task Context. ID: " + ctxtId);
        }
        return cachedTaskCtxt;
    }

    /**
     * Removes the task context from the cache once its task environment is destroyed, so that the
     * next task in this JVM creates a new one.
     */
    public static synchronized void removeTaskContext(TaskContext taskCtxt) {
        _EP_TASK_CONTEXT_CACHE.remove(taskCtxt.getIdentifier());
    }

    public static synchronized TaskContext augmentTaskContext(JobConf job) throws IOException {
        // A new context is built on every call, but when an entry already exists under the same
        // constant key it goes unused and the cached one is returned.
        TaskContext taskCtxt = new TaskContext(job);
        taskCtxt.setIdentifier(JobConf.class.getName());
        return augmentTaskContext(taskCtxt);
    }

    /**
     * Returns the task environment cached under the context's identifier,
     * creating it if none is cached yet.
     */
    public static synchronized TaskContext augmentTaskContext(TaskContext taskCtxt) throws IOException {
        TaskContext cachedTaskCtxt = _EP_TASK_CONTEXT_CACHE.get(taskCtxt.getIdentifier());
        if (cachedTaskCtxt == null) {
            // Unlike getTaskContext, no identifier is set on the returned copy here; the map key
            // comes from the caller's context.
            cachedTaskCtxt = createTaskEnvironment(taskCtxt);
            _EP_TASK_CONTEXT_CACHE.put(taskCtxt.getIdentifier(), cachedTaskCtxt);
        }
        return cachedTaskCtxt;
    }

    public static synchronized InputChannel openInputChannel(final TaskContext taskCtxt) {
        // The in-use count doubles as the thread id and name suffix, e.g. the first open gives id
        // 1 and INCHANNEL-1; closeIOChannels counts it back down.
        long count = taskCtxt.getCountInUse().incrementAndGet();
        ThreadInfo threadInfo = new ThreadInfo();
        threadInfo.setId((int) count);
        threadInfo.setName("INCHANNEL-" + count);
        taskCtxt.addToInputThreadInfoVector(threadInfo);
        return new InputChannel(taskCtxt, threadInfo);
    }

    /**
     * Not synchronized and touches neither the in-use count nor the cache; it configures,
     * initializes and then starts the channel.
     */
    public static SuperWriterChannel openOutputSuperWriterChannel(TaskContext taskCtxt, JobConf jobConf) throws IOException {
        SuperWriterChannel superOutputWriterChannel = new SuperWriterChannel(taskCtxt);
        superOutputWriterChannel.setJobConf(jobConf);
        superOutputWriterChannel.initialize();
        superOutputWriterChannel.start();
        return superOutputWriterChannel;
    }

    /**
     * At least one channel must be non-null: the task context comes from the input channel when
     * present, otherwise from the output channel. The class lock is held throughout, including the
     * joins below, so other synchronized TaskAgent calls wait until they finish.
     */
    public static synchronized void closeIOChannels(final InputChannel inChannel, final OutputChannelInterface outChannel) throws IOException {
        TaskContext taskCtxt = null;
        if (inChannel != null) {
            inChannel.close();
            taskCtxt = inChannel.getTaskContext();
            // Input is closed and reported done to the native side before the count is lowered.
            epNativeInterface.inputFilledBufferWriterDone(taskCtxt);
        } else {
            taskCtxt = outChannel.getTaskContext();
        }
        long count = taskCtxt.getCountInUse().decrementAndGet();
        logger.info("Closing input/output channels. Number of pending channels is now: " + count);
        // Only the last counted channel tears down: wait for the DS2 thread, then for the output
        // channel, flush empty output buffers, log summaries, disconnect, destroy and uncache.
        if (count == 0) {
            try {
                taskCtxt.getDonAlvaro().join();
                logger.info("DS2 task execution has been blessed by DonAlvaro.");
                if (outChannel != null) {
                    outChannel.join();
                    int flushCount = epNativeInterface.flushOutputEmptyBuffer(taskCtxt);
                    logger.info("Output channel is finished. Flushed " + flushCount + " empty output buffers.");
                }
            } catch (InterruptedException e) {
                // An interruption restores the interrupt flag and stops before the teardown, which
                // DS2 and the output channel may still be using.
                logger.error(e.getMessage());
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the task channels to complete.");
            }
            epNativeInterface.printInputTaskSummary(taskCtxt);
            if (outChannel != null) {
                epNativeInterface.printOutputTaskSummary(taskCtxt);
            }
            epNativeInterface.disconnect(taskCtxt);
            epNativeInterface.destroyTaskEnv(taskCtxt);
            _EP_TASK_CONTEXT_CACHE.remove(taskCtxt.getIdentifier());
            logger.info("SAS Embedded Process task environment has been destroyed.");
        } else {
            // Other channels remain, so the output channel is only soft-closed and awaited; an
            // interruption here is logged and not rethrown.
            if (outChannel != null) {
                outChannel.softClose();
                try {
                    outChannel.join();
                    logger.info("Soft close of output channel is now complete.");
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    private static TaskContext createTaskEnvironment(TaskContext gTaskCtxt) {
        // Every setup step is applied to a copy of the given context, and that copy is what gets
        // returned and cached.
        TaskContext taskCtxt = new TaskContext(gTaskCtxt);
        try {
            logger.info("Creating Embedded Process task envirionment.");
            // The native steps run in this order: create, queue writers for input and output,
            // connect, prepare, then read and write output metadata, all before DS2 starts.
            epNativeInterface.createTaskEnv(taskCtxt);
            epNativeInterface.initializeInputQueueWriters(taskCtxt);
            epNativeInterface.initializeOutputQueueWriters(taskCtxt);
            epNativeInterface.connect(taskCtxt);
            epNativeInterface.prepare(taskCtxt);
            epNativeInterface.getOutputMetadataInfo(taskCtxt);
            epNativeInterface.writeOutputMetadata(taskCtxt);
            final OutputChannelInterface outChannel = taskCtxt.getOutputChannel();
            if (outChannel != null) {
                outChannel.setTaskContext(taskCtxt);
            }
            // The returned thread is joined by closeIOChannels and TaskRunner before teardown.
            Alvaro donAlvaro = epNativeInterface.executeDS2(taskCtxt);
            taskCtxt.setDonAlvaro(donAlvaro);
            // The fetch size is not requested in grid modes 2 and 4.
            if (taskCtxt.getGridMode() != Constants.GRID_MODE_HPA_OUTPUT &&
                    taskCtxt.getGridMode() != Constants.GRID_MODE_CAS_OUTPUT) {
                epNativeInterface.getFetchSize(taskCtxt);
            }
            return taskCtxt;
        } catch (IOException e) {
            // The failure is recorded on the copy and rethrown unchecked; nothing is cached
            // because callers store the context only after this returns.
            taskCtxt.signalFailureType(Constants.SIGNAL_CREATE_TASK_ENVIRONMENT_FAILURE);
            throw new RuntimeException(e);
        }
    }

    /**
     * Registered once in the static block; when the JVM exits it destroys the core environment of
     * the shared native handle.
     */
    private static class ShutdownHook extends Thread {
        private static final Logger localLogger = Logger.getLogger(ShutdownHook.class);
        DynamicEmbeddedProcess epNative;

        public ShutdownHook(DynamicEmbeddedProcess epNat) {
            epNative = epNat;
        }

        @Override
        public void run() {
            if (epNative != null) {
                epNative.destroyCoreEnv();
                localLogger.info("SAS Embedded Process core environment has been destroyed.");
            }
        }
    }
}

package com.ralnoro.hadoop.ep.output;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.log4j.Logger;

/**
 * The SuperWriterChannel manages a set of writer threads which write output
 * data. An optional user provided output format class can be supplied; it
 * must implement PluggableOutputFormat.
 */
public class SuperWriterChannel extends OutputInterface {
	static Logger logger = Logger.getLogger(SuperWriterChannel.class);

	public SuperWriterChannel(TaskContext ctxt) {
		taskContext = ctxt;
	}

	public void initialize() throws IOException {
		start = System.currentTimeMillis();
		jobConf = this.getJobConf();
		logger.info("Initializing Super Writer Channel.");
		try {
			// Zero or a negative thread count falls back to two fixed writer threads.
			writerThreads = taskContext.getOutputThreads();
			if (writerThreads <= 0) {
				/*
				 * Fall back to two writer threads.
				 */
				writerThreads = 2;
			}
			/*
			 * Work queue for the writer thread pool.
			 */
			LinkedBlockingQueue<Runnable> threadPool = new LinkedBlockingQueue<Runnable>();
			/*
			 * Create the writer thread pool.
			 */
			writerExecutor = new ThreadPoolExecutor(writerThreads,
					writerThreads, Integer.MAX_VALUE, TimeUnit.SECONDS,
					threadPool);
			writerThreadArray = new SuperWriterChannelThread[writerThreads];
			// The output format must be created before the threads start, since each thread reads
			// it through getUserProvidedOutputFormat.
			userProvidedOutputFormat = createUserOutputFormat();
			/*
			 * Initialize and execute the SuperWriter threads.
			 */
			for (int i = 0; i < writerThreads; i++) {
				// The count is raised before each submit so that notifyThreadCompletion, which
				// decrements it, never drops below the number of submitted threads.
				activeThreadCount++;
				writerThreadArray[i] = new SuperWriterChannelThread(this,
						taskContext, jobConf);
				writerExecutor.execute(writerThreadArray[i]);
			}
		} catch (Exception e) {
			logger.error("Failed to initialize SuperWriter. " + e.getMessage());
			logger.error("Exception occurred", e);
			// Failure type signalled for an initialization error.
			drainWriterExecutor(Constants.SIGNAL_SUPERWRITER_INITIALIZATION_FAILURE);
			// Only a started writer thread says writer-done, so say it here for each writer that was not started.
			for (int i = activeThreadCount; i < writerThreads; i++)
				DynamicEmbeddedProcess.getInstance().outputEmptyBufferWriterDone(taskContext);
		}
	}

	public void run() {
		try {
			waitForCompletion();
		} catch (Exception e) {
			// Failure type signalled for an error while waiting on the writers.
			drainWriterExecutor(Constants.SIGNAL_SUPERWRITER_RUN_FAILURE);
		}
		// A failure recorded by any thread or by a drain turns into a RuntimeException here, after
		// all writers have stopped.
		if (taskContext.isFailed()) {
			Error ioe = new Error(MapperUtil.getResourceBundle(jobConf)
					.getString("superwriter.threads.failed.txt"));
			throw new RuntimeException(ioe);
		}
		logger.info("Writer threads executed in "
				+ (System.currentTimeMillis() - start) + " ms");
	}

	public void close() {
		synchronized (this) {
			if (!isClosed) {
				isClosed = true;
			}
		}
	}

	protected void notifyThreadCompletion(ThreadInfo info) {
		logger.info("Received completion notification from thread ["
				+ info.getId() + "]. Thread status=[" + info.getStatus() + "].");
		synchronized (this) {
			activeThreadCount--;
			// Status 3 means the thread failed.
			if (info.getStatus() == ThreadInfo.FAILED) {
				// A failed thread cancels the threads that have not started yet but leaves running
				// ones alone.
				drainWriterExecutor(Constants.SIGNAL_SUPERWRITERTHREAD_FAILURE);
				logger.error("A SuperWriter thread reported failure. There are still "
						+ activeThreadCount + " active reader threads.");
			}
		}
	}

	protected OutputFormat getUserProvidedOutputFormat() {
		return userProvidedOutputFormat;
	}

	/**
	 *
	 * This method attempts to create a user provided output format to be used
	 * to create individual RecordWriters for each writer thread.
	 *
	 * @return An instance of the user provided output format.
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private OutputFormat<?, ?> createUserOutputFormat() throws IOException {
		OutputFormat<?, ?> outputFormat = null;
		// 1. Does the user want to use a custom output format?
		String fileOutputFormatClassName = taskContext.getOutputFormatClass();
		if (fileOutputFormatClassName == null
				|| fileOutputFormatClassName.length() <= 0)
			return null;
		logger.info("Output format class: " + fileOutputFormatClassName + ".");
		// Committing on close is switched on only when a user output format is configured.
		taskContext.setCommitTaskOnClose(true);
		// 2. Create an output format object and use it to create the record
		// writers
		ClassLoader classLoader = SuperWriterChannel.class.getClassLoader();
		try {
			// Create an instance of the user's custom output format class.
			Class<?> clazz = classLoader
					.loadClass(fileOutputFormatClassName);
			outputFormat = (OutputFormat<?, ?>) (clazz.newInstance());
			if (outputFormat instanceof JobConfigurable)
				((JobConfigurable) outputFormat).configure(jobConf);
		} catch (ClassNotFoundException e) {
			logger.error("User provided output format "
					+ fileOutputFormatClassName + " was not found.");
			throw new IOException(e);
		} catch (InstantiationException e) {
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
		if (outputFormat != null
				&& outputFormat instanceof PluggableOutputFormat)
			return outputFormat;
		else if (outputFormat == null)
			throw new IOException("User provided output format "
					+ fileOutputFormatClassName + " is NULL.");
		else if (!(outputFormat instanceof PluggableOutputFormat))
			throw new IOException("User provided output format "
					+ fileOutputFormatClassName + " does not implement "
					+ PluggableOutputFormat.class.getName());
		// Unreachable, because every branch above either returns or throws.
		return null;
	}

	private void waitForCompletion() {
		ReportProgress reportProgress = null;
		// Progress is reported only in grid modes 2 and 4.
		if ((taskContext.getGridMode() == Constants.GRID_MODE_HPA_OUTPUT || taskContext
				.getGridMode() == Constants.GRID_MODE_CAS_OUTPUT)
				&& taskContext.getReporter() != null) {
			reportProgress = new ReportProgress(taskContext);
			reportProgress.start();
		}
		// shutdown lets queued writers still run; awaitTermination then blocks in effect without a
		// limit. On interrupt the executor is kept, so a later drain can still reach its queue.
		writerExecutor.shutdown();
		try {
			writerExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.HOURS);
			writerExecutor = null;
		} catch (InterruptedException e) {
		} finally {
			if (reportProgress != null)
				reportProgress.shutdown();
		}
	}

	private void drainWriterExecutor(short signal) {
		taskContext.signalFailureType(signal);
		if (writerExecutor != null) {
			// Only tasks that are queued but not started are removed, and activeThreadCount is
			// lowered by the number drained.
			if (writerExecutor.getQueue().size() > 0) {
				ArrayList<Runnable> remainingThreads = new ArrayList<Runnable>();
				int number = writerExecutor.getQueue().drainTo(remainingThreads);
				activeThreadCount -= number;
				logger.error("Drained ["
						+ number
						+ "] SuperWriter thread(s) from the executor's queue. Remaining active threads is "
						+ activeThreadCount);
			}
		}
	}

	/**
	 * 
	 * This thread continuously updates the task's reporter with progress for
	 * the MapReduce UI. It runs every 2 seconds and updates the status text
	 * with current row count and also notifies Hadoop that progress is being
	 * made.
	 * 
	 */
	private static class ReportProgress extends Thread {
		private TaskContext taskCtxt;

		public ReportProgress(TaskContext ctxt) {
			taskCtxt = ctxt;
		}

		private void setProgressStatus() {
			long outputRecords = 0;
			ThreadInfo threadInfo;
			Vector<ThreadInfo> vector = taskCtxt.getOutputThreadInfoVector();
			for (int i = 0; i < vector.size(); i++) {
				threadInfo = vector.get(i);
				// Reads each thread's counters without synchronization, so a count can lag a
				// little behind the writers.
				outputRecords += threadInfo.outputRecords;
			}
			taskCtxt.getReporter()
					.setStatus("Records: " + outputRecords);
			taskCtxt.getReporter().progress();
		}

		public void run() {
			try {
				while (true) {
					setProgressStatus();
					synchronized (this) {
						// Waits on its own monitor so that an interrupt from shutdown wakes it at
						// once instead of after the full 2 seconds.
						this.wait(2000);
					}
				}
			} catch (InterruptedException e) {
				// Posts one final count after the interrupt, so the reported total includes the
				// last rows written.
				this.setProgressStatus();
			} catch (Exception e) {
				logger.error("SuperWriter report progress thread failed.");
				logger.error("Exception occurred", e);
			}
		}

		public void shutdown() {
			setProgressStatus();
			this.interrupt();
		}
	}

	// Private methods and data.
	private ThreadPoolExecutor writerExecutor;
	private JobConf jobConf;
	private int writerThreads;
	private SuperWriterChannelThread[] writerThreadArray;
	private int activeThreadCount;
	private volatile boolean isClosed = false;
	private OutputFormat userProvidedOutputFormat;
	private long start;
}

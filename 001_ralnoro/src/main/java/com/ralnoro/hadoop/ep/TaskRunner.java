/*
 * Runs one map task as a Hadoop MapRunnable that hands the work to the embedded process instead of
 * a mapper. It fetches the shared task context from TaskAgent, starts an output writer unless the
 * job is in grid input mode, pulls from the record reader, waits for DS2, and then tears down the
 * native task and core environments. A failed task context or any exception ends in an
 * IOException, and the elapsed time is logged either way.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.output.SuperWriterChannel;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapRunnable;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class TaskRunner<K1, V1, K2, V2> implements MapRunnable<K1, V1, K2, V2> {

	private static final Logger logger = Logger.getLogger(TaskRunner.class);
	private JobConf jobConf;

	public TaskRunner() {
		super();
	}

	/**
	 * Called by the framework before run; run uses this jobConf throughout.
	 */
	public void configure(JobConf conf) {
		jobConf = conf;
	}

	@Override
	public void run(RecordReader<K1, V1> reader, OutputCollector<K2, V2> collector, Reporter reporter) throws IOException {
		long start = System.currentTimeMillis();
		SuperWriterChannel superOutputWriterChannel = null;
		try {
			logger.info("SAS Embedded Process Task Runner started.");
			// Set before the task context is fetched, which on first use creates the native
			// environment.
			EpConfiguration.setSystemProperties(jobConf);
			// The task context is the persistent state for a task and keeps the reporter.
			TaskContext taskContext = TaskAgent.getTaskContext(jobConf);
			taskContext.setReporter(reporter);
			DynamicEmbeddedProcess epNativeInterface = DynamicEmbeddedProcess.getInstance();
			if (!MapperUtil.isGridInputMode(jobConf)) {
				superOutputWriterChannel = new SuperWriterChannel(taskContext);
				superOutputWriterChannel.setJobConf(jobConf);
				superOutputWriterChannel.initialize();
				superOutputWriterChannel.start();
			}
			K1 key = reader.createKey();
			V1 value = reader.createValue();
			// next is called once with a fresh key and value; the run then waits on the DS2 thread
			// rather than looping over records.
			reader.next(key, value);
			taskContext.getDonAlvaro().join();
			reader.close();
			epNativeInterface.printInputTaskSummary(taskContext);
			if (superOutputWriterChannel != null) {
				// The writer is joined before it is closed and its summary printed.
				superOutputWriterChannel.join();
				superOutputWriterChannel.close();
				epNativeInterface.printOutputTaskSummary(taskContext);
			}
			epNativeInterface.disconnect(taskContext);
			epNativeInterface.destroyTaskEnv(taskContext);
			TaskAgent.removeTaskContext(taskContext);
			// Teardown comes before the failure check, so a failed task still releases its
			// environment.
			epNativeInterface.destroyCoreEnv();
			if (taskContext.isFailed()) {
				throw new IOException("Abormal termination of SAS Embedded Process.");					
			}
		} 
		catch (Exception e) {
			// Every exception, including the IOException thrown above, is wrapped in a new
			// IOException.
			throw new IOException(e);
		} finally {
			long elapsed = System.currentTimeMillis() - start;
			logger.info("SAS Embedded Process Task Runner executed in " + elapsed + " ms");
		}
	}

}

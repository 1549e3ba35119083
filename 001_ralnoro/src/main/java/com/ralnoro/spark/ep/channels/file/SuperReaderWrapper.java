/*
 * Acts as a record reader that hands no records to the framework: one call to next runs a whole
 * task's read and write through the embedded process channels and then returns false. Each call
 * builds a task context from a JVM-wide master context and opens a super reader on the split.
 * Outside grid input mode it also opens a super writer channel. It reads only when the context has
 * a positive fetch size, and it closes the channels in a finally block. A failed task context
 * surfaces as an IOException after that cleanup.
 */
package com.ralnoro.spark.ep.channels.file;

import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.SuperWriterChannel;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.spark.ep.SparkTaskAgent;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class SuperReaderWrapper<K, V> implements RecordReader<K, V> {

	private static final Logger logger = Logger.getLogger(SuperReaderWrapper.class);
	/**
	 * Shared by every wrapper in the JVM; it is created once under the class lock and reused for
	 * each later split.
	 */
	private static TaskContext masterTaskContext;
	
	private final JobConf jobConf;
	private final FileSplit split;
	private final Reporter reporter;
	/**
	 * Name of the inner input format class, passed on to the super reader channel.
	 */
	private final String implicitClassName;

	public SuperReaderWrapper(Configuration conf, FileSplit split, Reporter reporter, String implicitClassName) {
		// The cast requires the caller to pass a JobConf; any other Configuration fails with
		// ClassCastException.
		this.jobConf = (JobConf) conf;
		this.split = split;
		this.reporter = reporter;
		this.implicitClassName = implicitClassName;
	}

	/**
	 * Synchronized so that concurrent tasks in one executor create only one master context, built
	 * from the first caller's jobConf.
	 */
	public static synchronized TaskContext getMasterTaskContext(JobConf jobConf) throws IOException {
		if (masterTaskContext == null) {
			masterTaskContext = new TaskContext(jobConf);
			masterTaskContext.setIdentifier(SuperReaderWrapper.class.getName());
		}
		return masterTaskContext; 
	}

	@Override
	public boolean next(K key, V value) throws IOException {

		long start = System.currentTimeMillis();
		SuperWriterChannel superOutputWriterChannel = null;
		
		// Get Spark logical task
		String taskAttemptName = UtilityFunctions.getTaskAttemptId(jobConf);
		logger.info("SAS Embedded Process Super Reader Wrapper started. Task attempt name: " + taskAttemptName);

		// Initialize contexts
		EpConfiguration.setSystemProperties(jobConf);
		TaskContext masterTaskCtxt = getMasterTaskContext(jobConf);
		TaskContext taskContext = SparkTaskAgent.getOrCreateEPTaskEnvironment(masterTaskCtxt);
		// The per-task context is labelled with this attempt's id before any channel is opened
		// with it.
		taskContext.setAttemptName(taskAttemptName);

		// Get a reference to the super reader
		SuperReader<K, V> superReader = SparkTaskAgent.openSuperReaderChannel(taskContext, jobConf, split, reporter, implicitClassName);

		if (!MapperUtil.isGridInputMode(jobConf)) {
			// No super output writer channel is opened in grid input mode.
			superOutputWriterChannel = SparkTaskAgent.openSuperWriterChannel(taskContext, jobConf);
		}
		
		// Fire Spark's invocation of next with dummy variables. We are
		// ignoring these keys and values as this request is only the trigger
		key = superReader.createKey();
		value = superReader.createValue();
		
		try {
			
			// Executing a read if master partition. If not, we'll skip the read
			if (taskContext.getFetchSize() > 0) {
			   superReader.next(key, value);
			}
			
		} finally {

			// Clean-up
			SparkTaskAgent.closeIOChannels(taskContext, superReader, superOutputWriterChannel);
			// Checked after the channels close, so they are released first; throwing here inside
			// finally replaces any exception raised by the read itself.
			if (taskContext.isFailed()) {
				throw new IOException("Abormal termination of SAS Embedded Process.");
			}

			long elapsed = System.currentTimeMillis() - start;
			logger.info("Super Reader Wrapper executed in " + elapsed + " ms");
		}
		// Always false, so the framework sees an empty split and stops after this single call.
		return false;
	}

	@Override
	public void close() throws IOException {}

	@Override
	public K createKey() {
		// No key or value objects are handed to the framework; next creates its own from the super
		// reader.
		return null;
	}

	@Override
	public V createValue() {
		return null;
	}

	@Override
	public long getPos() throws IOException {
		// Position and progress stay 0 because no records pass through this reader.
		return 0;
	}

	@Override
	public float getProgress() throws IOException {
		return 0;
	}

}

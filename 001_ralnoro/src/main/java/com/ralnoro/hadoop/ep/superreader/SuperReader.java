package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapReduceJob;
import com.ralnoro.access.hadoop.ep.custom.CustomFileUtils;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.TaskAgent;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.spark.ep.SparkChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * SuperReader allows more than one thread to read splits within a mapred task 
 * by using a user specified or built-in Hadoop InputFormat. 
 */

public class SuperReader<K, V>  implements RecordReader<K, V>, SparkChannel {
	static Logger logger = Logger.getLogger(SuperReader.class);
	/**
	 * The enable flag and split distribution buffer are static, so they are resolved once per JVM
	 * from the first JobConf seen; later jobs in the same JVM reuse that answer.
	 */
	private static boolean isSuperReaderEnableFlagResolved = false;
	private static boolean isSuperReaderEnabled = false;
	private static String _SPLIT_DISTRIBUTION_CONFIG_BUFFER = null;
	protected LinkedBlockingQueue<EPFileSplit> _SPLITS_QUEUE;
	private final FileInputFormat<K, V> implicitInputFormat;
	private volatile boolean isClosed = false;
	Reporter reporter;
	private ThreadPoolExecutor readerExecutor;
	private final JobConf jobConf;
	private int readerThreads;
	private SuperReaderThread[] _READER_THREADS;
	private int activeThreadCount;
	private long totalSplitsBytes;
	private final String mapperClassName;
	private DynamicEmbeddedProcess epNativeInterface;
	private TaskContext taskContext;

	/**
	 * Create the Super Reader
	 * 
	 * @param conf an instance of the job configuration
	 * @param split an instance of split against which the Super Reader is started
	 * @param reporter an instance of the hadoop mapred reporter
	 * @param implicitClassName the class name and package of the implicit InputFormat
	 * @throws IOException if input parameters are invalid for the super reader
	 * 
	 */    
	@SuppressWarnings("unchecked")
	public SuperReader(Configuration conf, FileSplit split, Reporter reporter, String implicitClassName) throws IOException {
		// The configuration must be a JobConf; any other Configuration fails this cast with a
		// ClassCastException.
		this.jobConf = (JobConf) conf;
		this.implicitInputFormat = getImplicitInputFormat(implicitClassName);
		this.mapperClassName = jobConf.getMapperClass().getName();
		this.reporter = reporter;
		// Must run before initialize(), because getDistributionMap() reads the static buffer that
		// this call fills in.
		resolveSuperReaderEnabledFlag((JobConf) conf);
		initialize(jobConf, split);
	}
	
	/**
	 * Create the Super Reader
	 * 
	 * @param taskCtxt the Super Reader's task context
	 * @param conf an instance of the job configuration
	 * @param split an instance of split against which the Super Reader is started
	 * @param reporter an instance of the hadoop mapred reporter
	 * @param implicitClassName the class name and package of the implicit InputFormat
	 * @throws IOException if input parameters are invalid for the super reader
	 * 
	 */    
	public SuperReader(TaskContext taskCtxt, Configuration conf, FileSplit split, Reporter reporter, String implicitClassName) throws IOException {
		this(conf, split, reporter, implicitClassName);
		// Set after the delegating constructor, so initialize() runs with no task context; next()
		// fetches one from TaskAgent only when this is still null.
		this.taskContext = taskCtxt;
	}
	/**
	 * The super Reader is enable or disabled.
	 * The super Reader is disabled if the split distribution is missing
	 * from the job Configuration.
	 * @param jobConf an instance of the job configuration
	 * 
	 */
    public synchronized static boolean isEnabled (JobConf jobConf) {
		// Either a non-empty in-config distribution map or a non-empty distribution directory
		// enables the reader; neither being set leaves it disabled.
		if (!isSuperReaderEnableFlagResolved) {
			_SPLIT_DISTRIBUTION_CONFIG_BUFFER = jobConf.get(InputParms.SAS_EP_SUPERREADER_SPLIT_DISTRIBUTION_MAP.getConfigParm(), null);
			if (_SPLIT_DISTRIBUTION_CONFIG_BUFFER != null && _SPLIT_DISTRIBUTION_CONFIG_BUFFER.length() > 0) {
				isSuperReaderEnabled = true;
			}
			String splitDistFileName = jobConf.get(InputParms.SAS_EP_SUPERREADER_DISTRIBUTION_MAP_DIR.getConfigParm(), null);
			if (splitDistFileName != null && splitDistFileName.length() > 0) {
				isSuperReaderEnabled = true;
			}
			isSuperReaderEnableFlagResolved = true;
		}
		return isSuperReaderEnabled;
	}
    
    /**
	 * Resolve SuperReader enablement flag
	 * 
	 * @param jobConf an instance of the job configuration
	 * 
	 */
    public synchronized static boolean resolveSuperReaderEnabledFlag (JobConf jobConf) {
    	return isEnabled (jobConf);
	}
    
    /**
	 * Returns whether the job's mapper is the Embedded Process MapReduceJob.
	 * 
	 * @param jobConf an instance of the job configuration
	 * 
	 */    
    public static boolean isEPJob(JobConf jobConf){
    	return jobConf.getMapperClass().getName().equals(MapReduceJob.class.getName());
	}
    
    /**
	 * Returns the mapper class name
	 * 
	 */
    public String getMapperClassName(){
    	return mapperClassName;
	}
    
    /**
	 * The SuperReader implementation of the next() method.
	 * This method gets the task context and starts all threads in this task.
	 * Waits for all threads to finish
	 * The thread creation is synchronized so that only one thread can create the readers.
	 * The key and value parameters to this function are Hadoop required, 
	 * they are not used by the SuperReader.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public boolean next (K key, V value) throws IOException{
		long start = System.currentTimeMillis();
		try {
			if (taskContext == null) {
				this.taskContext = TaskAgent.getTaskContext(jobConf);
			}
			this.epNativeInterface = DynamicEmbeddedProcess.getInstance();
			taskContext.setReporter(reporter);
			// Threads are created and counted under the instance lock so notifyThreadCompletion(),
			// which decrements activeThreadCount under the same lock, never sees a half-built
			// count.
			synchronized(this) {
				for (int i = 0; i < readerThreads; i++) {
					activeThreadCount++;
					_READER_THREADS[i] = new SuperReaderThread((SuperReader<Writable, Writable>) this, taskContext, jobConf);
					readerExecutor.execute(_READER_THREADS[i]);
				}
			}
		} 
		catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		// Blocks until every reader thread ends; next() never returns true, so the framework calls
		// it once and all records travel through the native interface instead of key/value.
		waitForCompletion();
		// Thread failures are only recorded in the task context, so they surface here as a single
		// IOException after all threads stop.
		if (taskContext.isFailed()) {
			throw new IOException (MapperUtil.getResourceBundle(jobConf).getString("superreader.threads.failed.txt"));
		}
		logger.info("Readers executed in " + (System.currentTimeMillis() - start) + " ms");
		return false;
	}

	/**
	 * This is the close() method of a instance of the RecordReader class.
	 * MUST be synchronized so that only one thread can closes readers.
	 * 
	 */
	public void close() throws IOException {
		synchronized (this) {
			if (!isClosed) {
				// Splits left in the queue mean a reader ended early and part of the input was
				// never read.
				if (_SPLITS_QUEUE.size() != 0) {
					logger.error(MapperUtil.getResourceBundle(jobConf).getString("superreader.shutdown.with.splits.in.queue.txt"));
				}
				if ((_READER_THREADS == null) || (epNativeInterface == null)) {
					logger.error(MapperUtil.getResourceBundle(jobConf).getString("superreader.premature.close.txt"));
				}
				if (epNativeInterface == null) {
					logger.error("The Embedded Process Native Interface was not initialized.");
				}
				this.isClosed = true;
			}
		}
	}
	/**
	 * Creates a new instance of an object of type K.
	 * This is a Hadoop requirement 
	 * 
	 */
	public K createKey() {
		return null;
	}
	
	/**
	 * Creates a new instance of an object of type V.
	 * This is a Hadoop requirement 
	 * 
	 */
	public V createValue() {
		return null;
	}
	
	/**
	 * Returns the position in the input.
	 * This is a Hadoop requirement 
	 * 
	 */
	public long getPos() throws IOException {
		return 0;
	}

	/**
	 * Returns the progress of the current input. 
	 * The progress is the total bytes of all splits that the readers have read
	 * divided by the total input bytes to be read.
	 * getProgress() is called by the Hadoop framework to report status
	 * 
	 */
	@Override
	public float getProgress() throws IOException {
		float totalProgress =0;
		float progress = 0;
		// Progress sums bytes read across threads; for example 300 of 1200 split bytes gives 0.25.
		// Returns 0 when nothing is read yet or the total is 0.
		for (int i=0; i<_READER_THREADS.length; i++) {
			if (_READER_THREADS[i] != null) {
				totalProgress += _READER_THREADS[i].threadInfo.inputBytesCount;
			}
		}
		if (totalProgress != 0 && totalSplitsBytes > 0) {
			progress = totalProgress/(float)totalSplitsBytes;
		}
		return progress;
	}
	
	public long getRecordsProgress() {
		long totalRecords =0;
		for (int i=0; i<_READER_THREADS.length; i++) {
			if (_READER_THREADS[i] != null) {
				totalRecords += _READER_THREADS[i].threadInfo.inputRecords;
			}
		}
		return totalRecords;
	}

	/**
	 * Set the progress status to the reporter.
	 * 
	 */
	void setProgressStatus() {
		try {
			int progressAsInt = (int) (getProgress() * 100);
			reporter.setStatus("Run: " + progressAsInt + "%");  
			reporter.progress();
		}
		catch (IOException ioe) {
			logger.error(ioe.getMessage());
		}
	}
	
	void setRecordsProgressStatus() {
		reporter.setStatus("Records: " + getRecordsProgress());  
		reporter.progress();
	}

	/**
	 * Gets number of reader threads in this super reader
	 */
	public int getReaderThreads() {
		return readerThreads;
	}

	@SuppressWarnings("unchecked")
	protected SuperReaderSuperClass<K, V> getImplicitReader(
			Configuration conf, InputSplit split) throws IOException {

		return (SuperReaderSuperClass<K, V>) implicitInputFormat
				.getRecordReader(split, (JobConf) conf, reporter);
	}

	/**
	 * Update activeThreadCount and clean up blocking queues 
	 */
	protected void notifyThreadCompletion(ThreadInfo threadInfo) {
		
		synchronized (this) {
			activeThreadCount--;
			// status 3 marks a failed thread
			if (threadInfo.getStatus() == ThreadInfo.FAILED) {
				// One failed thread marks the whole task failed; queued threads that never started
				// are drained and removed from the active count so they do not run.
				taskContext.signalFailureType(Constants.SIGNAL_SUPERREADERTHREAD_FAILURE);
				
				if (readerExecutor.getQueue().size() > 0) {
					ArrayList<Runnable> remainingThreads = new ArrayList<Runnable>();
					
					int number = readerExecutor.getQueue().drainTo(remainingThreads);
					activeThreadCount -= number;
					logger.error("Drained [" + number + "] SuperReader thread(s) from the executor's queue."
							+ " Remaining active threads is " + activeThreadCount);
				}
				logger.error("A SuperReader thread reported failure."
						+ " There are still " + activeThreadCount + " active reader threads.");
			}
		}
	}
	
	/**
	 * Waits for this SuperReader's threads to finish. 
	 */	 
	private void waitForCompletion() {
		ReportProgress reportProgress = new ReportProgress(this);
		reportProgress.start();
		
		// shutdown() lets already submitted threads finish but accepts no new ones;
		// awaitTermination then waits effectively without limit.
		readerExecutor.shutdown();
		try {
			readerExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.HOURS);
			readerExecutor = null;
	  	}
		catch (InterruptedException e1) {
				logger.error(e1.getMessage());
		}
		finally {
			// The progress thread is interrupted in every case so it posts a final record count
			// and exits.
			reportProgress.shutdown();
		}
	}	 
	
	/*
	 * Initialize the super reader by:
	 *  1. Get the mapred output file prefix name
	 *  2. Load the distribution map from the job config or DFS
	 *  3. Get in input splits from distribution map
	 *  4. Configure number of threads
	 *  5. Create the thread pool for the worker threads
	 */     
	private void initialize(JobConf config, FileSplit split) throws IOException  {
		
		if (config == null) {
			throw new RuntimeException(MapperUtil.getResourceBundle(config).getString("reader.configuration.required.error.txt"));
		}
		
		enqueueSplitsForExecution(config, split);
		// Thread count defaults to 3, is capped by processor count and then by the number of
		// queued splits, so no thread starts with nothing to read. With 8 cores and 2 splits the
		// result is 2.
		int maxSystemCoresAvailable = Runtime.getRuntime().availableProcessors();
		readerThreads = config.getInt(InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), 3);
		if (readerThreads <= 0) {
			readerThreads = 3;
		}
		
		if (readerThreads > maxSystemCoresAvailable) {
			readerThreads = maxSystemCoresAvailable;
		}
		if (readerThreads > _SPLITS_QUEUE.size()) {
			readerThreads = _SPLITS_QUEUE.size();
		}
		// Written back so later readers of the configuration see the thread count actually used.
		config.setInt(InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), readerThreads);
		_READER_THREADS = new SuperReaderThread[readerThreads];
		
		LinkedBlockingQueue<Runnable> _THREAD_POOL = new LinkedBlockingQueue<Runnable>();
		// Core and maximum sizes are equal, so the pool is fixed; the unbounded queue holds any
		// extra submissions.
		readerExecutor = new ThreadPoolExecutor(
				readerThreads, readerThreads, Integer.MAX_VALUE, TimeUnit.SECONDS, _THREAD_POOL);
		
		logger.info("SuperReader will run this task with " + readerThreads
				+ " thread" + (readerThreads > 1 ? "s" : "") + ". There are " + maxSystemCoresAvailable
				+ " system cores available.");
} 
	
	private void enqueueSplitsForExecution (JobConf config, FileSplit split) throws IOException {
		String distMapKey = split.getPath().toString();
		// The split start and length are used as inclusive first and last indexes into the
		// distribution entry's split list, not as byte offsets. Start 4 and length 6 queue splits
		// 4, 5 and 6.
		int startSplit = (int) split.getStart();
		int endSplit = (int) split.getLength();

		// This prefix names the task's output files; output from an earlier attempt with the same
		// prefix is removed first.
		String mapperOutputPrefix = distMapKey + "-" + startSplit + "-" + endSplit;
		config.set(InputParms. SAS_EP_SUPERREADER_OUTPUT_FILE_PREFIX.getConfigParm(), mapperOutputPrefix);
		UtilityFunctions.cleanUpPreviousTaskExecutionOutputFiles(config, mapperOutputPrefix);

		SplitDistributionMap distributionMap = getDistributionMap();
		ThreadParms tParms = distributionMap.get(distMapKey);
		if (tParms == null) {
			throw new IOException("A thread parameter was not found for distribution key " + distMapKey);
		}
		ArrayList<EPFileSplit> epFileSplits = tParms.getEPFileSplits();
		
		// Queue capacity equals the entry's split count, which is at least the number of splits
		// put here, so put() does not block.
		_SPLITS_QUEUE = new LinkedBlockingQueue<EPFileSplit>(epFileSplits.size());
		
		logger.info("Processing splits in range "+ startSplit + " to "+ endSplit +
				" from distribution map key " + distMapKey);
		try {
			// At least one split is always queued, even when start exceeds the end index.
			do {
				EPFileSplit epSplit = epFileSplits.get(startSplit++);
				totalSplitsBytes += epSplit.getInputSplit().getLength();
				_SPLITS_QUEUE.put(epSplit);
			} while (startSplit <= endSplit);
		}catch (InterruptedException e) {
			throw new IOException (e);
		}
		logger.info("Number of splits queued in this task is "+ _SPLITS_QUEUE.size());
	}

	@SuppressWarnings("unchecked")
	private FileInputFormat<K, V> getImplicitInputFormat(
			String implicitClassName) throws IOException {
		return (FileInputFormat<K, V>) CustomFileUtils.createUserInputFormat(
				jobConf, implicitClassName);
	}
	
	private SplitDistributionMap getDistributionMap() throws IOException {
		SplitDistributionMap distributionMap;
		
		// Without an in-config buffer the map is read from the distribution directory named in the
		// job configuration.
		if (_SPLIT_DISTRIBUTION_CONFIG_BUFFER == null) {
			distributionMap = SplitDistributor.deSerializeDistributionMap (jobConf);
		} else {
			StringBuffer in = new StringBuffer(_SPLIT_DISTRIBUTION_CONFIG_BUFFER);
			distributionMap = new SplitDistributionMap();
			distributionMap.readFields(in);
		}
		return distributionMap;
	}
	
	  private static class ReportProgress extends Thread {
		  	private final SuperReader superReader;
		  	public ReportProgress (SuperReader sr) {
		  		this.superReader = sr;
		  	}
			public void run() {
				try {
					// Posts the record count about once a second so the framework keeps seeing
					// progress during long reads.
					while (true) {
						superReader.setRecordsProgressStatus();
						synchronized(this) {
							wait(1000);
						}
					}
				} 
				catch (InterruptedException e) {
					superReader.setRecordsProgressStatus();
					logger.info("Progress thread has been terminated.");
				} 
				catch (Exception e) {
					logger.error("Progress thread failed. " + e.getMessage());
				}
			}
		    public void shutdown() {
		        this.interrupt();
	    }

	}

}

package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.Alvaro;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.hadoop.ep.output.SuperWriterChannel;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.ThreadInfo;
import com.ralnoro.spark.ep.channels.DatasetPartitionOutputChannel;
import com.ralnoro.spark.ep.channels.FileInputChannel;
import com.ralnoro.spark.ep.channels.PairPartitionOutputChannel;
import com.ralnoro.spark.ep.channels.SparkInputChannel;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TaskAttemptContextImpl;
import org.apache.hadoop.mapred.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;

import scala.Tuple2;

/**
 * The Spark Task Agent will reuse task environments per backend task slot (either a single task thread or
 * multiple task threads).  A new backend task will try to resume a task environment from the pool
 * after being executed.
 *
 */
public class SparkTaskAgent {

	private static Logger logger = Logger.getLogger(SparkTaskAgent.class);

	/**
	 * Native bridge shared by every task in the JVM, set once in the static block below.
	 */
	private static DynamicEmbeddedProcess epNativeInterface;

	private SparkTaskAgent() {
	}

	//
	// Cache of reusable sub task contexts, keyed by master task context identifier
	//
	private static HashMap<String,ArrayList<TaskContext>> _EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION = new HashMap<String, ArrayList<TaskContext>>();

	private static volatile boolean isTaskTerminatorStarted;

	// Statically initialize the native interface and EP public functions
	static {
		try {
			epNativeInterface = DynamicEmbeddedProcess.getInstance();
			// The cache is registered with the shutdown hook manager so entries still pooled at
			// JVM exit can be reached. Any IOException here makes class loading fail.
			ShutdownHookManager.getInstance().registerTaskCache(_EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION);
		} catch (IOException xcpt) {
			throw new RuntimeException(xcpt);
		}
	}

	/**
	 * This method will check to see if there is a prior Spark task environment to re-use.
	 * If not, it will create a new Task Environment, cache the new or modified
	 * Task Environment and return it.
	 *
	 * @param masterTaskCtxt
	 * @return A task context useable by the caller
	 * @throws IOException
	 */
	public static TaskContext getOrCreateEPTaskEnvironment(TaskContext masterTaskCtxt) throws IOException {
		
		// Dynamically start the task terminator?
		if (masterTaskCtxt.isContinousSession() && !isTaskTerminatorStarted) {
			startTaskTerminator(masterTaskCtxt);
		}
		// Get a task environment
		TaskContext subTaskCtxt = null;
		short gridMode = masterTaskCtxt.getGridMode();
		// Grid modes 1 and 2 always get a fresh environment and are destroyed on close; every
		// other mode draws from the pool and is returned to it.
		if (gridMode == 1 || gridMode == 2) {
			subTaskCtxt = createTaskEnvironmentWithNoExecute(masterTaskCtxt);
		} else {
			subTaskCtxt = getTaskEnvironmentFromCache(masterTaskCtxt);
		}
		// Spark IDs are stamped on every use, so a context from the pool carries the current
		// task's IDs, not the previous task's.
		setSparkTaskInformation(subTaskCtxt);
		return subTaskCtxt;
	}




	/**
	 * This method will be responsible for making a connect call to the SAS EP HPA process,
	 * wake up DS2 and return a SparkInputChannel for the Spark execution process. The
	 * Spark backend will populate the native input buffers with rows of data to be
	 * consumed by DS2. Once DS2 consumes the in put buffers,
	 * it will release the buffers to the pool for population by the Spark task.
	 *
	 * @param taskCtxt - the current task context
	 * @return The SparkInputChannel for use in the Dataset to RDD to DS2 execution environment.
	 */
	public static SparkInputChannel openInputChannel(TaskContext taskCtxt) {
		//
		// On first invocation, get the input buffers
		// and set the task to run.
		//
		SparkInputChannel inputChannel = null;
		//
		// Lock the task context to synchronize execution.
		//
		synchronized(taskCtxt) {
			// Each open increments the in-use count, and closeIOChannels decrements it once.
			taskCtxt.getCountInUse().incrementAndGet();
			inputChannel = new SparkInputChannel(taskCtxt);
			// DS2 is started while the context lock is held, so two threads cannot start execution
			// on the same context together.
			executeTaskEnvironment(taskCtxt,inputChannel);
		}
		return inputChannel;
	}

	/**
	 * This method will return a Spark InputChannel suitable for reading HDFS files.
	 * The input channel will return rows of strings which can be passed to DS2
	 * for further processing by the SAS data step or code accelerator.
	 *
	 * @param taskCtxt - the current task context
	 * @return A Spark input channel for file reading support.
	 */
	public static FileInputChannel openFileInputChannel(TaskContext taskCtxt) {
		//
		// On first invocation, get the input buffers
		// and set the task to run.
		//
		FileInputChannel inputChannel = null;
		//
		// Lock the task context to synchronize execution.
		//
		synchronized(taskCtxt) {
			taskCtxt.getCountInUse().incrementAndGet();
			inputChannel = new FileInputChannel(taskCtxt);
			executeTaskEnvironment(taskCtxt,inputChannel);
		}
		return inputChannel;
	}

	/**
	 * This method will be invoked from the Spark process if an input data source cannot
	 * be constructed -- example a Spark dataset with no results.
	 * 
	 * @param taskCtxt
	 */
	public static void openDummyInputChannel(TaskContext taskCtxt){
		synchronized(taskCtxt) {
			taskCtxt.getCountInUse().incrementAndGet();
			executeTaskEnvironment(taskCtxt);
		}
	}

	/**
	 * This method will return a SuperReader, which is responsible for reading (and possibly
	 * transcoding input formatted data sets) and translating them to an internal format suitable
	 * for processing by DS2.
	 *
	 * @param taskCtxt
	 * @param jobConf
	 * @param split
	 * @param reporter
	 * @param implicitClassName
	 * @return  A SuperReader instance for mapping HDFS input formatted data to SAS internal format.
	 * @throws IOException
	 */
	public static <K, V> SuperReader<K, V>
	    openSuperReaderChannel(TaskContext taskCtxt,JobConf jobConf,FileSplit split, Reporter reporter,String implicitClassName) throws IOException {
		SuperReader<K, V> superReader = null;
		//
		// Lock the task context to synchronize execution.
		//
		synchronized(taskCtxt) {
			taskCtxt.getCountInUse().incrementAndGet();
			superReader = new SuperReader<K, V>(taskCtxt,jobConf,split,reporter,implicitClassName);
			executeTaskEnvironment(taskCtxt);
		}

		return superReader;
	}

	/**
	 * This method will return an output channel for use in Spark dataframe to SPD output mapping.
	 * A DS2 process or code accelerator will place rows of data in the native output buffers and notify
	 * the output channel ready for consumption. The output channel will read the rows of data
	 * and push them to the Spark task.
	 *
	 * @param taskCtxt - the current task context
	 * @param resultSet - the input Spark result set used by the Spark writer.
	 * @return An output channel for use in Spark dataframe to SPD output mapping.
	 */
	public static OutputChannelInterface openDatasetPartitionOutputChannel(
			TaskContext taskCtxt, List<Row> resultSet) {

		DatasetPartitionOutputChannel channel = new DatasetPartitionOutputChannel(taskCtxt,resultSet);
		channel.start();
		return channel;
	}

	/**
	 * This method will return an output channel for use in Spark dataframe to SPD output mapping.
	 * A DS2 process or code accelerator will place rows of data in the native output buffers and notify
	 * the output channel ready for consumption. The output channel will read the rows of data
	 * and push them to the Spark task.
	 *
	 * @param taskCtxt - the current task context
	 * @param resultSet - the input Spark result set used by the Spark writer.
	 * @return An output channel for use in Spark dataframe to SPD output mapping.
	 */
	public static OutputChannelInterface openPairPartitionOutputChannel(
			TaskContext taskCtxt, List<Tuple2<Writable,Writable>> resultSet) throws IOException {

		PairPartitionOutputChannel channel = new PairPartitionOutputChannel(taskCtxt, resultSet);
		channel.start();
		return channel;
	}

	/**
	 * This method will return a SuperWriterChannel for file based output mapping
	 * using the job configuration passed in.
	 *
	 * @param taskCtxt
	 * @param jobConf
	 * @return  An output channel for use in Spark dataframe to SPD output mapping.
	 * @throws IOException
	 */
	public static SuperWriterChannel openSuperWriterChannel(TaskContext taskCtxt,JobConf jobConf) throws IOException {

		// A MapReduce-style attempt ID must be in the conf before the writer initializes.
		setFakeMapReduceAttemptID(taskCtxt,jobConf);

		SuperWriterChannel superWriter = new SuperWriterChannel(taskCtxt);

		superWriter.setJobConf(jobConf);
		superWriter.initialize();
		superWriter.start();

		return superWriter;
	}

	/**
	 * This method will return a SuperWriterChannel for inner thread dataframe to SPD file mappings.
	 * The job configuration is deserialized from the file named in the task context.
	 *
	 * @param taskCtxt
	 * @return
	 * @throws IOException
	 */
	public static SuperWriterChannel openSuperWriterChannel(TaskContext taskCtxt) throws IOException {
		//
		// No output file name, no writer channel
		//
		if (taskCtxt.getOutputFileName() == null) {
			return null;
		}
		//
		// Otherwise get the job configuration and open the channel
		//
		String jobConfFileName = taskCtxt.getJobConfFileName();
		if (jobConfFileName == null) {
			throw new IOException("A serialized job configuration file name was not found in the task context.");
		}
		//
		// Deserialize the job configuration and set the SPD output file prefix
		//
		JobConf jobConf = UtilityFunctions.deserializeJobConf(jobConfFileName);
		//
		String outputPrefix = "task-"+taskCtxt.getTaskID()+"-partition-"+taskCtxt.getPartitionID();
		jobConf.set(InputParms.SAS_EP_SUPERREADER_OUTPUT_FILE_PREFIX.getConfigParm(),outputPrefix);
		UtilityFunctions.cleanUpPreviousTaskExecutionOutputFiles(jobConf, outputPrefix);
		//
		return openSuperWriterChannel(taskCtxt,jobConf);
	}

	/**
	 * This method will be called from a Spark executor task in order to write results from
	 * the input Dataset to Spark output RDD and finish the DS2 process.
	 *
	 * @param taskCtxt - the current task context
	 * @param inChannel - the Spark Dataframe input channel
	 * @param outChannel - the output Spark Dataframe channel for results.
	 * @throws IOException
	 */
	public static void closeIOChannels(TaskContext taskCtxt,SparkChannel inChannel,OutputChannelInterface outChannel)
			throws IOException {

		// The in-use count is decremented before any close step, so it drops even if a later step
		// throws.
		taskCtxt.getCountInUse().decrementAndGet();
		if (inChannel != null) {
			inChannel.close();
			logger.info("Input channel is finished.");
		}

		try {
			// Waits for DS2 to finish before the output channel is joined, so all rows have been
			// produced before output is closed.
			taskCtxt.getDonAlvaro().join();
			logger.info("DS2 Spark task execution has been blessed by DonAlvaro.");


			if (outChannel != null) {
				logger.info("Waiting for output channel to complete.");
				outChannel.join();
				outChannel.close();

				logger.info("Output channel is finished.");


				// Flush the pending empty output buffers so that
				// they are available for the next task.
				int flushCount = epNativeInterface.flushOutputEmptyBuffer(taskCtxt);
				logger.info("Flushed "+flushCount+" empty output buffers.");
			}
		} catch (InterruptedException e) {
			// An interrupt is logged, the interrupt flag is restored, and the task is neither
			// committed nor returned to the cache.
			logger.error(e.getMessage());
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}

		if (taskCtxt.isCommitTaskOnClose()) {
			commitTask(taskCtxt);
		}

		epNativeInterface.printInputTaskSummary(taskCtxt);
		if (outChannel != null) {
			epNativeInterface.printOutputTaskSummary(taskCtxt);
		}


		//
		// Depending on the grid mode, the code accelerator needs to be
		// disconnected and destroyed, otherwise the task context is
		// returned to the cache
		//
		short gridMode = taskCtxt.getGridMode();
		// Must match the choice made in getOrCreateEPTaskEnvironment, so pooled contexts return to
		// the pool and fresh ones are destroyed.
		if (gridMode == 1 || gridMode == 2) {
			destroyHPATaskEnvironment(taskCtxt);
		} else {
			returnTaskContextToCache(taskCtxt);
		}
	}

	/**
	 *
	 * This method will commit the Spark task. For SPD output, the committed task files
	 * are moved to the output directory.
	 *
	 * @param taskCtxt
	 * @throws IOException
	 */
	public static void commitTask(TaskContext taskCtxt) throws IOException {

		String jobConfFileName = taskCtxt.getJobConfFileName();
		if (jobConfFileName == null) {
			throw new IOException("A serialized job configuration file name was not found in the task context.");
		}
		//
		// Deserialize the job configuration
		//
		JobConf jobConf = UtilityFunctions.deserializeJobConf(jobConfFileName);
		//
		// If this is an SPD output file, then use the FileOutputCommitter to commit the task
		//
		OutputFormat outputFormatClass = jobConf.getOutputFormat();
		// Only SPD output is committed here; other output formats return without action.
		if (outputFormatClass != null && outputFormatClass instanceof SPDOutputFormat) {
			// Uses the same fixed cluster timestamp as setFakeMapReduceAttemptID, so the committer
			// resolves the paths the writer wrote to.
			TaskAttemptID attemptID = new TaskAttemptID("0000000000000",
					taskCtxt.getTaskID(), TaskType.MAP,
					taskCtxt.getPartitionID(),
					taskCtxt.getAttemptID());

			TaskAttemptContextImpl context = new TaskAttemptContextImpl(jobConf, attemptID);
			Path outputFolderPath = new Path(taskCtxt.getOutputFileName());
			FileOutputCommitter committer = new FileOutputCommitter(outputFolderPath,context);

			Path taskAttemptPath = committer.getTaskAttemptPath(context);
			Path jobAttemptPath = committer.getJobAttemptPath(context);
			Path workDir = committer.getWorkPath();
			Path committedPath = committer.getCommittedTaskPath(context);

			logger.info("Job  attempt path : "+jobAttemptPath.toString());
			logger.info("Task attempt path : "+taskAttemptPath.toString());
			logger.info("Work dir          : "+workDir.toString());
			logger.info("Commited path     : "+committedPath.toString());
			//
			// Commit the task attempt output to the committed task path
			//
			committer.commitTask(context);
			//
			// Now move everything in the committed directory to the output directory
			//
			FileSystem fileSys = committedPath.getFileSystem(jobConf);
			FileStatus[] committedFiles = fileSys.listStatus(committedPath);

			for (FileStatus committedFile : committedFiles) {
				Path source      = committedFile.getPath();
				String baseName =  source.getName();
				Path destination = new Path(outputFolderPath,baseName);
				logger.info("Moving committed file "+source.toString()+" to "+destination.toString());
				// A failed move fails the task.
				if (!fileSys.rename(source, destination)) {
					throw new IOException("Failed to move committed file " + source.toString() + " to " + destination.toString() + ".");
				}
			}

		}
	}

	/**
	 * This method will lookup and return a task context from the cache for re-use.
	 *
	 * @param masterTaskCtxt
	 * @return
	 * @throws IOException
	 */
	private static TaskContext getTaskEnvironmentFromCache(TaskContext masterTaskCtxt) throws IOException {
		//
		// Get a new instionation of the task context
		//
		TaskContext subTaskCtxt = null;
		ArrayList<TaskContext> connectedTaskCtxtList = null;
		//
		// Get an instance of the connected task list from the global cache
		//
		synchronized(_EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION) {
			connectedTaskCtxtList = _EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION.get(masterTaskCtxt.getIdentifier());
			if (connectedTaskCtxtList == null) {
				connectedTaskCtxtList = new ArrayList<TaskContext>();
				_EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION.put(masterTaskCtxt.getIdentifier(),connectedTaskCtxtList);
				logger.info("A new connected task context list has been created for task context ID: "+masterTaskCtxt.getIdentifier());
			}
		}
		//
		// Lock the task context list to get a task context for request
		//
		synchronized(connectedTaskCtxtList) {
			if (connectedTaskCtxtList.isEmpty()) {
				// Creation runs while the list lock is held, so other callers with the same
				// identifier wait until it is connected and prepared.
				subTaskCtxt = createTaskEnvironmentWithNoExecute(masterTaskCtxt);
			} else {
				// Takes the oldest idle context, first in, first out.
				subTaskCtxt = connectedTaskCtxtList.remove(0);
				logger.info("Re-using a task context ID: "+masterTaskCtxt.getIdentifier());
			}
		}
		return subTaskCtxt;
	}

	/**
	 * This method will populate the task context passed in with
	 * information from the current Spark thread.
	 *
	 * @param subTaskCtxt
	 */
	private static void setSparkTaskInformation(TaskContext subTaskCtxt) {

		org.apache.spark.TaskContext sparkTaskCtxt = org.apache.spark.TaskContext.get();

		// Spark's long task attempt ID is narrowed to int, so values above Integer.MAX_VALUE wrap
		// around. TaskContext.get() is non-null only on an executor task thread.
		subTaskCtxt.setTaskID((int)sparkTaskCtxt.taskAttemptId());
		subTaskCtxt.setAttemptID(sparkTaskCtxt.attemptNumber());
		subTaskCtxt.setPartitionID(sparkTaskCtxt.partitionId());
		subTaskCtxt.setStageID(sparkTaskCtxt.stageId());
		logger.info("Spark Task ID:["+sparkTaskCtxt.taskAttemptId()+"] Attempt ID:["+sparkTaskCtxt.attemptNumber()+
				"] Partition ID:["+sparkTaskCtxt.partitionId()+"] Stage ID:["+sparkTaskCtxt.stageId()+"]");
	}

	/**
	 * This method will disconnect the current Spark HPA task and
	 * release the associated memory in the SAS EP.
	 *
	 * @param taskCtxt
	 * @throws IOException
	 */
	private static void destroyHPATaskEnvironment(TaskContext taskCtxt) throws IOException {

		// Metrics are collected before disconnecting, while the context still holds them.
		updateTaskAccumulator(taskCtxt);
		epNativeInterface.disconnect(taskCtxt);
		epNativeInterface.destroyTaskEnv(taskCtxt);
		logger.info("Spark Embedded Process HPA task is now disconnected and destroyed: "+taskCtxt.getIdentifier());
	}

	/**
	 * This method will return a task context to the cache pool so that other
	 * Spark tasks with the same signature can re-use the task environment.
	 *
	 * @param subTaskCtxt
	 */
	private static void returnTaskContextToCache(TaskContext subTaskCtxt) {
		//
		// Get the list from the global cache
		//
		ArrayList<TaskContext> taskCtxtList = _EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION.get(subTaskCtxt.getIdentifier());
		//
		// Make sure nothing is changing
		//
		synchronized(taskCtxtList) {
			// Collect accumulator metrics before the info gets destroyed
			updateTaskAccumulator(subTaskCtxt);
			//
			// Return the active native resources
			//
			int count1 = subTaskCtxt.freeInputBuffers();
			int count2 = subTaskCtxt.freeOutputBuffers();
			//
			// Clear out the thread info vector elements
			//
			subTaskCtxt.clearThreadInfo();
			//
			subTaskCtxt.setFailed(false);
			subTaskCtxt.resetFailureType();
			subTaskCtxt.resetTranscodeErrors();
			subTaskCtxt.resetTruncationCount();
			subTaskCtxt.resetFetchSize();
			logger.info("["+count1+"] Native input buffers have been released.");
			logger.info("["+count2+"] Native output buffers have been released.");
			//
			taskCtxtList.add(subTaskCtxt);

			logger.info("SAS Embedded Process task environment returned to cached.");
		}
	}

	/**
	 * This method will create a new Spark task environment including native memory allocation and
	 * connectivity to the EP.
	 *
	 * @param masterTaskCtxt - the client task context used as a basis for the Spark task environment.
	 * @return - the new task context.
	 * @throws IOException
	 */
	private static TaskContext createTaskEnvironmentWithNoExecute(TaskContext masterTaskCtxt) throws IOException {

		TaskContext taskCtxt = new TaskContext(masterTaskCtxt);
		boolean isConnected = false;
		logger.info("Creating a new Spark Embedded Process task environment based on master task context: "
				+masterTaskCtxt.getIdentifier());
		try {
			epNativeInterface.createTaskEnv(taskCtxt);
			epNativeInterface.connect(taskCtxt);

			// Marks that connect succeeded, so the failure path disconnects only a connected
			// environment.
			isConnected = true;
			prepareDS2ForExecution(taskCtxt);
		} catch (IOException xcpt) {
			// Before rethrowing, any native state that was created is torn down. A zero task
			// handle means creation never succeeded.
			taskCtxt.signalFailureType((short) 7);
			if (isConnected && taskCtxt.getEpTaskh() != 0) {
				epNativeInterface.disconnect(taskCtxt);
			}
			if (taskCtxt.getEpTaskh() != 0) {
				epNativeInterface.destroyTaskEnv(taskCtxt);
			}
			// Propagate the exception
			throw new IOException(xcpt);
		}
		logger.info("Spark Embedded Process task environment is now connected.");
		return taskCtxt;
	}


	private static void prepareDS2ForExecution(TaskContext taskCtxt) throws IOException {

		logger.info("Preparing DS2 for execution. Task context ID: "+taskCtxt.getIdentifier());
		epNativeInterface.prepare(taskCtxt);
		logger.info("DS2 is now prepared.");

		if (taskCtxt.getOutputMetadataInfo() == null) {
			logger.info("Output metadata was not found in Task Context. Loading it from the EP.");
			epNativeInterface.getOutputMetadataInfoWithRenames(taskCtxt);
		} else {
			logger.info("Output metadata is already loaded in Task Context.");
		}
	}

	/**
	 * This method will notify DS2 to proceed with execution and
	 * populate the first input buffer with data from the Spark executor.
	 *
	 * @param taskCtxt
	 * @param inputChannel
	 */
	private static void executeTaskEnvironment(TaskContext taskCtxt,SparkInputChannel inputChannel) {
		//
		// Have DS2 read metadata and start to pull data
		//
		executeTaskEnvironment(taskCtxt);
		// Must come after DS2 starts, because the first filled buffer is consumed by the running
		// DS2.
		inputChannel.setFirstInputFilledBuffer();
	}


	/**
	 * This method will initialize the queue writers and notify DS2 to proceed with execution.
	 *
	 * @param taskCtxt
	 */
	private static void executeTaskEnvironment(TaskContext taskCtxt) {

		logger.info("Executing DS2. Task context ID: "+taskCtxt.getIdentifier());
		try {
			// Both queue writers must be initialized before executeDS2 starts consuming and
			// producing.
			epNativeInterface.initializeInputQueueWriters(taskCtxt);

			epNativeInterface.initializeOutputQueueWriters(taskCtxt);

			Alvaro donAlvaro = epNativeInterface.executeDS2(taskCtxt);

			taskCtxt.setDonAlvaro(donAlvaro);

			// Fetch size is queried in all grid modes except 2 and 4.
			if ((taskCtxt.getGridMode() != 2) &&
					(taskCtxt.getGridMode() != 4)) {
				epNativeInterface.getFetchSize(taskCtxt);
			}
		} catch (IOException e) {
			taskCtxt.signalFailureType((short) 7);
			throw new RuntimeException(e);
		}
	}

	private static void setFakeMapReduceAttemptID(TaskContext taskCtxt, JobConf jobConf) {
		// Format: attempt_<cluster timestamp>_<task>_m_<partition>_<attempt>
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setGroupingUsed(false);
		numberFormat.setMinimumIntegerDigits(4);
		String taskID = numberFormat.format(taskCtxt.getTaskID());
		numberFormat.setMinimumIntegerDigits(6);
		String partition = numberFormat.format(taskCtxt.getPartitionID());
		String fakeTaskAttemptID = "attempt_0000000000000_"+taskID+"_m_"+partition+"_"+taskCtxt.getAttemptID();
		logger.info("Generated attempt ID: "+fakeTaskAttemptID);
		jobConf.set("mapreduce.task.attempt.id", fakeTaskAttemptID);
	}

	private static void updateTaskAccumulator(TaskContext taskCtxt) {
		TaskAccumulator taskAccumulator = taskCtxt.getTaskAccumulator();
		if (taskAccumulator == null) return;
		// The context-level counters are added as one extra record alongside the per-thread
		// records.
		ThreadInfo auxThreadInfo = new ThreadInfo();
		auxThreadInfo.inputBufferReallocations = taskCtxt.getInputBufferReallocations();
		auxThreadInfo.outputBufferReallocations = taskCtxt.getOutputBufferReallocations();
		auxThreadInfo.transcodeErrors = taskCtxt.getTranscodeErrors();
		auxThreadInfo.truncationCount = taskCtxt.getTruncationCount();
		taskAccumulator.add(auxThreadInfo);
		
		taskAccumulator.addTask();
		Iterator<ThreadInfo> inputIterator = taskCtxt.getInputThreadInfoVector().iterator();
		while (inputIterator.hasNext()) {
			ThreadInfo threadInfo = inputIterator.next();
			if (threadInfo != null) {
				taskAccumulator.add(threadInfo);
			}
		}
		Iterator<ThreadInfo> outputIterator = taskCtxt.getOutputThreadInfoVector().iterator();
		while (outputIterator.hasNext()) {
			ThreadInfo threadInfo = outputIterator.next();
			if (threadInfo != null) {
				taskAccumulator.add(threadInfo);
			}
		}
	}

	/**
	 * Starts the task terminator once per JVM.
	 *
	 * @param masterTaskCtxt
	 */
	private static void startTaskTerminator(TaskContext masterTaskCtxt) {
		// Dynamically start the task terminator?
		if (!isTaskTerminatorStarted) {
			synchronized (TaskTerminator.class) {
				// Double-checked with a volatile flag, so only one terminator is started per JVM,
				// using the host and port from the first continuous-session master context.
				if (!isTaskTerminatorStarted) {
					TaskTerminator terminator = new TaskTerminator(masterTaskCtxt.getTaskControllerHost(), masterTaskCtxt.getTaskControllerPort());
					terminator.start();
					isTaskTerminatorStarted = true;
				}
			}
		}
	}

}

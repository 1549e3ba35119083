/*
 * Runs an embedded-process DS2 task from inside a Spark task. It builds a sub-task context from a
 * master context, opens the input and output channels that start DS2, and on close waits for the
 * work, commits output and releases the context. Contexts for the two HPA grid modes are made per
 * call and destroyed on close. Contexts for other grid modes sit in a static pool keyed by the
 * master identifier, shared across threads and registered with the shutdown hook manager. Callers
 * get a context, open an input channel, then an output channel, and finish with closeIOChannels.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.Alvaro;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.hadoop.ep.output.SuperWriterChannel;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.spark.ep.channels.DatasetPartitionOutputChannel;
import com.ralnoro.spark.ep.channels.FileInputChannel;
import com.ralnoro.spark.ep.channels.PairPartitionOutputChannel;
import com.ralnoro.spark.ep.channels.SparkInputChannel;

import java.io.IOException;
import java.io.InterruptedIOException;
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
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TaskAttemptContextImpl;
import org.apache.hadoop.mapred.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;

import scala.Tuple2;

/**
 * This class facilitates DS2 Spark task execution. It encapsulates native calls
 * from the {@link DynamicEmbeddedProcess} class.
 * 
 */
public class SparkTaskAgent {

	private static final Logger logger = Logger.getLogger(SparkTaskAgent.class);

	/**
	 * The single native interface; every native call in this class goes through it.
	 */
	private static final DynamicEmbeddedProcess epNativeInterface;
	/**
	 * Only static members are used, so instances are not allowed.
	 */
	private SparkTaskAgent() {}

	/**
	 * Idle connected sub-task contexts, grouped by master context identifier. The map's own
	 * monitor guards lookup and insertion, and each list's monitor guards taking and returning
	 * contexts.
	 */
	private static final HashMap<String, ArrayList<TaskContext>> _EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION = new HashMap<String, ArrayList<TaskContext>>();
	/**
	 * Volatile so the unlocked pre-checks see a value set by another thread's startTaskTerminator.
	 */
	private volatile static boolean isTaskTerminatorStarted;

	static {
		// An IOException here becomes a RuntimeException, which fails class initialization and
		// leaves the class unusable in this JVM.
		try {
			epNativeInterface = DynamicEmbeddedProcess.getInstance();
			ShutdownHookManager.getInstance().registerTaskCache(_EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Must run inside a running Spark task, because setSparkTaskInformation reads the current
	 * Spark TaskContext to stamp the returned context.
	 */
	public static TaskContext getOrCreateEPTaskEnvironment(TaskContext masterTaskCtxt) throws IOException {
		TaskContext subTaskCtxt;
		
		// A cheap unlocked check; startTaskTerminator repeats it under a lock so only one
		// terminator starts.
		if (masterTaskCtxt.isContinuousSession() && !isTaskTerminatorStarted) {
			startTaskTerminator(masterTaskCtxt);
		}
		
		// Grid modes 1 and 2 use a dedicated HPA task environment; other modes reuse cached ones
		short gridMode = masterTaskCtxt.getGridMode();
		if (gridMode == Constants.GRID_MODE_HPA_INPUT || gridMode == Constants.GRID_MODE_HPA_OUTPUT) {
			subTaskCtxt = createTaskEnvironmentWithNoExecute(masterTaskCtxt);
		} else {
			subTaskCtxt = getTaskEnvironmentFromCache(masterTaskCtxt);
		}
		
		// Done on every call because a pooled context still holds the IDs of the Spark task that
		// last used it.
		setSparkTaskInformation(subTaskCtxt);
		return subTaskCtxt;
	}
	
	/**
	 * Each open*InputChannel call increments the in-use count, and closeIOChannels decrements it.
	 * Locking on the context keeps concurrent opens on one context from interleaving their count,
	 * channel creation and DS2 launch.
	 */
	public static SparkInputChannel openInputChannel(TaskContext taskCtxt) {
		SparkInputChannel inputChannel;

		synchronized (taskCtxt) {
			taskCtxt.getCountInUse().incrementAndGet();
			inputChannel = new SparkInputChannel(taskCtxt);
			executeTaskEnvironment(taskCtxt, inputChannel);
		}

		return inputChannel;
	}

	/**
	 * FileInputChannel goes through the same two-argument overload, so its first filled input
	 * buffer is set as well.
	 */
	public static FileInputChannel openFileInputChannel(TaskContext taskCtxt) {
		FileInputChannel inputChannel;

		synchronized (taskCtxt) {
			taskCtxt.getCountInUse().incrementAndGet();
			inputChannel = new FileInputChannel(taskCtxt);
			executeTaskEnvironment(taskCtxt, inputChannel);
		}

		return inputChannel;
	}

	/**
	 * No channel object is created, but the in-use count still rises, so closeIOChannels must
	 * still be called to balance it.
	 */
	public static void openDummyInputChannel(TaskContext taskCtxt) {
		synchronized (taskCtxt) {
			taskCtxt.getCountInUse().incrementAndGet();
			executeTaskEnvironment(taskCtxt);
		}
	}

	/**
	 * The reader is constructed before DS2 starts, and the one-argument overload is used, so no
	 * first input buffer is set here.
	 */
	public static <K,V> SuperReader<K, V> openSuperReaderChannel(TaskContext taskCtxt, JobConf jobConf, 
							FileSplit split, Reporter reporter, String implicitClassName) throws IOException {
		SuperReader<K, V> superReader;
		
		synchronized (taskCtxt) {
			taskCtxt.getCountInUse().incrementAndGet();			
			superReader = new SuperReader<K, V>(taskCtxt, jobConf, split, reporter, implicitClassName);
			executeTaskEnvironment(taskCtxt);
		}
		return superReader;
	}
	
	/**
	 * Output channels leave the in-use count alone and take no lock. They are started here and
	 * joined later by closeIOChannels.
	 */
	public static OutputChannelInterface openDatasetPartitionOutputChannel(TaskContext taskCtxt, List<Row> resultSet) {
		DatasetPartitionOutputChannel channel = new DatasetPartitionOutputChannel(taskCtxt, resultSet);
		channel.start();
		return channel;
	}
	
	public static OutputChannelInterface openPairPartitionOutputChannel(TaskContext taskCtxt, List<Tuple2<Writable, Writable>> resultSet) throws IOException {
		PairPartitionOutputChannel channel = new PairPartitionOutputChannel(taskCtxt, resultSet);
		channel.start();
		return channel;
	}
	
	/**
	 * The attempt ID is written into jobConf before the writer receives it and is initialized.
	 */
	public static SuperWriterChannel openSuperWriterChannel(TaskContext taskCtxt, JobConf jobConf) throws IOException {	
		setFakeMapReduceAttemptID(taskCtxt, jobConf);
		SuperWriterChannel superWriter = new SuperWriterChannel(taskCtxt);
		superWriter.setJobConf(jobConf);
		superWriter.initialize();
		superWriter.start();
		return superWriter;
	}

	/**
	 * Returns null when the context has no output file name, so callers must accept a null writer.
	 * For example, task 42 and partition 3 give the prefix "task-42-partition-3".
	 */
	public static SuperWriterChannel openSuperWriterChannel(TaskContext taskCtxt) throws IOException {
		if (taskCtxt.getOutputFileName() == null) {
			return null;
		}
		
		String jobConfFileName = taskCtxt.getJobConfFileName();
		if (jobConfFileName == null) {
			throw new IOException("A serialized job configuration file name was not found in the task context.");
		}			
		JobConf jobConf = UtilityFunctions.deserializeJobConf(jobConfFileName);

		// Adds the task ID and partition ID to the output file prefix
		String outputPrefix = "task-" + taskCtxt.getTaskID() + "-partition-" + taskCtxt.getPartitionID();
		jobConf.set(InputParms.SAS_EP_SUPERREADER_OUTPUT_FILE_PREFIX.getConfigParm(), outputPrefix);

		// Deletes the files from previous task execution
		UtilityFunctions.cleanUpPreviousTaskExecutionOutputFiles(jobConf, outputPrefix);

		// The deserialized configuration, now holding the prefix, goes to the overload that adds
		// the attempt ID and starts the writer.
		return openSuperWriterChannel(taskCtxt, jobConf);
	}

	/**
	 * Order matters: the input closes, the DS2 thread is joined, the output is joined, flushed and
	 * closed, the task is committed, summaries print, and the context is released. A DS2 failure
	 * is thrown only after the context is released.
	 */
	public static void closeIOChannels(TaskContext taskCtxt, SparkChannel inChannel, OutputChannelInterface outChannel) throws IOException {
		final Alvaro donAlvaro = taskCtxt.getDonAlvaro();

		// Decremented on entry, before any step that can throw, to balance the increment made by
		// the open methods.
		taskCtxt.getCountInUse().decrementAndGet();

		// A null input channel is accepted, as for callers that opened no SparkChannel.
		if (inChannel != null) {
			inChannel.close();
			logger.info("Input channel is finished.");
		}

		try {
			// Waits for the DS2 execution thread before joining the output channel, so the output
			// side is drained only after the producer has finished. An interrupt is logged, the
			// interrupt flag is restored, and the method stops without committing or releasing the
			// context.
			donAlvaro.join();

			if (outChannel != null) {
				logger.info("Waiting for output channel to complete.");
				outChannel.join();
				outChannel.close();
				logger.info("Output channel is finished.");
				
				// Runs only after the output channel has drained.
				int flushCount = epNativeInterface.flushOutputEmptyBuffer(taskCtxt);
				logger.info("Flushed " + flushCount + " empty output buffers.");
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for the task channels to complete.");
		}

		// A failed DS2 run skips the commit but still reaches the release steps below.
		if (donAlvaro.isSuccessful() && taskCtxt.isCommitTaskOnClose()) {
			commitTask(taskCtxt);
		}
		
		epNativeInterface.printInputTaskSummary(taskCtxt);

		if (outChannel != null) {
			epNativeInterface.printOutputTaskSummary(taskCtxt);
		}

		// Uses the same grid-mode split as getOrCreateEPTaskEnvironment, so each context is
		// released the way it was obtained: HPA contexts are destroyed and the rest go back to the
		// pool.
		short gridMode = taskCtxt.getGridMode();
		if (gridMode == Constants.GRID_MODE_HPA_INPUT || gridMode == Constants.GRID_MODE_HPA_OUTPUT) {
			destroyHPATaskEnvironment(taskCtxt);
		} else {
			returnTaskContextToCache(taskCtxt);
		}

		if (donAlvaro.isSuccessful()) { 
			logger.info("DS2 Spark task execution has been blessed by DonAlvaro.");
		} else {
			// The DS2 failure is wrapped in an IOException only after the context has been
			// destroyed or pooled.
			throw new IOException(donAlvaro.getException());
		}
	}
	
	/**
	 * Does nothing when the output format class is null or is not SPDOutputFormat.
	 */
	private static void commitTask(TaskContext taskCtxt) throws IOException {
		String outputFormatClass = taskCtxt.getOutputFormatClass();
		
		// Only handles committer for SPDOutputFormat
		if (outputFormatClass != null && outputFormatClass.equals(SPDOutputFormat.class.getName())) {
			
			logger.info("Commit task. Output format class name: " + outputFormatClass);
			
			String jobConfFileName = taskCtxt.getJobConfFileName();
			if (jobConfFileName == null) {
				throw new IOException("A serialized job configuration file name was not found in the task context.");
			}			
			JobConf jobConf = UtilityFunctions.deserializeJobConf(jobConfFileName);
			
			// create a task attempt context
			TaskAttemptID attemptID = new TaskAttemptID("0000000000000", 
					taskCtxt.getTaskID(), TaskType.MAP, taskCtxt.getPartitionID(), taskCtxt.getAttemptID());
			// Uses the same IDs as setFakeMapReduceAttemptID: the task ID is the job number and
			// the partition is the task number. For example, task 42, partition 3 and attempt 0
			// give attempt_0000000000000_0042_m_000003_0.
			TaskAttemptContextImpl context = new TaskAttemptContextImpl(jobConf, attemptID);
			
			// Output folder committer
			Path outputFolderPath = new Path(taskCtxt.getOutputFileName());
			// The committer derives its job, task and work paths from the output folder and this
			// attempt context.
			FileOutputCommitter committer = new FileOutputCommitter(outputFolderPath, context);
			
			// These paths are only logged; the move below uses just the committed path.
			Path taskAttemptPath = committer.getTaskAttemptPath(context);
			Path jobAttemptPath = committer.getJobAttemptPath(context);
			Path workDir = committer.getWorkPath();
			Path committedPath = committer.getCommittedTaskPath(context);

			logger.info("Job  attempt path : " + jobAttemptPath.toString());
			logger.info("Task attempt path : " + taskAttemptPath.toString());
			logger.info("Work dir          : " + workDir.toString());
			logger.info("Commited path     : " + committedPath.toString());
			
			// commitTask moves the attempt output under the committed-task path. Each file is then
			// renamed up into the output folder by its base name, which replaces the job-level
			// commit step; a rename that fails fails the task.
			committer.commitTask(context);

			// Moves all the committed files to the output folder
			FileSystem fileSys = committedPath.getFileSystem(jobConf);
			// An empty committed directory moves nothing. Entries are listed only one level deep,
			// so a subdirectory is moved as a single entry.
			FileStatus[] committedFiles = fileSys.listStatus(committedPath);
			for (FileStatus committedFile : committedFiles) {
				Path source = committedFile.getPath();
				String baseName = source.getName();
				// The destination is flat: the output folder plus the base name, for example
				// committed/part-0 goes to output/part-0.
				Path destination = new Path(outputFolderPath, baseName);

				logger.info("Moving committed file " + source.toString() + " to " + destination.toString());
				if (!fileSys.rename(source, destination)) {
					throw new IOException("Failed to move committed file " + source.toString() + " to " + destination.toString() + ".");
				}
			}
		} 
	}

	// Gets a sub-task context (connected)
	private static TaskContext getTaskEnvironmentFromCache(TaskContext masterTaskCtxt) throws IOException {

		// The map lock is held only while finding or creating the list. Taking a context happens
		// under the list's own lock, so different master identifiers do not block each other.
		ArrayList<TaskContext> connectedTaskCtxtList;

		synchronized (_EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION) {
			connectedTaskCtxtList = _EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION.get(masterTaskCtxt.getIdentifier());
			// The first request for an identifier creates its empty list, and
			// returnTaskContextToCache later finds that list.
			if (connectedTaskCtxtList == null) {
				connectedTaskCtxtList = new ArrayList<TaskContext>();
				_EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION.put(masterTaskCtxt.getIdentifier(), connectedTaskCtxtList);
				logger.info("A new connected task context list has been created for task context ID: " + masterTaskCtxt.getIdentifier());
			}
		}

		TaskContext subTaskCtxt;

		// A new environment is built while this list's lock is held, so other callers with the
		// same identifier wait during native setup.
		synchronized (connectedTaskCtxtList) {
			if (connectedTaskCtxtList.isEmpty()) {
				// A new context joins the list only when it is returned after use.
				subTaskCtxt = createTaskEnvironmentWithNoExecute(masterTaskCtxt);
			} else {
				// Contexts are taken from the front and returned at the back, so the longest-idle
				// context is reused first.
				subTaskCtxt = connectedTaskCtxtList.remove(0);
				logger.info("Re-using a task context ID: " + masterTaskCtxt.getIdentifier());
			}
		}

		return subTaskCtxt;
	}

	private static void setSparkTaskInformation(TaskContext subTaskCtxt) {
		org.apache.spark.TaskContext sparkTaskCtxt = org.apache.spark.TaskContext.get();
		// The long attempt ID is narrowed to int, keeping only its low 32 bits.
		subTaskCtxt.setTaskID((int) sparkTaskCtxt.taskAttemptId());
		subTaskCtxt.setAttemptID(sparkTaskCtxt.attemptNumber());
		subTaskCtxt.setPartitionID(sparkTaskCtxt.partitionId());
		subTaskCtxt.setStageID(sparkTaskCtxt.stageId());
		logger.info("Spark Task ID:[" + sparkTaskCtxt.taskAttemptId() + "] Attempt ID:[" + sparkTaskCtxt.attemptNumber()
				+ "] Partition ID:[" + sparkTaskCtxt.partitionId() + "] Stage ID:[" + sparkTaskCtxt.stageId() + "]");
	}

	/**
	 * Statistics are gathered before disconnect, and disconnect runs before destroy, the reverse
	 * of the create and connect order.
	 */
	private static void destroyHPATaskEnvironment(TaskContext taskCtxt) throws IOException {
		updateTaskAccumulator(taskCtxt);
		epNativeInterface.disconnect(taskCtxt);
		epNativeInterface.destroyTaskEnv(taskCtxt);
		logger.info("Spark Embedded Process HPA task is now disconnected and destroyed: "
				+ taskCtxt.getIdentifier());
	}

	/**
	 * The list is looked up under the map lock. This relies on getTaskEnvironmentFromCache
	 * having already created the list for this identifier; a context whose identifier was never
	 * cached would make taskCtxtList null here.
	 */
	private static void returnTaskContextToCache(TaskContext subTaskCtxt) {

		// Resetting happens under the list lock, so no other thread can take the context from the
		// list before it is fully reset.
		ArrayList<TaskContext> taskCtxtList;
		synchronized (_EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION) {
			taskCtxtList = _EP_AVAILABLE_SUB_TASK_CONTEXT_PER_SPARK_FUNCTION.get(subTaskCtxt.getIdentifier());
		}

		synchronized (taskCtxtList) {
			// Runs before the resets below, because it reads the transcode error and truncation
			// counts that they clear.
			updateTaskAccumulator(subTaskCtxt);
			
			int inputBuffersFreed = subTaskCtxt.freeInputBuffers();
			int outputBuffersFreed = subTaskCtxt.freeOutputBuffers();
			
			subTaskCtxt.clearThreadInfo();
			subTaskCtxt.setFailed(false);
			subTaskCtxt.resetFailureType();
			subTaskCtxt.resetTranscodeErrors();
			subTaskCtxt.resetTruncationCount();
			subTaskCtxt.resetFetchSize();
			
			logger.info("[" + inputBuffersFreed + "] Native input buffers have been released.");
			logger.info("[" + outputBuffersFreed + "] Native output buffers have been released.");
			
			// Appended at the back; getTaskEnvironmentFromCache takes from index 0.
			taskCtxtList.add(subTaskCtxt);
			logger.info("SAS Embedded Process task environment returned to cached.");
		}
	}

	/**
	 * The steps run in the order create, connect, prepare. On failure, cleanup undoes only the
	 * steps that took effect: a nonzero task handle means createTaskEnv produced an environment.
	 */
	private static TaskContext createTaskEnvironmentWithNoExecute(TaskContext masterTaskCtxt) throws IOException {
		TaskContext taskCtxt = new TaskContext(masterTaskCtxt);
		boolean isConnected = false;

		logger.info("Creating a new Spark Embedded Process task environment based on master task context: " + masterTaskCtxt.getIdentifier());

		try {
			epNativeInterface.createTaskEnv(taskCtxt);
			epNativeInterface.connect(taskCtxt);
			isConnected = true;
			prepareDS2ForExecution(taskCtxt);
		} catch (IOException e) {
			taskCtxt.signalFailureType(Constants.SIGNAL_CREATE_TASK_ENVIRONMENT_FAILURE);
			// isConnected is true only if the failure came from prepareDS2ForExecution.
			if (isConnected && taskCtxt.getEpTaskh() != 0) {
				epNativeInterface.disconnect(taskCtxt);
			}
			if (taskCtxt.getEpTaskh() != 0) {
				epNativeInterface.destroyTaskEnv(taskCtxt);
			}
			throw new IOException(e);
		}

		logger.info("Spark Embedded Process task environment is now connected.");
		return taskCtxt;
	}

	/**
	 * The output metadata is fetched from the native side only when the context does not already
	 * carry it.
	 */
	private static void prepareDS2ForExecution(TaskContext taskCtxt) throws IOException {
		logger.info("Preparing DS2 for execution. Task context ID: " + taskCtxt.getIdentifier());
		epNativeInterface.prepare(taskCtxt);
		logger.info("DS2 is now prepared.");

		if (taskCtxt.getOutputMetadataInfo() == null)  {
			logger.info("Output metadata was not found in Task Context. Loading it from the EP.");
			epNativeInterface.getOutputMetadataInfoWithRenames(taskCtxt);
		} else {
			logger.info("Output metadata is already loaded in Task Context.");
		}
	}
	
	/**
	 * Sets the first filled input buffer only after DS2 has been launched.
	 */
	private static void executeTaskEnvironment(TaskContext taskCtxt, SparkInputChannel inputChannel) {
		executeTaskEnvironment(taskCtxt);
		inputChannel.setFirstInputFilledBuffer();
	}

	/**
	 * The queue writers are set up before DS2 starts. The returned Alvaro is stored on the context
	 * so closeIOChannels can join it and check whether it succeeded.
	 */
	private static void executeTaskEnvironment(TaskContext taskCtxt) {
		logger.info("Executing task context ID: " + taskCtxt.getIdentifier());
		try {
			epNativeInterface.initializeInputQueueWriters(taskCtxt);
			epNativeInterface.initializeOutputQueueWriters(taskCtxt);

			Alvaro donAlvaro = epNativeInterface.executeDS2(taskCtxt);
			taskCtxt.setDonAlvaro(donAlvaro);

			// The fetch size is not queried in grid modes 2 and 4
			short gridMode = taskCtxt.getGridMode() ;
			if (gridMode != Constants.GRID_MODE_HPA_OUTPUT && (gridMode != Constants.GRID_MODE_CAS_OUTPUT)){
				epNativeInterface.getFetchSize(taskCtxt);
			}
			
		} catch (IOException e) {
			taskCtxt.signalFailureType((short) 7);
			// Wrapped as unchecked so the open methods need no throws clause. By this point the
			// in-use count has already been incremented.
			throw new RuntimeException(e);
		}
	}

	/**
	 * For example, task 42, partition 3 and attempt 1 give
	 * "attempt_0000000000000_0042_m_000003_1". The minimum digit counts pad numbers with zeros but
	 * never cut off longer ones.
	 */
	private static void setFakeMapReduceAttemptID(TaskContext taskCtxt, JobConf jobConf) {
		NumberFormat numberFormat = NumberFormat.getInstance();
		// With grouping off, 12345 prints as "12345" rather than with separators.
		numberFormat.setGroupingUsed(false);
		numberFormat.setMinimumIntegerDigits(4);

		String taskIdText = numberFormat.format(taskCtxt.getTaskID());
		numberFormat.setMinimumIntegerDigits(6);
		String partitionText = numberFormat.format(taskCtxt.getPartitionID());
		String fakeTaskAttemptID = "attempt_0000000000000_" + taskIdText + "_m_" + partitionText + "_"
				+ taskCtxt.getAttemptID();

		logger.info("Generated attempt ID: " + fakeTaskAttemptID);
		jobConf.set("mapreduce.task.attempt.id", fakeTaskAttemptID);
	}

	/**
	 * Returns at once when there is no accumulator. Otherwise it adds one record of context-level
	 * counters and counts one task. Then it adds each non-null per-thread record from the input
	 * and output vectors.
	 */
	private static void updateTaskAccumulator(TaskContext taskCtxt) {
		TaskAccumulator taskAccumulator = taskCtxt.getTaskAccumulator();
		if (taskAccumulator == null) {
			return;
		}

		ThreadInfo auxThreadInfo = new ThreadInfo();
		auxThreadInfo.inputBufferReallocations = taskCtxt.getInputBufferReallocations();
		auxThreadInfo.outputBufferReallocations = taskCtxt.getOutputBufferReallocations();
		auxThreadInfo.transcodeErrors = taskCtxt.getTranscodeErrors();
		auxThreadInfo.truncationCount = taskCtxt.getTruncationCount();
		taskAccumulator.add(auxThreadInfo);
		taskAccumulator.addTask();

		Iterator<ThreadInfo> inputIterator = taskCtxt.getInputThreadInfoVector().iterator();
		while (inputIterator.hasNext()) {
			ThreadInfo thInfo = inputIterator.next();
			if (thInfo != null) {
				taskAccumulator.add(thInfo);
			}
		}
		Iterator<ThreadInfo> outputIterator = taskCtxt.getOutputThreadInfoVector().iterator();
		while (outputIterator.hasNext()) {
			ThreadInfo thInfo = outputIterator.next();
			if (thInfo != null) {
				taskAccumulator.add(thInfo);
			}
		}
	}
	
	/**
	 * Uses double-checked locking on the TaskTerminator class with the volatile flag. Only the
	 * first continuous-session master's controller host and port are ever used.
	 */
	private static void startTaskTerminator(TaskContext masterTaskCtxt) {
		if (!isTaskTerminatorStarted) {
			synchronized (TaskTerminator.class) {
				if (!isTaskTerminatorStarted) {
					TaskTerminator terminator = new TaskTerminator(masterTaskCtxt.getTaskControllerHost(), masterTaskCtxt.getTaskControllerPort());
					terminator.start();					
					// Set only after start returns; if start throws, a later call can try again.
					isTaskTerminatorStarted = true;
				}
			}
		}		
	}
}

/*
 * Forwards Spark application and job lifecycle notifications over a TCP socket and logs stage and
 * task details locally. connectToLauncherListenerServer must be called first: it sets the socket
 * and the buffered stream that every sending callback shares. Application start, job start, job
 * end and application end each build a SparkEvent and pass it to SessionUtil.writeToSocket.
 * Application end also closes the connection, so nothing can be sent after it. Stage and task
 * callbacks only log, and the block manager, RDD and executor callbacks do nothing.
 */
package com.ralnoro.spark.ep.client;

import com.ralnoro.spark.ep.SessionUtil;
import com.ralnoro.spark.ep.protocol.SparkEvent;
import com.ralnoro.spark.ep.protocol.SparkEventType;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerApplicationStart;
import org.apache.spark.scheduler.SparkListenerBlockManagerAdded;
import org.apache.spark.scheduler.SparkListenerBlockManagerRemoved;
import org.apache.spark.scheduler.SparkListenerEnvironmentUpdate;
import org.apache.spark.scheduler.SparkListenerExecutorAdded;
import org.apache.spark.scheduler.SparkListenerExecutorMetricsUpdate;
import org.apache.spark.scheduler.SparkListenerExecutorRemoved;
import org.apache.spark.scheduler.SparkListenerJobEnd;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerStageCompleted;
import org.apache.spark.scheduler.SparkListenerStageSubmitted;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskGettingResult;
import org.apache.spark.scheduler.SparkListenerTaskStart;
import org.apache.spark.scheduler.SparkListenerUnpersistRDD;
import org.apache.spark.scheduler.StageInfo;
import org.apache.spark.scheduler.TaskInfo;

import scala.collection.JavaConversions;

public class ApplicationEventListener extends SparkListener {

	private static Logger logger = Logger.getLogger(ApplicationEventListener.class);

	/**
	 * Set by connectToLauncherListenerServer and written by all four sending callbacks; it is null
	 * until that method has run.
	 */
	private BufferedOutputStream outStream;
	/**
	 * The client-side socket opened to the remote host; onApplicationEnd closes it together with
	 * outStream.
	 */
	private Socket serverSocket;

	@Override
	public void onApplicationStart(SparkListenerApplicationStart sparkListenerApplicationStart) {

		logger.info("Application " + sparkListenerApplicationStart.appName() + " started.");
		// Only the event type is set here; the application name goes to the log and is not sent.
		SparkEvent event = new SparkEvent();
		event.setEventType(SparkEventType.APPLICATIONSTARTED);
		try {
			// A failed write is logged and swallowed, so the exception never reaches Spark's
			// listener dispatch.
			SessionUtil.writeToSocket(outStream, event);
		} catch (IOException e) {
			logger.error("Unable to propagate application started event.", e);
		}
	}

	@Override
	public void onApplicationEnd(SparkListenerApplicationEnd sparkListenerApplicationEnd) {

		logger.info("Application ended. Closing connection with Launcher Application.");
		SparkEvent event = new SparkEvent();
		event.setEventType(SparkEventType.APPLICATIONENDED);
		try {
			// The ended event is written before the connection is closed. If this write throws,
			// the close below is skipped and the socket stays open.
			SessionUtil.writeToSocket(outStream, event);
			SessionUtil.closeConnection(serverSocket, null, outStream);
		} catch (IOException e) {
			logger.error("Unable to propagate application ended event.", e);
		}
	}


	@Override
	public void onStageCompleted(SparkListenerStageCompleted sparkListenerStageCompleted) {
		logger.info("Stage completed.");
		// Stage events are logged only; no SparkEvent is sent for them.
		printStageInfo(sparkListenerStageCompleted.stageInfo());
	}

	@Override
	public void onStageSubmitted(SparkListenerStageSubmitted sparkListenerStageSubmitted) {
		logger.info("Stage submitted.");
		printStageInfo(sparkListenerStageSubmitted.stageInfo());
	}

	@Override
	public void onTaskStart(SparkListenerTaskStart sparkListenerTaskStart) {
		// Task callbacks only log, so the remote side learns nothing about individual tasks.
		logger.info("Task " + sparkListenerTaskStart.taskInfo().id() + " started.");
	}

	@Override
	public void onTaskGettingResult(SparkListenerTaskGettingResult sparkListenerTaskGettingResult) {
		logger.info("Task getting Results.");
	}

	@Override
	public void onTaskEnd(SparkListenerTaskEnd sparkListenerTaskEnd) {
		logger.info("Task " + sparkListenerTaskEnd.taskInfo().id() + " type " + sparkListenerTaskEnd.taskType() + " ended.");
		printTaskInfo(sparkListenerTaskEnd.taskInfo());
	}

	@Override
	public void onJobStart(SparkListenerJobStart sparkListenerJobStart) {

		// Converts the Scala Seq to a java.util.List so its size can be read: a job made of 3
		// stages gives setStages(3).
		List<StageInfo> stages = JavaConversions.seqAsJavaList(sparkListenerJobStart.stageInfos());
		logger.info("Job " + sparkListenerJobStart.jobId() + " started. Number of stages: " + stages.size());

		SparkEvent event = new SparkEvent();
		event.setEventType(SparkEventType.JOBSTARTED);
		event.setStages(stages.size());

		try {
			SessionUtil.writeToSocket(outStream, event);
		} catch (IOException e) {
			logger.error("Unable to propagate job started event.", e);
		}
	}

	@Override
	public void onJobEnd(SparkListenerJobEnd sparkListenerJobEnd) {
		// The job id and time() are only logged; the JOBENDED event carries just its type.
		logger.info("Job " + sparkListenerJobEnd.jobId() + " ended. Job time: " + sparkListenerJobEnd.time());

		SparkEvent event = new SparkEvent();
		event.setEventType(SparkEventType.JOBENDED);

		try {
			SessionUtil.writeToSocket(outStream, event);
		} catch (IOException e) {
			logger.error("Unable to propagate job ended event.", e);
		}

	}

	@Override
	public void onEnvironmentUpdate(SparkListenerEnvironmentUpdate sparkListenerEnvironmentUpdate) {
		logger.info("Env update!");
	}

	/**
	 * This override and the five after it have empty bodies, so those notifications are ignored.
	 */
	@Override
	public void onBlockManagerAdded(SparkListenerBlockManagerAdded sparkListenerBlockManagerAdded) {

	}

	@Override
	public void onBlockManagerRemoved(SparkListenerBlockManagerRemoved sparkListenerBlockManagerRemoved) {

	}
  
	@Override
	public void onUnpersistRDD(SparkListenerUnpersistRDD sparkListenerUnpersistRDD) {
    
	}

	@Override
	public void onExecutorAdded(SparkListenerExecutorAdded executorAdded) {

	}

	@Override
	public void onExecutorMetricsUpdate(SparkListenerExecutorMetricsUpdate sparkListenerExecutorMetricsUpdate) {

	}

	@Override
	public void onExecutorRemoved(SparkListenerExecutorRemoved executorRemoved) {
    
	}

	/**
	 * Must run before Spark delivers any event that is sent. The Socket constructor connects at
	 * once and throws IOException if the host cannot be reached.
	 */
	public void connectToLauncherListenerServer(String hostName, int port) throws IOException {

		logger.info("Trying to connect to launcher listener server on " + hostName + ":" + port);
		serverSocket = new Socket(hostName, port);
		outStream = new BufferedOutputStream(serverSocket.getOutputStream());
	}

	/**
	 * Writes one log line per stage field; called for both submitted and completed stages.
	 */
	private void printStageInfo(StageInfo info) {
		logger.info("Stage Info:");
		logger.info("  ID ...................: " + info.stageId());
		logger.info("  Attempt ID ...........: " + info.attemptNumber());
		logger.info("  Name .................: " + info.name());
		logger.info("  Number of tasks ......: " + info.numTasks());
		logger.info("  Status ...............: " + info.getStatusString());
	}

	/**
	 * Called from onTaskEnd, so duration and status reflect the finished task.
	 */
	private void printTaskInfo(TaskInfo info) {
		logger.info("Task Info:");
		logger.info("  ID ...................: " + info.id());
		logger.info("  Attempt ID ...........: " + info.attemptNumber());
		logger.info("  Executor ID ..........: " + info.executorId() + " on host " + info.host());
		logger.info("  Duration .............: " + info.duration() + " ms");
		logger.info("  Getting results time .: " + info.gettingResultTime() + " ms");
		logger.info("  Status ...............: " + info.status());
	}
}

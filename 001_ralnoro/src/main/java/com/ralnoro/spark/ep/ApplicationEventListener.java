/*
 * Translates Spark scheduler callbacks into SparkEvent objects and writes each through the
 * KryoContext given at construction. Application start, job start and end, stage submission and
 * completion, and task start and end each build an event from the ids, names, counts and status
 * that Spark reports; every other callback shown has an empty body, so nothing is sent for it.
 * Stage completion and task end also log a readable summary locally before sending. All sending
 * goes through propagateEvent, which logs and swallows any failure so a broken connection does not
 * raise out of the listener callbacks.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.protocol.SparkEvent;
import com.ralnoro.spark.ep.protocol.SparkEventType;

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

/**
 * ApplicationEventListener is a listener responsible for listening
 * to a Spark Application's events. When an event occurs, the 
 * ApplicationEventListener sends the event through its KryoContext.
 */
public class ApplicationEventListener extends SparkListener {

	// logger
	private final static Logger logger = Logger.getLogger(ApplicationEventListener.class);
	
	// Kryo Context used to write the events
	// to the application's connection.
	private KryoContext kryoContext;

	/**
	 * With this constructor kryoContext stays null, so each write fails inside propagateEvent and
	 * is only logged.
	 */
	public ApplicationEventListener() {
		
	}
	
	public ApplicationEventListener(KryoContext kryoCtxt) {
		kryoContext = kryoCtxt;
	}
	
	@Override
	public void onApplicationStart(SparkListenerApplicationStart sparkEvent) {
		SparkEvent event = new SparkEvent();
		event.setEventType(SparkEventType.APPLICATIONSTARTED);
		// appId is a Scala Option; get throws if Spark reports no id, and that exception is not
		// caught in this method.
		event.setId(sparkEvent.appId().get());
		event.setName(sparkEvent.appName());
		propagateEvent(event);
	}
	
	@Override
	public void onApplicationEnd(SparkListenerApplicationEnd endEvent) {
		// no need to propagate anything here
	}
	
	@Override
	public void onJobStart(SparkListenerJobStart sparkEvent) {
		
		// The Scala sequence is converted to a Java list only to take its size; a job submitted
		// with three stages sends a stage count of 3.
		List<StageInfo> stages = JavaConversions.seqAsJavaList(sparkEvent.stageInfos());
		
		SparkEvent event = new SparkEvent();
		// Job events also carry the application id and tracking URL held by SparkSessionManager,
		// which stage and task events do not.
		event.setApplicationID(SparkSessionManager.getApplicationID());
		event.setTrackingURL(SparkSessionManager.getTrackingURL());
		event.setEventType(SparkEventType.JOBSTARTED);
		// The numeric job id is set as text by concatenation with an empty string, so job 7 is
		// sent as "7".
		event.setId("" + sparkEvent.jobId());
		event.setTime(sparkEvent.time());
		event.setStages(stages.size());
		propagateEvent(event);
	}
	
	@Override
	public void onJobEnd(SparkListenerJobEnd sparkEvent) {
			
		SparkEvent event = new SparkEvent();
		event.setApplicationID(SparkSessionManager.getApplicationID());
		event.setTrackingURL(SparkSessionManager.getTrackingURL());
		event.setEventType(SparkEventType.JOBENDED);
		event.setTime(sparkEvent.time());
		event.setId("" + sparkEvent.jobId());
		propagateEvent(event);
	}
	
	@Override
	public void onStageSubmitted(SparkListenerStageSubmitted sparkEvent) {
		
		SparkEvent event = new SparkEvent();
		event.setEventType(SparkEventType.STAGESTARTED);
		// Attempt and stage numbers are likewise turned into strings before being set.
		event.setAttemptId("" + sparkEvent.stageInfo().attemptNumber());
		event.setId("" + sparkEvent.stageInfo().stageId());
		event.setTasks(sparkEvent.stageInfo().numTasks());
		event.setName(sparkEvent.stageInfo().name());
		propagateEvent(event);
	}
	
	@Override
	public void onStageCompleted(SparkListenerStageCompleted sparkEvent) {
		
		SparkEvent event = new SparkEvent();
		event.setEventType(SparkEventType.STAGEENDED);
		event.setAttemptId("" + sparkEvent.stageInfo().attemptNumber());
		event.setId("" + sparkEvent.stageInfo().stageId());
		event.setTasks(sparkEvent.stageInfo().numTasks());
		event.setName(sparkEvent.stageInfo().name());
		// The status string is added only on completion; submission events carry none.
		event.setStatusMsg(sparkEvent.stageInfo().getStatusString());
		// Logged before sending, so the summary appears in the log whether or not the write
		// succeeds.
		printStageInfo(sparkEvent.stageInfo());
		propagateEvent(event);
	}
	
	@Override
	public void onTaskStart(SparkListenerTaskStart sparkEvent) {
		
		SparkEvent event = new SparkEvent();
		event.setEventType(SparkEventType.TASKSTARTED);
		event.setAttemptId("" + sparkEvent.taskInfo().attemptNumber());
		event.setExecutorId(sparkEvent.taskInfo().executorId());
		event.setHostName(sparkEvent.taskInfo().host());
		event.setId(sparkEvent.taskInfo().id());
		event.setStatusMsg(sparkEvent.taskInfo().status());
		propagateEvent(event);
	}
	
	@Override
	public void onTaskGettingResult(SparkListenerTaskGettingResult getResultEvent) {
		// no need to propagate anything here
	}
	
	@Override
	public void onTaskEnd(SparkListenerTaskEnd sparkEvent) {
		
		SparkEvent event = new SparkEvent();
		event.setEventType(SparkEventType.TASKENDED);
		event.setAttemptId("" + sparkEvent.taskInfo().attemptNumber());
		event.setExecutorId(sparkEvent.taskInfo().executorId());
		event.setHostName(sparkEvent.taskInfo().host());
		event.setId(sparkEvent.taskInfo().id());
		// Only the end event carries the task index and duration; printTaskInfo labels the
		// duration in milliseconds.
		event.setTaskIndex(sparkEvent.taskInfo().index());
		event.setStatusMsg(sparkEvent.taskInfo().status());
		event.setDuration(sparkEvent.taskInfo().duration());
		printTaskInfo(sparkEvent.taskInfo());
		propagateEvent(event);
	}
	
	@Override
	public void onEnvironmentUpdate(SparkListenerEnvironmentUpdate envUpdateEvent) {
		// no need to propagate anything here
	}
	
	@Override
	public void onBlockManagerAdded(SparkListenerBlockManagerAdded bmAddedEvent) {
		// no need to propagate anything here
	}
	
	@Override
	public void onBlockManagerRemoved(SparkListenerBlockManagerRemoved bmRemovedEvent) {
		// no need to propagate anything here
	}
	
	@Override
	public void onUnpersistRDD(SparkListenerUnpersistRDD unpersistRDDEvent) {
		// no need to propagate anything here
	}
	
	@Override
	public void onExecutorAdded(SparkListenerExecutorAdded addedEvent) {
		// no need to propagate anything here
	}
	
	@Override
	public void onExecutorMetricsUpdate(SparkListenerExecutorMetricsUpdate updateEvent) {
		// no need to propagate anything here
	}
	
	@Override
	public void onExecutorRemoved(SparkListenerExecutorRemoved removedEvent) {	
		// no need to propagate anything here
	}
	
	/**
	 * Catches every Exception, including one from a null kryoContext, so a failed write loses only
	 * that event and the listener keeps handling later callbacks.
	 */
	private void propagateEvent(SparkEvent event) {
		try {
			kryoContext.writeInnerProtocolObject(event);
		} catch (Exception e) {
			// unable to propagate event - do nothing (just log error)
			logger.error("Unable to propagate event.", e);
		}
	}
	
	/**
	 * Writes one field per line at info level; called only for completed stages.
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
	 * Writes one field per line at info level; called only when a task ends.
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

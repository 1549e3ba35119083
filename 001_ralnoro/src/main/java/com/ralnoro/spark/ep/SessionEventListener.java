/*
 * Turns Spark scheduler callbacks for the application, job, stage and task lifecycle into
 * SparkEvent records and writes each one to a single output stream through
 * SessionUtil.writeToSocket. Each active handler builds a new event, copies a few fields from
 * Spark's event into it and hands it to propagateEvent. The overrides for other event kinds have
 * empty bodies, so those events send nothing. Every handler writes to the same
 * BufferedOutputStream, so bytes reach the underlying stream only when they are flushed or the
 * buffer fills.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.protocol.SparkEvent;
import com.ralnoro.spark.ep.protocol.SparkEventType;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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

import scala.collection.JavaConversions;

public class SessionEventListener extends SparkListener {

  /**
   * Used only to report failed writes in propagateEvent.
   */
  private static Logger logger = Logger.getLogger(SessionEventListener.class);

  /**
   * Wraps the stream passed to the constructor; every handler writes through this one buffered
   * wrapper.
   */
  private BufferedOutputStream socketOutStream;

  public SessionEventListener(OutputStream os) {
    socketOutStream = new BufferedOutputStream(os);
  }

  @Override
  public void onApplicationStart(SparkListenerApplicationStart sparkEvent) {
    SparkEvent event = new SparkEvent();
    event.setEventType(SparkEventType.APPLICATIONSTARTED);
    // appId() is a Scala Option, and get() throws NoSuchElementException when it is empty, so this
    // handler expects the application id to be set.
    event.setId(sparkEvent.appId().get());
    event.setName(sparkEvent.appName());
    propagateEvent(event);
  }

  @Override
  public void onApplicationEnd(SparkListenerApplicationEnd sparkEvent) {
    SparkEvent event = new SparkEvent();
    event.setEventType(SparkEventType.APPLICATIONENDED);
    event.setTime(sparkEvent.time());
    propagateEvent(event);
  }

  @Override
  public void onJobStart(SparkListenerJobStart sparkEvent) {
    // The Scala Seq is converted only so its size can be read: the event carries the number of
    // stages, not their details.
    List<StageInfo> stages = JavaConversions.seqAsJavaList(sparkEvent.stageInfos());
    SparkEvent event = new SparkEvent();
    event.setEventType(SparkEventType.JOBSTARTED);
    // The numeric job id is concatenated onto an empty string because setId takes text, the same
    // as the other event kinds.
    event.setId("" + sparkEvent.jobId());
    event.setTime(sparkEvent.time());
    event.setStages(stages.size());
    propagateEvent(event);
  }

  @Override
  public void onJobEnd(SparkListenerJobEnd sparkEvent) {
    SparkEvent event = new SparkEvent();
    event.setEventType(SparkEventType.JOBENDED);
    event.setTime(sparkEvent.time());
    event.setId("" + sparkEvent.jobId());
    propagateEvent(event);
  }

  @Override
  public void onStageSubmitted(SparkListenerStageSubmitted sparkEvent) {
    SparkEvent event = new SparkEvent();
    event.setEventType(SparkEventType.STAGESTARTED);
    // A retried stage keeps its stageId, and the attempt number goes into its own field. For
    // example, stage 3 run twice gives id "3" with attemptId "0" and then "1".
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
    // Only the completion event carries the stage's status string; the submit event leaves the
    // status message unset.
    event.setStatusMsg(sparkEvent.stageInfo().getStatusString());
    propagateEvent(event);
  }

  @Override
  public void onTaskStart(SparkListenerTaskStart sparkEvent) {
    SparkEvent event = new SparkEvent();
    event.setEventType(SparkEventType.TASKSTARTED);
    event.setAttemptId("" + sparkEvent.taskInfo().attemptNumber());
    event.setExecutorId(sparkEvent.taskInfo().executorId());
    event.setHostName(sparkEvent.taskInfo().host());
    // taskInfo().id() is passed to setId without concatenation, unlike the job and stage ids.
    event.setId(sparkEvent.taskInfo().id());
    event.setStatusMsg(sparkEvent.taskInfo().status());
    propagateEvent(event);
  }

  @Override
  public void onTaskEnd(SparkListenerTaskEnd sparkEvent) {
    SparkEvent event = new SparkEvent();
    event.setEventType(SparkEventType.TASKENDED);
    event.setAttemptId("" + sparkEvent.taskInfo().attemptNumber());
    event.setExecutorId(sparkEvent.taskInfo().executorId());
    event.setHostName(sparkEvent.taskInfo().host());
    event.setId(sparkEvent.taskInfo().id());
    // Task index and duration are set only on the end event, once the task has finished.
    event.setTaskIndex(sparkEvent.taskInfo().index());
    event.setStatusMsg(sparkEvent.taskInfo().status());
    event.setDuration(sparkEvent.taskInfo().duration());
    propagateEvent(event);
  }

  /**
   * This and the overrides below have empty bodies, so result fetching, environment, block
   * manager, RDD unpersist and executor events write nothing to the stream.
   */
  @Override
  public void onTaskGettingResult(SparkListenerTaskGettingResult sparkEvent) {
  }

  @Override
  public void onEnvironmentUpdate(SparkListenerEnvironmentUpdate sparkEvent) {
  }

  @Override
  public void onBlockManagerAdded(SparkListenerBlockManagerAdded sparkEvent) {
  }

  @Override
  public void onBlockManagerRemoved(SparkListenerBlockManagerRemoved sparkEvent) {
  }

  @Override
  public void onUnpersistRDD(SparkListenerUnpersistRDD sparkEvent) {
  }

  @Override
  public void onExecutorAdded(SparkListenerExecutorAdded sparkEvent) {
  }

  @Override
  public void onExecutorMetricsUpdate(SparkListenerExecutorMetricsUpdate sparkEvent) {
  }

  @Override
  public void onExecutorRemoved(SparkListenerExecutorRemoved sparkEvent) {
  }

  /**
   * Every event goes through this method. An IOException is logged and then dropped, so a broken
   * stream never throws into Spark's listener callback, and later events still try to write to the
   * same stream.
   */
  private void propagateEvent(SparkEvent event) {
    try {
      SessionUtil.writeToSocket(socketOutStream, event);
    } catch (IOException e) {
      logger.error("Unable to propagate job event.", e);
    }
  }

}

/*
 * Base class for sessions that run code requests. It holds the Spark application id, tracking URL,
 * driver web UI, an active flag and the message from the last execution, plus a request id counter
 * that subclasses increment for each request. Setters are package-private, so only classes in this
 * package change this state, while callers elsewhere read it through the public getters.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Session {
	private String driverWebUI;
	private String sparkApplicationID;
	private String trackingURL;
	/**
	 * volatile so that a change made by one thread is seen by other threads reading isActive
	 * without locking.
	 */
	private volatile boolean isActive;
	private String lastExecutionMessage;
	/**
	 * Starts at 0; LivySession increments it before each use, so request ids begin at 1.
	 */
	AtomicLong currentRequestId = new AtomicLong();

	Session() { }

	public String getLastExecutionMesage() {
		return lastExecutionMessage;
	}

	public String getDriverWebUI() {
		return driverWebUI;
	}

	public String getSparkApplicationID() {
		return sparkApplicationID;
	}
	
	public String getTrackingURL() {
		return trackingURL;
	}

	boolean isActive() {
		return isActive;
	}

	void setDriverWebUI(String driverWebUI) {
		this.driverWebUI = driverWebUI;
	}

	void setSparkApplicationID(String sparkApplicationID) {
		this.sparkApplicationID = sparkApplicationID;
	}
	
	void setTrackingURL(String trackingURL) {
		this.trackingURL = trackingURL;
	}
	
	void setActive(boolean active) {
		this.isActive = active;
	}

	void setLastExecutionMessage(String lastExecutionMessage) {
		this.lastExecutionMessage = lastExecutionMessage;
	}
	
	abstract public boolean execute(ExecutionRequest request) throws IOException;
	abstract public boolean execute(ExecutionRequest request, String language) throws IOException;
	abstract public ExecutionRequest execute(String sqlStmt, PartitionManager partitionManager) throws IOException;
	abstract public RowMetadata requestDatasetMetadata(RowMetadataRequest request) throws IOException;
	abstract void close() throws IOException;
}

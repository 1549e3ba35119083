/*
 * Runs one interactive Livy session. startSession builds a LivyClient from the custom properties,
 * opens the session, and stores its id, application id and Spark UI URL. Execute calls then send
 * code through submitControlledExecutionRequest, which stamps a new id from the shared counter in
 * Session and turns client exceptions into a failed status. Until startSession has set a client,
 * execute returns false without sending anything. A task controller is started after start-up and
 * stopped before shutdown, unless disableTaskControllerStartUp ran first. An optional LivyTimer
 * closes the session after an idle period.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class LivySession extends Session{
    private static final Logger logger = Logger.getLogger(LivySession.class);
    private final Properties customProperties;
	private LivyClient livyClient;
	private int sessionId;
	/**
	 * Both startSession and close read this flag, so disableTaskControllerStartUp must be called
	 * before startSession to take effect.
	 */
	private boolean startTaskController = true;
	
	// time out parameters

	LivyTimer timer;

	LivySession(Properties customProps) {
		this.customProperties = customProps;
	}

	/**
	 * Ids come from incrementAndGet on the shared counter, so the first request gets 1. Any
	 * exception from the client is caught and recorded on the request as a not-successful status
	 * with its message, so callers must read the outcome from the request.
	 */
	private void submitControlledExecutionRequest(ExecutionRequest request, String language) {
		long requestId = currentRequestId.incrementAndGet();
		request.setRequestId(requestId);
		try {
			livyClient.executeProgram(request, sessionId, language);
		} catch (Exception e) {
			request.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
			request.setMessage(e.getMessage());
			logger.error("Exception occurred", e);
		}
	}
	
	/**
	 * Builds Scala source from the SparkUtils imports plus a call to start TaskController, and
	 * adds a line binding hive when UtilityFunctions.useHiveWarehouseConnector() returns true;
	 * success is judged by the request status alone.
	 */
	private boolean startTaskController() {
		StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
		sourceCode.append("TaskController.start;");
		if (UtilityFunctions.useHiveWarehouseConnector()) {
			sourceCode.append("val hive = SparkSessionManager.getHiveWarehouseSession;");
		}
		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode(sourceCode.toString().getBytes());
		submitControlledExecutionRequest(request, "SCALA");
		return request.getStatus() == Protocol.STATUS_SUCCESSFUL;
	}
	
	private boolean stopTaskController() {
		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode("TaskController.stop;".getBytes());
		submitControlledExecutionRequest(request, "SCALA");
		return request.getStatus() == Protocol.STATUS_SUCCESSFUL;
	}
	
	/**
	 * Sent after every execute call that reaches the client, to end tasks the controller still
	 * holds.
	 */
	private boolean terminateEPControlledTasks() {
		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode("TaskController.terminateTasks;".getBytes());
		submitControlledExecutionRequest(request, "SCALA");
		return request.getStatus() == Protocol.STATUS_SUCCESSFUL;
	}

	/**
	 * Leaving livyClient null makes the next execute report that the session is gone; the tracking
	 * URL is cleared even when there was no client.
	 */
	private void closeLivyClient() throws IOException {
		if (livyClient != null) {
			livyClient.close();
			livyClient = null;
		}
		setTrackingURL(null);
	}
	
	@Override
	public ExecutionRequest execute(String sqlStmt, PartitionManager partitionManager) throws IOException {
		throw new IOException("Method not implemented.");
	}
	
	/**
	 * Hands the request straight to the client, without the client check, timer pause or id
	 * stamping that execute does; only a JSONException is turned into a failed status and a false
	 * result.
	 */
	public boolean executeAsynch(ExecutionRequest request, String language) throws IOException {
		try {
			return livyClient.executeProgramAsynch(request, sessionId, language);
		} catch (JSONException e) {
			request.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
			request.setMessage(e.getMessage());
			logger.error("Exception occurred", e);
			return false;
		}
	}
	
	@Override
	public boolean execute(ExecutionRequest request) throws IOException {
		return execute(request, "SCALA");
	}
	
	@Override
	public boolean execute(ExecutionRequest request, String language) throws IOException {
		// Cleared first so a message from an earlier call is not reported for this one.
		setLastExecutionMessage(null);
		// A missing or closed client counts as a lost session: the message goes onto the request
		// and into the last message, the session is soft-closed through SessionManager, client
		// resources are released, and false is returned without sending code.
		if (livyClient == null || livyClient.isClosed()) {
			String msg = "SAS Embedded Process Livy interactive session is no longer available.";
			request.setMessage(msg);
			logger.warn(msg);
			setLastExecutionMessage(msg);
			SessionManager.softCloseSession();
			closeLivyClient();
			return false;
		}
		// Paused for the request's run time so a long-running program is not mistaken for
		// inactivity.
		if (timer != null) {
			timer.stopTimer(); 
		}
		submitControlledExecutionRequest(request, language);
		if (timer != null) {
			timer.startTimer(); 
		}
		setLastExecutionMessage(request.getMessage());
		// Runs whether the request succeeded or failed; a failure here is only logged and does not
		// change the returned result.
		if (!terminateEPControlledTasks()) {
			logger.error("Failed to terminate EP controlled tasks.");
		}
		return request.getStatus() == Protocol.STATUS_SUCCESSFUL;
	}
	
	@Override
	public RowMetadata requestDatasetMetadata(RowMetadataRequest request) {
		return null;
	}

	
	@Override
	void close() throws IOException {
		// The timer is stopped before shutdown. When close is itself called from the timer's
		// thread, this only marks the timer as stopped.
		setTrackingURL(null);
		if (livyClient != null) {
			if (timer != null) {
				timer.stopTimer();
			}
			try {
				if (startTaskController) {
					if(!stopTaskController()) {
						logger.error("Failed to stop EP task controller. Session shutdown will proceed.");
					}
				}
				livyClient.shutdownSession(sessionId);
				closeLivyClient();
			} catch (Exception e) {
				String errorMessage = e.getMessage();
				logger.error("Failed to terminate SAS Spark EP application due to: " + errorMessage);
				logger.error("Exception occurred", e);
				throw new IOException(e);
			}
		}
	}
	
	void disableTaskControllerStartUp() {
		this.startTaskController = false;
	}

	void startSession(String userName, CipherInfo cipherInfo) throws IOException {
		// With no sessionCaller property the value is "DISPATCHER", giving the label "EPCS"; only
		// the one value checked below, compared ignoring case, gives "Access".
		String sessionCaller = customProperties.getProperty("sessionCaller", "DISPATCHER");
		String caller = "EPCS";
		if (sessionCaller.equalsIgnoreCase("SASACCESS")) {
			caller = "Access";
		}
		String hostName = customProperties.getProperty("hostname");
		String ipAddress = customProperties.getProperty("ipaddress");
		
		try {
			livyClient = LivyClient
					.create(customProperties)
					.setCredentials(userName, cipherInfo)
					.setTraceLevel(SessionManager.getTraceLevel())
					.initialize();
			
			// set parameters for livy interactive session
			String uuid = UUID.randomUUID().toString().replaceAll("-", "");		
			livyClient.getParameters().setName("SAS/Livy " + caller + " from " + userName + "@" + hostName + "[" + ipAddress + "] " + uuid);
			JSONObject jSessionResponse = livyClient.startInteractiveSession();
			String state = jSessionResponse.getString("state");
			// Any state other than "idle" counts as a failed start; the full response is logged
			// with an indent of 2 before throwing.
			if (!state.equals("idle")) {
				logger.error(jSessionResponse.toString(2));
				throw new IOException("Failed to start SAS Embedded Process application.");
			}
			// The id, appId and appInfo.sparkUiUrl fields must all be present; a missing one
			// raises JSONException, which the catch below wraps in IOException.
			sessionId = jSessionResponse.getInt("id");
			setSparkApplicationID(jSessionResponse.getString("appId"));
			setTrackingURL(jSessionResponse.getJSONObject("appInfo").getString("sparkUiUrl"));
			if (startTaskController) {
				// A controller start failure is only logged, and the session stays open.
				if(!startTaskController()) {
					logger.error("Failed to start EP task controller.");
				}
			}
			// The value is in seconds; for example, 600 gives LivyTimer a wait of 600000 ms.
			int timeout = livyClient.getParameters().getSessionTimeout();
			if (timeout > 0) {
				logger.info("Livy idle session [" + sessionId + "] timeout set to: " + timeout + " seconds.");
				timer = new LivyTimer(this, sessionId, timeout);
				timer.startTimer();
			}
			logger.info("SAS Embedded Process application ID: " + getSparkApplicationID() + ". State: " + state + " tracking URL: " + getTrackingURL());
		} catch (JSONException jse) {
			logger.error("Exception occurred", jse);
			throw new IOException(jse);
		}					
		return;
	}
}

/*
 * Runs Embedded Process work on a Databricks cluster by sending Scala source text to one execution
 * context through a DatabricksClient. startSession must run first: it builds the client from the
 * clusterid and resturl properties, checks that the cluster is RUNNING, creates the context and
 * starts the task controller. Each execute call checks that the context is still running, sends
 * the request, then asks the controller to terminate its tasks. close stops the controller and
 * destroys the context, while softClose only closes the client and drops the context ID. SQL
 * execution and metadata requests throw.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

/**
 * A DatabricksSession class used for managing SAS Embedded Process
 * functionality on Databricks clusters.
 * Source code is run as Scala inside an execution context created
 * on the Databricks cluster.
 */
class DatabricksSession extends Session {

	private static final Logger logger = Logger.getLogger(DatabricksSession.class);
	private DatabricksClient dbrixClient;
	private final Properties properties; // connection properties (cluster ID,
											// REST URL)
	private String contextId; // unique ID for the execution context
 
	DatabricksSession(Properties props) {
		properties = props;
	}
 
	// Run a block of source code in the execution context.
	// On failure the request is marked with an error status and message.
	private void submitControlledExecutionRequest(ExecutionRequest request, String lang) {
		
         // Every submitted request takes the next value of the shared currentRequestId counter,
         // including the controller start, stop and terminate requests.
         long requestId = currentRequestId.incrementAndGet();
         request.setRequestId(requestId);
         
         try {
           // With no context ID nothing is sent, and the request keeps whatever status it already
           // had.
           if (contextId != null)
        	   dbrixClient.executeCommand(request, contextId, lang);
         } catch (Exception e) {
        	 // Errors are recorded on the request rather than thrown, so callers judge success
        	 // only by its status.
        	 request.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
        	 request.setMessage(e.getMessage());
             logger.error("Exception occurred", e);	 
         }
	}

	private boolean startTaskController() {
		
		// start a Spark controller application on the cluster:
		// TaskController.start;
		
		StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
		sourceCode.append("TaskController.start;");
		
		ExecutionRequest request = new ExecutionRequest();
        request.setSourceCode(sourceCode.toString().getBytes());

        submitControlledExecutionRequest(request, "SCALA");
        
        // Success is read only from the request status after submission. startSession logs a
        // failure here but does not throw.
        return (request.getStatus() == Protocol.STATUS_SUCCESSFUL ? true : false);
	}

	private boolean stopTaskController() {
		
		// stop the SAS Spark controller application on the cluster:
		// TaskController.stop;
		
		ExecutionRequest request = new ExecutionRequest();
        request.setSourceCode("TaskController.stop;".getBytes());

        submitControlledExecutionRequest(request, "SCALA");
        
        return (request.getStatus() == Protocol.STATUS_SUCCESSFUL ? true : false);
	}

	private boolean terminateEPControlledTasks() {
		
		// Notify the SAS controller application to terminate tasks:
		// TaskController.terminateTasks;
		
		ExecutionRequest request = new ExecutionRequest();
        request.setSourceCode("TaskController.terminateTasks;".getBytes());

        submitControlledExecutionRequest(request, "SCALA");
        
        return (request.getStatus() == Protocol.STATUS_SUCCESSFUL ? true : false);
	}

	@Override
	public ExecutionRequest execute(String sqlStmt, PartitionManager partitionManager) throws IOException {
		throw new IOException("Method not implemented.");
	}

	@Override
	public boolean execute(ExecutionRequest request) throws IOException {
		return execute(request, "SCALA");
	}

	@Override
	public boolean execute(ExecutionRequest request, String language) throws IOException {

		// Cleared first so that a message from an earlier call is not reported for this one.
		setLastExecutionMessage(null);
		String status;

		try {
			status = dbrixClient.getExecutionContextStatus(contextId);
		} catch (JSONException e) {
			logger.error("Exception occurred", e);
			// A failed status lookup is handled like any state other than running, which leads to
			// the soft close below.
			status = "bad";
		}

		// execution context is in a bad state...perform a SoftClose
		if (!status.equalsIgnoreCase("running")) {
			String msg = "SAS Embedded Process execution context is not available.";

			request.setMessage(msg);
			logger.warn(msg);

			// A context that is not running closes the session softly: the client is closed, the
			// tracking URL is cleared, and false is returned without sending the request.
			SessionManager.softCloseSession();
			dbrixClient.close();
			setTrackingURL(null);
			return false;
		}
		
		submitControlledExecutionRequest(request, language);
		
		// Taken from the caller's request before the terminate request is sent, so it reflects the
		// user's code.
		setLastExecutionMessage(request.getMessage());
		// Sent after each request that reaches the context check successfully. A failure here is
		// only logged and does not change the returned result.
		if (!terminateEPControlledTasks()) {
			logger.error("Failed to terminate EP controlled tasks.");
		}

		return (request.getStatus() == Protocol.STATUS_SUCCESSFUL ? true : false);
	}

	@Override
	public RowMetadata requestDatasetMetadata(RowMetadataRequest request) throws IOException {

		throw new IOException("Method not implemented.");
	}

	void startSession(String userName, CipherInfo userPWDCipherInfo, CipherInfo authTokenCipherInfo)
			throws IOException {
		
		try {
			// Both values come from the connection properties given to the constructor; a missing
			// key gives null.
			String clusterId = properties.getProperty("clusterid");
			String restURL = properties.getProperty("resturl");

			dbrixClient = DatabricksClient.create()
					.setRestUrl(restURL)
					.setClusterId(clusterId)
					.setUsername(userName)
					.setPassword(userPWDCipherInfo)
					.setToken(authTokenCipherInfo)
					.setTraceLevel(SessionManager.getTraceLevel());
			
			// verify that the cluster is in the 'RUNNING' state
			String clusterState = dbrixClient.getClusterState(clusterId);
			
			// Any state other than RUNNING, in any letter case, stops the start with an
			// IOException before a context is created.
			if (! clusterState.equalsIgnoreCase("RUNNING"))
				throw new IOException("The cluster is not in a running state. Current state:[" + clusterState + "]");

			logger.info("Cluster is RUNNING. Creating execution context.");

			// create the Scala execution context
			contextId = dbrixClient.createExecutionContext("SCALA");

			setTrackingURL("Tracking URL not available");

			// start the TaskController
			if (! startTaskController()) {
				logger.error("Failed to start EP task controller.");
			}
			
			logger.info("SAS Embedded Process application ID: " + getSparkApplicationID() + ". Tracking URL: " + getTrackingURL());
			
		} catch (JSONException jse) {
			logger.error("Exception occurred", jse);
			// JSON errors from the client are wrapped so callers see only IOException.
			throw new IOException(jse);
		}

	}

	@Override
	void close() throws IOException {
		
		setTrackingURL(null);
		
		try {
			// Only a session with a context does the stop work. Afterwards contextId is null, so a
			// second close just clears the tracking URL.
			if (contextId != null) {
				
				// stop the TaskController
				if (! stopTaskController()) {
					logger.error("Failed to stop EP task controller.");
				}
				
				// The controller is stopped first because the stop is sent as a command into this
				// context, which is destroyed next.
				dbrixClient.destroyExecutionContext(contextId);
				dbrixClient.close();
				contextId = null;
			}

		} catch (Exception e) {

			String errorMessage = e.getMessage();

			logger.error("Failed to terminate SAS Spark EP application due to: " + errorMessage);
			logger.error("Exception occurred", e);
			throw new IOException(e);
		}

	}

	void softClose() throws IOException {
		
		setTrackingURL(null);
		
		try {
			// Unlike close, this neither stops the task controller nor destroys the execution
			// context; it only closes the client and forgets the ID.
			dbrixClient.close();
			contextId = null;
		} catch (Exception e) {

			String errorMessage = e.getMessage();

			logger.error("Failed to terminate SAS Spark EP application due to: " + errorMessage);
			logger.error("Exception occurred", e);
			throw new IOException(e);
		}

	}

}

/*
 * Runs one SQL request through the session on a worker thread, with a PartitionManager built
 * around the caller's container. A non-success status or an IOException closes the manager with
 * the request's or the exception's message. That pushes an error marker into the container, so
 * callers waiting for the schema or for data are released.
 */
package com.ralnoro.spark.ep.channels.sql;

import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.Protocol;

import java.io.IOException;

public class PartitionRunnable implements Runnable {

	private final Session session;
	private final String sql;
	private PartitionManager partitionManager;
	
	public PartitionRunnable(Session session, String sqlTxt, PartitionContainer container) {
		this.session = session;
		this.sql = sqlTxt;
		if (container != null) {
			// With a null container no manager exists, and errors are not reported to any
			// container.
			this.partitionManager = new PartitionManager(container);
		}
	}
	
	public void stop() {
		if (partitionManager != null) {
			partitionManager.close();
		}	
	}

	@Override
	public void run() {
		// Initiate execute
		try {
			ExecutionRequest request = session.execute(sql, partitionManager);
			// Update container in the event of an error (status 1 means success)
			if (request.getStatus() != Protocol.STATUS_SUCCESSFUL && partitionManager != null) {
				partitionManager.closeWithError(request.getMessage());
			}
		} catch (IOException e) {
			if (partitionManager != null) {
				partitionManager.closeWithError(e.getMessage());
			}
			// Rethrown unchecked because run can't throw IOException; it ends only this worker
			// thread, after the container has been told.
			throw new RuntimeException(e);
		}		
	}	
}

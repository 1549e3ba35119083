/*
 * Runs a SQL statement on a background thread and waits for its row schema before wrapping the
 * streamed rows in a ResultSet; execute keeps that result for getResultSet.
 */
package com.ralnoro.spark.ep.channels.sql;

import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.protocol.EndOfFileWithError;

import java.io.IOException;

import org.apache.spark.sql.types.StructType;

public class ActionWorker {

	private final Session session;
	private ResultSet resultSet;

	public ActionWorker(Session session) {
		this.session = session;
	}
	
	public Session getSession() {
		return session;
	}

	public boolean execute(String sql) throws IOException {
		resultSet = executeQuery(sql);
		return true;
	}

	public ResultSet executeQuery(String sql) throws IOException {

		PartitionContainer container = new PartitionContainer();
		PartitionRunnable partitionRunnable = new PartitionRunnable(session, sql, container);
		// The query runs on its own thread so that this thread can block on the schema while
		// partitions stream into the container.
		Thread partitionRunnableThread = new Thread(partitionRunnable);
		partitionRunnableThread.start();
		
		Object schema = container.getRowSchema();
		if (schema instanceof StructType) {
			return new ResultSet(container, (StructType)schema);
		}
		// An error signal from the container arrives in place of a schema, and its message becomes
		// the IOException.
		if (schema instanceof EndOfFileWithError) {
			throw new IOException(((EndOfFileWithError)schema).getMessage());
		}
		// Reached when the schema wait was interrupted and returned null, or on any other payload
		// type.
		throw new IOException();
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

}

/*
 * Runs as a thread that accepts one socket connection per partition and hands each to a
 * PartitionReader on a fixed pool sized by the concurrent reader setting. setRowMetadata and
 * setServerSocket must be called before start, since run uses both the partition count and the
 * server socket. Once accepting ends, it waits for the readers, signals end of file to the
 * container with or without an error, and closes the socket.
 */
package com.ralnoro.spark.ep.channels.sql;

import com.ralnoro.spark.ep.JDBCProperties;
import com.ralnoro.spark.ep.SocketConnectionInfo;
import com.ralnoro.spark.ep.protocol.RowMetadata;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class PartitionManager extends Thread {

	private static final Logger logger = Logger.getLogger(PartitionManager.class);
	
	private ServerSocket serverSocket;
	private final PartitionContainer container;
	private PartitionReader[] readerThreads;
	private int partitions;
	/**
	 * Volatile because closeWithError sets it from another thread while run reads it at the end.
	 */
	private volatile boolean isWithError;
	
	public PartitionManager(PartitionContainer container) {
		this.container = container;
	}
	
	public void setRowMetadata(RowMetadata rowMetadata) throws IOException {
		this.partitions = rowMetadata.getPartitions();
		this.container.setRowSchema(rowMetadata.getSchema());
	}

	public void setServerSocket(SocketConnectionInfo partManSocketInfo) {
		serverSocket = partManSocketInfo.getServerSocket();
	}

	void close() {
		if (serverSocket == null) {
			return;
		}
		try {
			// Synchronized on the socket so that close calls from different threads check and
			// close it one at a time.
			synchronized(serverSocket) {
				if (!serverSocket.isClosed()) {
				   serverSocket.close();
				}			
			}
		} catch (IOException e) {
			logger.error("Exception occurred", e);
		}
	}

	void closeWithError(String message) {
		// The flag is set before closing, so the final signalEndOfFile in run also reports an
		// error.
		isWithError = true;
		container.signalEndOfFileWithErrorMessage(message);
		this.close();
	}

	@Override
	public void run() {

		int concurrentReaders = JDBCProperties.getConcurrentReaders();
		// Sized by the partition count, not the pool size, so every accepted connection keeps its
		// reader for interruptExecution.
		readerThreads = new PartitionReader[partitions];
		ExecutorService executor = Executors.newFixedThreadPool(concurrentReaders);
		for (int i = 0; i < partitions; i++) {
			try {
				// Blocks until the next partition connects; closing the socket from another thread
				// makes accept throw SocketException, which ends the loop.
				Socket peerSocket = serverSocket.accept();
				readerThreads[i] = new PartitionReader(container, peerSocket);
				executor.execute(readerThreads[i]);
			} catch (SocketException sce) {
				logger.info("Partition Manager socket connection has been closed.");
				this.interruptExecution();
				break;
			} catch (SocketTimeoutException e) {
				// Nothing to do
			} catch (IOException e) {
				logger.error("Exception occurred", e);
				this.interruptExecution();
				break;
			}
		}
		
		// Wait until we have completed reading all the partitions
		try {
			executor.shutdown();
			// shutdown lets the queued readers finish, and the wait has effectively no limit, so
			// end of file is signalled only after the readers return.
			executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.HOURS);
		} catch (Exception e) {
			logger.error("Exception occurred", e);
		}
		container.signalEndOfFile(isWithError);
		this.close();
	}

	private void interruptExecution() {
		for (int i = 0; i < this.partitions; i++) {
			if (readerThreads[i] != null) {
				readerThreads[i].interruptExecution();
			}
		}
	}
	
}

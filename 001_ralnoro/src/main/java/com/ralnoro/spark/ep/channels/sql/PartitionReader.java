/*
 * Reads one partition's rows from a socket and puts them on a data queue claimed from the
 * container. The stream is raw deflate without a zlib header, and Kryo decodes it into RowData
 * records. Status 5 ends the partition and status 2 reports a failed application function. On a
 * clean end it queues EndOfPartition, and otherwise EndOfFileWithError, so getData either moves on
 * to the next queue or raises an IOException.
 */
package com.ralnoro.spark.ep.channels.sql;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.ralnoro.spark.ep.protocol.EndOfFileWithError;
import com.ralnoro.spark.ep.protocol.EndOfPartition;
import com.ralnoro.spark.ep.protocol.RowData;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Logger;

public class PartitionReader extends Thread {

	private static final Logger logger = Logger.getLogger(PartitionReader.class);

	private final Socket peerSocket;
	private final PartitionContainer container;
	/**
	 * Cleared by interruptExecution from the manager thread; the read loop checks it only between
	 * records.
	 */
	private volatile boolean keepRunning = true;

	public PartitionReader(PartitionContainer container, Socket socket) {
		this.peerSocket = socket;
		this.container = container;
	}

	void interruptExecution() {
		this.keepRunning = false;
		logger.error("Partition reader has been forcibly terminated.");
	}
	
	@Override
	public void run() {
		// Use kryo to parse the data
		boolean isSuccess = true;
		long count = 0L;
		BlockingQueue<Object> inputDataQueue = null;
		Input kryoIn = null;
		try {
			// Blocks until a data queue is free, so at most the configured number of readers read
			// at once.
			inputDataQueue = container.getInputDataQueue();

			// Set up kryo
			Kryo kryo = new Kryo();
			// Each reader builds its own Kryo, because Kryo instances aren't thread-safe, and
			// RowData must be registered before readObject.
			kryo.register(RowData.class);

			InputStream socketIS = peerSocket.getInputStream();
			Inflater inflater = new Inflater(true);
			InflaterInputStream in = new InflaterInputStream(socketIS, inflater);
			kryoIn = new Input(in);

			while (keepRunning) {
				try {
					RowData data = kryo.readObject(kryoIn, RowData.class);
					// Status 2: a Spark application function failed
					if (data.getStatus() == 2) {
						logger.error("Partition Reader received a bad return code due to a Spark application function failure.");
						isSuccess = false;
						break;
					}
					// Status 5: end of the partition's data
					if (data.getStatus() == 5) {
						break;
					}
					// put blocks when a bounded queue is full, holding back this socket until
					// getData drains rows.
					inputDataQueue.put(data.getRowData());
					count++;
				} catch (Exception uxe) {
					logger.error("Partition Reader ended unexpectedly after reading " + count + " records.", uxe);
					isSuccess = false;
					break;
				}
			}

		} catch (Exception e) {
			logger.error("Exception occurred", e);
			isSuccess = false;
		} finally {
			if (kryoIn != null) kryoIn.close();
		}
		try {
			// A stop through interruptExecution also counts as a failure, so the consumer sees an
			// error rather than a clean end; if no queue was claimed, nothing is signalled.
			if (isSuccess == true && keepRunning == true && inputDataQueue != null) {
				inputDataQueue.put(new EndOfPartition());
			} else if (inputDataQueue != null) {
				// Set end of file with error
				inputDataQueue.put(new EndOfFileWithError());
			}
		} catch (InterruptedException e) {
			logger.error("Exception occurred", e);
		}
	}
}

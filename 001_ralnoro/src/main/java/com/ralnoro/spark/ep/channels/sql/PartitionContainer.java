/*
 * Hands rows from concurrent partition readers to a single consumer through a pool of data queues.
 * A reader takes a queue from the available pool, which also enqueues it as active. getData drains
 * the active queues one at a time, in the order they were claimed, and returns each to the pool at
 * its EndOfPartition marker. End of file is signalled by a one-element queue holding an EndOfFile
 * or EndOfFileWithError marker, placed on the active queue. The row schema travels separately
 * through a one-slot queue read by getRowSchema.
 */
package com.ralnoro.spark.ep.channels.sql;

import com.ralnoro.spark.ep.JDBCProperties;
import com.ralnoro.spark.ep.protocol.EndOfFile;
import com.ralnoro.spark.ep.protocol.EndOfFileWithError;
import com.ralnoro.spark.ep.protocol.EndOfPartition;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;

import org.apache.log4j.Logger;
import org.apache.spark.sql.types.StructType;

public class PartitionContainer {

	private static final Logger logger = Logger.getLogger(PartitionContainer.class);
   private StructType rowSchema;

	/**
	 * Pool of idle data queues, sized by the concurrent reader setting, which caps how many
	 * readers can hold a queue at once.
	 */
	private final BlockingQueue<BlockingQueue<Object>> _AVAILABLE_QUEUES;
	/**
	 * Queues in the order readers claimed them, followed by end-of-file marker queues; getData
	 * consumes them in this order.
	 */
	private final BlockingQueue<BlockingQueue<Object>> _ACTIVE_QUEUES;
	/**
	 * The queue getData is draining now, or null between partitions; guarded by the getData lock.
	 */
	private BlockingQueue<Object> _CURRENT_INPUT_DATA_QUEUE;
	/**
	 * Holds at most one schema or error, and getRowSchema blocks on it until one arrives.
	 */
	private final BlockingQueue<Object> _SCHEMA_QUEUE;

	public PartitionContainer() {

		int maximumDataQueues = JDBCProperties.getConcurrentReaders();
		_AVAILABLE_QUEUES = new ArrayBlockingQueue<BlockingQueue<Object>>(maximumDataQueues, true);
		_ACTIVE_QUEUES = new ArrayBlockingQueue<BlockingQueue<Object>>(maximumDataQueues, true);
		_SCHEMA_QUEUE = new ArrayBlockingQueue<Object>(1, true);

		int maxCachedRecordsPerQueue = JDBCProperties.getMaximumCachedRecordsPerReader();
		boolean useLinkedTransferQueue = JDBCProperties.useLinkedTransferQueue();
		for (int i = 0; i < maximumDataQueues; ++i) {
			try {
				BlockingQueue<Object> dataQueue = null;
				// A LinkedTransferQueue is unbounded, so the per-reader record cap applies only to
				// LinkedBlockingQueue.
				if(useLinkedTransferQueue) {
					dataQueue = new LinkedTransferQueue<Object>();
				}
				else {
					dataQueue = new LinkedBlockingQueue<Object>(maxCachedRecordsPerQueue);
				}
				_AVAILABLE_QUEUES.put(dataQueue);
			} catch (InterruptedException e) {
				logger.error("Exception occurred", e);
			}
		}
	}

   public Object getRowSchema()
   {
      // Double-checked so that only the first caller blocks on the schema queue and later callers
      // get the cached schema.
      if (rowSchema == null) {
         synchronized(_SCHEMA_QUEUE) {
            if (rowSchema == null) {
               try {
                  Object payload = _SCHEMA_QUEUE.take();
                  if (payload instanceof StructType == false) {
                     // A non-schema payload such as EndOfFileWithError is returned as is and is
                     // not cached.
                     return payload;
                  } else {
                     rowSchema = (StructType) payload;
                  }
               } catch (InterruptedException e) {
                  logger.error("Exception occurred", e);
               }
            }
         }
      }
      return rowSchema;
   }

   public void setRowSchema(StructType schema)
   {
      // add rather than put, so a second schema arriving while the slot is full throws
      // IllegalStateException instead of blocking.
      _SCHEMA_QUEUE.add(schema);
   }

	BlockingQueue<Object> getInputDataQueue() throws InterruptedException {
		BlockingQueue<Object> available = _AVAILABLE_QUEUES.take();
		// A claimed queue becomes active at once, so getData reads partitions in claim order even
		// if a later reader finishes first.
		_ACTIVE_QUEUES.put(available);
		return available;
	}

	void signalEndOfFile(boolean isWithError) {

		if (isWithError) {
			signalEndOfFileWithErrorMessage("Unexpected IO exception occured while reading data from server.");
		}
		else {
			// A fresh one-element queue carries the marker, so the consumer reaches end of file
			// only after every queue ahead of it is drained.
			BlockingQueue<Object> _EOF_QUEUE = new ArrayBlockingQueue<Object>(1);
			try {
				_EOF_QUEUE.put(new EndOfFile());
				_ACTIVE_QUEUES.put(_EOF_QUEUE);
			} catch (InterruptedException e) {
				logger.error("Exception occurred", e);
			}
		}
	}

	void signalEndOfFileWithErrorMessage(String message) {
		BlockingQueue<Object> _EOF_QUEUE = new ArrayBlockingQueue<Object>(1);
		try {
         EndOfFileWithError error = new EndOfFileWithError();
         error.setMessage(message);
			_EOF_QUEUE.put(error);
			_ACTIVE_QUEUES.put(_EOF_QUEUE);
			// If an unread schema still fills the slot, this put blocks until getRowSchema takes
			// it.
			_SCHEMA_QUEUE.put(error);  // In case no schema was encountered yet
		} catch (InterruptedException e) {
			logger.error("Exception occurred", e);
		}
	}

	/**
	 * Synchronized so that only one caller at a time moves through the current queue; it returns a
	 * row, or null once EndOfFile is reached.
	 */
	public synchronized Object getData() throws InterruptedException, IOException {
		if (_CURRENT_INPUT_DATA_QUEUE == null) {
			_CURRENT_INPUT_DATA_QUEUE = _ACTIVE_QUEUES.take();
		}
		Object data = _CURRENT_INPUT_DATA_QUEUE.take();
		if (data instanceof EndOfPartition) {
			_AVAILABLE_QUEUES.put(_CURRENT_INPUT_DATA_QUEUE);
			_CURRENT_INPUT_DATA_QUEUE = null;
			// Recurses into the next active queue: for example, partition A's marker returns A's
			// queue to the pool, and the same call goes on to partition B's first row.
			data = getData();
		} else if (data instanceof EndOfFile) {
			data = null;
		} else if (data instanceof EndOfFileWithError) {
		   EndOfFileWithError error = (EndOfFileWithError)data;
			throw new IOException(error.getMessage());
		}
		
		return data;
	}
}

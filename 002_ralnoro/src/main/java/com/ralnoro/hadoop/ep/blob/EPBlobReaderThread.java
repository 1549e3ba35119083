/*
 * Streams one file from a Hadoop file system into native buffers shared with a consumer through
 * two queues identified by handles. The first phase allocates one NativeBuffer per entry in
 * buffers, fills each with the next chunk and puts it on the full queue. The second phase takes
 * freed buffer ids back from the empty queue, refills the matching buffer and requeues it until
 * the file is consumed. The full queue is then marked done, on success or after an IOException.
 */
package com.ralnoro.hadoop.ep.blob;

import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.EPNativeInterface;
import com.ralnoro.hadoop.ep.HadoopConfigCache;
import com.ralnoro.hadoop.ep.NativeBuffer;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class EPBlobReaderThread implements Runnable {

	private static final Logger logger = Logger
			.getLogger(EPBlobReaderThread.class);
	long fullQueueH;
	long emptyQueueH;
	String fileName;
	/**
	 * Native addresses passed with each buffer to putBufferInQueue; entry i goes with the
	 * NativeBuffer allocated with id i.
	 */
	long[] buffers;
	int bufferCapacity;

	public EPBlobReaderThread(long empty, long full, String file,
			long[] bufferInfoPointers, int bufferCapacity) {
		this.emptyQueueH = empty;
		this.fullQueueH = full;
		this.fileName = file;
		this.buffers = bufferInfoPointers;
		this.bufferCapacity = bufferCapacity;
	}

	public void run() {
		EPNativeInterface epNativeInterface = null;
		FSDataInputStream inputStream = null;
		try {
			epNativeInterface = DynamicEmbeddedProcess.getInstance();
			//Create native buffer list.
			ArrayList<NativeBuffer> outboundBuffers = new ArrayList<NativeBuffer>();

			Configuration jobConf = HadoopConfigCache.getHadoopConf();
			Path filePath = new Path(fileName);
			FileSystem fs = filePath.getFileSystem(jobConf);
			inputStream = fs.open(filePath);
			long fileSize = fs.getFileStatus(filePath).getLen();

			long bytesRead = 0;
			int thisRead = 0;

			// With fileSize 250, bufferCapacity 100 and four entries in buffers, full reads fill
			// buffers 0, 1 and 2 with 100, 100 and 50 bytes and stop, so the recycling loop below
			// never runs.
			for (int i = 0; i < buffers.length && bytesRead < fileSize; i++) {
				NativeBuffer newOutboundBuffer = NativeBuffer.allocateTKNative(
						i, bufferCapacity);
				outboundBuffers.add(newOutboundBuffer);
				byte[] buf = new byte[bufferCapacity];
				// Read from offset
				thisRead = inputStream.read(bytesRead, buf, 0, bufferCapacity);
				bytesRead += thisRead;
				newOutboundBuffer.append(buf, 0, thisRead);
				epNativeInterface.putBufferInQueue(newOutboundBuffer,
						fullQueueH, buffers[i]);

				if (thisRead < 1) {
					break;
				}
			}

			// Runs only when the file is larger than the first phase could hold, reusing buffers
			// the consumer has returned.
			while (bytesRead < fileSize) {
				int bufferID = -123;
				byte[] buf = new byte[bufferCapacity];
				bufferID = epNativeInterface.getBufferFromQueue(emptyQueueH);
				// A negative id from the empty queue ends reading early.
				if (bufferID < 0) {
					break;
				}

				// Read from offset
				thisRead = inputStream.read(bytesRead, buf, 0, bufferCapacity);
				bytesRead += thisRead;
				// The id must be one handed out in the first phase, that is 0 to
				// outboundBuffers.size() - 1.
				NativeBuffer outbound = (NativeBuffer) outboundBuffers
						.get(bufferID);

				if (outbound == null) {
					break;
				}

				// Clears the previous chunk so the buffer holds only the new read.
				outbound.reset();

				outbound.append(buf, 0, thisRead);

				epNativeInterface.putBufferInQueue(outbound, fullQueueH,
						buffers[bufferID]);

				if (thisRead < 1) {
					break;
				}

			}
			if (emptyQueueH != 0L) {
				epNativeInterface.queueDone(fullQueueH);
			}
		} catch (IOException e) {
			logger.error("Exception occurred",e);
			// tell the consumer that there are no more buffers coming
			if (epNativeInterface != null && emptyQueueH != 0L) {
				try {
					epNativeInterface.queueDone(fullQueueH);
				} catch (IOException e2) {
					logger.error("Exception occurred", e2);
				}
			}
			throw new RuntimeException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("Exception occurred",e);
					throw new RuntimeException(e);
				}
			}
		}
	}
}

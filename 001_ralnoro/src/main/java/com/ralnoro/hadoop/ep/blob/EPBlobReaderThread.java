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

/**
 * Fills buffers from a file, first one per bufferInfoPointers entry, then by reusing ids returned
 * on the empty queue.
 */
public class EPBlobReaderThread implements Runnable {
	
	private final static Logger logger = Logger.getLogger(EPBlobReaderThread.class);
	
	long fullQueueH;
	long emptyQueueH;
	String fileName;
	long[] buffers;
	int bufferCapacity;

	public EPBlobReaderThread(long empty, long full, String file, long[] bufferInfoPointers, int bufferCapacity) {
		this.emptyQueueH = empty;
		this.fullQueueH = full;
		this.fileName = file;
		this.buffers = bufferInfoPointers;
		this.bufferCapacity = bufferCapacity;

	}
	
	public void run() {
        FSDataInputStream inputStream = null;
        EPNativeInterface epNativeInterface = null;
		try {
	       
			epNativeInterface = DynamicEmbeddedProcess.getInstance();

			ArrayList<NativeBuffer> outboundBuffers = new ArrayList<NativeBuffer>();
			// open the blob for input
		    Configuration jobConf = HadoopConfigCache.getHadoopConf();
		    Path filePath = new Path(fileName);
		    FileSystem fs = filePath.getFileSystem(jobConf);
		    inputStream = fs.open(filePath);

		    long fileSize = fs.getFileStatus(filePath).getLen();
		    
		    // Load the buffers with data until the file is empty
		    long bytesRead = 0;
		    // if there are any empty buffers, load them up
		    for (int i=0; i<buffers.length && bytesRead < fileSize; i++) {
		    	// copy over one buffer's worth of data from file 
		    	NativeBuffer newOutboundBuffer = NativeBuffer.allocateTKNative(i, bufferCapacity);
		    	outboundBuffers.add(newOutboundBuffer);
		    	
		    	byte[] buf = new byte[bufferCapacity];
		    	
		    	// Positional read at offset bytesRead. It may return fewer bytes than asked, or -1
		    	// at end of file.
		    	int thisRead = inputStream.read(bytesRead, buf, 0, bufferCapacity);
		    	bytesRead += thisRead;
		    	// A -1 result would pass a negative length here, and it is also added to bytesRead
		    	// above.
		    	newOutboundBuffer.append(buf, 0, thisRead);
		    	
				// put the pointer to the buffer on the full queue
				epNativeInterface.putBufferInQueue(newOutboundBuffer, fullQueueH, buffers[i]);
				
				// Checked only after the buffer is queued, so a zero-length buffer can reach the
				// consumer before the loop stops.
				if (thisRead < 1) {
					break;
				}
		    }

		    while (bytesRead < fileSize) {
		    	byte[] buf = new byte[bufferCapacity];
			    // get another buffer from the queue
				int bufferID = epNativeInterface.getBufferFromQueue(emptyQueueH);
				// A negative id from the empty queue ends the loop early without reading the rest
				// of the file.
				if (bufferID < 0) {
					// nothing to do!
					break;
				}

		    	int thisRead = inputStream.read(bytesRead, buf, 0, bufferCapacity);
		    	bytesRead += thisRead;
				
		    	// get the buffer
				NativeBuffer outbound = outboundBuffers.get(bufferID);
				if (outbound == null) {
					break;
				}
				outbound.reset();
				// fill the buffer
				outbound.append(buf, 0, thisRead);			
					    	
				// put the pointer to the buffer on the full queue
				epNativeInterface.putBufferInQueue(outbound, fullQueueH, buffers[bufferID]);
				
				if (thisRead < 1) {
					break;
				}
		    }
		    
			// tell the consumer that there are no more buffers coming
			if (emptyQueueH != 0) {
				// Skipped when emptyQueueH is 0, as in the single-buffer read.
				epNativeInterface.queueDone(fullQueueH);
			}
					
		} catch (IOException e) {
			logger.error("Exception occurred", e);
			// tell the consumer that there are no more buffers coming
			if (epNativeInterface != null && emptyQueueH != 0) {
				try {
					epNativeInterface.queueDone(fullQueueH);
				} catch (IOException e2) {
					logger.error("Exception occurred", e2);
				}
			}
			throw new RuntimeException(e);
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("Exception occurred", e);
					throw new RuntimeException(e);
				}
			}
		}

	}

	
}

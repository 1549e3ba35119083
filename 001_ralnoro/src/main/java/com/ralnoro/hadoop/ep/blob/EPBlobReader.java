/*
 * Reads a file from a Hadoop file system into native buffers placed on a consumer queue, either
 * streamed by a background EPBlobReaderThread or loaded whole into one buffer.
 */
package com.ralnoro.hadoop.ep.blob;

import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.HadoopConfigCache;
import com.ralnoro.hadoop.ep.NativeBuffer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class EPBlobReader {

	public boolean streamFileIntoBuffers(long emptyQ, long fullQ, String fileName, long[] buffers, int bufferCapacity) throws IOException {

		Runnable r = new EPBlobReaderThread( emptyQ, fullQ, fileName, buffers, bufferCapacity);

		// Returns at once, so true only means the reader started; read errors surface in the
		// thread, not here.
		new Thread(r).start();

		return true;
	}

	public long getFileSize(String fileName) throws IOException {
		Configuration jobConf = HadoopConfigCache.getHadoopConf();
		Path filePath = new Path(fileName);
		FileSystem fs = filePath.getFileSystem(jobConf);
		long fileSize = fs.getFileStatus(filePath).getLen();
		return fileSize;
	}

	public boolean readFileIntoBuffer(long fullQ, String fileName, long bufferInfo) throws IOException, IllegalArgumentException {
		long fileSize = getFileSize(fileName);
		
		// Buffer capacity is an int, so a larger size would overflow the cast below.
		if (fileSize > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("File " + fileName + " is too large to fit in single buffer (MAX_INT).\nSize: " + fileSize);
		}

		// An empty file still gets its one buffer, empty, so the consumer is not left waiting.
		if (fileSize == 0) {
			DynamicEmbeddedProcess.getInstance().putBufferInQueue(NativeBuffer.allocateTKNative(0, 1), fullQ, bufferInfo);
			return true;
		}

		final long[] infos = {bufferInfo};
		
		// An empty-queue handle of 0 makes the thread fill only this buffer and skip queueDone.
		return streamFileIntoBuffers(0, fullQ, fileName, infos, (int)fileSize);
	}

	
}

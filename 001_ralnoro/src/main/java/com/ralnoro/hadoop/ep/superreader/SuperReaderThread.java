/*
 * Each worker pulls splits from the owning SuperReader's shared queue, opens a reader on each
 * split and feeds the records into buffers of the embedded process. run() picks one of three modes
 * from the reader's type: rows written straight into native buffers, reads through an
 * InputChannel, or byte records gathered into batches of fetchSize. Splits are taken under one
 * class-wide lock. On exit, each thread tells the embedded process that this writer is done and
 * tells SuperReader that the thread has finished. A failure is stored in ThreadInfo and signalled
 * to the shared TaskContext, whose isFailed() ends the batch loops of every thread in the task.
 */
package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.GlobalCounter;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.InputChannel;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

public class SuperReaderThread extends Thread {
	static Logger logger = Logger.getLogger(SuperReaderThread.class);
    /**
     * Static, so one lock covers the threads of every SuperReader in the JVM; the isEmpty() check
     * and take() run as one step, so take() never waits on a queue that another thread just
     * emptied.
     */
    private final static byte [] splitsLock = new byte[0];
	/**
	 * Static counter: ids keep rising across instances, so the third thread ever built is named
	 * ending in -T3.
	 */
	private static AtomicLong countInUse = new AtomicLong();
	private SuperReaderSuperClass<Writable, Writable> implicitReader;
	private ByteArrayOutputStream byteStream;
	private SuperReader<Writable, Writable> superReader;
	private JobConf jobConf;
	private InputSplit previousSplit;
	private InputSplit currentSplit;
	protected ThreadInfo threadInfo;
	private DynamicEmbeddedProcess epNativeInterface;
	private TaskContext taskContext;

	public SuperReaderThread(
			final SuperReader<Writable, Writable> superReader, TaskContext taskCtxt, JobConf conf) 
			throws IOException {
		this.superReader = superReader;
		this.jobConf = conf;
		this.taskContext = taskCtxt;
		initialize();
	}

	public void run() {
		Thread currentThread = Thread.currentThread();
		currentThread.setName(threadInfo.getName());
		try {
			int fetchSize = taskContext.getFetchSize();
			// A fetch size of zero or less, or an empty queue, skips reading, and the thread still
			// ends as SUCCEEDED.
			if (fetchSize > 0 && switchImplicitReader()) {
				if (implicitReader instanceof SuperReaderNativeSuperClass) {
					processUsingNativeInputData();
				} else if (implicitReader.isSupportChannels()) {
					processUsingInputChannel();
				} else {
					processUsingInputData();
				}
			}
			// status 3 is failed, 2 is completed
			if (threadInfo.getStatus() != ThreadInfo.FAILED) {
				threadInfo.setStatus(ThreadInfo.SUCCEEDED);
			}
			close();
		}
		catch (Exception ioe) {
			threadInfo.setException(ioe);
			threadInfo.setStatus(ThreadInfo.FAILED);
			logger.error("Exception occurred", ioe);
		} finally {
			// Runs on success and failure, so the consumer is always told this writer has finished
			// and SuperReader's active thread count always drops.
			epNativeInterface.inputFilledBufferWriterDone(taskContext);
			superReader.notifyThreadCompletion(threadInfo);
		}
	}
	

	private void initialize()  {
		String taskTypePartition = UtilityFunctions.getTaskTypePartition(jobConf);
    	this.threadInfo = new ThreadInfo();
    	long count = countInUse.incrementAndGet();
    	threadInfo.setId((int) count);
		threadInfo.setName("SR-" + taskTypePartition + "-T" + count);
    	threadInfo.setStatus(ThreadInfo.RUNNING);
    	logger.info("Initializing " + threadInfo.getName() + ".");
    	
    	// Registered before the native instance is fetched, so a thread that fails here is still
    	// listed in the task context.
    	taskContext.addToInputThreadInfoVector(threadInfo);
    	try {
			epNativeInterface = DynamicEmbeddedProcess.getInstance();
		} 
    	catch (IOException e) {
			threadInfo.setException(e);
			threadInfo.setStatus(ThreadInfo.FAILED);
			taskContext.signalFailureType((short) 8);
			throw new RuntimeException(e);
		}
	}
	
	private void processUsingInputChannel() {
		try {
			InputChannel inputChannel = new InputChannel(taskContext, threadInfo);
			try { 
				do {
					implicitReader.readData(inputChannel);
				} while (switchImplicitReader());
			}
			catch (Exception ioe) {
				setFailure(ioe);
			}
			// Reached even after readData() fails, because the inner catch swallows the error.
			inputChannel.close();
		} 
		catch (Exception e) {
			setFailure(e);
		}
		
	}
	
	private void processUsingInputData() throws IOException {
		boolean isKeepReading = true;
		InputData inputData = new InputData();
		NativeBuffer nativeBuffer = null;
		byteStream = new ByteArrayOutputStream();
		int fetchSize = taskContext.getFetchSize();
		do {
			isKeepReading = getInputData(inputData, fetchSize);
			// An empty batch is not sent, for example when the last split ended exactly at a batch
			// boundary.
			if (inputData.getDataLength() > 0) {
				nativeBuffer = epNativeInterface.getInputEmptyBuffer(taskContext);
				nativeBuffer.append(inputData.getData(), 0, inputData.getDataLength());
				nativeBuffer.setRowArraySize(inputData.getNumberOfRecords());
				epNativeInterface.putInputFilledBuffer(taskContext, nativeBuffer);
			} 
		} while (isKeepReading && !taskContext.isFailed());
	}
	
	private boolean getInputData (InputData inputData, int fetchSize) {

		boolean isKeepReading = true;
		int recordCount = 0;
		byte[] recordBytes = null;
		inputData.clear();
		try {
			byteStream.reset();
			// A batch can span splits: with fetchSize 100, a split that ends after 40 records is
			// followed by 60 records from the next split.
			do {
				try {
					recordBytes = implicitReader.next();
					if (recordBytes == null) {
						if (!switchImplicitReader()){
							// control 3 marks the end of input
							inputData.setControl(3);
							isKeepReading = false;
							break;
						}
						// Jumps to the loop test with recordCount unchanged, so reading goes on
						// from the new split.
						continue;
					}
				}
				catch (Exception ioe) {
					// The overload clears inputData, so the partial batch is dropped rather than
					// delivered.
					setFailure(inputData, ioe);
					isKeepReading = false;
					break;
				} 
				byteStream.write(recordBytes, 0, recordBytes.length);
				recordCount++;
				threadInfo.inputBytesCount += recordBytes.length;
			} while (recordCount < fetchSize );
			// Counters are updated once per batch, except for inputBytesCount, which grows per
			// record.
			threadInfo.inputRecords += recordCount;
			threadInfo.blocksCount++;
			inputData.setNumberOfRecords(recordCount);
			inputData.setData(byteStream.toByteArray());
			inputData.setDataLength(inputData.getData().length);
		}
		catch (Exception e) {
			setFailure(inputData, e);
			isKeepReading = false;
		}
		
		return isKeepReading;
	}
	
	private void processUsingNativeInputData() throws IOException {
		boolean isKeepReading = true;
		NativeBuffer nativeBuffer = null;
		int fetchSize = taskContext.getFetchSize();
		do {
			nativeBuffer = epNativeInterface.getInputEmptyBuffer(taskContext);
			isKeepReading = getNativeInputData(fetchSize, nativeBuffer);
			/**
			 * deliver the buffer unless there are no rows in it
			 */
			if (nativeBuffer.getLength() > 0) {
				epNativeInterface.putInputFilledBuffer(taskContext, nativeBuffer);
			} 
		} while (isKeepReading && !taskContext.isFailed());
	}
	
	private boolean getNativeInputData (int fetchSize, NativeBuffer nativeBuffer) {
		boolean isKeepReading = true;
		boolean isInSplit = false;
		try {
			do {
				try {
					isInSplit = ((SuperReaderNativeSuperClass<Writable, Writable>)implicitReader).next(nativeBuffer);
					if (!isInSplit) {
						if (!switchImplicitReader()){
							isKeepReading = false;
							break;
						}
					}
				}
				catch (Exception ioe) {
					setFailure(ioe);
					isKeepReading = false;
					break;
				} 
			} while (nativeBuffer.rowArraySize < fetchSize );
			threadInfo.inputRecords += nativeBuffer.rowArraySize;
			threadInfo.inputBytesCount += nativeBuffer.getLength();
			threadInfo.blocksCount++;

		}
		catch (Exception e) {
			setFailure( e);
			isKeepReading = false;
		}
		
		return isKeepReading;
	}

	private boolean switchImplicitReader() throws IOException {
		try {
			synchronized(splitsLock) {
				if (superReader._SPLITS_QUEUE.isEmpty()) {
					return false;
				}
				EPFileSplit epSplit = superReader._SPLITS_QUEUE.take();
				if (epSplit != null) {
					currentSplit = epSplit.getInputSplit();
					if (implicitReader == null) {
						implicitReader = superReader.getImplicitReader(jobConf, currentSplit);
					} else {
						boolean isReset = false;
						// A reader stays open only if reset() accepts the new split and both
						// splits come from files of the same name; otherwise it is closed and a
						// new one is opened. previousSplit is set whenever implicitReader is not
						// null.
						if (currentSplit instanceof FileSplit) {
							String currFileName = ((FileSplit)currentSplit).getPath().getName();
							String prevFileName = ((FileSplit)previousSplit).getPath().getName();
							if (prevFileName.equals(currFileName)) {
								isReset = implicitReader.reset(jobConf, (FileSplit)currentSplit);
							}
						}
						if (!isReset) {
							implicitReader.close();
							implicitReader = superReader.getImplicitReader(jobConf, currentSplit);
						}
					}
					previousSplit = currentSplit;
					threadInfo.incrementSplitCount();
					// Adds one to the job's SPLITS counter for each split taken.
					taskContext.getReporter().incrCounter(GlobalCounter.SPLITS, 1);
					return true;
				}
				return false;
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void close() throws IOException {
		if (implicitReader != null) {
			implicitReader.close();
		}
		if (byteStream != null) {
			byteStream.close();
		}
    	logger.info("Super Reader Thread " + threadInfo.getName() + " is finished."); 
   
	}
	
	/**
	 * Marks the end of input with control 3 and empties the data, then records the failure.
	 */
	private void setFailure(InputData inputData, Exception ioe) {
		inputData.setControl(3);
		inputData.setNumberOfRecords(0);
		inputData.setData(new byte[0]);
		inputData.setDataLength(0);
		setFailure(ioe);
	}
	
	/**
	 * Flags the whole task, which makes every thread's batch loop stop at its next isFailed()
	 * check.
	 */
	private void setFailure(Exception ioe) {
		
		threadInfo.setException(ioe);
		threadInfo.setStatus(ThreadInfo.FAILED);
		taskContext.signalFailureType(Constants.SIGNAL_SUPERREADERTHREAD_FAILURE);
		logger.error("Exception occurred", ioe);
	}

}

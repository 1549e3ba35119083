package com.ralnoro.hadoop.ep.output;

import com.ralnoro.hadoop.ep.TaskContext;

import java.io.IOException;

public abstract class OutputChannelInterface extends Thread {

	/**
	 * Set by the requesting thread and polled by the servicing thread through isReadyToSoftClose.
	 */
	protected volatile boolean isSoftClosing;

	protected volatile boolean isSoftClosed;

	/**
	 * Contains details about the current task being run by this process/thread.
	 */
	protected TaskContext taskContext;

	public abstract void close() throws IOException;

	public TaskContext getTaskContext() {
		return taskContext;
	}

	public void setTaskContext(TaskContext taskCtxt) {
		this.taskContext = taskCtxt;
	}

	/**
	 * Requests a soft close and waits until the servicing thread signals
	 * that it is ready to yield.
	 */
	public void softClose() {
		// Waiting on this object pairs with the notify in isReadyToSoftClose. Interrupts are
		// swallowed, so the caller blocks until notified. After the first completed close, later
		// calls return at once.
		synchronized (this) {
			if (!isSoftClosed) {
				isSoftClosing = true;
				while (true) {
					try {
						wait();
						break;
					} catch (InterruptedException e) {
						// keep waiting
					}
				}
				isSoftClosed = true;
			}
		}
	}

	protected boolean isReadyToSoftClose() {
		synchronized (this) {
			if (isSoftClosing) {
				// Wakes the thread blocked in softClose; the caller should stop servicing once
				// this returns true.
				this.notify();
				return true;
			}
		}
		return false;
	}
}

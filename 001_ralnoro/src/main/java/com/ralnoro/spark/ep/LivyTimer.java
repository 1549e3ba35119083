/*
 * Closes a LivySession after a period of inactivity. startTimer launches a new thread that runs
 * run, which waits on timerLock for the timeout and closes the session if the timer was neither
 * stopped nor restarted in the meantime. stopTimer sets the stop flag, clears the active thread
 * and wakes the waiter.
 */
package com.ralnoro.spark.ep;

import java.io.IOException;

import org.apache.log4j.Logger;

public class LivyTimer implements Runnable {
	private static final Logger logger = Logger.getLogger(LivyTimer.class);
	private final long timeout; // millisecond
	private boolean isStopRequest;
	private boolean isStarted;
	private Thread activeThread;
	private final int sessionId;

	private final byte[] timerLock = new byte[0];
	private final LivySession interactiveSession;

	public LivyTimer(LivySession session, int id, long seconds) {
		interactiveSession = session;
		// Converts seconds to milliseconds, so 30 becomes 30000.
		this.timeout = seconds * 1000;
		this.sessionId = id;
	}

	synchronized void stopTimer() {
		if (!isStarted) {
			return;
		}
		isStopRequest = true;
		isStarted = false;
		synchronized (timerLock) {
			activeThread = null;
			timerLock.notifyAll();
		}

	}

	synchronized void startTimer() {
		if (!isStarted) {
			isStopRequest = false;
			isStarted = true;
			Thread timerThread = new Thread(this);
			synchronized (timerLock) {
				activeThread = timerThread;
			}
			timerThread.start();
		}
	}

	@Override
	public void run() {
		if (timeout == 0) {
			return;
		}
		long waitTime = timeout;
		synchronized (timerLock) {
			while (true) {
				try {
					long startTime = System.currentTimeMillis();
					timerLock.wait(waitTime);
					// Also reached on a spurious wake-up; a thread from an earlier start whose
					// activeThread slot was cleared or replaced exits here.
					if (isStopRequest || activeThread != Thread.currentThread()) {
						return;
					}
					long timeWaited = System.currentTimeMillis() - startTime;
					// An early wake-up that is not a stop waits again for the time left: waking
					// after 4000 of 10000 ms waits 6000 more.
					if (timeWaited < waitTime) {
						waitTime = waitTime - timeWaited;
						continue;
					}
					break;
				} catch (InterruptedException e) {
					logger.error("Exception occurred", e);
				}
			}
			logger.info("Session " + sessionId
					+ ": The SAS Embedded Process for Spark continuous session timed out after "
					+ (timeout / 1000) + " seconds of inactivity.");
			try {
				interactiveSession.close();
			} catch (IOException e) {
				logger.error("Exception occured", e);
			}
		}
	}
}

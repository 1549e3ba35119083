/*
 * Closes a socket after a period without activity. startTimer launches a thread that waits on
 * timerLock for the timeout and closes the socket once the full wait has elapsed. stopTimer
 * cancels it by setting a flag, clearing currentTimer and waking the waiting thread.
 */
package com.ralnoro.spark.ep;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SessionTimer implements Runnable {

	private static final Logger logger = Logger.getLogger(SessionTimer.class);

	private final long timeout;
	private boolean isStopRequest;
	private boolean isStarted;
	private volatile Thread currentTimer;
	private final byte[] timerLock = new byte[0];
	private final Socket socket;

	SessionTimer(final Socket socket, final long seconds) {
		this.socket = socket;
		// Seconds become milliseconds for wait, so 30 gives 30000.
		timeout = seconds * 1000L;
	}

	synchronized void stopTimer() {

		if (!isStarted) {
			return;
		}

		isStopRequest = true;
		isStarted = false;
		currentTimer = null;

		synchronized (timerLock) {
			timerLock.notify();
		}
	}

	synchronized void startTimer() {

		if (!isStarted) {
			isStopRequest = false;
			isStarted = true;

			final Thread timerThread = new Thread(this);
			currentTimer = timerThread;
			timerThread.start();
		}
	}

	@Override
	public void run() {

		if (timeout == 0) { // a timeout of 0 disables the timer
			return;
		}

		long waitTime = timeout;

		synchronized (timerLock) {
			for (;;) {
				try {
					long startTime = System.currentTimeMillis();
					timerLock.wait(waitTime);
					// After a stop and restart, a thread from the earlier start no longer matches
					// currentTimer and exits.
					if (isStopRequest || currentTimer != Thread.currentThread()) {
						return;
					}
					long timeWaited = System.currentTimeMillis() - startTime;
					// An early wakeup waits only the remainder: woken 10000 ms into 30000, it
					// waits 20000 more.
					if (timeWaited < waitTime) {
						waitTime -= timeWaited;
						continue;
					}
					break;
				} catch (InterruptedException exception) {
					logger.info("Exception occurred", exception);
				}
			}

			logger.info("The SAS Embedded Process for Spark continuous session timed out after " + timeout / 1000 + " seconds without activity.");

			try {
				socket.close();
			} catch (IOException ioException) {
				logger.error("Exception occured", ioException);
			}
		}
	}
}

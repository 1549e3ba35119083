package com.ralnoro.spark.ep;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Idle timeout for a session socket: closes it if no stopTimer arrives within the timeout. Each
 * start spawns a new waiting thread.
 */
public class SessionTimer implements Runnable {
    private static Logger logger = Logger.getLogger(SessionTimer.class);
    private long timeout = 0;
    private boolean isStopRequest;
    private boolean isStarted;
    /**
     * Zero-length array used only as a monitor for wait and notify.
     */
    private byte[] timerLock = new byte[0];
    private volatile Thread activeThread;
    private Socket socket;

    SessionTimer(Socket socket, long seconds) {
        this.socket = socket;
        // Converts seconds to milliseconds; 30 gives 30000.
        timeout = seconds * 1000L;
    }
    /**
    * Issues stop the timer request
    */
    synchronized void stopTimer() {
        if (!isStarted) {
            return;
        }
        // Set before notify so the woken thread exits instead of continuing to wait.
        isStopRequest = true;
        isStarted = false;
        synchronized (timerLock) {
            timerLock.notify();
        }
    }

    /*
    * Starts the timer by creating a new thread and waiting for timeout on object monitor
    */
    synchronized void startTimer() {
        // Repeated starts while running are ignored, so at most one timer thread is active per
        // start.
        if (!isStarted) {
            isStopRequest = false;
            isStarted = true;
            Thread timerThread = new Thread(this);
            activeThread = timerThread;
            timerThread.start();
        }
    }

    @Override
    /**
    * Waits on object monitor and closes the socket connection in case of a time out
    */
    public void run() {
        // A zero timeout would make wait(0) block forever, so the thread exits at once.
        if (timeout == 0) {
            return;
        }
        long waitTime = timeout;
        long startTime;
        long timeWaited;
        synchronized (timerLock) {
            while (true) {
                try {
                    startTime = System.currentTimeMillis();
                    timerLock.wait(waitTime);
                    // Also ends this thread when a stop arrives during the wait, or when a later
                    // start has replaced it.
                    if (isStopRequest || activeThread != Thread.currentThread()) {
                        break;
                    }
                    timeWaited = System.currentTimeMillis() - startTime;
                    // A wake-up before the time is up is either spurious or a notify; only a full
                    // wait counts as a timeout.
                    if (timeWaited >= waitTime) {
                        logger.info("SAS Embedded Process Continuous Session timed out after " + timeout/1000 + " seconds without activity.");
                        try {
                            socket.close();
                        } catch (IOException e) {
                            logger.error("Exception occured", e);
                        }
                        break;
                    }
                    // After an early wake-up, waits only for the remaining time: 10000 ms, woken
                    // after 4000, waits 6000 more.
                    waitTime -= timeWaited;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Keeps at most one Session for the whole JVM in a static field. getSession creates and starts it
 * lazily, using double-checked locking on the class monitor, and closeSession closes and clears
 * it. The properties and jar only matter on the call that actually creates the session; later
 * calls return the existing one and ignore their arguments. isSessionRunning counts the session as
 * running whenever getTrackingURL, which reads the field under the same lock, returns a non-null
 * URL.
 */
package com.ralnoro.spark.ep;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SessionManager {
    private static Logger logger = Logger.getLogger(SessionManager.class);
    /**
     * Read outside the lock in the double-checked paths below, so it is volatile.
     */
    private static volatile Session session;

    private SessionManager() {

    }
    public static Session getSession(Vector<String> _PROPERTIES, String customJar) throws IOException {
        if (session == null) {
            synchronized (SessionManager.class) {
                if (session == null) {
                    logger.info("Launching Spark Embedded Process Continous Session.");
                    Session newSession = null;
                    try {
                        long start = System.currentTimeMillis();
                        // The new session is published to the volatile field only after
                        // startSession returns. Threads that read the field outside the lock
                        // therefore never see a session that has not finished starting.
                        newSession = new Session(_PROPERTIES, customJar);
                        newSession.startSession();
                        session = newSession;
                        double startupTime = (System.currentTimeMillis() - start) / 1000.0;
                        logger.info("Session start up time: " + startupTime + " secs.");
                    }  catch (IOException e) {
                        logger.error("Exception occurred", e);
                        // If construction or startup fails, any partly built session is closed and
                        // the field stays null before the exception is rethrown, so the next
                        // getSession call tries again from scratch.
                        if (newSession != null) {
                            newSession.close();
                        }
                        session = null;
                        throw e;
                    }
                }
            }
        }
        return session;
    }

    public static void closeSession() throws IOException {
        if (session != null) {
            synchronized (SessionManager.class) {
                if (session != null) {
    // The session is a singleton managed by SessionManager
                    session.close();
                    session = null;
                }
            }
        }
    }
  // Checks if the session is still running
    public static boolean isSessionRunning() {
        // A session whose getTrackingURL returns null is reported as not running.
        String url = SessionManager.getTrackingURL();
        if (url != null) {
            return true;
        }
        return false;
    }

    // Returns the tracking URL of the current session, or null if there is none.
    public static String getTrackingURL() {
        synchronized (SessionManager.class) {
            if (session != null) {
                return session.getTrackingURL();
            }
            return null;
        }
    }
}

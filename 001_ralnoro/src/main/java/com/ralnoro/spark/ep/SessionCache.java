package com.ralnoro.spark.ep;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Manages active session list and synchronization of the session list. 
 * Holds the session cache and its lock as static members; it is not instantiated.
 * 
 */
public class SessionCache {
    private static Logger logger = Logger.getLogger(SessionCache.class);

    /**
     * Cache for active sessions.
     */
    public static HashMap<String, Session> _SESSION_CACHE;

    /**
     * Lock object for synchronizing access to the session cache.
     */
    public static final byte[] _SESSION_LOCK = new byte[10];

    /**
     * Initialize session cache. 
     */
    static {
        logger.info("Sessioncache initialized.");
        _SESSION_CACHE = new HashMap<String, Session>();
    }

    private SessionCache() {

    }
    
    public static HashMap<String, Session> getCache() {
        return _SESSION_CACHE;
    }

    public static byte[] getLock() {
        return _SESSION_LOCK;
    }
}

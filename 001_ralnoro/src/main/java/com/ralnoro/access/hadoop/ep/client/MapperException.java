package com.ralnoro.access.hadoop.ep.client;

/**
 * An unchecked exception for failures of the client side of a job: configuration files that
 * cannot be found, user classes that cannot be loaded or created, and output merges that fail.
 */
public class MapperException extends RuntimeException {

    /**
     * Unchecked, so configuration and loading failures propagate without throws clauses.
     */
    private static final long serialVersionUID = 1L;

    public MapperException(String msg) {
        super(msg);
    }

    /**
     * Keeps the cause so the original failure shows in the stack trace.
     */
    public MapperException(String msg, Throwable cause) {
        super(msg, cause);
    }

}

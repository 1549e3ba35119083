/*
 * Unchecked exception for reduce-side failures, either wrapping a caught exception or carrying a
 * message.
 */
package com.ralnoro.access.hadoop.ca.util;

public class ReducerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReducerException(Exception e) {
        super(e);
    }

    public ReducerException(String msg) {
        super(msg);
    }

}

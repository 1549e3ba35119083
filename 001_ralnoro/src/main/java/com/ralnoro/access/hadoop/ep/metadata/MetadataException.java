package com.ralnoro.access.hadoop.ep.metadata;

/**
 * Reports metadata (HDMD) that is missing, cannot be found or cannot be parsed.
 */
public class MetadataException extends Exception {

    /**
     * Checked, unlike MapperException, so callers must handle it or declare it.
     */
    private static final long serialVersionUID = 1L;

    public MetadataException(String msg) {
        super(msg);
    }

    public MetadataException(String msg, Throwable cause) {
        super(msg, cause);
    }

}

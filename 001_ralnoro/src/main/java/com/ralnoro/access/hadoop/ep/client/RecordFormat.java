package com.ralnoro.access.hadoop.ep.client;

/**
 * Record formats of the HDMD recfm element. JAXB writes and reads each constant by its name, and
 * toString() gives the same name, which is the string kept in MetadataInfo.getRecordFormat().
 */
public enum RecordFormat {
    /**
     * Renaming a constant changes the HDMD and metadata string it is read and written as.
     */
    DELIMITED,
    FIXED,
    NATIVE,
    XML
}

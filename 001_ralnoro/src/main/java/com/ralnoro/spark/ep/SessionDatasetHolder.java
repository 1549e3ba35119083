/*
 * Keeps at most one Spark Dataset in a static slot so that one caller can hand it over with hold
 * and another can take it back with release, and turns a Spark schema into HDMD XML as bytes or
 * text. hold and release share the slot and the lock, so a second hold succeeds only after a
 * release has emptied the slot.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.IOException;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

/**
 * Holds at most one Dataset for the session until it is released.
 */
public class SessionDatasetHolder {
    /**
     * Shared slot for the held Dataset; null means empty.
     */
    private static Dataset<Row> dataset = null;
    private static final byte[] lock = new byte[0];
    
    private SessionDatasetHolder() {
    }
    
    /**
     * Stores ds only while the slot is empty and otherwise throws IOException. Passing null leaves
     * the slot empty, so a later hold still succeeds.
     */
    public static void hold(Dataset<Row> ds) throws IOException {
        if (dataset == null) {
            synchronized (lock) {
                if (dataset == null) {
                    dataset = ds;
                    return;
                }
            }
        }
        throw new IOException("Session dataset holder is already holding a dataset. ");
    }
    
    /**
     * Hands back the held Dataset and empties the slot in one locked step, so when two callers
     * race only one gets the Dataset and the other gets null. An empty slot also returns null.
     */
    public static Dataset<Row> release() {
        if (dataset == null) {
           return null;
        } else {
            synchronized (lock) {
                if (dataset == null) {
                    return null;
                } else {
                    Dataset<Row> ds = dataset;
                    dataset = null;
                    return ds;
                }
            }
        }
    }
    
    public static String convertStructTypeToHDMDString(StructType dsSchema, int dbMaxText) throws IOException {
        byte[] hdmdBytes =  convertStructTypeToHDMDBytes(dsSchema, dbMaxText);
        // new String without a charset decodes the XML bytes with the platform default charset.
        return new String(hdmdBytes);
    }

    public static byte[] convertStructTypeToHDMDBytes(StructType dsSchema, int dbMaxText) throws IOException {
        Hdmd hdmd = MetadataHelper.createHdmdFromSparkSchema(dsSchema, dbMaxText);
        return HdmdFactory.createXml(hdmd);
    }
}

package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;

import java.util.Arrays;

import org.apache.spark.Partitioner;

// Spark Partitioner that hashes either the whole compound key or only its first column.
public class CompoundKeyPartitioner extends Partitioner {

    private static final long serialVersionUID = 15000L;

    private final int numPartitions;
    private final boolean useWholeKey;

    public CompoundKeyPartitioner(int parts, boolean useWholeKey) {
        numPartitions = parts;
        this.useWholeKey = useWholeKey;
    }

    @Override
    public int getPartition(Object obj) {

        SerializableBytesWritable key = (SerializableBytesWritable) obj;
        byte[] keyBytes = null;

        if (useWholeKey) {
            keyBytes = key.getBytes();
        } else {
            keyBytes = extractFirstColumnFromKey(key);
        }

        // Math.abs of Integer.MIN_VALUE stays negative, so a key whose hash is exactly that value
        // can give a negative remainder, which is shifted back into range.
        int partition = Math.abs(Arrays.hashCode(keyBytes)) % numPartitions;
        return partition < 0 ? partition + numPartitions : partition;
    }

    @Override
    public int numPartitions() {
        return numPartitions;
    }

    /**
     * Returns the bytes before the first byte equal to 1; with no such byte the whole key is used.
     */
    private byte[] extractFirstColumnFromKey(SerializableBytesWritable key) {

        int separatorAt = -1;
        byte[] keyBytes = key.getBytes();

        // look for first column 'separator', a byte set to 1
        for (int ix = 0; ix < keyBytes.length; ix++) {
            if (keyBytes[ix] == 1) {
                separatorAt = ix;
                break;
            }
        }

        if (separatorAt < 0) {
            return keyBytes;
        } else if (separatorAt == 0) {
            // A key that starts with the separator has an empty first column, so it is hashed as
            // the single byte 0.
            return new byte[] { 0 };
        } else {
            keyBytes = new byte[separatorAt];
            System.arraycopy(key.getBytes(), 0, keyBytes, 0, keyBytes.length);
            return keyBytes;
        }
    }
}

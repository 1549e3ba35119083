/*
 * Sizes the input buffers of a task from a memory limit. The constructor takes the task maximum, a
 * buffer count, a record length and a buffer size in megabytes. It subtracts the JVM's current
 * committed heap and non-heap memory to get what is left, then calculate shrinks the buffer size
 * and buffer count until their product fits. Every result is fixed once the constructor returns;
 * the getters only read it, and printToLog writes it together with live Runtime figures.
 */
package com.ralnoro.hadoop.ep;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Formatter;

import org.apache.log4j.Logger;

public class OptimalMemoryParms {
    private static final Logger logger = Logger.getLogger(OptimalMemoryParms.class);
    /**
     * Read once when the class loads, so a later change of the log level does not turn the debug
     * messages in calculate on or off.
     */
    private static final boolean isDebug = logger.isDebugEnabled();
    private final long maxMapRedTaskMemory;
    /**
     * Not final because calculate may lower it, one at a time, down to one.
     */
    private int inputBuffers;
    private final long recordLength;
    /**
     * Held in bytes; calculate may raise it to the record length or lower it to allocatableMemory
     * / inputBuffers.
     */
    private long optimalBufferSize;
    private long optimalRowArraySize;
    private final long allocatableMemory;
    private long totalBuffersMemory;
    private final long jvmCommittedMemory;

    public OptimalMemoryParms(
            final long maxMapRedTaskMemory,
            final int inputBuffers,
            final long recordLength,
            long optimalBufferSize) {

        this.maxMapRedTaskMemory = maxMapRedTaskMemory;
        this.inputBuffers = inputBuffers;
        this.recordLength = recordLength;
        // A zero size is treated as one megabyte; the parameter is in megabytes, e.g. 4 becomes
        // 4,194,304 bytes.
        if (optimalBufferSize == 0) {
            optimalBufferSize = 1;
        }
        this.optimalBufferSize = optimalBufferSize * 1048576;

        MemoryUsage heapMemoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonHeapMemoryUsage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();

        // A snapshot taken at construction; allocatableMemory comes out negative when the
        // committed memory already exceeds the task maximum.
        jvmCommittedMemory = heapMemoryUsage.getCommitted() + nonHeapMemoryUsage.getCommitted();
        allocatableMemory = this.maxMapRedTaskMemory - jvmCommittedMemory;

        // Must come last: calculate reads allocatableMemory and the scaled buffer size set above.
        calculate();
    }

    public long getMaxMapRedTaskMemory() {
        return maxMapRedTaskMemory;
    }

    public int getInputBuffers() {
        return inputBuffers;
    }

    public long getRecordLength() {
        return recordLength;
    }

    public long getOptimalBufferSize() {
        return optimalBufferSize;
    }

    public long getOptimalRowArraySize() {
        return optimalRowArraySize;
    }

    public long getAllocatableMemory() {
        return allocatableMemory;
    }

    public long getTotalBuffersMemory() {
        return totalBuffersMemory;
    }

    public long getJvmCommittedMemory() {
        return jvmCommittedMemory;
    }

    /**
     * Shrinks the buffer size, then the number of input buffers, until the
     * input buffers fit into the allocatable memory.
     */
    private void calculate() {
        while (true) {
            // The row array size is how many whole records fit in one buffer: a buffer smaller
            // than a record is grown to hold exactly one, and a zero record length gives zero
            // rows.
            if (recordLength > optimalBufferSize) {
                if (isDebug) {
                    logger.debug("Record length is greater than optimal buffer size. Optimal buffer size will be adjusted to record length.");
                }
                optimalBufferSize = recordLength;
                optimalRowArraySize = 1;
            } else if (recordLength == 0) {
                optimalRowArraySize = 0;
            } else if (recordLength == optimalBufferSize) {
                optimalRowArraySize = 1;
            } else {
                // Truncating division of the buffer by the record, e.g. 1,048,576 / 100 gives
                // 10,485 rows.
                optimalRowArraySize = (int) ((double) optimalBufferSize / recordLength);
            }
            totalBuffersMemory = optimalBufferSize * inputBuffers;
            // Worked case: allocatable 2,000,000, four buffers of 1,048,576 and records of 100
            // give 4,194,304, too much; the buffer is cut to 500,000, and the next pass gives
            // 5,000 rows and exactly 2,000,000, so the loop ends.
            if (totalBuffersMemory <= allocatableMemory) {
                break;
            }
            // While a buffer holds more than one record its size is cut first; only at one row (or
            // zero) is a buffer dropped, and with a single buffer left the loop stops and keeps
            // the oversized result.
            if (optimalRowArraySize > 1) {
                optimalBufferSize = allocatableMemory / inputBuffers;
                if (isDebug) {
                    logger.debug("Input buffer memory exceeds maximum allocatable memory. " +
                            "Adjusting optimal buffer size to " + optimalBufferSize);
                }
            } else {
                if (inputBuffers > 1) {
                    --inputBuffers;
                    if (isDebug) {
                        logger.debug("Input buffers memory exceeds maximum allocatable memory. Adjusting number of input buffers to " + inputBuffers);
                    }
                } else {
                    // won't fit - keep what we've got
                    logger.warn("Input buffers memory exceeds maximum allocatable memory. ** The process might run out of memory. **");
                    break;
                }
            }
        }
        // After the loop the row array size is either 0, for a zero record length, or at least 2.
        if (optimalRowArraySize == 1) {
            ++optimalRowArraySize;
        }
    }

    public void printToLog() {
        // A fresh Formatter per value, because a Formatter appends each format call to its own
        // buffer and reusing one would carry earlier numbers into later lines; %,25d right-aligns
        // the number in 25 characters with grouping separators.
        Formatter formatter = new Formatter();
        logger.info("JVM maximum memory     : " + formatter.format("%,25d", Runtime.getRuntime().maxMemory()).toString());
        formatter.close();
        formatter = new Formatter();
        logger.info("JVM free memory        : " + formatter.format("%,25d", Runtime.getRuntime().freeMemory()).toString());
        formatter.close();
        formatter = new Formatter();
        logger.info("JVM current  memory    : " + formatter.format("%,25d", Runtime.getRuntime().totalMemory()).toString());
        formatter.close();
        formatter = new Formatter();
        logger.info("JVM commited memory    : " + formatter.format("%,25d", jvmCommittedMemory).toString());
        formatter.close();
        formatter = new Formatter();
        logger.info("Task maximum memory    : " + formatter.format("%,25d", maxMapRedTaskMemory).toString());
        formatter.close();
        formatter = new Formatter();
        logger.info("Allocatable free memory: " + formatter.format("%,25d", allocatableMemory).toString());
        formatter.close();
        formatter = new Formatter();
        logger.info("Input buffers memory   : " + formatter.format("%,25d", totalBuffersMemory).toString());
        formatter.close();
        formatter = new Formatter();
        logger.info("Optimal buffer size    : " + formatter.format("%,25d", optimalBufferSize).toString());
        formatter.close();
        formatter = new Formatter();
        logger.info("Record length          : " + formatter.format("%,25d", recordLength).toString());
        formatter.close();
        formatter = new Formatter();
        logger.info("Number of input buffers: " + formatter.format("%,25d", inputBuffers).toString());
        formatter.close();
        formatter = new Formatter();
        logger.info("Optimal row array size : " + formatter.format("%,25d", optimalRowArraySize).toString());
        formatter.close();
    }

    public static void main(String[] args) {
        // Runs the sizing with a 2 GiB task maximum, four buffers and 34-byte records and logs the
        // result; the last argument is multiplied by 1,048,576 like any buffer size.
        OptimalMemoryParms optimal = new OptimalMemoryParms(2147483648L, 4, 34L, 1048576L);
        optimal.printToLog();
    }
}

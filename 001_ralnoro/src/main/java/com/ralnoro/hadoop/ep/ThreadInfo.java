/*
 * Per-thread status record that adds read position, progress, a captured exception and the current
 * file split to the counters of ThreadInfoAccumulator, with short status codes for the thread's
 * lifecycle.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.hadoop.ep.superreader.EPFileSplit;

public class ThreadInfo extends ThreadInfoAccumulator {

    private static final long serialVersionUID = 8172162799313697858L;
    public static final short RUNNING = 1;
    public static final short SUCCEEDED = 2;
    public static final short FAILED = 3;
    public static final short PREP = 4;
    public static final short KILLED = 5;
    public static final short STOPPED = 6;
    private long position;
    private float progress;
    private Exception exception;
    private EPFileSplit epFileSplit;

    @Override
    public void reset() {
        // Clears the fields of this class and then the inherited counters, so isZero holds
        // afterwards.
        position = 0;
        progress = 0;
        exception = null;
        epFileSplit = null;
        super.reset();
    }

    @Override
    public boolean isZero() {
        return (position == 0 && progress == 0 &&
                exception == null && epFileSplit == null
                && super.isZero());
    }

    /**
     * @return the exception
     */
    public Exception getException() {
        return exception;
    }

    /**
     * @param throwable the exception to set
     */
    public void setException(Exception throwable) {
        this.exception = throwable;
    }

    /**
     * @return the position
     */
    public long getPosition() {
        return position;
    }

    /**
     * @param position the position to set
     */
    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * @return the progress
     */
    public float getProgress() {
        return progress;
    }

    /**
     * @param progress the progress to set
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * True for the four finished states SUCCEEDED, FAILED, STOPPED and KILLED; RUNNING, PREP and
     * the initial 0 give false.
     */
    public boolean isStopped() {
        return (status == SUCCEEDED ||
                status == FAILED ||
                status == STOPPED ||
                status == KILLED);
    }

    public EPFileSplit getEpFileSplit() {
        return epFileSplit;
    }

    public void setEpFileSplit(EPFileSplit epFileSplit) {
        this.epFileSplit = epFileSplit;
    }

}

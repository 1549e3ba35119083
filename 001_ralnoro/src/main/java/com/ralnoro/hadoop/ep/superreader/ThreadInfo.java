/*
 * Holds the state of one reader thread: a position, a progress fraction, the exception it failed
 * with and the split it reads, alongside the status kept by the parent accumulator. reset() clears
 * these fields, and isZero() reports whether they are all cleared, each also delegating to the
 * parent.
 */
package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;

public class ThreadInfo extends ThreadInfoAccumulator {
	private static final long serialVersionUID = 8172162799313697858L;
    /**
     * Codes compared against the inherited status field.
     */
    public final static short RUNNING = 1;
    public final static short SUCCEEDED = 2;
    public final static short FAILED = 3;
    public final static short PREP = 4;
    public final static short KILLED = 5;
    public final static short STOPPED = 6;
	private long position;
	private float progress;
	private Exception exception;
	private EPFileSplit epFileSplit;
	
	/**
	 * Clears local fields, then the parent's.
	 */
	public void reset() {
		this.position = 0;
		this.progress = 0.0f;
		this.exception = null;
		this.epFileSplit = null;
		super.reset();
	}
	
	public boolean isZero() {
		return position == 0
			&& progress == 0.0f
			&& exception == null
			&& epFileSplit == null
			&& super.isZero();
	}
	
	public Exception getException() {
		return this.exception;
	}
	
	public void setException(Exception throwable) {
		this.exception = throwable;
	}
	
	public long getPosition() {
		return position;
	}
	public void setPosition(long position) {
		this.position = position;
	}
	public float getProgress() {
		return progress;
	}
	public void setProgress(float progress) {
		this.progress = progress;
	}
	
	/**
	 * True for SUCCEEDED, FAILED, STOPPED or KILLED; RUNNING, PREP or any other status value gives
	 * false.
	 */
	public boolean isStopped()
	{
		return (this.status == ThreadInfo.SUCCEEDED || this.status == ThreadInfo.FAILED
				|| this.status == ThreadInfo.STOPPED || this.status == ThreadInfo.KILLED);
	}
	
	public EPFileSplit getEpFileSplit() {
		return epFileSplit;
	}
	public void setEpFileSplit(EPFileSplit epFileSplit) {
		this.epFileSplit = epFileSplit;
	}

}

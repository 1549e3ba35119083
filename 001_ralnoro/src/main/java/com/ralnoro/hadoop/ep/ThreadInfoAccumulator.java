package com.ralnoro.hadoop.ep;

import java.io.Serializable;

/**
 * Serializable set of per-thread statistics. The counters are public so that they can be read and
 * written directly as well as through the accessors.
 */
public class ThreadInfoAccumulator implements Serializable {

    private static final long serialVersionUID = -1058852704760526561L;
    private int id;
    private String name;
    public long splitCount;
    public short status;
    public long outputRecords;
    public long outputBytesCount;
    public long inputRecords;
    public long inputBytesCount;
    public long blocksCount;
    public long transcodeErrors;
    public long truncationCount;
    public long inputBufferReallocations;
    public long outputBufferReallocations;
    public int numberOfTasks;

    public ThreadInfoAccumulator() {
    }

    /**
     * Returns every field to its default, matching the check in isZero.
     */
    public void reset() {
        name = null;
        id = 0;
        splitCount = 0L;
        status = 0;
        outputRecords = 0L;
        outputBytesCount = 0L;
        inputRecords = 0L;
        inputBytesCount = 0L;
        blocksCount = 0L;
        transcodeErrors = 0L;
        truncationCount = 0L;
        inputBufferReallocations = 0L;
        outputBufferReallocations = 0L;
        numberOfTasks = 0;
    }

    /**
     * True only when all fields equal what reset() sets.
     */
    public boolean isZero() {
        return (name == null) &&
                (id == 0) &&
                (splitCount == 0) &&
                (status == 0) &&
                (outputRecords == 0) &&
                (outputBytesCount == 0) &&
                (inputRecords == 0) &&
                (inputBytesCount == 0) &&
                (blocksCount == 0) &&
                (transcodeErrors == 0) &&
                (truncationCount == 0) &&
                (inputBufferReallocations == 0) &&
                (outputBufferReallocations == 0) &&
                (numberOfTasks == 0);
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the status
     */
    public short getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(short status) {
        this.status = status;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the splitCount
     */
    public long getSplitCount() {
        return splitCount;
    }

    public void incrementSplitCount() {
        ++this.splitCount;
    }

    /**
     * @return the outputRecords
     */
    public long getOutputRecords() {
        return outputRecords;
    }

    /**
     * @param outputRecords the outputRecords to set
     */
    public void setOutputRecords(long outputRecords) {
        this.outputRecords = outputRecords;
    }

    /**
     * @return the inputRecords
     */
    public long getInputRecords() {
        return inputRecords;
    }

    /**
     * @param inputRecords the inputRecords to set
     */
    public void setInputRecords(long inputRecords) {
        this.inputRecords = inputRecords;
    }

    /**
     * @param splitCount the splitCount to set
     */
    public void setSplitCount(long splitCount) {
        this.splitCount = splitCount;
    }

    /**
     * @return the outputBytesCount
     */
    public long getOutputBytesCount() {
        return outputBytesCount;
    }

    /**
     * @param outputBytesCount the outputBytesCount to set
     */
    public void setOutputBytesCount(long outputBytesCount) {
        this.outputBytesCount = outputBytesCount;
    }

    /**
     * @return the inputBytesCount
     */
    public long getInputBytesCount() {
        return inputBytesCount;
    }

    /**
     * @param inputBytesCount the inputBytesCount to set
     */
    public void setInputBytesCount(long inputBytesCount) {
        this.inputBytesCount = inputBytesCount;
    }

    /**
     * @return the blocksCount
     */
    public long getBlocksCount() {
        return this.blocksCount;
    }

    /**
     * @param blocksCount the blocksCount to set
     */
    public void setBlocksCount(long blocksCount) {
        this.blocksCount = blocksCount;
    }

    /**
     * @return the truncationCount
     */
    public long getTruncationCount() {
        return truncationCount;
    }

    /**
     * @param truncationCount the truncationCount to set
     */
    public void setTruncationCount(long truncationCount) {
        this.truncationCount = truncationCount;
    }

    /**
     * @return the transcodeErrors
     */
    public long getTranscodeErrors() {
        return transcodeErrors;
    }

    /**
     * @param transcodeErrors the transcodeErrors to set
     */
    public void setTranscodeErrors(long transcodeErrors) {
        this.transcodeErrors = transcodeErrors;
    }

    /**
     * @return the inputBufferReallocations
     */
    public long getInputBufferReallocations() {
        return inputBufferReallocations;
    }

    /**
     * @param inputBufferReallocations the inputBufferReallocations to set
     */
    public void setInputBufferReallocations(long inputBufferReallocations) {
        this.inputBufferReallocations = inputBufferReallocations;
    }

    /**
     * @return the outputBufferReallocations
     */
    public long getOutputBufferReallocations() {
        return outputBufferReallocations;
    }

    /**
     * @param outputBufferReallocations the outputBufferReallocations to set
     */
    public void setOutputBufferReallocations(long outputBufferReallocations) {
        this.outputBufferReallocations = outputBufferReallocations;
    }

    /**
     * @return the numberOfTasks
     */
    public int getNumberOfTasks() {
        return numberOfTasks;
    }

    /**
     * @param numberOfTasks the numberOfTasks to set
     */
    public void setNumberOfTasks(int numberOfTasks) {
        this.numberOfTasks = numberOfTasks;
    }
}

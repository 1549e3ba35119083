package com.ralnoro.hadoop.ep.superreader;

import java.util.ArrayList;

/**
 * This class will be populated with the list of EPFileSplits to be processed
 * by this mapper for a particular host.
 * 
 */
public class ThreadParms implements Comparable<ThreadParms>{
	
	private String hostName;
	private int numberOfThreads = 1;
	private ArrayList<EPFileSplit> _EP_FILE_SPLITS = new ArrayList<EPFileSplit>();
	
	public ThreadParms() {}

	/**
	 * Orders by host name ignoring case; throws NullPointerException if either host name was never
	 * set.
	 */
	public int compareTo(ThreadParms o) {
		return( hostName.compareToIgnoreCase( o.getHostName()));
	}

	/**
	 * @return the numberOfThreads
	 */
	public int getNumberOfThreads() {
		return numberOfThreads;
	}

	/**
	 * @param numberOfThreads the numberOfThreads to set
	 */
	public void setNumberOfThreads(int numberOfThreads) {
		this.numberOfThreads = numberOfThreads;
	}

	/* Synchronizing the provider and accessor of these file splits */
	public synchronized ArrayList<EPFileSplit> getEPFileSplits() {
		return _EP_FILE_SPLITS;
	}

	/**
	 * Empties the current list before swapping in the caller's list, so anyone still holding the
	 * old list from getEPFileSplits sees it empty.
	 */
	public synchronized void setEpFileSplits(ArrayList<EPFileSplit> _epFileSplits) {
		this._EP_FILE_SPLITS.clear();
		_EP_FILE_SPLITS=null;
		_EP_FILE_SPLITS = _epFileSplits;
	}
	
	public synchronized boolean add (EPFileSplit epSplit)
	{
		return( _EP_FILE_SPLITS.add(epSplit));
	}
	
	
	public synchronized boolean remove (EPFileSplit epFileSplit)
	{
		return( _EP_FILE_SPLITS.remove(epFileSplit));
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}

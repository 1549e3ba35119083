/*
 * Serializable holder describing one block of input data: a path, a start and end split value, and
 * the host names for it. Fields are set only through setters, with no checks, and the hosts array
 * is stored and returned as given.
 */
package com.ralnoro.spark.ep;

import java.io.Serializable;

public class DataBlockMetadata implements Serializable {

	private static final long serialVersionUID = -6654505895139453447L;
	private String path;
	private long startSplit;
	private long endSplit;
	private String[] hosts;

	public String getPath() {
	    return path;
	}

	public void setPath(String path) {
	    this.path = path;
	}

	public long getStartSplit() {
	    return startSplit;
	}
	public void setStartSplit(long startSplit) {
	    this.startSplit = startSplit;
	}

	public long getEndSplit() {
	    return endSplit;
	}
	public void setEndSplit(long endSplit) {
	    this.endSplit = endSplit;
	}

	public String[] getHosts() {
	    return hosts;
	}

	public void setHosts(String[] hosts) {
	    this.hosts = hosts;
	}

}

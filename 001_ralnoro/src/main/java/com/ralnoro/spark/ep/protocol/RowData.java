package com.ralnoro.spark.ep.protocol;

import java.io.Serializable;

/**
 * One row sent from a Spark partition to the client.
 *
 * Status 1 carries the values of a row, status 2 ends the partition with an error
 * and status 5 ends the partition.
 */
public class RowData implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 0 until setStatus is called, which is none of the statuses 1, 2 or 5.
	 */
	private int status;
	private Object[] rowData;

	
	/**
	 * Constructor
	 */
	public RowData() {
	}
	
	/**
	 * Constructor
	 * @param values values of the row
	 */
	public RowData(Object[] values) {
		// The array is kept, not copied. The status still has to be set.
		this.rowData = values;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Values of the row
	 * @return row values
	 */
	public Object[] getRowData() {
		return rowData;
	}
}

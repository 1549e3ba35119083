/*
 * Holds one row of values in an array whose size is fixed at construction, plus an availability
 * flag; all accessors synchronize on the instance.
 */
package com.ralnoro.hadoop.ep.record;

public class RecordData{

	private Object[] _COLUMNS_DATA;

	private boolean isAvailable;
	
	protected RecordData(int columnCount) {
		_COLUMNS_DATA=new Object[columnCount];
	}
	
	/**
	 * Column is zero-based; an index outside the array throws ArrayIndexOutOfBoundsException, so
	 * true is the only value returned.
	 */
	protected synchronized boolean setColumnData(int column, Object data)
			throws IndexOutOfBoundsException {
		_COLUMNS_DATA[column] = data;
		return true;
	}

	protected synchronized Object getColumnData(int column)
			throws IndexOutOfBoundsException {
		return _COLUMNS_DATA[column];
	}

	protected synchronized int getNumberOfColumns() {
		return _COLUMNS_DATA.length;
	}

	protected synchronized void setAvailable(boolean isAvailable) {
		this.isAvailable=isAvailable;
	}

	protected synchronized boolean isAvailable() {
		return this.isAvailable;
	}


}

package com.ralnoro.access.hadoop.ep.model;

/**
 * Representation of data buffer for SASTKIN with additional metadata and control info
 */

public class InputData {
	private byte[] dataBuffer = null;
	
	//default control code
	private int control = 1; 
	private int length = 0;
	private int numberOfRecords = 0;

	public int getNumberOfRecords()	{
		return numberOfRecords;
	}

	public void setNumberOfRecords(int numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}

	public byte[] getData() {
		return dataBuffer;
	}

	public void setData(byte[] data) {
		// The length follows the array, and a null array gives length 0.
		dataBuffer = data;
		if (data != null) {
			length = data.length;
		} else {
			length = 0;
		}
	}

	public int getControl() {
		return control;
	}

	public void setControl(int control) {
		this.control = control;
	}

	public int getDataLength() {
		return length;
	}

	public void setDataLength(int dataLength) {
		// This can make the length disagree with the buffer, since nothing here checks one against
		// the other.
		this.length = dataLength;
	}
	
	//Resets the object to its defaults so it can be reused
	public void clear() {
		// These values must match the field initializers so that a reused object looks freshly
		// built.
		dataBuffer = null;
		control = 1; 
		length = 0;
		numberOfRecords = 0;
	}
}

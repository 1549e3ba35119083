/*
 * Untyped column: setObject stores any value as is and marks the column updated, getObject returns
 * it, and null means NULL.
 */
package com.ralnoro.hadoop.ep.datatype;

public class StreamColumn extends AbstractColumn{

    public synchronized Object getObject()  {
        return data;
    }


	public synchronized boolean isNull() {
		return (data==null);
	}

	public synchronized void setNull() {
		data = null;
		setUpdated(true);
	}
	
	public synchronized void setObject(Object value) {
		data =value;
		setUpdated(true);
		
	}
}

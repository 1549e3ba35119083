/*
 * Column with no value type of its own: setObject stores any object unconverted and marks the
 * column updated, and isNull tests it against null.
 */
package com.ralnoro.hadoop.ep.datatype;

public class NullColumn extends AbstractColumn{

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
	
	public void setObject(Object value) {

		data =value;

		setUpdated(true);

		
	}
	

}

/*
 * Holds one record as a fixed-size array of column values indexed from zero, plus an availability
 * flag; every accessor is synchronized on the instance.
 */
package com.ralnoro.hadoop.ep.record;

public class VarBinRecordData {
    
    /**
     * Length is fixed by the constructor; an index outside zero to length minus one throws
     * ArrayIndexOutOfBoundsException.
     */
    private Object[] _COLUMNS_DATA;

    private boolean isAvailable;

    protected VarBinRecordData(int columnCount) {
        this._COLUMNS_DATA = new Object[columnCount];
    }

    protected synchronized boolean setColumnData(int column, Object data) throws IndexOutOfBoundsException {
        //TODO How we handle failure
        this._COLUMNS_DATA[column] = data;
        return true;
        
    }
    
    protected synchronized Object getColumnData(int column) throws IndexOutOfBoundsException {
        return this._COLUMNS_DATA[column];
    }
    
    protected synchronized int getNumberOfColumns() {
        return this._COLUMNS_DATA.length;
    }
    
    protected synchronized void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }
    
    protected synchronized boolean isAvailable() {
        return this.isAvailable;
    }

}

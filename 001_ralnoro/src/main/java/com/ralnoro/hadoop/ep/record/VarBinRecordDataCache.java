package com.ralnoro.hadoop.ep.record;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.datatype.AbstractColumn;

import java.util.ArrayList;

/**
 * Holds one decoded batch of rows plus a cursor; the cursor is -1 before the first row and moves
 * forward only.
 */
public class VarBinRecordDataCache {
    
    protected ColumnMetadataInfo[] _COLUMN_METADATA_INFO_ARRAY;

    private int cacheCURSOR = -1;
    
    private ArrayList<VarBinRecordData> _RECORDS_DATA_CACHE;

    private int recordsInCache;

    public VarBinRecordDataCache(MetadataInfo metadataInfo) {
        this._RECORDS_DATA_CACHE = new ArrayList<VarBinRecordData>(0);
        this._COLUMN_METADATA_INFO_ARRAY = metadataInfo.getColumns();
    }
    
    //TODO Move all the other sets and gets over 1 ordinal when we finish routing those here.
    protected synchronized AbstractColumn getColumnData(int columnNumber) throws RecordContainerException {
        // Valid cursor range is 0 to size-1; -1 (before first) or an empty cache is rejected.
        if (this.cacheCURSOR < 0 || this.cacheCURSOR > this._RECORDS_DATA_CACHE.size() - 1) {
            throw new RecordContainerException("invalidRecordPosition.txt " + "[cacheCURSOR=" + this.cacheCURSOR + " _RECORDS_DATA_CACHE.size=" + this._RECORDS_DATA_CACHE.size() +"]");
        }
      
        VarBinRecordData recordData = this._RECORDS_DATA_CACHE.get(this.cacheCURSOR);
        
        if (recordData == null) {
            return null;
        }
        
        //TODO maybe cast to abscolumn or leave as object and cast to datatype when needed?
        return (AbstractColumn) recordData.getColumnData(columnNumber - 1); //Columns in cache are 0 based and the Ordinals start by 1
    }
    
    protected synchronized int getColumnCount() {
        return this._COLUMN_METADATA_INFO_ARRAY.length;
    }
    
    protected synchronized int getRecordsInCache() {
        return this._RECORDS_DATA_CACHE.size();
    }
    
    protected synchronized int getCacheCursor() {
        return this.cacheCURSOR;
    }
    
    protected synchronized boolean isBeforeFirst() {
        return ( !_RECORDS_DATA_CACHE.isEmpty() && cacheCURSOR == -1 );
    }

    protected synchronized boolean isFirst() {
        return ( !_RECORDS_DATA_CACHE.isEmpty() && cacheCURSOR == 0 );
    }

    protected synchronized boolean isAfterLast() {
        int rowsInCache = _RECORDS_DATA_CACHE.size();
        
        return ( rowsInCache > 0 && cacheCURSOR >= rowsInCache);
    }

    protected synchronized boolean add(byte[] recordBytes) throws RecordContainerException {
       
        if (recordBytes != null && recordBytes.length > 0) {
                //TODO how to handle return?
                deserializeAndCache(recordBytes);
                this.recordsInCache = this._RECORDS_DATA_CACHE.size();
                // Deserializing sets the cursor to 0, so it is reset to -1 afterwards and the
                // first next() lands on row 0.
                this.cacheCURSOR = -1; //Once add is called set CURSOR to top of the session cache.
                return true;
        }
        // Null or empty input leaves the existing rows and cursor unchanged.
        return false;
    }

    protected synchronized boolean next() {

        // With 3 rows the cursor can advance to 2 at most, so isAfterLast() can never become true
        // through next().
        if (cacheCURSOR >= (recordsInCache - 1) || recordsInCache == 0) { // -1 is needed because the cursor indexes the 0 based cache list
            return false;
        }
        else {
            cacheCURSOR++;
            return true;
        }

    }
    
    protected synchronized int getColumnIndex (String columnName) {
        for (int i = 0; i < this._COLUMN_METADATA_INFO_ARRAY.length; i ++) {
            if (this._COLUMN_METADATA_INFO_ARRAY[i].getName().equalsIgnoreCase(columnName)) {
                // Matching is case-insensitive and the first matching name wins; the metadata
                // ordinal is returned, not the array position.
                return this._COLUMN_METADATA_INFO_ARRAY[i].getOrdinal();
            }
        }
        return -1;
    }
    
    /**
     * Wire layout is a leading int giving the end position, then repeated (ordinal int, column
     * payload) pairs until the reader reaches that position.
     */
    private void deserializeAndCache (byte[] serializedRecords) throws RecordContainerException {

        if (serializedRecords == null || serializedRecords.length == 0) {
            return;
        }
        
        int currentOrdinal = 0;
        // The first ordinal read is always less than or equal to MAX_VALUE, so the first column
        // always opens a row.
        int lastOrdinal = Integer.MAX_VALUE; //Set to max to trigger a new record creation in the cache for the first call
        int bufferSize = serializedRecords.length;
        VarBinRecordData _RECORD_DATA = null;
        
        // Any previous batch is discarded here; a failure partway through leaves only the rows
        // decoded so far.
        this.cacheCURSOR = 0;
        this.recordsInCache = 0;
        this._RECORDS_DATA_CACHE.clear();
        
        
        BytesDeserializer deserializer = new BytesDeserializer(serializedRecords);
        // From here on bufferSize is the end position read from the data, not the array length.
        bufferSize = deserializer.getInt();
        
        // Loops until the position equals the end exactly; an end past the real data or between
        // fields never matches and leaves the loop to the reader's own failure.
        while (deserializer.getCurrentPosition() != bufferSize) {

            currentOrdinal = deserializer.getInt();     //Read the ordinal of the next column
            
            // A row boundary is an ordinal not above the row's first ordinal, e.g. ordinals
            // 1,2,3,1,2,3 give two rows; lastOrdinal is only set here, so it stays the row's first
            // ordinal.
            if (currentOrdinal <= lastOrdinal) {        //An ordinal not greater than the last row start begins a new row.
                
                lastOrdinal = currentOrdinal;
                _RECORD_DATA = new VarBinRecordData(this._COLUMN_METADATA_INFO_ARRAY.length);
                
                _RECORDS_DATA_CACHE.add(_RECORD_DATA);

            }

            //TODO for now we  have a 1:1 relation between the serv side columns and this columns list so the ordinals match and we can directly query the array.
            ColumnMetadataInfo columnInfo = this._COLUMN_METADATA_INFO_ARRAY[currentOrdinal - 1]; //This is only true while our server side columns and metadata columns match 1:1.
            if (currentOrdinal != columnInfo.getOrdinal()) {
                //Make it fatal?
                throw new RecordContainerException("Ordinal mismatch on column " + columnInfo.getName() + ". Column ordinal is " + columnInfo.getOrdinal() + ". Deserialized ordinal is " + currentOrdinal);
            }
            
            AbstractColumn _COLUMN = BytesSerializer.extractColumnData(deserializer, columnInfo);
            _RECORD_DATA.setColumnData(currentOrdinal - 1, _COLUMN);
        }
    }
        
       
}

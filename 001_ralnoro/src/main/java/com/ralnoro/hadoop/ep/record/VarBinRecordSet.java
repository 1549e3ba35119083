package com.ralnoro.hadoop.ep.record;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.datatype.AbstractColumn;
import com.ralnoro.hadoop.ep.datatype.Date;
import com.ralnoro.hadoop.ep.datatype.Time;
import com.ralnoro.hadoop.ep.datatype.Timestamp;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Calendar;

/**
 * Row-by-row reader over one cached batch; column indexes are 1-based like JDBC, and all getters
 * read the row under the current cursor.
 */
public class VarBinRecordSet {
    
    private VarBinRecordDataCache recordDataCache;
    
    public VarBinRecordSet(MetadataInfo metadataInfo) { //TODO figure out how to handle failures on constructor
        recordDataCache = new VarBinRecordDataCache(metadataInfo);
    }
    
    /*
     * isBeforeFirst
     * 
     * Delegate call to cache container
     */
    public synchronized boolean isBeforeFirst() {
       return recordDataCache.isBeforeFirst();
    }
    
    /*
     * isFirst
     * 
     * Delegate call to cache container
     */
    public synchronized boolean isFirst() {
        return recordDataCache.isFirst();
    }
    /*
     * isAfterLast
     * 
     * Delegate call to cache container
     */
    public synchronized boolean isAfterLast() {
        return recordDataCache.isAfterLast();
    }
    /*
     * add
     * 
     * Replaces the cached records with the ones deserialized from the byte array obtained from JNI
     * and moves the cursor before the first record.
     */
    public synchronized boolean add(byte[] recordBytes) throws RecordContainerException{
        
        return recordDataCache.add(recordBytes);
    }
    
    /*
     * next
     * 
     * Delegate call to cache container
     */
    public synchronized boolean next() { 
        return recordDataCache.next();
    }
    
    /**
     * Leading and trailing blanks are trimmed before the lookup; an unknown name yields -1 from
     * the cache and is reported as an error here.
     */
    public synchronized int findColumn (String columnName) throws RecordContainerException {
        int columnNumber = 0;
        if (columnName == null) {
            throw new RecordContainerException("findColumnError.txt");
        }
        columnNumber = recordDataCache.getColumnIndex(columnName.trim());
        // Rejects both a failed lookup (-1) and an ordinal of 0.
        if (columnNumber < 1) {
            throw new RecordContainerException("findColumnError.txt");
        }
        return columnNumber;
    }
    
    /**
     * Return the data for the parameter column
     * 
     * @param index - Index of column in result set
     * @return Column data
     * @throws RecordContainerException If the current record position is invalid
     */
    public AbstractColumn getColumnData(int index) throws RecordContainerException {
        return recordDataCache.getColumnData(index);
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>BigDecimal</code> .
     * 
     * @param columnIndex - Index of the column. Columns are indexed 1 to column count.
     * @return the column value; if the value is SQL <code>NULL</code> , the value returned is <code>null</code>
     * @throws RecordContainerException When the index or record position is invalid.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws RecordContainerException {
        // The index is checked before touching the cache, so a bad index is reported as such even
        // when the cursor is invalid.
        validateParameterIndex(columnIndex);
        AbstractColumn tfield = recordDataCache.getColumnData(columnIndex);
        // The getters call straight into the column object, so a missing column in a row (never
        // set during decoding) raises NullPointerException rather than returning null.
        return tfield.getBigDecimal();
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>BigDecimal</code> .
     * 
     * @param columnName - Name of the column. .
     * @return the column value; if the value is SQL <code>NULL</code> , the value returned is <code>null</code>
     * @throws RecordContainerException When data can not be converted to BigDecimal.
     */
    public BigDecimal getBigDecimal(String columnName) throws RecordContainerException {
        return getBigDecimal(findColumn(columnName));
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>InputStream</code> .
     * 
     * @param columnIndex - Index of the column. Columns are indexed 1 to column count.
     * @return the column value; if the value is SQL <code>NULL</code> , the value returned is <code>null</code>
     * @throws RecordContainerException When the index or record position is invalid.
     */
    public InputStream getBinaryStream(int columnIndex) throws RecordContainerException {
        validateParameterIndex(columnIndex);
        AbstractColumn tfield = recordDataCache.getColumnData(columnIndex);
        return tfield.getBinaryStream();
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>InputStream</code> .
     * 
     * @param columnName - Name of the column. .
     * @return the column value; if the value is SQL <code>NULL</code> , the value returned is <code>null</code>
     * @throws RecordContainerException When data can not be converted.
     */
    public InputStream getBinaryStream(String columnName) throws RecordContainerException {
        return getBinaryStream(findColumn(columnName));
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>boolean</code> .
     * 
     * @param index - Index of the column. Columns are indexed 1 to column count.
     * @return the boolean value of the column
     * @throws RecordContainerException When data can not be converted to Boolean.
     */
    public boolean getBoolean(int index) throws RecordContainerException {
        
        validateParameterIndex(index);
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        return absColumn.getBoolean();
        
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>boolean</code> .
     * 
     * @param columnName - Name of the column
     * @return the boolean value of the column
     * @throws RecordContainerException When data can not be converted to boolean.
     */
    public boolean getBoolean(String columnName) throws RecordContainerException {
        return getBoolean(findColumn(columnName));
    }
    
    // TODO is the best way to handle this?
    /**
     * getByte - retrieve a given column as a byte
     * 
     * @param index
     * @return byte
     * @throws RecordContainerException
     */
    public byte getByte(int index) throws RecordContainerException {
        
        validateParameterIndex(index);
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        
        return (absColumn.getByte());
        
    }
    
    public byte getByte(String columnName) throws RecordContainerException {
        return getByte(findColumn(columnName));
    }
    
    // TODO check if this method implementation works for all datatypes
    public byte[] getBytes(int index) throws RecordContainerException {
        
        validateParameterIndex(index);
        AbstractColumn absColumn = (recordDataCache.getColumnData(index));
        byte[] returnValue = absColumn.getBytes();
        return returnValue;
    }
    
    public byte[] getBytes(String columnName) throws RecordContainerException {
        
        return getBytes(findColumn(columnName));
    }
    
    /**
     * Long character and long binary columns are decoded with the column's Java charset; every
     * other type uses the column's own default conversion.
     */
    public Reader getCharacterStream(int columnIndex) throws RecordContainerException {
        validateParameterIndex(columnIndex);
        AbstractColumn tfield = recordDataCache.getColumnData(columnIndex);
        
        //TODO - If we move the column info the task we would only need to call the getJavaEncodingFromNativeEncoding when database generics is returned
        String columnCharSet = (recordDataCache._COLUMN_METADATA_INFO_ARRAY[columnIndex - 1]).getJavaEncodingFromNativeEncoding();
        int columnDataType = (recordDataCache._COLUMN_METADATA_INFO_ARRAY[columnIndex - 1]).getDataType();
       
        if (columnDataType == Types.LONGVARCHAR || columnDataType == Types.LONGVARBINARY) {
            return tfield.getCharacterStream(columnCharSet);
        }
       
        return tfield.getCharacterStream();
    }

    
    public Reader getCharacterStream(String columnName) throws RecordContainerException {
        return getCharacterStream(findColumn(columnName));
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>Date</code> .
     * 
     * @param index - Index of the column. Columns are indexed 1 to column count.
     * @return the Date value; if the value is SQL <code>NULL</code> , the value returned is <code>null</code>
     * @throws RecordContainerException When data can not be converted to Date.
     */
    public Date getDate(int index) throws RecordContainerException {
        
        validateParameterIndex(index);
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        
        return (Date) absColumn.getDate();
        
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>Date</code> .
     * 
     * @param index - Index of the column. Columns are indexed 1 to column count. Same as JDBC rules. cal - Calendar to
     *        prevalidate the date
     * @return the Date value; if the value is SQL <code>NULL</code> , the value returned is <code>null</code>
     * @throws RecordContainerException When data can not be converted to date.
     */
    public Date getDate(int index, Calendar cal) throws RecordContainerException {
        validateParameterIndex(index);
        
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        
        return (Date) absColumn.getDate(cal);
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>Date</code> .
     * 
     * @param columnName - Label of the column.
     * @return the Date value; if the value is SQL <code>NULL</code> , the value returned is <code>null</code>
     * @throws RecordContainerException When data can not be converted to date.
     */
    public Date getDate(String columnName) throws RecordContainerException {
        return getDate(findColumn(columnName));
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>Date</code> .
     * 
     * @param columnName - Label of the column. cal - Calendar to prevalidate the date
     * @return the Date value; if the value is SQL <code>NULL</code> , the value returned is <code>null</code>
     * @throws RecordContainerException When data can not be converted to date.
     */
    public Date getDate(String columnName, Calendar cal) throws RecordContainerException {
        return getDate(findColumn(columnName), cal);
    }
    
    /**
     * getDouble - retrieve a given column as a double.
     * 
     * @param index of column
     * @return double value of the column
     * @throws RecordContainerException when data can not be converted to double
     */
    public double getDouble(int index) throws RecordContainerException {
        validateParameterIndex(index);
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        return absColumn.getDouble();
        
    }
    
    /**
     * getDouble - retrieve a given column as a double.
     * 
     * @param columnName
     * @return double value of the column
     * @throws RecordContainerException when data can not be converted to double
     */
    public double getDouble(String columnName) throws RecordContainerException {
        return getDouble(findColumn(columnName));
    }
    
    /**
     * getFloat - retrieve a given column as a float.
     * 
     * @param index
     * @return float value of the column
     * @throws RecordContainerException when data can not be converted to float
     */
    public float getFloat(int index) throws RecordContainerException {
        
        validateParameterIndex(index);
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        return absColumn.getFloat();
        
    }
    
    /**
     * getFloat - retrieve a given column as a float.
     * 
     * @param columnName
     * @return float value of the column
     * @throws RecordContainerException when data can not be converted to float
     */
    public float getFloat(String columnName) throws RecordContainerException {
        return getFloat(findColumn(columnName));
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>int</code> .
     * 
     * @param index - Index of column
     * @return integer value of the column
     * @throws RecordContainerException If data can not be converted to int.
     */
    public int getInt(int index) throws RecordContainerException {
        validateParameterIndex(index);
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        
        return absColumn.getInt();
        
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>int</code> .
     * 
     * @param columnName - Name of column
     * @return integer value of the column
     * @throws RecordContainerException if data can not be converted to int
     */
    public int getInt(String columnName) throws RecordContainerException {
        return getInt(findColumn(columnName));
    }
    
    /**
     * Retrieves a long containing the null indicator. This is only valid if metadata listed column as nullable
     * 
     * @param index - Column offset
     * @return long value in index column
     * @throws RecordContainerException When data is broken
     */
    public long getIndicator(int index) throws RecordContainerException {
        validateParameterIndex(index);
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        
        return absColumn.getIndicator();
        
    }
    
    /**
     * Retrieves a long containing the null indicator. This is only valid if metadata listed column as nullable
     * 
     * @param columnName - Column name
     * @return long value in column name
     * @throws RecordContainerException When data is broken
     */
    public long getIndicator(String columnName) throws RecordContainerException {
        return getIndicator(findColumn(columnName));
    }
    
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>long</code> .
     * 
     * @param index offset of column, from range 1 .. Columncount
     * @return long value in index column
     * @throws RecordContainerException When data is broken or
     */
    public long getLong(int index) throws RecordContainerException {
        validateParameterIndex(index);
        
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        return absColumn.getLong();
        
    }
    
    /**
     * Retrieves the value of the designated column in the current row of this <code>RecordContainer</code> object as an
     * instance of <code>long</code> .
     * 
     * @param columnName of column
     * @return long value in column name
     * @throws RecordContainerException When data is broken or
     */
    public long getLong(String columnName) throws RecordContainerException {
        return getLong(findColumn(columnName));
    }
    
    /**
     * Retrieves the value of the designated column in the current row as an Object.
     * 
     * @param index - Offset of the column
     * @return Object corresponding to the column
     * @throws RecordContainerException - When data is broken
     */
    public Object getObject(int index) throws RecordContainerException {
        validateParameterIndex(index);
         
        return ( recordDataCache.getColumnData(index)).getObject();
    }
    
    /**
     * Retrieves the value of the designated column in the current row as an Object.
     * 
     * @param columnName - Label name of the column
     * @return Object corresponding to the column
     * @throws RecordContainerException - When data is broken
     */
    public Object getObject(String columnName) throws RecordContainerException {
        return getObject(findColumn(columnName));
    }
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of short.
     * 
     * @param columnIndex the column to be retrieved
     * 
     * @return the column value
     * 
     * @throws RecordContainerException if the index is invalid
     */
    
    public short getShort(int index) throws RecordContainerException {
        validateParameterIndex(index);
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        return absColumn.getShort();
        
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of short.
     * 
     * @param columnName the column to be retrieved
     * 
     * @return the column value
     */

    public short getShort(String columnName) throws RecordContainerException {
        return getShort(findColumn(columnName));
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of String.
     * 
     * @param columnIndex the column to be retrieved
     * 
     * @return the column value; if the value is SQL NULL, the value returned is null
     * 
     * @throws RecordContainerException if the index is invalid
     */

    public String getString(int columnIndex) throws RecordContainerException {
        validateParameterIndex(columnIndex);
        String returnValue = null;
        AbstractColumn absColumn = recordDataCache.getColumnData(columnIndex);
        // The data type is read before the null check, so the metadata lookup still runs for an
        // absent value.
        int columnDataType = (recordDataCache._COLUMN_METADATA_INFO_ARRAY[columnIndex - 1]).getDataType();

        if (absColumn == null) {
            return null;
        }
        
        if (columnDataType == Types.LONGVARCHAR || columnDataType == Types.LONGVARBINARY) {
            returnValue = absColumn.getString( (recordDataCache._COLUMN_METADATA_INFO_ARRAY[columnIndex - 1]).getJavaEncodingFromNativeEncoding());
        }
        else {
            returnValue = absColumn.getString();
        }
        return returnValue;
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of String.
     * 
     * @param columnName the column to be retrieved
     * 
     * @return the column value; if the value is SQL NULL, the value returned is null
     */

    public String getString(String columnName) throws RecordContainerException {
        return getString(findColumn(columnName));
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of Time.
     * 
     * @param index the column to be retrieved. Same as JDBC code. Starts by 1.
     * 
     * @return the column value; if the value is SQL NULL, the value returned is null
     * 
     * @exception throws a RecordContainerException on any error that occurs during this method call
     */
    
    public Time getTime(int index) throws RecordContainerException {
        validateParameterIndex(index);
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        return (Time) absColumn.getTime();
        
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of Time.
     * 
     * @param index the column to be retrieved. Same as JDBC code. Starts by 1. cal - Calendar to prevalidate the time
     * 
     * @return the column value; if the value is SQL NULL, the value returned is null
     * 
     * @exception throws a RecordContainerException on any error that occurs during this method call
     */
    public Time getTime(int index, Calendar cal) throws RecordContainerException {
        validateParameterIndex(index);
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        return (Time) absColumn.getTime(cal);
        
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of Time.
     * 
     * @param columnName the column to be retrieved
     * 
     * @return the column value; if the value is SQL NULL, the value returned is null
     * 
     * @exception throws a RecordContainerException on any error that occurs during this method call
     */
    public Time getTime(String columnName) throws RecordContainerException {
        return getTime(findColumn(columnName));
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of Time.
     * 
     * @param columnName the column to be retrieved cal - Calendar to prevalidate the time
     * 
     * @return the column value; if the value is SQL NULL, the value returned is null
     * 
     * @exception throws a RecordContainerException on any error that occurs during this method call
     */
    public Time getTime(String columnName, Calendar cal) throws RecordContainerException {
        return getTime(findColumn(columnName), cal);
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of Timestamp.
     * 
     * @param index the column to be retrieved. Same as JDBC code. Starts by 1.
     * 
     * @return the column value; if the value is SQL NULL, the value returned is null
     * 
     * @exception throws a RecordContainerException on any error that occurs during this method call
     */
    public Timestamp getTimestamp(int index) throws RecordContainerException {
        validateParameterIndex(index);
        
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        return (Timestamp) absColumn.getTimestamp();
        
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of Timestamp.
     * 
     * @param index the column to be retrieved. Same as JDBC code. Starts by 1. cal - Calendar to prevalidate the
     * timestamp
     * 
     * @return the column value; if the value is SQL NULL, the value returned is null
     * 
     * @exception throws a RecordContainerException on any error that occurs during this method call
     */
    
    public Timestamp getTimestamp(int index, Calendar cal) throws RecordContainerException {
        validateParameterIndex(index);
       
        AbstractColumn absColumn = recordDataCache.getColumnData(index);
        return (Timestamp) absColumn.getTimestamp(cal);
        
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of Timestamp.
     * 
     * @param columnName the column to be retrieved
     * 
     * @return the column value; if the value is SQL NULL, the value returned is null
     * 
     * @exception throws a RecordContainerException on any error that occurs during this method call
     */
    public Timestamp getTimestamp(String columnName) throws RecordContainerException {
        return getTimestamp(findColumn(columnName));
    }
    
    /*
     * Description: Retrieves the value of the designated column in the current row of this RecordContainer object as an
     * instance of Timestamp.
     * 
     * @param columnName the column to be retrieved
     * 
     * @return the column value; if the value is SQL NULL, the value returned is null cal - Calendar to prevalidate the
     * timestamp
     * 
     * @exception throws a RecordContainerException on any error that occurs during this method call
     */
    public Timestamp getTimestamp(String columnName, Calendar cal) throws RecordContainerException {
        return getTimestamp(findColumn(columnName), cal);
    }
    
    /**
     * Count comes from the metadata, not from the decoded rows, so it is available before any data
     * is added.
     */
    public int getColumnCount() {
        return recordDataCache.getColumnCount();
    }
   
    /*
     * This is a utility method used to validate a parameter index in methods that retrieve records of a result set.
     * Makes sure it's valid as result set ordinals start from 1 and not 0.
     * 
     * @param parameterIndex the index of a field in this record
     */
    private void validateParameterIndex(int index) throws RecordContainerException {
        if (index < 1 || index > recordDataCache.getColumnCount()) {
            throw new RecordContainerException("Generic.InvalidIndex.txt");
        }
    }
}

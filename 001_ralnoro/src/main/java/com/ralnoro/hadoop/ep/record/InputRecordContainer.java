package com.ralnoro.hadoop.ep.record;

import com.ralnoro.hadoop.ep.datatype.AbstractColumn;
import com.ralnoro.hadoop.ep.datatype.Date;
import com.ralnoro.hadoop.ep.datatype.Time;
import com.ralnoro.hadoop.ep.datatype.Timestamp;
import com.ralnoro.hadoop.ep.logging.AbstractLogger;
import com.ralnoro.hadoop.ep.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;

/**
 * Read-side facade over RecordDataCache. Column indexes start at 1, and every by-name getter
 * resolves the name through findColumn first.
 */
public class InputRecordContainer
{
	private static AbstractLogger logger = LoggerFactory.getLogger(InputRecordContainer.class);
	private RecordDataCache recordDataCache;
			
	public InputRecordContainer(Properties properties, Configuration config) throws IOException
	{
		final String method = "InputRecordContainer";
		
		if(logger.isTrace)
		{
			logger.entry(method);
		}
		
		recordDataCache = new RecordDataCache(properties, config);
		
		
		if(logger.isTrace)
		{
			logger.exit(method);
		}
	}
	
	public InputRecordContainer(Configuration config, String fileName, String metadataFileName) throws IOException
	{
		final String method = "InputRecordContainer";
		
		if(logger.isTrace)
		{
			logger.entry(method);
		}
		
		recordDataCache = new RecordDataCache(config, fileName, metadataFileName);
		
		
		if(logger.isTrace)
		{
			logger.exit(method);
		}
	}
	
	public void setPassword(String password)
	{
		// The password is not used.
	}
	
	public void setUser(String user)
	{
		recordDataCache.setUser(user);
	}
	
    public synchronized int findColumn(String columnName) throws RecordContainerException
    {
    	if(columnName == null)
    	{
    		throw new RecordContainerException("findColumnError.txt");
    	}

    	// The name is trimmed before lookup, and any result below 1 is treated as not found.
    	int columnNumber = recordDataCache.getColumnIndex(columnName.trim());
    	
    	if(columnNumber < 1)
    	{
    		throw new RecordContainerException("findColumnError.txt");
    	}
    	
    	return columnNumber;
    }
	
    public synchronized boolean isBeforeFirst() 
    {
    	return recordDataCache.isBeforeFirst();
    }
    
    public synchronized boolean isFirst() 
    {
    	return recordDataCache.isFirst();
    }
    
    public synchronized boolean isAfterLast() 
    {
    	return recordDataCache.isAfterLast();
    }
    
    public synchronized boolean next() throws RecordContainerException 
    {
    	return recordDataCache.next();
    }
    
    public synchronized void close() throws RecordContainerException 
    {
    	recordDataCache.close();
    }
    
    public synchronized long getKey()
    {
    	return recordDataCache.getKey();
    }
    
    public long getElapsedTime()
    {
    	// Divides by 1,000,000 to turn the cache's value into milliseconds, assuming that value is
    	// in nanoseconds.
    	return recordDataCache.getElapsedTime() / 1000000L;
    }
    
    public AbstractColumn getColumnData(int index) throws RecordContainerException
    {
    	return recordDataCache.getColumnData(index);
    }
    
	/**
	 * Retrieves the value of the selected column as a BigDecimal.
	 *   
	 * @param columnIndex the index of the selected column, starting at 1  
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted to a BigDecimal
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws RecordContainerException
	{
		validateParameterIndex(columnIndex);
		AbstractColumn tfield = recordDataCache.getColumnData(columnIndex);
		return tfield.getBigDecimal();
	}
	
	/**
	 * Retrieves the value of the selected column as a BigDecimal.
	 *   
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted to a BigDecimal
	 */
	public BigDecimal getBigDecimal(String columnName) throws RecordContainerException
	{
		return getBigDecimal(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a stream of uninterpreted bytes.
	 *
	 * @param columnIndex the index of the selected column, starting at 1 
	 * @return an InputStream that contains the value of the column
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted
	 */
	public InputStream getBinaryStream(int columnIndex) throws RecordContainerException
	{
		validateParameterIndex(columnIndex);
		AbstractColumn tfield = recordDataCache.getColumnData(columnIndex);
		return tfield.getBinaryStream();
	}
	
	/**
	 * Retrieves the value of the selected column as a stream of uninterpreted bytes.
	 *
	 * @param columnName the column name by which the value should be retrieved
	 * @return an InputStream that contains the value of the column
	 * @throws RecordContainerException if the column is not found or the value cannot be converted
	 */
	public InputStream getBinaryStream(String columnName) throws RecordContainerException
	{   
		return getBinaryStream(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a boolean.
	 * 
	 * @param index the index of the selected column, starting at 1 
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted
	 */
	public boolean getBoolean(int index) throws RecordContainerException
	{
		validateParameterIndex(index);
		AbstractColumn absColumn = recordDataCache.getColumnData(index);				 	        	   
		return absColumn.getBoolean();
	}

	/**
	 * Retrieves the value of the selected column as a boolean.
	 * 
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted
	 */
	public boolean getBoolean(String columnName) throws RecordContainerException
	{   
		return getBoolean(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a byte.
	 *  
	 * @param index the index of the selected column, starting at 1
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted to a byte  
	 */
	public byte getByte(int index) throws RecordContainerException
	{
		validateParameterIndex(index);
		 AbstractColumn absColumn = recordDataCache.getColumnData(index);
	        	        
		 return absColumn.getByte();
	}
	
	/**
	 * Retrieves the value of the selected column as a byte.
	 * 
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted to a byte  
	 */
	public byte getByte(String columnName) throws RecordContainerException
	{   
		return getByte(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a byte array.
 	 * 
	 * @param index the index of the selected column, starting at 1  
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted
	 */
	public byte[] getBytes(int index) throws RecordContainerException
	{
		validateParameterIndex(index);
		AbstractColumn absColumn = recordDataCache.getColumnData(index);
		byte[] returnValue = absColumn.getBytes();

		return returnValue;
	}
	
	/**
	 * Retrieves the value of the selected column as a byte array.
 	 * 
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted
	 */
	public byte[] getBytes(String columnName) throws RecordContainerException
	{
		return getBytes(findColumn(columnName));
	}

	/**
	 * Retrieves the value of the selected column as a character stream.
	 * Values of data types -1 and -4 are decoded with the column's Java encoding.
     *   
     * @param columnIndex the index of the selected column, starting at 1  
	 * @return a Reader that contains the value of the column
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted
	 */
	public Reader getCharacterStream(int columnIndex) throws RecordContainerException
	{
		validateParameterIndex(columnIndex);
		AbstractColumn tfield = recordDataCache.getColumnData(columnIndex);
		// The metadata array starts at 0, so it is indexed with columnIndex - 1.
		String columnCharSet = recordDataCache._COLUMN_METADATA_INFO_ARRAY[columnIndex - 1].getJavaEncodingFromNativeEncoding();
		int columnDataType = recordDataCache._COLUMN_METADATA_INFO_ARRAY[columnIndex - 1].getDataType();
		
		if(columnDataType == -1 || columnDataType == -4)
		{
			return tfield.getCharacterStream(columnCharSet);
		}
		else
		{
			return tfield.getCharacterStream();
		}
	}
	
	/**
	 * Retrieves the value of the selected column as a character stream.
	 * Values of data types -1 and -4 are decoded with the column's Java encoding.
     *   
     * @param columnName the column name by which the value should be retrieved
	 * @return a Reader that contains the value of the column
	 * @throws RecordContainerException if the column is not found or the value cannot be converted
	 */
	public Reader getCharacterStream(String columnName) throws RecordContainerException
	{
		return getCharacterStream(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a Date.
	 *  
	 * @param index the index of the selected column, starting at 1  
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted to a Date
	 */
	public Date getDate(int index) throws RecordContainerException
	{
		validateParameterIndex(index);
		 AbstractColumn absColumn = recordDataCache.getColumnData(index);
	     
        	
		 return (Date) absColumn.getDate();
	}
	
	/**
	 * Retrieves the value of the selected column as a Date, using the given calendar.
	 *  
	 * @param index the index of the selected column, starting at 1
	 * @param cal the java.util.Calendar object to use in constructing the date
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted to a Date
	 */
	public Date getDate(int index, Calendar cal) throws RecordContainerException
	{
		validateParameterIndex(index);
		 AbstractColumn absColumn = recordDataCache.getColumnData(index);
	     	    
		 return (Date) absColumn.getDate(cal);	
	}
	
	/**
	 * Retrieves the value of the selected column as a Date.
	 *  
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted to a Date
	 */
	public Date getDate(String columnName) throws RecordContainerException
	{   
		return getDate(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a Date, using the given calendar.
	 *  
	 * @param columnName the name of the selected column
	 * @param cal the java.util.Calendar object to use in constructing the date
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted to a Date
	 */
	public Date getDate(String columnName, Calendar cal) throws RecordContainerException
	{   
		return getDate(findColumn(columnName), cal);
	}
	
	/**
	 * Retrieves the value of the selected column as a double.
	 * 
	 * @param index the index of the selected column, starting at 1
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted to a double
	 */
	public double getDouble(int index) throws RecordContainerException
	{
		validateParameterIndex(index);
		AbstractColumn absColumn = recordDataCache.getColumnData(index);        	        
		return absColumn.getDouble();
	}
	
	/**
	 * Retrieves the value of the selected column as a double.
	 * 
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted to a double
	 */
	public double getDouble(String columnName) throws RecordContainerException
	{   
		return getDouble(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a float.
	 * 
	 * @param index the index of the selected column, starting at 1
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted to a float
	 */
	public float getFloat(int index) throws RecordContainerException
	{
		validateParameterIndex(index);    	 
		AbstractColumn absColumn = recordDataCache.getColumnData(index);	        	        
		return absColumn.getFloat();
	}
	
	/**
	 * Retrieves the value of the selected column as a float.
	 * 
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted to a float
	 */
	public float getFloat(String columnName) throws RecordContainerException
	{   
		return getFloat(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as an int.
	 * 
	 * @param index the index of the selected column, starting at 1
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted to an int
	 */
	public int getInt(int index) throws RecordContainerException
	{
		validateParameterIndex(index);    	   	
		AbstractColumn absColumn = recordDataCache.getColumnData(index);
	    return absColumn.getInt();
	}
	
	/**
	 * Retrieves the value of the selected column as an int.
	 * 
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted to an int
	 */
	public int getInt(String columnName) throws RecordContainerException
	{   
		return getInt(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a long.
	 * 
	 * @param index the index of the selected column, starting at 1
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted to a long
	 */
	public long getLong(int index) throws RecordContainerException
	{
		validateParameterIndex(index);
		AbstractColumn absColumn = recordDataCache.getColumnData(index);	        	        
		return absColumn.getLong();
	}
	
	/**
	 * Retrieves the value of the selected column as a long.
	 * 
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted to a long
	 */
	public long getLong(String columnName) throws RecordContainerException
	{   
		return getLong(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as an Object.
	 * 
	 * @param index the index of the selected column, starting at 1
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid
	 */
	public Object getObject(int index) throws RecordContainerException
	{
		validateParameterIndex(index);
		return recordDataCache.getColumnData(index).getObject();
	}
	
	/**
	 * Retrieves the value of the selected column as an Object.
	 * 
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found
	 */
	public Object getObject(String columnName) throws RecordContainerException
	{
		return getObject(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a short.
	 * 
	 * @param index the index of the selected column, starting at 1
	 * @return the column value
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted to a short
	 */
	public short getShort(int index) throws RecordContainerException
	{
		validateParameterIndex(index);		
		AbstractColumn absColumn = recordDataCache.getColumnData(index);   
		return absColumn.getShort();
	}
	
	/**
	 * Retrieves the value of the selected column as a short.
	 * 
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value
	 * @throws RecordContainerException if the column is not found or the value cannot be converted to a short
	 */
	public short getShort(String columnName) throws RecordContainerException
	{   
		return getShort(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a String.
	 * Values of data types -1 and -4 are decoded with the column's Java encoding.
	 * 
	 * @param columnIndex the index of the selected column, starting at 1
	 * @return the column value; null if the column has no data
	 * @throws RecordContainerException if the index is invalid or the value cannot be converted to a String
	 */
	public String getString(int columnIndex) throws RecordContainerException
	{
		validateParameterIndex(columnIndex);
		String returnValue = null;
		AbstractColumn absColumn = recordDataCache.getColumnData(columnIndex);
		int columnDataType = recordDataCache._COLUMN_METADATA_INFO_ARRAY[columnIndex - 1].getDataType();
		
		// A null column returns null before any encoding lookup takes place.
		if(absColumn == null)
		{	
			return null;
		}
		else if(columnDataType == -1 || columnDataType == -4)
    	{
			String columnCharSet = recordDataCache._COLUMN_METADATA_INFO_ARRAY[columnIndex - 1].getJavaEncodingFromNativeEncoding();
	        returnValue = absColumn.getString(columnCharSet);
    	}
		else
		   {
			   returnValue = absColumn.getString();
		   }
		return returnValue;
	}
	
	/**
	 * Retrieves the value of the selected column as a String.
	 * Values of data types -1 and -4 are decoded with the column's Java encoding.
	 * 
	 * @param columnName the column name by which the value should be retrieved
	 * @return the column value; null if the column has no data
	 * @throws RecordContainerException if the column is not found or the value cannot be converted to a String
	 */
	public String getString(String columnName) throws RecordContainerException
	{   
		return getString(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a Time.
     *   
     * @param index the index of the selected column, starting at 1 
     * @return the column value
     * @throws RecordContainerException if the index is invalid or the value cannot be converted to a Time
     */
	public Time getTime(int index) throws RecordContainerException
	{
		validateParameterIndex(index);		 
		 AbstractColumn absColumn = recordDataCache.getColumnData(index);
	        	        
		 return (Time) absColumn.getTime();
	}
	
	/**
	 * Retrieves the value of the selected column as a Time, using the given calendar.
     * 
     * @param index the index of the selected column, starting at 1
	 * @param cal the java.util.Calendar object to use in constructing the time 
     * @return the column value
     * @throws RecordContainerException if the index is invalid or the value cannot be converted to a Time
     */ 
	public Time getTime(int index, Calendar cal) throws RecordContainerException
	{
		validateParameterIndex(index);     
		AbstractColumn absColumn = recordDataCache.getColumnData(index);
	    
		return (Time) absColumn.getTime(cal);
	}
	
	/**
	 * Retrieves the value of the selected column as a Time.
     *   
     * @param columnName the column name by which the value should be retrieved
     * @return the column value
     * @throws RecordContainerException if the column is not found or the value cannot be converted to a Time
     */
	public Time getTime(String columnName) throws RecordContainerException
	{   
		return getTime(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a Time, using the given calendar.
     * 
     * @param columnName the name of the selected column
	 * @param cal the java.util.Calendar object to use in constructing the time 
     * @return the column value
     * @throws RecordContainerException if the column is not found or the value cannot be converted to a Time
     */
	public Time getTime(String columnName, Calendar cal) throws RecordContainerException
	{   
		return getTime(findColumn(columnName), cal);
	}
	
	/**
	 * Retrieves the value of the selected column as a Timestamp.
     *   
     * @param index the index of the selected column, starting at 1
     * @return the column value
     * @throws RecordContainerException if the index is invalid or the value cannot be converted to a Timestamp
     */  
	public Timestamp getTimestamp(int index) throws RecordContainerException
	{
	   validateParameterIndex(index);       		    	   
	   AbstractColumn absColumn = recordDataCache.getColumnData(index); 	        	   
       return (Timestamp) absColumn.getTimestamp();
	}
	
	/**
	 * Retrieves the value of the selected column as a Timestamp, using the given calendar.
     * 
     * @param index the index of the selected column, starting at 1
	 * @param cal the java.util.Calendar object to use in constructing the timestamp 
     * @return the column value
     * @throws RecordContainerException if the value cannot be converted to a Timestamp
     */   
	public Timestamp getTimestamp(int index, Calendar cal) throws RecordContainerException
	{       
	   // This overload does not call validateParameterIndex, so any range check comes only from
	   // the cache.
	   AbstractColumn absColumn = recordDataCache.getColumnData(index);
	   return (Timestamp) absColumn.getTimestamp(cal);
	}
	
	/**
	 * Retrieves the value of the selected column as a Timestamp.
     *   
     * @param columnName the column name by which the value should be retrieved
     * @return the column value
     * @throws RecordContainerException if the column is not found or the value cannot be converted to a Timestamp
     */ 
	public Timestamp getTimestamp(String columnName) throws RecordContainerException
	{  
		return getTimestamp(findColumn(columnName));
	}
	
	/**
	 * Retrieves the value of the selected column as a Timestamp, using the given calendar.
     *   
     * @param columnName the column name by which the value should be retrieved
	 * @param cal the java.util.Calendar object to use in constructing the timestamp 
     * @return the column value
     * @throws RecordContainerException if the column is not found or the value cannot be converted to a Timestamp
     */ 
	public Timestamp getTimestamp(String columnName, Calendar cal) throws RecordContainerException
	{   
		return getTimestamp(findColumn(columnName), cal);
	}
	  
	/**
	 * Returns the number of columns.
	 * 
	 * @return the number of columns
	 */
	public int getColumnCount()
	{
		return recordDataCache.getColumnCount();
	}
	
	/**
	 * Accepts indexes from 1 to getColumnCount(), inclusive.
	 */
	private void validateParameterIndex(int index) throws RecordContainerException
	{
	     // Column indexes start at 1
		if(index < 1 || index > recordDataCache.getColumnCount())
		{
			throw new RecordContainerException("Generic.InvalidIndex.txt");
		}
	}
}

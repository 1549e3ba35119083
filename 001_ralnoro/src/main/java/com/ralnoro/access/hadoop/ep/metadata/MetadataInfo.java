package com.ralnoro.access.hadoop.ep.metadata;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * An instance of this class represents an expanded set of the information contained
 * in the SAS/ACCESS produced metadata files.
 *
 */
public class MetadataInfo implements Serializable {

	private static final long serialVersionUID = 7382801967239578337L;
	private static Logger logger = Logger.getLogger(MetadataInfo.class);
	public static final String METADATA_HDMD_KEY = "HDMD";
	
	private ColumnMetadataInfo[] columns;
	private char fieldSeperator; 
	private char textQualifier;
	
	private int recordLength = -1;  // -1 means no record length defined
	private int cei;
	private int headerLines = 0;
	
	private String bigendian;
	private String inputDir;
	private String outputDir;
	private String outputMetaDir;
	private String returnCode;
	private String mrTempDir;
	private String numTasks;
	private String managedData;
	private String keysep;
	private String keylen;
	private String recordFormat;
	private String encoding;
	private String userInputFormat;
	private String epInputFormat;
	private String epOutputFormat;
	private String recordTag;
	private String endOfLineControl;
	private String fileType = "DELIMITED";
	private String userOutputFormat;
	private String userOutputValueClass;
	private byte [] hdmdBytes;
	private String whereExpression;
	private String tableName;
	private String schemaName;
	private String databaseName;
	private String expectFile;
	private String dataHost;
	
	private Map<String, ColumnMetadataInfo> _COLUMNS_BY_NAME;
	private int keyByteLength;
	
	private synchronized void buildColumnMap( ) {
		// only do once per instance of metadata
		if ( _COLUMNS_BY_NAME != null ) {
			return;
		}
		int colOrdinal = 0;
		_COLUMNS_BY_NAME = new HashMap<String, ColumnMetadataInfo>();
		// its ordered
		for ( int i=0; i < columns.length; i++ ) {
			ColumnMetadataInfo col = columns[i];
			colOrdinal += 1;
			col.setOrdinal(colOrdinal);
			_COLUMNS_BY_NAME.put(col.getName().trim().toLowerCase(), col );
		}
	}
	
	public ColumnMetadataInfo getColumnByName( String name ) {
		buildColumnMap( );
		return _COLUMNS_BY_NAME.get(name.trim().toLowerCase());
	}
	
	public KeyDefinition[] getKeysDefinition(String keys) throws IOException
	{
	
		if (keys == null || keys.length() == 0) return null;
		
		KeyDefinition[] keysDefinition = KeyDefinition.createKeysDefinition(keys);
		
		for ( int i = 0; i < keysDefinition.length; i++ )
		{
			String keyName =  keysDefinition[i].getKeyName();
			
			ColumnMetadataInfo hdmdCol = getColumnByName( keyName );

			if ( hdmdCol == null ) 
				throw new IOException("Specified key column "+ keyName +
						" was not found in the metadata.");
			
			keyByteLength += hdmdCol.getByteLength();
			
			//Only one seperator (\01)
			
			keysDefinition[i].setHdmdColumn(hdmdCol);
		}
		
		if (keysDefinition.length > 1)
			keyByteLength += keysDefinition.length - 1; 
		
		return keysDefinition;
		
	}
	

	private ColumnMetadataInfo[] getKeyColumns(KeyDefinition[] keysDefinition) throws IOException
	{
		ColumnMetadataInfo[] hdmdColumns = null;
	
		if (keysDefinition == null || keysDefinition.length == 0) return null;
		
		hdmdColumns = new ColumnMetadataInfo[keysDefinition.length];
		
		for ( int i = 0; i < keysDefinition.length; i++ )
		{
			String keyName =  keysDefinition[i].getKeyName();
			
			hdmdColumns[i] = getColumnByName( keyName );

			if ( hdmdColumns[i] == null ) 
				throw new IOException("Specified key column "+ keyName +
						" was not found in the metadata.");
			
			keyByteLength += hdmdColumns[i].getByteLength();
			
			//Only one seperator (\01)
			
			keysDefinition[i].setHdmdColumn(hdmdColumns[i]);
		}
		
		if (hdmdColumns.length > 1)
			keyByteLength += hdmdColumns.length - 1; 
		
		return hdmdColumns;
		
	}
	
	public int getKeyByteLength()
	{
		return keyByteLength;
	}

	public byte [] getHdmdBytes() {
		return hdmdBytes;
	}

	public void setHdmdBytes(byte [] meta) {
		this.hdmdBytes = meta;
	}
	
	public ColumnMetadataInfo[] getColumns() {
		return columns;
	}

	public void setColumns(ColumnMetadataInfo[] columns) {
		this.columns = columns;
		buildColumnMap( );
	}

	public String getRecordFormat() {
		return recordFormat;
	}

	public void setRecordFormat(String recordFormat) {
		this.recordFormat = recordFormat;
	}

	public int getRecordLength() {
		return recordLength;
	}

	public int getEstimatedRecordLength() {
		
		int estimatedRecordLength = 0;
		
		if (recordLength > 0)
		{
			logger.info("Record length defined in the metadata: "+ recordLength 
					+ ". File type: " + fileType + ". Record format: " + recordFormat);
			return recordLength;
		}
		else
		{
			int byteLen = 0;
			
			for (int i=0; i< columns.length; i++ )
			{
				switch (columns[i].getDataType())
				{
				case java.sql.Types.TINYINT:
				case java.sql.Types.SMALLINT:
					byteLen += 4;
					break;
					
				case java.sql.Types.BIGINT:
				case java.sql.Types.INTEGER:
				case java.sql.Types.REAL:
				case java.sql.Types.DOUBLE:
					byteLen += 16;
					break;
					
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
					byteLen += Math.max(columns[i].getByteLength(), columns[i].getCharLength());
					break;
					
				case java.sql.Types.DATE:
					byteLen += 4;
					break;
					
				case java.sql.Types.TIME:
					byteLen += 3;
					break;
					
				case java.sql.Types.TIMESTAMP:
					byteLen += 11;
					break;
					
				default:
					break;
				}
			}
			
			estimatedRecordLength = Math.max(byteLen, recordLength);
			
			logger.info("Calculated record length: "+ estimatedRecordLength 
					+ ". File type: " + fileType + ". Record format: " + recordFormat);
		}
		
		return estimatedRecordLength;
		
	}
	
	

	public void setRecordLength(int recordLength) {
		this.recordLength = recordLength;
	}

	public char getFieldSeperatorChar() {
		return fieldSeperator;
	}
	
	/**
	 * Convert the field separator from internal (non exposed state) to external value.
	 * @return fieldSeperator -- a field separator instring format.
	 */
	public String getFieldSeperator() {
		String fieldSepString = null;
		if (fieldSeperator != '\u0000') {
			fieldSepString = Character.toString(fieldSeperator);
		}

		return fieldSepString;
	}

	/**
	 * Parse the field separator from external state and save as internal (non exposed) state.
	 * @param value
	 * @throws NumberFormatException 
	 */
	public void setFieldSeperatorCodePoint(String value) throws NumberFormatException {
		String delimiter;
		delimiter = value.toLowerCase();
		char[] delimiterArray = delimiter.toCharArray();
		
		if (delimiter.startsWith("\\u") || delimiter.startsWith("u+")) {
			delimiterArray[0] = '0';
			delimiterArray[1] = 'x';
			delimiter = new String(delimiterArray);
		}
		
		// if this doesnt work then we get a number format exception
		fieldSeperator = (char) Short.decode(delimiter).shortValue();
	}
	
	public void setFieldSeperator(String value) {
		char[] charValue = value.toCharArray();
		if ( (charValue != null) && ( charValue.length > 0) ) {
			fieldSeperator = charValue[0];	
		} else {
			fieldSeperator = '\u0000';
		}				
	}
	
	public void setFieldSeperator(char fieldSeperator) {
		this.fieldSeperator = fieldSeperator;
	}
	
	public void setFieldSeperatorControlAttr(String value) {
		char[] charValue = value.toCharArray();
		if ( (charValue != null) && ( charValue.length > 0) ) {
			fieldSeperator = (char) Character.getNumericValue(charValue[0]);
		} else {
			fieldSeperator = '\u0000';
			logger.error("An Invalid field separator control attribute has been specified in the HDMD file.");
		}				
	}

	public char getTextQualifierChar() {
		return textQualifier;
	}
	
	public String getTextQualifier() {
		String textQualString = null;
		if (textQualifier != '\u0000') {
			textQualString = Character.toString(textQualifier);
		}
		
		return textQualString;
	}
	
	public void setTextQualifier(String value) {
		char[] charValue = value.toCharArray();
		if ( (charValue != null) && ( charValue.length > 0) ) {
			textQualifier = charValue[0];	
		} else {
			textQualifier = '\u0000';
		}				
	}
		
	public void setTextQualifier(char textQualifier) {
		this.textQualifier = textQualifier;
	}
	
	public void setTextQualifierControlAttr(String value) {
		char[] charValue = value.toCharArray();
		if ( (charValue != null) && ( charValue.length > 0) ) {
			textQualifier = (char) Character.getNumericValue(charValue[0]);
		} else {
			textQualifier = '\u0000';
			logger.error("An Invalid text qualifier control attribute has been specified in the HDMD file.");
		}				
	}

	public int getCEI() {
		return cei;
	}

	public void setCEI(int cei) {
		this.cei = cei;
	}
	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String value) {
		this.encoding = value;
	}

	public int getHeaderLines() {
		return headerLines;
	}

	public void setHeaderLines(int headerLines) {
		this.headerLines = headerLines;
	}

	public String getUserInputFormat() {
		return userInputFormat;
	}

	public void setUserInputFormat(String userInputFormat) {
		this.userInputFormat = userInputFormat;
	}

	public String getUserOutputFormat() {
		return userOutputFormat;
	}

	public void setUserOutputFormat(String userOutputFormat) {
		this.userOutputFormat = userOutputFormat;
	}

	public String getRecordTag() {
		return recordTag;
	}

	public void setRecordTag(String recordTag) {
		this.recordTag = recordTag;
	}

	public String getEndOfLineControl() {
		return endOfLineControl;
	}

	public void setEndOfLineControl(String endOfLineControl) {
		this.endOfLineControl = endOfLineControl;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getUserOutputValueClass() {
		return userOutputValueClass;
	}

	public void setUserOutputValueClass(String userOutputValueClass) {
		this.userOutputValueClass = userOutputValueClass;
	}
	public String getEpOutputFormat() {
		return epOutputFormat;
	}

	public void setEpOutputFormat(String epOutputFormat) {
		this.epOutputFormat = epOutputFormat;
	}

	public String getEpInputFormat() {
		return epInputFormat;
	}

	public void setEpInputFormat(String epInputFormat) {
		this.epInputFormat = epInputFormat;
	}

	public String getBigendian() {
		return bigendian;
	}
	
	public ByteOrder getByteOrder()
	{
		if ( bigendian == null ) return  ByteOrder.LITTLE_ENDIAN;
		return ByteOrder.BIG_ENDIAN;
	}

	public void setBigendian(String bigendian) {
		this.bigendian = bigendian;
	}

	public String getInputDir() {
		return inputDir;
	}

	public void setInputDir(String inputDir) {
		this.inputDir = inputDir;
	}

	public String getOutputDir() {
		return outputDir;
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	public String getOutputMetaDir() {
		return outputMetaDir;
	}

	public void setOutputMetaDir(String outputMetaDir) {
		this.outputMetaDir = outputMetaDir;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getMrTempDir() {
		return mrTempDir;
	}

	public void setMrTempDir(String mrTempDir) {
		this.mrTempDir = mrTempDir;
	}

	public String getNumTasks() {
		return numTasks;
	}

	public void setNumTasks(String numTasks) {
		this.numTasks = numTasks;
	}

	public String getManagedData() {
		return managedData;
	}

	public void setManagedData(String managedData) {
		this.managedData = managedData;
	}

	public String getKeysep() {
		return keysep;
	}

	public void setKeysep(String keysep) {
		this.keysep = keysep;
	}

	public String getKeylen() {
		return keylen;
	}

	public void setKeylen(String keylen) {
		this.keylen = keylen;
	}

	public String getWhereExpression() {
		return whereExpression;
	}

	public void setWhereExpression(String whereExpression) {
		this.whereExpression = whereExpression;
	}
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String value) {
		this.tableName = value;
	}
	
	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String value) {
		this.schemaName = value;
	}
	
	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String value) {
		this.databaseName = value;
	}

	public String getExpectFile() {
		return expectFile;
	}

	public void setExpectFile(String expectFile) {
		this.expectFile = expectFile;
	}

	public String getDataHost() {
		return dataHost;
	}

	public void setDataHost(String expectDataHost) {
		this.dataHost = expectDataHost;
	}
	
	
}

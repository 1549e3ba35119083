package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperUtil;
import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.hdmd.schema.ObjectFactory;
import com.ralnoro.hadoop.ep.security.SecurityUtil;
import com.ralnoro.hadoop.ep.superreader.SupportedRecordsServiceFileFormat;
import com.ralnoro.hadoop.ep.superreader.in.HiveLllapInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.RecordServiceInputFormat;
import com.ralnoro.spark.ep.SparkUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.activation.UnsupportedDataTypeException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.serde2.OpenCSVSerde;
import org.apache.hadoop.hive.serde2.avro.AvroSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.lazybinary.LazyBinarySerDe;
import org.apache.hadoop.hive.serde2.typeinfo.BaseCharTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.log4j.Logger;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class MetadataHelper {

	private static final Logger logger = Logger.getLogger(MetadataHelper.class);
	private static HiveMetaStoreClient hiveMetaStoreClient = null; 
	
	/**
	 * The client is a single shared static. The configuration is used only on the first call, and
	 * later calls return the existing connection whatever config is passed.
	 */
	public static synchronized HiveMetaStoreClient getHiveMetaStoreClient(Configuration config) {
		if (hiveMetaStoreClient == null) {
			HiveConf hiveConf = new HiveConf(config, MetadataHelper.class);
			hiveMetaStoreClient = getHiveMetaStoreClient(hiveConf);
		}
		return hiveMetaStoreClient;
	}	
	
	/**
	 * Creates HiveMetaStoreClient API object using custom interface for Hive 2.x or HIVE 3.x API
	 * @param hiveConf - Hive connection information
	 * @return Instance of hiveMetaStoreClient
	 */
	public static synchronized HiveMetaStoreClient getHiveMetaStoreClient(HiveConf hiveConf) {
		if (hiveMetaStoreClient == null) {
			// perform reflection
			try {
				// The presence of a HiveConf constructor is how the two client APIs are told
				// apart. NoSuchMethodException selects the Configuration-based path below.
				Constructor<HiveMetaStoreClient> constr = HiveMetaStoreClient.class.getConstructor(HiveConf.class);				
				logger.info("Detected Hive 2.x HiveMetaStoreClient API in JAR file: " + SparkUtils.getJARPathForClass(HiveMetaStoreClient.class));				
				// The capability check is switched off on the HiveConf before the client is built
				// from it.
				hiveConf.setBoolean("hive.metastore.client.capability.check",false);
				hiveMetaStoreClient = constr.newInstance(hiveConf);
			}
			catch (NoSuchMethodException e) {
				// No HiveConf constructor. Assume this is Hive 3.x series
				try {
					// Present Hive 3 with a plain Configuration object built from the HiveConf
					hiveMetaStoreClient = new HiveMetaStoreClient(new Configuration(hiveConf));
					logger.info("Detected Hive 3.x HiveMetaStoreClient API in JAR file: " + SparkUtils.getJARPathForClass(HiveMetaStoreClient.class));					
				}
				catch (MetaException me) {
					logger.error(me.getMessage(), me);
					throw new RuntimeException(me);
				}
			}
			catch (Exception e) {
				logger.error(e.getMessage(),e);
				throw new RuntimeException(e);
			}		
			logger.info("Connection with Hive MetaStore has been established.");
		}
		else {
			logger.info("Re-using Hive MetaStore connection.");
		}
		return hiveMetaStoreClient;
	}
	
	/**
	 * Close Hive Metastore client connection
	 */
	public static synchronized void closeHiveMetaStoreClient() {
		if (hiveMetaStoreClient != null) {
			// The field is reset after closing so that the next get call opens a new connection.
			hiveMetaStoreClient.close();
			hiveMetaStoreClient = null;
			logger.info("Connection with Hive MetaStore has been closed.");
		}
	}
	
	/**
	 * Creates a HDMD structure from a Spark SQL schema.
	 * @param structType
	 * @param dbMaxText - length used for string and binary columns
	 * @return Hdmd based on supplied structure
	 * @throws IOException
	 */
	public static Hdmd createHdmdFromSparkSchema(StructType structType, int dbMaxText) throws IOException  {
		Hdmd localHdmd =  createBasicHdmd();		
		try {
			StructField[] fields = structType.fields();
			Hdmd.Columns columns = localHdmd.getColumns();			
			for (int i=0;i<fields.length;i++) {
				StructField field = fields[i];				
				Hdmd.Columns.Column column = new Hdmd.Columns.Column();
				columns.getColumn().add(column);
				column.setName(field.name());
				if (field.dataType().sameType(DataTypes.StringType)) {
					column.setCharlength(dbMaxText);					
					// Four bytes are reserved per character. For example, dbMaxText 1024 gives a
					// byte length of 4096.
					column.setBytelength(dbMaxText*4); // VARCHAR map to codepoint * 4
					column.setType("VARCHAR");
					column.setCType("char");					
				}
				else if (field.dataType().sameType(DataTypes.BinaryType)) {
					column.setBytelength(dbMaxText);					
					column.setType("BINARY");
					column.setCType("binary");
				}				
				else if (field.dataType().sameType(DataTypes.BooleanType)) {
					// BOOLEAN has no HDMD mapping and fails the whole schema.
					throw new IOException("Invalid or unsupported data type: " + field.dataType().typeName() + " on ordinal " + i + ".");					
				}
				else if (field.dataType().sameType(DataTypes.DateType)) {
					column.setType("DATE");					
					column.setCharlength(22);
					column.setCType("double");
				}
				else if (field.dataType().sameType(DataTypes.TimestampType)) {
					column.setType("TIMESTAMP");					
					column.setCharlength(22);
					column.setCType("double");
				}				
				else if (field.dataType().sameType(DataTypes.DoubleType)) {
					column.setBytelength(8);
					column.setType("DOUBLE");
					column.setCType("double");					
				}
				else if (field.dataType().sameType(DataTypes.FloatType)) {
					// FLOAT is widened to an 8-byte DOUBLE.
					column.setBytelength(8);
					column.setType("DOUBLE");					
					column.setCType("double");
									
				} else if (field.dataType().sameType(DataTypes.ByteType)) {
					column.setType("TINYINT");					
					column.setCType("int8");
					column.setBytelength(1);					
				} 
				else if (field.dataType().sameType(DataTypes.IntegerType)) {
					column.setType("INT");					
					column.setCType("int32");
					column.setBytelength(4);							
				}  
				else if (field.dataType().sameType(DataTypes.LongType)) {
					column.setType("BIGINT");					
					column.setCType("int64");
					column.setBytelength(8);										
				} 
				else if (field.dataType().sameType(DataTypes.ShortType)) {
					column.setType("SMALLINT");					
					column.setCType("int16");
					column.setBytelength(2);										
				}
				else if (field.dataType() instanceof DecimalType) {
					column.setType("DECIMAL");
					column.setBytelength(16);
					column.setCType("numeric");					
				}				
				else {
					// Spark SQL has NULL types.
					if (field.dataType().sameType(DataTypes.NullType)) {
						throw new IOException("Invalid or unsupported data type: " + field.dataType().typeName());						
					}
					else {
						throw new IOException("Invalid or unsupported data type: " + field.dataType().typeName());
					}
				}
			}

		} catch (Exception ex) {
			// Every failure, including the IOExceptions thrown above, is wrapped once more, so the
			// message sits in the cause.
			throw new IOException(ex);
		}
		return localHdmd;
	}


	/**
	 * Generates SELECT statement using HDMD information in a Hive metastore.  The select list will generate : column_name AS alias
	 * The alias will be derived from HDMD template file.
	 * @param config
	 * @param tableHdmd - Hdmd for source table
	 * @param templateMetadataFileName - Template metadata file name with renamed column names
	 * @param traceLevel - logs the template HDMD when 10 or higher
	 * @return StringBuffer containing SELECT statement.
	 */
	public static StringBuffer generateSelectedColumnsUsingTemplateHdmd(Configuration config, Hdmd tableHdmd, String templateMetadataFileName, int traceLevel) throws IOException {
		StringBuffer sqlTxt = new StringBuffer("SELECT ");
		boolean hasDroppedColumns = false;

		Hdmd templateHdmd = UtilityFunctions.readMetadataFromFile(config,templateMetadataFileName);
		
        if (traceLevel>=10) {
	        byte[] bytes = HdmdFactory.createXml(templateHdmd);
	        logger.info("Template Input HDMD:\n" + new String(bytes));	     
        }
		
		List<Hdmd.Columns.Column> templColumns = templateHdmd.getColumns().getColumn();
		List<Hdmd.Columns.Column> tableColumns = tableHdmd.getColumns().getColumn();
		int numOfColumns = tableColumns.size();
		
		// Iterate over columns in table's metadata and check if it exists in template metadata
		for (int i=0;i< numOfColumns;i++) {
			Hdmd.Columns.Column templCol = templColumns.get(i);
			Hdmd.Columns.Column tableCol = tableColumns.get(i);
			
			// Columns are paired by list position, and their ordinals must agree. The template
			// list must hold at least as many columns as the table list, or get(i) fails.
			if (tableCol.getOrdinal().intValue() != templCol.getOrdinal().intValue()) {
				throw new IOException("Table ordinal " + tableCol.getOrdinal() + " does not match template ordinal " + templCol.getOrdinal());
			}
			
			// Skip dropped columns, and propagate to table HDMD
			if (templCol.isDropped()==false) {			

				String templColName = templCol.getName();
				String tableColName = tableCol.getName();
				
				// For columns not dropped, check if informat or format has changed and propagate.
				if (templCol.getInformat() != null && templCol.getInformat().length()>0) {
					tableCol.setInformat(templCol.getInformat());
				}
				if (templCol.getFormat() != null && templCol.getFormat().length()>0) {
					tableCol.setFormat(templCol.getFormat());
				}
				if (templCol.getTag() != null && templCol.getTag().length()>0) {
					tableCol.setTag(templCol.getTag());
				}
				if (templCol.getBytelength()>0) {
					tableCol.setBytelength(templCol.getBytelength());
				}
								
				// Names that differ only in case are selected without an alias, and the table
				// column keeps its own name.
				if (templColName.equalsIgnoreCase(tableColName)) {
					sqlTxt.append(quoteIdentifier(tableColName)).append(" ");
				}
				else {
					sqlTxt.append(quoteIdentifier(tableColName)).append(" AS ").append(quoteIdentifier(templColName)).append(" ");
					tableCol.setName(templColName);
				}
								
				// A comma is added only if some later template column is not dropped. For a,
				// b(dropped), c this produces "`a` , `c` " with no trailing comma.
				boolean hasNonDropped=false;
				for (int j=i+1;j<numOfColumns;j++) {
					Hdmd.Columns.Column colx = templColumns.get(j);					
					if (colx.isDropped()==false) {
						hasNonDropped = true;
						break;
					}
				}				
				// If a selected column follows, append a comma to the select list
				if (hasNonDropped==true) {					
					sqlTxt.append(", ");				
				}
			}
			else {
				// Mark a dropped column as "dropped" in the table's metadata. Further processing
				// will drop all columns marked "dropped" from the HDMD.
				tableCol.setDropped(true);
				hasDroppedColumns = true;
			}
		}
		
		// Drop columns marked as "dropped" so the HDMD columns match the selected columns.
		if (hasDroppedColumns) {
			// Removal waits until after the loop so that indexes stay aligned with the template
			// list during the pass.
			Iterator<Hdmd.Columns.Column> itCol = tableColumns.iterator();
			while(itCol.hasNext()) {
				Hdmd.Columns.Column col = itCol.next();
				if (col.isDropped()) {
					itCol.remove();
				}
			}
		}

		return sqlTxt;
	}
	
	/**
	 * Creates a HDMD structure from a Hive table.
	 * Retrieves the partition columns as well.
	 * Applies the SELECTED COLUMN list from the configuration.
	 * @param config
	 * @param schemaName
	 * @param tableName
	 * @return Hdmd
	 * @throws IOException
	 */
	public static Hdmd createHdmdFromHiveMetaStore(Configuration config, String schemaName, String tableName, int dbMaxText) throws IOException  {
		return createHdmdFromHiveMetaStore(config, schemaName, tableName, dbMaxText, true);
	}

	/**
	 * Creates a HDMD structure from a Hive table.
	 * Retrieves the partition columns as well.
	 * If applySelectList is set to true, it will retrieve the select list from the configuration and apply it to the HDMD.
	 * @param config
	 * @param schemaName
	 * @param tableName
	 * @return Hdmd
	 * @throws IOException
	 */
	public static Hdmd createHdmdFromHiveMetaStore(Configuration config, String schemaName, String tableName, int dbMaxText, boolean applySelectList) throws IOException  {
		boolean isAnyColumnDropped = false;

		try {
			HiveMetaStoreClient metaStoreClient = getHiveMetaStoreClient(config);
		    Table table = metaStoreClient.getTable(schemaName,tableName);

	        StorageDescriptor storageDesc = table.getSd();  
	        SerDeInfo serDeInfo = storageDesc.getSerdeInfo();
	        String serDeLibrary = storageDesc.getSerdeInfo().getSerializationLib();
	        
	        boolean isOpenCSV = serDeLibrary!=null && serDeLibrary.equals(OpenCSVSerde.class.getName());
	        boolean isAvro = serDeLibrary!=null && serDeLibrary.equals(AvroSerDe.class.getName());
	        
	        Map<String,String> tableParameters = table.getParameters();
	        
	        ObjectFactory factory = new ObjectFactory();
		    Hdmd hdmd = factory.createHdmd();
		      
		    String tableLocation = storageDesc.getLocation();
		    if (tableLocation != null) {
			      URI locURI = (new Path(tableLocation)).toUri();
			      
			      // Extract just the path without the scheme
			      if (locURI.getScheme() != null && (locURI.getScheme().equalsIgnoreCase("hdfs") || locURI.getScheme().equalsIgnoreCase("maprfs"))) {
				        tableLocation = locURI.getPath();
			      }
			      hdmd.setInputDir(tableLocation);
		    }

		    hdmd.setTableName(tableName);
		    hdmd.setDatabaseName(schemaName);
		    hdmd.setSchemaName(schemaName);

		    Hdmd.Fieldsep hdmdFieldSeparator = factory.createHdmdFieldsep();
		    Map<String,String> serDeParms = serDeInfo.getParameters();
		    String fieldDelimiter = serDeParms.get("field.delim");
		    // The delimiter can still be null here for non-OpenCSV tables with neither property
		    // set, and null is passed to the field separator as is.
		    if (fieldDelimiter==null) {
		    	// Only check for OpenCSV separatorChar if the regular delimiter string is not found.
		    	fieldDelimiter = serDeParms.get("separatorChar");
		    	if (fieldDelimiter==null) {		    		
			    	// No field separator defined. Default to a comma for the OpenCSV SerDe.
		    		if (isOpenCSV) {
		    			fieldDelimiter = ",";
		    		}
		    	}
		    }
		    hdmdFieldSeparator.setFieldSeperatorCodePoint(fieldDelimiter);
		    hdmd.setFieldsep(hdmdFieldSeparator);
		    
		    String textQualifier = serDeParms.get("quoteChar");
		    if (textQualifier==null && isOpenCSV) {
		    	textQualifier = "\"";
		    }
		    if (textQualifier!=null) {
			    Hdmd.Textqual hdmdTextQualifier = factory.createHdmdTextqual();
			    hdmdTextQualifier.setTextQualifierCodePoint(textQualifier);
			    hdmd.setTextqual(hdmdTextQualifier);		    	
		    }
		    
		    String skipHeaderLines = tableParameters.get("skip.header.line.count");
		    if (skipHeaderLines!=null) {
			    // A non-numeric header count throws NumberFormatException, which the catch below
			    // wraps in an IOException.
			    hdmd.setHeaderLines(new Integer(skipHeaderLines));
		    }
		    
		    String ceiValue = tableParameters.get("cei");
		    String encodingValue = tableParameters.get(MetadataConfigParms.INPUT_META_ENCODING.getXmlTag());
		    Hdmd.Encoding encoding = factory.createHdmdEncoding();
		    if (ceiValue != null || encodingValue != null) {
			    if (ceiValue != null) {
			        encoding.setCei((new Integer(ceiValue)).intValue());
			    }
			    if (encodingValue != null) {
			      	encoding.setValue(encodingValue);
			    }
		    }
		    else {
		    	// No encoding in the table properties. Default to the SAS session encoding.
		    	int sessionEncoding = config.getInt(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), 20);
		    	encoding.setCei(sessionEncoding);
		    }
		    hdmd.setEncoding(encoding);     
		      	      
		    // Only the exact type string "MANAGED_TABLE" marks the data as managed.
		    hdmd.setManagedData(table.getTableType().equals("MANAGED_TABLE"));
		    
		    List<FieldSchema> allTableColumns = getAllColumnsInTable(table);
		      
		      
		    if (applySelectList) {
		    	// Grab the selected column list and filter out non-selected columns.
			    List<Hdmd.Columns.Column> selectColumnList = UtilityFunctions.getSelectColumnList(config);
			    if (selectColumnList!=null) {
			    	// Any difference in count is treated as dropped columns. This later rules out
			    	// the direct OpenCSV reader path in setInputFormat.
			    	if (selectColumnList.size() != allTableColumns.size()) {
			    		isAnyColumnDropped = true;
			    	}
			    	allTableColumns = (List<FieldSchema>) UtilityFunctions.getSelectFieldSchema(selectColumnList, allTableColumns);
			    }
		    }
		    
			Hdmd.Columns columns = createHdmdColumns(allTableColumns, tableParameters, dbMaxText, isAvro);								
			hdmd.setColumns(columns);			
		    	
			setInputFormat(config, hdmd, table, isAnyColumnDropped);
			
			return hdmd;
		} catch (NoSuchObjectException e) {
			throw new IOException("Table " + tableName + " was not found in database " + schemaName,e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);			
			throw new IOException(e);
		}					
	}

	/**
	 * Creates a Spark DataSet schema from a HDMD structure.
	 * @param hdmd
	 * @return StructType object
	 * @throws IOException
	 */
	public static StructType createSparkSchemaFromHdmd(Hdmd hdmd) throws IOException  {

		List<StructField> fields = new ArrayList<StructField>();
		List<Hdmd.Columns.Column> hdmdColumns = hdmd.getColumns().getColumn();
		for( Iterator<Hdmd.Columns.Column> itColumns = hdmdColumns.iterator(); itColumns.hasNext(); ) {
			Hdmd.Columns.Column column = itColumns.next();
			String columnName = column.getName();
			String hdmdDataType = column.getType();

		    StructField field = createStructureField(hdmdDataType,columnName);			
			fields.add(field);
		}
		return DataTypes.createStructType(fields);
	}

	/**
	 * Creates a Spark DataSet schema from a HDMD structure from the metadata update structure.
	 * @param metadataInfo
	 * @return StructType object
	 * @throws IOException
	 */
	public static StructType createSparkSchemaFromHdmd(MetadataInfo metadataInfo) throws IOException  {
		List<StructField> fields = new ArrayList<StructField>();
		
		ColumnMetadataInfo[] hdmdColumns = metadataInfo.getColumns();
		for (int indx=0; indx<hdmdColumns.length; indx++) {
			String columnName = hdmdColumns[indx].getName();
			String hdmdDataType = hdmdColumns[indx].getType();

		    StructField field = createStructureField(hdmdDataType,columnName);			
			fields.add(field);
		}
		
		return DataTypes.createStructType(fields);
	}
	
	/**
	 * Retrieve the input format class of a Hive table's storage.
	 * @param config - Hadoop configuration information
	 * @param schemaName - Schema name
	 * @param tableName - Table name
	 * @return Input format class name of the table storage.
	 * @throws IOException
	 */
	public static String getTableStorageFileInputFormat(Configuration config, String schemaName, String tableName) throws IOException {
		
		try {
			HiveMetaStoreClient metaStoreClient = getHiveMetaStoreClient(config);				
		    Table table = metaStoreClient.getTable(schemaName,tableName);
	        StorageDescriptor storageDesc = table.getSd();
		    String inputFormatClass = storageDesc.getInputFormat();
		    return inputFormatClass;		   
		} catch (NoSuchObjectException e) {
			throw new IOException("Table " + tableName + " was not found in database " + schemaName + ".",e);
		} catch (Exception e) {
			throw new IOException(e);
		}			
	}

	
	/**
	 * Checks if a table exists or not in Hive metastore
	 * @param config
	 * @param schemaName
	 * @param tableName
	 * @return true if the table exists
	 * @throws IOException
	 */
	public static boolean doesTableExist(Configuration config, String schemaName, String tableName) throws IOException {
		try {
			HiveMetaStoreClient metaStoreClient = getHiveMetaStoreClient(config);
			return metaStoreClient.tableExists(schemaName, tableName);
		} catch (Exception e) {
			throw new IOException(e);
		}			
	}
	
	/**
	 * Will check if a table exists and DROP it from a Hive Metastore
	 * @param config
	 * @param schemaName
	 * @param tableName
	 * @return true if the table was dropped, false if it was not found
	 */
	public static boolean dropTableHCat(Configuration config, String schemaName, String tableName) throws IOException {
		try {
			HiveMetaStoreClient metaStoreClient = getHiveMetaStoreClient(config);
		    Table table = metaStoreClient.getTable(schemaName, tableName);
		    String tableType = table.getTableType(); 
		    // Both flags are true, so the data is deleted along with the table, and a table
		    // vanishing between the two calls is not an error.
		    metaStoreClient.dropTable(schemaName, tableName, true, true);
		    logger.info("Table (" + tableType + ") " + schemaName + "." + tableName + " has been deleted.");
		  	return true;
		} catch (NoSuchObjectException e) {
			return false;
		} catch (Exception e) {
			throw new IOException(e);
		}				
	}
	
	/**
	 * Removes partitioned columns from the HDMD structure
	 * @param hdmd
	 * @param outTableOptions
	 */
	public static void removePartitionedColumnsFromHDMD(Hdmd hdmd, String outTableOptions) {
		List<String> set = getPartitionedColumnsFromOutputTableOptions(outTableOptions);
		if (set !=null && set.size()>0) {
			List<Hdmd.Columns.Column> hdmdColumns = hdmd.getColumns().getColumn();
			for (int i = 0; i < hdmdColumns.size(); i++) {
				Hdmd.Columns.Column column = hdmdColumns.get(i);
				String name = column.getName().toLowerCase();
				if (set.contains(name)) {
					// The index is stepped back after a removal so that the element shifted into
					// slot i is still checked. Names are lower-cased because the parsed list is
					// lower case.
					hdmdColumns.remove(i--);
				}
			}
		}
	}
	
	/**
	 * Extracts partition columns from outputTableOptions table properties string.
	 * @param outTableOptions
	 * @return List of Strings containing the partition columns names, or null if not partitioned.
	 */
	public static List<String> getPartitionedColumnsFromOutputTableOptions(String outTableOptions) {
        if (outTableOptions == null) {
            return null;
        }

        String options = outTableOptions.trim().toLowerCase();
        /** Mask everything between the first pair of single quotes in order to ignore
        * partitionedBy( inside quoted text, e.g.: include 'partitionedBy(name FLOAT)'
        */
        int pos = options.indexOf("'");
        // Only the first pair of single quotes is masked. Every character after the opening quote
        // is overwritten with a space until the next quote is reached, so text like
        // 'partitionedBy(x)' inside a quoted option cannot be taken for the real clause.
        if (pos != -1) {
            char[] chars = new char[options.length()];
            options.getChars(0, chars.length, chars, 0);
            while (true) {
                pos++;
                if (chars[pos] == '\'') {
                    break;
                }
                chars[pos] = ' ';
            }
            options = new String(chars);
        }
        // at this stage all characters between the single quotes are masked with a space character

        // "partitioned" could appear multiple times in the outputTableOptions, so search each occurrence
        // until one is followed by "by (".
		pos = 0;
        while(true) {
            // search for partitioned
            pos = options.indexOf("partitioned", pos);
            if (pos == -1) {
                return null;
            }

            // search for "by" following "partitioned" occurrence
            int pos2 = options.indexOf("by", pos + "partitioned".length());
            if (pos2 == -1) {
                return null;
            }

            // search for "(" following "by"
            int pos3 = options.indexOf('(', pos2 + "by".length());
            if (pos3 == -1) {
                return null;
            }
            String p = options.substring(pos, pos3 + 1);

            //remove all spaces from the current string
            p = p.replaceAll(" ", "");
            // Spaces are removed first, so "partitioned  by (" and "partitionedby(" both match.
            // Other whitespace such as tabs is not removed, so those spellings fall through to the
            // next occurrence.
            if (p.equalsIgnoreCase("partitionedby(")) {

                // This counts nesting depth starting after the opening parenthesis, so a nested
                // "(...)" inside the column list does not end the scan early. If no matching ')'
                // exists, the scan stops at the end of the string.
                int match = 1;
                pos3++;
                pos2 = pos3;
                if (pos2 >= options.length()) {
                    return null;
                }

                // find the matching closing parenthesis
                do {
                    pos2++;
                    if (pos2 == options.length()) {
                        break;
                    }

                    char outChar = options.charAt(pos2);
                    if (outChar == '(') {
                        match++;
                    }

                    if (outChar == ')') {
                        match--;
                    }
                } while (match != 0);

                // only consider the text inside the PARTITIONED BY parentheses
                String partitionColumns = options.substring(pos3, pos2);
                return extractColumnsFromColString(partitionColumns);
            } else {
                // continue searching after this "partitioned" occurrence
                pos += "partitioned".length();
            }
        }
	}


    public static String getOutputTableFileFormatFromOutputTableOptions(String outputTableOptions) {
        if (outputTableOptions == null) {
            return null;
        }

        // make sure multiple spaces between words do not affect our query. The query of interest is:
        // stored as [...]
        // someSpaces + stored + someSpaces + as + someSpaces + filetype(parquet etc) + someSpaces
        String options = outputTableOptions.toLowerCase().replaceAll("\\s+", " ");
        int pos = options.indexOf("stored as ");
        if (pos == -1) {
            return null;
        }
        // The "as" found here is the one inside "stored as ", and +3 skips "as ". For "stored as
        // parquet tblproperties" the whitespace is collapsed and "parquet" is returned.
        pos = options.indexOf("as", pos);
        // The format is lower case because the options were lower-cased above.
        String format = options.substring(pos + 3);

        pos = format.indexOf(" ");
        if (pos != -1) {
            format = format.substring(0, pos);
        }
        return format;
    }


	public static String getPartitionedTableOutputFileFormat(String outTableOptions) throws IOException {
        if (outTableOptions == null) {
            return null;
        }

        String format = getOutputTableFileFormatFromOutputTableOptions(outTableOptions);

        if (format == null) {
            return null;
        }

        // The format comparison ignores case, and the format is returned in lower case.
        if (format.equalsIgnoreCase("ORC") || format.equalsIgnoreCase("PARQUET")) {
            return format;
        }
        throw new IOException("Unsupported output partitioned table file format:" + format.toUpperCase() + ". Output table file format must be either ORC or PARQUET.");

    }


    public static String getHWCTableOutputFileFormat(String outTableOptions) throws IOException {

        if (outTableOptions == null) {
            return null;
        }

        String format = getOutputTableFileFormatFromOutputTableOptions(outTableOptions);

        if (format == null) {
            return null;
        }

        if (format.equalsIgnoreCase("ORC")) {
            return format;
        }

        //otherwise it means the condition is not fulfilled
        throw new IOException("Unsupported output table format: " + format.toUpperCase() + ". Output table file format must be ORC.");

    }

    public static String replaceStoredAsClauseInOutputTableOptionsToORC(String outputTableOptions) {
        if (outputTableOptions == null) {
            return null;
        }

        // make sure multiple spaces between words do not affect our query. The query of interest is:
        // stored as [...]
        // someSpaces + stored + someSpaces + as + someSpaces + filetype(parquet etc) + someSpaces
        String options = outputTableOptions.toLowerCase().replaceAll("\\s+", " ");
        int pos = options.indexOf("stored as ");
        if (pos == -1) {
            return outputTableOptions;
        }
        pos = options.indexOf("as", pos);
        String format = options.substring(pos + 3);

        pos = format.indexOf(" ");
        if (pos != -1) {
            format = format.substring(0, pos);
        }

        if (!format.equals("orc")) {
            // Only the stored-as clause of the original text is replaced, and the rest keeps its
            // case and spacing. "STORED AS PARQUET" becomes " stored as orc ".
            return outputTableOptions.replaceFirst("(?i)stored\\s+as\\s+" + Pattern.quote(format), " stored as orc ");
        } else {
            // The original string is returned unchanged when it is already ORC or has no stored-as
            // clause.
            return outputTableOptions;
        }
    }


	public static String getPartitionColumnsAsStringSeparatedByComma(List<String> partitionedColumns) {
        if (partitionedColumns == null) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();
        for (Iterator<String> it = partitionedColumns.iterator(); it.hasNext(); ) {
            String partColumn = it.next();
            // Each name is wrapped in double quotes. For [a, b] the result is "a","b".
            buffer.append("\"").append(partColumn).append("\"");
            if (it.hasNext()) {
                buffer.append(",");
            }
        }
        return buffer.toString();
    }

	
	/**
	 * Constructs CREATE TABLE Statement using HDMD information. The table is external if a location is given.
	 * @param hdmd
	 * @param schemaName
	 * @param tableName
	 * @param tableOptions
	 * @param location
	 * @return StringBuffer containing SQL statement
	 */
	public static StringBuffer constructCreateTableSQLStatement(Hdmd hdmd, String schemaName, String tableName, String tableOptions, String location) throws IOException {

		boolean isExternal = location != null && location.length()>0;

		// Create a new Hive table using the source table's columns
		StringBuffer sqlTxt = new StringBuffer();
		Vector<String> tableProperties = new Vector<String>();
		 
		// Both schema and table names are backtick-quoted so that embedded backticks are doubled.
		String fullTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
		sqlTxt.append("CREATE ").append(isExternal ? "EXTERNAL " : "").append("TABLE ").append(fullTableName);
		 
		appendColumnsDefinitionToCreateTableStatement(hdmd,sqlTxt,tableProperties);
		 
		// Append user-defined table options if defined.
		if (tableOptions!=null && tableOptions.length()>0) {
			sqlTxt.append(tableOptions);
		}
		
		// Specify external location of input file
		if (isExternal) {
			// The location is escaped for a single-quoted literal. For example, o'k becomes o\'k.
			sqlTxt.append(" LOCATION '").append(escapeStringLiteral(location)).append("' ");
		}
				 			
		 // Columns too long for Hive are stored as STRING and their actual format is
		 // propagated as a table property.
		if(tableProperties.size()>0) {
			sqlTxt.append(" TBLPROPERTIES (");
			for( Iterator<String> itProp = tableProperties.iterator(); itProp.hasNext(); ) {
				String property = itProp.next();
				sqlTxt.append(property);
				if (itProp.hasNext()) {
					sqlTxt.append(",");
				}
			} 					
			sqlTxt.append(")");
		}
		
		return sqlTxt;
	}
	
	private static void appendColumnsDefinitionToCreateTableStatement(Hdmd hdmd, StringBuffer sqlTxt, Vector<String> tableProperties) throws IOException {
		
		List<Hdmd.Columns.Column> columnList =  hdmd.getColumns().getColumn();
		sqlTxt.append(" (");
		for (Iterator<Hdmd.Columns.Column> it = columnList.iterator(); it.hasNext(); ) {
			Hdmd.Columns.Column column =  it.next();
			String colType = column.getType();
			sqlTxt.append(quoteIdentifier(column.getName())).append(" ");		
					
		    Integer charLen = column.getCharlength();
		    // The length used is the char length, or the byte length if the char length is missing
		    // or 0, or else 0.
		    if (charLen == null || charLen == 0)
		    {
		      charLen = column.getBytelength();
		      if (charLen == null) {
		        charLen = 0;
		      }
		    }
		    if (colType.equalsIgnoreCase("TINYINT")) {
		    	sqlTxt.append("TINYINT");
		    }
		    else if (colType.equalsIgnoreCase("SMALLINT")) {
	    	sqlTxt.append("SMALLINT");
		    }
		    else if (colType.equalsIgnoreCase("INT")) {
		    	sqlTxt.append("INT");
		    }		    
		    else if (colType.equalsIgnoreCase("BIGINT")) {
		    	sqlTxt.append("BIGINT");
		    }		    
		    else if (colType.equalsIgnoreCase("CHAR")) {
		    	// CHAR longer than 65535 becomes STRING, with its length kept in a SASFMT table
		    	// property. 256 to 65535 becomes VARCHAR(n). Up to 255 stays CHAR(n). For example,
		    	// 300 gives VARCHAR(300).
		    	if (charLen>65535) {
		    		logger.info("CHAR Column " + column.getName()  + " will be created as STRING, since its length is " + column.getCharlength() + ".");
		    		sqlTxt.append("STRING");
		    		tableProperties.add("'SASFMT:" + escapeStringLiteral(column.getName()) + "'='CHAR(" + charLen + ")'");
		    	}
		    	else {
		    		if (charLen>255) {
		    			sqlTxt.append("VARCHAR");
		    			logger.info("CHAR Column " + column.getName()  + " will be created as VARCHAR, since its length is " + column.getCharlength() + ".");
		    		}
		    		else {
		    			sqlTxt.append("CHAR");
		    		}
		    		sqlTxt.append("(");
		    		sqlTxt.append(charLen.intValue());
		    		sqlTxt.append(")");
		    	}
		    }
		    else if (colType.equalsIgnoreCase("VARCHAR")) {
		    	// If varchar is too long, convert this to a string and store format in the table property
		    	if (charLen>65535) {
		    		logger.info("VARCHAR Column " + column.getName() + " will be created as STRING, since its length is " + column.getCharlength() + ".");
		    		sqlTxt.append("STRING");
		    		// The format is recorded as CHAR(column_stated_length)
		    		tableProperties.add("'SASFMT:" + escapeStringLiteral(column.getName()) + "'='CHAR(" + charLen + ")'");
		    	}
		    	else {
			    	sqlTxt.append("VARCHAR");		    	
			    	sqlTxt.append("(");
			    	sqlTxt.append(charLen.intValue());
			    	sqlTxt.append(")");
		    	}
		    }
		    else if (colType.equalsIgnoreCase("FLOAT") || 
		    		 colType.equalsIgnoreCase("REAL") 
					) {
		    	sqlTxt.append("FLOAT");
		    }
		    else if (colType.equalsIgnoreCase("DOUBLE")) {
		    	sqlTxt.append("DOUBLE");
		    }
		    else if (colType.equalsIgnoreCase("DECIMAL") || 
		    		 colType.equalsIgnoreCase("NUMERIC")) {
		    	sqlTxt.append("DECIMAL");
		    } else if (colType.equalsIgnoreCase("TIMESTAMP")) {
		    	sqlTxt.append("TIMESTAMP");
		    } else if (colType.equalsIgnoreCase("DATE")) {
		    	sqlTxt.append("DATE");
		    } 
		    else if (colType.equalsIgnoreCase("TIME")) {
		    	// TIME has no Hive type, so it is stored as VARCHAR(20). Its SAS time format goes
		    	// into a table property.
		    	sqlTxt.append("VARCHAR").append("(20)");
		    	String name = escapeStringLiteral(column.getName());
			    tableProperties.add("'SASFMT:" + name + "'" + "=" + "'" + getTimeFormat(column.getScale()) + "'");
		    }	    
		    else if (colType.equalsIgnoreCase("BINARY")) {
		    	sqlTxt.append("BINARY");
		    }		    
		    else {
		    	throw new IOException("Unable to translate HDMD data type " + colType + " into Hive data type.");
		    }
			if (it.hasNext()) {
				sqlTxt.append(",");
			}
		}
		sqlTxt.append(") ");
		
	}

	/**
	 * Alters a target Hive Table so that its STRING columns take the CHAR(m) or VARCHAR(m) type defined in HDMD,
	 * where m is the character length defined in HDMD. CHAR columns longer than 255 are changed to VARCHAR.
	 * @param config
	 * @param hdmdColumns 
	 * @param schemaName
	 * @param tableName
	 * @throws IOException
	 */
	public static void alterTableChangeStringColumnDataType(Configuration config, List<Hdmd.Columns.Column> hdmdColumns, String schemaName, String tableName) throws IOException {
		
		boolean isNeedAlterTable = false;
		int indx = 0;
		for  (Iterator<Hdmd.Columns.Column> columnIt = hdmdColumns.iterator(); columnIt.hasNext(); ) {
			Hdmd.Columns.Column column =  columnIt.next();
			
			String colType = column.getType();
			if (colType.equalsIgnoreCase("CHAR")) {
				isNeedAlterTable = true;				
				// This changes the type in the caller's list. CHAR longer than 255 becomes VARCHAR
				// before the new type string is built below, so the column gets, for example,
				// "varchar(300)".
				if (column.getCharlength().intValue()>255) {
					logger.info("CHAR Column " + column.getName() + " will be stored as VARCHAR, since its length is " + column.getCharlength() + ".");
					column.setType("VARCHAR");
				}
			}
			else if (colType.equalsIgnoreCase("VARCHAR")) {
				isNeedAlterTable = true;
			}
		}
		
		// Exit immediately if there are no CHAR or VARCHAR data types in the HDMD.
		if (!isNeedAlterTable) {
			logger.info("No CHAR or VARCHAR columns found in HDMD schema. Skipping alter table.");
			return;
		}

		logger.info("Table will be altered in order to reflect the data types defined in HDMD.");		
		try {
			
			HiveMetaStoreClient metaStoreClient = getHiveMetaStoreClient(config);
		    Table table = metaStoreClient.getTable(schemaName,tableName);

		    // Change non-partition STRING columns to the HDMD type and length
			Iterator<FieldSchema> columns = table.getSd().getColsIterator();
		    while(columns.hasNext()) {
		    	FieldSchema column = columns.next();
		    	if (column.getType().equalsIgnoreCase("string") && !exceedsVarcharLimit(hdmdColumns.get(indx))) {
		    		// indx advances for every storage column, string or not. It therefore maps
		    		// table columns to HDMD columns by position, and hdmdColumns must list the
		    		// non-partition columns in the same order as the table.
		    		Hdmd.Columns.Column hdmdCol = hdmdColumns.get(indx);
		    		String hdmdColType = hdmdCol.getType().toLowerCase();
		    		// The new type is built as the lower-cased HDMD type plus the char length. For
		    		// example, CHAR with length 10 becomes "char(10)".
		    		String newDataType = hdmdColType + "(" + hdmdCol.getCharlength() + ")";
		    		column.setType(newDataType);
		    	}
		    	indx++;
		    }
		    
		    // Process partition columns
		    if (table.getPartitionKeysSize()>0) {
			    Iterator<FieldSchema> partitionColumns = table.getPartitionKeysIterator();
			    int last = hdmdColumns.size()-1;
			    while(partitionColumns.hasNext()) {
			    	FieldSchema partCol = partitionColumns.next();
			    	if (partCol.getType().equalsIgnoreCase("string")) {
			    		String partColName = partCol.getName();
			    		// The search runs backward from the last HDMD column because partition
			    		// columns are placed after the data columns.
			    		for (int i=last; i>=0; i--) {
			    			Hdmd.Columns.Column hdmdCol = hdmdColumns.get(i);
			    			if (hdmdCol.getName().equalsIgnoreCase(partColName) && !exceedsVarcharLimit(hdmdCol)) {
					    		String hdmdColType = hdmdCol.getType().toLowerCase();
					    		String newDataType = hdmdColType + "(" + hdmdCol.getCharlength() + ")";
					    		partCol.setType(newDataType);
					    		break;
			    			}
			    		}
			    	}
			    }		    	
		    }
		    
		    // Alter table metadata to pickup changes in data type
		    metaStoreClient.alter_table(schemaName,tableName,table);
		    
		} 
		catch (Exception e) {
			throw new IOException(e);
		}					
	}
	
	/**
	 * Dump structureType to log for diagnostic purposes
	 * @param structType
	 * @param title
	 */
	public static void dumpStructType(StructType structType, String title) {		
		StructField[] fields = structType.fields();		
		logger.info("Structure type for [" + title + "] Number of fields [" + fields.length + "]");
		for (int i=0;i < fields.length;i++) {
			StructField field = fields[i];				
			logger.info("  Ordinal " + (i+1) + " Name=[" + field.name() + "] Type=[" + field.dataType().typeName() + "]");
		}				
		logger.info("==============================================");
	}
	

	/**
	 * Checks query options for renamed column names and applies new name to HDMD column definition.
	 * @param taskContext
	 * @param outputMetadata
	 * @throws IOException
	 */
	public static void renameOutputColumns(TaskContext taskContext, MetadataInfo outputMetadata) throws IOException {
		Map<String, String> _RENAMED_COLUMNS = taskContext.getRenamedColumns();
		if (_RENAMED_COLUMNS != null && _RENAMED_COLUMNS.size() > 0) {
			ColumnMetadataInfo[] hdmdColumns = outputMetadata.getColumns();
			for (int i=0; i<hdmdColumns.length; i++) {
				String name = hdmdColumns[i].getName();
				// The lookup is exact and case-sensitive on the current column name.
				String newName = _RENAMED_COLUMNS.get(name);
				if (newName != null) {
					logger.info("HDMD column " + name + " has been renamed to " + newName + ".");
					hdmdColumns[i].setName(newName);
				}
			}
		}
	}	
	

	/**
	 * Checks query options for renamed column names and applies new name to HDMD column definition.
	 * @param taskContext
	 * @param outputMetadata
	 * @throws IOException
	 */
	public static void renameOutputColumns(TaskContext taskContext, Hdmd outputMetadata) throws IOException {
		Map<String, String> _RENAMED_COLUMNS = taskContext.getRenamedColumns();
		if (_RENAMED_COLUMNS != null && _RENAMED_COLUMNS.size() > 0) {			
			Iterator<Hdmd.Columns.Column> itCol = (outputMetadata.getColumns().getColumn()).iterator();			
			while(itCol.hasNext()) {
				Hdmd.Columns.Column column = itCol.next();				
				String name = column.getName();
				String newName = _RENAMED_COLUMNS.get(name);
				if (newName != null) {
					logger.info("HDMD column " + name + " has been renamed to " + newName + ".");
					column.setName(newName);
				}
			}
		}
	}
		
	/**
	 * Check a Hive table and returns if it is defined for transactional updates.
	 * @param config
	 * @param schemaName
	 * @param tableName
	 * @return true if table is transactional and supports UPDATES and DELETES, otherwise false
	 * @throws IOException
	 */
	public static boolean isTransactional(Configuration config, String schemaName, String tableName) throws IOException {
		HiveMetaStoreClient metaStoreClient = getHiveMetaStoreClient(config);
		try {
			Table table = metaStoreClient.getTable(schemaName, tableName);
			return isTransactional(table);
		} catch (NoSuchObjectException e) {
			throw new IOException("Table " + tableName + " was not found in database " + schemaName);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new IOException(e);
		}					
	}	
		
	/**
	 * Checks if a Hive table is defined as Transactional for updates/deletes
	 * @param table Hive metadata object for a table
	 * @return true if table is transactional, otherwise false.
	 */
	private static boolean isTransactional(Table table) {
		Map<String,String> tableParameters = table.getParameters();
		String transactionalProp = tableParameters.get("transactional");
		// Only the value "true" in any case marks the table as transactional.
		return (transactionalProp != null && transactionalProp.equalsIgnoreCase("true"));
	}
	
	/**
	 * Returns the SAS time format.  If the scale is equal or less than 0, then we use the TIME(8.0) format,
	 * otherwise we use TIME(9+ScaleValue.ScaleValue). For example, TIME(11.2) is used if the ScaleValue is 2.
	 * @param scale - Defined scale value in Hive metadata
	 * @return SAS formatt TIME(x.y) where Y=scale value and X=9+Y
	 */
	private static String quoteIdentifier(String name) {
		// Backticks inside a name are doubled. For example, a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

	private static String escapeStringLiteral(String value) {
		// Backslashes are escaped first so that the backslash added before a quote is not doubled.
		// For example, a\'b becomes a\\\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static boolean exceedsVarcharLimit(Hdmd.Columns.Column hdmdCol) {
		// Columns longer than 65535 were created as STRING and keep that type.
		Integer len = hdmdCol.getCharlength();
		return len != null && len.intValue() > 65535;
	}

	private static String getTimeFormat(Integer scale) {
		String format;
		if (scale <= 0) {
			format = "TIME(8.0)";
		} else {
			// For scale 2 this gives TIME(11.2), and for 0 or less it gives TIME(8.0).
			format = "TIME(" + (9 + scale) + "." + scale + ")";
		}  
		return format;
	}

	/**
	 * Analyzes a comma-separated list of column names used for a PARTITIONED BY table subclause. Column names can be either simple names or
	 * quoted names. Quoted names can contain comma characters and will replace all embedded backticks by a single backtick.
	 * 
	 * @param partitionColumnsString - comma-separated list of column names.
	 * @return - lower case column name list.
	 */
	private static List<String> extractColumnsFromColString(String partitionColumnsString) {
		// note the string provided as argument does not contain the enclosing parentheses
		List<String> set = new ArrayList<String>();
		int len = partitionColumnsString.length();
		for (int i = 0; i < len; i++) {
			if (Character.isWhitespace(partitionColumnsString.charAt(i))) {
				// Nothing to do
				continue;
			}
			if (partitionColumnsString.charAt(i) == '`') {
				// i moves to just past the closing backtick. The loop below then skips to the
				// comma, and the for step moves past it.
				i += extractBackTickColumn(partitionColumnsString.substring(i), set);
			} else {
				// In case column name is simple, verify till the nearest space
				String substr = partitionColumnsString.substring(i);
				// A simple name ends at the first space and is stored in lower case.
				String columnName = substr.trim().split(" ")[0].toLowerCase();
				set.add(columnName);
			}
			// Search for the comma delimiter
			while (i < len && partitionColumnsString.charAt(i) != ',') {
				i++;
			}
		}

		return set;
	}

	/***
	 * Extracts a column name from sub string which is enclosed by backticks. Hive supports columns with spaces, dashes and underscores in their names.
	 * Such columns must be enclosed with a pair of backticks when partitioning is required. So table creation will have `part-me by`.
	 * 
	 * This method returns the index where the column name extraction has ended inside the parameter sub string. This index is analyzed by the extractColumnsFromColString
	 * method to decide how many characters should be skipped when the search of the next field in the columns list starts.
	 * 
	 * @param sub
	 *            - string starting with back tick
	 * @param set
	 *            - collection that needs to hold the column name
	 * @return length of portion that was analyzed and column name was extracted from it
	 */
	private static int extractBackTickColumn(String sub, List<String> set) {
		/**
		 * Special handling when partitioned column is between two backticks
		 */
		for (int i = 1; i < sub.length(); i++) {
			if (sub.charAt(i) == '`') {
				// A doubled backtick is part of the name, not its end. For example, `a``b` yields
				// a`b.
				if (i + 1 < sub.length() && sub.charAt(i + 1) == '`') {
					// Escaped backtick `` -> ` (single backtick). Skip ahead to the the next character
					i++;
				} else {
					// Terminating backtick, process the escaped column name and toss the column name into the output list
					// escaped = Column name that may contain escaped backticks
					String escaped = sub.substring(1, i).toLowerCase();
					// Save the column name by replacing escaped backticks sequences with a single backtick
					set.add(escaped.replaceAll("``", "`"));
					// Return the number of characters processed
					return i + 1;
				}
			}
		}

		// Bad SQL statement - no terminating backtick was found
		logger.error("Ending backtick not found on partitioned by columns: " + sub);
		// Without a closing backtick the rest of the string is consumed and no name is added.
		return sub.length();
	}

	
	/**
	 * Create HDMD columns from table field schema values
	 * @param allTableColumns - all the columns in the table
	 * @param tableParameters - table parameters that include SASFMT definitions.
	 * @param dbMaxText - Maximum size for string columns defined in HDMD schema
	 * @param isAvro - maps TINYINT and SMALLINT columns to INT for Avro tables
	 * @return HDMD columns
	 * @throws IOException
	 */
	private static Hdmd.Columns createHdmdColumns(List<FieldSchema> allTableColumns, Map<String, String> tableParameters, int dbMaxText, boolean isAvro) throws IOException {
	      // A dbMaxText of 0 means use 1024 as the string length.
	      if (dbMaxText == 0) {
	          dbMaxText = 1024;
	        }
	      
	      Hdmd.Columns columns = new Hdmd.Columns();
	      List<Hdmd.Columns.Column> columnsList = columns.getColumn();		      
	    
	      for (Iterator<FieldSchema> it = allTableColumns.iterator(); it.hasNext(); ) {
	    	  FieldSchema fieldSchema = it.next();	    	  
		      Hdmd.Columns.Column column = new Hdmd.Columns.Column();		      	  
		      columnsList.add(column);
		      String columnName = fieldSchema.getName();
		      column.setName(columnName);
		      // The cast assumes primitive types only. Complex Hive types such as arrays or maps
		      // fail here.
		      PrimitiveTypeInfo typeInfo = (PrimitiveTypeInfo) TypeInfoUtils.getTypeInfoFromTypeString(fieldSchema.getType());		    	    
		    	        
		      switch (typeInfo.getPrimitiveCategory())
		      {
		        case BYTE: 
				  // For Avro tables, TINYINT and SMALLINT are widened to 4-byte INT.
				  if (isAvro) {
					column.setType("INT");
				    column.setCType("int32");
				    column.setBytelength(4);		        		  
				  }
				  else {
					column.setType("TINYINT");
				    column.setCType("int8");
				    column.setBytelength(1);		        		  
				  }
				  break;
		        case SHORT: 
		          if (isAvro) {
		        	column.setType("INT");
				    column.setCType("int32");
				    column.setBytelength(4);		        		          
		          }
		          else {
		            column.setType("SMALLINT");
		            column.setCType("int16");
			        column.setBytelength(2);		        	  
		          }
		          break;
		        case INT:
		          column.setType("INT");
		          column.setCType("int32");
		          column.setBytelength(4);
		          break;
		        case LONG: 
		          column.setType("BIGINT");
		          column.setCType("int64");
		          column.setBytelength(8);
		          break;
		        case FLOAT: 
		        case DOUBLE: 	          
		          column.setType("DOUBLE");
		          column.setBytelength(8);
		          column.setCType("double");
		          break;
		        case DECIMAL: 
		          column.setType("DECIMAL");
		          column.setBytelength(16);
		          column.setCType("numeric");
		          break;
		        case STRING: 
		          HCatWrapperUtil.setSTRINGColumnLengthAndType(column,tableParameters, dbMaxText);		          
		          break;
		        case CHAR: 
		          column.setType("CHAR");
		          int length = ((BaseCharTypeInfo)typeInfo).getLength();
		          setColumnLength(tableParameters, column, length);
		          break;
		        case VARCHAR: 
		          column.setType("VARCHAR");
		          length = ((BaseCharTypeInfo)typeInfo).getLength();
		          setColumnLength(tableParameters, column, length);
		          break;
		        case DATE:
		          column.setType("DATE");
		          column.setCharlength(22);
		          column.setCType("double");
		          break;
		        case TIMESTAMP: 
		          column.setType("TIMESTAMP");
		          column.setCharlength(22);		          	
		          column.setCType("double");		        		          
		          break;		        
		        case BINARY:
		        case BOOLEAN: 
		        case UNKNOWN: 
		        case VOID: 		        
		          throw new IOException("Invalid or unsupported data type: " + typeInfo.getPrimitiveCategory().name() + " on column " + columnName + ".");	        
		        // Categories not listed leave the column with only its name set.
		        default: 
		          break;
		      }
	      }
	      return columns;
	}

	
	/**
	 * Create HDMD columns from table field schema values
	 * @param selectColumnList - list of columns being selected
	 * @param allTableColumns - all the columns in the table
	 * @param tableParameters - table parameters that include SASFMT definitions.
	 * @param dbMaxText - Maximum size for string columns defined in HDMD schema
	 * @return HDMD columns
	 * @throws IOException
	 */
	private static Hdmd.Columns createHdmdColumnsWithRenames(List<Hdmd.Columns.Column> selectColumnList, List<FieldSchema> allTableColumns, Map<String, String> tableParameters, int dbMaxText) throws IOException {
	      if (dbMaxText == 0) {
	          dbMaxText = 1024;
	        }
	      
	      Hdmd.Columns columns = new Hdmd.Columns();
	      List<Hdmd.Columns.Column> columnsList = columns.getColumn();		      
	    
	      // Grab list of requested columns
	      for (int colIdx = 0; colIdx < allTableColumns.size(); colIdx++) {
	    	  FieldSchema fieldSchema = allTableColumns.get(colIdx);
		      Hdmd.Columns.Column column = new Hdmd.Columns.Column();		      	  
		      columnsList.add(column);

		      // Apply the requested new column name to the HDMD schema metadata.  Changes to a column name using the AS clause can be verified by
		      // checking the column names in the "selectedColumnList"
		      String columnName;
		      if (selectColumnList != null) {
			      // The select list is read by position, so it must have at least as many entries
			      // as allTableColumns, in the same order.
			      Hdmd.Columns.Column selectColumn = selectColumnList.get(colIdx);
			      columnName = selectColumn.getName();
			      Integer byteLength = selectColumn.getBytelength();
			      // A byte length from the select list is kept unless a numeric case below
			      // overwrites it.
			      if (byteLength != null && byteLength.intValue()!=0) {
			    	  column.setBytelength(byteLength);
			      }
		      }
		      else {
		    	  columnName = fieldSchema.getName();
		      }
		      column.setName(columnName);
		      
		      PrimitiveTypeInfo typeInfo = (PrimitiveTypeInfo) TypeInfoUtils.getTypeInfoFromTypeString(fieldSchema.getType());		    	    
		    	        
		      switch (typeInfo.getPrimitiveCategory())
		      {
		        case BYTE: 
		          column.setType("TINYINT");
		          column.setCType("int8");
		          column.setBytelength(1);		        		  
		          break;
		          
		        case SHORT: 
		          column.setType("SMALLINT");
		          column.setCType("int16");
		          column.setBytelength(2);		        		          		        	
		          break;
		          
		        case INT:
		          column.setType("INT");
		          column.setCType("int32");
		          column.setBytelength(4);
		          break;
		          
		        case LONG: 
		          column.setType("BIGINT");
		          column.setCType("int64");
		          column.setBytelength(8);
		          break;
		          
		        case FLOAT: 
		        case DOUBLE: 	          
		          column.setType("DOUBLE");
		          column.setBytelength(8);
		          column.setCType("double");
		          break;
		          
		        case DECIMAL: 
		          column.setType("DECIMAL");
		          column.setBytelength(16);
		          column.setCType("numeric");
		          break;
		          
		        case STRING: 
		          HCatWrapperUtil.setSTRINGColumnLengthAndType(column,tableParameters, dbMaxText);		          
		          break;
		          
		        case CHAR: 
		          column.setType("CHAR");
		          int length = ((BaseCharTypeInfo)typeInfo).getLength();
		          setColumnLength(tableParameters, column, length);
		          break;
		          
		        case VARCHAR: 
		          column.setType("VARCHAR");
		          length =((BaseCharTypeInfo)typeInfo).getLength();          
		          setColumnLength(tableParameters, column, length);		          
		          break;
		          
		        case DATE:
		          column.setType("DATE");
		          column.setCharlength(22);
		          column.setCType("double");
		          break;
		          
		        case TIMESTAMP: 
		          column.setType("TIMESTAMP");
		          column.setCharlength(22);		          	
		          column.setCType("double");
		          break;
		          
		        case BINARY: 
		        case BOOLEAN: 
		        case UNKNOWN: 
		        case VOID: 		        
		          throw new IOException("Invalid or unsupported data type: " + typeInfo.getPrimitiveCategory().name() + " on column " + columnName + ".");	        
		        default: 
		          break;
		      }
	      }
	      return columns;
	}
  
	  /**
	   * Creates a StructureField in Spark row dataset
	   * @param hdmdDataType
	   * @param columnName
	   * @return StructureField
	   * @throws UnsupportedDataTypeException
	   */      
	  private static StructField createStructureField(String hdmdDataType, String columnName) throws UnsupportedDataTypeException {
          
		    StructField field;
		    if( hdmdDataType.equalsIgnoreCase("TINYINT") ) {
		    	field = DataTypes.createStructField(columnName, DataTypes.ByteType, true);
		    } else if( hdmdDataType.equalsIgnoreCase("SMALLINT")) { 
				field = DataTypes.createStructField(columnName, DataTypes.ShortType, true);
			} else if( hdmdDataType.equalsIgnoreCase("INT") ) { 
			field = DataTypes.createStructField(columnName, DataTypes.IntegerType, true);
			} else if( hdmdDataType.equalsIgnoreCase("BIGINT") ) { 
				field = DataTypes.createStructField(columnName, DataTypes.LongType, true);
			} else if( hdmdDataType.equalsIgnoreCase("FLOAT") || hdmdDataType.equalsIgnoreCase("REAL")) { 
				field = DataTypes.createStructField(columnName, DataTypes.FloatType, true);
			} else if( hdmdDataType.equalsIgnoreCase("DOUBLE") ) { 
				field = DataTypes.createStructField(columnName, DataTypes.DoubleType, true);
			} else if( hdmdDataType.equalsIgnoreCase("VARCHAR") || 
					   hdmdDataType.equalsIgnoreCase("CHAR") ||
					   hdmdDataType.equalsIgnoreCase("TIME") ) {								
				// TIME is exposed as a string, matching its VARCHAR(20) storage.
				field = DataTypes.createStructField(columnName, DataTypes.StringType, true);
			} else if( hdmdDataType.equalsIgnoreCase("DECIMAL") ||
					   hdmdDataType.equalsIgnoreCase("NUMERIC") ) { 
				// DECIMAL and NUMERIC are read into Spark as double, not as DecimalType.
				field = DataTypes.createStructField(columnName, DataTypes.DoubleType, true);
			} else if( hdmdDataType.equalsIgnoreCase("TIMESTAMP") ) { 
				field = DataTypes.createStructField(columnName, DataTypes.TimestampType, true);
			} else if( hdmdDataType.equalsIgnoreCase("DATE") ) { 
				field = DataTypes.createStructField(columnName, DataTypes.DateType, true);
			} else {
				throw new UnsupportedDataTypeException("Failed to convert HDMD data type " + hdmdDataType + " into Spark Dataset Row data type. Column: " + columnName + ".");
			}	    
					
		    return field;
	  }
	  
	  private static List<FieldSchema> getAllColumnsInTable(Table table) {
	      if (table.getPartitionKeysSize() > 0) {
	          // Partition keys are appended after the storage columns.
	          // alterTableChangeStringColumnDataType and its backward name search depend on this
	          // order, so the HDMD columns must follow the same layout.
	          List<FieldSchema> allAuxColumns = new ArrayList<FieldSchema>(table.getPartitionKeysSize() + table.getSd().getColsSize());	          
	          allAuxColumns.addAll(table.getSd().getCols());
	          allAuxColumns.addAll(table.getPartitionKeys());
	          return allAuxColumns;
	        }        
	        return table.getSd().getCols();		
	  }		  
		
	  /**
	   * Creates a basic HDMD structure with defaults already set
	   * @return Hdmd
	   */
	  private static Hdmd createBasicHdmd() {
		    ObjectFactory factory = new ObjectFactory();	      
		    Hdmd localHdmd = factory.createHdmd();
		    localHdmd.setFileType(FileType.CUSTOM);
		    localHdmd.setRecfm(RecordFormat.NATIVE);
		    
		    // Default encoding CEI
		    Hdmd.Encoding encoding = factory.createHdmdEncoding();
		    encoding.setCei(20);
		    localHdmd.setEncoding(encoding);
		    localHdmd.setManagedData(false);
		    Hdmd.Columns columns = new Hdmd.Columns();
		    localHdmd.setColumns(columns);
		    return localHdmd;	      
	  }
	  
	  /**
	   * Sets column length and type for CHAR and VARCHAR columns
	   * @param tblProps
	   * @param column
	   * @param defaultLength
	   */
	  private static void setColumnLength(Map<String,String> tblProps, Hdmd.Columns.Column column, int defaultLength) {
	          HCatWrapperUtil.setCHARColumnLengthAndType(column, tblProps, defaultLength);
	          // Byte length is four bytes per character.
	          String dataType = column.getType();
	          // The helper may have changed the type, so the byte length of four per character is
	          // set only when the result is still CHAR or VARCHAR.
	          if ("VARCHAR".equalsIgnoreCase(dataType) || "CHAR".equalsIgnoreCase(dataType)) {
		          int charLength = column.getCharlength();	          
		          column.setBytelength(charLength*4);
	          }
	  }
	  

	  /**
	   * Sets the file type, record format and input format class of the HDMD for the Hive table
	   * @param config - Hadoop configuration
	   * @param hdmd - Input HDMD
	   * @param table - Hive meta data
	   * @param isAnyColumnDropped - true if not all table columns are selected
	   */
	  private static void setInputFormat(Configuration config, Hdmd hdmd, Table table, boolean isAnyColumnDropped) {
		  
		  	boolean isHiveLLAP = UtilityFunctions.isHiveLLAP(config);		  
		    StorageDescriptor storageDesc = table.getSd();        	        
	        String inputFormatClass = storageDesc.getInputFormat();	        
	        String serDeLibrary = storageDesc.getSerdeInfo().getSerializationLib();	        
			boolean isPartitioned = table.getPartitionKeysSize()>0;
			boolean isOpenCSVSerDe = serDeLibrary!=null && serDeLibrary.equals(OpenCSVSerde.class.getName());

			// The checks run in order of precedence: RecordService, then LLAP or the Hive
			// Warehouse Connector, then direct CSV, then the HCatalog wrapper.
			if (SecurityUtil.isSentryRecordServiceInstalled() &&
	                SupportedRecordsServiceFileFormat.isSupportedFileFormat(inputFormatClass)) {		    	
				hdmd.setFileType(FileType.CUSTOM);     
				hdmd.setRecfm(RecordFormat.NATIVE);				 
				hdmd.setUserInputFormat(RecordServiceInputFormat.class.getName());
				hdmd.setUseReaderFramework(true);				
		    }
		    else if (isHiveLLAP || UtilityFunctions.useHiveWarehouseConnector()) {
				hdmd.setFileType(FileType.CUSTOM);     
				hdmd.setRecfm(RecordFormat.NATIVE);
				hdmd.setUserInputFormat(HiveLllapInputFormat.class.getName());
		    }
			else if (isOpenCSVSerDe && !isPartitioned && !isAnyColumnDropped) {
				// Use the reader API for CSV files without any partitions or columns dropped.
				hdmd.setFileType(FileType.DELIMITED);
				hdmd.setRecfm(RecordFormat.DELIMITED);
				hdmd.setUseReaderFramework(true);
			}
		    else {
			    hdmd.setFileType(FileType.CUSTOM);     
			    hdmd.setRecfm(RecordFormat.NATIVE);				 
				hdmd.setUserInputFormat(HCatWrapperInputFormat.class.getName());	
		    }		    		    
	  }	  
	  /**
	   * Assign a file format based on the file format class specified in the HMS table.  Unpartitioned
	   * text and sequence files are read directly; everything else defaults to the HCatalog wrapper
	   * input format.
	   * @param hdmd - Hdmd object
	   * @param table - Hive metadata
	   * @throws IOException
	   */
	  private static void setInputFormatForMapReduce(Hdmd hdmd, Table table) throws IOException {
		    StorageDescriptor storageDesc = table.getSd();        	        
	        SerDeInfo serDeInfo = storageDesc.getSerdeInfo();
	        String inputFormatClass = storageDesc.getInputFormat();	        
	        String serDeLibrary = serDeInfo.getSerializationLib();	        
			boolean isPartitioned = table.getPartitionKeysSize()>0;
	        boolean isOpenCSVSerDe = serDeLibrary!=null && serDeLibrary.equals(OpenCSVSerde.class.getName());
			boolean isLazyTextSerDe = serDeLibrary!=null && (serDeLibrary.equals(LazySimpleSerDe.class.getName()) || isOpenCSVSerDe) ;
			boolean isLazyBinarySerDe = serDeLibrary!=null && serDeLibrary.equals(LazyBinarySerDe.class.getName());

			
	        // A table counts as text only when it uses TextInputFormat with a lazy text SerDe,
	        // where OpenCSV counts as lazy text.
	        boolean isTextFile = isLazyTextSerDe && inputFormatClass!=null && inputFormatClass.equals(TextInputFormat.class.getName());		        
			boolean isSequenceFile = inputFormatClass!=null && inputFormatClass.equals(SequenceFileInputFormat.class.getName());
		    
			if (SecurityUtil.isSentryRecordServiceInstalled() &&
	                SupportedRecordsServiceFileFormat.isSupportedFileFormat(inputFormatClass)) {
			
				hdmd.setFileType(FileType.CUSTOM);     
				hdmd.setRecfm(RecordFormat.NATIVE);				 
				hdmd.setUserInputFormat(RecordServiceInputFormat.class.getName());
		    }
		    else if (isTextFile && !isPartitioned) {
			    hdmd.setFileType(FileType.DELIMITED);	    
			    hdmd.setRecfm(RecordFormat.DELIMITED);
		    }
		    else if (isSequenceFile && !isPartitioned) {
		    	hdmd.setFileType(FileType.CUSTOM_SEQUENCE);
		    	hdmd.setUserInputFormat(inputFormatClass);		    	
				// The sequence-file record format follows the SerDe. Any SerDe other than lazy
				// text or lazy binary is rejected.
				if (isLazyTextSerDe) {
					hdmd.setRecfm(RecordFormat.DELIMITED);
				}
				else if (isLazyBinarySerDe) {
					hdmd.setRecfm(RecordFormat.FIXED);
				}
				else {
			    	throw new IOException("Unable to set record format based on Serde library " + serDeLibrary);  			    		
			    }
		    }		    
		    else {
			    hdmd.setFileType(FileType.CUSTOM);     
			    hdmd.setRecfm(RecordFormat.NATIVE);				 
				hdmd.setUserInputFormat(HCatWrapperInputFormat.class.getName());	
		    }
	  }		  
}

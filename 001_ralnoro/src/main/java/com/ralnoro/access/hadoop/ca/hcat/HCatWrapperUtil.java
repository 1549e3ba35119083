/*
 * Builds an HDMD metadata description of a Hive or HCatalog table and prepares a JobConf to read
 * that table. createHdmd first runs configureHCatalog, which builds a HiveConf, registers the
 * table with HCatInputFormat and copies the resulting property changes back into the job
 * configuration. It then calls getHdmd, which reads the table through getMetadata and the HCat
 * schema stored in that configuration, and fills in the separator, qualifier, encoding, location
 * and one column entry per field. Each field's type is mapped by hive12 or hive13, depending on
 * the detected Hive version, with help from the SASFMT and length table properties. generateHDMD
 * serializes the same result to a file and records the file's path in the configuration.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.hdmd.schema.ObjectFactory;
import com.ralnoro.hadoop.ep.security.SecurityUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.serde2.OpenCSVSerde;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hive.hcatalog.common.HCatUtil;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.log4j.Logger;

/**
 * Utility class for all HCat specific logic.
 */
public class HCatWrapperUtil {
   private static final Logger logger = Logger.getLogger(HCatWrapperUtil.class);
   /**
    * Captured once at class load, so a later change of the log level does not switch debug output
    * for hive12 and hive13 on or off.
    */
   private static boolean debugEnabled = logger.isDebugEnabled();

   /**
    * Create a Hive conf object from the Hadoop conf that was passed in. When no hive-site.xml is found on the classpath and Kerberos
    * authentication is used, values from the Hadoop conf override those in the Hive conf.
    * 
    * @param config Hadoop configuration
    * @return Hive conf object
    * @throws IOException
    */
   public static HiveConf buildHiveConf(Configuration config) throws IOException {
      // A null or empty URL means hive-site.xml is not visible to the class loader of
      // HCatWrapperInputFormat.
      URL hiveSiteURL = HCatWrapperInputFormat.class.getClassLoader().getResource("hive-site.xml");
      HiveConf baseConf = HCatUtil.getHiveConf(config);

      // A missing key reads as an empty string, so only an explicit "kerberos" value, in any case
      // and with surrounding spaces trimmed, enables the override.
      boolean isKerberos = ((config.get("hive.server2.authentication", "")).trim().equalsIgnoreCase("KERBEROS"));
      if ((hiveSiteURL == null || hiveSiteURL.toString().isEmpty()) && isKerberos) {
         // Only keys the Hive conf already holds are visited, so properties set only in the Hadoop
         // conf are not added.
         for (Object o : baseConf.getAllProperties().keySet()) {
            String key = (String) o;
            // If property was set in Hadoop conf, then copy the property to Hive conf
            String configValue = config.get(key);
            if (configValue != null) {
               baseConf.set(key, configValue);
            }
         }
         // The merged conf is passed through HCatUtil.getHiveConf again so the returned object is
         // built from the overridden values.
         return HCatUtil.getHiveConf(baseConf);
      }
      else {
         return baseConf;
      }
   }

   /**
    * Walks the keys of newProperties and copies into the configuration only the values that are needed, i.e. values that changed
    * from oldProperties or that the configuration does not hold yet.
    * 
    * @param conf Copy changed properties into this config
    * @param oldProperties Old properties
    * @param newProperties New properties
    */
   public static void copyChangedProperties(JobConf conf, Properties oldProperties, Properties newProperties) {
      // Keys present only in oldProperties are never visited, so a property removed by setInput
      // stays in conf. For example, old "a", new "b" and conf "a" is copied; old "a", new "a" and
      // conf unset is also copied, because the conf lacks it.
      for (Object o : newProperties.keySet()) {
         String key = (String) o;
         String oldValue = oldProperties.getProperty(key);
         String newValue = newProperties.getProperty(key);
         String configValue = conf.get(key);
         // Skip keys that are already in conf and whose value did not change
         if (configValue != null && StringUtils.equals(oldValue, newValue)) {
            continue;
         }
         // Copy non-null new values unless they are unchanged and already in conf
         if (newValue != null && !(StringUtils.equals(oldValue, newValue) && StringUtils.equals(configValue, newValue))) {
            conf.set(key, newValue);
         }
      }
   }

   /**
    * Generate the HDMD for the specified input.
    * HCat specific version. The path of the generated file is stored in the configuration.
    * 
    * @param conf Configuration.
    * @param dbName Schema name.
    * @param tableName Table name.
    * @throws IOException
    */
   public static void generateHDMD(JobConf conf, String dbName, String tableName) throws IOException {
      FSDataOutputStream stream = null;
      try {
         // A blank or missing temp dir falls back to hadoop.tmp.dir.
         String tempDir = conf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "");
         if (tempDir.trim().length() == 0) {
            tempDir = conf.get("hadoop.tmp.dir");
         }
         // The millisecond clock value keeps repeated runs for the same table apart. For example,
         // tempDir "/tmp", db "sales", table "orders" and id 12345 give
         // "/tmp/sales.orders_12345.sashdmd".
         String id = Long.toString(System.currentTimeMillis());
         String inputMetadata = tempDir + "/" + dbName + "." + tableName + "_" + id + ".sashdmd";
         // The path is stored before the file is written, so it is set even if writing fails
         // later.
         conf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), inputMetadata);
         Path path = new Path(inputMetadata);
         FileSystem fs = path.getFileSystem(conf);
         // delete is recursive, so a directory at that path is removed as well.
         if (fs.exists(path)) {
            fs.delete(path, true);
            logger.warn(path + " existed. File was deleted before HDMD was generated.");
         }
         stream = fs.create(path);

         // getHdmd reads the database and table names from the HCAT_DBNAME and HCAT_TABLE keys in
         // conf, not from dbName and tableName. Those two arguments only shape the file name.
         Hdmd hdmd = getHdmd(conf);
         byte[] xmlBytes = HdmdFactory.createXml(hdmd);
         stream.write(xmlBytes);

      } finally {
         // The stream is closed on both success and failure. It stays null if anything before
         // create throws.
         if (stream != null) {
            stream.close();
         }
      }

   }


   /**
    * Check if HCatClient is available on the classpath.
    * 
    * @return true if HCatClient is available on the classpath, else false
    */
   private static boolean useHCatalog() {
      try {
         Class.forName("org.apache.hive.hcatalog.api.HCatClient");
         return true;
      } catch (ClassNotFoundException e) {
         // HCatalog is not found, so fall back to the Hive metastore client
         try {
            Class.forName("org.apache.hadoop.hive.metastore.HiveMetaStoreClient");
            return false;
         } catch (ClassNotFoundException e1) {
            logger.error("Exception occurred", e1);
            throw new RuntimeException(e1);
         }
      }
   }


   /**
    * Builds the HDMD from the table metadata and the HCat schema already in config, so
    * HCatInputFormat must have been set up first, as configureHCatalog does. When Sentry
    * RecordService is absent, it also rewrites the HCat output schema in config to the fields it
    * kept.
    */
   public static Hdmd getHdmd(Configuration config) throws IOException {

      TableMetadata table = null;
      // Fields copied into the output schema; stays null when Sentry RecordService is installed
      List<HCatFieldSchema> filteredFields = null;
      boolean isAnyColumnDropped = false;
      String inputFolder = null;

      String dbName = config.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "");
      String tableName = config.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "");

      // A blank database name defaults to Hive's "default" database, for both the lookup and the
      // schema name written to the HDMD.
      if (dbName.trim().length() == 0) {
         dbName = "default";
      }

      logger.info("Retrieving HDMD from HCatalog. Table: " + dbName + "." + tableName);

      try {
         ObjectFactory factory = new ObjectFactory();
         Hdmd metadataInfo = factory.createHdmd();
         table = getMetadata(config, dbName, tableName);
         Map<String, String> tblProps = table.getTableProperties();

         // Take the field separator from the serde parameters
         Hdmd.Fieldsep hdmdFieldSeparator = factory.createHdmdFieldsep();
         Map<String, String> storageParms = table.getSerdeParams();
         // The separator is taken first from field.delim, then from separatorChar, and then
         // defaults to "," only for OpenCSVSerde. Otherwise null is passed to the setter.
         String fieldDelimiter = storageParms.get("field.delim");
         if (fieldDelimiter == null) {
            fieldDelimiter = storageParms.get("separatorChar");
            if ((fieldDelimiter == null) && (table.getSerdeLib().equals(OpenCSVSerde.class.getName()))) {
               fieldDelimiter = ",";
            }
         }
         hdmdFieldSeparator.setFieldSeperatorCodePoint(fieldDelimiter);
         metadataInfo.setFieldsep(hdmdFieldSeparator);

         String textQualifier = storageParms.get("quoteChar");
         // OpenCSVSerde tables without quoteChar default to a double quote. For other serdes, no
         // qualifier element is written at all.
         if ((textQualifier == null) && (table.getSerdeLib().equals(OpenCSVSerde.class.getName()))) {
            textQualifier = "\"";
         }
         // Set text qualifier if it exists
         if (textQualifier != null) {
            Hdmd.Textqual hdmdTextQualifier = factory.createHdmdTextqual();
            hdmdTextQualifier.setTextQualifierCodePoint(textQualifier);
            metadataInfo.setTextqual(hdmdTextQualifier);
         }

         String cei = null;
         String encoding = null;
         String skipHeaderLines = tblProps.get("skip.header.line.count");
         if (skipHeaderLines != null) {
            // A non-numeric value throws NumberFormatException, which the catch below rethrows as
            // an IOException.
            metadataInfo.setHeaderLines(new Integer(skipHeaderLines));
         }

         cei = tblProps.get("cei");
         encoding = tblProps.get(MetadataConfigParms.INPUT_META_ENCODING.getXmlTag());

         Hdmd.Encoding hdmdEncoding = factory.createHdmdEncoding();
         // The session encoding from config, default 20, is used only when the table sets neither
         // cei nor the encoding property. If either is set, the session value is ignored.
         if (cei == null && encoding == null) {
            int sessionEncoding = config.getInt(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), 20);
            hdmdEncoding.setCei(sessionEncoding);
         } else {
            if (cei != null) {
               hdmdEncoding.setCei(Integer.valueOf(cei));
            }
            if (encoding != null) {
               hdmdEncoding.setValue(encoding);
            }
         }
         metadataInfo.setEncoding(hdmdEncoding);

         // Note: trim off the scheme:// from the URI for hdfs and maprfs locations
         URI locURI = new Path(table.getLocation()).toUri();
         if (locURI.getScheme() != null && (locURI.getScheme().equalsIgnoreCase("hdfs") || locURI.getScheme().equalsIgnoreCase("maprfs"))) {
            inputFolder = locURI.getPath();
         } else {
            inputFolder = table.getLocation();
         }

         metadataInfo.setInputDir(inputFolder);
         metadataInfo.setTableName(tableName);
         metadataInfo.setSchemaName(dbName);
         // Only the exact, case-sensitive table type "MANAGED_TABLE" counts as managed data.
         metadataInfo.setManagedData(table.getTabletype().equals("MANAGED_TABLE") ? true : false);

         // The schema is read from the job information that HCatInputFormat.setInput left in
         // config. Without that setup, this call fails.
         HCatSchema schema = HCatInputFormat.getTableSchema(config);

         List<HCatFieldSchema> allTableFields = schema.getFields();
         if (allTableFields == null || allTableFields.size() == 0) {
            throw new CodeAcceleratorException(MessageFormat.format(MapperUtil.getResourceBundle(config).getString("ca.hcat.columns.missing"),
                  schema.toString()));
         }

         Hdmd.Columns hdmdColumns = factory.createHdmdColumns();
         metadataInfo.setColumns(hdmdColumns);
         List<Hdmd.Columns.Column> hdmdColumnList = hdmdColumns.getColumn();

         // Clamp the maximum text length to the range 1..1024
			int dbMaxText = Math.max(Math.min(1024, config.getInt(CodeAcceleratorParms.DBMAX_TEXT.getConfigParm(), 1024)), 1);
         // Field type accessor, looked up via reflection
         Method method = CodeAcceleratorHelper.getFieldMethod();

         // Chooses between hive12 and hive13 below, which expect different return types from the
         // reflected accessor.
         boolean isHive12 = CodeAcceleratorHelper.isHive12();

         // When Sentry RecordService is installed, filteredFields stays null, so no output schema
         // is written back to config.
         if (!SecurityUtil.isSentryRecordServiceInstalled()) {
            filteredFields = new ArrayList<HCatFieldSchema>();
         }

         //Getting selected columns list..
         List<Hdmd.Columns.Column> selectColumnList = UtilityFunctions.getSelectColumnList(config);
         if(selectColumnList != null){
            // Any difference in count between the selected columns and the table's fields marks
            // the input as having dropped columns, and setInputFormat receives that flag.
            if(selectColumnList.size() != allTableFields.size()) {
              isAnyColumnDropped = true;
            }
            // From here on, the loop walks the selected fields instead of all table fields.
            allTableFields = (List<HCatFieldSchema>) UtilityFunctions.getSelectFieldSchema(selectColumnList,allTableFields);
         }

         for (int colIdx = 0; colIdx < allTableFields.size(); ++colIdx) {
            // Assumes getSelectFieldSchema returned the fields in the same order and count as
            // selectColumnList. Otherwise the name and byte length come from the wrong entry or
            // the get fails.
            Hdmd.Columns.Column selectColumn = (selectColumnList == null) ? null : selectColumnList.get(colIdx);
            Hdmd.Columns.Column hdmdColumn = factory.createHdmdColumnsColumn();
            HCatFieldSchema field = allTableFields.get(colIdx);

            if (filteredFields != null) {
               filteredFields.add(field);
            }

            // The selected name, when present, is also the key used for the SASFMT, length,
            // offset, format and tag table properties.
            String columnName = (selectColumn == null) ? field.getName() : selectColumn.getName();
            if(selectColumn != null) {
            	Integer byteLength = selectColumn.getBytelength();
				// This byte length survives only for types whose mapping does not set one. For
				// example, INT overwrites it with 4, while STRING keeps it.
				if(byteLength != null && byteLength != 0) {
				  hdmdColumn.setBytelength(byteLength);
				}
            }
            // The column is added before its type is filled in. This works because hive12 and
            // hive13 modify the same object afterward.
            hdmdColumnList.add(hdmdColumn);

            if (isHive12) {
               hive12(method, field, hdmdColumn, tblProps, dbMaxText, config, columnName);
            } else {
               hive13(method, field, hdmdColumn, tblProps, dbMaxText, config, columnName);
            }
         }

         if (filteredFields != null) {
         // Update the schema w/ filtered fields
            HCatSchema outSchema = new HCatSchema(filteredFields);
            // Note: you have to pass a Job object to this method, so create a new one and throw it away
            // (All we really want is the Configuration object it contains).
            Job job = Job.getInstance(config);
            HCatInputFormat.setOutputSchema(job, outSchema);
            // Pull the output schema that is now in the job configuration, and overwrite the existing config value.
            String os = job.getConfiguration().get("mapreduce.lib.hcat.output.schema");
            config.set("mapreduce.lib.hcat.output.schema", os);
         }
         table.setInputFormat(config, metadataInfo, isAnyColumnDropped);

         return metadataInfo;
      } catch (Exception e) {
         logger.error("Exception occurred", e);
         throw new IOException(e);
      } finally {
         // The metadata handle opened by getMetadata is released here on every path once it was
         // obtained.
         if (table != null) {
            table.close();
         }
      }
   }


   public static HCatInputFormat configureHCatalog(JobConf conf, String schemaName, String tableName) throws IOException {
      // This creates single InputFormat file for an HCatalog table

      HiveConf hiveConf = HCatWrapperUtil.buildHiveConf(conf);

      // These properties, read before setInput, act as the old side of the comparison in
      // copyChangedProperties.
      Properties oldProperties = hiveConf.getAllProperties();
      // setInput writes the table's job information into hiveConf, not conf. The copy on the next
      // line is how it reaches the job configuration that getHdmd later reads.
      HCatInputFormat inner = HCatInputFormat.setInput(hiveConf, schemaName, tableName);
      HCatWrapperUtil.copyChangedProperties(conf, oldProperties, hiveConf.getAllProperties());

      // A blank or whitespace-only filter means no partition filter is applied.
      String filter = conf.get(CodeAcceleratorParms.HCAT_FILTER.getConfigParm(), "").trim();
      if (filter.length() > 0) {
         inner.setFilter(filter);
      }

      return inner;
   }

   /**
    * Maps one field's Hive 0.13 primitive type to the column's SQL type, C type and byte or
    * character length, then applies per-column table properties. Unsupported kinds throw
    * CodeAcceleratorException.
    */
   private static void hive13(Method method, HCatFieldSchema field, Hdmd.Columns.Column column, Map<String, String> tblProps, int dbMaxText,
         Configuration config, String colName) {
      if (debugEnabled) {
         logger.debug("Using HIVE 0.13 types");
      }
      column.setName(colName);

      HCatalogSupportedType fieldType = null;
      PrimitiveTypeInfo result = null;
      try {
         // The reflected accessor must return a PrimitiveTypeInfo here. A different return type
         // fails with a ClassCastException that these catches do not handle.
         result = (PrimitiveTypeInfo) method.invoke(field);
         fieldType = HCatalogSupportedType.fromSchemaType(result);
      } catch (IllegalArgumentException e) {
         throw new CodeAcceleratorException(e);
      } catch (IllegalAccessException e) {
         throw new CodeAcceleratorException(e);
      } catch (InvocationTargetException e) {
         throw new CodeAcceleratorException(e);
      }

      switch (fieldType) {
         case BINARY:
         case ARRAY:
         case BOOLEAN:
         case MAP:
         case STRUCT:
         case UNKNOWN:
         case VOID:
            throw new CodeAcceleratorException(MessageFormat.format(MapperUtil.getResourceBundle(config).getString("ca.hcat.unsupported.type"),
                  fieldType));
         case INT:
            column.setType("INT");
            column.setCType("int32");
            column.setBytelength(4);
            break;
         case LONG:
         case BIGINT:
            column.setType("BIGINT");
            column.setCType("int64");
            column.setBytelength(8);
            break;
         case DOUBLE:
         case FLOAT:
         case REAL:
            column.setType("DOUBLE");
            column.setBytelength(8);
            column.setCType("double");
            break;
         // Unlike hive12, which folds DECIMAL into DOUBLE, DECIMAL here keeps its own type, with
         // 16 bytes and the numeric C type.
         case DECIMAL:
            column.setType("DECIMAL");
            column.setBytelength(16);
            column.setCType("numeric");
            break;
         case STRING:
            setSTRINGColumnLengthAndType(column, tblProps, dbMaxText);
            break;
         case TIMESTAMP:
            column.setType("TIMESTAMP");
            // Dates and timestamps are given a character length of 22 with the double C type, not
            // a byte length.
            column.setCharlength(22);
            column.setCType("double");
            break;
         case DATE:
            column.setType("DATE");
            column.setCharlength(22);
            column.setCType("double");
            break;
         case TIME:
            column.setType("TIME");
            column.setCharlength(3); // 3 bytes
            column.setCType("double");
            break;
         case BYTE:
         case TINYINT:
            column.setType("TINYINT");
            column.setCType("int8");
            column.setBytelength(1);
            break;
         case SMALLINT:
         case SHORT:
            column.setType("SMALLINT");
            column.setCType("int16");
            column.setBytelength(2);
            break;
         case CHAR:
            // The type must be set before the helper call, because setCHARColumnLengthAndType
            // starts from column.getType().
            column.setType("CHAR");
			      // CHAR falls back to 255 when the type info reports no usable length, while
			      // VARCHAR below falls back to the clamped dbMaxText.
			      int colLength = getColumnLengthFromPrimitiveTypeInfo(result, 255);
			      setCHARColumnLengthAndType(column, tblProps, colLength);
            break;
         case VARCHAR:
            column.setType("VARCHAR");

			      colLength = getColumnLengthFromPrimitiveTypeInfo(result, dbMaxText);
			      setCHARColumnLengthAndType(column, tblProps, colLength);
            break;
         default:
            break;

      }
      // Embedded metadata support
      String value = null;
      // These property lookups match the key exactly, unlike the case-insensitive SASFMT and
      // length lookups. For example, colName "amt" with "amt.offset"="12" sets offset 12, and a
      // non-numeric offset throws NumberFormatException.
      String key = colName + ".offset";
      value = tblProps.get(key);
      if (value != null) {
         column.setOffset(Integer.valueOf(value));
      }

      key = colName + ".format";
      value = tblProps.get(key);
      if (value != null) {
         column.setFormat(value);
      }

      key = colName + ".tag";
      value = tblProps.get(key);
      if (value != null) {
         column.setTag(value);
      }

   }


   /**
    * The Hive 0.12 counterpart of hive13. It supports a smaller set of types and maps DECIMAL,
    * DOUBLE and FLOAT all to DOUBLE.
    */
   private static void hive12(Method method, HCatFieldSchema field, Hdmd.Columns.Column column, Map<String, String> tblProps, int dbMaxText,
         Configuration config, String colName) {
      if (debugEnabled) {
         logger.debug("Using HIVE 0.12 types");
      }
      column.setName(colName);
      HCatalogSupportedType fieldType = null;
      try {
         // Invoke the reflected type accessor to get the type info for the field
         // Use this info to construct the proper column metadata (bytelength, ctype, name, etc.)
         HCatFieldSchema.Type result = (HCatFieldSchema.Type) method.invoke(field);
         fieldType = HCatalogSupportedType.fromSchemaType(result);

      } catch (IllegalArgumentException e) {
         throw new CodeAcceleratorException(e);
      } catch (IllegalAccessException e) {
         throw new CodeAcceleratorException(e);
      } catch (InvocationTargetException e) {
         throw new CodeAcceleratorException(e);
      }

      switch (fieldType) {
         case BINARY:
         case ARRAY:
         case BOOLEAN:
         case MAP:
         case STRUCT:
         case UNKNOWN:
         case VOID:
            throw new CodeAcceleratorException(MessageFormat.format(MapperUtil.getResourceBundle(config).getString("ca.hcat.unsupported.type"),
                  fieldType));

            // Types not supported with Hive 0.12
         case CHAR:
         // CHAR, VARCHAR, DATE, TIME, TIMESTAMP and REAL are rejected with the same message as the
         // structural types above.
         case VARCHAR:
         case DATE:
         case TIME:
         case TIMESTAMP:
         case REAL:
            throw new CodeAcceleratorException(MessageFormat.format(MapperUtil.getResourceBundle(config).getString("ca.hcat.unsupported.type"),
                  fieldType));
         case INT:
            column.setType("INT");
            column.setCType("int32");
            column.setBytelength(4);
            break;
         case LONG:
         case BIGINT:
            column.setType("BIGINT");
            column.setCType("int64");
            column.setBytelength(8);
            break;
         case DECIMAL:
         case DOUBLE:
         case FLOAT:
            // In case of a double or a float, mark it as a DOUBLE. SAS does not have a notion
            // of a float. Setting the byte length = 8 since that's where we compute offset from.
            column.setType("DOUBLE");
            column.setBytelength(8);
            column.setCType("double");
            break;
         case STRING:
            setSTRINGColumnLengthAndType(column, tblProps, dbMaxText);
            break;
         case BYTE:
         case TINYINT:
            column.setType("TINYINT");
            column.setCType("int8");
            column.setBytelength(1);
            break;
         case SMALLINT:
         case SHORT: {
            column.setType("SMALLINT");
            column.setCType("int16");
            column.setBytelength(2);
            break;
         }
         default:
            break;

      }
      // Embedded metadata support
      String value = null;
      // Same exact-key embedded metadata handling as in hive13.
      String key = colName + ".offset";
      value = tblProps.get(key);
      if (value != null) {
         column.setOffset(Integer.valueOf(value));
      }

      key = colName + ".format";
      value = tblProps.get(key);
      if (value != null) {
         column.setFormat(value);
      }

      key = colName + ".tag";
      value = tblProps.get(key);
      if (value != null) {
         column.setTag(value);
      }
   }

   /**
    * Matches "SASFMT:" plus the column name in any case. If several keys differ only in case, the
    * first one the map iterates wins.
    */
   private static String findSASFormatDataTypeInTableProperties(Map<String, String> tblProps, String colName) {
      String typeKey = "SASFMT:" + colName;

      String sasfmtDataType = null;

      for (Map.Entry<String, String> entry : tblProps.entrySet()) {
         if (entry.getKey().equalsIgnoreCase(typeKey)) {
            sasfmtDataType = entry.getValue();
            break;
         }
      }
      return sasfmtDataType;
   }

   /**
    * Looks up "<column>.length" in any case and returns the raw string, or null when no key
    * matches.
    */
   private static String findUserDefinedColumnLengthInTableProperties(Map<String, String> tblProps, String colName) {
      String columnLength = null;
      String key = colName + ".length";

      for (Map.Entry<String, String> entry : tblProps.entrySet()) {
         if (entry.getKey().equalsIgnoreCase(key)) {
            columnLength = entry.getValue();
            break;
         }
      }
      return columnLength;
   }

   /*
    * The length of a CHAR/VARCHAR type is read from the PrimitiveTypeInfo object through its getLength method.
    */
   private static int getColumnLengthFromPrimitiveTypeInfo(PrimitiveTypeInfo result, int defaultLength) {
      try {
         Method m = result.getClass().getMethod("getLength");
         Integer lengthValue = (Integer) m.invoke(result);
         // if Length is less than 0, it is not valid
         if (lengthValue != null && lengthValue >= 0) {
			defaultLength = lengthValue.intValue();
		}
      } catch (SecurityException e) {
         throw new CodeAcceleratorException(e);
      } catch (NoSuchMethodException e) {
         throw new CodeAcceleratorException(e);
      } catch (IllegalArgumentException e) {
         throw new CodeAcceleratorException(e);
      } catch (IllegalAccessException e) {
         throw new CodeAcceleratorException(e);
      } catch (InvocationTargetException e) {
         throw new CodeAcceleratorException(e);
      }
      return defaultLength;
   }

   /**
    * Overrides the column's current type and length from a SASFMT property such as "CHAR(10)",
    * which yields type CHAR and length "10". Text before "(" is required, so a value like "(10)"
    * is ignored, and a missing ")" takes the rest of the string as the length.
    */
   public static void setCHARColumnLengthAndType(Hdmd.Columns.Column column, Map<String, String> tblProps, int defaultLength) {

      String fieldLength = null;
      String columnName = column.getName();
	  String dataType = column.getType();
      String sasfmt = findSASFormatDataTypeInTableProperties(tblProps, columnName);

      if (sasfmt != null) {
         int openParenIndex = sasfmt.indexOf('(');
         if (openParenIndex > 0) {
            dataType = sasfmt.substring(0, openParenIndex).trim().toUpperCase();
            int closeParenIndex = sasfmt.indexOf(')');
            if (closeParenIndex > openParenIndex) {
               fieldLength = sasfmt.substring(openParenIndex + 1, closeParenIndex);
            }
            else {
               fieldLength = sasfmt.substring(openParenIndex + 1);
            }
         }
      }
      	  // DATETIME is renamed to TIMESTAMP with a fixed length of 22, ignoring any length given
      	  // in parentheses.
      	  if("DATETIME".equalsIgnoreCase(dataType)){
      	    dataType = "TIMESTAMP";
      	    defaultLength = 22;
      	  }else if("VARCHAR".equalsIgnoreCase(dataType) || "CHAR".equalsIgnoreCase(dataType)){
      		  // For CHAR or VARCHAR, the length comes from SASFMT, else from "<column>.length",
      		  // else the caller's default. It is parsed through Double, so "10.0" gives 10, and
      		  // the byte length is four times the characters, so 10 gives 40.
      		  column.setCType("char");
		  if(fieldLength == null){
			  fieldLength = findUserDefinedColumnLengthInTableProperties(tblProps, columnName);
		  }
		  if(fieldLength != null){
			  defaultLength = Double.valueOf(fieldLength).intValue();
		  }
      		  column.setBytelength(defaultLength * 4);
      	  }else if("TIME".equalsIgnoreCase(dataType)){	
			   // The TIME branch is reached only when SASFMT supplied the type, so sasfmt is
			   // non-null here.
			   defaultLength = parseTimeSASFmt(column,sasfmt);
      	  }else{
			   // Any other SASFMT type, for example DECIMAL(10,2), becomes that type with a
			   // character length of 22.
			   defaultLength = 22;
       }

      column.setCharlength(defaultLength);
      column.setType(dataType);
   }


   /**
    * Reads precision and scale from a value like "TIME(8.3)", giving length 8 and scale 3.
    * "TIME(8)", a missing parenthesis or non-numeric parts fall back to length 8 and scale 0 and
    * log an error.
    */
   private static int parseTimeSASFmt(Hdmd.Columns.Column column, String sasfmt){
      int openParenIndex = sasfmt.indexOf('(');
      int dot = sasfmt.indexOf('.');
      int closeParenIndex = sasfmt.indexOf(')');

      int defaultLength;
      int scale = 0;
      if (openParenIndex > 0 && (dot > openParenIndex) && (closeParenIndex > dot)) {
    	  String precStr = sasfmt.substring(openParenIndex + 1, dot).trim();
    	  String scaleStr = sasfmt.substring(dot + 1, closeParenIndex).trim();
    	  try {
    	      defaultLength = Integer.valueOf(precStr);
    	      scale = Integer.valueOf(scaleStr);
    	  }catch(NumberFormatException nfe){
    		  logger.error("Invalid Time SASFMT hive tableproperty; using default Time precision instead:" + sasfmt );
    		  defaultLength = 8;
    		  scale = 0;
    	  }
      } else { //User hasn't provided a valid SASFMT value
    	  defaultLength = 8; 
    	  scale = 0;
    	  logger.error("Invalid Time SASFMT hive tableproperty:" + sasfmt);
      }
      column.setScale(scale);
      return defaultLength;
   }


   /**
    * Maps a Hive STRING column to VARCHAR, or to the type named by its SASFMT property. Unlike
    * setCHARColumnLengthAndType, it caps the character length at dbMaxText and sets no byte
    * length.
    */
   public static void setSTRINGColumnLengthAndType(Hdmd.Columns.Column column, Map<String, String> tblProps, int dbMaxText) {

      String dataType = null;
      String fieldLength = null;
      int columnLength = dbMaxText;

      String columnName = column.getName();

      String sasfmt = findSASFormatDataTypeInTableProperties(tblProps, columnName);

      if (sasfmt != null) {
         int openParenIndex = sasfmt.indexOf('(');
         if (openParenIndex > 0) {
            dataType = sasfmt.substring(0, openParenIndex).trim().toUpperCase();
            int closeParenIndex = sasfmt.indexOf(')');
            if (closeParenIndex > openParenIndex) {
               fieldLength = sasfmt.substring(openParenIndex + 1, closeParenIndex);
            }
            else {
               fieldLength = sasfmt.substring(openParenIndex + 1);
            }
         }
      }
      // Without a usable SASFMT, the column is VARCHAR with length dbMaxText.
      if(dataType == null || dataType.trim().isEmpty()){
    	  dataType = "VARCHAR";
      }
      if("DATETIME".equalsIgnoreCase(dataType)){
  		dataType = "TIMESTAMP";
  		columnLength = 22;
      }else if("VARCHAR".equalsIgnoreCase(dataType) || "CHAR".equalsIgnoreCase(dataType)){
    	  // CHAR in SASFMT is still written as VARCHAR for a STRING column.
    	  dataType = "VARCHAR";
	  column.setCType("char");
    	  if(fieldLength == null){
	    	  fieldLength = findUserDefinedColumnLengthInTableProperties(tblProps, columnName);
	      }
    	  if(fieldLength != null){
	    	  // Example: with dbMaxText 1024, "VARCHAR(2000)" gives 1024, and a length of "100.5"
	    	  // gives 100.
	    	  columnLength = Math.min((int)Double.parseDouble(fieldLength), dbMaxText);
	      }
      }else if("TIME".equalsIgnoreCase(dataType)){	
    	   // dataType can only be TIME if it came from sasfmt, so sasfmt is non-null here.
    	   columnLength = parseTimeSASFmt(column, sasfmt);
      }else{
          columnLength = 22;
      }

      column.setCharlength(columnLength);
      column.setType(dataType);
   }


   /**
    * Opens the table metadata only to read its input file format, then closes it.
    */
   public static String getTableInputFormat(JobConf jobConf, String schemaName, String tableName) throws IOException {
      TableMetadata table = getMetadata(jobConf, schemaName, tableName);
      String inputFormat = table.getInputFileFormat();
      table.close();
      return inputFormat;
   }

   /**
    * Sets up HCatalog and builds the HDMD in the order getHdmd requires. It then points the job's
    * input at the table location when one is known.
    */
   public static Hdmd createHdmd(JobConf jobConf, String schemaName, String tableName) throws IOException {
      // Set up hcat
      configureHCatalog(jobConf, schemaName, tableName);
      Hdmd inputHDMD = getHdmd(jobConf);
      String inputDir = inputHDMD.getInputDir();
      if (inputDir != null && inputDir.length() > 0) {
         // An empty or missing input dir leaves both the SAS input key and the FileInputFormat
         // input paths unchanged.
         jobConf.set(InputParms.SAS_EP_INPUT.getConfigParm(), inputHDMD.getInputDir());
         FileInputFormat.setInputPaths(jobConf, new Path[] { new Path(inputHDMD.getInputDir()) });
      }
      return inputHDMD;
   }

   /**
    * Returns an HCatalog-backed reader when HCatClient is on the classpath, else a Hive metastore
    * one. The caller owns the result and must close it.
    */
   public static TableMetadata getMetadata(Configuration conf, String schemaName, String tableName) throws IOException {
      TableMetadata table = null;
      if (useHCatalog()) {
         table = new HCatTableMetadata(conf, schemaName, tableName);
      } else {
         table = new HiveTableMetadata(conf, schemaName, tableName);
      }
      return table;
   }

}

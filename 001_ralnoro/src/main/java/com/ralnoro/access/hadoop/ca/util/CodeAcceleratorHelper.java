/*
 * Provides static helpers that move records between Hadoop map and reduce tasks and the EP proxy,
 * and rebuild typed Hive records from raw bytes. Incoming values are copied out of Text or
 * BytesWritable and pushed through epCollect, either as-is for binary or sequence input or with
 * the JVM line separator appended. Buffers can be cut into separate records by line end or by a
 * fixed length. On output, getMapOutputType and getReduceOutputType pick an OutputType from the
 * job's value class and the configured record format; its setValue either copies bytes into Text
 * or BytesWritable or calls buildHCatRecord, which converts each column to the schema's Java type.
 * The byte order and the reflective HCatFieldSchema type accessor are looked up once and kept in
 * static fields that every later call in the JVM shares.
 */
package com.ralnoro.access.hadoop.ca.util;

import com.ralnoro.access.hadoop.ca.hcat.HCatalogSupportedType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.FileInfo;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.proxy.Proxy;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.activation.UnsupportedDataTypeException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.Date;
import org.apache.hadoop.hive.common.type.Timestamp;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.common.util.HiveVersionInfo;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.log4j.Logger;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class CodeAcceleratorHelper {

    private CodeAcceleratorHelper() {}

    private static final Logger logger = Logger.getLogger(CodeAcceleratorHelper.class);
    /**
     * The log levels are read once when the class loads, so changing the logger level at runtime
     * does not turn on the debug or trace output these flags guard.
     */
    private static final boolean debugEnabled = logger.isDebugEnabled();
    private static final boolean traceEnabled = logger.isTraceEnabled();

    /**
     * Suffix that getIntermediateHDMD appends after the parent of the task's work output
     * directory.
     */
    private static final String INTERMEDIATE_HDMD = "/intermediate_hdmd";

    /**
     * The separator of the JVM running the task, encoded with the default charset: one byte on
     * Unix, two on Windows. It is appended to text records before they are pushed, and its last
     * byte marks record ends in splitSequenceFile.
     */
    private static final byte[] EOLBYTES =
            System.getProperty("line.separator").getBytes();
    private static final int EOLLENGTH = EOLBYTES.length;
    private static final String DATE = "DATE";
    private static final String TIME = "TIME";
    private static final String TIMESTAMP = "TIMESTAMP";
    /**
     * True when the running Hive reports a short version starting with "3.". In that case
     * buildHCatRecord builds Hive's own Date and Timestamp values instead of the java.sql ones.
     */
    private static boolean isHive3 = HiveVersionInfo.getShortVersion().startsWith("3.");
    /**
     * Set by the first call to getByteOrder; later calls return it without reading the
     * configuration they are given.
     */
    private static ByteOrder byteOrder;
    /**
     * Type accessor on HCatFieldSchema, resolved once by getFieldMethod; isHive12 records which
     * accessor was found.
     */
    private static Method method;
    private static boolean isHive12;


    /**
     * Shape of the value handed to the output collector. Each constant names the Writable class
     * the job must declare, and it fills a reused value object from one record's bytes.
     */
    public enum OutputType {
        DELIMITED {
            @Override
            public Class<?> getExpectedClass() {
                return Text.class;
            }

            // Copies all of valueArray into the Text passed in, replacing its earlier contents.
            @Override
            public void setValue(
                    Writable valueObj, byte[] valueArray, int columnCount,
                    boolean isDelimited, char delim, char textqual, ColumnMetadataInfo[] columns,
                    Object schema, ByteOrder byteOrder, ResourceBundle resourceBundle,
                    Reporter reporter) {
            	((Text) valueObj).set(valueArray, 0, valueArray.length);
            }            
        },
        FIXED {
            @Override
            public Class<?> getExpectedClass() {
                return BytesWritable.class;
            }

            // Copies all of valueArray into the BytesWritable, which takes on valueArray.length as
            // its size.
            @Override
            public void setValue(
                    Writable valueObj, byte[] valueArray, int columnCount,
                    boolean isDelimited, char delim, char textqual, ColumnMetadataInfo[] columns,
                    Object schema, ByteOrder byteOrder, ResourceBundle resourceBundle,
                    Reporter reporter) {
            	((BytesWritable) valueObj).set(valueArray, 0, valueArray.length);
            }            
        },
        HCATRECORD {
            @Override
            public Class<?> getExpectedClass() {
                return HCatRecord.class;
            }

            @Override
            public void setValue(
                    Writable valueObj, byte[] valueArray, int columnCount,
                    boolean isDelimited, char delim, char textqual, ColumnMetadataInfo[] columns,
                    Object schema, ByteOrder byteOrder, ResourceBundle resourceBundle,
                    Reporter reporter) throws IOException {
                // Requires valueObj to be a DefaultHCatRecord and schema an HCatSchema; the
                // record's fields are overwritten column by column.
                buildHCatRecord(
                        (DefaultHCatRecord) valueObj, valueArray, columnCount, isDelimited, delim,
                        textqual, columns, schema, byteOrder, resourceBundle, reporter);
            }            
        };
        /**
         * getOutputType chooses this constant only when the job's output value class equals the
         * class returned here.
         */
        public abstract Class<?> getExpectedClass();
        public abstract void setValue(
                Writable valueObj, byte[] valueArray, int columnCount, boolean isDelimited,
                char delim, char textqual, ColumnMetadataInfo[] columns, Object schema,
                ByteOrder byteOrder, ResourceBundle resourceBundle, Reporter reporter)
                        throws IOException;
    }
    
    /**
     * Hadoop counters for records pushed to and pulled from the EP in each phase. Two more count
     * delimited records whose delimiter count does not match the expected column count.
     */
    public enum RecordCounters {
        MAP_RECORDS_PUSHED_TO_EP,
        MAP_RECORDS_PULLED_FROM_EP,
        LOCALGROUP_RECORDS_PUSHED_TO_EP,
        LOCALGROUP_RECORDS_PULLED_FROM_EP, 
        REDUCE_RECORDS_PUSHED_TO_EP,
        REDUCE_RECORDS_PULLED_FROM_EP, 
        RECORDS_CONTAINING_MORE_COLUMNS_THAN_EXPECTED, 
        RECORDS_CONTAINING_FEWER_COLUMNS_THAN_EXPECTED;
        
        private static final Logger logger = Logger.getLogger(RecordCounters.class);
        /**
         * Starts as this class logger's debug level, and enable() overrides it for the whole JVM.
         * epCollect increments its pushed counter only while this is true.
         */
        private static boolean isEnabled = logger.isDebugEnabled();
        
        public static boolean isCounterEnabled() {
            return isEnabled;
        }
        
        public static void enable(boolean enabled) {
            isEnabled = enabled;
        }
    }
    
    /**
     * Returns a copy trimmed to the valid length of a Text or BytesWritable, since their backing
     * arrays can be longer than their content. Any other value type raises
     * CodeAcceleratorException naming its class.
     */
    public static <V> byte[] getBytes(V inValue, ResourceBundle resourceBundle) {
        if ((inValue instanceof Text) || (inValue instanceof BytesWritable)) {
            return copyBytes((BinaryComparable) inValue);
        } else {
            throw new CodeAcceleratorException(MessageFormat.format(
                    resourceBundle.getString("ca.collector.invalid.value.type.error.fmt.txt"), inValue
                            .getClass().getName()));
            
        }
    }

    /**
     * Reads the metadata at the given location through FileMetadata. A MetadataException and a
     * null result both become a CodeAcceleratorException with the same localized message, so
     * callers never receive null.
     */
    public static MetadataInfo getMetadataFromFile(JobConf jobConf, String metadataFileInputParm) {
        if (debugEnabled) {
            logger.debug("Reading metadata from: "+ metadataFileInputParm);
        }
        
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFileLocation(metadataFileInputParm);
        FileMetadata fileMeta = new FileMetadata();
        MetadataInfo metadataInfo = null;
        try {
            metadataInfo = fileMeta.getMetadata(fileInfo, jobConf);
        } catch (MetadataException e) {
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf)
                    .getString("metadata.read.failed.fmt.txt"), metadataFileInputParm);
            throw new CodeAcceleratorException(msgDetail, e);
        }
      if (metadataInfo == null) {
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf)
                    .getString("metadata.read.failed.fmt.txt"), metadataFileInputParm);
            throw new CodeAcceleratorException(msgDetail);
        }
        return metadataInfo;
    }

    /**
     * Builds a path beside the task's work output directory: a work path /a/b gives the string
     * "/a" + "/" + "/intermediate_hdmd". Returns null when the configuration has no work output
     * path.
     */
    public static String getIntermediateHDMD(JobConf conf) {
        Path workPath = FileOutputFormat.getWorkOutputPath(conf);
        if (workPath == null) {
            return null;
        }
        workPath = workPath.getParent();    // parent of the work output directory
        return new StringBuilder().append(workPath.toString()).append("/")
                .append(INTERMEDIATE_HDMD).toString();
    }
    
    /**
     * Copy the Code Accelerator parm to the EP input parm, only if the Code Accelerator parm is set.
     * 
     * @param conf
     * @param parm
     * @param inputParm
     */
    public static void copyCodeAcceleratorParmToInputParm(
            JobConf conf, CodeAcceleratorParms parm, InputParms inputParm) {
        // Null and empty values are both skipped, so whatever the InputParms key already holds in
        // conf stays unless the Code Accelerator parm has text.
        String parmValue = conf.get(parm.getConfigParm());
        if (parmValue != null && !parmValue.isEmpty()) {
            conf.set(inputParm.getConfigParm(), parmValue);
        }
    }

    /**
     * Pushes one value to the proxy and counts it. Any failure, including one from the proxy, is
     * logged and rethrown as an unchecked CodeAcceleratorException. The counter is incremented
     * only after a push returns normally.
     */
    public static <K, V> void epCollect(Reporter reporter, boolean isBinary, boolean isSequence, RecordCounters pushedCounter, Proxy proxy, Object value,
            OutputCollector<K, V> collector) {
        try {
        	if (value instanceof byte[]) {
	        	byte[] valueArray =  (byte[]) value;
	        	int valueLength = valueArray.length;
	        	/* 
	        	 * For binary input and sequence file input, we push the data as-is
	        	 * For all other types (CSV/text) we push with appended EOL
	        	 */
	            if (!isBinary && !isSequence) {
	            	pushToEPWithEOL(proxy, valueArray, collector, valueLength);
	            } else {
	            	if (traceEnabled) {
                        logger.trace("epCollect() Pushing: "+ Arrays.toString(valueArray));
                    }
	            	proxy.pushInputData(valueArray, 0, valueLength, collector);
	            }
        	} else {
        		// Any value that is not a byte array is handed to pushRecord unchanged.
        		proxy.pushRecord(value, collector);
        	}
            if (RecordCounters.isCounterEnabled()) {
                reporter.incrCounter(pushedCounter, 1);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new CodeAcceleratorException(e);
        }
    }
    
    /**
     * Copies the value into a new array one separator longer, so the caller's array is not
     * modified; the 5 bytes "a,b,c" become 6 bytes on Unix or 7 on Windows. Only the first
     * valueLength bytes of valueArray are used.
     */
    public static <K, V> void pushToEPWithEOL(Proxy proxy, byte[] valueArray,
			OutputCollector<K, V> collector, int valueLength) throws IOException {
		byte[] extendedArray = new byte[valueLength + EOLLENGTH]; 
		System.arraycopy(valueArray, 0, extendedArray, 0, valueLength);
		System.arraycopy(EOLBYTES, 0, extendedArray, valueLength, EOLLENGTH);
		if (traceEnabled) {
			logger.trace("epCollect() Pushing with added EOL: " + 
					Arrays.toString(extendedArray));
			logger.trace("epCollect() Pushing(String) : " + 
					new String(extendedArray));
		}
		proxy.pushInputData(extendedArray, 0, extendedArray.length, collector);
	}
    
	/**
	 * Cuts a buffer into lines, each ending at a byte equal to the separator's last byte and
	 * keeping that byte; on Windows the carriage return before it stays in the record. For
	 * "ab\ncd" with a "\n" separator the result is "ab\n" and "cd\n". An empty array yields an
	 * empty list.
	 */
	public static ArrayList<byte[]> splitSequenceFile(byte[] valueArray) {
        if (traceEnabled) {
            logger.trace("Splitting sequence file into records: "+ Arrays.toString(valueArray));
        }
        int start = 0;
        int valueLength = valueArray.length;
        ArrayList<byte[]> records = new ArrayList<byte[]>();
        for (int delimPos = start; delimPos < valueLength; delimPos++) {
            // We use the last byte of EOLBYTES 
            // since it is neutral in terms of windows or unix line endings
            if (valueArray[delimPos] == EOLBYTES[EOLLENGTH-1]) {
                // The end index is exclusive, so delimPos+1 keeps the end byte in the record, and
                // start moves just past it.
                byte[] subset = Arrays.copyOfRange(valueArray, start, delimPos+1);
                records.add(subset);
                start = delimPos+1;
            }
        }
        if (start < valueLength) {
         // This can happen if the value doesn't end in EOL
            int lastRecordLen = valueLength - start;
            // A trailing piece gets the whole separator appended, not just the last byte that was
            // matched.
            byte [] extendedArray = new byte[lastRecordLen + EOLLENGTH]; 
            System.arraycopy(valueArray, start, extendedArray, 0, lastRecordLen);
            System.arraycopy(EOLBYTES, 0, extendedArray, lastRecordLen, EOLLENGTH);
            records.add(extendedArray);
        }
        return records;
    }
	
	//This is to split the input records into multiple records for pushing into EP based on the record length
    public static ArrayList<byte[]> splitBinarySequenceFile(byte[] valueArray
            , int recordLength) {
        int valueLength = valueArray.length;
            if (debugEnabled) {
            logger.debug("Value length: "+ valueLength);
            logger.debug("Splitting sequence file into records: "+ Arrays.toString(valueArray));
        }
        ArrayList<byte[]> records = new ArrayList<byte[]>();
        byte[] subset = null;
        // Cuts the buffer into consecutive slices of recordLength bytes, and recordLength must be
        // positive for the loop to advance. When the length is not a multiple, copyOfRange pads
        // the last slice with zero bytes. For example, 10 bytes with recordLength 4 give slices
        // 0-3, 4-7, and 8-9 followed by two zeros.
        for (int delimPos = 0; delimPos < valueLength; delimPos+=recordLength) {
            if (debugEnabled) {
                logger.debug("Start: "+delimPos+", End:"+(delimPos+recordLength));
                }
            
            subset = Arrays.copyOfRange(valueArray, delimPos, delimPos + recordLength);
            if (debugEnabled) {
                logger.debug("subset as string: "+new String(subset));
                logger.debug("subset as bytes: "+ Arrays.toString(subset));
            }
                records.add(subset);
            }
        return records;
        }
        /**
         * Builds a Locale from the user locale language and optional country parms, lower-casing
         * the language and upper-casing the country, so "EN" and "us" give en_US. It returns null
         * when no language is set, and then any country is ignored. Any exception while reading is
         * logged as a warning and also yields null.
         */
        public static Locale getLocale(Configuration jobConf) {
            Locale locale = null;
            try {
            String language = jobConf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE
                .getConfigParm());
              if (language != null &&  language.length() > 0) {
                  String country = jobConf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm());
                  if (country != null && country.length() != 0) {
                      // if there is a supplied country, add it to the locale
                      locale = new Locale(language.toLowerCase(), country.toUpperCase());
                  } else {
                      locale = new Locale(language.toLowerCase());
                  }
              }
            } catch (Exception e) {
                logger.warn("The application is unable to " +
                    "determine the user locale from the configuration." , e);
            }
            return locale;
        } 
        /**
         * Return the byte order as specified in the configuration.  The
         * default is LITTLE_ENDIAN.
         * @param conf
         * @return ByteOrder.BIG_ENDIAN or ByteOrder.LITTLE_ENDIAN
         */
        public static ByteOrder getByteOrder(JobConf conf) {
            
            // Only the first call reads conf. Any value other than TRUE (case and surrounding
            // spaces ignored), such as "false" or "0", means big-endian.
            if (byteOrder == null) { 
                String littleEndianStr = conf.get(InputParms.SAS_EP_LITTLE_ENDIAN.getConfigParm(), "TRUE");

                if("TRUE".equalsIgnoreCase(littleEndianStr.trim())) {
                    byteOrder = ByteOrder.LITTLE_ENDIAN;
                } else {
                    byteOrder = ByteOrder.BIG_ENDIAN;
                }
            }
            return byteOrder;
        }

        /**
         * Loop through group by columns and determine if any unsupported informats
         * are in use
         * @param groupByColumns
         * @return true or false depending on whether Code Accelerators support
         *              the informats contained in this table
         */
        public static boolean hasUnsupportedInformats(JobConf conf, CodeAcceleratorIdentifier[] groupByColumns, boolean isBinary) {
            // A null array has no columns to reject, and an empty one falls through the loop; both
            // give false.
            if (groupByColumns == null) {
                return false;
            }

            // Returns true at the first column that has any informat, or that is a DATE, TIME or
            // TIMESTAMP column with a ctype other than DOUBLE; a null ctype counts as unsupported.
            for(CodeAcceleratorIdentifier column : groupByColumns) {
                ColumnMetadataInfo columnMetadata = column.getColumnMetadata();

                String informat = columnMetadata.getInFormat();
                if (informat != null) {
                    return true;
                }
                if (traceEnabled) {
                    logger.trace("hasUnsupportedInformats(): "+ columnMetadata.getName() + " does not have an informat");
                }

                     // Now check the date/time/timestamp columns
                     String colType = columnMetadata.getType();
                     // A null type matches none of the three names and skips this check.
                     if ((DATE.equalsIgnoreCase(colType)) ||
                            (TIME.equalsIgnoreCase(colType)) ||
                            (TIMESTAMP.equalsIgnoreCase(colType))) {
                         
                         String cType = columnMetadata.getCtype();
                         if (traceEnabled) {
                             logger.trace("hasUnsupportedInformats(): included a date/time/timestamp with cType of " + cType);
                         }
                         // date/time/timestamp columns are only supported with a DOUBLE cType
                         if (!"DOUBLE".equalsIgnoreCase(cType)) {
                             return true;
                     }
                }
            }

            if (traceEnabled) {
                logger.trace("hasUnsupportedInformats(): includes no unsupport informats");
            }

            return false;
        }

	/**
	 * Same split without counting mismatched column counts, since no reporter is given.
	 */
	public static String[] splitString(String record, char delimiter, char textqualifier, int columnCount) {
	    return splitString(record, delimiter, textqualifier, columnCount, null);
	}
    /**
     * Splits a delimited string into a string array of columnCount entries.
     * Text qualified columns are stripped of their qualifiers.
     * @param record
     * @param delimiter
     * @param textqualifier
     * @param columnCount
     * @param reporter counts records with more or fewer columns than expected; may be null
     * @return String array
     */
    public static String[] splitString(String record, char delimiter, char textqualifier, int columnCount, Reporter reporter) {
        // Always returns exactly columnCount entries: surplus columns in the record are dropped
        // and missing ones become empty strings.
        String[] recordColumns = new String[columnCount];
        int currentColumn = 0;
        int start = 0;
        int recLength = record.length();
        char[] chars = record.toCharArray();
        boolean inQualifier = false;
        boolean qualified = false;
        int end = 0;
        int delimiterCounter = 0;
        int tmpend;
        final byte cr = 0x0d;
        final byte lf = 0x0a;
        
        // A qualifier opens quoting only at the very start of a column. Inside a quoted column a
        // doubled qualifier is skipped as escaped, and is kept as two characters in the column
        // text. Any other qualifier closes quoting. Delimiters inside quotes do not split, so
        // "a,b",c with two columns gives a,b and c.
        for( ; end < recLength && currentColumn < columnCount; end++) {
            char c = chars[end];
            if (c == textqualifier) {         
                // Check if we are at the start of a text qualified column.
                if (!inQualifier && (start == end)) {
                    inQualifier = true;
                    qualified = true;
                }
                // Otherwise test for an actual escaped text qualified char.
                else if (end < recLength-1 && chars[end+1] == textqualifier) {
                    // Skip over the 2nd text qualifier
                    end++;
                    // This counts as one to the column split.
                }
                // Otherwise this signifies the end of a text qualified column.
                else {
                    inQualifier = false;
                }
            } else if (c == delimiter && !inQualifier) {
                // Only delimiters seen while columns remain are counted, because the loop stops
                // once the last entry is filled.
                delimiterCounter++;
                if(start < end) {
                    if (qualified) {
                        // Column is qualified, so strip the leading and trailing quotes.
                        recordColumns[currentColumn++] = record.substring(start + 1, end-1);
                        qualified = false;
                    } else {
                        recordColumns[currentColumn++] = record.substring(start, end);
                    }
                } else {
                    // Column is empty. It may still be qualified but since it's
                    // just repeated decode values anyway, don't worry about it.
                    recordColumns[currentColumn++] = "";
                }
                // The next column begins after the delimiter.
                start = end + 1;
            }
        }
        // For columnCount 2, "a,b" counts 1 delimiter, as expected. "a" counts 0 and is counted as
        // fewer. "a,b,c" counts 2 and is counted as more: its second delimiter is the one that
        // fills the last entry, and the scan stops there.
        if (reporter != null) {
            int expectedDelimiters = columnCount - 1; // n fields = n-1 delimiters
            if (delimiterCounter < expectedDelimiters) {
                reporter.incrCounter(RecordCounters.RECORDS_CONTAINING_FEWER_COLUMNS_THAN_EXPECTED, 1);
            } else if (delimiterCounter > expectedDelimiters) {
                reporter.incrCounter(RecordCounters.RECORDS_CONTAINING_MORE_COLUMNS_THAN_EXPECTED, 1);
            }
        }
        // We've hit the end of data to parse.
        // For any additional columns, we need to create dummy col entries.
        while (currentColumn < columnCount) {
            // Text after the last delimiter becomes the next entry, with trailing CR and LF
            // characters at the record's end dropped; "a,b\r\n" gives b as the second column.
            if(start < end) {
                //need to take care of DOS line end
                //if in the last column
                tmpend = recLength;
                int last = recLength -1;
                int drop = 0;
                
                for(int i=last;i>=0;i--){
                    if(chars[i]==cr || chars[i]==lf){
                        drop++;
                    }else{
                        break;
                    }
                }
                
                tmpend = tmpend - drop;
                
                if (qualified) {
                    recordColumns[currentColumn++] = record.substring(start + 1,tmpend-1);
                } else {
                    recordColumns[currentColumn++] = record.substring(start,tmpend);
                }
                // Moving start past end sends any further entries to the empty branch.
                start = end + 1;
            } else {
                // Column is empty. It may still be qualified but since it's
                // just repeated decode values anyway, don't worry about it.
                recordColumns[currentColumn++] = "";
            }
        }
        return recordColumns;
    }

	/**
	 * Copies only the first getLength() bytes, because the backing array from getBytes() can be
	 * longer than the content.
	 */
	public static byte[] copyBytes(BinaryComparable data){  
        byte[] bytes = data.getBytes();
        byte[] result = new byte[data.getLength()];
        System.arraycopy(bytes, 0, result, 0, data.getLength());  
        return result;
     }
    
    /**
     * Case-insensitive match on either sequence type name.
     */
    public static boolean isSequence(String inputFileType){
        return ("SEQUENCE".equalsIgnoreCase(inputFileType) || "CUSTOM_SEQUENCE".equalsIgnoreCase(inputFileType));
    }
    
    /**
     * True for the FIXED or VARBIN record formats, in any case.
     */
    public static boolean isBinary(String inputFileType, String recordFormat){
        return ("FIXED".equalsIgnoreCase(recordFormat) || "VARBIN".equalsIgnoreCase(recordFormat));
    }

    /**
     * Triggers the one-time accessor lookup so isHive12 is set before it is read.
     */
    public static boolean isHive12() {
        if (method == null) {
            getFieldMethod();
        }
        return isHive12;
    }
    
    /**
     * Tries getTypeInfo first, whose result buildHCatRecord casts to PrimitiveTypeInfo, then falls
     * back to getType, whose result it casts to HCatFieldSchema.Type. Whichever is found is
     * cached, with isHive12 set to false or true to match. If neither exists, a
     * CodeAcceleratorException is thrown and nothing is cached, so the next call tries again.
     */
    public static Method getFieldMethod() {
        if (method == null) {
        try {
            method = HCatFieldSchema.class.getMethod("getTypeInfo");
            isHive12 = false;
            if (debugEnabled) {
                logger.debug("Using HIVE 0.13 Types");
            }
        } catch (NoSuchMethodException e) {
            try {
                method = HCatFieldSchema.class.getMethod("getType");
                isHive12 = true;
                if (debugEnabled) {
                    logger.debug("Using HIVE 0.12 Types");
                }
            } catch (SecurityException e1) {
                throw new CodeAcceleratorException(e1);
            } catch (NoSuchMethodException e1) {
                throw new CodeAcceleratorException(e1);
            }
        } 
        }
        return method;

    }
    
    /**
     * Fills outRecord from one input record, one schema field per metadata column. Delimited input
     * is decoded as UTF-8 and split into columnCount strings; fixed input is read at each column's
     * offset and byte length using the given byte order. UnsupportedDataTypeException passes
     * through unchanged, while any other failure, such as a number that does not parse, is wrapped
     * in CodeAcceleratorException.
     */
    public static DefaultHCatRecord buildHCatRecord(DefaultHCatRecord outRecord, byte[] record, int columnCount,
            boolean isDelimited, char delim, char textqual, ColumnMetadataInfo[] columns,
            Object schemaObject, ByteOrder byteOrder, ResourceBundle resourceBundle, Reporter reporter) 
                    throws UnsupportedDataTypeException {
        HCatSchema schema = (HCatSchema) schemaObject;
        try {         
            String[] splits = null;
            if (isDelimited) {
        	splits =
                    splitString(new String(record,StandardCharsets.UTF_8), delim, textqual, columnCount, reporter);
            }
            // Also ensures isHive12 is set, which the loop below reads directly.
            Method method = getFieldMethod();
            Object value = null;
            List<String> schemaFields = schema.getFieldNames();
            
            // Both columns and the schema's field names are indexed by i, so each must hold at
            // least columnCount entries.
            for (int i = 0; i < columnCount; i++) {
                ColumnMetadataInfo col = columns[i];
                // Match the schema field by name, ignoring case
                String  fieldName = col.getName();
            	HCatFieldSchema field = null;
            	// Fast path when the field at the same position has the column's name. Otherwise
            	// the schema is searched by name ignoring case, so columns may come in a different
            	// order than the schema. A name that is not found stops the record with a
            	// localized error.
            	if (!schemaFields.get(i).equalsIgnoreCase(fieldName)) {
            		for (String sname : schemaFields) {
            			if (sname.equalsIgnoreCase(fieldName)) {
            				field = schema.get(sname);
            				break;
            			}
            		}
            		if (field == null) {
            			throw new CodeAcceleratorException(MessageFormat.format(resourceBundle.getString("ca.hcat.columns.missing"), fieldName));
            		}
            	} else {
            		 field = schema.get(i);
            	}
                HCatalogSupportedType type = null;
                Class<?> clz = null;
                // With Hive 0.12 types the schema Type enum is mapped directly. Otherwise the
                // PrimitiveTypeInfo is read and its Java class is kept, because the DECIMAL, CHAR
                // and VARCHAR branches build their values from it by reflection.
                if(isHive12) {                    
                    type = HCatalogSupportedType
                            .fromSchemaType((HCatFieldSchema.Type) method.invoke(field));
                } else {
                    PrimitiveTypeInfo typeInfo = (PrimitiveTypeInfo) method.invoke(field);
                    clz = typeInfo.getPrimitiveJavaClass();
                    type = HCatalogSupportedType.fromSchemaType(typeInfo);
                }
                value = null;
                // Fixed records always convert. A delimited entry of only whitespace leaves value
                // null. Non-blank delimited entries are parsed without trimming, so " 5" for an
                // INT column ends as a CodeAcceleratorException.
                if (!isDelimited || !splits[i].trim().isEmpty()) {
                    switch (type) {
                        case STRING:
                            if (isDelimited) {
                                value = splits[i];
                            } else {
                                // The offset is narrowed to int, and every byte from offset to
                                // offset+length is decoded as UTF-8, padding included.
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                value = new String(record, offset, length,
                                        StandardCharsets.UTF_8);
                            }
                            break;
                        case DECIMAL:
                            BigDecimal b = null;
                            if (isDelimited) {
                                b = new BigDecimal(splits[i]);
                            } else {
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                // The binary decimal is read as an 8-byte double.
                                // BigDecimal.valueOf(double) uses the double's canonical string
                                // form, so 0.1 stays 0.1.
                                double d =
                                        ByteBuffer.wrap(record, offset, length).order(byteOrder).getDouble();
                                b = BigDecimal.valueOf(d);
                            }
                            // clz is the decimal's Java class from PrimitiveTypeInfo; its static
                            // create(BigDecimal) builds the Hive value.
                            Method m = clz.getMethod("create", BigDecimal.class);
                            value = m.invoke(null, b);
                            break;
                        case INT:
                            if (isDelimited) {
                                value = Integer.valueOf(splits[i]);
                            } else {
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                // The wrapped view is limited to length bytes, so a column shorter
                                // than 4 bytes throws BufferUnderflowException, which becomes a
                                // CodeAcceleratorException. The bytes 01 00 00 00 read as 1 in
                                // little-endian order and as 16777216 in big-endian order.
                                int d =
                                        ByteBuffer.wrap(record, offset, length).order(byteOrder).getInt();
                                value = d;
                            }
                            break;
                        case TINYINT:
                        case BYTE:
                            if (isDelimited) {
                                value = Byte.valueOf(splits[i]);
                            } else {
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                byte d =
                                        ByteBuffer.wrap(record, offset, length).order(byteOrder).get();
                                // Binary TINYINT/BYTE values are stored as Byte, like delimited
                                // ones.
                                value = d;
                            }
                            break;
                        case SMALLINT:
                        case SHORT:
                            if (isDelimited) {
                                value = Short.valueOf(splits[i]);
                            } else {
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                short d =
                                        ByteBuffer.wrap(record, offset, length).order(byteOrder).getShort();
                                value = d;
                            }
                            break;
                        case FLOAT:
                            if (isDelimited) {
                                value = Float.valueOf(splits[i]);
                            } else {
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                float d =
                                        ByteBuffer.wrap(record, offset, length).order(byteOrder).getFloat();
                                value = d;
                            }
                            break;
                        case BIGINT:
                        case LONG:
                            if (isDelimited) {
                                value = Long.valueOf(splits[i]);
                            } else {
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                long d =
                                        ByteBuffer.wrap(record, offset, length).order(byteOrder).getLong();
                                value = d;
                            }
                            break;
                        case DOUBLE:
                            if (isDelimited) {
                                value = Double.valueOf(splits[i]);
                            } else {
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                double d =
                                        ByteBuffer.wrap(record, offset, length).order(byteOrder).getDouble();
                                value = d;
                            }
                            break;
                        case CHAR:
                        case VARCHAR:
                            String outCharValue = null;
                            if (isDelimited) {
                                outCharValue = splits[i];
                            } else {
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                outCharValue = new String(record, offset, length,
                                        StandardCharsets.UTF_8);
                            }
                            // With Hive 0.12 types the plain string is used.
                            if (isHive12) {
                                value = outCharValue;
                            } else {
                                // The length argument is the text's own character count, so "abc"
                                // is built with 3.
                                Constructor<?> c = clz.getConstructor(String.class, int.class);
                                value = c.newInstance(outCharValue, outCharValue.length());
                            }
                            break;
                        case TIMESTAMP:
                            String outTimeStamp = null;
                            if (isDelimited) {
                                outTimeStamp = splits[i];
                            } else {
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                outTimeStamp = new String(record, offset, length,
                                        StandardCharsets.UTF_8);
                            }
                            // The java.sql path requires the JDBC escape form yyyy-mm-dd hh:mm:ss
                            // with optional fractional seconds.
                            if (isHive12) {
                                value = outTimeStamp;
                            } else if (isHive3) {
                                value = (outTimeStamp == null) ? null : Timestamp.valueOf(outTimeStamp);
                            } else {
                                value = (outTimeStamp == null) ? null : java.sql.Timestamp.valueOf(outTimeStamp);
                            }
                            break;
                        case DATE:
                            String outDateValue = null;
                            if (isDelimited) {
                                outDateValue = splits[i];
                            } else {
                                int offset = (int) col.getOffset();
                                int length = col.getByteLength();
                                outDateValue = new String(record, offset, length,
                                        StandardCharsets.UTF_8);
                            }
                            // The java.sql path requires the form yyyy-mm-dd.
                            if (isHive12) {
                                value = outDateValue;
                            } else if (isHive3) {
                                value = (outDateValue == null) ? null : Date.valueOf(outDateValue);
                            } else {
                                value = (outDateValue == null) ? null : java.sql.Date.valueOf(outDateValue);
                            }
                            break;
                        // These types have no conversion here, so they end the record with an
                        // exception naming the type.
                        case BINARY:
                        case ARRAY:
                        case BOOLEAN:
                        case MAP:
                        case STRUCT:
                        case UNKNOWN:
                        case VOID:
                            throw new UnsupportedDataTypeException(type.toString());
                        default:
                            break;
                    }
                }
                // else, This column value is empty, so set it to null (default).
                outRecord.set(field.getName(), schema, value);
            }
            return outRecord;
        } catch (UnsupportedDataTypeException e1) {
            throw e1;
        } catch (Exception e2) {
            throw new CodeAcceleratorException(e2);
        }
    }

    /**
     * Return the Type of output record
     * @param conf
     * @return The type of output record that should be sent to the collector
     */
    public static OutputType getReduceOutputType(JobConf conf) {
        // Decided by the job's output value class alone; see getOutputType.
        return getOutputType(conf, conf.getOutputValueClass());
    }

    /**
     * Return the Type of output record
     * @param conf
     * @return The type of output record that should be sent to the reducer
     */
    public static OutputType getMapOutputType(JobConf conf, boolean hasReducer) {
        // The output class is checked only when there is no reducer; otherwise FIXED is returned
        // whatever it is.
        Class<?> outputClass = conf.getMapOutputValueClass();
        if (outputClass == null) {
            // Fall back to the job output value class
            outputClass = conf.getOutputValueClass();
        }
        if (!hasReducer) {
            return getOutputType(conf, outputClass);      
        } else {
            // If there is a reducer, the map output is always BytesWritable.
            return OutputType.FIXED;
        }
    }
    
    /**
     * Any class whose fully qualified name contains HCatRecord in any case, such as
     * DefaultHCatRecord, selects HCATRECORD without reading the record format. Otherwise the
     * configured output record format, DELIMITED by default, is upper-cased and mapped to a
     * constant by name. That constant's expected class must equal outputClass exactly, so a
     * subclass of Text is rejected. A format that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static OutputType getOutputType(JobConf conf, Class<?> outputClass) {
        // HCatRecord type is determined by outputClass itself.
        if (Pattern.compile(Pattern.quote("HCatRecord"), Pattern.CASE_INSENSITIVE).matcher(outputClass.getName()).find()) {
            if (debugEnabled) {
                logger.debug("Output Record Type is: "+ OutputType.HCATRECORD);
            }            
            return OutputType.HCATRECORD;
        }
                
        String recordFormat = conf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT
                .getConfigParm(), RecordFormat.DELIMITED.toString());
        OutputType type = OutputType.valueOf(recordFormat.toUpperCase());
        if (type.getExpectedClass().equals(outputClass)) {
            if (debugEnabled) {
                logger.debug("Output Record Type is: "+ type);
            }            
            return type;            
        } else {
            throw new CodeAcceleratorException(MessageFormat.format(MapperUtil
                    .getResourceBundle(conf).getString(
                            "writer.output.value.type.error.fmt.txt"), outputClass
                    .getName(), type.getExpectedClass().getName()));
        }
    }
}

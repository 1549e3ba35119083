package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.FileInfo;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.client.JobType;
import com.ralnoro.hadoop.ep.datatype.Time;
import com.ralnoro.hadoop.ep.datatype.Timestamp;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd.Columns;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.hdmd.schema.ObjectFactory;
import com.ralnoro.hadoop.ep.sequencefile.SASSequenceFileFactory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.xml.bind.JAXBException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.llap.LlapBaseInputFormat;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.security.DelegationTokenIdentifier;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hive.common.util.HiveVersionInfo;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;


/**
 * A few generic utility functions
 * 
 */

public class UtilityFunctions
{
 
    private static final Logger             logger  =
            Logger.getLogger(UtilityFunctions.class);

    public static final String              DATE_FORMAT = "MMddyyyy";

    public static final String              DATETIME_FORMAT = "ddMMMyyyy:hh:mm:ss";
    
    public static final String              TIME_FORMAT = "hh:mm:ss";
    
    private volatile static boolean         useHiveWarehouseConnector;
    
    private volatile static boolean         isHiveWarehouseConnectorChecked;
    
    private UtilityFunctions()
    {   // Cannot instantiate
    }
    
    public static int alignAt(int origSize, int boundary) 
    {
    int mod;

        mod = (origSize % boundary);
        
        return(origSize + ((mod != 0)?(boundary - mod):0));
    }

    public static long alignColumnsOffsets(ColumnMetadataInfo[] columnMetaInfo) 
            throws IOException
    {
    int  indx;
    int  byteLen;
    int  charLen;
    long offsetInBuffer;

        offsetInBuffer = 0;
        
        for (indx=0; indx<columnMetaInfo.length; indx++) {

            ColumnMetadataInfo column = columnMetaInfo[indx];
            
            switch (columnMetaInfo[indx].getDataType()) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.FLOAT : 
                case Types.REAL:
                case Types.INTEGER: 
                case Types.BIGINT:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.DECIMAL : 
                case Types.NUMERIC : {
                     byteLen = alignAt(column.getByteLength(), 8);
                     column.setByteLength(byteLen);
                     column.setIndOffset(offsetInBuffer);
                     column.setIndLength(8);
                     offsetInBuffer += 8;
                     column.setOffset(offsetInBuffer);
                     offsetInBuffer += byteLen;
                     break;
                }
                case Types.DOUBLE : {
                     byteLen = 8;
                     column.setByteLength(byteLen);
                     column.setIndOffset(-1);
                     column.setIndLength(0);
                     column.setOffset(offsetInBuffer);
                     offsetInBuffer += byteLen;
                     break;
                }
                case Types.CHAR:
                case Types.VARCHAR: {
                     charLen = column.getCharLength(); 
                     byteLen = charLen * 3;
                     byteLen = alignAt(byteLen, 8);
                     column.setByteLength(byteLen);
                     column.setIndOffset(offsetInBuffer);
                     column.setIndLength(16);
                     offsetInBuffer += 16;
                     column.setOffset(offsetInBuffer);
                     offsetInBuffer += byteLen;
                     break;
                }
                default : {
                     throw new IOException("Invalid or unsupported data type: " + column.getName() + " at " + column.getType() + 
                                           " ordinal " + (indx + 1));
                }
            }
            if (logger.isDebugEnabled()) {
                logger.info("ORDINAL       : " + column.getOrdinal() + " " + column.getName());
                logger.info("  CHAR/BUF/BYTE : " + column.getCharLength() + " / " + column.getBufferLength() + " / " + column.getByteLength());
                logger.info("  OFFSET        : " + column.getOffset());
                logger.info("  INDOFFSET     : " + column.getIndOffset());
                logger.info("  INDLENGTH     : " + column.getIndLength());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.info("Last offset in the aligned buffer [" + offsetInBuffer + "]");
        }
        return(offsetInBuffer);
    }

    public static long alignColumnsOffsets(Hdmd hdmd)
            throws IOException
    {
    int     indx;
    int     byteLen;
    int     charLen;
    int     offsetInBuffer;

        offsetInBuffer = 0;
        List<Columns.Column> columns = hdmd.getColumns().getColumn();
        for (indx=0; indx<columns.size(); indx++) {
            Columns.Column column = columns.get(indx);
            String dataType = column.getType().trim().toUpperCase();
            switch (dataType) {
                case "TINYINT"     :
                case "SMALLINT"    :
                case "FLOAT"       :
                case "REAL"        :
                case "INT"         :
                case "BIGINT"      :
                case "DATE"        :
                case "TIME"        :
                case "TIMESTAMP"   :
                case "DECIMAL"     :
                case "NUMERIC"     : {
                    byteLen = alignAt(column.getBytelength(), 8);
                    column.setBytelength(byteLen);
                    column.setIndOffset(offsetInBuffer);
                    column.setIndLength(8);
                    offsetInBuffer += 8;
                    column.setOffset(offsetInBuffer);
                    offsetInBuffer += byteLen;
                    break;
                }
                case "DOUBLE":    {
                    column.setBytelength(8);
                    column.setIndOffset(-1);
                    column.setIndLength(0);
                    column.setOffset(offsetInBuffer);
                    offsetInBuffer += 8;
                    break;
                }
                case "CHAR"        :
                case "VARCHAR"     : {
                    charLen = column.getCharlength();
                    byteLen = charLen * 3;
                    byteLen = alignAt(byteLen, 8);
                    column.setBytelength(byteLen);
                    column.setIndOffset(offsetInBuffer);
                    column.setIndLength(16);
                    offsetInBuffer += 16;
                    column.setOffset(offsetInBuffer);
                    offsetInBuffer += byteLen;
                    break;
                }
                default            : {
                    throw new IOException("Invalid or unsupported data type: " + column.getName() + " at " + column.getType() +
                                           " ordinal " + (indx + 1));
                }
            }
        }
        return(offsetInBuffer);
    }

    public static String getDateString(long date, String colType) 
    {
    Date      theDate;
    String    dateStr    = "";
    SimpleDateFormat sdf = null;
    
        theDate = new Date(date);
        if ("DATE".equalsIgnoreCase(colType)) {
            sdf = new SimpleDateFormat(DATE_FORMAT);
            dateStr  = sdf.format(theDate);
        }
        else if ("TIME".equalsIgnoreCase(colType)) {
            sdf = new SimpleDateFormat(TIME_FORMAT);
            dateStr  = sdf.format(theDate);
        }
        else if ("TIMESTAMP".equalsIgnoreCase(colType)) {
            sdf = new SimpleDateFormat(DATETIME_FORMAT);
            dateStr  = sdf.format(theDate);
        }
        
        return dateStr;
    }
    
    public static byte[] convertStringArrayIntoByteArray(String strings[]) {
    int    indx;
    int    totalLen;
    
        if ((strings == null) ||
            (strings.length == 0)) {
            return(new byte[0]);
        }
        totalLen = indx = 0;
        for (int i = 0;i < strings.length; i++)
            totalLen += strings[i].length();
        byte[] result = new byte[totalLen];
        for (int i = 0; i < strings.length;i++)
        {
            String s = strings[i];
            for (int j = 0;j < s.length(); j++)
               result[indx++] = ((byte) s.charAt(j));
        }
        return(result);    
    }

    public static String fillTailWith(char character,
                                      String name,   
                                      int maxSize) {
    int  leftSpace;
    char leftSpaces[];
    
        if (name.length() > maxSize) {
           name = name.substring(0,maxSize);
        } else if (name.length() < maxSize) {
           leftSpace = maxSize - name.length();
           leftSpaces = new char[leftSpace];
           Arrays.fill(leftSpaces,character);
           name = name + String.valueOf(leftSpaces);
        }
        return(name);
    }

    public static String fillHeadWith(char character,
                                      String name,   
                                      int maxSize) {
    int  leftSpace;
    char leftSpaces[];
    
        if (name.length() > maxSize) {
           name = name.substring(0,maxSize);
        } else if (name.length() < maxSize) {
           leftSpace = maxSize - name.length();
           leftSpaces = new char[leftSpace];
           Arrays.fill(leftSpaces,character);
           name = String.valueOf(leftSpaces) + name;
        }
        return(name);
    }

    /**
     * 
     * Mapping between JDBC data types and available conversions to C types:
    
     * Java/JDBC		ODBC/CLI		JD5 API(C)/MD Server(C)
     * -----------------------------------------------------
     * TINYINT			SQL_TINYINT		SQL_C_STINYINT
     * SMALLINT			SQL_SMALLINT	SQL_C_SSHORT
     * INT				SQL_INTEGER		SQL_C_SLONG
     * BIGINT			SQL_BIGINT		SQL_C_SBIGINT
     * FLOAT			SQL_REAL		SQL_C_FLOAT
     * DOUBLE			SQL_DOUBLE		SQL_C_DOUBLE
     * DECIMAL			SQL_DECIMAL		SQL_C_NUMERIC
     * VARCHAR			SQL_VARCHAR		SQL_C_CHAR
     * TIMESTAMP		SQL_TYPE_TIME	SQL_C_TIMESTAMP
     */
 
    public static int mapDataType2CType(ColumnMetadataInfo parameterInfo, int type) {
    int cType;

        parameterInfo.setDataType(type);
        switch (type) {
           case -10 :
           case Types.LONGVARCHAR :
           case Types.CHAR : 
           case Types.VARCHAR : {
              cType = 1;
              break;
           }
           // Wide character types are mapped to their narrow counterparts.
           case -9 : {
              parameterInfo.setDataType(Types.VARCHAR);
              cType = 1;
              break;
           }
           case -8 : {
              parameterInfo.setDataType(Types.CHAR);
              cType = 1;
              break;
           }
           case Types.BIT :
           case Types.TINYINT : {
              cType = 14;
              parameterInfo.setBufferLength(1); 
              break;
           }
           case Types.BIGINT : {
              cType = 8;
              parameterInfo.setBufferLength(8); 
              break;
           }
           case Types.BINARY :
           case Types.VARBINARY :
           case Types.LONGVARBINARY : {
              cType = 2; 
              break;
           }            
           case Types.DECIMAL : 
           case Types.NUMERIC : {
              cType = 5;
              parameterInfo.setBufferLength(16); 
              break;
           }
           case Types.INTEGER : {
              cType = 10;
              parameterInfo.setBufferLength(4); 
              break;
           }
           case Types.SMALLINT : {
              cType = 12;
              parameterInfo.setBufferLength(2); 
              break;
           }
           case Types.FLOAT : 
           case Types.REAL : {
              cType = 4;
              parameterInfo.setBufferLength(4); 
              break;
           }
           case Types.DOUBLE : {
              cType = 6;
              parameterInfo.setBufferLength(8); 
              break;
           }
           case Types.DATE : {
              cType = 17;
              parameterInfo.setBufferLength(4); 
              break;
           }
           case Types.TIME : {
              cType = 18;
              parameterInfo.setBufferLength(3); 
              break;
           }
           case Types.TIMESTAMP : {
              cType = 19;
              parameterInfo.setBufferLength(11); 
              break;
           }
           default : {
              cType = type;
           }
        }
        parameterInfo.setCDataType(cType);
        return(cType);
    }

    public static String getDataTypeAsString(int type)
    {
    String name = "UNKNOWN";

        switch (type) {
            case Types.NULL:
                name = "com.ralnoro.hdmd.Types.NULL";
                break;

            case Types.BOOLEAN:
                name = "com.ralnoro.hdmd.Types.BOOLEAN";
                break;

            case Types.BIT:
                name = "com.ralnoro.hdmd.Types.BIT";
                break;

            case Types.TINYINT:
                name = "com.ralnoro.hdmd.Types.TINYINT";
                break;

            case Types.SMALLINT:
                name = "com.ralnoro.hdmd.Types.SMALLINT";
                break;

            case Types.INTEGER:
                name = "com.ralnoro.hdmd.Types.INTEGER";
                break;

            case Types.BIGINT:
                name = "com.ralnoro.hdmd.Types.BIGINT";
                break;

            case Types.FLOAT:
                name = "com.ralnoro.hdmd.Types.FLOAT";
                break;

            case Types.REAL:
                name = "com.ralnoro.hdmd.Types.REAL";
                break;

            case Types.DOUBLE:
                name = "com.ralnoro.hdmd.Types.DOUBLE";
                break;

            case Types.NUMERIC:
                name = "com.ralnoro.hdmd.Types.NUMERIC";
                break;

            case Types.DECIMAL:
                name = "com.ralnoro.hdmd.Types.DECIMAL";
                break;

            case Types.CHAR:
                name = "com.ralnoro.hdmd.Types.CHAR";
                break;

            case Types.VARCHAR:
                name = "com.ralnoro.hdmd.Types.VARCHAR";
                break;

            case Types.LONGVARCHAR:
                name = "com.ralnoro.hdmd.Types.LONGVARCHAR";
                break;

            case Types.DATE:
                name = "com.ralnoro.hdmd.Types.DATE";
                break;

            case Types.TIME:
                name = "com.ralnoro.hdmd.Types.TIME";
                break;

            case Types.TIMESTAMP:
                name = "com.ralnoro.hdmd.Types.TIMESTAMP";
                break;

            case Types.BINARY :
                name = "com.ralnoro.hdmd.Types.BINARY";
                break;

            case Types.VARBINARY:
                name = "com.ralnoro.hdmd.Types.VARBINARY";
                break;

            case Types.LONGVARBINARY:
                name = "com.ralnoro.hdmd.Types.LONGVARBINARY";
                break;

            case Types.DATALINK:
                name = "com.ralnoro.hdmd.Types.DATALINK";
                break;

            case Types.OTHER:
                name = "com.ralnoro.hdmd.Types.OTHER";
                break;

            case Types.JAVA_OBJECT:
                name = "com.ralnoro.hdmd.Types.JAVA_OBJECT";
                break;

            case Types.DISTINCT:
                name = "com.ralnoro.hdmd.Types.DISTINCT";
                break;

            case Types.STRUCT:
                name = "com.ralnoro.hdmd.Types.STRUCT";
                break;

            case Types.ARRAY:
                name = "com.ralnoro.hdmd.Types.ARRAY";
                break;

            case Types.BLOB:
                name = "com.ralnoro.hdmd.Types.BLOB";
                break;

            case Types.CLOB:
                name = "com.ralnoro.hdmd.Types.CLOB";
                break;

            case Types.REF:
                name = "com.ralnoro.hdmd.Types.REF";
                break;
       }
       return(name);
    }

    public static String getJavaTypeClassName(int type) {
    String columnClassName;

        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                columnClassName =
                        "java.lang.String";
                break;

            case Types.NUMERIC:
            case Types.DECIMAL:
                columnClassName =
                        "java.math.BigDecimal";
                break;

            case Types.BIT:
                columnClassName = "java.lang.Boolean";
                break;

            case Types.TINYINT:
                columnClassName = "java.lang.Byte";
                break;

            case Types.SMALLINT:
                columnClassName = "java.lang.Short";
                break;

            case Types.INTEGER:
                columnClassName = "java.lang.Integer";
                break;

            case Types.BIGINT:
                columnClassName = "java.lang.Long";
                break;

            case Types.REAL:
                columnClassName = "java.lang.Float";
                break;

            case Types.FLOAT:
            case Types.DOUBLE:
                columnClassName = "java.lang.Double";
                break;

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                columnClassName = "byte";
                break;

            case Types.DATE:
                columnClassName = "java.sql.Date";
                break;
                
            case Types.TIME:
                columnClassName = Time.class.getName();
                break;
                
            case Types.TIMESTAMP:
                columnClassName = Timestamp.class.getName();
                break;
            default:
                columnClassName = "";
        }
        return(columnClassName);
    }

    public static int getObjectDataType(Object theObject) {
    int type = -1;
    
        if (theObject instanceof String) {
           type = Types.VARCHAR;
        }
        else if (theObject instanceof BigDecimal) {
            type = Types.NUMERIC;
        }
        else if (theObject instanceof Boolean) {
            type = Types.SMALLINT;
        }
        else if (theObject instanceof Byte) {
            type = Types.TINYINT;
        }
        else if (theObject instanceof Short) {
            type = Types.SMALLINT;
        }
        else if (theObject instanceof Integer) {
            type = Types.INTEGER;
        }
        else if (theObject instanceof Long) {
            type = Types.BIGINT;
        }
        else if (theObject instanceof Float) {
            type = Types.FLOAT;
        }
        else if (theObject instanceof Double) {
            type = Types.DOUBLE;
        }
        else if (theObject.getClass().isArray() &&
                 theObject.getClass().getComponentType() == byte.class) {
            type = Types.LONGVARBINARY;
        }
        else if (theObject instanceof java.sql.Date) {
            type = Types.DATE;
        }
        else if (theObject instanceof Time) {
            type = Types.TIME;
        }
        else if (theObject instanceof Timestamp) {
            type = Types.TIMESTAMP;
        }
        return (type);
    }
    
    public static String compressString(String value) {
    char   chars[];
    int    cur;
    int    nex;
    
        cur = 0;
        nex = 0;
        chars = value.toUpperCase().toCharArray();
        while (nex < chars.length) {
              if (chars[nex] == ' ') {
                 nex++;
                 continue;
              }
              chars[cur++] = chars[nex++];
        }
        return(new String(chars,0,cur));
    }
    
    
    public static boolean evaluateBooleanProperty(String sValue, boolean defaultValue)
    {
    boolean returnedValue = false;

        if ((sValue == null)                   ||
            (sValue.equals(""))) {
            returnedValue = defaultValue;
        }
        else {
             if (sValue.toUpperCase().equals("TRUE")) {
                returnedValue	= true;
             }
        }

        return(returnedValue);
    }

    
    public static int evaluateIntegerProperty(String sValue, int defaultValue)
    {
    int value;

        try {
            value = Integer.parseInt(sValue);
        } catch (Exception e) {
            value = defaultValue;
        }

        return(value);
    }
        
    
    public static String evaluateStringProperty(String sValue, String defaultValue)
    {
    String returnedValue;

        returnedValue = ((sValue == null)?defaultValue:
                ((sValue.equals("")?defaultValue:
                    sValue)));

        return(returnedValue);
    }

    public static int[] extractIntArrayFromIntegerVector(Vector<Integer> vector) 
    {
    int       indx;
    int[]     result;
    Integer[] values;

        values = new Integer[vector.size()];
        vector.toArray(values);
        result = new int[values.length];

        for (indx = 0; indx < values.length; indx++) {
              result[indx] = values[indx].intValue();
        }
        return(result);
    }
    
    
    public static void applyCalendar(Date date, Calendar cal)
    {
      if (cal == null) {
         return;
      }
      // Date's are created in the JVM's time zone. To read a
      // time without getting it adjusted we read it using the
      // desired calendar.
      
      Calendar target = Calendar.getInstance(cal.getTimeZone());
      target.clear();
      target.setTime(date);
      Calendar jvmCal = Calendar.getInstance();
      jvmCal.clear();
      jvmCal.setTime(date);
      // Compute the offset between the desired time zone and the
      // JVM's time zone at the time of the original date.
      int zoneOffset = target.get(Calendar.ZONE_OFFSET) - jvmCal.get(Calendar.ZONE_OFFSET);
      int dstOffset = target.get(Calendar.DST_OFFSET) - jvmCal.get(Calendar.DST_OFFSET);
      long tzOffset = zoneOffset + dstOffset;
      // Apply the time zone difference as milliseconds of time.
      date.setTime(date.getTime() - tzOffset);
    }

    public static void applyCalendar(Time time, Calendar cal)
    {
      if (cal == null) {
         return;
      }
         // Date's are created in the JVM's time zone. To read a
      // time without getting it adjusted we read it using the
      // desired calendar.
      Calendar target = Calendar.getInstance(cal.getTimeZone());
      target.clear();
      target.setTime(time);
      Calendar jvmCal = Calendar.getInstance();
      jvmCal.clear();
      jvmCal.setTime(time);
      // Compute the offset between the desired time zone and the
      // JVM's time zone at the time of the original date.
      int zoneOffset = target.get(Calendar.ZONE_OFFSET) - jvmCal.get(Calendar.ZONE_OFFSET);
      int dstOffset = target.get(Calendar.DST_OFFSET) - jvmCal.get(Calendar.DST_OFFSET);
      long tzOffset = zoneOffset + dstOffset;
      // Apply the time zone difference as milliseconds of time.
      time.setTime(time.getTime() - tzOffset);
    }

    public static void applyCalendar(Timestamp timestamp, Calendar cal)
    {
    int nanoSec;
    
      if (cal == null) {
         return;
      }
      // Date's are created in the JVM's time zone. To read a
      // time without getting it adjusted we read it using the
      // desired calendar.
      nanoSec = timestamp.getNanos();
      
      Calendar target = Calendar.getInstance(cal.getTimeZone());
      target.clear();
      target.setTime(timestamp);
      Calendar jvmCal = Calendar.getInstance();
      jvmCal.clear();
      jvmCal.setTime(timestamp);
      // Compute the offset between the desired time zone and the
      // JVM's time zone at the time of the original date.
      int zoneOffset = target.get(Calendar.ZONE_OFFSET) - jvmCal.get(Calendar.ZONE_OFFSET);
      int dstOffset = target.get(Calendar.DST_OFFSET) - jvmCal.get(Calendar.DST_OFFSET);
      long tzOffset = zoneOffset + dstOffset;
      // Apply the time zone difference as milliseconds of time.
      timestamp.setTime(timestamp.getTime() - tzOffset);
      timestamp.setNanos(nanoSec);
    }

    public static String escapeStringValue(String value,
                                           char   theChar)
    {
    char   chars[];
    char   newChars[];
    int    i;
    int    j;
    int    count;
    
        chars = value.toCharArray();
        count = 0;
        for (i=0;i<chars.length;i++) {
             if (chars[i] == theChar)
                count++;
        }
        if (count > 0) {
           newChars = new char[chars.length + count];
           for (j=i=0;i<chars.length;i++) {
                if (chars[i] == theChar)
                   newChars[j++] = chars[i];
                newChars[j++] = chars[i];
           }
           value = new String(newChars);
        }
        return(value);
    }

    public static Properties loadProperties(String fileName) 
            throws IOException
    {
    boolean       isLoaded;
    File          propFile;
    Properties    props;
    InputStream   propStream;
    ResourceBundle messages;
    String         msg;

        isLoaded     = false;
        propStream   = null;
        props        = new Properties();
        try {
            propFile = new File(fileName);
            propStream = new FileInputStream(propFile);
            props.load(propStream);
            isLoaded = true;
        } catch (Exception e) {
              messages = MapperUtil.getResourceBundle(Locale.getDefault());
              msg = MessageFormat.format(messages.getString("epjobclient.factory.load.properties.error1.txt"), fileName);
              logger.info(msg); 
        }
        if (!isLoaded) {
           propStream = SASSequenceFileFactory.class.getResourceAsStream(fileName);
        }
        if (propStream == null) {
            messages = MapperUtil.getResourceBundle(Locale.getDefault());
            msg = MessageFormat.format(messages.getString("epjobclient.factory.load.properties.error2.txt"), fileName);
            throw new IOException(msg);
        }
        props.load(propStream);
        return(props);
    }

    public static MetadataInfo getMetadataFromFile(Configuration hdfsConf, String metadataFileName)
    {
      FileInfo              fileInfo;
      FileMetadata          fileMeta;
      MetadataInfo          metadataInfo;
      ResourceBundle        messages;
      String                msgDetail;

         if ((metadataFileName == null) ||
             (metadataFileName.length() <= 0)){
             messages = MapperUtil.getResourceBundle(hdfsConf);
             msgDetail = messages.getString("communication.output.metadata.file.name.error.txt");
             throw new RuntimeException(msgDetail);
         }
         fileInfo = new FileInfo();
         fileInfo.setFileLocation(metadataFileName);
         fileMeta = new FileMetadata();
         try {
            metadataInfo = fileMeta.getMetadata(fileInfo, hdfsConf);
         } catch (MetadataException e) {
           messages = MapperUtil.getResourceBundle(hdfsConf);
           msgDetail = MessageFormat.format(messages.getString("metadata.read.failed.fmt.txt"), metadataFileName);
           throw new RuntimeException(msgDetail);
         } 
         if (metadataInfo == null) {
            messages = MapperUtil.getResourceBundle(hdfsConf);
            msgDetail = MessageFormat.format(messages.getString("metadata.read.failed.fmt.txt"),metadataFileName);
            throw new RuntimeException(msgDetail);
         }
         return(metadataInfo);
    }
    
    public static MetadataInfo getSequenceFileMetadata(Configuration  config,
                                                       String fileName) throws IOException {
    SequenceFile.Reader reader=null;
    MetadataInfo metadataInfo;

        Path filePath = new Path(fileName); 
        FileSystem fs = filePath.getFileSystem(config);  
        try {  
              reader = new SequenceFile.Reader(fs, filePath, config);
              metadataInfo = getSequenceFileMetadata(reader, config);  
            } finally {  
              if (reader != null) {  
                  reader.close(); 
              }  
            } 
       return(metadataInfo);
    } 
    
    public static MetadataInfo getSequenceFileMetadata(SequenceFile.Reader reader,
                                                       Configuration  config) {
    SequenceFile.Metadata metaObj = reader.getMetadata();   
    FileMetadata          fileMeta;
    MetadataInfo          metadataInfo;
    ResourceBundle        messages;
    String                msgDetail;

       Text hdmd = metaObj.get(new Text("HDMD"));  
       byte[] hdmdBytes = hdmd.getBytes();
       try {
           fileMeta = new FileMetadata();
           metadataInfo = fileMeta.getMetadata(hdmdBytes, config, false);
           metadataInfo.setHdmdBytes(hdmdBytes);
       } catch (MetadataException e) {
            messages = MapperUtil.getResourceBundle(config);
            msgDetail = MessageFormat.format(messages.getString("metadata.read.failed.fmt.txt"), "HDMD from Sequence File Header"); 
            throw new RuntimeException(msgDetail);
       }
       return(metadataInfo);
    }
    
    public static void printHexaString(byte[] bytes)
    {
    StringBuilder sb;

       logger.debug("Number of bytes: " + bytes.length);
       sb = new StringBuilder();
       for(int i = 0; i < bytes.length; i++) {
  	     sb.append(String.format("%02X ", bytes[i]));
       }
        logger.debug(sb.toString());
    }
    
    public static ByteBuffer readFileIntoDirectBuffer(String fileName,
                                                      JobConf jobConf) 
            throws IOException
    {
    byte[]         bytes;
    long           fileSize;
    int            count;
    int            bytesRead;
    FileSystem     fs;
    Path           filePath;
    FSDataInputStream is;
    ByteBuffer     buffer;
    
        is = null;
        bytesRead = 0;
        try {
            filePath = new Path(fileName);
            fs = filePath.getFileSystem(jobConf);
            is = fs.open(filePath);
            fileSize = fs.getFileStatus(filePath).getLen();
            bytes = new byte[(int)fileSize];
            buffer = ByteBuffer.allocateDirect((int)fileSize);
            while (bytesRead < bytes.length) {
                count = is.read(bytes, bytesRead, bytes.length - bytesRead);
                bytesRead += count;
            }
        } finally {
            if (is != null){
               is.close();
            }
        }
        buffer.put(bytes,0,bytes.length);
        buffer.flip();
        return(buffer);
    }
    
    public static byte[] readHDFSFileIntoByteArray(Configuration config,
                                                   String fileName) 
            throws IOException
    {
    byte[]         bytes;
    int            count;
    int            bytesRead;
    FileSystem     fs;
    Path           filePath;
    FSDataInputStream is;
    int fileSize;
    
        is = null;
        bytesRead = 0;
        try {
            filePath = new Path(fileName);
            fs = filePath.getFileSystem(config);
            is = fs.open(filePath);
            fileSize = (int)fs.getFileStatus(filePath).getLen();
            bytes = new byte[fileSize];
            while (bytesRead < fileSize) {
                count = is.read(bytes, bytesRead, fileSize - bytesRead);
                bytesRead += count;
            }
            if (bytesRead != fileSize) {
               throw new IOException("Number of bytes read[" + bytesRead + 
                                     " ] from file " + fileName + " is different from actual file size[" + fileSize + "]");
             }
        } finally {
            if (is != null){
               is.close();
            }
        }
        return(bytes);
    }
    
    public static NativeBuffer readFileIntoTKNativeBuffer(String fileName,
                                                          Configuration hadoopConf) 
            throws IOException {
    long      fileSize;
    int       oneByte;
    FileSystem fs;
    Path      filePath;
    FSDataInputStream inStream;
    NativeBuffer nativeBuffer;
    
        nativeBuffer = null;
        inStream = null;        
        try {
            filePath = new Path(fileName);
            fs = filePath.getFileSystem(hadoopConf);  
            inStream = fs.open(filePath);
            fileSize = fs.getFileStatus(filePath).getLen();
            nativeBuffer = NativeBuffer.allocateTKNative(0,fileSize);
            while ((oneByte = inStream.read()) != -1) {
                nativeBuffer.append((byte)oneByte);
            }
        } finally {
            if (inStream != null){
               inStream.close();
            }
        }
        return(nativeBuffer);
    }
    
    public static NativeBuffer readBytesIntoTKNativeBuffer(byte[] bytes) {
    NativeBuffer nativeBuffer;

        nativeBuffer = NativeBuffer.allocateTKNative(0,bytes.length);
        for (int i = 0;i < bytes.length; i++) 
            nativeBuffer.append(bytes[i]);
        return(nativeBuffer);
    }

    public static NativeBuffer readBytesIntoTKNativeBuffer(byte[] bytes,
                                                           NativeBuffer nativeBuffer) {

        for (int i = 0;i < bytes.length; i++) 
            nativeBuffer.append(bytes[i]);
        return(nativeBuffer);
    }
    
    public static ByteBuffer getDirectByteBufferFromFile(String fileName)
            throws IOException
    {
    ByteBuffer       buffer;
    FileChannel      fileChannel;
    long             size;
    FileInputStream  fileInStream;

        fileInStream = new FileInputStream(fileName);
        fileChannel = fileInStream.getChannel();
        size = fileChannel.size();
        buffer = ByteBuffer.allocateDirect((int) size);
        fileChannel.read(buffer);
        buffer.rewind();
        fileChannel.close();
        fileInStream.close();
        return(buffer);
    }
    
    public static byte[] readLocalFileIntoArray2(String fileName) throws IOException {
    FileInputStream fis = null;
    byte[] bytes=null;
    File file;
    int length;
    
        try {
            file = new File(fileName);
            fis = new FileInputStream(file);
            length = (int)file.length();
            bytes = new byte[length];
            fis.read(bytes);
        }finally {
            if (fis != null) {
               fis.close();
            }
        }
        return(bytes);
    }

    public static byte[] readLocalFileIntoArray(String fileName) 
            throws IOException 
    {
    int offset;
    int bytesRead;
    
    FileInputStream input = null;
    byte[] bytes=null;
    int size;
    File file = new File(fileName);

        if(!file.exists()) {
           throw new FileNotFoundException(fileName);
        }
        size = (int)file.length();
        if(size == 0) {
           return(new byte[0]);
        }
        try {
            offset = 0;
            input = new FileInputStream(file);
            bytes = new byte[size];
            while ((offset < size) &&
                   ((bytesRead = input.read(bytes, offset, size - offset)) != -1)) {
                   offset += bytesRead;
              }
              if(offset != size) {
                  throw new IOException("Number of bytes read [" + offset + "] differs from the file size [" + size + "]");
              }
        } finally {
            if (input != null){
               input.close();
            }
        }
        return(bytes);
    }
    
    public static byte[] getDS2BytesFromFile(Configuration conf, String ds2FileName) throws IOException {
    byte[] ds2Bytes;
    String[] split;
    boolean isLocal = false;
    
        if ((ds2FileName == null) ||
                (ds2FileName.length() == 0)) {
             throw new IOException("DS2 program or Item Store file name must be specified.");
        }
        split = ds2FileName.split(":", 2);
        if (split.length > 1) {
           if (split[0].equalsIgnoreCase("local") ||
               split[0].equalsIgnoreCase("localfs")) {
               ds2FileName = split[1];
               isLocal = true;
           }
        }
        if (isLocal) {
            ds2Bytes = readLocalFileIntoArray(ds2FileName);
        }
        else {
           ds2Bytes = readHDFSFileIntoByteArray(conf, ds2FileName);
        }
        return(ds2Bytes);
    }
    
    
    public static String getTaskTypePartition(JobConf jobConf) {
    String   partition;
    String   taskType;
    NumberFormat numberFormat;
    int      partitionNum;
        
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumIntegerDigits(5);
        numberFormat.setGroupingUsed(false);
        partitionNum = jobConf.getInt("mapreduce.task.partition",0);
        partition = numberFormat.format(partitionNum);
        taskType = jobConf.getBoolean("mapreduce.task.ismap", true) ? "M" : "R";
        return(taskType + partition);
    }
    

    
    public static void loadIntoConfiguration(Configuration config,
                                              String configFolder) {
       loadIntoConfiguration(config, configFolder, null);
    }
    
    public static void loadIntoConfiguration(Configuration config,
                                             String configFolder,
                                             String _CONFIG_SITES[]) {
        if (_CONFIG_SITES == null) {
            _CONFIG_SITES = new String[] { 
                "core-site.xml",
                "hdfs-site.xml",
                "mapred-site.xml",
                "yarn-site.xml",
                "hive-site.xml",
                "hbase-site.xml",
                "sasep-site.xml"};
        }
        for (int i = 0;i < _CONFIG_SITES.length; i++) {
             config.addResource(new Path(configFolder + OSInformation.getFileSeparator() + _CONFIG_SITES[i]));
        }
    }

    public static void loadIntoConfiguration(Configuration config,
            String _CONFIG_SITES[]) {
        URL url;

         if (_CONFIG_SITES == null) {
             _CONFIG_SITES = new String[] { 
                 "core-site.xml",
                 "hdfs-site.xml",
                 "mapred-site.xml",
                 "yarn-site.xml",
                 "hive-site.xml",
                 "hbase-site.xml",
                 "sasep-site.xml"};
         }
         ClassLoader classLoader = Thread.currentThread()
                 .getContextClassLoader();
         if (classLoader == null) {
             classLoader = UtilityFunctions.class.getClassLoader();
         }
         for (int i = 0; i < _CONFIG_SITES.length; i++) {
             url = classLoader.getResource(_CONFIG_SITES[i]);
             if (url != null) {
                 config.addResource(url);
             }
         }
    }

    
    public static boolean loadIntoConfigurationFromClasspath(Configuration config,
                                                             String configFile) {
    URL url;
    String loadedFlag;
    boolean isLoaded;
    
        loadedFlag = "is." + configFile + ".loaded";
        synchronized(config) {
            isLoaded = config.getBoolean(loadedFlag, false);
            if (!isLoaded) {
                url = loadConfigurationFileFromClasspath(configFile);
                if (url != null) {
                   config.addResource(url);
                   config.setBoolean(loadedFlag, true);
                   logger.info("Configuration file " + configFile + " has been loaded. [" + url.toString() + "]"); 
                   return(true);
                }
            } else {
                     logger.info("Configuration file " + configFile + " is already loaded."); 
                     return(true);              
            }
            return(false);
        }
    }
    
    
    public static URL loadConfigurationFileFromClasspath(String configFile) {
    URL url;
    
         ClassLoader classLoader = Thread.currentThread()
                 .getContextClassLoader();
         if (classLoader == null) {
             classLoader = UtilityFunctions.class.getClassLoader();
         }
         url = classLoader.getResource(configFile);
         return(url);
    }
    
    public static void loadSasepSiteXmlIntoConfiguration(Configuration config) 
            throws IOException {
    String[] _CONFIG_SITES;
    InputStream stream;
    
        _CONFIG_SITES = new String[] { 
                "sasep-site.xml"};
        
         ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
         if (classLoader == null) {
           classLoader = UtilityFunctions.class.getClassLoader();
         }
         for (int i = 0; i < _CONFIG_SITES.length; i++) {
              stream = classLoader.getResourceAsStream(_CONFIG_SITES[i]);
              config.addResource(stream);
              if (stream != null) {
                  config.size();
                  stream.close();
              }
         }
    }

    public static String copyWindowsUNCFileToJavaTemp(String localFileName) 
            throws IOException {
    File tempFolderFile;
    File sourceFile;
    File targetFile;
    String osName;
    String uuid;
    String tempFolder;
    String name;
    String tempLocalFileName;
    
        osName = OSInformation.getOsName().toLowerCase();
        if (osName.startsWith("windows") &&
            localFileName.startsWith("\\\\")) {
            uuid = UUID.randomUUID().toString().replaceAll("-", "");
            tempFolder = OSInformation.getJavaTempDir() + OSInformation.getFileSeparator() + "sas" + uuid;
            tempFolderFile = new File(tempFolder);
            tempFolderFile.mkdir();
            sourceFile = new File(localFileName);
            name = sourceFile.getName();
            tempLocalFileName = tempFolder + OSInformation.getFileSeparator() + name;
            targetFile = new File(tempLocalFileName);
            copyFileUsingStream(sourceFile,targetFile);
            localFileName = tempLocalFileName;
        }
        return(localFileName);
    }
    
    public static int getProcessPID() 
            throws IOException {
    String[] command;
    Process process;
    int length;
    int pid;
    byte[] buffer;
    
        buffer = new byte[100];
        command = new String[] { "bash",
                                  "-c",
                                  "echo -n $PPID"};
         process = Runtime.getRuntime().exec(command);
         
         InputStream in = process.getInputStream();
         length = in.read(buffer);
         pid = Integer.parseInt(new String(buffer,0,length));
         logger.info("Java process PID = " + pid);
         process.destroy();
         return(pid);
         
    }
    
    public static boolean deleteFile(Configuration conf, String folder) 
            throws IOException   {
    boolean isOk = false;
    Path    path;
    FileSystem fs;
        if ((folder != null) &&
             (folder.length() > 0)) {
            path = new Path(folder);
            fs = path.getFileSystem(conf);
            if (fs.exists(path)) {
                isOk = fs.delete(path,true);
                if (isOk) {
                    logger.info("Deleted " + folder);
                }
                else {
                    logger.info("File could not be deleted: " + folder);
                }
            }
        }
        return(isOk);
    }
    
    public static void deleteTemporaryFiles(JobConf jobConf) 
            throws IOException {
    String epTempDir;
    Path   outputPath;
    FileSystem fs;
    boolean isDeleteHDMD;
    boolean isDeleteOutput;
    int jobType;
    
        logger.info("Conditionally deleting SAS Embedded Process temporary files.");
        jobType = jobConf.getInt(InputParms.SAS_EP_JOB_TYPE.getConfigParm(), JobType.DATASTEPACCELERATOR.getType());
        // Delete intermediate distribution mapping file, if generated.
        deleteFile(jobConf, jobConf.get(InputParms.SAS_EP_SUPERREADER_DISTRIBUTION_MAP_DIR.getConfigParm()));
        deleteFile(jobConf,jobConf.get(InputParms.SAS_EP_USER_PROVIDED_FILES_TEMP_FOLDER.getConfigParm()));
        deleteFile(jobConf,jobConf.get(InputParms.SAS_EP_JOB_CONF_FILE_NAME.getConfigParm()));
        if (!MapperUtil.isGridInputMode(jobConf) &&
            !MapperUtil.isGridOutputMode(jobConf) &&
            (JobType.getJobType(jobType) != JobType.DATASTEPACCELERATOR) &&
            (JobType.getJobType(jobType) != JobType.CODEACCELERATOR)) {
            epTempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(),"").trim();
            if ((epTempDir.length() > 0) &&
                !epTempDir.equals("/tmp")) {
                logger.info("Deleting SAS Embedded Process temporary folder: " + epTempDir);
                deleteFile(jobConf,epTempDir);
            }
        }
        isDeleteHDMD = jobConf.getBoolean(InputParms.SAS_EP_IS_DELETE_INPUT_METADATA.getConfigParm(), false);
        if (isDeleteHDMD) {
            deleteFile(jobConf,jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm()));
        }
        isDeleteOutput = jobConf.getBoolean(InputParms.SAS_EP_IS_DELETE_OUTPUT_FOLDER.getConfigParm(), false);
        if (isDeleteOutput) {
            outputPath = FileOutputFormat.getOutputPath(jobConf);
            if (outputPath != null) {
                fs = outputPath.getFileSystem(jobConf);
                if (fs.exists(outputPath)) {
                   fs.delete(outputPath,true);
                   logger.info("Deleted output folder: " + outputPath.toUri().getPath());
                }
            }
        }
    }
    
    public static boolean deleteFolderRecursively(Configuration conf, String folder) 
            throws IOException {
    boolean isOk;
    
        isOk = false;
        if ((folder != null) &&
            (folder.length() != 0)) {
            isOk = deleteFile(conf, folder);
        }
        return(isOk);
    }
    
    public static boolean isFileExist(Configuration conf, String fileName) 
            throws IOException {
    boolean isExists;
    FileSystem fs;
    Path path;
    
        isExists = false;
        if ((fileName != null) &&
            (fileName.length() != 0)) {
            path = new Path(fileName);
            fs = path.getFileSystem(conf);
            isExists = fs.exists(path);
        }
        return(isExists);
    }
    
    public static boolean isDirectory(Configuration conf, String fileName) 
            throws IOException {
    boolean isDirectory;
    FileSystem fs;
    Path      path;
    FileStatus fileStatus;
    
        isDirectory = false;
        if ((fileName != null) &&
            (fileName.length() != 0)) {
            path = new Path(fileName);
            fs = path.getFileSystem(conf);
            fileStatus = fs.getFileStatus(path);
            isDirectory = fileStatus.isDirectory();
        }
        return(isDirectory);
    }
    
    public static boolean makeDirectory(Configuration conf, String folder) 
            throws IOException {
    boolean isOk;
    FileSystem fs;
    Path      path;
   
        isOk = false;
        if ((folder != null) &&
            (folder.length() != 0)) {
            path = new Path(folder);
            fs = path.getFileSystem(conf);
            isOk = fs.mkdirs(path);
        }
        return(isOk);
    }
    
    public static String serializeJobConf(JobConf jobConf)
            throws IOException {
    FSDataOutputStream output;
    String tempDir;
    String tempFileName;
    UUID   uuid;
    
        output = null;
        tempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(),"/tmp");
        uuid = UUID.randomUUID();
        tempFileName = tempDir + "/sasep-" + uuid.toString() + ".jobconf";
        jobConf.set(InputParms.SAS_EP_JOB_CONF_FILE_NAME.getConfigParm(),tempFileName);
        try {
            Path tempPathName = new Path(tempFileName);
            FileSystem fs = tempPathName.getFileSystem(jobConf);
            output = fs.create(tempPathName);
            jobConf.write(output);
        } finally {
            if (output != null) {
                output.flush();
                output.close();
            }
        }
        return(tempFileName);
    }
    
    public static JobConf deserializeJobConf(String fileName)
            throws IOException {
    JobConf jobConf;
    FSDataInputStream input;
    

        input = null;
        jobConf = new JobConf();
        try {
            Configuration conf = new Configuration();
            Path tempPathName = new Path(fileName);
            FileSystem fs = tempPathName.getFileSystem(conf);
            input = fs.open(tempPathName);
            jobConf.readFields(input);
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return(jobConf);
    }
    
    
    public static String writeTokenToFile(Configuration config,
            String tempDir,
            Token<DelegationTokenIdentifier> token)
                    throws IOException {
    FSDataOutputStream output;
    String tempFileName;
    FileSystem fileSystem;
    Path path;
    
        output = null;
        tempFileName = tempDir + "/sasep-" + UUID.randomUUID().toString() + ".token";
        logger.info("Saving token file " + tempFileName);
        try {
            path = new Path(tempFileName);
            fileSystem = path.getFileSystem(config);
            output = fileSystem.create(path);
            token.write(output);
        } finally {
            if (output != null) {
                output.flush();
                output.close();
            }
        }
        return(tempFileName);
    }
    
    public static void loadHiveDelegationTokensFromFile(JobConf jobConf)
            throws IOException {
    Credentials jobCreds;
    Token<DelegationTokenIdentifier> delegationToken;
    Text tokenAlias1;
    Text tokenAlias2;
    Text tokenAlias;
    String tokenFile;
    UserGroupInformation currentUser;
    
        jobCreds = jobConf.getCredentials();
        currentUser = UserGroupInformation.getCurrentUser();
        logger.info("Current user: [" + currentUser.getUserName() + "]");

        tokenFile = jobConf.get(InputParms.SAS_EP_HIVE_TOKEN_FILE_LOCATION.getConfigParm(),null);
        if (tokenFile != null) {
           delegationToken = readTokenFromFile(jobConf, tokenFile);
           tokenAlias1 = new Text("hive.server2.delegation.token");
           tokenAlias2 = new Text("hiveserver2ClientToken");
           jobCreds.addToken(tokenAlias1, delegationToken);
           jobCreds.addToken(tokenAlias2, delegationToken);
           currentUser.addToken(tokenAlias1,delegationToken);
           currentUser.addToken(tokenAlias2,delegationToken);
           logger.info("Added tokens [" + tokenAlias1 + "] [" + tokenAlias2 + "] to user credentials.");
           logger.info("Hive Server delegation token " + delegationToken.getKind() + "/" +
                       delegationToken.getService() + " has been added to user's credentials."); 
        }
        tokenFile = jobConf.get(InputParms.SAS_EP_HIVE_METASTORE_TOKEN_FILE_LOCATION.getConfigParm(),null);
        if (tokenFile != null) {
           delegationToken = readTokenFromFile(jobConf, tokenFile);
           tokenAlias = new Text("HIVE_METASTORE_TOKEN");
           jobCreds.addToken(tokenAlias, delegationToken);
           currentUser.addToken(tokenAlias,delegationToken);
           logger.info("Hive Metastore delegation token " + delegationToken.getKind() + "/" +
                   delegationToken.getService() + " has been added to user's credentials."); 
        }
    }
        
        
    public static Token<DelegationTokenIdentifier> readTokenFromFile(Configuration config, 
            String fileName)
                    throws IOException {
    FSDataInputStream input;
    Token<DelegationTokenIdentifier> token;
    FileSystem fileSystem;
    Path path;
    
        input = null;
        token = new Token<DelegationTokenIdentifier>();
        try {
            path = new Path(fileName);
            fileSystem = path.getFileSystem(config);
            input = fileSystem.open(path);
            token.readFields(input);
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return(token);
    }
    
    
    public static void loadTokenFileIntoJobCredential(JobConf jobConf,
                                                      String tokenFileLocation) 
                                                        throws IOException {
    DataInputStream dis;
    File tokenFile;
    InputStream is;
    
        tokenFile = new File(tokenFileLocation);
        is = new FileInputStream(tokenFile);
        dis = new DataInputStream(is);
        jobConf.getCredentials().readTokenStorageStream(dis);
        dis.close();
    }
    
    
    public static String[] getStringArrayFromVector(Vector<String> argsVector) {
    int indx;
    int size;
    String        args[];
    
        if ((argsVector != null) &&
            (argsVector.size() != 0)) {
            size = argsVector.size();
            args = new String[size];
            for (indx = 0;indx < size; indx++) {
                 args[indx] = argsVector.get(indx);
            }
            return(args);
        } 
        return(new String[0]);
    }
    
    public static <K,V> InputFormat<K,V> constructInputFormatClass(JobConf jobConf, 
                                                                   String fileType,
                                                                   boolean isNewFramework) 
                                                                       throws IOException {
    FileType epFileType;
    InputFormat<K,V> innerInputFormat;
    Class<?> inputFormatClass;
    
         epFileType = FileType.valueOf(fileType.toUpperCase());
         if (epFileType == null) {
            throw new IOException("Unable to get splits. " + fileType + " is an invalid file type." + fileType);
         }
         try { 
              if (isNewFramework) {
                 inputFormatClass = epFileType.getInputFormatClass();
              }
              else {
                 inputFormatClass = epFileType.getOldInputFormatClass();
              }
              Constructor<?> constr = inputFormatClass.getConstructor(); 
              innerInputFormat = (InputFormat<K,V>)constr.newInstance();
              if (innerInputFormat instanceof JobConfigurable) {
                  ((JobConfigurable)innerInputFormat).configure(jobConf);
              }
         } catch (Exception e) {
                 throw new IOException(e.getMessage(), e);
         }
         logger.info("Constructed inner input format [" + innerInputFormat.getClass().getName() + "]");
         return(innerInputFormat);
    }
    
    
    public static String getTaskAttemptId(Configuration conf) {
    String taskID;
    String processName;
    
         taskID = conf.get("mapreduce.task.attempt.id");
         if (taskID == null) {
            taskID = conf.get("mapred.task.id");
            if (taskID == null) {
               processName = ManagementFactory.getRuntimeMXBean().getName();
               taskID = "attempt_0000000000000_0000_m_000000_" + Long.parseLong(processName.split("@")[0]);
            }
         }
         return(taskID);
    }
    
    public static String writeHdmdToFile(JobConf jobConf,
                                         Hdmd inputHDMD) 
                                             throws IOException {
    String tempDir;
    String fileName;
    byte[] bytes;
    
        tempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(),"/tmp");
        fileName = tempDir + "/sasmetadata_sif_" + UUID.randomUUID().toString() + ".sashdmd";
        jobConf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), fileName);
        jobConf.setBoolean(InputParms.SAS_EP_IS_DELETE_INPUT_METADATA.getConfigParm(), true);
        bytes = HdmdFactory.createXml(inputHDMD);
        writeBlobToHDFS(jobConf, fileName, bytes);
        return(fileName);
    }
    
    public static String writeBlobToHDFS(Configuration config,
                                         String fileName,
                                         byte[] bytes) 
                                             throws IOException {
    
    FSDataOutputStream writer;
    
    writer = null;
        try {
            Path filePath = new Path(fileName); 
            FileSystem fs = filePath.getFileSystem(config);  
            writer = fs.create(filePath, true);
            writer.write(bytes);
            writer.flush();  
        } finally {

           if (writer != null) {
              writer.close();
           }
        }
        return(fileName);
    }
    
    public static void cleanUpPreviousTaskExecutionOutputFiles(JobConf conf, 
                                                               String outputKey)
                                                                       throws IOException {
    Path      outputPath;
    String    filePrefix;
    FileStatus outFileStatus;
    FileSystem fs;
    String fileName;
    FileStatus[] filestats;
    
        filePrefix = "sasdata-" + outputKey + "-";
        outputPath = FileOutputFormat.getOutputPath(conf);
        if (outputPath != null) {
            fs = outputPath.getFileSystem(conf);
            if (fs.exists(outputPath)) {
               outFileStatus = fs.getFileStatus(outputPath);
               if (!outFileStatus.isDirectory()){
                  throw new IOException("Output folder " + outputPath.toString() + " is not a directory.");
               }
               filestats = fs.listStatus(outputPath);
               for (FileStatus filestat:filestats) {
                    fileName = filestat.getPath().getName();
                    if (fileName.startsWith(filePrefix)) {
                       fs.delete(filestat.getPath(), true);
                    }
               }
            }
        }
    }
    
    
    public static void setJVMEnvironmentVariable(String name, String value)
            throws IOException
    {
    Map<String, String> _JVM_UNMODIFIABLE_ENV_MAP;
    Map<String, String> modifiableMap; 
    Class<?>            envMapClass;
    Field               mField;
    String              valueSet;
        
        if (name == null || name.length() == 0) {
            return;
        }
        
        valueSet = System.getenv(name);
        if (valueSet != null && valueSet.equals(value)) {
            return;
        }

        try {
            _JVM_UNMODIFIABLE_ENV_MAP = System.getenv();
            
            // Ensure that only a single thread can alter the Java environment variables.
            synchronized (_JVM_UNMODIFIABLE_ENV_MAP) {
                envMapClass = _JVM_UNMODIFIABLE_ENV_MAP.getClass();
                mField = envMapClass.getDeclaredField("m");
                mField.setAccessible(true);
                modifiableMap = (Map) mField.get(_JVM_UNMODIFIABLE_ENV_MAP);
                modifiableMap.put(name, value);
                mField.setAccessible(false);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
    
    public static Hdmd readMetadataFromFile(Configuration conf,
                                            String      fileName)
                                                    throws IOException {
    FSDataInputStream stream;
    
        if ((fileName == null) ||
            (fileName.length() == 0)) {
            return(null);
        }
        stream = null;
        try {
            Path metaPath = new Path(fileName); 
            FileSystem fs = metaPath.getFileSystem(conf);  
            stream = fs.open(metaPath);
            return(HdmdFactory.createHdmd(new InputSource(stream)));  
       } catch (JAXBException e) {
            throw new IOException(e);  
       } finally {

           if (stream != null) {
              stream.close();
           }
        }
    }
    
    
    public static List<Columns.Column> getAllTemplateInputHdmdColumns(Configuration config) 
            throws IOException {
    Hdmd templateMetadataInfo;
    byte[] xml;
    String xmlString;
    List<Columns.Column> templateColumns;
    FSDataInputStream  stream;
    String templateHdmdFile;
    
        templateHdmdFile = config.get(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm(), "").trim();
        if (templateHdmdFile.length() == 0) {
           return(null);
        }
        stream = null;
        try {
            Path templatePath = new Path(templateHdmdFile); 
            FileSystem fs = templatePath.getFileSystem(config);  
            stream = fs.open(templatePath);
            templateMetadataInfo = HdmdFactory.createHdmd(new InputSource(stream));
            if ((templateMetadataInfo.getColumns() == null) ||
                (templateMetadataInfo.getColumns().getColumn().size() == 0)) {
                xml = HdmdFactory.createXml(templateMetadataInfo);
                xmlString = new String(xml);
                throw new IOException("No columns definition found in template HDMD file.\n" + xmlString);
            }
            templateColumns = templateMetadataInfo.getColumns().getColumn();
       } catch (JAXBException e) {
            throw new CodeAcceleratorException(e);  
       } finally {

           if (stream != null) {
              stream.close();
           }
        }

       return(templateColumns);
    }
    
    
    
    private static List<Columns.Column> getSelectColumnListFromTemplateInputHdmd(Configuration config) 
            throws IOException {
        
    List<Columns.Column> templateColumns;    
    List<Columns.Column> selectColumnList;
    int               ordinal;
    Iterator<Columns.Column> itCols;
    Columns.Column column;
    
        templateColumns = getAllTemplateInputHdmdColumns(config);

        // No template HDMD file is configured.
        if (templateColumns == null) {
           return(null);
        }
        selectColumnList = new ArrayList<Columns.Column>();
        ordinal = 1;
        itCols = templateColumns.iterator();
        while (itCols.hasNext()) {
              column = itCols.next();
              column.setOffset(ordinal++);
              if (!column.isDropped()) {
                 selectColumnList.add(column);
              }
        }
        return(selectColumnList);
    }
    
    
    private static List<Columns.Column> getSelectColumnListFomConfiguration(Configuration config) {
    
    List<Columns.Column> selectColumnList;
    ObjectFactory     factory;
    Columns           hdmdColumns;
    String            columnList;
    String[]          splitColumns;
    Columns.Column    column;
    
        columnList = config.get(InputParms.SAS_EP_SELECT_COLUMN_LIST.getConfigParm());
        if (columnList == null) {
            return(null);
        }
        factory = new ObjectFactory();
        hdmdColumns = factory.createHdmdColumns();
        selectColumnList = hdmdColumns.getColumn();
        splitColumns = columnList.split(",");
        for (int i = 0; i < splitColumns.length; i++) {
             column = new Columns.Column();
             column.setName(splitColumns[i]);
             column.setOffset(0);
             selectColumnList.add(column);
        }

        return(selectColumnList);
    }
    
    public static List<Columns.Column> getSelectColumnList(Configuration config) 
            throws IOException {   
    List<Columns.Column> selectColumnList;
    
        selectColumnList = getSelectColumnListFromTemplateInputHdmd(config);
        if (selectColumnList != null) {
            return(selectColumnList);
        }
        return(getSelectColumnListFomConfiguration(config));
    }
    
    public static List<?> getSelectFieldSchema(List<Columns.Column> selectColumnList,
                                                      List<?> allTableColumns) 
            throws IOException {
    int capacity;
    Iterator<?> itAll;
    Iterator<Columns.Column> itSelect;
    Object objectField;
    String name;
    Columns.Column column;
    String columnName;
    int ordinal;
    List<Object> selectFieldSchema;
    HashMap<String,Object> _ALL_COLUMNS_MAP;
    
        
        capacity = allTableColumns.size();
        _ALL_COLUMNS_MAP = new HashMap<String,Object>(capacity);
        
        itAll = allTableColumns.iterator();
        while (itAll.hasNext()) {
              objectField = itAll.next();
             if (objectField instanceof FieldSchema)
                name = ((FieldSchema)objectField).getName();
             else
                name = ((HCatFieldSchema)objectField).getName();
             
             _ALL_COLUMNS_MAP.put(name.toUpperCase(), objectField);
        }
        
        capacity = selectColumnList.size();
        selectFieldSchema = new ArrayList<Object>(capacity);
        itSelect = selectColumnList.iterator();
        while (itSelect.hasNext()) {
              column = itSelect.next();
              columnName = column.getName();
              ordinal = column.getOffset();
              // A zero ordinal means the column is looked up by name in the table's fields;
              // otherwise the ordinal is used as a 1-based position.
              if (ordinal == 0) {
                 objectField = _ALL_COLUMNS_MAP.get(columnName.toUpperCase());
              }
              else {
                   objectField = allTableColumns.get(ordinal-1);
              }
              if (objectField == null) {
                 throw new IOException("Selected column [" + columnName + "] was not found in the table field schema.");
              }
              selectFieldSchema.add(objectField);
        }
        if (logger.isDebugEnabled()) {
            logger.info("Select column list contains " + selectFieldSchema.size() + "/" + selectColumnList.size() + 
                         " columns. Original number of columns: " + allTableColumns.size());
            for (int i = 0; i < selectColumnList.size(); i++) {
                 objectField = selectFieldSchema.get(i);
                 if (objectField instanceof FieldSchema)
                    name = ((FieldSchema)objectField).getName();
                 else
                    name = ((HCatFieldSchema)objectField).getName();
                logger.info("Selected Column: " + selectColumnList.get(i).getName() + " ** Schema Column: " + name);
            }
        }
        return(selectFieldSchema);
        
    }

    public static char parseOutputDelimiter(String outputDel)
            throws IOException {
    
    char outputDelimiterCode = '\u0000';
    
        if (outputDel != null && outputDel.length() > 0) {
           outputDelimiterCode = outputDel.charAt(0);
           if ((outputDelimiterCode == '\\') &&
               (outputDel.length() > 1))       {

              switch(outputDel.charAt(1)){
                  case 'b' :
                      outputDelimiterCode = '\b';
                     break;
                  case 'f' :
                      outputDelimiterCode = '\f';
                       break;
                  case 'n' :
                      outputDelimiterCode = '\n';
                       break;
                  case 'r' :
                      outputDelimiterCode = '\r';
                      break;
                  case 't' :
                      outputDelimiterCode = '\t';
                      break;
                  case 'u' :
                     // Hexadecimal escape.
                      outputDelimiterCode = (char) Integer.parseInt(outputDel.substring(2), 0x10);
                      break;
                  default : 
                      // Decimal escaped character
                      // Strip out the leading backslash
                      outputDel = outputDel.substring(1);
                      try {
                          outputDelimiterCode = (char)Integer.parseInt(outputDel);
                      } catch (NumberFormatException nfe) {
                          outputDelimiterCode = ('\u03E7');
                      }         
                  }
              }
           }
        if (outputDelimiterCode > 127) {
           throw new IOException("An invalid output delimiter escape character was specified. Valid escape decimal values are between 1 and 127");
        }
        return(outputDelimiterCode);
    }
    
    public static void printGarbageCollectionStats() {
    long gcCount = 0;
    long gcTime = 0;
    long count;
    long time;
    
        for (GarbageCollectorMXBean gc: ManagementFactory.getGarbageCollectorMXBeans()) {
             count = gc.getCollectionCount();
             if (count >= 0) {
                gcCount += count;
             }
             time = gc.getCollectionTime();
             if (time >= 0) {
                gcTime += time;
             }
        }
        logger.info("GC count: " + gcCount + ". GC time: " + gcTime + " ms");
    }
    
    
    public static String loadSmallFileIntoString(String baseFileName)
            throws IOException {
    StringBuilder buffer = new StringBuilder();
    InputStream stream;
    InputStreamReader isr;
    BufferedReader reader;
    String line;
    
       ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
       
       stream = classLoader.getResourceAsStream(baseFileName); 
       if (stream == null) {
           throw new FileNotFoundException(baseFileName + " was not found.");
       }
       isr = new  InputStreamReader(stream);
       reader = new BufferedReader(isr);
       try {
           while ((line = reader.readLine()) != null) {
                  buffer.append(line).append("\n");
           }
       } finally {
              reader.close();
              isr.close();
              stream.close();
       }
       return(buffer.toString());
    }
    
    public static void addJarFileToClassLoader(String jarFileName)
            throws Exception {
        addJarFileToClassLoader(Thread.currentThread().getContextClassLoader(), jarFileName);
    }
    
    public static void addJarFileToClassLoader(ClassLoader loader, String jarFileName)
            throws Exception {
    File      jarFile;
    URL       jarFileURL;
    URLClassLoader parentURLClassLoader;
    Method    method;
    
        // Adds the JAR file to the existing class loader through the protected addURL method.
        jarFile = new File(jarFileName);
        jarFileURL = jarFile.toURI().toURL();
        parentURLClassLoader = (URLClassLoader)loader;
        method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class); 
        method.setAccessible(true); 
        method.invoke(parentURLClassLoader, jarFileURL);
        method.setAccessible(false);
    }
    
    public static void removeJarFileFromClassLoader(ClassLoader loader, String jarFileName)
            throws Exception {
    URLClassLoader urlClassLoader;
    Field  ucpField;
    Object ucp;
    Field loadersField;
    List<?> jarList;
    Object objInstance;
    Class<?> theClass;
    Method getJarFileMethod;
    JarFile jarFile;
    boolean isRemoved;
    Field pathField;
    List<URL> pathList;
    URL       jarUrl;
    Field lmapField;
    Map<?,?> lmapMap;
    Object removedValue;
    
        isRemoved = false;
        urlClassLoader = (URLClassLoader)loader;
        ucpField = URLClassLoader.class.getDeclaredField("ucp");
        ucpField.setAccessible(true);
        ucp = ucpField.get(urlClassLoader);
        ucpField.setAccessible(false);
        
        loadersField = ucp.getClass().getDeclaredField("loaders"); 
        loadersField.setAccessible(true);
        // Retrieve the list of loaders and remove the JAR loader of the given file.
        jarList = (List<?>)loadersField.get(ucp);
        loadersField.setAccessible(false);
        for (int i=0;i<jarList.size(); i++) {
             objInstance = jarList.get(i);
             if (objInstance.getClass().getName().equals(ucp.getClass().getName() + "$JarLoader")) { 
                theClass = objInstance.getClass();
                getJarFileMethod = theClass.getDeclaredMethod("getJarFile"); 
                getJarFileMethod.setAccessible(true); 
                jarFile = (JarFile)getJarFileMethod.invoke(objInstance);
                getJarFileMethod.setAccessible(false);
                if ((jarFile != null) &&
                    (jarFile.getName().endsWith(jarFileName))) {
                    jarList.remove(i);
                    isRemoved = true;
                    break;
                }
            }
        }
        if (!isRemoved) {
           logger.error("JAR file was not removed from JARLIST: " + jarFileName);
        }
        isRemoved = false;
        pathField = ucp.getClass().getDeclaredField("path");
        pathField.setAccessible(true);
        pathList = (List<URL>)pathField.get(ucp);
        pathField.setAccessible(false);
        for (int i=0;i<pathList.size(); i++) {
             jarUrl = pathList.get(i);
             if (jarUrl.getFile().equals(jarFileName)){
                 pathList.remove(i);
                 isRemoved = true;
                 break;
             }
        }
        if (!isRemoved) {
            logger.error("JAR file was not removed from PATHLIST: " + jarFileName);
        }
        lmapField = ucp.getClass().getDeclaredField("lmap");
        lmapField.setAccessible(true);
        lmapMap = (Map<?,?>)lmapField.get(ucp);
        lmapField.setAccessible(false);
        removedValue = lmapMap.remove("file://" + jarFileName);
        if (removedValue == null) {
            logger.error("JAR file was not removed from LMAP: " + jarFileName);
        }
    }


    public static String removeSurroundingQuotes(String value)
    {
       int lastQuote;

       value = value.trim();
       if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                lastQuote = value.length() - 1;
                value = value.substring(1, lastQuote);
                value = value.replace("\"\"", "\"");
       }

      return value;
    }
    

    public static void flipBits(byte[] bytes, int pos, int length)
    {
      int x=0;
     
      while (x < length) {
            bytes[pos] = (byte)(((byte)~bytes[pos])&0xFF);
            x++;
            pos++;
      }
    }

    public static List<File> getSubFoldersUnderFolder(File folder, 
                                                      boolean isRecursive) {
    List<File> foldersUnder;
    File[] filesOrFolders;
    
        foldersUnder = new ArrayList<File>();
        filesOrFolders = folder.listFiles();
        for (int i = 0;i < filesOrFolders.length; i++) {
             if (filesOrFolders[i].isDirectory()) {
                foldersUnder.add(filesOrFolders[i]);
                if (isRecursive) {
                   foldersUnder.addAll(getSubFoldersUnderFolder(filesOrFolders[i],isRecursive));
                }
             }
        }
        return(foldersUnder);
    }

    public static void deleteFilesUnderFolderRecursively(File folder) {
    File[] filesOrFolders;
    
        filesOrFolders = folder.listFiles();
        for (int i = 0;i < filesOrFolders.length; i++) {
             if (filesOrFolders[i].isDirectory()) {
                deleteFilesUnderFolderRecursively(filesOrFolders[i]);
             }
             filesOrFolders[i].delete();
        }
    }

    public static void deleteRecursively(File file) {
    File[] files;
    
        logger.info("Deleting " + file.toString());
        if (file.isDirectory()) {
            files = file.listFiles();            
            for (int i = 0; i < files.length; i++){
                 deleteRecursively(files[i]);
            }
        }
        if (!file.delete()) {
            logger.info("Failed to delete file: " + file.toString());
        }
    }    

    public static void copyFileUsingStream(File source, File target)
            throws IOException {
    InputStream input;
    OutputStream output;
    int length;
    byte[] buffer;
    
        input = null;
        output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(target);
            buffer = new byte[4098];
            while ((length = input.read(buffer)) > 0) {
                  output.write(buffer, 0, length);
            }
         }
         finally {
            if (input != null)
               input.close();
            if (output != null)
               output.close();
        }
    }
    
    public static String getFilePathAsStringSeparatedByComma(String userFiles) 
            throws IOException {
    
        return(getFilePathAsStringSeparatedBy(userFiles, ","));
    }
    
    public static String getFilePathAsStringSeparatedBy(String userFiles,
                                                        String separator) 
            throws IOException {
    List<String> filePathList;
    StringBuilder buffer;
    Iterator<String> it;
    
        filePathList = getFilesCanonicalPathAsList(userFiles);
        if (filePathList == null) {
           return(null);
        }
        buffer = new StringBuilder();
        it = filePathList.iterator();
        while (it.hasNext()) {
              buffer.append(it.next());
              if (it.hasNext()) {
                 buffer.append(separator);
              }
        }
        return(buffer.toString());
    }
    
    public static List<String> getFilesCanonicalPathAsList(String userFiles) 
            throws IOException {
    List<String> filePathList;
    String[] allUserFiles;
    File     userFile;
    File[]   allSubFiles;
    
        if (userFiles == null) {
           return(null);
        }
        filePathList = new ArrayList<String>();
        allUserFiles = userFiles.split("[:;, ]");
        for (int i = 0; i < allUserFiles.length; i++) {
             userFile = new File(allUserFiles[i]);
             if (userFile.exists()) {
                 if (userFile.isDirectory()) {
                    allSubFiles = userFile.listFiles();
                    for (int f = 0; f < allSubFiles.length;f++) {
                         if (allSubFiles[f].isFile()) {
                            filePathList.add(allSubFiles[f].getCanonicalPath());
                         }
                    }
                 }
                 else {
                     filePathList.add(userFile.getCanonicalPath());
                 }
             }
        }
        if (filePathList.size() == 0) {
           return(null);
        }
        return(filePathList);
    }
    
    public static List<String> getElementsAsListSplitBy(String elements,
                                                         String splitter) {
    List<String> elementsList;
    String[] elementsArray;
    
        if ((elements == null) ||
            elements.length() == 0) {
            return(null);
        }
        elementsList = new ArrayList<String>();
        elementsArray = elements.split(splitter);
        for (int i = 0; i < elementsArray.length; i++) {
            if (elementsArray[i].length() > 0) {
                elementsList.add(elementsArray[i]);
            }
        }
        return(elementsList);
    }
    
    public static URL[] getFilePathAsURL(List<String> filePathList) 
            throws IOException {
    Iterator<String> it;
    String filePath;
    int              i;
    URL[] fileURLArray;
    
        if ((filePathList == null) ||
            (filePathList.size() == 0)) {
            return(null);
        }
        fileURLArray = new URL[filePathList.size()];
        i = 0;
        try {
            it = filePathList.iterator();
            while (it.hasNext()) {
                  filePath = it.next();
                  fileURLArray[i] = new File(filePath).toURI().toURL();
                  i++;
            }
        } catch (MalformedURLException e) {
               logger.error("Exception occurred", e);
               throw new IOException(e);
        }
        return(fileURLArray);
    }
    
    public static boolean isClassLoadable(String className) {
    ClassLoader classLoader;
    
        classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
           classLoader = UtilityFunctions.class.getClassLoader();
        }
        try {
            classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
                 return(false);
            }      
        return(true);
    }
    
    public static boolean useHiveWarehouseConnector() {
        
        // If the HiveVersionInfo class is not found, we should
        // not attempt to use HWC regardless.
        if (!isClassLoadable("org.apache.hive.common.util.HiveVersionInfo")) {
           return(false);
        }
        if (!isHiveWarehouseConnectorChecked) {
            synchronized(HiveVersionInfo.class) {
                if (!isHiveWarehouseConnectorChecked) {
                    logger.info("Hive version       : " + HiveVersionInfo.getVersion());
                    logger.info("Hive revision      : " + HiveVersionInfo.getRevision());
                    logger.info("Hive short version : " + HiveVersionInfo.getShortVersion());
                    
                    if (isClassLoadable("com.hortonworks.spark.sql.hive.llap.HiveWarehouseBuilder")) {
                        useHiveWarehouseConnector = true;
                    }
                    else {
                         logger.info("Hive Warehouse Connector JAR file was not found in the class path.");
                         useHiveWarehouseConnector = false;
                    }
                }
                isHiveWarehouseConnectorChecked = true;
            }
        }
        return(useHiveWarehouseConnector);
    }
    
    public static boolean isHiveLLAP(Configuration conf) {
        return(conf.get("hive.llap.daemon.service.hosts",null) != null);
    }
    
    public static void closeLlapQuery(Configuration conf)
            throws IOException {
    String llapQueryID;
    
        llapQueryID = conf.get("llap.if.handleid",null);
        if (llapQueryID != null) {
            logger.info("Closing LLAP Base Input Format query ID [" + llapQueryID + "]");
            LlapBaseInputFormat.close(llapQueryID);
        }
        else {
             logger.info("An LLAP Query ID was not found in LlapBaseInputFormat.HANDLE_ID. " +
                         "Closing all LLAP Base Input Format query IDs to prevent leaks."); 
             LlapBaseInputFormat.closeAll();
        }
   }
    
    public static String getJARPathForClass(Class<?> theClass) 
            throws IllegalStateException {
    String jarPath;
    URL classLocation;
    
        classLocation = theClass.getResource('/' + theClass.getName().replace(".", "/") + ".class");
        jarPath = classLocation.getPath();
        if (jarPath.startsWith("file:")) {
           return(jarPath.substring("file:".length(), jarPath.lastIndexOf("!")));
        }
        return(null);
    }
    
    public static void forceDumpJVMProcessEnvironment() {
    Map<String, String> env;
    Properties props;
    Set<Object> keys;
    Iterator<Object> it;
    String key;
    String value;
        
        env = System.getenv();
        for (String envName : env.keySet()) {
             System.out.format("(ENV)  %s=%s%n", envName, env.get(envName));
        }
        props = System.getProperties();
        keys = props.keySet();
        it = keys.iterator();
        while (it.hasNext()) {
              key = (String)it.next();
              value = (String)props.get(key);
              System.out.format("(JVM PROP) %s=%s%n", key, value);
        }
    }
    
    public static void hdfsCopyFromLocal(Configuration config,
                                         String srcFile,
                                         String destFile)
                                             throws IOException {
        hdfsCopyFile(config, srcFile, destFile, true);
    }
    
    public static void hdfsCopyToLocal(Configuration config,
                                       String srcFile,
                                       String destFile)
                                             throws IOException {
        hdfsCopyFile(config, srcFile, destFile, false);
    }
    
    public static void hdfsCopyFile(Configuration config,
                                    String srcFile,
                                    String destFile,
                                    boolean isFromLocal) 
                                        throws IOException  {
    FileSystem fs;
    Path src;
    Path dest;
    String srcFile1;
    
       if (isFromLocal) {
           dest = new Path(destFile);                   
           fs = dest.getFileSystem(config);
           srcFile1 = copyWindowsUNCFileToJavaTemp(srcFile);
           src = new Path(srcFile1);
           fs.copyFromLocalFile(src,dest); 
       }
       else {
            src = new Path(srcFile);
            dest = new Path(destFile);
            fs = src.getFileSystem(config);
            fs.copyToLocalFile(src, dest);
       }
    }
}

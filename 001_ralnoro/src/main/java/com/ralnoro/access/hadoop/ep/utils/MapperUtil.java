/*
 * Static helpers for the EP Hadoop code, grouped around three jobs: loading localized message
 * bundles, loading and caching input metadata, and converting or padding bytes and strings. Every
 * getResourceBundle overload ends in the Locale version, and the configuration and FileSystem
 * versions first work out a language and country to pass down. Metadata is loaded once per file
 * name into a static map guarded by a lock, and the message bundle supplies the error text when a
 * load fails. The remaining methods are stateless conversions between ints, longs, bytes and
 * strings, plus readers of configuration values.
 */
package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.DevParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.FileInfo;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.Logger;

public class MapperUtil {

    private static final Logger logger = Logger.getLogger(com.ralnoro.access.hadoop.ep.utils.MapperUtil.class);
    /**
     * Process-wide cache keyed by metadata file name, and a null name is allowed as a key. Entries
     * are never removed, so a file is read at most once per JVM. It is only touched while holding
     * lock.
     */
    private static final HashMap<String, MetadataInfo> _METADATAINFO_CACHE = new HashMap<String, MetadataInfo>();
    /**
     * Zero-length array used only as the monitor for the metadata cache.
     */
    private static final byte [] lock = new byte [0];

    /**
     * Reads language and country from the Hadoop configuration, or from system properties when the
     * configuration is null. Each falls back to the JVM default locale's part when unset.
     */
    public static ResourceBundle getResourceBundle(Configuration hadoopConfig) {
        
        String language;
        String country;
            
        if(hadoopConfig!=null) {
                language = hadoopConfig.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale.getDefault().getLanguage());
                country  = hadoopConfig.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale.getDefault().getCountry());
            }
            else {
                // Check for system properties...
                language = System.getProperty(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale.getDefault().getLanguage());
                country  = System.getProperty(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale.getDefault().getCountry());
            }

        // An empty language string here leads to a null locale downstream, which selects the
        // default locale.
        return getResourceBundle(country, language);
    }

    /**
     * Lowercases the language and uppercases the country, so "EN" and "us" become
     * Locale("en","US"). A null or empty language leaves the locale null.
     */
    public static ResourceBundle getResourceBundle(String country, String language) {
        
        Locale locale = null;

        try {
            if(language!=null && language.length()>0) {
                if(country==null || country.length() == 0) {
                    locale = new Locale(language.toLowerCase());
                }
                else {
                    locale = new Locale(language.toLowerCase(), country.toUpperCase());
                }
            }
        } catch (Exception e) {
            logger.debug("The application is unable to determine the user locale from the configuration.", e);
        }

        return getResourceBundle(locale);
    }
    
    /**
     * Tries the requested locale, then the JVM default, then en_US. Only the en_US lookup is
     * outside a try, so a missing bundle there propagates as a runtime exception.
     */
    public static ResourceBundle getResourceBundle(Locale locale) {
        ResourceBundle rb = null;
        if (locale != null) {
            try {
                rb = ResourceBundle.getBundle("com.ralnoro.access.hadoop.ep.client.Resources", locale);
            } catch (Exception e1) {
                logger.debug("The application is unable to use the requested locale " + locale.toString()
                        + ".  Switching to default locale.", e1);
            }
        }
        // rb is still null when the locale was null or the requested lookup threw.
        if (rb == null) {
            locale = Locale.getDefault();
            try {
                rb = ResourceBundle.getBundle("com.ralnoro.access.hadoop.ep.client.Resources", locale);
            } catch (Exception e) {
                logger.debug("The application is unable to use the default locale " + locale.toString()
                        + ".  Defaulting to en_US.", e);
                // Default to the US locale.
                locale = new Locale("en", "US");
                rb = ResourceBundle.getBundle("com.ralnoro.access.hadoop.ep.client.Resources", locale);
            }
        }
        return rb;        
    }

    /**
     * Uses the configuration attached to the file system, so locale keys set on it apply.
     */
    public static ResourceBundle getResourceBundle(FileSystem fs) {
         Configuration conf = fs.getConf();
         return getResourceBundle(conf);
    }

    /**
     * Loops because read may return fewer bytes than asked for. It returns buffer.length only when
     * the buffer is completely filled. If the stream ends first, the negative end-of-stream value
     * is returned instead of the partial count, so with an 8-byte buffer and 5 bytes left it
     * returns -1. A zero-length buffer returns 0 without reading.
     */
    public static int fillBuffer(byte[] buffer, InputStream in) throws IOException {
        int bytesCount = 0;

        while (bytesCount < buffer.length) {
            int bytesRead = in.read(buffer, bytesCount, buffer.length - bytesCount);
            if (bytesRead < 0) {
                return bytesRead;
            }
            bytesCount += bytesRead;
        }
        return bytesCount;
    } 

    /**
     * Writes value big-endian into bytes[0..3], so 0x01020304 becomes 01 02 03 04. The array must
     * hold at least 4 bytes.
     */
    public static byte[] intToByteArray(byte[] bytes, int value) {
        bytes[0] = (byte) (value >>> 24);
        bytes[1] = (byte) (value >>> 16);
        bytes[2] = (byte) (value >>> 8);
        bytes[3] = (byte) value;
        return bytes;
    }   

    /**
     * Same big-endian layout, written at bytes[offset..offset+3].
     */
    public static byte[] intToByteArray(byte[] bytes, int value, int offset) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
        return bytes;
    }   

    /**
     * Extract a 32 bit integer value from a 4-byte buffer.
     * 
     * @param b
     *            Buffer
     *            
     * @return Integer value
     */
    public static int byteArrayToInt(byte b[]) {
        // Inverse of intToByteArray: b[0] keeps its sign and supplies the top byte, while the
        // lower bytes are masked to stay unsigned.
        return (b[0] << 24)
                + ((b[1] & 0xFF) << 16)
                + ((b[2] & 0xFF) << 8)
                + (b[3] & 0xFF);
    }

    /**
     * Encodes one char with the platform default charset, so the result may be 1 or more bytes.
     */
    public static byte[] charToBytes(char value) {
        String temp = new String(new char[] { value });
        return temp.getBytes();
    }   

    /**
     * Formats each byte as two hex digits followed by a space, using the high nibble then the low
     * nibble as indexes into Constants.HEX_CHAR. A null buffer gives an empty string.
     */
    public static String getHexBytes(byte[] buffer) {
        if (buffer == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            // Masking with 0xf0 before the shift keeps a negative byte from producing an
            // out-of-range index.
            sb.append((char) Constants.HEX_CHAR[(buffer[i] & 0x00f0) >> 4])
                      .append((char) Constants.HEX_CHAR[buffer[i] & 0x000f]).append(" ");
        }
        return sb.toString();
    }

    /**
     * Converts a byte sequence for a string into a Java string.
     * 
     * @param byteArray
     *            The byte sequence to convert
     * @param len
     *            length of the byte sequence
     * @param removeTrailingNull  The boolean value which indicates to remove the last byte element.
     * 
     * @return byte array converted to a java string.
     */
    public static String convertBufferToString(byte[] byteArray, int len, boolean removeTrailingNull) {
        // len counts bytes from the start of byteArray, and the decoding uses the platform default
        // charset.
        if (len == 0) {
            return "";
        }

        // The last byte is dropped whenever the flag is set, without checking its value, so len 5
        // copies 4 bytes.
        if (removeTrailingNull) {
            // Exclude the last byte if input is ended with one null byte
            len--;
        }
        byte[] msg = new byte[len];
        for (int i = 0; i < len; i++) {
            msg[i] = byteArray[i];
        }
        return new String(msg);
    }

    /**
     * A random UUID with '-' removed gives 32 hex digits appended to the prefix.
     */
    public static String createUniqueFileName(String prefix) {
        UUID uuid = UUID.randomUUID();
        String randomUUIDString = remove(uuid.toString(), "-");
        randomUUIDString = remove(randomUUIDString, ":");
        String fileName = prefix + randomUUIDString;
        if (logger.isDebugEnabled()) {
            logger.debug("Unique file name is " + fileName);
        }
        return fileName;
    }

    /**
     * Removes every non-overlapping occurrence of pattern by copying the text between matches, so
     * remove("a-b-c","-") gives "abc".
     */
    public static  String remove(String str, String pattern) {
        int s = 0;
        int e = 0;
        StringBuilder result = new StringBuilder();
        while ((e = str.indexOf(pattern, s)) >= 0) {
            result.append(str.substring(s, e));
            s = e+pattern.length();
        }
        result.append(str.substring(s));
        return result.toString();
    }

    /**
     * Debug mode is on when the DevParms.DEBUG key holds any non-empty value, whatever that value
     * is.
     */
    public static  boolean isDebugMode(Configuration conf) {
        return (conf.get(DevParms.DEBUG.getConfigParm()) != null && conf.get(DevParms.DEBUG.getConfigParm()).length() > 0);
    }

    /**
     * Reads 8 bytes little-endian: buf[offset] is the least significant byte and buf[offset+7]
     * keeps its sign as the most significant.
     */
    public static long getSwappedLongFromBuf(byte [] buf, int offset) {
        return  ((long)(buf[offset+7]) << 56) +
                ((long)(buf[offset+6] & 0xFF) << 48) +
                ((long)(buf[offset+5] & 0xFF) << 40) +
                ((long)(buf[offset+4] & 0xFF) << 32) +
                ((long)(buf[offset+3] & 0xFF) << 24) +
                ((long)(buf[offset+2] & 0xFF) << 16) +
                ((long)(buf[offset+1] & 0xFF) <<  8) +
                ((long)(buf[offset+0] & 0xFF) <<  0);
    }

    /**
     * Writes value big-endian into buf[offset..offset+7], the layout getLongFromBuf reads back.
     */
    public static void putLongInBuf(byte [] buf, int offset, long value) {
        buf[offset++] = (byte)(value >>> 56);
        buf[offset++] = (byte)(value >>> 48);
        buf[offset++] = (byte)(value >>> 40);
        buf[offset++] = (byte)(value >>> 32);
        buf[offset++] = (byte)(value >>> 24);
        buf[offset++] = (byte)(value >>> 16);
        buf[offset++] = (byte)(value >>> 8);
        buf[offset]   = (byte)(value >>> 0);

    }

    /**
     * Big-endian read matching putLongInBuf. The low three bytes are shifted as ints, which is
     * safe because a masked byte shifted by at most 16 stays positive.
     */
    public static long getLongFromBuf(byte [] buf, int offset) {
        return  ((long)(buf[offset++]) << 56) +
            ((long)(buf[offset++] & 0xFF) << 48) +
            ((long)(buf[offset++] & 0xFF) << 40) +
            ((long)(buf[offset++] & 0xFF) << 32) +
            ((long)(buf[offset++] & 0xFF) << 24) +
            ((buf[offset++] & 0xFF) << 16) +
            ((buf[offset++] & 0xFF) <<  8) +
            ((buf[offset] & 0xFF) <<  0);
    }

    /**
     * Strips every trailing '\0' character, so "ab\0\0" becomes "ab" and a string of only nulls
     * becomes "". A null or empty string is returned as is.
     */
    public static String  removeTrailingNull(String str) {
        if(str==null || str.length() == 0) {
            return str;
        }

        char [] chars = str.toCharArray();

        int length = str.length();
        int index  = length-1;
        for(; index >=0; index--) {
            if(chars[index] != (char)0) {
                break;
            }
        }

        // No trailing null was found, so the original instance is returned.
        if(index == length-1) {
            return str;
        }

        return str.substring(0, index+1);
    }

    /**
     * Uses the SAS_EP_INPUT_METADATA value as the file name, which may be null.
     */
    public static MetadataInfo getMetadataFromFile(Configuration hadoopConfig) {
        String metadataFileName = hadoopConfig.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
        return getMetadataFromFile(metadataFileName, hadoopConfig);
    }

    public static MetadataInfo getMetadataFromFile(String metadataFileName, Configuration hadoopConfig) {

        // The whole check-then-load runs under the lock, so concurrent callers for the same name
        // trigger a single load. Different names are also serialized while a load runs.
        synchronized(lock) {
            MetadataInfo metadata = _METADATAINFO_CACHE.get(metadataFileName);

            if(metadata==null) {
                metadata = loadMetadataFromFile(metadataFileName, hadoopConfig);

                // A failed load throws before this put, so nothing is cached and the next call
                // retries the load.
                _METADATAINFO_CACHE.put(metadataFileName,  metadata);
            }

            return metadata;
        }
    }

    /**
     * In grid output mode with no file name, it returns an empty MetadataInfo and reads no file.
     * Otherwise a missing name, a MetadataException or a null result each become a
     * RuntimeException with the localized "metadata.read.failed" text.
     */
    private static MetadataInfo loadMetadataFromFile(String metadataFileName, Configuration hadoopConfig) {
        if ((isGridOutputMode(hadoopConfig)) && ((metadataFileName == null) || (metadataFileName.length() == 0))) {
            if (logger.isDebugEnabled()) {
                logger.debug("HPA mode is SAS_EP_OUTPUT. No input metadata available.");
            }
            return new MetadataInfo();
        }

        logger.info("Reading metadata file: " + metadataFileName);
        if ((metadataFileName != null) && (metadataFileName.length() > 0)) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFileLocation(metadataFileName);
            FileMetadata fileMeta = new FileMetadata();
            MetadataInfo metadataInfo = null;
            try {
                metadataInfo = fileMeta.getMetadata(fileInfo, hadoopConfig);
            } catch(MetadataException e) {
                String msgDetail = MessageFormat.format(getResourceBundle(hadoopConfig).getString("metadata.read.failed.fmt.txt"),
                            metadataFileName);
                throw new RuntimeException(msgDetail);
            }
            if (metadataInfo == null) {
                String msgDetail = MessageFormat.format(getResourceBundle(hadoopConfig).getString("metadata.read.failed.fmt.txt"),
                            metadataFileName);
                throw new RuntimeException(msgDetail);
            }
            if (logger.isDebugEnabled()) {
                 FileMetadata.printMetadata(metadataInfo);
            }
            return metadataInfo;
       } else {
            // The format text is used unformatted here because there is no file name to insert.
            String msgDetail = getResourceBundle(hadoopConfig).getString("metadata.read.failed.fmt.txt");
            throw new RuntimeException(msgDetail);
        }       

   }

    /**
     * Returns the configured delimiter only when the output record format is DELIMITED and a
     * non-empty delimiter is set; otherwise it returns a one-character string holding '\0'.
     */
    public static String getOutputDelimiter(Configuration hadoopConfig) {
        char defaultOutputDelimiter = 0x0;          // Default is a null character.

        String outputDelimiter = Character.toString(defaultOutputDelimiter);

        if(hadoopConfig.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm()).equalsIgnoreCase("DELIMITED")) {
            String delimiter = hadoopConfig.get(InputParms.SAS_EP_OUTPUT_DELIMITER.getConfigParm());
            if (delimiter != null && delimiter.length() > 0) {
                outputDelimiter = delimiter;
                logger.debug("Output delimiter specified in Configuration is [" + outputDelimiter + "]");
            }
        }

        return outputDelimiter;
    }


    /**
     * Same rules as getOutputDelimiter, applied to the text qualifier key.
     */
    public static String getOutputTextQualifier(Configuration hadoopConfig) {
        char defaultTextQualifier = 0x0; // Default is a null character.

        String outputTextQualifier = Character.toString(defaultTextQualifier);

        if (hadoopConfig.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm()).equalsIgnoreCase("DELIMITED")) {
            String textQualifier = hadoopConfig.get(InputParms.SAS_EP_OUTPUT_TEXT_QUALIFIER.getConfigParm());
            if (textQualifier != null && textQualifier.length() > 0) {
                outputTextQualifier = textQualifier;
                logger.debug("Output text qualifier specified in Configuration is [" + outputTextQualifier + "]");
            }
        }
        return outputTextQualifier;
    }

    /*
     * Returns a boolean primitive data type indicating the result of
     * evaluation of the string passed as an argument typically read from a
     * configuration file. A true is produced if the string passed in is "true" in
     * any case. The defaultValue is produced when passed a null or empty String.
     * A false is produced otherwise.
     */
    public static boolean evaluateBooleanProperty(String sValue, boolean defaultValue) {
        boolean returnedValue = false;
        if (sValue == null || sValue.equals("")) {
            returnedValue = defaultValue;
        } else {
            if (sValue.toUpperCase().equals("TRUE")) {
                returnedValue = true;
            }
        }
        return returnedValue;
    }

    /*
     * Returns an int primitive data type number indicating the result of
     * evaluation of the string passed as an argument typically read from a
     * configuration file. The number so produced is the defaultValue if the
     * string passed in is null, has length zero or does not contain a valid
     * integer representation. Otherwise the number produced is the integer
     * represented by the string.
     */
    public static int evaluateIntegerProperty(String sValue, int defaultValue) {
        // parseInt throws on null, empty, whitespace-padded or out-of-range text, and each of
        // these yields defaultValue, so " 12" gives the default.
        int value;
        try {
            value = Integer.parseInt(sValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    /*
     * Returns a String passed as an argument if it is not null and has non-zero
     * length, otherwise returns the defaultValue provided in the second
     * argument.
     */
    public static String evaluateStringProperty(String sValue, String defaultValue) {
        String strValue;
        if (sValue == null || sValue.equals("")) {
            strValue = defaultValue;
        } else {
            strValue = sValue;
        }
        return strValue;
    }

    /**
     * Truncates to maxSize or right-pads with character, so ('*', "ab", 4) gives "ab**" and ('*',
     * "abcdef", 4) gives "abcd".
     */
    public static  String fillTailWith(char character, String name, int maxSize){
        String str=name;
        if(str.length()>maxSize){
            str=str.substring(0, maxSize);
        }else if(str.length()<maxSize){
            int leftSpace=maxSize-str.length();
            char[] leftSpaces=new char[leftSpace];
            Arrays.fill(leftSpaces, character);
            str=str+String.valueOf(leftSpaces);
        }
        return str;
    }

    /**
     * Like fillTailWith but pads on the left, so ('0', "7", 3) gives "007". Truncation still keeps
     * the leading characters.
     */
    public static String fillHeadWith(char character, String name, int maxSize){
        String str=name;
        if(str.length()>maxSize){
            str=str.substring(0, maxSize);
        }else if(str.length()<maxSize){
            int leftSpace=maxSize-str.length();
            char[] leftSpaces=new char[leftSpace];
            Arrays.fill(leftSpaces, character);
            str=String.valueOf(leftSpaces) + str;
        }
        return str;
    }

    /**
     * True only for the HPA mode values "input" or "casinput", in any case; an unset mode is
     * false.
     */
    public static boolean isGridInputMode(Configuration conf) {
        String hpaMode = conf.get(InputParms.SAS_EP_HPA_MODE.getConfigParm());
        if(hpaMode==null) {
            return false;
        }
        return (hpaMode.equalsIgnoreCase("input") || hpaMode.equalsIgnoreCase("casinput"));
    }
    
    /**
     * True only for the HPA mode values "output" or "casoutput", in any case. loadMetadataFromFile
     * uses this to allow a missing metadata file.
     */
    public static boolean isGridOutputMode(Configuration conf) {
        String hpaMode = conf.get(InputParms.SAS_EP_HPA_MODE.getConfigParm());
        if(hpaMode==null) {
            return false;
        }
        return (hpaMode.equalsIgnoreCase("output") || hpaMode.equalsIgnoreCase("casoutput"));
    }


}

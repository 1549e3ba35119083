/*
 * Packs single column values into compact binary images and reads them back. Each image starts
 * with a 4-byte little-endian ordinal. An indicator follows: one byte for any value up to 127
 * (including -1 for null and 0 for empty), otherwise a marker byte -8, -6 or -9 and then 2, 4 or 8
 * bytes. The payload comes last, with multi-byte numbers written low byte first. The xxx2ByteArray
 * methods build these images, buildPackedBuffer concatenates them behind a 4-byte total size, and
 * getIndicatorValue with extractOrdinalColumnData consume them in sequence from a shared
 * BytesDeserializer; main is a round-trip demo.
 */
package com.ralnoro.hadoop.ep.record;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.hadoop.ep.datatype.AbstractColumn;
import com.ralnoro.hadoop.ep.datatype.ColumnFactory;
import com.ralnoro.hadoop.ep.datatype.Date;
import com.ralnoro.hadoop.ep.datatype.Time;
import com.ralnoro.hadoop.ep.datatype.Timestamp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Every member is static and the class keeps no per-call state besides the logger and a zero
 * constant, so each method works only on its arguments.
 */
public class BytesSerializer
{
  private static final Logger logger = Logger.getLogger(BytesSerializer.class);
  /**
   * Compared with compareTo rather than equals, so a zero of any scale counts as zero; the
   * 13-place zero in main would not be equal to this under equals, which also compares scale.
   */
  private static final BigDecimal BIG_ZERO = new BigDecimal(0);


  /**
   * Each block builds an image, wraps it in a new BytesDeserializer, and reads the ordinal first
   * and the indicator second, in the order they were written. It then reads the payload with the
   * getter whose width matches the writer.
   */
  public static void main(String[] args) {
    byte[] bytes = null;
    BytesDeserializer extractor = null;
    int ordinal = 0;
    long indicator = 0L;
    int length = 0;
    // Byte.MAX_VALUE yields 6 bytes: ordinal 1 as 01 00 00 00, indicator 1 (the payload width),
    // then 7F.
    bytes = byte2ByteArray(1, Byte.MAX_VALUE);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MAX Byte Number is  " + extractor.getByte() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = byte2ByteArray(1, Byte.MIN_VALUE);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MIN Byte Number is " + extractor.getByte() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");
  
    Object obj = null;
    Byte byte1 = new Byte((byte)123);
    obj = byte1;
    // A boxed Byte goes through number2ByteArray(int, Number), which picks the 1-byte width from
    // the runtime class.
    bytes = number2ByteArray(1, (Number) obj);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MIN Byte Number is " + extractor.getByte() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    // A null Number produces only the 5-byte header with indicator -1, so no payload getter is
    // called afterwards.
    bytes = number2ByteArray(1, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("NULL Number : INDICATOR ====> " + indicator + "\n");

    // 'A' selects the primitive char overload; it widens to 65 and is written in 2 bytes as 41 00.
    bytes = char2ByteArray(2, 'A');
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MAX Char Number is  " + extractor.getChar() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = char2ByteArray(2, 'Z');
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MIN Char Number is " + extractor.getChar() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    // A null literal selects the Character overload, which writes the -1 header.
    bytes = char2ByteArray(2, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("NULL Number : INDICATOR ====> " + indicator + "\n");

    bytes = short2ByteArray(3, Short.MAX_VALUE);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MAX Short Number is  " + extractor.getShort() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = short2ByteArray(3, Short.MIN_VALUE);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MIN Short Number is " + extractor.getShort() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = number2ByteArray(3, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("NULL Number : INDICATOR ====> " + indicator + "\n");

    // Integer.MAX_VALUE gives 04 00 00 00, indicator 04, then FF FF FF 7F.
    bytes = int2ByteArray(4, Integer.MAX_VALUE);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MAX Integer Number is  " + extractor.getInt() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = int2ByteArray(4, Integer.MIN_VALUE);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MIN Integer Number is " + extractor.getInt() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = number2ByteArray(4, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("NULL Number : INDICATOR ====> " + indicator + "\n");

    // The float is stored as its raw 4-byte bit pattern, so getFloat must rebuild it from those
    // same bits.
    float number = 0.09634F;
    bytes = float2ByteArray(5, number);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MAX Float Number is  " + extractor.getFloat() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = float2ByteArray(5, Float.MIN_VALUE);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MIN Float Number is " + extractor.getFloat() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = number2ByteArray(5, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("NULL Number : INDICATOR ====> " + indicator + "\n");

    bytes = long2ByteArray(6, Long.MAX_VALUE);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MAX Long Number is  " + extractor.getLong() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = long2ByteArray(6, Long.MIN_VALUE);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MIN Long Number is " + extractor.getLong() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = number2ByteArray(6, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("NULL Number : INDICATOR ====> " + indicator + "\n");

    double doubleNumber = 0.09634;
    bytes = double2ByteArray(7, doubleNumber);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MAX Double Number is  " + extractor.getDouble() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = double2ByteArray(7, Double.MIN_VALUE);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("MIN Double Number is " + extractor.getDouble() + " Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = number2ByteArray(7, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("NULL Number : INDICATOR ====> " + indicator + "\n");

    String value = "Example Corp | The Power to Know # Example Corp | The Power to Know # Example Corp | The Power to Know # " +
                   "Example Corp | The Power to Know # Example Corp | The Power to Know # Example Corp | The Power to Know # " +
                   "Example Corp | The Power to Know # Example Corp | The Power to Know # Example Corp | The Power to Know # " +
                   "Example Corp | The Power to Know # Example Corp | The Power to Know # Example Corp | The Power to Know # " +
                   "Example Corp | The Power to Know # Example Corp | The Power to Know # Example Corp | The Power to Know # " +
                   "Example Corp | The Power to Know # Example Corp | The Power to Know # Example Corp | The Power to Know # " +
                   "Example Corp | The Power to Know # Example Corp | The Power to Know # Example Corp | The Power to Know # " +
                   "Example Corp | The Power to Know # Example Corp | The Power to Know";
    // The text is about 800 characters, so its byte length exceeds 127 and the indicator is
    // written as marker -8 plus a 2-byte field. The length is then repeated as a 4-byte int before
    // the text.
    bytes = string2ByteArray(8, value);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    // The repeated 4-byte length must be consumed here; otherwise getString would start reading
    // inside it.
    length = extractor.getInt();
    logger.info("String value is [" + extractor.getString(value.length(), ColumnMetadataInfo.JVM_DEFAULT_CHARACTER_ENCODING) + 
                "] Ord/Ind=[" + ordinal + "/" + indicator + "] Len=[" + length + "]");

    // An empty string gives indicator 0 with no length and no text, so only the ordinal and the
    // indicator are read.
    bytes = string2ByteArray(8, "");
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("String value is [" + "EMPTY" + "] Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = string2ByteArray(8, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("String value is [" + "NULL" + "] Ord/Ind=[" + ordinal + "/" + indicator + "]");

    // byteArray2ByteArray uses the same layout as string2ByteArray, so again the 4-byte length is
    // read before the raw bytes.
    bytes = byteArray2ByteArray(8, value.getBytes());
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    length = extractor.getInt();
    logger.info("String value is [" + new String(extractor.getByteArrayBE(length)) + 
                "] Ord/Ind=[" + ordinal + "/" + indicator + "] Len=[" + length + "]");

    bytes = byteArray2ByteArray(8, "".getBytes());
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("String value is [" + "EMPTY" + "] Ord/Ind=[" + ordinal + "/" + indicator + "]");

    bytes = byteArray2ByteArray(8, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("String value is [" + "NULL" + "] Ord/Ind=[" + ordinal + "/" + indicator + "]");

    // Each call encodes and immediately decodes through displayBigDecimal; the null case ends in
    // that method's negative-indicator branch.
    displayBigDecimal(bigDecimal2ByteArray(9, new BigDecimal("12345678")));
    displayBigDecimal(bigDecimal2ByteArray(9, new BigDecimal("1234567890123456789.987654321")));
    displayBigDecimal(bigDecimal2ByteArray(9, new BigDecimal("-1234567890123456789.987654321")));
    displayBigDecimal(bigDecimal2ByteArray(9, new BigDecimal("000000000000000000.0000000000000")));
    displayBigDecimal(bigDecimal2ByteArray(9, new BigDecimal("1234567890123456789")));
    displayBigDecimal(bigDecimal2ByteArray(9, new BigDecimal("-1234567890123456789")));
    displayBigDecimal(bigDecimal2ByteArray(9, new BigDecimal("0.1111111111111111111111234567890123456789")));
    displayBigDecimal(bigDecimal2ByteArray(9, new BigDecimal("-0.1111111111111111111111234567890123456789")));
    displayBigDecimal(bigDecimal2ByteArray(9, null));

    // Date, time and timestamp round trips use the current clock; getDate, getTime and
    // getTimestamp are called right after the indicator without passing it in.
    Date date = new Date(System.currentTimeMillis());
    logger.info("Date = " + date.toString());
    bytes = date2ByteArray(10, date);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    date = extractor.getDate();
    logger.info("Date = " + (date == null ? "NULL" : date.toString()) + " Ord/Ind=[" + ordinal + "/" + indicator + "]");
    // A null date writes only the -1 header, so no getDate call follows.
    bytes = date2ByteArray(10, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("Date = NULL Ord/Ind=[" + ordinal + "/" + indicator + "]");


    Time time = new Time(System.currentTimeMillis());
    logger.info("Time = " + time.toString());
    bytes = time2ByteArray(11, time);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    time = extractor.getTime();
    logger.info("Time = " + (time == null ? "NULL" : time.toString()) + " Ord/Ind=[" + ordinal + "/" + indicator + "]");
    bytes = time2ByteArray(11, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("Time = NULL Ord/Ind=[" + ordinal + "/" + indicator + "]");


    Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
    logger.info("TimeStamp = " + timeStamp.toString());
    bytes = timeStamp2ByteArray(12, timeStamp);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    timeStamp = extractor.getTimestamp();
    logger.info("TimeStamp = " + (timeStamp == null ? "NULL" : timeStamp.toString()) + " Ord/Ind=[" + ordinal + "/" + indicator + "]");
    bytes = timeStamp2ByteArray(12, null);
    extractor = new BytesDeserializer(bytes);
    ordinal = extractor.getInt();
    indicator = getIndicatorValue(extractor);
    logger.info("TimeStamp = NULL Ord/Ind=[" + ordinal + "/" + indicator + "]");

  }


  /**
   * Takes the ordinal and type from metadata rather than from the stream. It reads the indicator
   * at the deserializer's current position, so the stream must already be past the 4-byte ordinal
   * that each image starts with.
   */
  public static AbstractColumn extractColumnData(BytesDeserializer bytesDeserializer, ColumnMetadataInfo columnInfo) throws RecordContainerException {
    int dataType = columnInfo.getDataType();
    String javaEncodingFromNativeEncoding = columnInfo.getJavaEncodingFromNativeEncoding();
    int ordinal = columnInfo.getOrdinal();
    long indicator = getIndicatorValue(bytesDeserializer);
    return extractOrdinalColumnData(bytesDeserializer, indicator, ordinal, dataType, javaEncodingFromNativeEncoding);
  }


  /**
   * Same decode as extractOrdinalColumnData, but it returns the column's plain value through
   * getObject instead of the column object.
   */
  public static Object extractOrdinalData(BytesDeserializer bytesDeserializer, long indicator, int columnOrdinal, 
                                          int type, String javaEncodingFromNativeEncoding) throws RecordContainerException {
    AbstractColumn absColumn = extractOrdinalColumnData(bytesDeserializer, indicator, columnOrdinal, type, javaEncodingFromNativeEncoding);
    return absColumn.getObject();
  }


  /**
   * Turns the payload that follows an already-read indicator into a column object. Indicators -1
   * (null) and 0 (empty) consume nothing more and give a null-value column of the requested type.
   * Otherwise the type code picks one getter, which consumes only that type's payload, so the next
   * column starts right where this one ends.
   */
  public static AbstractColumn extractOrdinalColumnData(BytesDeserializer bytesDeserializer, long indicator, int columnOrdinal, 
                                                        int type, String javaEncodingFromNativeEncoding) throws RecordContainerException {
    AbstractColumn absColumn = null;
    // Holding the deserializer's lock keeps the several reads of one column, such as a length and
    // then its text, together against other callers that lock the same deserializer.
    synchronized(bytesDeserializer) {
      if (indicator == -1L ||
          indicator == 0L) {  // null or empty value
        absColumn = ColumnFactory.createNullValueColumn(type, indicator);
      } else {
        switch(type) {
          // These three codes are refused with an exception rather than decoded.
          case -10:
          case -4:
          case -1:
            throw new RecordContainerException("Invalid code path");

          // Four codes share the string layout: a 4-byte length, then that many bytes decoded with
          // the given Java encoding.
          case -9:
          case -8:
          case 1:
          case 12:
            String stringValue = null;
            if (indicator >= 0) {
              // indicator is the actual length of stringValue
              int charLen = bytesDeserializer.getInt();
              stringValue = bytesDeserializer.getString(charLen, javaEncodingFromNativeEncoding);
            }
            absColumn = ColumnFactory.createStringColumn(stringValue);
            break;
          // Two codes share a single-byte payload.
          case -7:
          case -6:
            byte byteValue = bytesDeserializer.getByte();
            absColumn = ColumnFactory.createByteColumn(byteValue);
            break;

          case 5:
            short shortValue = bytesDeserializer.getShort();
            absColumn = ColumnFactory.createShortColumn(shortValue);
            break;

          case 4:
            int intValue = bytesDeserializer.getInt();
            absColumn = ColumnFactory.createIntegerColumn(intValue);
            break;

          case -5:
            long longValue = bytesDeserializer.getLong();
            absColumn = ColumnFactory.createLongColumn(longValue);
            break;

          case 91:
            Date date = bytesDeserializer.getDate();
            absColumn = ColumnFactory.createDateColumn(date);
            break;

          case 92:
            Time time = bytesDeserializer.getTime();
            absColumn = ColumnFactory.createTimeColumn(time);
            break;

          case 93:
            Timestamp timestamp = bytesDeserializer.getTimestamp();
            absColumn = ColumnFactory.createTimestampColumn(timestamp);
            break;

          // Codes 6 and 7 both read 4 float bytes; the code itself is handed to the factory along
          // with the value.
          case 6:
          case 7:
            float floatValue = bytesDeserializer.getFloat();
            absColumn = ColumnFactory.createFloatRealColumn(floatValue, type);
            break;

          case 8:
            double doubleValue = bytesDeserializer.getDouble();
            absColumn = ColumnFactory.createDoubleColumn(doubleValue);
            break;

          // Codes 2 and 3 both read a decimal through getBigDecimal.
          case 2:
          case 3:
            BigDecimal bigDec = bytesDeserializer.getBigDecimal();
            absColumn = ColumnFactory.createBigDecimalColumn(bigDec);
            break;

          // Binary codes read a 4-byte length and then that many bytes, matching the length prefix
          // that byteArray2ByteArray writes.
          case -3:
          case -2:
            int binLength = bytesDeserializer.getInt();
            byte[] littleBytes = bytesDeserializer.getByteArrayBE(binLength);
            absColumn = ColumnFactory.createByteArrayColumn(littleBytes);
            break;

          // The error message carries both the ordinal and the code so the failing column can be
          // found.
          default:
            throw new RecordContainerException("INVALID DATA TYPE DETECTED while precessing ordinal=[" + columnOrdinal + "] type=[" + type + "]");
        }
      }
    }
    // Every returned column, whether null-valued or decoded, carries the indicator it was read
    // with.
    absColumn.setIndicator(indicator);
    return absColumn;
  }



  /**
   * Reads one signed byte; -8, -6 and -9 announce a 2-, 4- or 8-byte indicator that follows, and
   * any other byte is the indicator itself. For a 300-byte string the header byte is -8, so the
   * following short, 300, is returned. Because those three bytes act as markers, writers can't use
   * -8, -6 or -9 as a single-byte indicator; the shown writers use only -1 and 0 below 1.
   */
  public static long getIndicatorValue(BytesDeserializer bytesDeserializer) {
    long indicator = bytesDeserializer.getByte();
    if (indicator < 0L) {
      // negative markers announce a wider indicator value that follows
      if (indicator == -8L) {
        // getShort yields a signed value, which covers the 128 to 32767 range that
        // insertOrdinalAndIndicator puts in this form.
        indicator = bytesDeserializer.getShort();
      } else if (indicator == -6L) {
        indicator = bytesDeserializer.getInt();
      } else if (indicator == -9L) {
        indicator = bytesDeserializer.getLong();
      }
    }
    return indicator;
  }


  /**
   * A header-only image with indicator -1 and no payload, the same shape each null branch below
   * builds inline.
   */
  public static byte[] nullValue2ByteArray(int ordinal) {
    byte[] bytes = new byte[1 + 4]; // SIZE OF INDICATOR WHEN ITS VALUE IS <= 127 + SIZE OF ORDINAL(4)
    insertOrdinalAndIndicator(bytes, ordinal, -1L);
    return bytes;
  }


  /**
   * Writes 4 payload bytes: the year in 2 bytes low byte first, the month as 1 to 12, then the day
   * of month. The indicator written is 6, and the reader shown takes the payload without using it.
   */
  public static byte[] date2ByteArray(int ordinal, Date date) {
    byte[] bytes = null;
    int indx = 5;   // size of indicator value when its value is <= 127 + 4(size of ordinal number)
    if (date == null) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, -1L);
    }
    else {
      bytes = new byte[indx + 4];  // 4 - size of date
      insertOrdinalAndIndicator(bytes, ordinal, 6);

      // Calendar.getInstance uses the JVM default time zone, so the stored fields are the local
      // calendar date of the instant.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      short year = (short)calendar.get(Calendar.YEAR);
      byte month = (byte)(calendar.get(Calendar.MONTH) + 1);   // JANUARY which is 0
      byte day = (byte)calendar.get(Calendar.DAY_OF_MONTH);

      // The year goes out low byte first; a year of 0x0ABC is written BC 0A.
      for(short i=0; i<2; i++) {
        bytes[indx++] = (byte)year;
        year >>= 8;
      }
      bytes[indx++] = month;
      bytes[indx++] = day;
    }
    return bytes;
  }


  /**
   * Writes 3 payload bytes: hour of day (0 to 23), minute and second. The milliseconds are
   * dropped, and the indicator is 6 as for dates.
   */
  public static byte[] time2ByteArray(int ordinal, Time time) {
    byte[] bytes = null;
    int indx = 5;   // size of indicator value when its value is <= 127 + 4(size of ordinal number)
    if (time == null) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, -1L);
    }
    else {
      bytes = new byte[indx + 3];   // 3 - size of time(without milliseconds)
      insertOrdinalAndIndicator(bytes, ordinal, 6);

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time.getTime());
      byte hour = (byte)calendar.get(Calendar.HOUR_OF_DAY);
      byte minute = (byte)calendar.get(Calendar.MINUTE);
      byte second = (byte)calendar.get(Calendar.SECOND);

      bytes[indx++] = hour;
      bytes[indx++] = minute;
      // This is the last slot, so the index is not advanced.
      bytes[indx  ] = second;
    }
    return bytes;
  }


  /**
   * Writes 11 payload bytes with indicator 16: year (2 bytes), month, day, hour, minute, second,
   * then the getNanos fraction in 4 bytes, all low byte first. Calendar fields come from the
   * getTime millis in the default time zone; the sub-second part is carried only by the nanos
   * field.
   */
  public static byte[] timeStamp2ByteArray(int ordinal, Timestamp timeStamp) {
    byte[] bytes = null;
    int indx = 5;   // size of indicator value when its value is <= 127 + 4(size of ordinal number)
    if (timeStamp == null) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, -1L);
    }
    else {
      bytes = new byte[indx + 11];   // 11 - size of timestamp
      insertOrdinalAndIndicator(bytes, ordinal, 16);

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timeStamp.getTime());
      short year = (short)calendar.get(Calendar.YEAR);
      byte month = (byte)(calendar.get(Calendar.MONTH) + 1);   // JANUARY which is 0
      byte day = (byte)calendar.get(Calendar.DAY_OF_MONTH);
    
      byte hour = (byte)calendar.get(Calendar.HOUR_OF_DAY);
      byte minute = (byte)calendar.get(Calendar.MINUTE);
      byte second = (byte)calendar.get(Calendar.SECOND);

      int fraction = timeStamp.getNanos();

      for(short i=0; i<2; i++) {
        bytes[indx++] = (byte)year;
        year >>= 8;
      }
      bytes[indx++] = month;
      bytes[indx++] = day;
      bytes[indx++] = hour;
      bytes[indx++] = minute;
      bytes[indx++] = second;
      // For example, 500000000 nanos is 0x1DCD6500 and is written 00 65 CD 1D.
      for(short i=0; i<4; i++) {
        bytes[indx++] = (byte)fraction;
        fraction >>= 8;
      }
    }
    return bytes;
  }


  /**
   * After the 5-byte header the layout is: a length byte (magnitude bytes + 3), digit count,
   * scale, sign flag, then the magnitude low byte first. The indicator is 19 whatever the size of
   * the value.
   */
  public static byte[] bigDecimal2ByteArray(int ordinal, BigDecimal bigDecimal) {
    byte[] bytes = null;
    int indx = 5;   // size of indicator value when its value is <= 127 + 4(size of ordinal number)
    if (bigDecimal == null) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, -1L);
    }
    else if (bigDecimal.compareTo(BIG_ZERO) == 0) {
      bytes = new byte[indx + 1];
      insertOrdinalAndIndicator(bytes, ordinal, 19);
      bytes[indx] = 0;
    }
    else {
      byte precision = (byte)bigDecimal.precision();
      byte scale = (byte)bigDecimal.scale();
      byte signum = (byte)bigDecimal.signum();
      // The magnitude is taken without its sign, because the sign is stored in its own byte.
      BigInteger unscaledBigInt = bigDecimal.unscaledValue().abs();
      byte[] byteRepresentation = unscaledBigInt.toByteArray();   // returns BIG_ENDIAN
      // toByteArray prepends a 00 byte when the leading byte's top bit is set, to keep the
      // two's-complement value positive; stripping it saves a byte because the sign is kept
      // separately. For 12345678 = 0xBC614E, 00 BC 61 4E becomes BC 61 4E.
      byteRepresentation = removeTrailingZeros(byteRepresentation);
      // Precision is recomputed as the decimal digit count of the magnitude: 12345678 gives 8, and
      // -1234567890123456789.987654321 gives 28 with scale 9.
      precision = (byte)unscaledBigInt.toString().length();
      // For 12345678 this is 3 + 9 = 12 bytes: the header, length 6, precision 8, scale 0, sign 1,
      // then 4E 61 BC.
      bytes = new byte[byteRepresentation.length + 9];  // 3 extra bytes for precision & scale & signum 
                                                        // + 4 bytes for the ordinal
                                                        // + 1 byte for indicator
                                                        // + 1 byte for length of the PrecScaleSign and digits 
      insertOrdinalAndIndicator(bytes, ordinal, 19);
      bytes[indx++] = (byte)(byteRepresentation.length + 3);
      bytes[indx++] = precision;
      bytes[indx++] = scale;
      bytes[indx++] = signum == -1 ? (byte)0 : (byte)1;   // (byte)1 POSITIVE number; (byte)0 NEGATIVE number
      // Walks the big-endian array backwards so that the least significant byte comes first.
      for (int i=byteRepresentation.length - 1; i >= 0; i--) bytes[indx++] = byteRepresentation[i];   // LITTLE_ENDIAN
    }
    return bytes;
  }


  /**
   * Encodes the text in the JVM default charset. The indicator is the byte count, its width chosen
   * by resolveIndicatorSizeInBytes, and the count is repeated as a 4-byte int before the bytes.
   * Null gives -1 and "" gives 0, neither with a payload.
   */
  public static byte[] string2ByteArray(int ordinal, String value) {
    byte[] bytes = null;
    int indx = 5;   // size of indicator value when its value is <= 127 + 4(size of ordinal number)
    if (value == null) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, -1L);
    }
    else if (value.equals("")) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, 0L);
    }
    else {
      byte[] valueBytes = value.getBytes(); 
      int dataLength = valueBytes.length;
      short indicatorSizeInBytes = resolveIndicatorSizeInBytes(dataLength);
      // The payload offset follows the actual header width: a 300-byte value has a 3-byte
      // indicator, so the length starts at offset 7, the text at 11, and the image is 311 bytes.
      indx = 4 + indicatorSizeInBytes;
      bytes = new byte[indx + dataLength + 4];
      insertOrdinalAndIndicator(bytes, ordinal, dataLength);
      // Readers in extractOrdinalColumnData size their read from these 4 bytes, not from the
      // indicator.
      for(int i=0; i<4; i++) {   // SAVE ACTUAL LENGTH OF IMAGE
        bytes[indx++] = (byte)dataLength;
        dataLength >>= 8;
      }
      for (int i=0; i < valueBytes.length; i++) bytes[indx++] = valueBytes[i];
    }
    return bytes;
  }


  /**
   * Same layout as string2ByteArray, but the bytes are taken as given with no charset step.
   */
  public static byte[] byteArray2ByteArray(int ordinal, byte[] value) {
    byte[] bytes = null;
    int indx = 5;   // size of indicator value when its value is <= 127 + 4(size of ordinal number)
    if (value == null) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, -1L);
    }
    else if (value.length == 0) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, 0L);
    }
    else {
      int dataLength = value.length; 
      short indicatorSizeInBytes = resolveIndicatorSizeInBytes(dataLength);
      indx = 4 + indicatorSizeInBytes;
      bytes = new byte[indx + dataLength + 4];
      insertOrdinalAndIndicator(bytes, ordinal, dataLength);
      for(int i=0; i<4; i++) {   // SAVE ACTUAL LENGTH OF IMAGE
        bytes[indx++] = (byte)dataLength;
        dataLength >>= 8;
      }
      for (int i=0; i < value.length; i++) bytes[indx++] = value[i];
    }
    return bytes;
  }


  /**
   * Encodes length bytes starting at offset, in the same layout as the whole-array overload. The
   * header always states length; if value ends before offset + length, copying stops there and the
   * remaining payload slots stay zero.
   */
  public static byte[] byteArray2ByteArray(int ordinal, byte[] value, int offset, int length) {
    byte[] bytes = null;
    int indx = 5;   // size of indicator value when its value is <= 127 + 4(size of ordinal number)
    if (value == null) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, -1L);
    }
    else if (length == 0) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, 0L);
    }
    else {
      int dataLength = length; 
      short indicatorSizeInBytes = resolveIndicatorSizeInBytes(dataLength);
      indx = 4 + indicatorSizeInBytes;
      bytes = new byte[indx + dataLength + 4];
      insertOrdinalAndIndicator(bytes, ordinal, dataLength);
      for(int i=0; i<4; i++) {   // SAVE ACTUAL LENGTH OF IMAGE
        bytes[indx++] = (byte)dataLength;
        dataLength >>= 8;
      }
      for (int i=offset; i < value.length && (i-offset) < length; i++) bytes[indx++] = value[i];
    }
    return bytes;
  }


  /**
   * Like the ranged overload but without the 4-byte length prefix, so the payload size exists only
   * in the indicator and a reader must take it from getIndicatorValue.
   */
  public static byte[] fixedByteArray2ByteArray(int ordinal, byte[] value, int offset, int length) {
    byte[] bytes = null;
    int indx = 5;   // size of indicator value when its value is <= 127 + 4(size of ordinal number)
    if (value == null) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, -1L);
    }
    else if (length == 0) {
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, 0L);
    }
    else {
      int dataLength = length; 
      short indicatorSizeInBytes = resolveIndicatorSizeInBytes(dataLength);
      indx = 4 + indicatorSizeInBytes;
      bytes = new byte[indx + dataLength];
      insertOrdinalAndIndicator(bytes, ordinal, dataLength);
      for (int i=offset; i < value.length && (i-offset) < length; i++) bytes[indx++] = value[i];
    }
    return bytes;
  }


  /**
   * All fixed-width numbers go through the private number2ByteArray with the byte width as the
   * indicator, so their header is always 5 bytes.
   */
  public static byte[] byte2ByteArray(int ordinal, byte number) {
    return number2ByteArray(ordinal, number, 1);
  } 


  /**
   * char is unsigned, so it widens to 0 to 65535 and the low 2 bytes hold it exactly.
   */
  public static byte[] char2ByteArray(int ordinal, char number) {
    return number2ByteArray(ordinal, number, 2);
  }


  public static byte[] char2ByteArray(int ordinal, Character number) {
    byte[] bytes = null;
    if (number == null) {
      int indx = 5;   // size of indicator value when its value is <= 127 + 4(size of ordinal number)
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, -1L);
    }
    else {
      bytes = number2ByteArray(ordinal, number.charValue(), 2);
    }
    return bytes;
  }


  /**
   * The short is sign-extended to long, but only its low 2 bytes are written, so the value is
   * preserved: -32768 becomes 00 80.
   */
  public static byte[] short2ByteArray(int ordinal, short number) {
    return number2ByteArray(ordinal, number, 2);
  } 


  public static byte[] int2ByteArray(int ordinal, int number) {
    return number2ByteArray(ordinal, number, 4);
  } 


  /**
   * floatToRawIntBits keeps a NaN's bit pattern as it is instead of collapsing it to one canonical
   * NaN; double2ByteArray does the same with 8 bytes.
   */
  public static byte[] float2ByteArray(int ordinal, float number) {
    return number2ByteArray(ordinal, Float.floatToRawIntBits(number), 4);
  }

 
  public static byte[] long2ByteArray(int ordinal, long number) {
    return number2ByteArray(ordinal, number, 8);
  } 


  public static byte[] double2ByteArray(int ordinal, double number) {
    return number2ByteArray(ordinal, Double.doubleToRawLongBits(number), 8);
  }

 
  /**
   * Picks the width from the runtime class, and null gives the -1 header. Any other Number
   * subclass, such as BigDecimal, matches no branch, and the method then returns null.
   */
  public static byte[] number2ByteArray(int ordinal, Number number) {
    byte[] bytes = null;
    if (number == null) {
      int indx = 5;   // size of indicator value when its value is <= 127 + 4(size of ordinal number)
      bytes = new byte[indx];
      insertOrdinalAndIndicator(bytes, ordinal, -1L);
    }
    else if (number instanceof Byte) {
      bytes = number2ByteArray(ordinal, number.byteValue(), 1);
    }
    else if (number instanceof Short) {
      bytes = number2ByteArray(ordinal, number.shortValue(), 2);
    }
    else if (number instanceof Integer) {
      bytes = number2ByteArray(ordinal, number.intValue(), 4);
    }
    else if (number instanceof Float) {
      bytes = number2ByteArray(ordinal, Float.floatToRawIntBits(number.floatValue()), 4);
    }
    else if (number instanceof Long) {
      bytes = number2ByteArray(ordinal, number.longValue(), 8);
    }
    else if (number instanceof Double) {
      bytes = number2ByteArray(ordinal, Double.doubleToRawLongBits(number.doubleValue()), 8);
    }
    return bytes;
  } 


  /**
   * Writes plain little-endian bytes with no header; 1000 in 4 bytes becomes E8 03 00 00.
   */
  public static byte[] number2ByteArrayFlat(long number, int sizeOfType) {
    int indx = 0;
    byte[] bytes = new byte[sizeOfType];
    for (int i=0; i < sizeOfType; i++) {
      bytes[indx++] = (byte)number;
      number >>= 8;
    }
    return bytes;
  }


  public static byte[] buildPackedBuffer(ColumnMetadataInfo[] parameterInfoArray) {
    return buildPackedBuffer(parameterInfoArray, 0);
  }


  /**
   * Produces a 4-byte total size, which counts itself, followed by each parameter's image in array
   * order. With paramSetArraySize > 0 it writes one such run of all parameters per set index, set
   * by set. The buffer is allocated from the size getters but filled from getValuePackedBytes, so
   * a longer image than its reported size overruns the buffer with ArrayIndexOutOfBoundsException.
   */
  public static byte[] buildPackedBuffer(ColumnMetadataInfo[] parameterInfoArray, int paramSetArraySize) {
    int pbindx = 0;
    int bufferSize = 4;   // size of the _PACKED_BUFFER which is an integer value 
    for (int i = 0; i < parameterInfoArray.length; i++) {
      if (paramSetArraySize == 0) {
        bufferSize += parameterInfoArray[i].getValuePackedBytesSize();    // single call with array of parameters
      }
      else {
        bufferSize += parameterInfoArray[i].getColumnSetArrayPackedBytesTotalSize();   // multiple calls with single array of parameters
      } 
    }
    // For two parameters of 6 and 9 bytes the total is 4 + 6 + 9 = 19, written as 13 00 00 00.
    byte[] bufferSizeBytes = BytesSerializer.number2ByteArrayFlat(bufferSize, 4);
    byte[] _PACKED_BUFFER  =  new byte[bufferSize];
    for (int i=0; i < bufferSizeBytes.length; i++) _PACKED_BUFFER[pbindx++] = bufferSizeBytes[i];
    // dindx -1 asks each parameter for its single value rather than a set entry.
    if (paramSetArraySize == 0) {     // single call with array of parameters
      pbindx = copyToPackedBuffer(parameterInfoArray, _PACKED_BUFFER, pbindx, -1);
    }
    else {                         // multiple calls with single array of parameters
      // For two sets of parameters A and B the order after the size is A0 B0 A1 B1.
      for (int dindx=0; dindx < paramSetArraySize; dindx++) {
        pbindx = copyToPackedBuffer(parameterInfoArray, _PACKED_BUFFER, pbindx, dindx);
      }
    }
    return _PACKED_BUFFER;
  }


  /**
   * Writes the ordinal low byte first into positions 0 to 3 and the indicator from position 4. The
   * array needs 5, 7, 9 or 13 header bytes, depending on the indicator's width. Any value up to
   * 127, negatives included, takes one byte; 200 gives bytes[4] = -8 and then C8 00.
   */
  public static void insertOrdinalAndIndicator(byte[] bytes, int ordinal, long indicatorValue) {
    insertNumericValueIntoByteArray(bytes, 0, ordinal, 4);
    // THIS IS AN INDICATOR OF PACKING VALUES 
    //    -1 NULL VALUE
    //     0 EMPTY STRING
    //  >  0 LENGTH OF THE IMAGE 
    // -8/-6/-9 MARKER THAT A 2/4/8 BYTE INDICATOR FOLLOWS
    if (indicatorValue <= Byte.MAX_VALUE) {
      bytes[4] = (byte) indicatorValue;
    }
    else if (indicatorValue > Byte.MAX_VALUE && indicatorValue <= Short.MAX_VALUE) {
      bytes[4] = -8; 
      insertNumericValueIntoByteArray(bytes, 5, indicatorValue, 2);
    }
    else if (indicatorValue > Short.MAX_VALUE && indicatorValue <= Integer.MAX_VALUE) {
      bytes[4] = -6;
      insertNumericValueIntoByteArray(bytes, 5, indicatorValue, 4);
    }
    else {
      bytes[4] = -9;
      insertNumericValueIntoByteArray(bytes, 5, indicatorValue, 8);
    }
  }



  /**
   * Sizes 1 to 8 always fit a one-byte indicator, so the payload starts at offset 5 and is written
   * low byte first.
   */
  private static byte[] number2ByteArray(int ordinal, long number, int sizeOfType) {
    short indicatorSize = resolveIndicatorSizeInBytes(sizeOfType);

    int indx = (short) (4 + indicatorSize);   // size of indicator value + 4(size of ordinal number)

    byte[] bytes = new byte[sizeOfType + indx];
    insertOrdinalAndIndicator(bytes, ordinal, sizeOfType);
    for (short i=0; i < sizeOfType; i++) {
      bytes[indx++] = (byte)number;
      number >>= 8;
    }

    return bytes;
  }


  /**
   * Returns the total indicator width: 1 for values up to 127, otherwise a marker plus 2, 4 or 8
   * bytes (3, 5 or 9). 128 gives 3. The thresholds must match insertOrdinalAndIndicator, because
   * callers size arrays with this result and then let that method write into them.
   */
  private static short resolveIndicatorSizeInBytes(long indicator) {
    short sizeInBytes = 0;

    if (indicator <= Byte.MAX_VALUE) {
      sizeInBytes = 1;
    } else if (indicator > Byte.MAX_VALUE && indicator <= Short.MAX_VALUE) {
      sizeInBytes = 3;
    } else if (indicator > Short.MAX_VALUE && indicator <= Integer.MAX_VALUE) {
      sizeInBytes = 5;
    } else {
      sizeInBytes = 9;
    }

    return sizeInBytes;
  }


  /**
   * Writes the low size bytes of value, lowest first, and ignores the higher bytes. The array
   * needs atPosition + size slots.
   */
  public static void insertNumericValueIntoByteArray(byte[] bytes, int atPosition, long value, int size) {
    for (int i=0; i < size; i++) {
      bytes[atPosition++] = (byte)value;
      value >>= 8;
    }
  }


  /**
   * Drops zero bytes at the start of the array, which are the high-order bytes of a big-endian
   * value and become trailing once reversed. An all-zero input would become empty;
   * bigDecimal2ByteArray never passes one, because it returns earlier for zero.
   */
  private static byte[] removeTrailingZeros(byte[] original) {
    byte[] bytes = null;
    int trailingZeros = 0;
    for (int i=0; i < original.length && original[i] == 0; i++, trailingZeros++);
    if (trailingZeros > 0) {
      bytes = new byte[original.length - trailingZeros];
      for (int i=0; i < bytes.length; i++) bytes[i] = original[trailingZeros++];
      return bytes;
    }
    else {
      return original;
    }
  }


  /**
   * Appends each parameter's image for set dindx and returns the next write position, which the
   * caller passes into the next call.
   */
  private static int copyToPackedBuffer(ColumnMetadataInfo[] parameterInfoArray, byte[] _PACKED_BUFFER, int pbindx, int dindx) {
    for (int pindx = 0; pindx < parameterInfoArray.length; pindx++) {
      byte[] bytes = parameterInfoArray[pindx].getValuePackedBytes(dindx);
      for (int i = 0; i < bytes.length; i++) _PACKED_BUFFER[pbindx++] = bytes[i];
    }
    return pbindx;
  }


  /**
   * Reads the ordinal and indicator, then decodes through getBigDecimal when the indicator is
   * positive. Zero decimals from bigDecimal2ByteArray carry indicator 19, so they take that
   * positive branch rather than the zero one.
   */
  private static void displayBigDecimal(byte[] bytes) {
    BytesDeserializer extractor = new BytesDeserializer(bytes);

    int ordinal = extractor.getInt();
    long indicator = getIndicatorValue(extractor);
    if (indicator == 0) {
      logger.info("BIG DECIMAL IS ZERO");
    }
    else if (indicator > 0) {
      BigDecimal bigDecimal = extractor.getBigDecimal();
      String absString = bigDecimal.abs().toString();
      int precision = bigDecimal.precision();
      int scale = bigDecimal.scale();
      int signum = bigDecimal.signum();

      logger.info("Ordinal   = " + ordinal);
      logger.info("Indicator = " + indicator);
      logger.info("Precision = " + precision);
      logger.info("Scale     = " + scale);
      logger.info("Signal    = " + signum);
      logger.info("String    = " + absString);
    }
    else {
      logger.info("BIG DECIMAL IS NULL");
    }
    logger.info("=======================================================");
  }


}

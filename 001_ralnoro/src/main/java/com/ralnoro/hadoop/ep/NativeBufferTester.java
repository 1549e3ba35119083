/*
 * Exercises a NativeBuffer by writing values of each supported kind at increasing byte offsets and
 * reading them back. Where it compares values it logs PASSED or ERROR; otherwise it logs both
 * values for inspection. main runs the same sequence twice, once little-endian and once
 * big-endian, each on a freshly allocated buffer that runTest frees at its end. Within runTest a
 * single running offset is the only shared state, so every write must advance it past the bytes it
 * used before the next value is placed. The embedded hdmd XML is parsed into MetadataInfo at the
 * start of each run.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.datatype.SASDateTimeUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Test harness for NativeBuffer class
 * 
 ************************************************************************************************************************/
class NativeBufferTester {

	/**
	 * Static so both main and the instance methods can use it; all test results go to this log4j
	 * logger rather than to an exception or exit code.
	 */
	private static Logger	 logger	= Logger.getLogger(NativeBufferTester.class);

	/**
	 * XML record layout with a NATIVE record format, a 157-byte record length and UTF8 encoding.
	 * Each column gives its name, type, C type, data offset and byte length, plus a one-byte
	 * indicator at indOffset 168 onward. getMetadataInfo parses this string.
	 */
	private String           hdmdString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><hdmd><recfm>NATIVE</recfm><managedData>TRUE</managedData><reclen>157</reclen><encoding cei=\"20\">UTF8</encoding><!-- utf-8 --><fileType>BINARY</fileType><inputDir>/user/testuser/data/alltypesout</inputDir><columns><column><name>tinyintout</name><type>TINYINT</type><c_type>int8</c_type><indOffset>168</indOffset><indLength>1</indLength><bytelength>1</bytelength></column><column><name>smallout</name><type>SMALLINT</type><c_type>int16</c_type><offset>2</offset><indOffset>169</indOffset><indLength>1</indLength><bytelength>2</bytelength></column><column><name>intout</name><type>INT</type><c_type>int32</c_type><offset>4</offset><indOffset>170</indOffset><indLength>1</indLength><bytelength>4</bytelength></column><column><name>bigintout</name><type>BIGINT</type><c_type>int64</c_type><offset>8</offset><indOffset>171</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>doubleout</name><type>DOUBLE</type><c_type>double</c_type><offset>16</offset><indOffset>172</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>dateout</name><type>DATE</type><c_type>double</c_type><offset>24</offset><indOffset>173</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>timeout</name><type>TIME</type><c_type>double</c_type><offset>32</offset><indOffset>174</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>timestampout</name><type>TIMESTAMP</type><c_type>double</c_type><charlength>6</charlength><offset>40</offset><indOffset>175</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>sasdateout</name><type>DOUBLE</type><c_type>double</c_type><offset>48</offset><indOffset>176</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>sastimeout</name><type>DOUBLE</type><c_type>double</c_type><offset>56</offset><indOffset>177</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>sastimestampout</name><type>DOUBLE</type><c_type>double</c_type><offset>64</offset><indOffset>178</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>charout</name><type>CHAR</type><c_type>char</c_type><charlength>10</charlength><offset>72</offset><indOffset>179</indOffset><indLength>1</indLength><bytelength>10</bytelength><cei cei=\"20\">UTF8</cei><!-- utf-8 --></column><column><name>varcharout</name><type>VARCHAR</type><c_type>char</c_type><charlength>10</charlength><offset>82</offset><indOffset>180</indOffset><indLength>1</indLength><bytelength>10</bytelength><cei cei=\"20\">UTF8</cei><!-- utf-8 --></column><column><name>CSMALLINT</name><type>SMALLINT</type><c_type>int16</c_type><charlength>5</charlength><offset>92</offset><indOffset>181</indOffset><indLength>1</indLength><bytelength>2</bytelength></column><column><name>CINTEGER</name><type>INT</type><c_type>int32</c_type><charlength>10</charlength><offset>96</offset><indOffset>182</indOffset><indLength>1</indLength><bytelength>4</bytelength></column><column><name>CBIGINT</name><type>BIGINT</type><c_type>int64</c_type><charlength>18</charlength><offset>104</offset><indOffset>183</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>CDOUBLE</name><type>DOUBLE</type><c_type>double</c_type><charlength>22</charlength><offset>112</offset><indOffset>184</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>CDATE</name><type>DATE</type><c_type>double</c_type><charlength>8</charlength><offset>120</offset><indOffset>185</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>CTIME</name><type>TIME</type><c_type>double</c_type><charlength>8</charlength><offset>128</offset><indOffset>186</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>CTIMESTAMP</name><type>TIMESTAMP</type><c_type>double</c_type><offset>136</offset><indOffset>187</indOffset><indLength>1</indLength><bytelength>8</bytelength></column><column><name>CCHAR</name><type>CHAR</type><c_type>char</c_type><charlength>10</charlength><offset>144</offset><indOffset>188</indOffset><indLength>1</indLength><bytelength>10</bytelength><cei cei=\"20\">UTF8</cei><!-- utf-8 --></column><column><name>CVARCHAR</name><type>VARCHAR</type><c_type>char</c_type><charlength>10</charlength><offset>154</offset><indOffset>189</indOffset><indLength>1</indLength><bytelength>10</bytelength><cei cei=\"20\">UTF8</cei><!-- utf-8 --></column></columns></hdmd>";
	
	
	/************************************************************************************************************************
	 * Get metadata info for this hdmd
	 *
	 * @return
	 ***********************************************************************************************************************/
	private MetadataInfo getMetadataInfo() throws IOException {
		// getBytes with no argument encodes with the platform default charset while the XML
		// declares UTF-8; the text here is plain ASCII, so both give the same bytes.
		byte[] hdmdBytes = hdmdString.getBytes();
		FileMetadata fileMetadata = new FileMetadata();
		// The raw XML bytes are handed to FileMetadata, which builds the MetadataInfo returned to
		// runTest.
		MetadataInfo metadata = fileMetadata.getMetadata(hdmdBytes);
		return metadata;
	}

	
	/**
	 * Logs the parts of a BigDecimal so a value read back from the buffer can be set beside the
	 * one written. For -1234567890123456789.987654321 it logs precision 28 (19 integer plus 9
	 * fraction digits), scale 9, signum -1 and the string without its minus sign.
	 */
	private void printDecimal(BigDecimal bigDecimal) {
		
		String absString = bigDecimal.abs().toString();
		int precision = bigDecimal.precision();
		int scale     = bigDecimal.scale();
		int signal    = bigDecimal.signum();

		logger.info("Precision = " + precision);
		logger.info("Scale     = " + scale);
		logger.info("Signal    = " + signal);
		logger.info("String    = " + absString);
		
	}
	
	/************************************************************************************************************************
	 * Driver method
	 * 
	 * @param args
	 * @throws IOException 
	 ***********************************************************************************************************************/
	public static void main(String[] args) throws IOException {
		
		// Logs only when the JVM's native order is little-endian; nothing else depends on this
		// check, and both orders are tested below regardless.
		if ( ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
			logger.info("** SAME BYTE ORDER ***");
		}
		// s1 holds the same reference as s, so the == reference comparison is true and the message
		// is always logged.
		String s = new String();
		String s1 = s;
		if ( s == s1)
			logger.info("** SAME STRING ***");
		
		NativeBufferTester et = new NativeBufferTester();
    // The same sequence runs under both byte orders, so each setter/getter pair is checked whether
    // or not the order matches the native one.
    et.runTest(ByteOrder.LITTLE_ENDIAN);
    et.runTest(ByteOrder.BIG_ENDIAN);
	}

	
	/**
	 * Core working method
	 * 
	 * @throws IOException
	 */
	private void runTest(ByteOrder byteOrder) throws IOException {

		// Each run gets its own buffer with the requested byte order; the offsets used below stay
		// under 1024, since the string ends at 135 and the decimal is written from there.
		NativeBuffer nb = NativeBuffer.allocateNative4Test(0, 1024l, byteOrder);
		
		MetadataInfo metadata = getMetadataInfo();
		metadata.getColumns();
    // Running write position shared by every step. Each block advances it by the bytes it just
    // used: three doubles take it from 0 to 24, two longs to 40, two ints to 48 and two shorts to
    // 52.
    long offset = 0;

    // DOUBLE
		double d = -123.456789;
		// Write then read at the same offset; the check uses exact != so any change to the bit
		// pattern counts as an error.
		nb.setDouble(offset, d);
		double dr = nb.getDouble(offset);
		logger.info("Converted DOUBLE : " + dr);
		if ( dr != d)
		  logger.info("**** ERROR ****");
		else
      logger.info("!!!! PASSED !!!!");
		offset += Double.SIZE / 8;
		// MAX_VALUE is the largest finite double and MIN_VALUE the smallest positive subnormal, so
		// both high exponent bits and the lowest mantissa bit must survive the byte order used.
		d = Double.MAX_VALUE;
    nb.setDouble(offset, d);
    dr = nb.getDouble(offset);
    logger.info("Converted DOUBLE : " + dr);
    if ( dr != d)
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    offset += Double.SIZE / 8;    
		d = Double.MIN_VALUE;
    nb.setDouble(offset, d);
    dr = nb.getDouble(offset);
    logger.info("Converted DOUBLE : " + dr);
    if ( dr != d)
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    offset += Double.SIZE / 8;
    
    // LONG 
    long l = Long.MIN_VALUE;
    // MIN_VALUE sets only the sign bit and MAX_VALUE every bit but the sign, so any byte placed in
    // the wrong position changes the value read back.
    nb.setLong(offset, l);
    long l1 = nb.getLong(offset);
    logger.info("Converted LONG   : " + l1);
    if ( l != l1)
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    offset += Long.SIZE / 8;
    l = Long.MAX_VALUE;
    nb.setLong(offset, l);
    l1 = nb.getLong(offset);
    logger.info("Converted LONG   : " + l1);
    if ( l != l1)
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    offset += Long.SIZE / 8;
    
    // INT
    int i = Integer.MIN_VALUE;
    nb.setInt(offset, i);
    int i1 = nb.getInt(offset);
    logger.info("Converted INT    : " + i1);
    if ( i != i1)
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    offset += Integer.SIZE / 8;
    i = Integer.MAX_VALUE;
    nb.setInt(offset, i);
    i1 = nb.getInt(offset);
    logger.info("Converted INT    : " + i1);
    if ( i != i1)
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    offset += Integer.SIZE / 8;
    
    // SHORT
    short s = Short.MIN_VALUE;
    // Each short advances the offset by 2 bytes, bringing it from 48 to 52 after both values.
    nb.setShort(offset, s);
    short s1 = nb.getShort(offset);
    logger.info("Converted SHORT  : " + s1);
    if ( s != s1)
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    offset += Short.SIZE / 8;
    s = Short.MAX_VALUE;
    nb.setShort(offset, s);
    s1 = nb.getShort(offset);
    logger.info("Converted SHORT  : " + s1);
    if ( s != s1)
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    offset += Short.SIZE / 8;
    
    // Float
    float f = -123.456F;
    nb.setFloat(offset, f);
    float f1 = nb.getFloat(offset);
    logger.info("Converted FLOAT  : " + f1);
    if ( f != f1)
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    // Each float slot advances by Double.SIZE / 8, i.e. 8 bytes although a float uses 4, so the
    // two floats move the offset from 52 to 68.
    offset += Double.SIZE / 8;
    f = Float.MAX_VALUE;
    nb.setFloat(offset, f);
    f1 = nb.getFloat(offset);
    logger.info("Converted FLOAT  : " + f1);
    if ( f != f1)
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    offset += Double.SIZE / 8;
    
    // DATE
    long now = System.currentTimeMillis();
    // The same millisecond value seeds the Date, Time and Timestamp tests below. Their results are
    // only logged side by side, with no PASSED or ERROR check.
    Date date = new java.sql.Date(now);
    nb.setDate(offset, date);
    Date date1 = nb.getDate(offset);
    logger.info("Converted DATE   : " + date + " == " + date1);
    // Advances 4 bytes after the date, from 68 to 72.
    offset += Integer.SIZE / 8;
    
    // DATE + DOUBLE
    nb.setDateAsDouble(offset, date);
    // The stored double is read back raw and converted by SASDateTimeUtil with the default time
    // zone, then also read through getDateFromDouble. The log therefore shows the original date, a
    // manually converted one and a buffer-converted one.
    double doubleDate = nb.getDouble(offset);
    long now1 = SASDateTimeUtil.SASDateToJavaDate(doubleDate, TimeZone.getDefault());
    date1 = new Date(now1);
    Date date2 = nb.getDateFromDouble(offset);
    logger.info("Converted DATE   : " + date + " == " + date1 + " == " + date2);
    offset += Double.SIZE / 8;
    
    // TIME
    Time time = new Time(now);
    nb.setTime(offset, time);
    Time time1 = nb.getTime(offset);
    logger.info("Converted TIME   : " + time + " == " + time1);
    // Advances Integer.SIZE / 8 - 1, which is 3 bytes, moving the offset from 80 to 83.
    offset += Integer.SIZE / 8 - 1;
    
    // TIME + DOUBLE
    nb.setTimeAsDouble(offset, time.getTime());
    double doubleTime = nb.getDouble(offset);
    now1 = SASDateTimeUtil.SASTimeToJavaDate(doubleTime, TimeZone.getDefault());
    Time time2 = new Time(now1);
    time1 = nb.getTimeFromDouble(offset);
    logger.info("Converted TIME   : " + time + " == " + time1 + " == " + time2);
    offset += Double.SIZE / 8;
    
    // TIMESTAMP + DOUBLE
    Timestamp timestamp = new Timestamp(now);
    nb.setTimestamp(offset, timestamp);
    Timestamp timestamp1 = nb.getTimestamp(offset);
    // Advances a fixed 11 bytes past the timestamp, from 91 to 102, where the double form is then
    // written.
    offset += 11;
    nb.setTimestampAsDouble(offset, timestamp);
    Timestamp timestamp2 = nb.getTimestampFromDouble(offset);
    logger.info("Converted TIMESTAMP :" + timestamp + " == " + timestamp1 + " == " + timestamp2);
    offset += Double.SIZE / 8;
    
    // String
    String string = "abcdefghijklmnopqrstuvwxz";
    // Sized by character count; for this ASCII text under an ASCII-compatible default charset that
    // equals the 25 bytes written by setByteArray.
    byte[] barray = new byte[string.length()];
    nb.setByteArray(offset, string.getBytes());
    // Copies barray.length bytes from the buffer, starting at offset, into barray from index 0.
    nb.get(offset, barray, 0, barray.length);
    String string2 = new String(barray);
    logger.info("Converted STRING    :" + string + " == " + string2);
    if ( !string.equals(string2))
      logger.info("**** ERROR ****");
    else
      logger.info("!!!! PASSED !!!!");
    // After the 25-byte string the offset is 135, where the decimal is written.
    offset += string.length();

    // BigDecimal
    BigDecimal bigDecimal = new BigDecimal("-1234567890123456789.987654321");
    nb.setDecimal(offset, bigDecimal);
    // Read back with 12 as the second argument; the two printDecimal calls log the original and
    // read-back parts for comparison.
    BigDecimal bigDecimal2 = nb.getDecimal(offset, 12);
    printDecimal(bigDecimal);
    printDecimal(bigDecimal2);

	  // Releases this run's buffer as the last step, after every read above has finished.
	  nb.free2();
	}
}

/*
 * Decodes values from a byte array written in little-endian order, reading them one after another
 * through a single cursor, currentPosition, which starts at 0 and moves forward by the size of
 * each value read. The integer and floating-point reads share extractNumberLE. BigDecimal values
 * use a length-prefixed layout whose magnitude bytes are reversed into big-endian form for
 * BigInteger. The date, time and timestamp readers build Calendar fields from the primitive reads.
 * Callers must read fields in exactly the order and sizes they were written, because nothing in
 * the buffer marks where one value ends, and the public reads are synchronized so threads cannot
 * interleave cursor moves.
 */
package com.ralnoro.hadoop.ep.record;

import com.ralnoro.hadoop.ep.datatype.Date;
import com.ralnoro.hadoop.ep.datatype.Time;
import com.ralnoro.hadoop.ep.datatype.Timestamp;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

public class BytesDeserializer 
{
	/**
	 * Holds the caller's array by reference, so later changes to that array are seen by subsequent
	 * reads.
	 */
	private byte[] buffer;
	private int currentPosition;
	
	public BytesDeserializer(byte[] bytes)
	{
		buffer = bytes;
	}
	
	public synchronized int getCurrentPosition()
	{
		return currentPosition;
	}

	public synchronized byte getByte() 
	{
		return (byte) (buffer[currentPosition++] & 0xFF);
	}
	
	public synchronized short getShort() 
	{
		// The low byte comes first, so bytes 0x34 then 0x12 give 0x1234; the cursor moves only
		// after both bytes are read.
		short value = (short) (buffer[currentPosition + 1] & 0xFF);
		value = (short) ((value << 8) + (buffer[currentPosition] & 0xFF));
		
		currentPosition += 2;
		
		return value;
	}
	
	public synchronized char getChar() 
	{
		// Uses the same two-byte layout as getShort, but the result is an unsigned char, so bytes
		// 0xFF 0xFF give 65535 rather than -1.
		char value = (char) (buffer[currentPosition + 1] & 0xFF);
		value = (char) ((value << 8) + (buffer[currentPosition] & 0xFF));
		
		currentPosition += 2;
		
		return value;
	}
	
	public synchronized int getInt() 
	{
		// The cast to int keeps the sign: bytes FF FF FF FF assemble to 4294967295 as a long and
		// become -1 as an int.
		return (int) extractNumberLE(4);
	}
	
	public synchronized long getLong() 
	{
		return extractNumberLE(8);
	}
	
	public synchronized float getFloat() 
	{
		return Float.intBitsToFloat((int) extractNumberLE(4));
	}
	
	public synchronized double getDouble() 
	{
		return Double.longBitsToDouble(extractNumberLE(8));
	}

	public synchronized BigDecimal getBigDecimal() 
	{
		BigDecimal bigDec = null;
		// Read precision & scale
		byte precision = 0;
		byte scale = 0;
		byte signal	= 0;
		int dataLen = 0;
		
		// The first byte counts the bytes that follow it. A count of 0 gives zero, 1 or 2 reads
		// only precision and scale and still gives zero, and 3 or more adds a sign byte and len -
		// 3 magnitude bytes.
		byte len = getByte();
		
		if (len == 0)
		{
			bigDec = new BigDecimal(0);
		}
		else  if(len == 1)
		{
			precision = getByte();
			bigDec = new BigDecimal(0);
		}
		else if (len == 2)
		{
			precision = getByte();
			scale = getByte();
			bigDec = new BigDecimal(0);
		}
		else
		{
			precision = getByte();
			scale = getByte();
			signal = getByte();
			dataLen = len - 3;
			byte[] rawValue = extractBigEndianByteArray(dataLen);
			
			// Example: len 5, scale 2, sign 1 and magnitude bytes 0x39 0x30 give the array 00 30
			// 39, so bigInt is 12345 and the result is 123.45.
			BigInteger bigInt = new BigInteger(rawValue);
			// Check if there's a floating point number
			if(scale > 0)
				bigDec = new BigDecimal(bigInt, scale);
			else
			{
				// With a scale of 0 or below, moving the point left by a negative amount moves it
				// right, so scale -2 turns 12345 into 1234500.
				bigDec = new BigDecimal(bigInt);
				bigDec = bigDec.movePointLeft(scale);
			}			
			// A sign byte of 0 marks a negative value, and any other sign byte keeps the value
			// positive.
			if(signal == 0)
				bigDec = bigDec.negate();
		}
		
		return bigDec;
	}
	
	public synchronized String getString(int length, String javaCharacterEncoding) 
	{
		byte[] auxBuffer = new byte[length];
		for(int i = 0; i < auxBuffer.length; i++)
		{
			auxBuffer[i] = buffer[currentPosition++];
		}
		
		String value = null;
		try 
		{
			value = new String(auxBuffer, javaCharacterEncoding);
		}
		catch (UnsupportedEncodingException e) 
		{
			// An encoding name the JVM does not know falls back to the platform default charset
			// instead of failing; the cursor has already moved by length either way.
			value = new String(auxBuffer);
		}
		
		return value;
	}
	
	public synchronized byte[] getByteArrayLE(int length)
	{
		byte[] bytes = new byte[length];
		
		int c = 0;
		
		// Copies the next length bytes in reverse order, so the last byte in the buffer becomes
		// element 0; the cursor moves only after the copy.
		for (int i = (length + currentPosition - 1); i >= currentPosition; i--)
			bytes[c++] = buffer[i];
			
		 currentPosition += length;
		
		return bytes;
	}
	
	public synchronized byte[] getByteArrayBE(int length)
	{
		byte[] bytes = new byte[length];
	
		for (int i = 0; i < length; i++)
		{
			bytes[i] = buffer[currentPosition++];
		}
		
		return bytes;
	}

	public synchronized Date getDate() 
	{					
		Calendar 	calendar 	= 	Calendar.getInstance();
		short 	year 		= 	getShort();
		byte 	month 		= 	getByte();
		byte 	day 		= 	getByte();
		
		// Clearing drops the current time captured by getInstance, so only the fields set below
		// count; the default time zone still applies.
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DATE, day);
		// Calendar months are zero-based, so a stored month of 3 becomes 2.
		calendar.set(Calendar.MONTH, month - 1);    	
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		long xTime = calendar.getTime().getTime();

		return new Date(xTime);
	}

	public synchronized Time getTime() 
	{
		Calendar calendar 	= 	Calendar.getInstance();
    	byte 	hour 		= 	getByte();
    	byte 	minutes 	= 	getByte();
    	byte 	seconds 	= 	getByte();

    	
    	// The date is fixed at 1970-01-01 in the default time zone, so the result carries only the
    	// time of day.
    	calendar.clear();
		calendar.set(Calendar.YEAR, 1970);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DATE, 1);
    	calendar.set(Calendar.HOUR_OF_DAY, hour);    	
    	calendar.set(Calendar.MINUTE, minutes);    	
    	calendar.set(Calendar.SECOND, seconds);
    	calendar.set(Calendar.MILLISECOND, 0);
    	
    	long xTime = calendar.getTime().getTime();
    	
		return new Time(xTime);
	}

	public synchronized Timestamp getTimestamp() 
	{
		Calendar 	calendar 	= 	Calendar.getInstance();
		short 	year 		= 	getShort();
		byte 	month 		= 	getByte();
		byte 	day 		= 	getByte();
		byte 	hour 		= 	getByte();
		byte 	minutes 	= 	getByte();
		byte 	seconds 	= 	getByte();
		int 	fraction 	= 	getInt();
		
		calendar.clear();
		calendar.set(Calendar.YEAR, year);		
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);		
    	calendar.set(Calendar.HOUR_OF_DAY, hour);    	
    	calendar.set(Calendar.MINUTE, minutes);    	
    	calendar.set(Calendar.SECOND, seconds);    	
    	
    	long xTime = calendar.getTime().getTime();
    			
		Timestamp timestamp = new Timestamp(xTime);
		// The four-byte fraction is applied as nanoseconds and replaces the sub-second part, which
		// clear() left at zero.
		timestamp.setNanos(fraction);
    	
    	return timestamp;
	}
	
	private long extractNumberLE(int sizeOfType)
	{
		long value = 0;
		
		// Walks from the value's last byte back to its first, shifting the bytes read so far up by
		// eight bits each time: bytes 01 02 at p and p+1 give 0x0201.
		for (int i = (sizeOfType + currentPosition - 1); i >= currentPosition; i--)
			value = (value << 8) + (buffer[i] & 0xff);
		
		currentPosition += sizeOfType;
		
		return value;
	}
	
	private byte[] extractBigEndianByteArray(int length)
	{
		byte[] bytes = new byte[length + 1];
		
		// This step is necessary just to avoid a negative number starting with
		// the highest bit set to 1.
		bytes[0] = 0;
		
		// Filling from the end reverses the little-endian input into the big-endian order that
		// BigInteger expects.
		for (int i = length; i > 0; i--)
			bytes[i] = (byte)(buffer[currentPosition++] & 0xFF);
		
		return bytes;
	}
	
	private long extractNumberBE(byte[] bytes, int offset, int sizeOfType)
	{
		long value = 0;
		
		for (int i = offset; i < (sizeOfType + offset); i++)
			value = (value << 8) + (bytes[i] & 0xff);
		
		return value;
	}
	
	private synchronized String __getString(int length) 
	{
		char[] charArray = new char[length / 2];
				
		for (int i = 0, c = 0; i < length ; i += 2, c++)
		{
			charArray[c] = (char) extractNumberLE(2);
		}
				
		return new String(charArray);
	}
}

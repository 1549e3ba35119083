package com.ralnoro.hadoop.ep;

import com.ralnoro.hadoop.ep.datatype.SASDateTimeUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.TimeZone;

import sun.misc.Unsafe;

public class NativeBuffer
{
	public static ByteOrder _NATIVE_BYTE_ORDER;
	private static final float BUFFER_REALLOCATION_FACTOR = 1.05f;

	private static final Unsafe unsafe;

	static
	{
		try
		{
			// The platform Unsafe instance can only be obtained reflectively, through its private
			// static field, so this block fails with a RuntimeException when that access is
			// refused.
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			unsafe = (Unsafe) f.get(null);

			long addr = unsafe.allocateMemory(8);
			try
			{
				// This probes the platform byte order by writing a known long and reading back its
				// lowest-addressed byte. That byte is 0x01 on a big endian platform and 0x08 on a
				// little endian one.
				unsafe.putLong(addr, 0x0102030405060708L);
				byte b = unsafe.getByte(addr);
				if (b == 0x01)
				{
					_NATIVE_BYTE_ORDER = ByteOrder.BIG_ENDIAN;
				} else if (b == 0x08)
				{
					_NATIVE_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
				} else
				{
					throw new RuntimeException("Failed to retrieve native byte order.");
				}
			} finally
			{
				unsafe.freeMemory(addr);
			}
		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	private int id;
	public int rowArraySize;

	private short recordFormat = 1;
	private long nativeRecordLength;

	// native memory address pointer
	private long address;
	// allocated size of the native memory in bytes
	private long capacity;
	// number of bytes in use
	private long length;

	private int reallocCount;

	private EPNativeInterface epNativeInterface;

	/**
	 * Each buffer starts in platform order, so the set and get methods use the direct Unsafe path
	 * until setByteOrder picks a different order.
	 */
	private ByteOrder byteOrder = _NATIVE_BYTE_ORDER;

	private NativeTextBuffer nativeTextBuffer;

	/**
	 * Buffers built here take their memory from tkmAlloc, so they must be released with free(). A
	 * capacity of 0 allocates nothing and leaves address at 0.
	 */
	private NativeBuffer(int id, long capacity)
	{
		if (capacity < 0)
		{
			throw new IllegalArgumentException();
		}

		try
		{
			epNativeInterface = DynamicEmbeddedProcess.getInstance();
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}

		if (capacity > 0)
		{
			// one extra page is added to the requested size
			capacity += unsafe.pageSize();

			address = epNativeInterface.tkmAlloc(capacity);
			if (address == 0)
			{
				throw new RuntimeException("Failure in NativeBuffer: Unable to allocate native memory. Requested memory size=[" + capacity
						+ "] bytes");
			}
		}
		this.id = id;
		this.capacity = capacity;
	}

	/**
	 * This is the test-only path, reachable only through allocateNative4Test. The memory comes
	 * from Unsafe.allocateMemory, so it must be released with free2() rather than free().
	 */
	private NativeBuffer(int id, long capacity, ByteOrder bOrder, boolean test)
	{
		if (capacity <= 0 || !test)
		{
			throw new IllegalArgumentException();
		}

		// one extra page is added to the requested size
		capacity += unsafe.pageSize();

		address = unsafe.allocateMemory(capacity);
		if (address == 0)
		{
			throw new RuntimeException("Failure in NativeBuffer: Unable to allocate native memory. Requested memory size=[" + capacity
					+ "] bytes");
		}
		this.id = id;
		this.capacity = capacity;
		// A null bOrder keeps the platform byte order.
		if (bOrder != null)
		{
			byteOrder = bOrder;
		}
	}

	public static NativeBuffer allocateTKNative(int id, long capacity)
	{
		return new NativeBuffer(id, capacity);
	}

	static NativeBuffer allocateNative4Test(int id, long capacity, ByteOrder bOrder)
	{
		return new NativeBuffer(id, capacity, bOrder, true);
	}

	/**
	 * Gets native platform byteorder. This is the byte order that the buffer uses to read and write native memories.
	 * 
	 * @return native platform ByteOrder
	 */
	public static ByteOrder getNativePlatformByteOrder()
	{
		return _NATIVE_BYTE_ORDER;
	}

	/**
	 * Gets byteorder for this buffer. This is the byteorder that is used to read and write integral values.
	 * 
	 * @return the current byte order of this buffer
	 */
	public ByteOrder getByteOrder()
	{
		return byteOrder;
	}

	/**
	 * Allows setting the byteorder for the buffer. If it is set to be different from native byteorder of the underlying
	 * memory, then buffer will convert integral values to the buffer's byteorder, before writing to native memory.
	 * Similarly when reading integral values, buffer will read them from native memory and convert them into buffer's
	 * byteorder, before passing them back to the caller.
	 * 
	 * @param bOrder
	 *            byteorder to set for the current buffer
	 */
	public void setByteOrder(ByteOrder bOrder)
	{
		byteOrder = bOrder;
	}

	/**
	 * This grows the buffer by 5% beyond the requested size so that a run of small appends does
	 * not reallocate each time. For example, a request for 1000 bytes reallocates to 1050. It
	 * returns oldAddress unchanged when the grown size still fits. Callers must store the returned
	 * address, because the old one may no longer be valid after tkmRealloc.
	 */
	public long realloc(long oldAddress, long newCapacity)
	{
		newCapacity = (long) (newCapacity * (double) BUFFER_REALLOCATION_FACTOR);

		// The lock is the shared native interface instance, so reallocations from all buffers that
		// share it are serialised.
		synchronized (epNativeInterface)
		{
			if (newCapacity <= capacity) { return oldAddress; }

			long newAddress = epNativeInterface.tkmRealloc(oldAddress, newCapacity);

			if (newAddress == 0) { throw new RuntimeException("NativeBuffer: Unable to re-allocate native memory."); }

			reallocCount++;
			capacity = newCapacity;

			return newAddress;
		}
	}

	/**
	 * This is only for buffers from allocateTKNative. Resetting address to 0 makes a second call a
	 * no-op. free() also resets length and rowArraySize, but capacity keeps its old value.
	 */
	public void free()
	{
		if (address != 0)
		{
			epNativeInterface.tkmRelease(address);
			address = 0;
		}

		reset();
	}

	void free2()
	{
		if (address != 0)
		{
			unsafe.freeMemory(address);
			address = 0;
		}

		reset();
	}

	public short getRecordFormat()
	{
		return recordFormat;
	}

	public void setRecordFormat(short recordFormat)
	{
		this.recordFormat = recordFormat;
	}

	public long getNativeRecordLength()
	{
		return nativeRecordLength;
	}

	public void setNativeRecordLength(long nativeRecordLength)
	{
		this.nativeRecordLength = nativeRecordLength;
	}

	/**
	 * Write a java.sql.Date value to native memory as year (2 bytes), month and day (1 byte each).
	 * 
	 * @param offset
	 *            offset where date value needs to be written in native memory
	 * @param data
	 *            value that needs to be written in native memory
	 */
	public void setDate(long offset, java.sql.Date data)
	{
		short year = 0;
		byte month = 0;
		byte day = 0;

		if (data != null)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(data);

			year = (short) calendar.get(Calendar.YEAR);
			month = (byte) (calendar.get(Calendar.MONTH) + 1);
			day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		}

		setShort(offset, year);
		offset += 2;
		setByte(offset++, month);
		setByte(offset, day);
	}

	public void setDateAsDouble(long offset, Date data)
	{
		double d = SASDateTimeUtil.javaDateToSASDate(data.getTime(), TimeZone.getDefault());
		setDouble(offset, d);
	}

	public void setDateTimeAsDouble(long offset, Date data)
	{
		double d = SASDateTimeUtil.javaDateToSASDateTime(data.getTime(), TimeZone.getDefault());
		setDouble(offset, d);
	}

	public void setTime(long offset, Time data)
	{
		byte hour = 0;
		byte minutes = 0;
		byte seconds = 0;

		if (data != null)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(data.getTime());

			hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			minutes = (byte) calendar.get(Calendar.MINUTE);
			seconds = (byte) calendar.get(Calendar.SECOND);
		}

		setByte(offset++, hour);
		setByte(offset++, minutes);
		setByte(offset, seconds);
	}

	public void setTimeAsDouble(long offset, long timeValueInLong)
	{
		double sasTimeValue = SASDateTimeUtil.javaDateToSASDateTime(timeValueInLong, TimeZone.getDefault());
		setDouble(offset, sasTimeValue);
	}

	/**
	 * Write a java.sql.Timestamp value to native memory as year (2 bytes), month, day, hour, minutes, seconds (1 byte
	 * each) and nanoseconds (4 bytes).
	 * 
	 * @param offset
	 *            offset where timestamp value needs to be written in native memory
	 * @param data
	 *            value that needs to be written in native memory
	 */
	public void setTimestamp(long offset, Timestamp data)
	{
		short year = 0;
		byte month = 0;
		byte day = 0;
		byte hour = 0;
		byte minutes = 0;
		byte seconds = 0;
		int fraction = 0;

		if (data != null)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(data.getTime());

			year = (short) calendar.get(Calendar.YEAR);
			month = (byte) (calendar.get(Calendar.MONTH) + 1);
			day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
			hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			minutes = (byte) calendar.get(Calendar.MINUTE);
			seconds = (byte) calendar.get(Calendar.SECOND);

			fraction = data.getNanos();
		}

		setShort(offset, year);
		offset += 2;
		setByte(offset++, month);
		setByte(offset++, day);
		setByte(offset++, hour);
		setByte(offset++, minutes);
		setByte(offset++, seconds);
		setInt(offset, fraction);
	}

	public void setTimestampAsDouble(long offset, Timestamp double_value)
	{
		double d = SASDateTimeUtil.javaDateToSASDateTime(double_value.getTime(), TimeZone.getDefault());
		setDouble(offset, d);
	}

	/**
	 * Write a BigDecimal value to native memory in the layout TKTS uses for BigDecimal data. 1. The first byte holds
	 * the precision of the BigDecimal value. 2. The second byte holds its scale. 3. The next byte holds 1(+) or 0(-).
	 * 4. The next 16 bytes hold the absolute unscaled value, least significant byte first, padded with zero bytes
	 * when the value needs fewer than 16 bytes.
	 * 
	 * @param offset
	 *            offset in native memory where BigDecimal value needs to written
	 * @param bd
	 *            BigDecimal value that needs to be written in native memory
	 * @throws IOException
	 *             if the unscaled value needs more than 16 bytes
	 */
	public void setDecimal(long offset, BigDecimal bd) throws IOException
	{
		// The sign is stored in its own byte, so only the magnitude is encoded here.
		BigInteger unscaledBigInt = bd.unscaledValue().abs();
		byte[] unscaledBigIntArray = unscaledBigInt.toByteArray();

		// strip leading zero bytes, such as the sign byte added by toByteArray
		unscaledBigIntArray = removeTrailingZeros(unscaledBigIntArray);

		// Precision is the number of decimal digits in the magnitude. For example, 123.45 has an
		// unscaled value of 12345, which gives a precision of 5 and a scale of 2. It is stored in
		// one byte, so more than 127 digits would wrap.
		byte precision = (byte) unscaledBigInt.toString().length();
		byte scale = (byte) bd.scale();
		byte signum = (byte) bd.signum();

		setByte(offset++, precision);
		setByte(offset++, scale);
		// Zero and positive values are both stored as 1. Only negative values are stored as 0, and
		// getDecimal relies on that when it negates.
		setByte(offset++, (signum == -1 ? (byte) 0 : (byte) 1));
		// The precision, scale and sign bytes have already been written by this point, so a thrown
		// exception leaves those three bytes changed.
		if (unscaledBigIntArray.length > 16) { throw new IOException("The number of bytes used to store BigDecimal value ("
				+ unscaledBigIntArray.length + ") is greater that what is supported by TKTS. Maximum number of " + "bytes allowed is "
				+ 16); }
		// This writes least significant byte first. For example, 12345 (0x3039) is written as
		// 0x39, 0x30 and then 14 zero bytes, which fills 3 + 16 = 19 bytes in total.
		for (int i = unscaledBigIntArray.length - 1; i >= 0; i--)
		{
			setByte(offset++, unscaledBigIntArray[i]);
		}

		// fill the rest of the 16 bytes with zeros
		int numLeadingZeros = 16 - unscaledBigIntArray.length;
		for (int i = 0; i < numLeadingZeros; i++)
		{
			setByte(offset++, (byte) 0);
		}
	}

	/**
	 * Remove leading zeros
	 * 
	 * @param value
	 *            original byte array
	 * @return byte array after removing the leading zeros
	 */
	private byte[] removeTrailingZeros(byte[] value)
	{
		int counter = 0;
		for (int i = 0; i < value.length; i++)
		{
			if (value[i] == 0)
			{
				counter++;
				continue;
			}

			break;
		}

		if (counter > 0)
		{
			byte[] temp = new byte[value.length - counter];
			for (int i = 0; i < temp.length; i++)
			{
				temp[i] = value[counter++];
			}

			return temp;
		}

		return value;
	}

	public void setBoolean(long offset, boolean boolean_value)
	{
		setByte(offset, (boolean_value ? (byte) 1 : (byte) 0));
	}

	/**
	 * Every setter grows the native memory when needed and raises length to cover the written
	 * range, so writes past the current capacity are allowed.
	 */
	public void setByte(long offset, byte b)
	{
		validateBufferCapacity(offset, 1);

		unsafe.putByte(address + offset, b);
	}

	/**
	 * Chars are always written in platform order and never converted to byteOrder.
	 */
	public void setChar(long offset, char ch)
	{
		validateBufferCapacity(offset, 2);

		unsafe.putChar(address + offset, ch);
	}

	/**
	 * A null Character is written as 0.
	 */
	public void setChar(long offset, Character data)
	{
		if (data == null)
		{
			data = Character.MIN_VALUE;
		}

		setChar(offset, data.charValue());
	}

	public void setShort(long offset, short s)
	{
		validateBufferCapacity(offset, 2);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			unsafe.putShort(address + offset, s);
		} else
		{
			setShortNumber(offset, s);
		}
	}

	public void setInt(long offset, int i)
	{
		validateBufferCapacity(offset, 4);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			unsafe.putInt(address + offset, i);
		} else
		{
			setIntegerNumber(offset, i);
		}
	}

	public void setFloat(long offset, float f)
	{
		validateBufferCapacity(offset, 4);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			unsafe.putFloat(address + offset, f);
		} else
		{
			setIntegerNumber(offset, Float.floatToRawIntBits(f));
		}
	}

	public void setLong(long offset, long l)
	{
		validateBufferCapacity(offset, 8);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			unsafe.putLong(address + offset, l);
		} else
		{
			setLongNumber(offset, l);
		}
	}

	public void setLongLong(long offset, long l)
	{
		validateBufferCapacity(offset, 8);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			unsafe.putLong(address + offset, l);
		} else
		{
			setLongNumber(offset, l);
		}
	}

	public void setDouble(long offset, double d)
	{
		validateBufferCapacity(offset, 8);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			unsafe.putDouble(address + offset, d);
		} else
		{
			setLongNumber(offset, Double.doubleToRawLongBits(d));
		}
	}

	/**
	 * These helpers write one byte at a time, so they are only used when byteOrder differs from
	 * the platform order. In that case the bytes are placed explicitly in byteOrder.
	 */
	private void setShortNumber(long offset, short s)
	{
		offset = address + offset;
		if (byteOrder == ByteOrder.BIG_ENDIAN)
		{
			unsafe.putByte(offset, (byte) (s >>> 8));
			unsafe.putByte(offset + 1, (byte) s);
		} else
		{
			unsafe.putByte(offset + 1, (byte) (s >>> 8));
			unsafe.putByte(offset, (byte) s);
		}
	}

	private void setIntegerNumber(long offset, int i)
	{
		offset = address + offset;
		if (byteOrder == ByteOrder.BIG_ENDIAN)
		{
			unsafe.putByte(offset, (byte) (i >>> 24));
			unsafe.putByte(offset + 1, (byte) (i >>> 16));
			unsafe.putByte(offset + 2, (byte) (i >>> 8));
			unsafe.putByte(offset + 3, (byte) i);
		} else
		{
			unsafe.putByte(offset + 3, (byte) (i >>> 24));
			unsafe.putByte(offset + 2, (byte) (i >>> 16));
			unsafe.putByte(offset + 1, (byte) (i >>> 8));
			unsafe.putByte(offset, (byte) i);
		}
	}

	private void setLongNumber(long offset, long l)
	{
		offset = address + offset;
		if (byteOrder == ByteOrder.BIG_ENDIAN)
		{
			unsafe.putByte(offset, (byte) (l >>> 56));
			unsafe.putByte(offset + 1, (byte) (l >>> 48));
			unsafe.putByte(offset + 2, (byte) (l >>> 40));
			unsafe.putByte(offset + 3, (byte) (l >>> 32));
			unsafe.putByte(offset + 4, (byte) (l >>> 24));
			unsafe.putByte(offset + 5, (byte) (l >>> 16));
			unsafe.putByte(offset + 6, (byte) (l >>> 8));
			unsafe.putByte(offset + 7, (byte) l);
		} else
		{
			unsafe.putByte(offset + 7, (byte) (l >>> 56));
			unsafe.putByte(offset + 6, (byte) (l >>> 48));
			unsafe.putByte(offset + 5, (byte) (l >>> 40));
			unsafe.putByte(offset + 4, (byte) (l >>> 32));
			unsafe.putByte(offset + 3, (byte) (l >>> 24));
			unsafe.putByte(offset + 2, (byte) (l >>> 16));
			unsafe.putByte(offset + 1, (byte) (l >>> 8));
			unsafe.putByte(offset, (byte) l);
		}
	}

	/**
	 * In little endian order the bytes go from offset upward, least significant first. In big
	 * endian order they go from offset + dataSize - 1 downward. For example, 0x0102 with dataSize
	 * 2 in big endian gives 0x01 at offset and 0x02 at offset + 1.
	 */
	private void setNumber(long offset, long value, int dataSize)
	{
		validateBufferCapacity(offset, dataSize);

		if (byteOrder == ByteOrder.BIG_ENDIAN)
		{
			offset += dataSize - 1;
		}

		for (short i = 0; i < dataSize; i++)
		{
			unsafe.putByte(address + offset, (byte) value);
			value >>= 8;

			if (byteOrder == ByteOrder.BIG_ENDIAN)
			{
				offset--;
			} else
			{
				offset++;
			}
		}
	}

	public void setByteArray(long offset, byte[] bytearray)
	{
		setByteArray(offset, bytearray, 0, bytearray.length);
	}

	public void setByteArray(long offset, byte[] bytearray, int position, int lgth)
	{
		// A negative result from the OR means that some operand was negative. That covers a
		// negative position or length, an int overflow of position + lgth, or a range that runs
		// past the end of the array.
		if ((position | lgth | (position + lgth) | (bytearray.length - (position + lgth))) < 0) { throw new IndexOutOfBoundsException(); }

		validateBufferCapacity(offset, lgth);

		for (int i = position, len = position + lgth; i < len; i++)
		{
			unsafe.putByte(address + offset, bytearray[i]);
			offset++;
		}
	}

	public void append(byte value)
	{
		// When the buffer is full, realloc grows it to 105% of one byte more than the current
		// length, so there is always room for the new byte.
		if (length >= capacity)
		{
			address = realloc(address, length + 1);
		}
		unsafe.putByte(address + length, value);
		length++;
	}

	public void append(byte[] buffer)
	{
		append(buffer, 0, buffer.length);
	}

	public void append(byte[] buffer, int pos, int len)
	{
		if ((pos | len | (pos + len) | (buffer.length - (pos + len))) < 0) { throw new IndexOutOfBoundsException(); }

		// The buffer is grown once for the whole range before any byte is copied.
		long tmp = length + len;
		if (tmp > capacity)
		{
			address = realloc(address, tmp);
		}

		for (int i = pos, j = pos + len; i < j; i++)
		{
			unsafe.putByte(address + length, buffer[i]);
			length++;
		}
	}

	/**
	 * This read does not check capacity. The caller must keep offset + len within the allocated
	 * memory.
	 */
	public void get(long offset, byte[] buffer, int pos, int len)
	{
		if ((pos | len | (pos + len) | (buffer.length - (pos + len))) < 0) { throw new IndexOutOfBoundsException("offset=" + pos + " len=" + len + " dst.length="
				+ buffer.length); }

		for (long i = offset, j = offset + len; i < j; i++)
		{
			buffer[pos++] = unsafe.getByte(address + i);
		}
	}

	/**
	 * This trims trailing ASCII spaces only, and it always keeps the first byte. For example, "AB
	 * " with len 4 returns 2 bytes, and four spaces returns 1 byte holding a space.
	 */
	public byte[] getTrimmed(long offset, int len)
	{
		int pos = 0;
		byte[] buffer = null;
		// Find the last non-space character to get the end of the string; the first byte is always kept
		long i;
		for (i = offset + len - 1; i > offset && unsafe.getByte(address + i) == ' '; i--)
		{
			// keep skipping till we find character that is not space
		}

		int trimmedLen = (int) (i + 1 - offset);
		buffer = new byte[trimmedLen];

		for (long k = offset, l = offset + trimmedLen; k < l; k++)
		{
			buffer[pos++] = unsafe.getByte(address + k);
		}

		return buffer;
	}

	/**
	 * Gets a java.sql.Date value from native memory.
	 * 
	 * @param offset
	 *            of the byte we want to read from native memory
	 * @return java.sql.Date value at the given offset
	 */
	public java.sql.Date getDate(long offset)
	{
		short year = getShort(offset);
		offset += 2;
		byte month = getByte(offset++);
		byte day = getByte(offset);

		// clear() resets all fields first, so the time zone offset and any fields that are not set
		// do not come from the current time.
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		// The stored month is 1-based, while Calendar months are 0-based.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long xTime = calendar.getTime().getTime();

		return new java.sql.Date(xTime);
	}

	public java.sql.Date getDateFromDouble(long offset)
	{
		double doubleDate = getDouble(offset);
		long dts = SASDateTimeUtil.SASDateToJavaDate(doubleDate, TimeZone.getDefault());
		return new java.sql.Date(dts);
	}

	public java.sql.Time getTime(long offset)
	{
		byte hour = getByte(offset++);
		byte minutes = getByte(offset++);
		byte seconds = getByte(offset);

		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// The time is anchored to 1 January 1970 in the default time zone, matching how
		// java.sql.Time represents a time of day.
		calendar.set(Calendar.YEAR, 1970);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, (int) hour);
		calendar.set(Calendar.MINUTE, (int) minutes);
		calendar.set(Calendar.SECOND, (int) seconds);
		calendar.set(Calendar.MILLISECOND, 0);

		long xTime = calendar.getTime().getTime();

		return new Time(xTime);
	}

	public Time getTimeFromDouble(long offset)
	{
		long dts = getTimeFromDoubleAsMilliseconds(offset);

		return new Time(dts);
	}

	public String getTimeFromDoubleAString(long offset)
	{
		StringBuilder timeString = new StringBuilder();
		NumberFormat timeFormat = NumberFormat.getInstance();
		timeFormat.setMinimumIntegerDigits(2);
		timeFormat.setGroupingUsed(false);

		long dts = getTimeFromDoubleAsMilliseconds(offset);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dts);

		timeString.append(timeFormat.format(calendar.get(Calendar.HOUR_OF_DAY))).append(":");
		timeString.append(timeFormat.format(calendar.get(Calendar.MINUTE))).append(":");
		timeString.append(timeFormat.format(calendar.get(Calendar.SECOND))).append(".");

		// The millisecond field is scaled to microseconds and padded to six digits. For example,
		// 5 ms prints as "005000" and 123 ms prints as "123000".
		timeFormat.setMinimumIntegerDigits(6);
		timeString.append(timeFormat.format(calendar.get(Calendar.MILLISECOND) * 1000));

		return timeString.toString();
	}

	public long getTimeFromDoubleAsMilliseconds(long offset)
	{
		double doubleTime = getDouble(offset);

		return SASDateTimeUtil.SASTimeToJavaDate(doubleTime, TimeZone.getDefault());
	}

	/**
	 * Gets a java.sql.Timestamp value from native memory.
	 * 
	 * @param offset
	 *            of the byte we want to read from native memory
	 * @return java.sql.Timestamp value at the given offset
	 */
	public java.sql.Timestamp getTimestamp(long offset)
	{
		short year = getShort(offset);
		offset += 2;
		byte month = getByte(offset++);
		byte day = getByte(offset++);
		byte hour = getByte(offset++);
		byte minutes = getByte(offset++);
		byte seconds = getByte(offset++);
		int fraction = getInt(offset);

		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, seconds);

		long xTime = calendar.getTime().getTime();

		Timestamp timestamp = new java.sql.Timestamp(xTime);
		// setNanos replaces the whole sub-second part, including the milliseconds from xTime, with
		// the stored nanosecond value.
		timestamp.setNanos(fraction);

		return timestamp;
	}

	public Timestamp getTimestampFromDouble(long offset)
	{
		double doubleTime = getDouble(offset);
		long dts = SASDateTimeUtil.SASDateTimeToJavaDate(doubleTime, TimeZone.getDefault());

		return new Timestamp(dts);
	}

	/**
	 * dataSize is the number of unscaled value bytes that follow the 3 header bytes. For example,
	 * 16 bytes matches the layout written by setDecimal.
	 */
	public BigDecimal getDecimal(long offset, int dataSize)
	{
		// precision, scale and signum are single bytes, so the byte order does not matter for them
		offset++; // skip precision
		byte scale = getByte(offset++);
		byte signum = getByte(offset++);

		// read the unscaled value bytes and create a BigDecimal value from them
		byte[] valueAsByteArray = extractBigEndianByteArray(offset, dataSize);

		BigInteger bigint = new BigInteger(valueAsByteArray);
		BigDecimal value;
		// A scale of zero or below goes through movePointLeft. For example, a scale of -2 turns an
		// unscaled value of 5 into 500.
		if (scale > 0)
		{
			value = new BigDecimal(bigint, scale);
		} else
		{
			value = new BigDecimal(bigint);
			value = value.movePointLeft(scale);
		}

		// A signum byte of 0 marks a negative value, which mirrors setDecimal.
		if (signum == 0)
		{
			value = value.negate();
		}

		return value;
	}

	/**
	 * This read is in platform order and does not check bounds, like getByte.
	 */
	public char getChar(long offset)
	{
		return unsafe.getChar(address + offset);
	}

	public byte getByte(long offset)
	{
		return unsafe.getByte(address + offset);
	}

	/**
	 * The read checks only against capacity, not length, so bytes that have never been written can
	 * be returned.
	 */
	public short getShort(long offset)
	{
		validateOffsetBoundary(offset, 2);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			return unsafe.getShort(address + offset);
		} else
		{
			return (short) getNumber(offset, 2);
		}
	}

	public int getInt(long offset)
	{
		validateOffsetBoundary(offset, 4);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			return unsafe.getInt(address + offset);
		} else
		{
			return (int) getNumber(offset, 4);
		}
	}

	public long getLong(long offset)
	{
		validateOffsetBoundary(offset, 8);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			return unsafe.getLong(address + offset);
		} else
		{
			return getNumber(offset, 8);
		}
	}

	public float getFloat(long offset)
	{
		validateOffsetBoundary(offset, 4);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			return unsafe.getFloat(address + offset);
		} else
		{
			long i = getNumber(offset, 4);
			return Float.intBitsToFloat((int) i);
		}
	}

	public double getDouble(long offset)
	{
		validateOffsetBoundary(offset, 8);

		if (byteOrder == _NATIVE_BYTE_ORDER)
		{
			return unsafe.getDouble(address + offset);
		} else
		{
			long l = getNumber(offset, 8);
			return Double.longBitsToDouble(l);
		}
	}

	/**
	 * This assembles the value most significant byte first, so in little endian order it starts at
	 * the highest address. For example, bytes 0x08 0x07 in little endian with dataSize 2 give
	 * 0x0708. The result is not sign-extended for sizes under 8, so callers cast it to short or
	 * int to restore the sign.
	 */
	public long getNumber(long offset, int dataSize)
	{
		long returnValue = 0;

		if (byteOrder == ByteOrder.LITTLE_ENDIAN)
		{
			offset += dataSize - 1;
		}

		for (int i = 0; i < dataSize; i++)
		{
			byte b = unsafe.getByte(address + offset);
			returnValue = (returnValue << 8) + (b & 0xff);

			if (byteOrder == ByteOrder.LITTLE_ENDIAN)
			{
				offset--;
			} else
			{
				offset++;
			}
		}

		return returnValue;
	}

	public void reset()
	{
		length = 0;
		rowArraySize = 0;
	}

	public long getAddress()
	{
		return address;
	}

	/**
	 * This replaces the address without freeing the old one. Ownership of both blocks stays with
	 * the caller.
	 */
	public void setAddress(long newAddress)
	{
		address = newAddress;
	}

	public long getCapacity()
	{
		return capacity;
	}

	public void setCapacity(long size)
	{
		capacity = size;
	}

	public int getReallocCount()
	{
		return reallocCount;
	}

	public void setReallocCount(int count)
	{
		reallocCount = count;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(int len) throws IOException
	{
		// This checks against capacity only. It does not change the native memory.
		if (len > capacity) { throw new IOException("Buffer length cannot be greater than its capacity."); }
		length = len;
	}

	public int getRowArraySize()
	{
		return rowArraySize;
	}

	public void setRowArraySize(int rowArraySize)
	{
		this.rowArraySize = rowArraySize;
	}

	/**
	 * The text buffer is created lazily and then cached, so every call returns the same instance
	 * for this buffer.
	 */
	public NativeTextBuffer getTextBuffer()
	{
		if (nativeTextBuffer == null)
		{
			nativeTextBuffer = new NativeTextBuffer(this);
		}

		return nativeTextBuffer;
	}

	// internal methods

	/**
	 * Reads dataSize bytes stored least significant byte first and returns them as a big endian byte array. An extra
	 * leading zero byte is added so that the resulting BigInteger is never negative.
	 * 
	 * @param offset
	 *            offset in native memory
	 * @param dataSize
	 *            size of BigDecimal in bytes
	 * @return byte array holding big endian data with a leading zero sign byte
	 */
	private byte[] extractBigEndianByteArray(long offset, int dataSize)
	{
		// Index 0 stays zero so that new BigInteger(value) always reads the value as non-negative.
		// For example, a stored byte of 0xFF becomes {0x00, 0xFF}, which is 255 rather than -1.
		byte[] value = new byte[dataSize + 1];

		value[0] = 0; // sign byte extra
		for (int i = dataSize; i > 0; i--)
		{
			value[i] = (byte) (getByte(offset++) & 0xFF);
		}

		return value;
	}

	/**
	 * Checks if the offset + dataSize is within the buffer's current capacity. If not it reallocates the native memory.
	 * Also extends the buffer length when the written range goes past it.
	 * 
	 * @param offset
	 *            offset in native memory
	 * @param dataSize
	 *            size of data type we want to write
	 */
	private void validateBufferCapacity(long offset, int dataSize)
	{
		// If offset + dataSize lies past capacity, realloc runs and reassigns address, so no
		// setter may cache address across this call.
		long requiredCapacity = offset + dataSize;
		if (requiredCapacity > capacity)
		{
			address = realloc(address, requiredCapacity);
		}

		if (requiredCapacity > length)
		{
			length = requiredCapacity;
		}
	}

	/**
	 * Check if the offset can be used to read next "dataSize" bytes to construct a data type
	 * 
	 * @param offset
	 *            offset in native memory
	 * @param dataSize
	 *            size of data type we want to read
	 */
	private void validateOffsetBoundary(long offset, int dataSize)
	{
		if (offset + dataSize > capacity) { throw new IndexOutOfBoundsException(); }
	}
}

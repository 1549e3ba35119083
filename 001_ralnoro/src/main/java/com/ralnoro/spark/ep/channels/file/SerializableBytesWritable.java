package com.ralnoro.spark.ep.channels.file;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparator;

/**
 * A byte sequence that is both a Hadoop Writable and Java Serializable, so file records and their
 * keys can travel through Spark pair RDDs. The backing array always has exactly the length of the
 * sequence, and the value data type tells how the bytes are read (binary or text).
 */
public class SerializableBytesWritable implements Writable, Serializable, Comparable<SerializableBytesWritable> {

	private static final long serialVersionUID = 15000L;

	private byte[] bytes;
	private int valueDataType;

	public SerializableBytesWritable() {
		// Starts empty, length 0.
		this(0);
	}

	public SerializableBytesWritable(int size) {
		this.bytes = new byte[size];
	}

	/**
	 * The array is kept as it is, not copied.
	 */
	public SerializableBytesWritable(byte[] bytes) {
		// Later changes by the caller to the array show through here.
		this.bytes = bytes;
	}

	public SerializableBytesWritable(SerializableBytesWritable other) {
		// A deep copy, so the two values share no array.
		this.bytes = other.copyBytes();
		this.valueDataType = other.valueDataType;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getLength() {
		return bytes.length;
	}

	public byte[] copyBytes() {
		return Arrays.copyOf(bytes, bytes.length);
	}

	public void set(byte[] newData, int offset, int length) {
		// Copies exactly length bytes: offset 2 and length 3 take indexes 2 to 4. Throws when
		// offset plus length exceeds newData.length.
		this.bytes = Arrays.copyOfRange(newData, offset, offset + length);
	}

	/**
	 * Replaces the bytes with a new zeroed array of the given length, to be filled by copyFromInto.
	 */
	public void reset(int newLength) {
		// Existing content is discarded, not kept.
		this.bytes = new byte[newLength];
	}

	public void copyFromInto(byte[] src, int srcPos, int destPos, int length) {
		// destPos plus length must not exceed getLength(), or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(src, srcPos, bytes, destPos, length);
	}

	public int getValueDataType() {
		return valueDataType;
	}

	public void setValueDataType(int valueDataType) {
		this.valueDataType = valueDataType;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Layout: data type, byte count, bytes. readFields reads the same order.
		out.writeInt(valueDataType);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		valueDataType = in.readInt();
		// The array is sized to exactly the length read, keeping getLength() equal to the sequence
		// length.
		bytes = new byte[in.readInt()];
		in.readFully(bytes);
	}

	/**
	 * Unsigned byte order, the order CompoundKeyComparator gives keys (sortByKey needs it).
	 */
	@Override
	public int compareTo(SerializableBytesWritable other) {
		// Unsigned: 0x80 sorts after 0x7F, and a shorter prefix sorts before its extensions.
		return WritableComparator.compareBytes(bytes, 0, bytes.length, other.bytes, 0, other.bytes.length);
	}

	/**
	 * The bytes as text, less the line terminator that ends a text record, as saveAsTextFile writes
	 * a record (one line).
	 */
	@Override
	public String toString() {
		// Decoded with the platform charset. Only one line break at the very end is removed, and
		// "\r\n" counts as one.
		return new String(bytes).replaceFirst("\\R\\z", "");
	}

	@Override
	public int hashCode() {
		// Only the bytes count. Equal bytes with different data types are equal, consistent with
		// compareTo.
		return Arrays.hashCode(bytes);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SerializableBytesWritable
				&& Arrays.equals(bytes, ((SerializableBytesWritable) other).bytes);
	}
}

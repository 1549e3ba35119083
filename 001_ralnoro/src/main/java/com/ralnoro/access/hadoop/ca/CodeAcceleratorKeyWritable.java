/*
 * A byte-array key built by appending column values, whose leading partitionLength bytes form the
 * part used to pick a partition. Serialization writes partitionLength ahead of the BytesWritable
 * data, and the registered Comparator skips both length ints so keys sort by their content bytes
 * alone.
 */
package com.ralnoro.access.hadoop.ca;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.WritableComparator;

public class CodeAcceleratorKeyWritable extends BytesWritable {

  /**
   * Count of leading bytes that belong to partition columns; it covers the intended columns only
   * if every partition column is added before any other column.
   */
  private int partitionLength;
  static {
    // register this comparator
    WritableComparator.define(CodeAcceleratorKeyWritable.class, new Comparator());
  }

  public void reset() {
    // Both the content and the partition prefix are cleared so the instance can be reused for the
    // next key.
    setSize(0);
    this.partitionLength = 0;
  }

  private byte[] getPartitionKey() {
    return Arrays.copyOfRange(getBytes(), 0, partitionLength);
  }

  /**
   * Appends a column's bytes by building a new array of the old content followed by the input; a
   * partition column also extends the prefix used by getPartition.
   */
  public void add(byte[] inputValue, boolean isPartitionColumn) {

    final int inputLength = inputValue.length;
    final byte[] currentValue = CodeAcceleratorHelper.copyBytes(this);
    final int currentLength = currentValue.length;

    final int concatenatedLength = inputLength + currentLength;

    final byte[] concatenated = new byte[concatenatedLength];
    System.arraycopy(currentValue, 0, concatenated, 0, currentLength);
    System.arraycopy(inputValue, 0, concatenated, currentLength, inputLength);

    this.set(concatenated, 0, concatenatedLength);

    if (isPartitionColumn) {
      this.partitionLength += inputLength;
    }
  }

  public int getPartition(final int numPartitions) {

    final byte[] partitionKey = getPartitionKey();

    // hash of the partition key bytes
    final int Q = 433494437;
    int result = 0;

    // Each byte is squared and folded in with int overflow wrapping; for a single byte 2, result
    // becomes 4 and then 4 * Q after the final multiply.
    for (byte b : partitionKey) {
      result = Q * result + (b * b);
    }

    result *= Q;

    // Scales the signed int hash, shifted onto 0..2^32-1, onto 0..numPartitions-1. Example: with 5
    // partitions, a result of 0 maps to (0+2^31)*5/2^32 = 2.
    return (int) ((((long) result - Integer.MIN_VALUE) * numPartitions) >>> 32);
  }
  
  @Override
  public void write(DataOutput out) throws IOException {
    // partitionLength is written first, then BytesWritable's own int size and data, giving the 8
    // leading length bytes that Comparator skips.
    out.writeInt(this.partitionLength);
    super.write(out);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // Fields are read back in the same order they were written.
    this.partitionLength = in.readInt();
    super.readFields(in);
  }

  /**
   * Compares the serialized key bytes, skipping the leading length fields
   */
  public static class Comparator extends WritableComparator {

    public static final int LENGTH_BYTES = 8;

    public Comparator() {
      super(CodeAcceleratorKeyWritable.class);
    }

    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
      // Offsets and lengths are moved past both leading ints, so only content bytes are compared
      // and partitionLength has no effect on ordering.
      return compareBytes(b1, s1 + LENGTH_BYTES, l1 - LENGTH_BYTES, b2, s2 + LENGTH_BYTES, l2 - LENGTH_BYTES);
    }
  }
}

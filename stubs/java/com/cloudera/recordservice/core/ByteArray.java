/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 */
package com.cloudera.recordservice.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A range of bytes of a string column value (UTF-8).
 */
public class ByteArray {
  private final ByteBuffer buffer;
  private final int offset;
  private final int len;

  ByteArray(byte[] bytes, int offset, int len) {
    this.buffer = ByteBuffer.wrap(bytes);
    this.offset = offset;
    this.len = len;
  }

  public ByteBuffer byteBuffer() {
    return buffer;
  }

  public int offset() {
    return offset;
  }

  public int len() {
    return len;
  }

  @Override
  public String toString() {
    return new String(buffer.array(), offset, len, StandardCharsets.UTF_8);
  }
}

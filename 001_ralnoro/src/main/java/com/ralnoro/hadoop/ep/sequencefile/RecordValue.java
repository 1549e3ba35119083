/*
 * Hadoop Writable value read as a 4-byte little-endian total length followed by record bytes, and
 * only those record bytes are kept and written back.
 */
package com.ralnoro.hadoop.ep.sequencefile;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class RecordValue implements Writable {
	private byte[] buffer;
	
	public void readFields(DataInput in) throws IOException {

		int bufferSize = 0;
		buffer = new byte[4];
		in.readFully(buffer);
		// Little-endian total length
		for (int i = 3; i >= 0; i--) {
			// Example: header bytes 14 00 00 00 (hex) give 20, so 16 record bytes follow.
			bufferSize = (bufferSize << 8) + (buffer[i] & 0xff);
		}
		// Read the records
		if (bufferSize > 4) {
			// Reached only when the length exceeds 4; otherwise the buffer stays the 4 header
			// bytes, which write emits.
			buffer = new byte[bufferSize - 4];
			in.readFully(buffer);

		}
	}

	public void write(DataOutput out) throws IOException {
		out.write(buffer);
	}

	public int getBufferLength() {
		return buffer.length;
	}

	public byte[] getBytes() {
		return buffer;
	}

	public void setBytes(byte[] buffer) {
		this.buffer = buffer;

	}

}

package com.ralnoro.hadoop.ep.sequencefile;

import com.ralnoro.hadoop.ep.record.BytesDeserializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.Writable;

public class RecordKey implements Writable {

	private byte[] buffer;

	@Override
	public void readFields(DataInput in) throws IOException {
		// The first 4 bytes hold the total record length, which includes those 4 bytes. A length
		// of 4 or less keeps the 4-byte header as the buffer.
		buffer = new byte[4];
		in.readFully(buffer);
		// Get the total length to read
		BytesDeserializer bytesDeserializer = new BytesDeserializer(buffer);
		int bufferSize = bytesDeserializer.getInt();
		if (bufferSize > 4) {
			// For example, a header value of 20 reads 16 more bytes after the header, which the
			// buffer keeps, so write() emits the key as it was read.
			buffer = Arrays.copyOf(buffer, bufferSize);
			in.readFully(buffer, 4, bufferSize - 4);
		}

	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.write(buffer);

	}

	public byte[] getBytes() {
		return buffer;
	}

	public void setBytes(byte[] buffer) {
		this.buffer = buffer;

	}

}

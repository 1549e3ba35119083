/*
 * Converts objects to and from Java serialization bytes and moves them over sockets. writeToSocket
 * and closeConnection use static locks shared by every caller, so a message write never
 * interleaves with another write or with the output stream being closed. sendProtocol writes
 * without taking any lock.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.protocol.Protocol;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SessionUtil {

	// this lock ensures synchronized access to the output stream
	private static final byte[] outputLock = new byte[0];

	// this lock ensures synchronized access to the input stream
	private static final byte[] inputLock = new byte[0];

	public static byte[] serializePayload(final Object payLoad) throws IOException {

		final ByteArrayOutputStream bufferOS = new ByteArrayOutputStream();
		// Each call produces a complete serialization stream with its own header, so every payload
		// can be read on its own.
		final ObjectOutputStream objectOS = new ObjectOutputStream(bufferOS);
		objectOS.writeObject(payLoad);
		objectOS.flush();
		// The bytes are taken after flush so that all buffered object data is included.
		final byte[] buffer = bufferOS.toByteArray();
		objectOS.close();
		bufferOS.close();

		return buffer;
	}

	public static Object deserializePayload(final byte[] payload) throws IOException {

		if (payload == null) {
			return null;
		}

		try {
			try (ObjectInputStream objectIs = new ObjectInputStream(new ByteArrayInputStream(payload))) {
				return objectIs.readObject();
			}
		} catch (final ClassNotFoundException cnfe) {
			// A class missing on the reading side surfaces as an IOException, with the original
			// exception as its cause.
			throw new IOException(cnfe);
		}
	}

	static void sendProtocol(final Socket socket, final Protocol protocol) throws IOException {

		final OutputStream out = new BufferedOutputStream(socket.getOutputStream());

		// serialize and write out the protocol
		final byte[] buffer = serializePayload(protocol);

		out.write(buffer);
		out.flush();
	}

	public static void writeToSocket(final BufferedOutputStream outStream, final Object message) throws IOException {

		synchronized (outputLock) {
			final byte[] buffer = serializePayload(message);
			outStream.write(buffer);
			outStream.flush();
		}
	}

	/**
	 * Closes the input stream, then the output stream, then the socket, skipping any null
	 * argument. An IOException from an earlier close stops the later ones.
	 */
	public static void closeConnection(final Socket socket, final InputStream inputStream, final OutputStream outStream) throws IOException {

		if (inputStream != null) {
			synchronized (inputLock) {
				inputStream.close();
			}
		}

		if (outStream != null) {
			synchronized (outputLock) {
				outStream.close();
			}
		}

		if (socket != null) {
			synchronized (socket) {
				socket.close();
			}
		}
	}
}

package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.protocol.Handshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Static helpers for writing serialized objects to a socket and exchanging the handshake. Writes
 * are serialized through one JVM-wide lock.
 */
public class SessionUtil {
	/**
	 * Shared by all sockets, so a close and a write, or two writes, never interleave bytes, even
	 * on different sockets.
	 */
	private static final byte[] outputLock = new byte[0];
	private static final byte[] inputLock = new byte[0];
	
	/**
	 * Close a socket connection and its associated streams.
	 * 
	 * @param socket
	 * @param inputStream
	 * @param outStream
	 * @throws IOException
	 */
	static void closeConnection(Socket socket, InputStream inputStream, OutputStream outStream) throws IOException {
		synchronized (inputLock) {
			if (inputStream != null) {
				inputStream.close();
			}
			// Only clears the local parameter; the caller's reference is unchanged.
			inputStream = null;
		}
		synchronized (outputLock) {
			if (outStream != null) {
				outStream.close();
			}
			outStream = null;
		}
		if (socket != null) {
			synchronized (socket) {
				socket.close();
			}
		}
		socket = null;
	}

	/**
	 * Serializes an object into a byte array.
	 * 
	 * @param payLoad
	 * @return
	 * @throws IOException
	 */
	static byte[] serializePayload(Object payLoad) throws IOException {
		byte[] buffer = null;
		ByteArrayOutputStream bufferOS = new ByteArrayOutputStream();
		// Each call writes a fresh stream header, so the reader must open a new object input
		// stream per message.
		ObjectOutputStream objectOS = new ObjectOutputStream(bufferOS);
		objectOS.writeObject(payLoad);
		objectOS.flush();
		buffer = bufferOS.toByteArray();
		objectOS.close();
		bufferOS.close();
		return buffer;
	}
	
	/**
	 * Write an object to a socket.
	 * 
	 * @param outStream
	 * @param message
	 * @throws IOException
	 */
	static void writeToSocket(BufferedOutputStream outStream, Object message) throws IOException {
		// The whole message is written and flushed under one lock so concurrent writers cannot
		// interleave partial messages.
		synchronized (outputLock) {
			byte []buffer = serializePayload(message);
			outStream.write(buffer);
			outStream.flush();
		}
	}
	
	/**	   
	 * Sends a protocol object to the peer.
	 * 
	 * @param peerSocket
	 * @param protocol
	 * @throws IOException 
	 */
	static void sendProtocol(Socket peerSocket, Protocol protocol) throws IOException {
		// A new buffer per call is fine because writeToSocket flushes before returning.
		BufferedOutputStream socketOUT = new BufferedOutputStream(peerSocket.getOutputStream());
		writeToSocket(socketOUT, protocol);
	}
	
	/**
	 * Reads the handshake sent by the peer, accepts it and sends it back.
	 * 
	 * @param peerSocket
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	static Handshake serverHandshake(Socket peerSocket) throws IOException, ClassNotFoundException {
		InputStream socketIS = peerSocket.getInputStream();
		SafeProtocolInputStream handshakeInputStream = null;
		try {
			handshakeInputStream = new SafeProtocolInputStream(socketIS);
		} catch (EOFException eof) {
			throw new IOException("Premature EOF: Connection with session peer has ended.");
		}
		Handshake handshake = (Handshake) handshakeInputStream.readObject();
		// The server accepts every handshake it can read; status 1 is what the client checks for.
		handshake.setStatus(1);
		sendProtocol(peerSocket, handshake);
		return handshake;
	}
	
	/**
	 * A client program can use this method to invoke a handshake with the server.
	 * 
	 * @param socket
	 * @throws Exception 
	 */
	static void clientHandshake(Socket socket) throws Exception {
		InputStream socketIS = socket.getInputStream();
		OutputStream socketOS = socket.getOutputStream();		
		BufferedOutputStream socketOUT = new BufferedOutputStream(socketOS);
		String driverWebUI = SparkSessionManager.getDriverWebUI();
		String sparkApplicationID = SparkSessionManager.getApplicationID();
		String yarnApplicationURI = SparkSessionManager.getTrackingURL();
		Handshake handShake = new Handshake();		
		handShake.setDriverWebUI(driverWebUI);
		handShake.setSparkApplicationID(sparkApplicationID);
		handShake.setTrackingURL(yarnApplicationURI);
		writeToSocket(socketOUT, handShake);
		SafeProtocolInputStream handshakeInputStream = new SafeProtocolInputStream(socketIS);
		handShake = (Handshake)handshakeInputStream.readObject();
		if (handShake.getStatus() != 1) {
			throw new IOException("Handshake between session and sesion peer has been rejected.");
		}
	}

}

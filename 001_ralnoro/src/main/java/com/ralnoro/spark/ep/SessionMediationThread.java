/*
 * Relays one accepted external connection. Before start, the internal host and port and the
 * external socket must be set through the package setters. run connects to the internal peer and
 * copies bytes in both directions on a two-thread pool. Once both directions have ended, it closes
 * both sockets.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.logging.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SessionMediationThread extends Thread {
	private static final Logger logger = Logger.getLogger(SessionMediationThread.class);

	private String internalPeerHost;
	private int internalPeerPort;
	/**
	 * Opened in startSessionMediationThreads. Both directions share this socket and the external
	 * one, and each direction closes the socket it writes to when it ends.
	 */
	private Socket internalPeerSocket;
	private Socket externalPeerSocket;

	public SessionMediationThread() {
		this.setName("SESSION_MEDIATION_THREAD");
	}

	void setInternalPeerHost(String name) {
		this.internalPeerHost = name;
	}

	void setInternalPeerPort(int port) {
		this.internalPeerPort = port;
	}

	void setExternalPeerSocket(Socket socket) {
		this.externalPeerSocket = socket;
	}

	/**
	 * Copies one byte at a time until end of stream and always closes socketOut. Closing socketOut
	 * makes a read blocked on it in the other direction throw SocketException, which ends that
	 * direction quietly. For example, when the internal peer disconnects, the external socket is
	 * closed and the external-to-internal copy stops as well.
	 */
	private void mediationThread(Socket socketIn, Socket socketOut) throws IOException {
		int data;

		try {
			InputStream in = socketIn.getInputStream();
			OutputStream out = socketOut.getOutputStream();

			while ((data = in.read()) != -1)
				out.write(data);
		} catch (SocketException ex) {
			// Ignore connection closure. Just exit thread.
		} catch (EOFException ex) {
			logger.warn("Socket EOF occurred in thread [" + Thread.currentThread().getName() + "] : "
					+ ex.getClass().getName() + " : " + ex.getMessage());
		} catch (Exception ex) {
			logger.error("ERROR: Mediation thread [" + Thread.currentThread().getName() + "] failed: "
					+ ex.getClass().getName() + ":" + ex.getMessage(), ex);
		} finally {
			socketOut.close();
		}
	}

	private void startSessionMediationThreads() throws IOException {
		ExecutorService executor = Executors.newFixedThreadPool(2);
		// Connects before any copying starts. A connect failure reaches run and is rethrown there.
		internalPeerSocket = new Socket(internalPeerHost, internalPeerPort);

		Runnable internal2external = () -> {
			try {
				mediationThread(internalPeerSocket, externalPeerSocket);
			} catch (Exception e1) {
				logger.error("Exception occurred", e1);
				throw new RuntimeException(e1);
			}
		};
		Thread t1 = new Thread(internal2external);
		t1.setName("Internal->External");

		Runnable external2internal = () -> {
			try {
				mediationThread(externalPeerSocket, internalPeerSocket);
			} catch (Exception e1) {
				logger.error("Exception occurred", e1);
				throw new RuntimeException(e1);
			}
		};
		Thread t2 = new Thread(external2internal);
		t2.setName("External->Internal");

		// The pool runs these Thread objects as plain Runnables on its own threads.
		executor.execute(t1);
		executor.execute(t2);

		// shutdown accepts no further tasks. The wait that follows is effectively unbounded, and
		// an interrupt only ends the wait early.
		executor.shutdown();

		try {
			executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.HOURS);
		} catch (InterruptedException e) {
		}

		// Closes whatever each direction left open, including after an interrupted wait.
		if (this.internalPeerSocket != null && !this.internalPeerSocket.isClosed())
			this.internalPeerSocket.close();

		if (this.externalPeerSocket != null && !this.externalPeerSocket.isClosed()) {
			this.externalPeerSocket.close();
		}
	}

	@Override
	public void run() {
		try {
			startSessionMediationThreads();
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			throw new RuntimeException(e);
		}
	}
}

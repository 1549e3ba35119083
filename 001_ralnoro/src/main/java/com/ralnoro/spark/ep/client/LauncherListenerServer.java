/*
 * Accepts TCP connections on a free local port and gives each client its own thread, which reads
 * SparkEvent objects and logs them. The constructor binds the port and records the host name and
 * address that the getters expose. run loops on accept until forceStop closes the server socket.
 * Each LauncherListenerThread reads objects until end of stream and then closes its socket.
 */
package com.ralnoro.spark.ep.client;

import com.ralnoro.spark.ep.SessionUtil;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;
import com.ralnoro.spark.ep.protocol.SparkEvent;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class LauncherListenerServer implements Runnable {

	/**
	 * Package-level and static so the nested static thread class can log through it.
	 */
	static Logger logger = Logger.getLogger(LauncherListenerServer.class);

	private ServerSocket serverSocket;
	/**
	 * Created fresh at the start of run and only incremented, once for each accepted connection.
	 */
	private AtomicInteger clientCount;
	private String hostName;
	private String ipAddress;
	private int port;

	public LauncherListenerServer() throws IOException {

		// Port 0 makes the system pick a free port; getLocalPort below reports which one was
		// chosen.
		serverSocket = new ServerSocket(0);
		ipAddress = InetAddress.getLocalHost().getHostAddress();
		hostName = InetAddress.getLocalHost().getHostName();
		port = serverSocket.getLocalPort();

		logger.info("Launcher Listener Server listening on: " + hostName + "/" + ipAddress + ":" + port);
	}

	public String getHostName() {
		return hostName;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public String getPortAsString() {
		return Integer.toString(port);
	}

	/**
	 * Closing the socket makes a blocked accept throw SocketException, which ends run at info
	 * level.
	 */
	public void forceStop() throws IOException {
		if (null != serverSocket) {
			serverSocket.close();
		}
	}

	@Override
	public void run() {

		Socket clientSocket = null;

		try {

			clientCount = new AtomicInteger(0);
			while (true) {

				// BLOCKING: wait for a client socket connection
				clientSocket = serverSocket.accept();
				// Counted before the handler thread starts.
				clientCount.incrementAndGet();

				// A thread per client keeps a long-running read from blocking further accepts.
				Thread launcherListenerThread = new Thread(new LauncherListenerThread(clientSocket));
				launcherListenerThread.start();
			}
		} catch (SocketException sce) {
			// A SocketException is the expected way out after forceStop, so it is logged, not
			// rethrown.
			logger.info("Launcher listener server socket connection has been closed.", sce);
		} catch (IOException e) {
			logger.error("Launcher listener server failed.", e);
			// run cannot throw checked exceptions, so other IO failures are wrapped.
			throw new RuntimeException(e);
		} finally {
			// Only the most recently accepted socket is closed here; earlier ones are left to
			// their own threads.
			if (clientSocket != null) {
				try {
					clientSocket.close();
				} catch (IOException e) {
					logger.error("Failed closing connection with client.", e);
					throw new RuntimeException(e);
				}
			}
		}
	}

	private static class LauncherListenerThread implements Runnable {

		private Socket clientSocket;

		protected LauncherListenerThread(Socket clientSocket) {
			this.clientSocket = clientSocket;
		}

		@Override
		public void run() {
			try {
				readSocketInputStream();
			} catch (Exception e) {
				logger.error("Launcher listener thread failed to read socket.", e);
				throw new RuntimeException(e);
			}
		}

		/**
		 * Read the message sent by the client
		 *
		 * @throws ClassNotFoundException
		 * @throws IOException
		 */
		private void readSocketInputStream() throws ClassNotFoundException, IOException {

			// os is never written; it is only passed to closeConnection at end of stream.
			BufferedOutputStream os = new BufferedOutputStream(clientSocket.getOutputStream());
			SafeProtocolInputStream ois = null;

			while (true) {
				try {
					// A new SafeProtocolInputStream wraps the socket input on every pass, and each
					// pass reads one object.
					ois = new SafeProtocolInputStream(clientSocket.getInputStream());
					// An object that is not a SparkEvent throws ClassCastException, which run
					// wraps and rethrows.
					SparkEvent sparkEvent = (SparkEvent) ois.readObject();

					switch (sparkEvent.getEventType()) {

						case JOBSTARTED:
							logger.info("JOB STARTED. Number of stages: " + sparkEvent.getStages());
							break;

						case JOBENDED:
							logger.info("JOB ENDED.");
							break;

						// Other types, such as APPLICATIONSTARTED, log only the type's name.
						default:
							logger.info(sparkEvent.getEventType().getName());
							break;
					}
				} catch (EOFException eof) {
					// End of stream is the normal exit: the connection is closed and the loop
					// ends.
					logger.info("Launcher event listener thread ended.");
					SessionUtil.closeConnection(clientSocket, null, os);
					break;
				}
			}
		}
	}
}

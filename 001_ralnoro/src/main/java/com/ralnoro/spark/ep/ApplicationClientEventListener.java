/*
 * Opens a server socket on a port chosen by the operating system and, when run on its own thread,
 * accepts client connections until that socket is closed. Each connection is handed to a new
 * thread that reads serialized SparkEvent objects and logs them. The host name, address and port
 * are captured at construction so a caller can pass them to the clients that should connect.
 * forceStop closes the server socket, which makes the blocked accept fail with a SocketException
 * and ends run.
 */
package com.ralnoro.spark.ep;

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

public class ApplicationClientEventListener implements Runnable {

	static Logger logger = Logger.getLogger(ApplicationClientEventListener.class);
	
	private final ServerSocket serverSocket;
	private final String hostName;
	private final String ipAddress;
	private final int port;
	
	public ApplicationClientEventListener() throws IOException {
		// Port 0 asks the system for any free port; the real number is read back from getLocalPort
		// below.
		serverSocket = new ServerSocket(0);
		ipAddress = InetAddress.getLocalHost().getHostAddress();
		hostName = InetAddress.getLocalHost().getHostName();
		port = serverSocket.getLocalPort();
		logger.info("Launcher Listener Server listening on: " + hostName + "/" + ipAddress + ":" + port );
	}
	
	
	public String getHostName() { return hostName; }
	
	public String getIPAddress() { return ipAddress; }
	
	public int getPort() { return port; }
	
	public String getPortAsString() { return Integer.toString(port); }
	
	/**
	 * Closing the server socket is the only way shown to leave the accept loop in run.
	 */
	public void forceStop() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
		}
	}
	
	@Override
	public void run() {
		
		Socket clientSocket = null;
		try {
			AtomicInteger clientCount = new AtomicInteger(0);
			while ( true ) {
				// Blocks until a client connects; each connection gets its own thread so one slow
				// client does not hold up the next accept.
				clientSocket = serverSocket.accept();
				clientCount.incrementAndGet();
				Thread launcherListenerThread = new Thread(new LauncherListenerThread(clientSocket));
				launcherListenerThread.start();
			}
		}
		catch (SocketException sce) {
			logger.info("Launcher listener server socket connection has been closed.", sce);
		}
		catch (IOException e) {
			logger.error("Launcher listener server failed.", e);
			throw new RuntimeException(e);
		}
		finally {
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
		
		private final Socket clientSocket;
		
		protected LauncherListenerThread (Socket clientSocket) {
			this.clientSocket = clientSocket;
		}
		
	
		@Override
		public void run() {
			try {
				readSocketInputStream();
			}
			catch (Exception e) {
				logger.error("Launcher listener thread failed to read socket.", e);
				throw new RuntimeException(e);
			}
		}
		
		
		private void readSocketInputStream() throws ClassNotFoundException, IOException {
			BufferedOutputStream outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
			
			// Log the events sent by the client until the connection ends.
			while (true) {
				// Reads one event per pass until the client closes its end; the EOFException that
				// readObject then throws is the only way out of the loop, and any other exception
				// ends the thread through run.
				try {
					SafeProtocolInputStream safeInputStream = new SafeProtocolInputStream(clientSocket.getInputStream());
					SparkEvent event = (SparkEvent) safeInputStream.readObject();
					switch (event.getEventType()) {
						case JOBSTARTED:
							logger.info("JOB STARTED. Number of stages: " + event.getStages());
							break;
						case JOBENDED:
							logger.info("JOB ENDED.");
							break;
						// Events other than job start and end are logged by their type name only.
						default: 
							logger.info(event.getEventType().getName());
							break;
					}
				}
				catch (EOFException eof) {
					logger.info("Launcher event listener thread ended.");
					SessionUtil.closeConnection(clientSocket, null, outputStream);
					break;
				}
			}
		}
	}
}

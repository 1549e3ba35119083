/*
 * Runs as its own process to relay connections. It listens on a port taken from the environment
 * and, on a background thread, accepts connections and reads a MediationHandshake object from
 * each. A handshake whose session key is "GetExternalHostAndPort" is answered with the configured
 * external host and port. Any other key starts a SessionMediationThread that relays bytes between
 * that connection and the internal host and port named in the handshake. Both kinds of handshake
 * are written back with a success status. If the port is already bound, the process assumes a
 * mediator is running and stops without listening.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.logging.Logger;
import com.ralnoro.spark.ep.protocol.MediationHandshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SessionMediation {
	private static final Logger logger = Logger.getLogger(SessionMediation.class);

	SessionMediation() {

	}

	/**
	 * Returns defaultPort when the variable is unset or not an integer, for example "abc". A value
	 * of "0" is returned as 0, which callers treat as missing.
	 */
	static int getPortFromEnvironment(String envVariableName, int defaultPort) {
		String port = System.getenv(envVariableName);
		int bindPortNumber;
		if (port != null) {
			try {
				bindPortNumber = Integer.parseInt(port);
			} catch (NumberFormatException nfe) {
				bindPortNumber = defaultPort;
			}
		} else {
			bindPortNumber = defaultPort;
		}
		return bindPortNumber;
	}

	/**
	 * The external host and port variables are only checked for presence here. The port actually
	 * bound comes from the EPCS service port variable, then the EPCSNP one, and then 5572, with a
	 * backlog of 100.
	 */
	private SocketConnectionInfo createExternalPeerServerSocket() throws IOException {
		SocketConnectionInfo socketInfo = new SocketConnectionInfo();

		int portExternal = getPortFromEnvironment("CASENV_EPCS_EXTERNAL_PORT", 0);
		if (portExternal == 0) {
			throw new IOException(
					"External EPCS port number not found. Environment variable CASENV_EPCS_EXTERNAL_PORT not defined.");
		}

		String hostNameExternal = System.getenv("CASENV_EPCS_EXTERNAL_HOST");
		if (hostNameExternal == null) {
			throw new IOException(
					"External EPCS host name. Environment variable CASENV_EPCS_EXTERNAL_HOST not defined.");
		}

		int bindPortNumber = getPortFromEnvironment("SAS_CAS_SERVER_DEFAULT_EPCS_SERVICE_PORT", 0);
		if (bindPortNumber == 0) {
			bindPortNumber = getPortFromEnvironment("SAS_CAS_SERVER_DEFAULT_EPCSNP_SERVICE_PORT", 5572);
		}

		// The port-and-backlog constructor binds to every local address, so the IP and host name
		// recorded below describe that wildcard address.
		ServerSocket serverSocket = new ServerSocket(bindPortNumber, 100);

		socketInfo.setServerSocket(serverSocket);

		socketInfo.setIpAddress(serverSocket.getInetAddress().getHostAddress());
		socketInfo.setHostName(serverSocket.getInetAddress().getHostName());
		socketInfo.setPortNumber(serverSocket.getLocalPort());

		logger.info(
				"External socket server created at " + socketInfo.getHostName() + ":" + socketInfo.getPortNumber());

		return socketInfo;
	}

	/**
	 * Loops until accept throws, and each connection is handled in turn on this thread. Peers that
	 * close before sending a handshake are only counted, and one error is logged each time the
	 * count reaches 50000, after which it resets. Other read failures are logged per connection.
	 * In both cases the socket is closed and the loop moves on.
	 */
	private void acceptExternalSocketCommunication(SocketConnectionInfo socketInfo) throws IOException {
		String externalHostName = System.getenv("CASENV_EPCS_EXTERNAL_HOST");

		// Resolve the external host name to an IP address.
		String externalIPAddress = InetAddress.getByName(externalHostName).getHostAddress();

		int externalPort = getPortFromEnvironment("CASENV_EPCS_EXTERNAL_PORT", 0);

		logger.info("External EPCS host[ip]:port : " + externalHostName + "[" + externalIPAddress + "]" + ":"
				+ externalPort);
		long badConnectionCount = 0;

		try {
			while (true) {
				Socket externalPeerSocket = socketInfo.getServerSocket().accept(); // accept
																					// root
																					// client
																					// socket

				MediationHandshake handshake;

				try {
					SafeProtocolInputStream safeStream = new SafeProtocolInputStream(externalPeerSocket.getInputStream());
					// A ClassCastException from this cast is a RuntimeException, so it is caught
					// by the second handler and the socket is closed.
					handshake = (MediationHandshake) safeStream.readObject();
				} catch (EOFException eof) {
					badConnectionCount++;
					if (badConnectionCount >= 50000L) {
						logger.error("An inbound connection to [" + externalPeerSocket.getLocalSocketAddress() + "/"
								+ externalPeerSocket.getLocalAddress().getHostName() + "/"
								+ externalPeerSocket.getLocalAddress().getHostAddress() + "] from peer ["
								+ externalPeerSocket.getRemoteSocketAddress() + "/"
								+ externalPeerSocket.getInetAddress().getHostName() + "/"
								+ externalPeerSocket.getInetAddress().getHostAddress()
								+ "] has been closed because the initial header message was invalid. This event happened more than "
								+ badConnectionCount + " times.");
						badConnectionCount = 0;
					}

					try {
						externalPeerSocket.close();
					} catch (IOException ioe) {
						// ignore this exception. while closing the invalid
						// socket connection
					}
					continue;
				} catch (IOException | ClassNotFoundException | RuntimeException e) {
					logger.error("Exception occurred", e);
					try {
						externalPeerSocket.close();
					} catch (IOException ioe) {
						// ignore this exception. while closing the invalid
						// socket connection
					}
					continue;
				}

				String sessionKey = handshake.getSessionKey();

				// For the host-and-port query the answer goes into the internal host and port
				// fields, and no relay is started for that socket.
				if (sessionKey != null && sessionKey.equals("GetExternalHostAndPort")) {
					// Reply with the external host and port.
					handshake.setInternalHostName(externalHostName);
					handshake.setInternalPortNumber(externalPort);
				} else {
					// Kick off mediation thread.
					SessionMediationThread mediationThread = new SessionMediationThread();
					mediationThread.setInternalPeerHost(handshake.getInternalHostName());
					mediationThread.setInternalPeerPort(handshake.getInternalPortNumber());
					mediationThread.setExternalPeerSocket(externalPeerSocket);

					// The relay thread is started before the success reply is written to the same
					// socket.
					mediationThread.start();
				}

				handshake.setStatus(Protocol.STATUS_SUCCESSFUL);

				SessionUtil.sendProtocol(externalPeerSocket, handshake);
			}
		} finally {
			// Runs only when the accept loop ends with an exception, and releases the listening
			// port.
			if (socketInfo.getServerSocket() != null && !socketInfo.getServerSocket().isClosed()) {
				socketInfo.getServerSocket().close();
				socketInfo.setServerSocket(null);
			}
		}
	}

	private void kickOff() {
		/*
		 * Create server socket which will receive socket connections from the
		 * external peer.
		 */

		SocketConnectionInfo externalSocketInfo;

		try {
			externalSocketInfo = createExternalPeerServerSocket();
		} catch (IOException e1) {
			String msg = e1.getMessage();
			// A bind failure whose message starts with this text, in any letter case, is treated
			// as another mediator already listening. The method returns without starting the
			// accept thread.
			if (msg.toUpperCase().startsWith("ADDRESS ALREADY IN USE")) {
				logger.info("Session Mediation service is already started. Proceeding...");
			} else {
				logger.error("Execption occurred", e1);
			}
			return;
		}

		Runnable run1 = () -> {
			try {
				acceptExternalSocketCommunication(externalSocketInfo);
			} catch (IOException e) {
				logger.error("Execption occurred", e);
				throw new RuntimeException(e);
			}
		};

		// The accept thread is not a daemon, so the process keeps running after main returns.
		Thread t1 = new Thread(run1);
		t1.setName("SESSION_MEDIATION_ACCEPT");
		t1.start();

		logger.info("Socket communication has been initiated.");
	}

	public static void main(String[] args) {
		SessionMediation mediator = new SessionMediation();
		mediator.kickOff();
	}
}

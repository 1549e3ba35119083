/*
 * Mutable holder for the details of one socket connection: server and client sockets, host,
 * address and port, an internal host and port, a session key and a mediation flag. Apart from
 * createSessionKey it only stores values, and unset fields stay null, zero or false.
 */
package com.ralnoro.spark.ep;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

public class SocketConnectionInfo {

	private ServerSocket serverSocket;

	private String hostName;

	private String ipAddress;

	private int portNumber;

	private Socket socket;

	private String sessionKey;

	/**
	 * Stays false until setMedationON is called.
	 */
	private boolean isMedationON;

	private String internalHostName;

	private int internalPortNumber;

	/**
	 * Package-private, so instances are created inside this package and filled in through the
	 * setters.
	 */
	SocketConnectionInfo() {

	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	public void setServerSocket(final ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	String getHostName() {

		return hostName;
	}

	void setHostName(final String hostName) {

		this.hostName = hostName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(final String ipAddress) {
		this.ipAddress = ipAddress;
	}

	int getPortNumber() {

		return portNumber;
	}

	void setPortNumber(final int portNumber) {

		this.portNumber = portNumber;
	}

	Socket getSocket() {

		return socket;
	}

	void setSocket(final Socket socket) {

		this.socket = socket;
	}

	String getSessionKey() {

		return sessionKey;
	}

	void setSessionKey(final String sessionKey) {

		this.sessionKey = sessionKey;
	}

	void createSessionKey() {

		// Each call generates a new random UUID string, replacing any key set earlier, including
		// one given through setSessionKey.
		sessionKey = UUID.randomUUID().toString();
	}

	public boolean isMedationON() {
		return isMedationON;
	}

	public void setMedationON(final boolean isMedationON) {
		this.isMedationON = isMedationON;
	}

	public int getInternalPortNumber() {

		return internalPortNumber;
	}

	public void setInternalPortNumber(final int callBackPort) {
		this.internalPortNumber = callBackPort;
	}

	public String getInternalHostName() {

		return internalHostName;
	}

	public void setInternalHostName(final String callBackHost) {
		this.internalHostName = callBackHost;
	}
}

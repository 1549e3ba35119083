package com.ralnoro.spark.ep.protocol;

/**
 * 
 * MediationHandshake protocol class.
 * 
 * Carries the session key and the internal
 *  communication credentials (host,port)
 *
 */
public class MediationHandshake extends Protocol {

	private static final long serialVersionUID = 15000L;
	
	/**
	 * The session key and callback endpoint are sent together so the receiver can call back to
	 * internalHostName on internalPortNumber.
	 */
	private String sessionKey;
	/**
	 * Defaults to 0 until it is set, and no range check is done here.
	 */
	private int internalPortNumber;
	private String internalHostName;
	
	/**
	 * @return Internal port number
	 */
	public int getInternalPortNumber() {
		return internalPortNumber;
	}
	
	/**
	 * Internal port number
	 * @param callBackPort port number
	 */
	public void setInternalPortNumber(int callBackPort) {
		this.internalPortNumber = callBackPort;
	}
	
	/**
	 * Internal callback host name
	 * @return
	 */
	public String getInternalHostName() {
		return internalHostName;
	}
	
	/**
	 * Internal callback host name
	 * @param callBackHost
	 */
	public void setInternalHostName(String callBackHost) {
		this.internalHostName = callBackHost;
	}
	
	/**
	 * Session key
	 * @return Session key
	 */
	public String getSessionKey() {
		return sessionKey;
	}
	
	/**
	 * Session key
	 * @param key key
	 */
	public void setSessionKey(String key) {
		this.sessionKey = key;
	}
}

package com.ralnoro.spark.ep.protocol;

/**
 * SQL Execution request protocol class.
 *
 * This class must be used by the client to pass 
 * SQL instruction to the server side
 */
public class SQLExecutionRequest extends ExecutionRequest {

	/**
	 * This holds two endpoints: the partition manager and the internal callback. Callers must keep
	 * them apart.
	 */
	private static final long serialVersionUID = 15000L;
	private String partitionManagerHost;
	/**
	 * Both ports default to 0 until set, and no validation is done here.
	 */
	private int partitionManagerPort;
	private int internalPortNumber;
	private String internalHostName;
	private String sql;
	/**
	 * The same key is also held by MediationHandshake, so both sides have to be set to matching
	 * values.
	 */
	private String sessionKey;
	
	
	
	/**
	 * SQL statement
	 * @return SQLStatement
	 */
	public String getSql() {
		return sql;
	}
	
	/**
	 * SQL statement
	 * @param sql String SQLStatement
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}
	
	/**
	 * Partition manager port number
	 * @return port
	 */
	public int getPartitionManagerPort() {
		return partitionManagerPort;
	}
	
	/**
	 * Partition manager port number 
	 * @param partitionManagerPort port number
	 */
	public void setPartitionManagerPort(int partitionManagerPort) {
		this.partitionManagerPort = partitionManagerPort;
	}
	
	/**
	 * Partition manager hostname
	 * @return Host name
	 */
	public String getPartitionManagerHost() {
		return partitionManagerHost;
	}
	
	/**
	 * Partition manager hostname
	 * @param partitionManagerHost Host name
	 */
	public void setPartitionManagerHost(String partitionManagerHost) {
		this.partitionManagerHost = partitionManagerHost;
	}
	
	/**
	 * Internal callback port number
	 * @return Port Number
	 */
	public int getInternalPortNumber() {
		return internalPortNumber;
	}
	
	/**
	 * Internal callback port number
	 * @param callBackPort port number
	 */
	public void setInternalPortNumber(int callBackPort) {
		this.internalPortNumber = callBackPort;
	}
	
	/**
	 * Internal callback host name
	 * @return Host name
	 */
	public String getInternalHostName() {
		return internalHostName;
	}
	
	/**
	 * Internal callback host name
	 * @param callBackHost HostName
	 */
	public void setInternalHostName(String callBackHost) {
		this.internalHostName = callBackHost;
	}
	
	
	/**
	 * Returns the session key needed for the request
	 * @return
	 */
	public String getSessionKey() {
		return this.sessionKey;
	}
	
	/**
	 * Session Key
	 * @param sessionKey Session Key 
	 */
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
}

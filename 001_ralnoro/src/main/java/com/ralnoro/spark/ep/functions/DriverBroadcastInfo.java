/*
 * A serializable holder for connection settings that the driver broadcasts to executors, where
 * tasks such as DatasetToWireFunction read them to reach the listening host. It has only plain
 * getters and setters with no checks, so unset strings stay null and unset numbers stay 0.
 */
package com.ralnoro.spark.ep.functions;

import java.io.Serializable;

/**
 *
 * The <code>DriverBroadcastInfo</code> class contains serializable
 * fields that will be broadcasted among Spark executors from the
 * Driver and read by the Spark tasks.
 *
 */

public class DriverBroadcastInfo implements Serializable
{
    /**
     * Also serves as serialVersionUID. The driver and the executors must load the class with the
     * same value, or deserializing the broadcast fails.
     */
    public static final long SERIALIZATION_VERSION = 10000L;

    private static final long serialVersionUID = SERIALIZATION_VERSION;

    private String hostName;
    private String hostIpAddress;
    /**
     * When this is non-null, DatasetToWireFunction runs the session mediation handshake before it
     * sends any rows.
     */
    private String sessionKey;
    private int portNumber;
    private int partitions;

    /**
     * The internal host name and port are copied into the mediation handshake, but the internal
     * host IP is not.
     */
    private String internalHostName;
    private String internalHostIP;
    private int internalPortNumber;

    public int getInternalPortNumber()
    {
        return internalPortNumber;
    }

    public void setInternalPortNumber(int callBackPort)
    {
        this.internalPortNumber = callBackPort;
    }

    public String getInternalHostName()
    {
        return internalHostName;
    }

    public void setInternalHostName(String callBackHost)
    {
        this.internalHostName = callBackHost;
    }

    public String getInternalHostIP()
    {
        return internalHostIP;
    }

    public void setInternalHostIP(String callBackHost)
    {
        this.internalHostIP = callBackHost;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public int getPortNumber()
    {
        return portNumber;
    }

    public void setPortNumber(int portNumber)
    {
        this.portNumber = portNumber;
    }

    public String getHostIpAddress()
    {
        return hostIpAddress;
    }

    public void setHostIpAddress(String hostIpAddress)
    {
        this.hostIpAddress = hostIpAddress;
    }

    public int getPartitions()
    {
        return partitions;
    }

    public void setPartitions(int partitions)
    {
        this.partitions = partitions;
    }

    public String getSessionKey()
    {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey)
    {
        this.sessionKey = sessionKey;
    }
}

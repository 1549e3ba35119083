/*
 * Streams each row of a Spark partition over a TCP socket to a listener whose host and port come
 * from a broadcast DriverBroadcastInfo. When that info carries a session key, a handshake is
 * exchanged on the raw socket first. The rows then go out as Kryo-serialized RowData records
 * through a raw deflate stream, each one flushed at once, followed by a final status record, or an
 * error status record if anything failed. Every call opens its own connection and closes it before
 * returning.
 */
package com.ralnoro.spark.ep.functions;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.ralnoro.spark.ep.SessionUtil;
import com.ralnoro.spark.ep.protocol.MediationHandshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.RowData;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;

/**
 *
 * The <b><code>DatasetToWireFunction</code></b> class implements the
 * <code>ForeachPartitionFunction</code> interface for Spark functions dedicated
 * to the transfer of data from a DataFrame in Spark to the SAS/ACCESS engine
 * over a socket.
 *
 */

public class DatasetToWireFunction extends GenericFunction implements ForeachPartitionFunction<Row>
{
    private static final long serialVersionUID = 15000L;

    private static final Logger logger = Logger.getLogger(DatasetToWireFunction.class);

    /**
     * Read on the executor inside call. It supplies the host IP address, the port and the optional
     * session mediation details.
     */
    private final Broadcast<DriverBroadcastInfo> broacastDriverInfo;


    /**
     *
     * Create a new instance of this class <code>DatasetToWireFunction</code>
     *
     * @param broadcastInfo The connection information to establish a connection
     * with the SAS/ACCESS engine.
     */

    public DatasetToWireFunction(Broadcast<DriverBroadcastInfo> broadcastInfo)
    {
        this.broacastDriverInfo = broadcastInfo;
    }


    /**
     * Sends a MediationHandshake built from the session key and the internal host and port, then
     * blocks until the peer's reply is read from the same socket. A status other than
     * Protocol.STATUS_SUCCESSFUL, or a reply class that cannot be loaded, ends in an IOException.
     * This must finish before the deflate stream wraps the socket output.
     */
    private void handshakeSessionMediation(InputStream socketIS,
                                           OutputStream socketOS,
                                           DriverBroadcastInfo driverInfo)
                                           throws IOException
    {
        logger.info("Session Mediation is ON.");

        MediationHandshake handshake = new MediationHandshake();
        handshake.setSessionKey(driverInfo.getSessionKey());
        handshake.setInternalHostName(driverInfo.getInternalHostName());
        handshake.setInternalPortNumber(driverInfo.getInternalPortNumber());

        BufferedOutputStream outStream = new BufferedOutputStream(socketOS);
        byte []buffer = SessionUtil.serializePayload(handshake);
        outStream.write(buffer);
        // The buffered stream is flushed but not closed, because closing it would close the
        // socket's output stream.
        outStream.flush();

        SafeProtocolInputStream safeStream = new SafeProtocolInputStream(socketIS);

        try
        {
            handshake = (MediationHandshake) safeStream.readObject();
        }
        catch (ClassNotFoundException e)
        {
            logger.error("Exception occurred", e);
            throw new IOException(e);
        }

        // status 1 means the handshake was accepted
        if (handshake.getStatus() != Protocol.STATUS_SUCCESSFUL)
            throw new IOException("Handshake with Session Mediation has been rejected.");

        logger.info("Handshake with Session Mediation was successful.");

    }


    /**
     *
     * The call method that needs to be overridden from the
     * <code>ForeachPartitionFunction</code> class.
     *
     */

    @Override
    public void call(Iterator<Row> partition) throws Exception
    {
        int count = 0;
        long start = System.currentTimeMillis();
        Socket peerSocket = null;
        Output kryoOut = null;

        Kryo kryo = new Kryo();
        kryo.register(com.ralnoro.spark.ep.protocol.RowData.class);

        try
        {
            DriverBroadcastInfo driverInfo = this.broacastDriverInfo.getValue();

            logger.info("Connecting to SAS/Access Interface running on " +
                        driverInfo.getHostIpAddress() +
                        ":" + driverInfo.getPortNumber());

            peerSocket = new Socket(driverInfo.getHostIpAddress(),
                                    driverInfo.getPortNumber());

            OutputStream socketOS = peerSocket.getOutputStream();

            // A null session key skips the handshake, and rows are sent straight away.
            if (driverInfo.getSessionKey() != null)
                handshakeSessionMediation(peerSocket.getInputStream(),
                                          socketOS, driverInfo);

            // Uses compression level 4 with nowrap set, which gives a raw deflate stream with no
            // zlib header or checksum.
            Deflater deflater = new Deflater(4, true);

            // Passing true turns on sync flush, so each kryoOut.flush pushes the compressed bytes
            // written so far onto the socket instead of holding them in the deflater.
            DeflaterOutputStream deflaterOutputStream =
                      new DeflaterOutputStream(socketOS, deflater, true);

            kryoOut = new Output(deflaterOutputStream);

            while (partition.hasNext())
            {
                // Expects every row to be a GenericRowWithSchema. Any other Row class raises a
                // ClassCastException, which the catch block turns into an error trailer.
                GenericRowWithSchema genericRow = (GenericRowWithSchema) partition.next();
                RowData data = new RowData(genericRow.values());
                data.setStatus(1);
                kryo.writeObject(kryoOut, data);

                kryoOut.flush();
                count++;
            }

            // status 5 tells the receiver that the channel is closing
            RowData data = new RowData();
            data.setStatus(5);
            kryo.writeObject(kryoOut, data);
            kryoOut.flush();

        }
        catch (Exception e)
        {
            logger.error("Exception occurred", e);

            // The error trailer is written only when the socket is still open and the Kryo output
            // exists, that is, only after the optional handshake has succeeded.
            if (peerSocket != null && !peerSocket.isClosed())
            {
                if (kryoOut != null)
                {
                    // status 2 tells the receiver that the channel is closing with errors
                    RowData data = new RowData();
                    data.setStatus(2);
                    kryo.writeObject(kryoOut, data);
                    kryoOut.flush();
                }
            }

            // we need to throw the exception back to main
            throw e;
        }
        finally
        {
            // Closing kryoOut also closes the deflate stream and with it the socket's output
            // stream, so the socket check below may find the socket already closed.
            if (kryoOut != null)
                kryoOut.close();

            if (peerSocket != null && !peerSocket.isClosed())
            {
                try
                {
                    peerSocket.close();
                }
                catch (IOException e)
                {
                    logger.error("Exception occurred", e);
                }
            }
        }

        // Reached only on success, since a rethrown exception skips this timing log.
        double executionTime = (double)(System.currentTimeMillis() - start) / 1000.0;
        logger.info("Function execution time: " + executionTime + " secs. Processed " + count + " rows.");
    }
}

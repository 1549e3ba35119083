package com.ralnoro.spark.ep;

import com.esotericsoftware.kryo.KryoException;
import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;
import com.ralnoro.spark.ep.protocol.Handshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.ServerTerminationRequest;
import com.ralnoro.spark.ep.protocol.TaskTerminationRequest;
import com.ralnoro.spark.ep.protocol.TaskTerminationResponse;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Task Terminator thread is used to communicate to remote Task Controller.
 * TaskTerminator is responsible for the following:
 *    * Connecting and sending handshake requests to remote task controllers.
 *    * Receiving termination requests from remote task controllers.
 */
public class TaskTerminator extends Thread {
    /** A logging instance */
    private static final Logger logger = Logger.getLogger(TaskTerminator.class);

    /** Executing host name */
    private String localHostName;

    /** The information about the Task Controller socket connection */
    private final SocketConnectionInfo socketInfo = new SocketConnectionInfo();
    
    /**
     * Constructs a terminator.
     *
     * @param controllerHost a target host name.
     * @param controllerPort a target port number.
     */    
    TaskTerminator(String controllerHost, int controllerPort) {
        socketInfo.setHostName(controllerHost);
        socketInfo.setPortNumber(controllerPort);
    }

    /**
     * Handshakes with Task Controller.
     *
     * @param kryoContext Kryo context.
     * @throws Exception if something goes wrong.
     */
    private void handshakeWithTaskController(KryoContext kryoContext) throws Exception {
        Handshake handshake = new Handshake();
        // The terminator speaks first. The controller reads this handshake before anything else.
        kryoContext.writeInnerProtocolObject(handshake);

        // A reply of another type fails the cast, and run() logs it before closing the socket.
        handshake = (Handshake)kryoContext.readInnerProtocolObject();
        // Status 1 marks the handshake as accepted.
        if (handshake.getStatus() != Protocol.STATUS_SUCCESSFUL) {
            throw new IOException("Handshake between Task Terminator and Task Controller has been rejected.");
        }
    }

    /**
     * Initializes Task Terminator.
     */
    private KryoContext initializeTerminator() throws Exception {
        String host = socketInfo.getHostName();
        int port = socketInfo.getPortNumber();

        Socket socket = new Socket(host, port);
        // Stored before the handshake so that run()'s finally block can close the socket even when
        // the handshake fails.
        socketInfo.setSocket(socket);

        KryoContext kryoContext = KryoContext.getOrCreateKryoContextPerSocket(socket);
        handshakeWithTaskController(kryoContext);

        InetAddress inetAddress = InetAddress.getLocalHost();
        // Resolved once and put into every successful response. The controller prints a summary
        // only for responses that carry a host name.
        localHostName = inetAddress.getHostName();
        logger.info("Task Terminator connected to Task Controller.");
        
        return kryoContext;
    }

    /**
     * Performs polling to read termination requests
     * from the task controller to shutdown Spark executor's 
     * THREAD pool (forcibly terminating ALL EP instances).
     *
     * @param kryoContext Kryo context.
     * @throws IOException if something goes wrong.
     */    
    private void processTerminationRequests(KryoContext kryoContext) throws IOException {
        boolean canExit = false;
        Protocol protocol = null;
        TaskTerminationResponse response = null;
        while (!canExit) {
            // A fresh response each round, so no field carries over from an earlier reply.
            response = new TaskTerminationResponse();

            // Ignore exceptions that may be caused by the socket closure.
            // The socket closure is used to exit processing. 
            // Task Controller as the owner of the socket is the main player
            // that decides if the termination request has been executed so
            // we are okay with some these exceptions during shutdown and exit.
            try {
                protocol = kryoContext.readInnerProtocolObject();
            } catch (KryoException kryoex) {
                Throwable ex = kryoex.getCause();
                // A SocketException or EOFException cause usually means the controller closed the
                // socket. Every failure ends the loop; only the log level differs.
                if ((ex instanceof SocketException) || (ex instanceof EOFException)) {
                    // Expected exception: likely the socket has been closed.
                    logger.info("Received end of connection request.");
                    canExit = true;
                    continue;
                } else {
                    // Unexpected exception.
                    logger.error("Unexpected Kryo exception occurred.", ex);
                    canExit = true;
                    continue;
                }
            } catch (Exception ex) {
                // Unexpected exception.
                logger.error("Unexpected exception occurred.", ex);
                canExit = true;
                continue;
            }
            if ((protocol != null) && (protocol instanceof TaskTerminationRequest)) {
                logger.info("Received task termination request.");
                ThreadInfoAccumulator threadInfoAccumulator = ShutdownHookManager.getInstance().terminateTasks();
                // A null result means no task was running. The reply still reports success, but
                // without a host name or counters.
                if (threadInfoAccumulator != null) {
                    response.setLocalHostName(localHostName);
                    response.setNumberOfTasks(threadInfoAccumulator.numberOfTasks);
                    response.setBlocksCount(threadInfoAccumulator.blocksCount);
                    response.setInputBufferReallocations(threadInfoAccumulator.inputBufferReallocations);
                    response.setInputBytesCount(threadInfoAccumulator.inputBytesCount);
                    response.setInputRecords(threadInfoAccumulator.inputRecords);
                    response.setOutputBufferReallocations(threadInfoAccumulator.outputBufferReallocations);
                    response.setOutputBytesCount(threadInfoAccumulator.outputBytesCount);
                    response.setOutputRecords(threadInfoAccumulator.outputRecords);
                    response.setSplitCount(threadInfoAccumulator.splitCount);
                    response.setTranscodeErrors(threadInfoAccumulator.transcodeErrors);
                    response.setTruncationCount(threadInfoAccumulator.truncationCount);
                    response.setMessage("Termination request has been executed on " + localHostName + ".");
                    // Status 1: termination request accepted.
                    response.setStatus(Protocol.STATUS_SUCCESSFUL);
                    kryoContext.writeInnerProtocolObject(response);
                } else {
                    response.setMessage("No active Embedded Process task found on " + localHostName + ".");
                    response.setStatus(Protocol.STATUS_SUCCESSFUL);
                    kryoContext.writeInnerProtocolObject(response);
                }
            } else if (protocol instanceof ServerTerminationRequest) {
                logger.info("Received a graceful shutdown request.");
                // No reply is sent, because the controller closes its socket right after writing
                // this request.
                canExit = true;
            } else {
                // Unknown protocol; status 2: request not accepted.
                response.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
                // Unknown and null messages both get a rejection reply, and the loop keeps
                // reading.
                if (protocol == null) {
                    response.setMessage("Security violation. NULL protocol is not allowed.");
                } else {
                    response.setMessage("Security violation. Unauthorized protocol: " 
                            + protocol.getClass().getName());
                }
                kryoContext.writeInnerProtocolObject(response);
            }
        }
    }

    /**
     * Runs the terminator thread.
     */
    @Override
    public void run() {
        setName("EPTaskTerminator");
        try {
            KryoContext kryoContext = initializeTerminator();
            processTerminationRequests(kryoContext);
        } catch (Exception e) {
            // A failed connection or handshake ends the thread after logging. No reconnect is
            // attempted.
            logger.error("Exception occurred", e);
        } finally {
            try {
                Socket socket = socketInfo.getSocket();
                // The socket is null when the connection attempt itself failed, and then there is
                // nothing to close.
                if (socket != null) {
                    if ((socket.isConnected()) && (!socket.isClosed())) {
                        socket.close();
                        logger.info("Task Terminator Thread ended. Closed connection with task controller running on " 
                            + socketInfo.getHostName());
                    }
                }
            } catch (Exception e) {
                logger.error("Exception occurred", e);
                throw new RuntimeException(e);
            }
        }
    }
}

/*
 * Starts a remote SessionDriver through Launcher2Yarn, accepts its connection back on an ephemeral
 * server socket, and then exchanges Protocol objects with it. startSession must complete before
 * execute, because only startSession sets peerSocket. execute numbers a request, registers it in
 * _WAITING_EXECUTION_REQUEST, sends it and blocks on the request's monitor. Meanwhile the thread
 * running run reads incoming objects, copies each ExecutionResponse into the matching request and
 * wakes its caller. Request status 0 means pending, 1 means success, and 2 is set when the
 * connection ends or fails.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.protocol.ExecutionResponse;
import com.ralnoro.spark.ep.protocol.Handshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;
import com.ralnoro.spark.ep.protocol.SparkEvent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class Session implements Runnable {

    static Logger logger = Logger.getLogger(Session.class);

    private ServerSocket serverSocket;
    private String hostName;
    private String ipAddress;
    private int port;
    private Socket peerSocket;
    private Launcher2Yarn launcher;
    private String driverWebUI;
    private String sparkApplicationID;
    private String trackingURL;
    private Vector<String> _PROPERTIES;		// This is the list of custom properties used with this Session.
    private String customJar;
    /**
     * incrementAndGet starts from 0, so the first request id is 1.
     */
    private AtomicLong currentRequestId;
    /**
     * Shared by callers of execute and the reader thread, so every access synchronizes on the map
     * itself.
     */
    private HashMap<Long, Protocol> _WAITING_EXECUTION_REQUEST;

    Session(Vector<String> _PROPERTIES, String customJar) throws IOException {
        this._PROPERTIES = _PROPERTIES;
        this.customJar = customJar;
        // Port 0 lets the OS choose a free port, and that port and the local IP address are what
        // the launcher tells the driver to connect back to.
        serverSocket = new ServerSocket(0);
        ipAddress = InetAddress.getLocalHost().getHostAddress();
        hostName = InetAddress.getLocalHost().getHostName();
        port = serverSocket.getLocalPort();
        _WAITING_EXECUTION_REQUEST = new HashMap<Long, Protocol>();
        currentRequestId = new AtomicLong();
    }

    public String getDriverWebUI() {
        return driverWebUI;
    }

    public String getSparkApplicationID() {
        return sparkApplicationID;
    }

    public String getTrackingURL() {
        return trackingURL;
    }

    /**
     * The request is registered before it is sent. If the reader thread received the reply first,
     * notifyExecutionRequest would find no entry and drop it, and the caller would wait forever
     * with status 0. Returns true only for status 1.
     */
    public boolean execute(Protocol request) throws IOException {
        long requestId = currentRequestId.incrementAndGet();
        request.setRequestId(requestId);
        synchronized (_WAITING_EXECUTION_REQUEST) {
            _WAITING_EXECUTION_REQUEST.put(new Long(requestId), request);
        }
        SessionUtil.sendProtocol(peerSocket, request);
        waitForExecutionResponse(request);
        return (request.getStatus() == 1);
    }

    /**
     * Each socket field is nulled after closing, so a second call does nothing.
     */
    void close() throws IOException {
        if (peerSocket != null && !peerSocket.isClosed()) {
            logger.info("Connection with SessionDriver closed.");
            peerSocket.close();
            peerSocket = null;
        }
        if (serverSocket != null && !serverSocket.isClosed()) {
            logger.info("Main Session socket closed.");
            serverSocket.close();
            serverSocket = null;
        }
    }

    /**
     * submit returns the tracking URL, and accept then blocks until the launched driver connects.
     * Only that one connection is taken; the handshake supplies the web UI and application ID
     * before the reader thread starts.
     */
    void startSession() throws IOException {
        launcher = new Launcher2Yarn();
        launcher.setApplicationName("SAS EP Session from " + hostName);
        launcher.setDriverClassName(SessionDriver.class.getName());
        launcher.setHostName(ipAddress);
        launcher.setPortNumber(port);
        launcher.setCustomProperties(_PROPERTIES);
        launcher.setCustomJar(customJar);
        trackingURL = launcher.submit();
        try {
            peerSocket = serverSocket.accept();
            Handshake handshake = SessionUtil.serverHandshake(peerSocket);
            driverWebUI = handshake.getDriverWebUI();
            sparkApplicationID = handshake.getSparkApplicationID();
            // Start a Listener on the Peer socket and wait for the return of executions.
            Thread activeSessionThread = new Thread(this);
            activeSessionThread.setName("EPSession");
            activeSessionThread.start();
            // We don't need the "Welcome" socket anymore. Shut it down.
            serverSocket.close();
            serverSocket = null;
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e);
        }
    }

    @Override
    public void run() {
        try {
            InputStream socketIS = peerSocket.getInputStream();
            while (true) {
                SafeProtocolInputStream protocolInputStream = null;
                Object protocol ;
                try {
                    protocolInputStream = new SafeProtocolInputStream(socketIS);
                    protocol = protocolInputStream.readObject();
                } catch (SocketException sce) {
                    notifyAllWaitingRequestsWithError("Session closed.");
                    break;
                } catch (EOFException eof) {
                    notifyAllWaitingRequestsWithError("EOF: Session ended.");
                    break;
                }
                // Events are only logged and never change the status of any waiting request.
                if (protocol instanceof SparkEvent) {
                    SparkEvent event = (SparkEvent) protocol;
                    switch (event.getEventType()) {
                        case APPLICATIONSTARTED:
                            logger.info("APPLICATION " + event.getName() + " STARTED.");
                            break;
                        case APPLICATIONENDED:
                            logger.info("APPLICATION " + event.getName() + " ENDED.");
                            break;
                        case JOBSTARTED:
                            logger.info("JOB " + event.getId() + " STARTED. Number of stages: " + event.getStages());
                            break;
                        case JOBENDED:
                            logger.info("JOB " + event.getId() + " ENDED");
                            break;
                        case STAGESTARTED:
                            logger.info("STAGE " + event.getId() + " STARTED. Number of tasks: " + event.getTasks());
                            break;
                        case STAGEENDED:
                            logger.info("STAGE " + event.getId() + " ENDED.");
                            break;
                        case TASKSTARTED:
                            logger.info("TASK " + event.getId() + " STARTED. Attempt: "+ event.getAttemptId() + ". Assigned host: " + event.getHostName()
                                    + ". Executor: " + event.getExecutorId());
                            break;
                        case TASKENDED:
                            logger.info("TASK " + event.getId() + " ENDED. Duration: " + event.getDuration() + " ms");
                            break;
                    }
                } else if (protocol instanceof ExecutionResponse) {
                    notifyExecutionRequest((ExecutionResponse) protocol);
                } else {
                    logger.error("Invalid protocol: " + protocol.getClass().getName());
                }
            }
         } catch (Exception e) {
             logger.error("Exception occurred", e);
             notifyAllWaitingRequestsWithError("Session failed: " + e);
             throw new RuntimeException(e);
        } finally {
            // Runs after a normal exit from the loop as well as after an exception: it waits for
            // the launched application to finish and then closes the session through
            // SessionManager.
            try {
                launcher.waitForCompletion();
                SessionManager.closeSession();
            } catch (Exception e) {
                logger.error("Exception occurred", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The status check and the wait happen under the request's lock, and the loop re-checks after
     * each wake-up. A status set before the wait skips it, and a spurious wake-up waits again. On
     * interrupt the method returns with status possibly still 0, and execute then returns false.
     */
    private void waitForExecutionResponse(Protocol request) {
        synchronized (request) {
            try {
                while (request.getStatus() == 0) {
                    request.wait();
                }
            } catch (InterruptedException e) {
                logger.error("Exception occurred", e);
            }
        }
    }

    private void notifyExecutionRequest(ExecutionResponse response) {
        Protocol waitingExecution = null;
        synchronized (_WAITING_EXECUTION_REQUEST) {
            // Removing the entry lets each response complete at most one request; a duplicate or
            // unknown id finds nothing and is ignored.
            waitingExecution = _WAITING_EXECUTION_REQUEST.remove(new Long(response.getRequestId()));
        }
        if (waitingExecution != null) {
            // The fields are copied before notify, so the woken caller reads the final status and
            // message.
            waitingExecution.setStatus(response.getStatus());
            waitingExecution.setElapsedTime(response.getElapsedTime());
            waitingExecution.setMessage(response.getMessage());
            synchronized (waitingExecution) {
                waitingExecution.notify();
            }
        }
    }

    private void notifyAllWaitingRequestsWithError(String message) {
        Protocol waitingExecution = null;
        logger.info(message);
        synchronized (_WAITING_EXECUTION_REQUEST) {
            Collection<Protocol> collection = _WAITING_EXECUTION_REQUEST.values();
            for (Iterator<Protocol> it = collection.iterator(); it.hasNext(); ) {
                waitingExecution = (Protocol) it.next();
                // Status 2 ends the waiter's loop in waitForExecutionResponse, and clearing the
                // map afterwards makes later responses for these ids be ignored.
                waitingExecution.setStatus(2);
                waitingExecution.setMessage(message);
                synchronized (waitingExecution) {
                    waitingExecution.notify();
                }
            }
            _WAITING_EXECUTION_REQUEST.clear();
        }
    }
}

package com.ralnoro.spark.ep;

import com.esotericsoftware.kryo.KryoException;
import com.ralnoro.spark.ep.protocol.Handshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.ServerTerminationRequest;
import com.ralnoro.spark.ep.protocol.TaskTerminationRequest;
import com.ralnoro.spark.ep.protocol.TaskTerminationResponse;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * TaskController - is responsible for terminating task running Spark distributed executors.
 */
public class TaskController implements Runnable {
    /** A logging instance */
    private static final Logger logger = Logger.getLogger(TaskController.class);

    /** A task controller instance */
    private static volatile TaskController taskController;

    /** The host name of the task controller's host */
    private final String hostName;

    /** The IP address of the task controller's host */
    private final String ipAddress;

    /** The port number of the task controller's server */
    private final int port;

    /** The socket server used to accept connection requests from executors */
    private final ServerSocket serverSocket;

    /** The list of connected executor's threads to the task controller */
    private final ArrayList<TaskControllerThread> connectedExecutors;

    /**
     * Starts Task Controller.
     *
     * @throws IOException if something goes wrong.
     */
    public static void start() throws IOException {
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // controller, and the second check under the class lock stops two callers from each
        // binding a server socket and starting an accept thread.
        if (taskController == null) {
            synchronized (TaskController.class) {
                if (taskController == null) {
                    // The constructor binds the server socket, so if it throws IOException the
                    // field stays null and a later start() tries again.
                    taskController = new TaskController();
                    Thread controller = new Thread(taskController);
                    controller.setName("EPTaskController");
                    // The accept loop runs on its own thread, so start() returns once the port is
                    // bound and getPort() is usable from here on.
                    controller.start();
                }
            }
        } else {
            logger.info("Task Controller is already started.");
        }
    }

    /**
     * Stops Task Controller.
     *
     * @throws IOException if something goes wrong.
     */
    public static void stop() throws IOException {
        if (taskController != null) {
            synchronized (TaskController.class) {
                if (taskController != null) {
                    // Closing the server socket makes the blocked accept() in run() throw
                    // SocketException, which ends the accept thread. The field is cleared only
                    // after close() returns, so if close() throws the controller stays registered.
                    taskController.close();
                    logger.info("Task Controller stopped.");
                    taskController = null;
                }
            }
        } else {
            logger.info("Task Controller is already stopped.");
        }
    }

    /**
     * Is Task Controller started?
     *
     * @return true if Task Controller is started.
     */
    public static boolean isStarted() {
        boolean isStarted;
        synchronized (TaskController.class) {
            // Reads under the same lock as start() and stop(), so it never sees a start or stop
            // half done.
            isStarted = (taskController != null);
        }
        return isStarted;
    }

    /**
     * Sends the termination request to all connected executors.
     */
    public static void terminateTasks() {
        // Without a started controller this does nothing and no executor is contacted.
        if (taskController != null) {
            taskController.sendTaskTerminationRequest();
        }
    } 

    /**
     * Returns host name of the task controller.
     *
     * @return host name of the task controller.
     */
    static String getHostName() {
        if (taskController != null) {
            return taskController.hostName;
        } else {
            return null;
        }
    }

    /**
     * Returns the IP address of the task controller.
     *
     * @return the IP address of the task controller.
     */
    static String getIPAddress() {
        if (taskController != null) {
            return taskController.ipAddress;
        } else {
            return null;
        }
    }

    /**
     * Returns socket port number of the task controller's server.
     *
     * @return the socket port number of the task controller's server.
     */
    static int getPort() {
        if (taskController != null) {
            return taskController.port;
        } else {
            // Callers get 0 rather than an exception when no controller is running.
            return 0;
        }
    }

    /**
     * Adds a new executor to the task controller.
     *
     * @param controllerThread a new executor to the task controller.
     */
    void addExecutor(TaskControllerThread controllerThread) {
        logger.info("Connected to executor running on " + controllerThread.getPeerHostName());
        synchronized (connectedExecutors) {
            connectedExecutors.add(controllerThread);
        }
    }

    /** 
     * Removes a connected executor from the task controller.
     *
     * @param controllerThread a connected executor to remove.
     */
    void removeExecutor(TaskControllerThread controllerThread) {
        boolean isRemoved;
        synchronized (connectedExecutors) {
            // remove() returns false when the thread is already gone, so repeated calls for the
            // same thread change nothing and log nothing.
            isRemoved = connectedExecutors.remove(controllerThread);
        }
        // We want only one instance of the removal logging message.
        if (isRemoved) {
            logger.info("Removed executor running on " + controllerThread.getPeerHostName());
        }
    }

    /**
     * Creates an instance of the task controller.
     *
     * @throws IOException if something goes wrong.
     */    
    private TaskController() throws IOException {
        this.hostName = InetAddress.getLocalHost().getHostName();
        this.ipAddress = InetAddress.getLocalHost().getHostAddress();
        // Automatically allocate an ephemeral port number.
        this.serverSocket = new ServerSocket(0);
        // Port 0 asks the OS for a free port, so the actual number has to be read back here to
        // tell executors where to connect.
        this.port = serverSocket.getLocalPort();
        this.connectedExecutors = new ArrayList<TaskControllerThread>();
    }

    /**
     * Shuts down the task controller root socket and closes
     * the connections with all connected executors.
     *
     * @throws IOException if something goes wrong.
     */
    private void close() throws IOException {
        if (serverSocket != null) {
            // The server is closed first, so no new executor can be added while the list below is
            // walked.
            serverSocket.close();
        }
        // Each close() writes a ServerTerminationRequest before closing the peer socket, so the
        // executor can leave its read loop without an error. Holding the lock blocks addExecutor
        // and removeExecutor until every connection is handled.
        synchronized (connectedExecutors) {
            for (TaskControllerThread controllerThread : connectedExecutors) {
                controllerThread.close();
            }
        }
    }

    /**
     * Sends the termination request to all connected executors.
     */
    private void sendTaskTerminationRequest() {
        // Holding the lock keeps the list stable while iterating. An executor that connects or
        // disconnects at the same time waits until all requests are written.
        synchronized (connectedExecutors) {
            for (TaskControllerThread controllerThread : connectedExecutors) {
                controllerThread.sendTaskTerminationRequest();
            }
        }
    }

    /**
     * The task controller runs the server AND
     * accepts connection requests.
     */
    @Override
    public void run() {
        Socket peerSocket = null;
        TaskControllerThread controllerThread = null;
        Thread taskControllerThread = null;
        logger.info("Task Controller started.");
        try {
            while (true) {
                // Blocks until an executor connects. A SocketException here means stop() closed
                // the server socket.
                peerSocket = serverSocket.accept();
                // Start an executor's thread to receive messages from executors.
                // Executors' threads will receive results from remote task terminators.
                controllerThread = new TaskControllerThread(this, peerSocket);
                // The thread is registered before it starts, so a termination request sent right
                // after this point already reaches it. Its own finally block removes it again.
                addExecutor(controllerThread);
                taskControllerThread = new Thread(controllerThread);
                taskControllerThread.setName("EPTaskControllerThread");
                taskControllerThread.start();
            }
        } catch (SocketException sce) {
            // Expected.
            logger.info("Task Controller connection closed.");
        } catch (IOException e) {
            logger.error("Task Controller server failed.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * TaskControllerThread entity represents a connection with
     * a remote executor: a server's counterpart.
     */ 
    private static class TaskControllerThread implements Runnable {
        /** Peer socket of a remote executor */
        private final Socket peerSocket;

        /** Kryo context to encode and decode messages */
        private final KryoContext kryoContext;

        /** The owner of this thread */
        private final TaskController controller;

        /**
         * Constructs a task controller thread for a given socket.
         *
         * @param controller the owning task controller.
         * @param clientSocket a socket connected to a remote executor's task terminator.
         * @throws IOException if something goes wrong.
         */
        TaskControllerThread(TaskController controller, Socket clientSocket) throws IOException {
            this.peerSocket = clientSocket;
            this.controller = controller;
            // One Kryo context per socket, shared by this reader thread and by the writes in
            // close() and sendTaskTerminationRequest().
            this.kryoContext = KryoContext.getOrCreateKryoContextPerSocket(peerSocket);
        }

        /**
         * Returns host name of a remote peer.
         *
         * @return host name of a remote peer.
         */
        String getPeerHostName() {
            return peerSocket.getInetAddress().getHostName();
        }

        /**
         * Closes connection and informs remote executor.
         *
         * @throws IOException if something goes wrong.
         */
        void close() throws IOException {
            // Written before the socket is closed, so the executor reads a graceful shutdown
            // message rather than a broken connection.
            ServerTerminationRequest terminationRequest = new ServerTerminationRequest();
            kryoContext.writeInnerProtocolObject(terminationRequest);
            if ((peerSocket.isConnected()) && (!peerSocket.isClosed())) {
                peerSocket.close();
                logger.info("Closed connection with executor running on " + peerSocket.getInetAddress().getHostName());
            }
        }

        /** Informs remote executor that all tasks must be terminated. */
        void sendTaskTerminationRequest() {
            // Skipped for a socket that is already closed, so nothing is written or logged for an
            // executor that has gone.
            if ((peerSocket.isConnected()) && (!peerSocket.isClosed())) {
                logger.info("Sending termination request to executor running on " 
                        + peerSocket.getInetAddress().getHostName());
                TaskTerminationRequest request = new TaskTerminationRequest();
                kryoContext.writeInnerProtocolObject(request);
            }
        }

        /**
         * Handshakes with remote Task Terminator.
         *
         * @return the accepted handshake.
         */
        private Handshake handshakeWithTaskTerminator() {
            // The first object from an executor must be a Handshake. Anything else fails the cast
            // and ends this thread through the outer catch.
            Handshake handshake = (Handshake)kryoContext.readInnerProtocolObject();
            // Status 1 marks the handshake as accepted.
            handshake.setStatus(Protocol.STATUS_SUCCESSFUL);
            // The received handshake is echoed back with the success status. The executor rejects
            // the connection on any other status.
            kryoContext.writeInnerProtocolObject(handshake);
            return handshake;
        }

        /**
         * Runs remote server thread.
         */
        @Override
        public void run() {
            try {
                // Handshake must be executed first.
                Handshake handshake = handshakeWithTaskTerminator();
                if (handshake.getStatus() != Protocol.STATUS_SUCCESSFUL) {
                    throw new RuntimeException("Failed to establish handshake with TaskTerminator running on an executor.");
                }

                // Process incoming termination responses.
                boolean canExit = false;
                Protocol protocol = null;
                TaskTerminationResponse response = null;
                while (!canExit) {
                    // Exit processing upon an expected socket exception. 
                    try {
                        protocol = kryoContext.readInnerProtocolObject();
                    } catch (KryoException kryoex) {
                        Throwable ex = kryoex.getCause();
                        // A SocketException or EOFException cause means either side closed the
                        // socket. Every failure ends the loop; only the log level differs.
                        if ((ex instanceof SocketException) || (ex instanceof EOFException)) {
                            // Expected exception: likely the socket has been closed.
                            canExit = true;
                            logger.info("Received end of connection request.");
                            continue;
                        } else {
                            // Unexpected exception.
                            canExit = true;
                            logger.error("Unexpected Kryo exception occurred.", ex);
                            continue;
                        }
                    } catch (Exception ex) {
                        // Unexpected exception.
                        canExit = true;
                        logger.error("Unexpected exception occurred.", ex);
                        continue;
                    }
                    if (protocol instanceof TaskTerminationResponse) {
                        response = (TaskTerminationResponse)protocol;
                        logger.info("Task termination response: " + response.getStatusString()
                                + " [" + response.getMessage() + "]");
                        // Only responses carrying a host name get a summary. The "no active task"
                        // reply from an executor has none.
                        if (response.getLocalHostName() != null) {
                            SparkUtils.printTaskTerminationSummary(response);
                        }
                    } else {
                        // Unknown protocol.
                        logger.error("Security violation. Unauthorized protocol: " 
                                + protocol.getClass().getName());
                        // An unexpected message type is logged and skipped, and the connection
                        // stays open.
                        continue;
                    }
                }
            } catch (Exception e) {
                logger.error("Exception occurred", e);
                throw new RuntimeException(e);
            } finally {
                // Runs on every exit path, including a failed handshake, so the list never keeps a
                // thread whose loop has ended.
                controller.removeExecutor(this);
                try {
                    // close() or the peer may already have closed the socket. Only an open socket
                    // is closed and logged here.
                    if ((peerSocket.isConnected()) && (!peerSocket.isClosed())) {
                        peerSocket.close();
                        logger.info("Task Controller Thread ended. Closed connection with executor running on " 
                            + peerSocket.getInetAddress().getHostName());
                    }
                } catch (Exception e) {
                    logger.error("Exception occurred", e);
                    throw new RuntimeException(e);
                }
            }
        }
    }
}

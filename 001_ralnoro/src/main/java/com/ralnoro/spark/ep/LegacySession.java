/*
 * Runs one remote Spark driver session. It binds a listening socket and launches a SessionDriver
 * through YARN, a notebook run, a Livy batch or a Livy interactive session. It then waits for the
 * driver to connect back, exchanges a handshake, and serves requests over Kryo. Caller threads
 * send a request, park its object in a pending map keyed by request id, and wait on it; the reader
 * thread started in initializeSocketCommunication copies each response into the parked object and
 * notifies it. A start method must run before any execute call, since kryoContext is only set once
 * the driver connects; when a read fails, every pending waiter is failed and the launchers are
 * finalized.
 */
package com.ralnoro.spark.ep;

import com.esotericsoftware.kryo.KryoException;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.ExecutionResponse;
import com.ralnoro.spark.ep.protocol.Handshake;
import com.ralnoro.spark.ep.protocol.MediationHandshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;
import com.ralnoro.spark.ep.protocol.SQLExecutionRequest;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;
import com.ralnoro.spark.ep.protocol.ServerTerminationRequest;
import com.ralnoro.spark.ep.protocol.SparkEvent;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Implements Runnable so the same object is the body of the socket-reader thread; run() reads from
 * kryoContext, which stays null until initializeSocketCommunication has accepted the driver.
 */
class LegacySession extends Session implements Runnable {
	private static final Logger logger = Logger.getLogger(LegacySession.class);
	/**
	 * Listener the SessionDriver connects back to, created in the constructor;
	 * initializeSocketCommunication closes it and nulls its ServerSocket once the driver is
	 * accepted.
	 */
	private final SocketConnectionInfo sessionSocketInfo;
	/**
	 * Null unless a mediation path set it; once set it is reused by every later createServerSocket
	 * call, and its presence switches driver arguments to the five-value form with internal host,
	 * port and session key.
	 */
	private SocketConnectionInfo mediationSocketInfo;
	private Socket peerSocket;
	private final Properties customProperties;
	private KryoContext kryoContext;
	private Launcher2Yarn launcher2Yarn;
	private DatabricksClient dbrixClient;
	private LivyClient livyClient;
	private LivySession livySession;
	/**
	 * Remote run or batch id; -1 means none, and close deletes a Livy batch only when this is zero
	 * or more.
	 */
	private int executionID = -1;
	/**
	 * Pending requests keyed by request id, filled by caller threads and drained by the reader
	 * thread; every access synchronizes on the map itself.
	 */
	private final HashMap<Long, Protocol> _WAITING_EXECUTION_REQUEST;
	/**
	 * Pending row-metadata holders keyed by the same id as their request, under the same locking
	 * rule.
	 */
	private final HashMap<Long, Protocol> _WAITING_ROW_METADATA;
	
	/**
	 * Binds the session socket at once, so a port exists before any start method builds driver
	 * arguments from it; on mediation paths a session key exists as well.
	 */
	LegacySession(Properties props) throws IOException {
		customProperties = props;
		_WAITING_EXECUTION_REQUEST = new HashMap<>();
		_WAITING_ROW_METADATA = new HashMap<>();
		sessionSocketInfo = createServerSocket();
	}

	@Override
	public boolean execute(ExecutionRequest request) {
		// Cleared first so that a message from an earlier failed call is not reported for this
		// one.
		setLastExecutionMessage(null);
		long requestId = currentRequestId.incrementAndGet();
		request.setRequestId(requestId);
		
		// Registered before the write: the reader thread may receive the response before this
		// thread reaches waitForProtocolResponse, and notifyExecutionRequest ignores any id not in
		// the map, which would leave this caller waiting forever.
		synchronized (_WAITING_EXECUTION_REQUEST) {
			_WAITING_EXECUTION_REQUEST.put(requestId, request);
		}

		kryoContext.writeInnerProtocolObject(request);
		
		// Blocks until the reader thread sets a status on this same object, either from the
		// matching ExecutionResponse or from notifyAllWaitingRequestsWithError when the connection
		// ends.
		waitForProtocolResponse(request);
		if (request.getStatus() != Protocol.STATUS_SUCCESSFUL) {
			setLastExecutionMessage(request.getMessage());
		}
		
		return request.getStatus() == Protocol.STATUS_SUCCESSFUL;
	}

	@Override
	public boolean execute(ExecutionRequest request, String language) {
		// The language argument is ignored; every request goes through the single-argument form.
		return execute(request);
	}

	@Override
	public RowMetadata requestDatasetMetadata(RowMetadataRequest request) {
		long requestId = currentRequestId.incrementAndGet();
		request.setRequestId(requestId);
		
		// Holder the caller keeps; notifyRowMetadata copies the received schema and partitions
		// into it, so the returned object is this one, not the deserialized message.
		RowMetadata rowMetadata = new RowMetadata();
		rowMetadata.setRequestId(requestId);
		
		synchronized (_WAITING_EXECUTION_REQUEST) {
			_WAITING_EXECUTION_REQUEST.put(requestId, request);
		}
		synchronized (_WAITING_ROW_METADATA) {
			_WAITING_ROW_METADATA.put(requestId, rowMetadata);
		}

		kryoContext.writeInnerProtocolObject(request);

		// Both waits are needed because metadata and execution response arrive as separate
		// messages, in either order; each wait returns at once if its status is already set.
		waitForProtocolResponse(rowMetadata);
		waitForProtocolResponse(request);
		
		// Failures are only logged and the holder is still returned, so callers must check its
		// status, for example STATUS_NOT_SUCCESSFUL after a failed response or a lost connection.
		if (rowMetadata.getStatus() != RowMetadata.STATUS_ROW_METADATA_RECEIVED ||
			request.getStatus() != Protocol.STATUS_SUCCESSFUL) {
			logger.error("Received a bad response status: [" + request.getStatus() + "] " + request.getMessage());
		}
		
		return rowMetadata;
	}
	
	@Override
	public ExecutionRequest execute(String sqlStmt, PartitionManager partitionManager) throws IOException {
		boolean isSuccess = true;

		SQLExecutionRequest request = new SQLExecutionRequest();
		request.setSql(sqlStmt);

		long requestId = currentRequestId.incrementAndGet();
		request.setRequestId(requestId);

		if (partitionManager != null) {
			// Each partitioned query gets its own freshly bound listener, chosen by the same
			// environment rules as the session socket.
			SocketConnectionInfo partManSocketInfo = createServerSocket(); 
			// With mediation, the driver is pointed at the mediation address and given the new
			// socket's internal host, port and key to reach through it; without it, the driver
			// connects to the new socket directly.
			if (mediationSocketInfo != null) {
				request.setPartitionManagerHost(mediationSocketInfo.getIpAddress());
				request.setPartitionManagerPort(mediationSocketInfo.getPortNumber());
				request.setInternalHostName(partManSocketInfo.getIpAddress());
				request.setInternalPortNumber(partManSocketInfo.getPortNumber());
				request.setSessionKey(partManSocketInfo.getSessionKey());
			} else {
				request.setPartitionManagerHost(partManSocketInfo.getIpAddress());
				request.setPartitionManagerPort(partManSocketInfo.getPortNumber());
			}
			// The partition manager receives the listener before the request is sent, so it
			// already holds the socket the driver will be told about.
			partitionManager.setServerSocket(partManSocketInfo);
		}

		// This is registered before the write for the same reason, and so is the row-metadata
		// waiter when a partition manager is used.
		synchronized (_WAITING_EXECUTION_REQUEST) {
			_WAITING_EXECUTION_REQUEST.put(requestId, request);
		}
		RowMetadata rowMetadata = null;
		if (partitionManager != null) {
			rowMetadata = new RowMetadata();
			rowMetadata.setRequestId(requestId);
			synchronized (_WAITING_ROW_METADATA) {
				_WAITING_ROW_METADATA.put(requestId, rowMetadata);
			}
		}

		kryoContext.writeInnerProtocolObject(request);
		
		// Metadata is awaited first; only when it arrives is the partition manager given it and
		// started, and only then is the execution response awaited.
		if (partitionManager != null) {
			isSuccess = waitForRowMetadata(rowMetadata, partitionManager);
		}
		
		// When metadata fails, the execution response is not awaited here and the request is
		// returned as it stands.
		if (isSuccess) {
			waitForProtocolResponse(request);
		}
		
		return request;
	}

	@Override
	void close() throws IOException {
		// Marked inactive before any socket is torn down.
		setActive(false);
		if (kryoContext != null) {
			// The termination request is sent while the peer socket is still open; clearing
			// kryoContext afterwards keeps a second close from sending it again.
			ServerTerminationRequest terminationRequest = new ServerTerminationRequest();
			kryoContext.writeInnerProtocolObject(terminationRequest);
			kryoContext = null;
		}
		
		if (peerSocket != null && !peerSocket.isClosed()) {
			logger.info("Connection with SessionDriver closed.");
			peerSocket.close();
			peerSocket = null;
		}
		
		// Normally already closed and nulled by initializeSocketCommunication; this only acts when
		// close runs before a driver has connected.
		if (sessionSocketInfo.getServerSocket() != null && !sessionSocketInfo.getServerSocket().isClosed()) {
			logger.info("Main Session socket closed.");
			sessionSocketInfo.getServerSocket().close();
			sessionSocketInfo.setServerSocket(null);
		}
		
		setTrackingURL(null);
		// Only one branch runs: YARN waits for its application, a Livy batch is deleted when an id
		// was recorded and its client is closed, or a Livy interactive session is closed. The
		// notebook client is released by finalizeLaunchers on the reader thread instead.
		if (launcher2Yarn != null) {
			launcher2Yarn.waitForCompletion();
		} else if (livyClient != null) {
			if (executionID >= 0) {
				livyClient.deleteBatchApplication(executionID);
			}
			livyClient.close();
			livyClient = null;
		} else if (livySession != null) {
			logger.info("Closing Livy Session.");
			livySession.close();
			livySession = null;
		}
	}

	void startSession(String userName) throws IOException {
		// Start Launcher2Yarn:
		//
		String sessionCaller = customProperties.getProperty("sessionCaller", "DISPATCHER");
		// Matched ignoring case; any other value, including the default, selects the other caller
		// label and a false access flag.
		boolean isSASAccess = sessionCaller.equalsIgnoreCase("SASACCESS");
		String caller = isSASAccess ? "SAS/Access Interface" : "SAS/EPCS";
		launcher2Yarn = new Launcher2Yarn();
		// Example: user u1 on host h1 yields the caller label followed by " from u1@h1".
		launcher2Yarn.setApplicationName(caller + " from " + userName + "@" + sessionSocketInfo.getHostName());
		launcher2Yarn.setDriverClassName(SessionDriver.class.getName());

		// Mirrors the argument choice in generateSessionDriverStartupCode: external mediation
		// address plus internal address, or the session socket directly.
		if (mediationSocketInfo != null) {
			launcher2Yarn.setHostName(mediationSocketInfo.getIpAddress());
			launcher2Yarn.setPortNumber(mediationSocketInfo.getPortNumber());
			launcher2Yarn.setInternalHostName(sessionSocketInfo.getIpAddress());
			launcher2Yarn.setInternalPortNumber(sessionSocketInfo.getPortNumber());
		} else {
			launcher2Yarn.setHostName(sessionSocketInfo.getIpAddress());
			launcher2Yarn.setPortNumber(sessionSocketInfo.getPortNumber());
		}
		if (sessionSocketInfo.getSessionKey() != null) {
			launcher2Yarn.setSessionKey(sessionSocketInfo.getSessionKey());
		}

		launcher2Yarn.setCustomProperties(customProperties);
		launcher2Yarn.setSASAccess(isSASAccess);
		launcher2Yarn.setTraceLevel(SessionManager.getTraceLevel());
		// submit returns the tracking URL; the accept in initializeSocketCommunication then blocks
		// until the launched driver connects.
		setTrackingURL(launcher2Yarn.submit());
		
		initializeSocketCommunication();
		// Active is set only after the handshake succeeded and the reader thread is running.
		setActive(true);
	}

	/**
	 * Runs the generated driver startup code as a notebook on an existing cluster, then waits for
	 * that driver to connect back.
	 */
	void startSessionDriverInDatabricksNotebook(Properties properties, String userName, CipherInfo authCipher) throws IOException {
		// Generate notebook application source code content:
		//
		String code = generateSessionDriverStartupCode();
		
		// Execute application:
		//
		String restURL = properties.getProperty("resturl");
		String clusterID = properties.getProperty("clusterid");
		dbrixClient = DatabricksClient.create()
				.setRestUrl(restURL)
				.setClusterId(clusterID)
				.setUsername(userName)
				.setToken(authCipher)
				.setWorkspaceTempFolder("/tmp")
				.setTraceLevel(SessionManager.getTraceLevel())
				.setContent(code);
		try {
			dbrixClient.getClusterInformation(clusterID);
			dbrixClient.createNotebookApplication();
			// The run id is kept in executionID, which finalizeLaunchers later passes to
			// monitorNotebookExecution.
			executionID = dbrixClient.runNotebookApplication();
			setTrackingURL(dbrixClient.getTrackingURL(executionID));
		} catch (JSONException e1) {
			logger.error("Exception occurred", e1);
			throw new IOException(e1);
		}
		
		initializeSocketCommunication();
		setActive(true);
	}

	void startSessionDriverInLivyBatchApplication(Properties properties, String userName, CipherInfo cipherInfo) throws IOException {
		// Reset so that a failure before any batch exists leaves close with nothing to delete.
		executionID = -1;
		// These two properties only feed the batch name; the driver itself is given the session
		// socket's address.
		String hostName = customProperties.getProperty("hostname");
		String ipAddress = customProperties.getProperty("ipaddress");

		try {
			livyClient = LivyClient
					.create(properties)
					.setCredentials(userName, cipherInfo)
					.setTraceLevel(SessionManager.getTraceLevel())
					.initialize();

			// Set Livy batch parameters:
			//
			String epJarFile = SparkUtils.getSASEPJarFileName();
			// A random UUID with its dashes removed, 32 hex characters, keeps each batch name
			// distinct.
			String uuid = UUID.randomUUID().toString().replaceAll("-","");
			livyClient.getParameters()
					.setName("SAS/Livy Batch from " + userName + "@" + hostName + "[" + ipAddress + "] " + uuid)
					.setApplicationFile(epJarFile)
					.addToJars(epJarFile)
					.setApplicationClassName(SessionDriver.class.getName())
					.addToApplicationArgument(sessionSocketInfo.getIpAddress())
					.addToApplicationArgument("" + sessionSocketInfo.getPortNumber());
		
			// Execute batch:
			//
			JSONObject jBatchResponse = livyClient.startBatchApplication();
			// Stored before the error check, so close can still delete a batch that was created
			// but reported an error.
			executionID = jBatchResponse.getInt("id");
			if (jBatchResponse.has("saseperror")) {
				throw new IOException(jBatchResponse.getString("msg"));
			}

			executionID = jBatchResponse.getInt("id");
			String state = jBatchResponse.getString("state");
			String appID = jBatchResponse.getString("appId");
			// A missing key such as appInfo or sparkUiUrl throws JSONException, which is rethrown
			// as IOException.
			setTrackingURL(jBatchResponse.getJSONObject("appInfo").getString("sparkUiUrl"));
			logger.info("SAS Embedded Process application ID: " + appID +
					". State: " + state + " tracking URL: " + getTrackingURL());
		} catch (JSONException jse) {
			throw new IOException(jse);
		}

		initializeSocketCommunication();
		
		setActive(true);
	}

	/**
	 * Starts a Livy interactive session with its task controller disabled, then submits the driver
	 * startup code into it.
	 */
	void startSessionDriverInLivyInteractive(Properties properties, String userName, CipherInfo cipherInfo) throws IOException {
		// Start Livy Session:
		//
		try {
			livySession = new LivySession(properties);
			livySession.disableTaskControllerStartUp();
			livySession.startSession(userName, cipherInfo);
			setTrackingURL(livySession.getTrackingURL());
		} catch (Throwable e) {
			logger.error("Exception occurred", e);
			if (livySession != null) {
				livySession.close();
			}
			throw new IOException(e);
		}
		
		// All Livy statement are executed asynchronously:
		//
		String code = generateSessionDriverStartupCode();
		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode(code.getBytes(StandardCharsets.UTF_8));
		// executeAsynch only submits the Scala code; the driver's connection back is what
		// initializeSocketCommunication waits for.
		if (!livySession.executeAsynch(request, "SCALA")) {
			throw new IOException("Failed to start SessionDriver program inside Livy Interactive session. Due to: " + request.getMessage());
		}

		initializeSocketCommunication();
		setActive(true);
	}

	private String generateSessionDriverStartupCode() {
		StringBuilder code = new StringBuilder();
		
		if (mediationSocketInfo != null) {
			// App args:
			// [0] Session Mediation external host name
			// [1] Session Mediation external port number
			// [2] Session key
			// [3] Internal host name to connect back
			// [4] Internal port number to connect back
			code.append("val args = new Array[String](5)\n");
			code.append("args(0) = \"").append(mediationSocketInfo.getIpAddress()).append("\"\n");
			code.append("args(1) = \"").append(mediationSocketInfo.getPortNumber()).append("\"\n");
			code.append("args(2) = \"").append(sessionSocketInfo.getSessionKey()).append("\"\n");
			code.append("args(3) = \"").append(sessionSocketInfo.getIpAddress()).append("\"\n");
			code.append("args(4) = \"").append(sessionSocketInfo.getPortNumber()).append("\"\n");
		} else {
			code.append("val args = new Array[String](2)\n");
			code.append("args(0) = \"").append(sessionSocketInfo.getIpAddress()).append("\"\n");
			code.append("args(1) = \"").append(sessionSocketInfo.getPortNumber()).append("\"\n");
		}

		code.append(SessionDriver.class.getName()).append(".main(args)");

		// At trace level 10 or more the code is logged. The key is masked only when mediation is
		// used, since only that branch embeds it in the code.
		if (SessionManager.getTraceLevel() >= 10) {
			// The session key is masked in the log
			String loggedCode = code.toString();
			if (mediationSocketInfo != null && sessionSocketInfo.getSessionKey() != null) {
				String sessionKey = String.valueOf(sessionSocketInfo.getSessionKey());
				if (!sessionKey.isEmpty()) {
					loggedCode = loggedCode.replace(sessionKey, "********");
				}
			}
			logger.info("Starting:\n" + loggedCode);
		}
		return code.toString();
	}

	/**
	 * Binds a listener on an ephemeral port (0) with a backlog of one and creates a session key;
	 * on first use it also records the external mediation address from the bind host and a port
	 * environment variable.
	 */
	private SocketConnectionInfo createK8SCASControllerServerSocket(String bindHostName) throws IOException {
		SocketConnectionInfo sessSocketInfo = new SocketConnectionInfo();
		
		// Create main session socket:
		//
		ServerSocket sessionSocket = new ServerSocket(0, 1);
		sessSocketInfo.setServerSocket(sessionSocket);
		sessSocketInfo.setIpAddress(InetAddress.getLocalHost().getHostAddress());
		sessSocketInfo.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
		sessSocketInfo.setPortNumber(sessionSocket.getLocalPort());
		sessSocketInfo.createSessionKey();
		
		// Setup SessionMediation external connection info:
		//
		if (mediationSocketInfo == null) {
			// 0 is passed as the fallback and treated as missing, so an absent port fails here
			// rather than advertising port 0.
			int mediationPort = SessionMediation.getPortFromEnvironment("CASENV_EPCS_EXTERNAL_PORT", 0);
			if (mediationPort == 0)
				throw new IOException("External EPCS port number not found. Environment variable CASENV_EPCS_EXTERNAL_PORT not defined.");

			// The bind host name is resolved once to an IP address, which becomes the driver's
			// connection target.
			InetAddress inetAddress = InetAddress.getByName(bindHostName);
			String bindHostIPAddress = inetAddress.getHostAddress();
			logger.info("External host: " + bindHostName + " IP: " + bindHostIPAddress);

			mediationSocketInfo = new SocketConnectionInfo();
			mediationSocketInfo.setHostName(bindHostName);
			mediationSocketInfo.setIpAddress(bindHostIPAddress);
			mediationSocketInfo.setPortNumber(mediationPort);
		}
		
		return sessSocketInfo;
	}

	/**
	 * Listens on all local interfaces but advertises the local host's address; no session key is
	 * created on this path.
	 */
	private SocketConnectionInfo createDefaultServerSocket() throws IOException {
		SocketConnectionInfo sessSocketInfo = new SocketConnectionInfo();		
		ServerSocket serverSocket = new ServerSocket(0, 1);
		sessSocketInfo.setServerSocket(serverSocket);
		sessSocketInfo.setIpAddress(InetAddress.getLocalHost().getHostAddress());
		sessSocketInfo.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
		sessSocketInfo.setPortNumber(serverSocket.getLocalPort());
		
		return sessSocketInfo;
	}

	/**
	 * Binds only to the given address, resolving a name through InetSocketAddress, and advertises
	 * that bound address so the driver connects over the chosen interface; no session key is
	 * created.
	 */
	private SocketConnectionInfo createMultiNICServerSocket(String bindHostAddress) throws IOException {
		SocketConnectionInfo sessSocketInfo = new SocketConnectionInfo();	
		InetSocketAddress socketAddress = new InetSocketAddress(bindHostAddress, 0);
		InetAddress boundAddress = socketAddress.getAddress();
		
		ServerSocket serverSocket = new ServerSocket(0, 1, boundAddress);
		sessSocketInfo.setServerSocket(serverSocket);
		sessSocketInfo.setIpAddress(serverSocket.getInetAddress().getHostAddress());
		sessSocketInfo.setHostName(serverSocket.getInetAddress().getCanonicalHostName());
		sessSocketInfo.setPortNumber(serverSocket.getLocalPort());
		
		return sessSocketInfo;
	}

	/**
	 * Asks the mediation service for its external host and port: sends a handshake, reads one
	 * reply object, and requires a successful status.
	 */
	private SocketConnectionInfo handshakeRemoteSessionMediation(Socket mediationSocket) throws IOException {
		MediationHandshake handshake = new MediationHandshake();
		// Derived from the length of this class's fully qualified name, so moving or renaming the
		// class changes what is sent.
		handshake.setSecret(LegacySession.class.getName().length());
		handshake.setMessage("Legacy Session requesting Session Mediation external host name and port number.");
		handshake.setSessionKey("GetExternalHostAndPort");
		SessionUtil.sendProtocol(mediationSocket, handshake);
		
		SafeProtocolInputStream safeStream = new SafeProtocolInputStream(mediationSocket.getInputStream());
		try {
			handshake = (MediationHandshake)safeStream.readObject();
		} catch (ClassNotFoundException e) {
			logger.error("Exception occurred", e);
			throw new IOException(e);
		}
		
		if (handshake.getStatus() != Protocol.STATUS_SUCCESSFUL) {
			throw new IOException("Handshake with Session Mediation has been rejected.");
		}
		
		// The reply carries the external address in its internal host and port fields.
		String mediationExternalHost = handshake.getInternalHostName();
		int mediationExternalPort = handshake.getInternalPortNumber();
		String mediationExternalIPAddress = InetAddress.getByName(mediationExternalHost).getHostAddress();
		logger.info("Mediation external host: " + mediationExternalHost + " IP: " + mediationExternalIPAddress);
		
		SocketConnectionInfo remoteMediationSocketInfo = new SocketConnectionInfo();
		remoteMediationSocketInfo.setHostName(mediationExternalHost);
		remoteMediationSocketInfo.setIpAddress(mediationExternalIPAddress);
		remoteMediationSocketInfo.setPortNumber(mediationExternalPort);
		logger.info("Handshake with Session Mediation was successful.");
		return remoteMediationSocketInfo;
	}

	/**
	 * Connects to the mediation service only to learn its external address; the socket is closed
	 * in finally whether the handshake succeeds or throws.
	 */
	private SocketConnectionInfo connectToRemoteSessionMediation() throws IOException {
		Socket mediationSocket = null;

		// Host and port number of the Session Mediation come from environment variables:
		//
		String mediationHost = System.getenv("SAS_CAS_SERVER_DEFAULT_EPCS_SERVICE_HOST");
		int mediationPort;
		// The first host variable wins; otherwise the second pair is read, and each port falls
		// back to the same built-in default. If neither host is set, mediationHost is null and
		// Socket connects to the loopback address.
		if (mediationHost != null) {
			mediationPort = SessionMediation.getPortFromEnvironment("SAS_CAS_SERVER_DEFAULT_EPCS_SERVICE_PORT", 
					5572);
		} else {
			mediationHost = System.getenv("SAS_CAS_SERVER_DEFAULT_EPCSNP_SERVICE_HOST");
			mediationPort = SessionMediation.getPortFromEnvironment("SAS_CAS_SERVER_DEFAULT_EPCSNP_SERVICE_PORT", 
					5572);
		}
		
		logger.info("Connecting to the Session Mediation on " + mediationHost + ":" + mediationPort);
		try {
			mediationSocket = new Socket(mediationHost, mediationPort);
			return handshakeRemoteSessionMediation(mediationSocket);
		} finally {
			if (mediationSocket != null) {
				mediationSocket.close();
			}
		}
	}

	/**
	 * Queries the mediation service once per session; later calls, such as one per partitioned
	 * query, reuse the cached address and only bind a new keyed listener.
	 */
	private SocketConnectionInfo createRemoteSessionMediationConnection() throws IOException {
		if (mediationSocketInfo == null) {
			mediationSocketInfo = connectToRemoteSessionMediation();
		}
		
		// Create main server session socket:
		//
		SocketConnectionInfo sessSocketInfo = new SocketConnectionInfo();
		ServerSocket sessionSocket = new ServerSocket(0, 1);
		sessSocketInfo.setServerSocket(sessionSocket);
		sessSocketInfo.setIpAddress(InetAddress.getLocalHost().getHostAddress());
		sessSocketInfo.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
		sessSocketInfo.setPortNumber(sessionSocket.getLocalPort());
		sessSocketInfo.createSessionKey();
		
		return sessSocketInfo;
	}
	
	/**
	 * Takes the first environment variable present, in fixed order: controller bind host, remote
	 * launcher URL, multi-NIC bind address, then the default. Example: with the first and third
	 * both set, the controller path is used.
	 */
	private SocketConnectionInfo createServerSocket() throws IOException {
		String bindHostAddress = System.getenv("CASENV_EPCS_EXTERNAL_HOST"); // K8S CAS controller
		if (bindHostAddress != null) {
			return createK8SCASControllerServerSocket(bindHostAddress);
		}
		
		String launcher = System.getenv("SAS_LAUNCHER_SAS_SERVICES_URL"); // Remote Session Mediation
		if (launcher != null) {
			return createRemoteSessionMediationConnection();
		}
		
		bindHostAddress = System.getenv("SAS_EXTERNAL_BIND_ADDR"); // MultiNIC host
		if (bindHostAddress != null) {
			return createMultiNICServerSocket(bindHostAddress);
		}
		
		return createDefaultServerSocket();
	}

	/**
	 * Blocks on accept until the driver connects. The handshake runs on this thread before the
	 * reader thread starts, so the reader never consumes the handshake message.
	 */
	private void initializeSocketCommunication() throws IOException {
		// Wait for SessionDriver to connect:
		//
		logger.info("Waiting for SessionDriver to connect...");
		peerSocket = sessionSocketInfo.getServerSocket().accept();
		kryoContext = KryoContext.getOrCreateKryoContextPerSocket(peerSocket);
		
		// Now we can start Session communication:
		// (reading from socket)
		//
		handshakeWithSessionDriver();
		Thread activeSessionThread = new Thread(this);
		activeSessionThread.setName("LegacyEPCS");
		activeSessionThread.start();

		// The listener is closed once one driver is accepted; the accepted peerSocket stays open.
		sessionSocketInfo.getServerSocket().close();
		sessionSocketInfo.setServerSocket(null);
	}

	/**
	 * Reads the driver's Handshake, keeps its web UI and application ID, and echoes it back with a
	 * successful status.
	 */
	private void handshakeWithSessionDriver() {
		Handshake handshake = (Handshake)kryoContext.readInnerProtocolObject();
		setDriverWebUI(handshake.getDriverWebUI());
		setSparkApplicationID(handshake.getSparkApplicationID());

		handshake.setStatus(Protocol.STATUS_SUCCESSFUL);
		kryoContext.writeInnerProtocolObject(handshake);
		logger.info("Session handshake is complete.");
	}

	/**
	 * Waits on the request's own monitor, which every notifier holds while setting status. The
	 * loop returns at once when a response was applied before the wait, and rechecks after each
	 * wake-up. On interrupt it logs and returns with whatever status is set.
	 */
	private void waitForProtocolResponse(Protocol request) {
		synchronized (request) {
			try {
				while (request.getStatus() == Protocol.STATUS_NOT_SET) {
					request.wait();
				}
			} catch (InterruptedException e) {
				logger.error("Exception occurred", e);
			}
		}
	}

	/**
	 * Returns true only for STATUS_ROW_METADATA_RECEIVED; a failure synthesized in run or by
	 * notifyAllWaitingRequestsWithError returns false and leaves the partition manager unstarted.
	 */
	private boolean waitForRowMetadata(RowMetadata rowMetadata, PartitionManager partitionManager)
			throws IOException {
		boolean isSuccess = false;
		waitForProtocolResponse(rowMetadata);
		
		if (rowMetadata.getStatus() == RowMetadata.STATUS_ROW_METADATA_RECEIVED) {
			partitionManager.setRowMetadata(rowMetadata);
			partitionManager.start();
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * Removes the pending holder under the map lock, then copies the received fields into it under
	 * its own lock, so a waiter rechecking status under that lock sees all fields together. An id
	 * with no pending holder is ignored.
	 */
	private void notifyRowMetadata(RowMetadata rowMetadata) {
		RowMetadata waitingRowMetadata;

		synchronized (_WAITING_ROW_METADATA) {
			waitingRowMetadata = (RowMetadata)_WAITING_ROW_METADATA.remove(rowMetadata.getRequestId());
		}
		
		if (waitingRowMetadata != null) {
			synchronized (waitingRowMetadata) {
				waitingRowMetadata.setElapsedTime(rowMetadata.getElapsedTime());
				waitingRowMetadata.setMessage(rowMetadata.getMessage());
				waitingRowMetadata.setSchemaBytes(rowMetadata.getSchemaBytes());
				waitingRowMetadata.setPartitions(rowMetadata.getPartitions());
				waitingRowMetadata.setStatus(rowMetadata.getStatus());
				waitingRowMetadata.notify();
			}
		}
	}

	/**
	 * Same pattern for execution: the caller's object receives elapsed time, message and status. A
	 * response whose id is not pending, for example one already failed by
	 * notifyAllWaitingRequestsWithError, is dropped.
	 */
	private void notifyExecutionRequest(ExecutionResponse response) {
		Protocol waitingExecution;
		synchronized (_WAITING_EXECUTION_REQUEST) {
			waitingExecution = _WAITING_EXECUTION_REQUEST.remove(response.getRequestId());
		}

		if (waitingExecution != null) {
			synchronized (waitingExecution) {
				waitingExecution.setElapsedTime(response.getElapsedTime());
				waitingExecution.setMessage(response.getMessage());
				waitingExecution.setStatus(response.getStatus());
				waitingExecution.notify();
			}
		}
	}
	
	/**
	 * Called when a read fails: marks every pending request and row-metadata holder
	 * STATUS_NOT_SUCCESSFUL with the message, wakes each, and empties both maps so later responses
	 * find nothing.
	 */
	private void notifyAllWaitingRequestsWithError(String message) {
		logger.info(message);

		synchronized (_WAITING_EXECUTION_REQUEST) {
			Collection<Protocol> collection = _WAITING_EXECUTION_REQUEST.values();
			Iterator<Protocol> it = collection.iterator();
			while (it.hasNext()) {
				Protocol waitingExecution = it.next();
				synchronized (waitingExecution) {
					waitingExecution.setMessage(message);
					waitingExecution.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
					waitingExecution.notify();
				}
			}
			_WAITING_EXECUTION_REQUEST.clear();
		}

		synchronized (_WAITING_ROW_METADATA) {
			Collection<Protocol> collection = _WAITING_ROW_METADATA.values();
			Iterator<Protocol> it = collection.iterator();
			while (it.hasNext()) {
				RowMetadata waitingRowMetadata = (RowMetadata)it.next();
				synchronized (waitingRowMetadata) {
					waitingRowMetadata.setMessage(message);
					waitingRowMetadata.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
					waitingRowMetadata.notify();
				}
			}
			_WAITING_ROW_METADATA.clear();
		}
	}

	/**
	 * Only logs progress; event types outside these cases pass through the switch without output.
	 */
	private void handleSparkEvent(SparkEvent event) {
		switch (event.getEventType()) {
		case APPLICATIONSTARTED: logger.info("APPLICATION " + event.getName() + " STARTED."); break;
		case APPLICATIONENDED:   logger.info("APPLICATION " + event.getName() + " ENDED."); break;
		case JOBSTARTED:         logger.info("JOB " + event.getId() + " STARTED. Number of stages: " + event.getStages()); break;
		case JOBENDED:           logger.info("JOB " + event.getId() + " ENDED"); break;
		case STAGESTARTED:       logger.info("STAGE " + event.getId() + " STARTED. Number of tasks: " + event.getTasks()); break;
		case STAGEENDED:         logger.info("STAGE " + event.getId() + " ENDED."); break;
		case TASKSTARTED:        logger.info("TASK " + event.getId() + " STARTED. " +
				                                     "Attempt: " + event.getAttemptId() + ". " +
				                                     "Assigned host: " + event.getHostName() + ". " +
				                                     "Executor: " + event.getExecutorId()); break;
		case TASKENDED:          logger.info("TASK " + event.getId() + " ENDED. " +
				                                     "Duration: " + event.getDuration() + " ms"); break;
		}
	}

	/**
	 * Runs on the reader thread once its loop ends. It either waits for the YARN application,
	 * rethrowing failures as RuntimeException, or monitors the notebook run and, in finally,
	 * deletes the notebook and closes its client even if monitoring failed.
	 */
	private void finalizeLaunchers() throws IOException {
		setActive(false);

		if (launcher2Yarn != null) {
			try {
				logger.info("Finalizing YARN Launcher.");
				launcher2Yarn.waitForCompletion();
			} catch (Exception e) {
				logger.error("Exception occurred", e);
				throw new RuntimeException(e);
			}
		} else if (dbrixClient != null) {
			try {
				logger.info("Finalizing Databricks notebook execution.");
				dbrixClient.monitorNotebookExecution(executionID);
			} catch (Exception e) {
				logger.error("Exception occurred while monitoring application execution: " + e.getMessage());
				logger.error("Exception occurred", e);
			} finally {
				dbrixClient.deleteNotebookApplication();
				dbrixClient.close();
			}
		}
	}

	/**
	 * Reader loop: reads one message at a time and dispatches it by type until a read throws.
	 */
	@Override
	public void run() {
		try {
			Protocol protocol;
	
			try {
				while (true) {
					try {
						protocol = kryoContext.readInnerProtocolObject();
					} catch (KryoException kryoex) {
						// A SocketException or EOFException cause is treated as the peer going
						// away; anything else is reported with the cause's message. Either way
						// every pending waiter is failed and the loop ends.
						Throwable ex = kryoex.getCause();
						if (ex instanceof SocketException || ex instanceof EOFException) {
							notifyAllWaitingRequestsWithError("Received end of connection request.");
						} else {
							logger.error("Unexpected Kryo exception occurred.", kryoex);
							String msg = "Unexpected Kryo exception occurred. " + kryoex.getMessage();
							if (ex != null) {
								msg += " caused by " + ex.getMessage();
								logger.error("Kryo exception caused by: ", ex);
							}
							notifyAllWaitingRequestsWithError(msg);
						}
						break;
					} catch (Exception gex) {
						logger.error("Exception occurred", gex);
						notifyAllWaitingRequestsWithError("Unexpected exception occurred. " + gex.getMessage());
						break;
					}
					
					// Null and unknown types are logged and skipped; the loop keeps reading.
					if (protocol == null) {
						logger.error("Security violation. NULL protocol is not allowed.");
					} else if (protocol instanceof SparkEvent) {
						handleSparkEvent((SparkEvent)protocol);
					} else if (protocol instanceof ExecutionResponse) {
						ExecutionResponse response = (ExecutionResponse)protocol;
						// An error or compilation-error response also fails the row-metadata
						// holder with the same id, so a caller blocked in waitForRowMetadata wakes
						// up; if none is pending, notifyRowMetadata does nothing.
						if (response.getStatus() == Protocol.STATUS_NOT_SUCCESSFUL ||
							response.getStatus() == Protocol.STATUS_COMPILATION_ERROR) {
							logger.error(response.getMessage());
							RowMetadata rowMetadata = new RowMetadata();
							rowMetadata.setRequestId(response.getRequestId());
							rowMetadata.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
							rowMetadata.setMessage(response.getMessage());
							notifyRowMetadata(rowMetadata);
						}
						notifyExecutionRequest(response);
					} else if (protocol instanceof RowMetadata) {
						RowMetadata rowMetadata = (RowMetadata)protocol;
						notifyRowMetadata(rowMetadata);
					} else {
						logger.error("Security violation. Unauthorized protocol: " + protocol.getClass().getName());
					}
				}
			} catch (Exception e) {
				// Failures outside the read are rethrown as RuntimeException; the finally below
				// still finalizes the launchers.
				logger.error("Exception occurred", e);
				throw new RuntimeException(e);
			}
		} finally {
			try {
				finalizeLaunchers();
			} catch (Exception e) {
				logger.error("Exception occurred", e);
				throw new RuntimeException(e);
			}
		}
	}
}

package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.ExecutionResponse;
import com.ralnoro.spark.ep.protocol.Handshake;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import scala.reflect.io.VirtualDirectory;
import scala.tools.nsc.Settings;
import scala.tools.nsc.interpreter.IMain;
import scala.tools.nsc.interpreter.Results;
import scala.tools.nsc.settings.MutableSettings;

/**
 * Runs one Spark session peer: connects back to the session server, then serves execution requests
 * from that socket until it closes. One interpreter and one output buffer are shared by every
 * request, so requests are handled one at a time.
 */
public class SessionDriver {
	private static Logger logger = Logger.getLogger(SessionDriver.class);
	/**
	 * Keyed by the class name derived from the submitted code, so identical code maps to one
	 * compiled class. Guarded by its own monitor.
	 */
	private Map<String, Class<? extends AbstractDriver>> _CACHED_CLASSES = new HashMap<String, Class<? extends AbstractDriver>>();
	/**
	 * Receives everything the interpreter prints. It is read after each compile or interpret and
	 * reset after each request, so messages from one request do not leak into the next.
	 */
	private ByteArrayOutputStream interpreterOutput = new ByteArrayOutputStream();
	private SessionTimer sessionTimer;

	/**
	 * Returns a compiled class with the generated class name, if it is cached.
	 * 
	 * @param className
	 * @return
	 */
	private Class<? extends AbstractDriver> getCachedCompiledClass(String className) {
		Class<? extends AbstractDriver> c;
		synchronized (_CACHED_CLASSES) {
			c = _CACHED_CLASSES.get(className);
		}
		return c;
	}

	/**
	 * Adds a compiled class to a cache.
	 * 
	 * @param className
	 * @param compiledClass
	 */
	private void cachedCompiledClass(String className, Class<? extends AbstractDriver> compiledClass) {
		synchronized (_CACHED_CLASSES) {
			_CACHED_CLASSES.put(className, compiledClass);
		}
	}

	/**
	 * Consumes the submitted byte array that contains Scala code, wraps it in
	 * a driver class and compiles it.
	 * 
	 * @param interpreter
	 * @param sourceCode
	 * @return
	 */
	private Class<? extends AbstractDriver> compile(IMain interpreter, byte[] sourceCode) {
		Class<? extends AbstractDriver> compiledClass = null;
		try {
			// First, check if this code has been compiled earlier.
			String className = SparkUtils.generateClassNameFromCode(sourceCode);
			// A cache hit skips compilation entirely, and the interpreter output is still flushed
			// and logged below (normally empty in that case).
			compiledClass = getCachedCompiledClass(className);
			if (compiledClass != null) {
				logger.info("Found a compiled class in cache.");
				return compiledClass;
			}
			// If class is not available from the cache, everything has to be
			// compiled.
			// Otherwise, we can jump right to instantiate the class and execute
			// its drive method to reproduce the behavior.
			String driverCode = SparkUtils.generateDriverApplicationCode(sourceCode, className);
			// Time compilation process
			long start = System.currentTimeMillis();
			// Returns false on compile errors rather than throwing; the errors land in
			// interpreterOutput and are logged below.
			boolean isCompiled = interpreter.compileString(driverCode);
			long compileTime = System.currentTimeMillis() - start;
			if (isCompiled) {
				logger.info("Scala program compiled successfully in " + compileTime + " ms.");
				// The interpreter installed its class loader as the thread context loader in
				// createScalaInterpreter, so the generated class is only visible through that
				// loader.
				compiledClass = (Class<? extends AbstractDriver>) Thread.currentThread().getContextClassLoader()
						.loadClass(className);
				// Only successful compilations are cached; failed code is recompiled on every
				// submission.
				cachedCompiledClass(className, compiledClass);
			}
		} catch (Exception e) {
			// Any failure in name generation, compilation or class loading is reported to the
			// caller as null, which becomes status 3.
			compiledClass = null;
			logger.error("Failed to compile Scala code.", e);
		}
		// Flush first so the PrintWriter's buffered text reaches interpreterOutput before it is
		// read.
		interpreter.out().flush();
		String compilerMessage = interpreterOutput.toString();
		if (compilerMessage != null && compilerMessage.length() > 0) {
			logger.error("Scala compiler messages: [\n" + compilerMessage + "\n]");
		}
		return compiledClass;
	}

	/**
	 * Initializes the scala interpreter.
	 * 
	 * @return
	 */
	private IMain createScalaInterpreter() {
		// create a configuration object
		Settings compilerSettings = new Settings();
		// pass the classpath to the interpreter
		((MutableSettings.BooleanSetting) compilerSettings.usejavacp()).v_$eq(true);
		// enable compiler to show deprecation
		((MutableSettings.BooleanSetting) compilerSettings.deprecation()).v_$eq(true);
		// show unchecked errors
		((MutableSettings.BooleanSetting) compilerSettings.unchecked()).v_$eq(true);
		// Allows long generated class file names; the value is a name length limit, not a byte
		// count of the class.
		compilerSettings.maxClassfileName().v_$eq(1024);
		// Compiled classes are kept in memory only, not written to disk.
		VirtualDirectory vDirectory = new VirtualDirectory("InMemory", null);
		compilerSettings.outputDirs().setSingleOutput(vDirectory);
		PrintWriter interpreterWriter = new PrintWriter(interpreterOutput);
		IMain interpreter = new scala.tools.nsc.interpreter.IMain(compilerSettings, interpreterWriter);
		// Must run before compile() loads classes via the thread context class loader.
		interpreter.setContextClassLoader();
		return interpreter;
	}

	/**
	 * Uses reflection API to instantiate the generated driver class and run
	 * the user's code.
	 * 
	 * @param genDriverClass
	 * @return
	 */
	private boolean executeScalaProgram(Class<? extends AbstractDriver> genDriverClass, String[] args) {
		boolean isSuccess = true;
		try {
			// The generated driver must expose a public constructor taking String[];
			// getConstructor fails otherwise and the run is reported as failed.
			Constructor<? extends AbstractDriver> constructor = genDriverClass.getConstructor(String[].class);
			// The array is wrapped in Object[] so it is passed as the single argument instead of
			// being spread as varargs.
			AbstractDriver userApp = constructor.newInstance(new Object[] { args });
			// Execute user's code
			userApp.drive();
			// Skipped if drive() throws, so tasks are only terminated after a successful run.
			TaskController.terminateTasks();
		} catch (Exception e) {
			isSuccess = false;
			logger.error("Failed to execute user's code.", e);
		}
		return isSuccess;
	}

	/**
	 * Interprets the supplied Scala source code.
	 * 
	 * @param request
	 * @param response
	 * @param interpreter
	 */
	private void processInterpretedScalaCode(ExecutionRequest request, ExecutionResponse response, IMain interpreter) {
		try {
			response.setRequestId(request.getRequestId());
			// Decoded with the platform default charset.
			String sourceCode = new String(request.getSourceCode());
			Results.Result result = interpreter.interpret(sourceCode);
			// Flush before reading interpreterOutput so the interpreter's messages are complete.
			interpreter.out().flush();
			// Status codes used here: 1 success, 2 exception or execution failure, 3 compile or
			// interpret failure.
			if (result == Results.Success$.MODULE$) {
				response.setMessage("Scala interpret request is finished.");
				response.setStatus(1);
			} else {
				String compilerMessage = interpreterOutput.toString();
				if (compilerMessage != null && compilerMessage.length() > 0) {
					logger.info("Scala compiler messages: [\n" + compilerMessage + "\n]");
				}
				response.setMessage("Failed to interpret Scala code. Result: " + result.toString() + ".\n"
						+ compilerMessage);
				response.setStatus(3);
			}
		} catch (Exception e) {
			response.setMessage(e.getMessage());
			response.setStatus(2);
			logger.error("Failed to interpret Scala code.", e);
		}
	}

	/**
	 * Compiles the Scala program into a Java class and executes it.
	 * 
	 * @param request
	 * @param response
	 * @param interpreter
	 */
	private void processCompiledIntoClassScalaCode(ExecutionRequest request, ExecutionResponse response,
			IMain interpreter) {
		response.setRequestId(request.getRequestId());
		byte[] sourceCode = request.getSourceCode();
		Class<? extends AbstractDriver> genDriverClass = compile(interpreter, sourceCode);
		if (genDriverClass != null) {
			boolean isSuccess = executeScalaProgram(genDriverClass, request.getArgs());
			response.setMessage("Scala code execution request is finished.");
			// A compiled program that throws while running yields status 2, distinct from 3 for
			// code that would not compile.
			response.setStatus(isSuccess ? 1 : 2);
		} else {
			response.setMessage("Failed to compile Scala code.");
			response.setStatus(3);
		}
	}

	/**
	 * Processes Scala code using the Scala compiler or the Scala interpreter,
	 * based on the Scala mode of the request.
	 * 
	 * @param protocol
	 * @param interpreter
	 * @return
	 */
	private ExecutionResponse processExecutionRequest(Object protocol, IMain interpreter) {
		ExecutionResponse response = new ExecutionResponse();
		// Anything that is not an ExecutionRequest is answered with status 2 and no request id.
		if (protocol != null && (protocol instanceof ExecutionRequest)) {
			ExecutionRequest request = (ExecutionRequest) protocol;
			switch (request.getScalaMode()) {
				// Every mode other than SHELL goes through compile-and-run.
				case SHELL:
					processInterpretedScalaCode(request, response, interpreter);
					break;
				default:
					processCompiledIntoClassScalaCode(request, response, interpreter);
					break;
			}
			// Cleared after every request so the next request sees only its own messages.
			interpreterOutput.reset();
		} else {
			response.setMessage("An invalid protocol was provided.");
			response.setStatus(2);
		}
		return response;
	}

	/**
	 * Reads execution requests from the socket, processes them with the Scala
	 * interpreter and writes a response for each one, until the connection
	 * ends.
	 * 
	 * Previously compiled driver classes are cached, so code that was already
	 * submitted is not compiled again.
	 * 
	 * @param socket
	 * @throws IOException
	 */
	private void commandMode(Socket socket) throws IOException {
		logger.info("Entering command mode.");
		// Internal Scala interpreter
		IMain interpreter = createScalaInterpreter();
		logger.info("Scala compiler initialized.");
		InputStream socketIS = socket.getInputStream();
		OutputStream socketOS = socket.getOutputStream();
		SafeProtocolInputStream protocolInputStream = null;
		ExecutionResponse response;
		BufferedOutputStream socketOUT = new BufferedOutputStream(socketOS);
		// One request and one response per iteration; the loop ends only when reading fails.
		while (true) {
			Object protocol = null;
			try {
				if (sessionTimer != null) {
					// The idle timer runs only while waiting for the next request, and is stopped
					// while the request executes, so long executions do not time out.
					sessionTimer.startTimer();
				}
				// A new object stream is created per request, matching the peer's per-message
				// serialization in SessionUtil.writeToSocket, which starts each message with its
				// own stream header.
				protocolInputStream = new SafeProtocolInputStream(socketIS);
				protocol = protocolInputStream.readObject();
			} catch (SocketException sce) {
				logger.info("SessionDriver closed.");
				return;
			} catch (EOFException eof) {
				logger.info("EOF: SessionDriver ended.");
				return;
			} catch (ClassNotFoundException e) {
				logger.error("Exception occurred", e);
				return;
			} finally {
				// Runs on every path, including the returns above, so no timer thread is left
				// waiting after the loop ends.
				if (sessionTimer != null) {
					sessionTimer.stopTimer();
				}
			}
			long start = System.currentTimeMillis();
			response = processExecutionRequest(protocol, interpreter);
			long elapsedTime = System.currentTimeMillis() - start;
			response.setElapsedTime(elapsedTime);
			logger.info("Execution request finished in " + elapsedTime + " ms.");
			SessionUtil.writeToSocket(socketOUT, response);
		}
	}

	/**
	 * Connects to the main session server, sends it the Spark application
	 * details and waits for the handshake to be accepted.
	 * 
	 * @param hostName
	 * @param port
	 * @return
	 * @throws Exception
	 */
	private Socket initializeSession(String hostName, int port) throws Exception {
		logger.info("Connecting to session server on " + hostName + ":" + port);
		// The caller owns this socket; kickOff closes it when the session ends.
		Socket socket = new Socket(hostName, port);
		InputStream socketIS = socket.getInputStream();
		OutputStream socketOS = socket.getOutputStream();
		/*
		 * Send contact information for the Spark Web UI, Application ID and
		 * tracking URL to the main SessionDriver server.
		 */
		BufferedOutputStream socketOUT = new BufferedOutputStream(socketOS);
		String driverWebUI = SparkSessionManager.getDriverWebUI();
		String sparkApplicationID = SparkSessionManager.getApplicationID();
		String yarnApplicationURI = SparkSessionManager.getTrackingURL();
		Handshake handshake = new Handshake();
		handshake.setDriverWebUI(driverWebUI);
		handshake.setSparkApplicationID(sparkApplicationID);
		handshake.setTrackingURL(yarnApplicationURI);
		SessionUtil.writeToSocket(socketOUT, handshake);
		// The reply carries the handshake back with a status; 1 means accepted.
		SafeProtocolInputStream handshakeInputStream = new SafeProtocolInputStream(socketIS);
		handshake = (Handshake) handshakeInputStream.readObject();
		if (handshake.getStatus() != 1) {
			throw new IOException("Handshake between session and sesion peer has been rejected.");
		}
		logger.info("SessionDriver connected to main Session.");
		// Started only after the handshake is accepted; kickOff's finally always stops it.
		TaskController.start();
		ApplicationEventListener eventListener = new ApplicationEventListener(socket);
		SparkSessionManager.getSparkContext().addSparkListener(eventListener);
		logger.info("Application event listener registered.");
		// Read from a system property in seconds; missing or 0 disables the idle timeout.
		int timeout = Integer.getInteger(InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT.getConfigParm(), 0);
		if (timeout > 0) {
			logger.info("Session Driver time out set to: " + timeout + " seconds.");
			sessionTimer = new SessionTimer(socket, timeout);
			// Started here so the wait for the first request is also timed.
			sessionTimer.startTimer();
		}
		return socket;
	}

	/**
	 * Connects to the session server running on the provided server name and
	 * port and processes its requests.
	 * 
	 * @param args
	 * @throws IOException
	 */
	private void kickOff(String[] args) throws IOException {
		Socket peerSocket = null;
		// Connect to the SessionDriver main server
		String sessionServerName = args[0];
		// Stays -1 in the error message when the port cannot be parsed.
		int sessionServerPort = -1;
		try {
			sessionServerPort = Integer.parseInt(args[1]);
			peerSocket = initializeSession(sessionServerName, sessionServerPort);
			commandMode(peerSocket);
			logger.info("Session Driver is finished.");
		} catch (NumberFormatException nfe) {
			logger.error("Unable to establish a connection with " + sessionServerName + " on port " + sessionServerPort
					+ ". Invalid port number.", nfe);
			throw new IOException(nfe);
		} catch (Exception e) {
			logger.error("Exception occured", e);
			throw new IOException(e);
		} finally {
			// Runs even when initializeSession failed before TaskController.start.
			TaskController.stop();
			if (peerSocket != null && !peerSocket.isClosed()) {
				try {
					peerSocket.close();
					logger.info("Connection with main Session closed.");
				} catch (IOException e) {
					logger.error("Exception occured", e);
					// Thrown from finally, this replaces any exception already propagating from
					// the try block.
					throw new RuntimeException(e);
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		SessionDriver sessionDriver = new SessionDriver();
		sessionDriver.kickOff(args);
	}
}

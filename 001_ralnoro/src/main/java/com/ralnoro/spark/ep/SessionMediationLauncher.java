/*
 * Starts the mediation service as a separate JVM that uses the current java binary and the jar
 * that contains this class. selfStart runs this launcher's main in a child JVM and waits for it.
 * That child, called without arguments, spawns the SessionMediation JVM with inherited IO and
 * exits without waiting for it. The caller therefore blocks only until the mediation process has
 * been spawned.
 */
package com.ralnoro.spark.ep;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SessionMediationLauncher {
	/**
	 * For a class loaded from a jar the resource path looks like
	 * "file:/lib/app.jar!/pkg/Cls.class", and the text between "file:" and "!" is returned as
	 * "/lib/app.jar". A class loaded from a directory has no "file:" prefix in its path, so the
	 * result is null.
	 */
	private static String getJARPathForClass(Class<?> theClass) throws IllegalStateException {
		URL classLocation = theClass.getResource('/' + theClass.getName().replace(".", "/") + ".class");

		String jarPath = classLocation.getPath();

		if (jarPath.startsWith("file:")) {
			return jarPath.substring("file:".length(), jarPath.lastIndexOf("!"));
		}

		return null;
	}

	private static List<String> createCommandList(String className) {
		String javaHome = System.getProperty("java.home");
		// The command is <java.home>/bin/java -cp <jar> <className>.
		String javaBin = javaHome + File.separator + "bin" + File.separator + "java";
		String localSASEPJAR = getJARPathForClass(SessionMediationLauncher.class); // Gets
																					// the
																					// JAR
																					// name
																					// of
																					// SASEP
		List<String> command = new ArrayList<String>();
		command.add(javaBin);
		command.add("-cp");
		command.add(localSASEPJAR); // Include the JAR name containing Java
									// classes.
		command.add(className); // The fully qualified Java class name.
		return command;
	}

	private static void startSessionMediationProcess() throws IOException {
		List<String> command = createCommandList(SessionMediation.class.getName());
		ProcessBuilder builder = new ProcessBuilder(command);
		
		builder.inheritIO().start();
	}

	public static void selfStart() throws IOException, InterruptedException {
		List<String> command = createCommandList(SessionMediationLauncher.class.getName());
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.start().waitFor();
	}

	public static void main(String[] args) throws InterruptedException {
		try {
			// With "-self", the launcher runs selfStart again in another JVM. Without arguments,
			// it spawns the mediation process.
			if (args != null && args.length > 0 && args[0].equals("-self")) {
				selfStart();
			} else {
				startSessionMediationProcess();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

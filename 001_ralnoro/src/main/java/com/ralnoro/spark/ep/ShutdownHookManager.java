package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.EPNativeInterface;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * ShutdownHookManager installs a shutdown hook which destroys all Spark agent tasks.
 *
 */
public class ShutdownHookManager {

	private static final Logger logger = Logger.getLogger(ShutdownHookManager.class);
	private static ShutdownHookManager instance;
	private static EPCoreShutdownHook shutDownHook;

	// Hide the default constructor
	private ShutdownHookManager() {
		// do nothing
	}

	/**
	 * Gets the singleton instance of the <code>ShutdownHookManager</code> class
	 * and ensure that the shutdown hook is installed.
	 *
	 * @return {@code ShutdownHookManager} the singleton instance
	 */
	static ShutdownHookManager getInstance() {
		// The hook is installed at most once per JVM, and only when the native library is loaded.
		// Otherwise shutDownHook stays null.
		if (instance == null) {
			synchronized (ShutdownHookManager.class) {
				if (instance == null) {
					// The instance is assigned before hook setup runs. If setup throws, later
					// calls return the instance without trying again.
					instance = new ShutdownHookManager();

					try {
						// initialize the access to the Embedded Process run-time
						final DynamicEmbeddedProcess epNativeInterface = DynamicEmbeddedProcess.getInstance();
						if (EPNativeInterface.isNativeLibraryLoaded()) {
							shutDownHook = new EPCoreShutdownHook(epNativeInterface);
							shutDownHook.setName("EPCoreShutdownHook");
							Runtime.getRuntime().addShutdownHook(shutDownHook);
						}
					} catch (final IOException ioException) {
						logger.error("Exception occurred", ioException);
						// Wrapped as unchecked so getInstance needs no throws clause.
						throw new RuntimeException(ioException);
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Gives the Spark agent task context cache to the shutdown hook so the
	 * tasks can be terminated when the JVM shuts down.
	 *
	 * @param taskContextCache
	 *            cache of Spark agent task context
	 */
	void registerTaskCache(final HashMap<String, ArrayList<TaskContext>> taskContextCache) {

		// Holds the same class lock as getInstance, so the hook field is seen after its setup.
		synchronized (ShutdownHookManager.class) {
			shutDownHook.registerTaskCache(taskContextCache);
		}
	}

	/**
	 * Terminates all Spark agent tasks that are still active.
	 *
	 * @return the task accumulator of the last terminated task, or null
	 * @throws IOException
	 *             if error
	 */
	ThreadInfoAccumulator terminateTasks() throws IOException {

		synchronized (ShutdownHookManager.class) {
			return shutDownHook.terminateAllEPTasks();
		}
	}

	/**
	 * Runs at JVM exit. terminateTasks can also call its termination logic directly.
	 */
	private static class EPCoreShutdownHook extends Thread {

		private final static Logger localLogger = Logger.getLogger(EPCoreShutdownHook.class);

		private final DynamicEmbeddedProcess epNative;
		private HashMap<String, ArrayList<TaskContext>> subTaskContextCache;

		public EPCoreShutdownHook(final DynamicEmbeddedProcess epNat) {

			epNative = epNat;
			localLogger.info("Spark Embedded Process Shutdown Hook has been instantiated.");
		}

		void registerTaskCache(final HashMap<String, ArrayList<TaskContext>> taskContextCache) {

			// The map is kept by reference, so tasks the caller adds later are still destroyed at
			// shutdown.
			subTaskContextCache = taskContextCache;
			localLogger.info("Spark Agent tasks have been added to the shutdown hook.");
		}

		ThreadInfoAccumulator terminateAllEPTasks() throws IOException {

			ThreadInfoAccumulator threadInfoAccumulator = null; 
			if (subTaskContextCache == null) {
				return null;
			}

			// Code that changes the cache must lock the same map object, or this iteration can see
			// concurrent changes.
			synchronized (subTaskContextCache) {
				if (subTaskContextCache.isEmpty()) {
					localLogger.info("No active Embedded Process task found in cache.");
					return null;
				}

				final Collection<ArrayList<TaskContext>> collectionOfArrayList = subTaskContextCache.values();
				synchronized (collectionOfArrayList) {
					final Iterator<ArrayList<TaskContext>> itArrayList = collectionOfArrayList.iterator();
					while (itArrayList.hasNext()) {
						final ArrayList<TaskContext> taskCtxtList = itArrayList.next();
						final Iterator<TaskContext> itTCtxtList = taskCtxtList.iterator();
						while (itTCtxtList.hasNext()) {
							final TaskContext taskCtxt = itTCtxtList.next();
							//reset the SPD Engine job output configuration if present
							final String outputFormatClass = taskCtxt.getOutputFormatClass();
							// The SPD output flag is reset before the task is disconnected.
							if (outputFormatClass != null) {
								if (outputFormatClass.equals(SPDOutputFormat.class.getName())) {
									SPDOutputFormat.resetOutputHDMDCreated();
								}
							}
							epNative.disconnect(taskCtxt);
							epNative.destroyTaskEnv(taskCtxt);
							//read the accumulator only for the last context of the list
							if(!itTCtxtList.hasNext())
							{	
								threadInfoAccumulator = taskCtxt.getTaskAccumulator().value();				
								if (localLogger.isDebugEnabled()) {
									SparkUtils.printTaskAccumulator(threadInfoAccumulator);
									}
							}
							localLogger.info("Spark Embedded Process task disconnected and destroyed: " + taskCtxt.getIdentifier());
						}
					}
				}
				// Cleared after every task is destroyed. A second call, such as the hook after
				// terminateTasks, returns null without repeating the work.
				subTaskContextCache.clear();
				return threadInfoAccumulator;
			}
		}

		@Override
		public void run() {

			// run shutdown procedures here
			if (epNative != null) {
				localLogger.info("SAS Embedded Process shutdown hook has been called.");

				try {
					// Tasks are ended before the core environment. destroyCoreEnv still runs after
					// an IOException.
					terminateAllEPTasks();
				} catch (final IOException e) {
					localLogger.error("Exception occurred", e);
				}
				epNative.destroyCoreEnv();
			}
		}
	}
}

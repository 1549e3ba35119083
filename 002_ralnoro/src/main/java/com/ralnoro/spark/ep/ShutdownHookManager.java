/*
 * Owns one JVM shutdown hook thread that tears down native embedded-process task environments.
 * getInstance lazily builds the singleton, gets the DynamicEmbeddedProcess instance and registers
 * the hook with the Runtime; an IOException there is rethrown as a RuntimeException.
 * registerTaskCache hands the hook a shared map of task lists, and terminateTasks lets callers
 * disconnect and destroy those tasks early. At shutdown, the hook does the same and then destroys
 * the core environment. getInstance must run before the instance methods, because they use the
 * hook it creates.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ShutdownHookManager {
	private static ShutdownHookManager instance;
	private static DynamicEmbeddedProcess epNativeInterface;
	private static EPCoreShutdownHook shutDownHook;

	private ShutdownHookManager() {

	}

	static ShutdownHookManager getInstance() {
		if (instance == null) {
			synchronized (ShutdownHookManager.class) {
				if (instance == null) {
					instance = new ShutdownHookManager();
					try {
						epNativeInterface = DynamicEmbeddedProcess.getInstance();
						shutDownHook = new EPCoreShutdownHook(epNativeInterface);
						shutDownHook.setName("EPCoreShutdownHook");
						Runtime.getRuntime().addShutdownHook(shutDownHook);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		return instance;
	}

	/**
	 * The hook stores a reference to the map rather than a copy, so tasks the owner adds later are
	 * still terminated.
	 */
	void registerTaskCache(HashMap<String, ArrayList<TaskContext>> taskContextCache) {
		synchronized (ShutdownHookManager.class) {
			shutDownHook.registerTaskCache(taskContextCache);
		}
	}

	ThreadInfoAccumulator terminateTasks() throws IOException {
		ThreadInfoAccumulator accumulator;
		synchronized (ShutdownHookManager.class) {
			accumulator = shutDownHook.terminateAllEPTasks();
		}
		return accumulator;
	}

	private static class EPCoreShutdownHook extends Thread {
		private static Logger localLogger = Logger.getLogger(EPCoreShutdownHook.class);
		private DynamicEmbeddedProcess epNative;
		private HashMap<String, ArrayList<TaskContext>> subTaskContextCache;

		public EPCoreShutdownHook(DynamicEmbeddedProcess epNat) {
			epNative = epNat;
			localLogger.info("Spark Embedded Process Shutdown Hook has been instantiated.");
		}

		void registerTaskCache(HashMap<String, ArrayList<TaskContext>> taskContextCache) {
			subTaskContextCache = taskContextCache;
			localLogger.info("Spark Agent tasks have been added to the shutdown hook.");
		}

		/**
		 * Returns null if no cache was registered or the cache is empty. Otherwise the result is
		 * the accumulator value of the last task in whichever list is iterated last. For example,
		 * with lists [a, b] and [c], it comes from b or c, depending on HashMap order.
		 */
		ThreadInfoAccumulator terminateAllEPTasks() throws IOException {
			ThreadInfoAccumulator threadInfoAccumulator = null;
			if (subTaskContextCache == null) {
				return null;
			}
			// Locking the map itself keeps out other code that synchronizes on the same map while
			// it is being iterated and cleared.
			synchronized (subTaskContextCache) {
				if (subTaskContextCache.isEmpty()) {
					localLogger.info("No active Embedded Process task found cache.");
					return null;
				}
				Collection<ArrayList<TaskContext>> collectionOfArrayList = subTaskContextCache.values();
				Iterator<ArrayList<TaskContext>> itArrayList = collectionOfArrayList.iterator();
				while (itArrayList.hasNext()) {
					ArrayList<TaskContext> taskCtxtList = itArrayList.next();
					Iterator<TaskContext> itTCtxtList = taskCtxtList.iterator();
					while (itTCtxtList.hasNext()) {
						TaskContext taskCtxt = itTCtxtList.next();
						epNative.disconnect(taskCtxt);
						epNative.destroyTaskEnv(taskCtxt);
						if (!itTCtxtList.hasNext()) {
							threadInfoAccumulator = taskCtxt.getTaskAccumulator().value();
							if (localLogger.isDebugEnabled()) {
								SparkUtils.printTaskAccumulator(threadInfoAccumulator);
							}
						}
						localLogger.info("Spark Embedded Process task disconnected and destroyed: "
								+ taskCtxt.getIdentifier());
					}
				}
				// Clearing the cache means a second call, such as the shutdown hook running after
				// terminateTasks, finds it empty and returns null.
				subTaskContextCache.clear();
				return threadInfoAccumulator;
			}
		}

		@Override
		public void run() {
			// An IOException from task termination is logged rather than thrown, so the core
			// environment is still destroyed.
			if (epNative != null) {
				try {
					terminateAllEPTasks();
				} catch (IOException e) {
					localLogger.error("Exception occurred", e);
				}
				epNative.destroyCoreEnv();
				localLogger.info("SAS Embedded Process Core Environment has been destroyed.");
			}
		}
	}
}

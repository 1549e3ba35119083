/*
 * Entry point for a generated Spark driver. main takes Scala code either inline in the arguments
 * or from a file, wraps it into a driver class through SparkUtils, and compiles it with an
 * embedded Scala interpreter. It then loads that class, builds it with the remaining arguments,
 * and calls drive and then stop. Compiled classes go to an in-memory directory and load through
 * the interpreter's class loader, which createScalaInterpreter installs as the thread's context
 * class loader; compileAndRun relies on this to find the class by name. A failed compile logs the
 * interpreter's messages and runs nothing.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.drivers.ScalaSourceFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.io.BufferedSource;
import scala.io.Codec;
import scala.io.Source;
import scala.reflect.internal.util.SourceFile;
import scala.reflect.io.VirtualDirectory;
import scala.tools.nsc.Settings;
import scala.tools.nsc.interpreter.IMain;

public class MainDriver {
	private static final Logger logger = Logger.getLogger(MainDriver.class);
	
	static {
		logger.info("SAS Embedded Process implementation version: " + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
	}

	public static IMain createScalaInterpreter(PrintWriter interpreterWriter) {
	    final Settings compilerSettings = new Settings();
	    // Uses the JVM's own class path, so the generated code can see every class this process
	    // already has.
	    compilerSettings.usejavacp().v_$eq(true);
		compilerSettings.deprecation().v_$eq(true);
		compilerSettings.unchecked().v_$eq(true);

		// for repl lines
        compilerSettings.Yreplclassbased().v_$eq(true);		
        // best performance
        compilerSettings.optimise().v_$eq(true);
        // allow long scala file name
        compilerSettings.maxClassfileName().v_$eq(1024);
        // Extra compiler tracing and class path logging happen only when debug logging is on.
        if (logger.isDebugEnabled()) {
            compilerSettings.Ylogcp().v_$eq(true);
            compilerSettings.printtypes().v_$eq(true);
            compilerSettings.showPhases().v_$eq(true);
    		logger.info("Compiler Setting class path : " + compilerSettings.defaultClasspath());
    		logger.info("Class path value            : " + compilerSettings.classpath().value());
    		logger.info("Class path isSetByUser      : " + compilerSettings.classpath().isSetByUser());
        }
        // Output goes to a virtual directory held in memory, so compiled classes are never written
        // to disk.
        VirtualDirectory vDirectory = new VirtualDirectory("InMemory", null);
        compilerSettings.outputDirs().setSingleOutput(vDirectory);
		IMain interpreter = new IMain(compilerSettings, interpreterWriter);
		if (logger.isDebugEnabled()) {
			logger.info("Interpreter class loader : " + interpreter.classLoader());
			logger.info("Interpreter class loader : " + interpreter.getClass().getClassLoader());
		}
		// Installing the interpreter's loader here is what lets compileAndRun load the generated
		// class by name later.
		Thread.currentThread().setContextClassLoader(interpreter.classLoader());
		// Initialises synchronously so the interpreter is ready before this method returns.
		interpreter.initializeSynchronous();
		logger.info("Scala compiler and interpreter initialized.");
		return interpreter;
	}

	/**
	 * Reads the file as UTF-8, ending each line with "\n", so a last line without a newline gains
	 * one. The bytes are then produced with the platform default charset.
	 */
	private byte[] loadStubScalaCodeFile(String baseFileName) throws IOException {
		StringBuilder buffer = new StringBuilder();
		try (BufferedSource stubSource = Source.fromFile(baseFileName, Codec.UTF8())) {
			try (BufferedReader stubReader = stubSource.bufferedReader()) {
				String stubLine;
				while ((stubLine = stubReader.readLine()) != null) {
					buffer.append(stubLine).append("\n");
				}
			}		
		}
		return buffer.toString().getBytes();
	}

	@SuppressWarnings("unchecked")
	private Class<? extends AbstractDriver> compileAndRun(byte[] userCode, boolean isFromFile) 
			throws NoSuchAlgorithmException, ClassNotFoundException, IOException {
		// Interpreter messages are collected in memory so they can be logged when compilation
		// fails.
		final ByteArrayOutputStream interpreterOutput = new ByteArrayOutputStream();
		final PrintWriter interpreterWriter = new PrintWriter(interpreterOutput); 
		IMain interpreter = createScalaInterpreter(interpreterWriter);
		try {
			boolean isCompiled = false;
			long start = System.currentTimeMillis();
			// The class name derived here is also the one loaded after compiling, so the two must
			// match.
			String className = SparkUtils.generateClassNameFromCode(userCode);
			// When isFromFile is true, the wrapped code is written to a file and compiled as a
			// source file; otherwise it is compiled from a string.
			if (isFromFile) {
			    File driverCode = SparkUtils.generateDriverApplicationCodeIntoFile(userCode, className);
			    SourceFile scalaSourceFile = new ScalaSourceFile(driverCode); 
			    List<SourceFile> sourceList = Collections.singletonList(scalaSourceFile);
			    Seq<SourceFile> sourceSeq = JavaConversions.asScalaIterator(sourceList.iterator()).toSeq();
			    isCompiled = interpreter.compileSources(sourceSeq);
			} else {
				String driverCode = SparkUtils.generateDriverApplicationCode(userCode, className);
				isCompiled = interpreter.compileString(driverCode);
			}
			long compileTime = System.currentTimeMillis() - start;
			if (isCompiled) {
				logger.info("Compilation of generated driver was successfull. From file is " + isFromFile + ". Compile time: " + compileTime + " ms.");
			    Class<? extends AbstractDriver> clazz = (Class<? extends AbstractDriver>) Thread.currentThread().getContextClassLoader().loadClass(className);
			    return clazz;
			} else {
				// Flushing moves buffered interpreter text into the byte stream before it is
				// logged.
				interpreterWriter.flush();
				logger.error("Generated driver compilation error:\n" + interpreterOutput.toString());
			}
		} finally {
			interpreterOutput.close();
			interpreterWriter.close();
		}
		// Null means compilation failed, and kickOff then runs nothing.
		return null;
	}

	private void kickOff(String[] args) throws Exception {
		// arguments:
		// 0. ##inline## marker, otherwise ignored
		// 1. inline code block
		// 2. code file name, used when not inline
		// 3.. arguments passed to the generated driver
		Class<? extends AbstractDriver> genDriverClass;
		// A first argument starting with "##inline##" selects args[1] as the code; otherwise
		// args[2] names the code file. At least three arguments are needed, or the array size
		// below would be negative.
		if (args[0] != null && args[0].startsWith("##inline##")) {
			genDriverClass = compileAndRun(args[1].getBytes(), false);
		} else {
			byte[] userCode = loadStubScalaCodeFile(args[2]);
			genDriverClass = compileAndRun(userCode, false);
		}
		if (genDriverClass != null) {
			// Arguments from index 3 on go to the driver; for example, 5 arguments give it args[3]
			// and args[4].
			String[] userArgs = new String[args.length - 3];
			for (int i=3; i<args.length; i++) {
				userArgs[i-3] = args[i];
			}
			// The generated class needs a public constructor taking String[]. The array is wrapped
			// in another array so newInstance passes it as one argument instead of spreading it as
			// varargs.
			Constructor<? extends AbstractDriver> constructor = genDriverClass.getConstructor(String[].class);
			AbstractDriver userApp = constructor.newInstance((Object[]) new String[][]{userArgs});
		    logger.info("Running generated driver application.");
			long start = System.currentTimeMillis();
			// stop runs only after drive returns normally; an exception from drive skips stop and
			// leaves main.
			userApp.drive();
			userApp.stop();
			long executionTime = System.currentTimeMillis() - start;
			logger.info("Generated driver application is finished. Execution time: " + executionTime + " ms.");
		}
	}


	public static void main(String[] args) throws Exception {
		MainDriver compiler = new MainDriver();
		compiler.kickOff(args);
	}
	
	

}

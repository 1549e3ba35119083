/*
 * Reads a Scala source file named by the third command-line argument, turns it into generated
 * driver code through SparkUtils, compiles that code in memory with the Scala interpreter and runs
 * the resulting class. main calls kickOff, which reads the file with loadStubScalaCodeFile, then
 * calls initializeCompiler and compile in that order, because compile hands the shared
 * compilerSettings to a new interpreter. A class that compiles is built by reflection with the
 * leftover arguments, and its drive and then its stop method are called. When compilation fails,
 * compile logs the interpreter output, returns null, and nothing is run.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.drivers.AbstractDriver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import scala.io.BufferedSource;
import scala.io.Codec;
import scala.io.Source;
import scala.reflect.io.VirtualDirectory;
import scala.tools.nsc.Settings;
import scala.tools.nsc.interpreter.IMain;
import scala.tools.nsc.settings.MutableSettings;

public class MainDriver {
    private static Logger logger = Logger.getLogger(MainDriver.class);

    /**
     * Filled in by initializeCompiler and read by compile for every interpreter it creates, so it
     * is null until initializeCompiler has run.
     */
    private Settings compilerSettings;

    /**
     * Reads the file as UTF-8 and appends "\n" after every line, including the last, so lines "a"
     * and "b" give "a\nb\n". The text is then encoded with the platform default charset by
     * getBytes().
     */
    private byte[] loadStubScalaCodeFile(String baseFileName) throws IOException {
        StringBuffer buffer = new StringBuffer();
        BufferedSource source =  Source.fromFile(baseFileName, Codec.UTF8());
        BufferedReader reader = source.bufferedReader();
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            // Runs whether reading succeeds or fails, closing the reader before the underlying
            // source.
            reader.close();
            source.close();
        }
        return buffer.toString().getBytes();
    }

    /**
     * Compilation diagnostics go to an in-memory buffer rather than the console, and that buffer
     * is logged only when compileString reports failure.
     */
    private Class<? extends AbstractDriver> compile(byte[] userCode) throws NoSuchAlgorithmException, ClassNotFoundException, IOException {
        String className = SparkUtils.generateClassNameFromCode(userCode);
        String driverCode = SparkUtils.generateDriverApplicationCode(userCode, className);
        ByteArrayOutputStream interpreterOutput = new ByteArrayOutputStream();
        PrintWriter interpreterWriter = new PrintWriter(interpreterOutput);

        IMain interpreter = new IMain(compilerSettings, interpreterWriter);
        // After this call the thread's context class loader can see classes the interpreter
        // compiles, which the loadClass lookup on success relies on.
        interpreter.setContextClassLoader();

        // Dumps three loaders in turn (this class's, the thread context loader and the
        // interpreter's) to show which loader can see which classes.
        if (logger.isDebugEnabled()) {
            logger.info("---------------------------------------------------------------------------------");
            logger.info("THIS CLASS LOADER DUMP");
            logger.info("---------------------------------------------------------------------------------");
            SparkUtils.dumpClassLoader(this.getClass().getClassLoader(), 0, false);
            logger.debug("Classes in this Class Loader");
            SparkUtils.dumpClasses(this.getClass().getClassLoader());
            logger.info("---------------------------------------------------------------------------------");
            logger.info("CURRENT THREAD CONTEXT CLASS LOADER DUMP");
            logger.info("---------------------------------------------------------------------------------");
            SparkUtils.dumpClassLoader(Thread.currentThread().getContextClassLoader(), 0, false);
            logger.info("Classes in Context Class Loader");
            SparkUtils.dumpClasses(Thread.currentThread().getContextClassLoader());
            logger.info("---------------------------------------------------------------------------------");
            logger.info("INTERPRETER CLASS LOADER DUMP");
            logger.info("---------------------------------------------------------------------------------");
            SparkUtils.dumpClassLoader(interpreter.getClass().getClassLoader(), 0, false);
            logger.info("Classes in Interpreter Class Loader");
            SparkUtils.dumpClasses(interpreter.getClass().getClassLoader());
        }
        try {
            long start = System.currentTimeMillis();
            boolean isCompiled = interpreter.compileString(driverCode);
            long compileTime = System.currentTimeMillis() - start;
            if (isCompiled) {
                logger.info("Compilation of generated driver was successfull. Compile time: " + compileTime + " ms.");
                // Load the freshly compiled driver class through the context class loader set by the interpreter.
                Class<? extends AbstractDriver> clazz = (Class<? extends AbstractDriver>) Thread.currentThread().getContextClassLoader().loadClass(className);;
                return clazz;
            } else {
                // PrintWriter buffers its text, so it is flushed before the byte buffer is read;
                // otherwise the logged error could be missing output.
                interpreterWriter.flush();
                logger.error("Generated driver compilation error:\n" + interpreterOutput.toString());
            }
        } finally {
            interpreterOutput.close();
            interpreterWriter.close();
        }
        // Reached only when compileString returned false, and kickOff treats the null as "do not
        // run".
        return null;
    }


    /**
     * usejavacp lets the compiler resolve classes on the running JVM's classpath, such as
     * AbstractDriver. Under debug logging fatalWarnings also applies, so code that compiles with
     * warnings in normal mode fails in debug mode. Output goes to an in-memory VirtualDirectory,
     * so no class files are written to disk.
     */
    private void initializeCompiler() {
        compilerSettings = new Settings();
        ((MutableSettings.BooleanSetting) compilerSettings.usejavacp()).v_$eq(true);
        ((MutableSettings.BooleanSetting) compilerSettings.deprecation()).v_$eq(true);
        ((MutableSettings.BooleanSetting) compilerSettings.unchecked()).v_$eq(true);
        compilerSettings.optimise().v_$eq(true);
        if (logger.isDebugEnabled()) {
            compilerSettings.Ylogcp().v_$eq(true);
            compilerSettings.printtypes().v_$eq(true);
            compilerSettings.showPhases().v_$eq(true);
            compilerSettings.fatalWarnings().v_$eq(true);
            logger.info("Compiler default classpath: " + compilerSettings.defaultClasspath());
            logger.info("CP value: " + compilerSettings.classpath().value());
            logger.info("CP isSetByUser: " + compilerSettings.classpath().isSetByUser());
        }
        VirtualDirectory vDirectory = new VirtualDirectory("InMemory", null);
        compilerSettings.outputDirs().setSingleOutput(vDirectory);
    }

    private void kickOff(String[] args) throws Exception {
        // args[0] and args[1] are not read here, and fewer than three arguments throws
        // ArrayIndexOutOfBoundsException.
        String stubScalaCodeBaseFileName = args[2];
        byte[] userCode = loadStubScalaCodeFile(stubScalaCodeBaseFileName);
        initializeCompiler();
        Class<? extends AbstractDriver> genDriverClass = compile(userCode);
        if (genDriverClass != null) {
            // Passes every argument after the third to the driver, so five arguments give a
            // two-element array holding args[3] and args[4].
            String[] userArgs = new String [args.length - 3];
            for (int i = 3; i < args.length; i++) {
                userArgs[i - 3] = args[i];
            }

            // The generated class needs a public constructor that takes a String array. The array
            // is wrapped in an Object array so newInstance receives it as one argument rather than
            // spreading it.
            Constructor<? extends AbstractDriver> constructor = genDriverClass.getConstructor(new Class [] { userArgs.getClass() });
            AbstractDriver userApp = constructor.newInstance(new Object [] { userArgs });
            logger.info("Running generated driver application.");
            long start = System.currentTimeMillis();
            userApp.drive();
            userApp.stop();
            // The measured time covers both drive and stop.
            long executionTime = System.currentTimeMillis() - start;
            logger.info("Generated driver application is finished. Execution time: " + executionTime + " ms.");
        }
    }
    public static void main(String [] args) throws Exception {
        MainDriver compiler = new MainDriver();
        compiler.kickOff(args);
    }
}

/*
 * Compiles a snippet of Scala statements at run time into an in-memory class and runs it through a
 * Java interface. The constructor fixes the compiler settings once. compile hashes the snippet
 * into a class name, splices the snippet into a case class implementing UserApp, compiles it with
 * a fresh interpreter and loads the result, memoised by class name. main follows that whole path,
 * then casts the loaded class to UserApp and calls doIt. The two static dump methods only log
 * class-loader contents and share no state with the rest.
 */
package com.ralnoro.spark.ep.examples;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import scala.reflect.io.VirtualDirectory;
import scala.tools.nsc.Settings;
import scala.tools.nsc.interpreter.IMain;

public class Compiler
{   
    private static final Logger logger = Logger.getLogger(Compiler.class);

    private Settings compilerSettings;
    /**
     * Maps a class name to its loaded class and is locked on the map itself. The name comes from
     * the snippet's hash, so the same snippet always maps to the same entry.
     */
    private Map<String, Class<?>> _CACHED_CLASSES;

    
    public Compiler() 
    {
    	this.initialize();
    }

    private void initialize() 
    {
    	this._CACHED_CLASSES = new HashMap<String, Class<?>>();

        // usejavacp lets the compiler see the JVM class path, so the generated source can import
        // UserApp; deprecation and unchecked turn on those warnings.
        this.compilerSettings = new Settings();
        this.compilerSettings.usejavacp().v_$eq(true);
        this.compilerSettings.deprecation().v_$eq(true);
        this.compilerSettings.unchecked().v_$eq(true);

        // Class files go to this parentless in-memory directory instead of disk, and every
        // interpreter built from these settings writes there.
        VirtualDirectory vDirectory = new VirtualDirectory("InMemory", null);
        this.compilerSettings.outputDirs().setSingleOutput(vDirectory);

        Compiler.logger.info("Compiler has been initialized.");
    }

    /*
     * Wraps the user code in a UserApp case class named after the code's hash,
     * compiles it and returns the loaded class, or null if compilation failed.
     */
    private Class<?> compile(String code) throws NoSuchAlgorithmException, ClassNotFoundException 
    {
        String className = this.generateClassNameForCode(code);

        // A new interpreter is built on every call; its class loader, set as the thread's
        // context loader as MainDriver does, can see the classes it compiles.
        IMain interpreter = new IMain(this.compilerSettings);
        Thread.currentThread().setContextClassLoader(interpreter.classLoader());

        // The snippet is pasted verbatim as statements of doIt's body, followed by the literal 34,
        // so doIt returns 34 whatever the snippet computes. The snippet must be well-formed Scala
        // by itself, or the whole source fails to compile.
        String scalaCode = 
            "import com.ralnoro.spark.ep.examples.Compiler.UserApp\n" +
            "case class " + className + "() extends UserApp\n" +
            "{\n" +
            "    def doIt: Int =\n" +
            "    {\n" +
            "       " + code + "\n" +
            "      34\n" +
            "    }\n" +
            "}\n"
            ;

        if (interpreter.compileString(scalaCode) == true) {
            Compiler.logger.info("Compilation of source successfull.");
            // The context loader is the interpreter loader set above, so the lookup can find the
            // new class; a name already cached returns the earlier Class object instead.
            return getCachedClass(Thread.currentThread().getContextClassLoader(), className);
        }
        else {
            Compiler.logger.info("ERROR compiling source code.");
            return null;
        }
    }

    private String generateClassNameForCode(String code) throws NoSuchAlgorithmException
    {
        // SHA-256 over the snippet's bytes in the platform default charset gives 32 bytes.
        // BigInteger(1, ...) reads them as unsigned and toString(16) writes them as hex with no
        // leading zeros, so the name is "SHA" plus at most 64 hex digits and starts with a letter.
        MessageDigest     messageDigest = MessageDigest.getInstance("SHA-256");
        byte[]            digest        = messageDigest.digest(code.getBytes());
        String            className     = "SHA" + new BigInteger(1, digest).toString(16);

        return className;
    }

    private Class<?> getCachedClass(ClassLoader loader, String className) throws ClassNotFoundException
    {
        Class<?> clazz = null;

        // Holding the lock across loadClass makes lookup and insert one step, so two threads
        // loading the same name store a single Class.
        synchronized(this._CACHED_CLASSES) 
        {
            clazz = this._CACHED_CLASSES.get(className);

            if (clazz == null) {
                clazz = loader.loadClass(className);

                this._CACHED_CLASSES.put(className, clazz);
                Compiler.logger.info("Clas was found. Cache it now.");
            }
            else {
                Compiler.logger.info("Class has been retrieved from the cache.");
            }
        }

        return clazz;
    }

    public static void dumpClasses(ClassLoader loader)
    {
        Field     classField = null;

        Compiler.logger.info("Classes in class loader: " + loader.hashCode());

        try {
            // Reads ClassLoader's private "classes" field by reflection; any failure, such as a
            // missing field or refused access, reaches the catch below and is only logged.
            classField = ClassLoader.class.getDeclaredField("classes");
            classField.setAccessible(true);

            Vector<Class<?>> classes = (Vector<Class<?>>) classField.get(loader);

            for (Class<?> cls : classes) {
                URL    location = cls.getResource('/'+cls.getName().replace('.', '/')+".class");

                Compiler.logger.info("    "+location);
            }
        }
        catch (Exception ex) {
            Compiler.logger.error("Exception occurred", ex);
        }
    }

    public static void dumpClassLoader(ClassLoader loader) 
    {
        if (loader == null) {
            loader = Compiler.class.getClassLoader();
        }
        Compiler.logger.info("==========================================================================================");
        Compiler.logger.info("Classloader " + loader + " JAR files:");
        Compiler.logger.info("==========================================================================================");

        if (loader instanceof URLClassLoader) {
            URLClassLoader     ucl  = (URLClassLoader) loader;
            URL[]              urls = ucl.getURLs();
            
            for (int i = 0; i < urls.length; i++) {
                Compiler.logger.info("    "+urls[i].getFile());
            }
        }
        else {
            Compiler.logger.info("Failed to dump Java CLASSPATH. ClassLoader is not an instance of URLClassLoader.");
        }
        // Recurses while a parent exists, so the whole delegation chain is logged from this loader
        // up to the root.
        if (loader.getParent() != null) {
            Compiler.dumpClassLoader(loader.getParent());
        }
    }

    public static void main(String [] args)
    {
        String sourceCode = 
            "println(List(1, 2, 3, 4).mkString(\" + \"))"
            ;

        Compiler compiler = new Compiler();

        try {
            Class<?> cls = compiler.compile(sourceCode);

            if (cls != null) {
                // The generated case class has a public no-argument constructor and extends this
                // UserApp, so the result logged is 34.
                UserApp userApp = (UserApp) cls.getConstructor().newInstance();
                int result = userApp.doIt();

                Compiler.logger.info("Result = " + result + ". This is the end!!");
            }
        }
        catch (Exception ex) {
            Compiler.logger.error("Exception occurred", ex);
        }
    }

    public static interface UserApp
    {
        public int doIt();
    }
}
// End of file

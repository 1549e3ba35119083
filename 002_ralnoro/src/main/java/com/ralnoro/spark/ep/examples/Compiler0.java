/*
 * Compiles Scala at run time into memory by two paths that share the settings, a hash-derived
 * class name and a class cache. compile builds a fresh interpreter, compiles a fixed UserApp case
 * class named after the snippet's hash, and loads it through the thread context loader, which it
 * sets to that interpreter's loader. _compile instead writes a temporary .scala file, runs a new
 * Global over it, and looks the class up through the classLoader field. main exercises compile
 * only; the dump methods log class-loader contents and stand apart.
 */
package com.ralnoro.spark.ep.examples;

import com.ralnoro.access.hadoop.ep.utils.AdminUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import scala.collection.JavaConversions;
import scala.reflect.internal.util.BatchSourceFile;
import scala.reflect.io.AbstractFile;
import scala.reflect.io.VirtualDirectory;
import scala.tools.nsc.Global;
import scala.tools.nsc.Settings;
import scala.tools.nsc.interpreter.IMain;

public class Compiler0
{   
    private static final Logger logger = Logger.getLogger(Compiler0.class);

    private Settings compilerSettings;
    /**
     * Compiler instance that _compile replaces on each call, along with the run below.
     */
    private Global mainGlobal;
    private Global.Run mainGlobalRun;
    /**
     * Loader that _compile passes to the cache lookup.
     */
    private ClassLoader classLoader;

    /**
     * Maps a class name to its loaded class and is locked on the map itself during lookup and
     * insert.
     */
    private Map<String, Class<?>> _CACHED_CLASSES;

    public Compiler0() 
    {
        this.initialize();
    }

    private void initialize() 
    {
        this._CACHED_CLASSES = new HashMap<String, Class<?>>();

        VirtualDirectory vDirectory = new VirtualDirectory("InMemory", null);

        // The interpreter path and the Global path both use these settings: the Java class path is
        // visible, deprecation and unchecked warnings are on, and output goes to the in-memory
        // directory.
        this.compilerSettings = new Settings();
        this.compilerSettings.usejavacp().v_$eq(true);
        this.compilerSettings.deprecation().v_$eq(true);
        this.compilerSettings.unchecked().v_$eq(true);
        this.compilerSettings.outputDirs().setSingleOutput(vDirectory);

        Compiler0.logger.info("Compiler has been initialized.");
    }

    public static void dumpClasses(ClassLoader loader)
    {
        Field     classField = null;

        Compiler0.logger.info("Classes in class loader: " + loader.hashCode());

        try {
            classField = ClassLoader.class.getDeclaredField("classes");
            classField.setAccessible(true);

            // Reflective read of ClassLoader's private "classes" field; any failure is logged
            // rather than thrown.
            Vector<Class<?>> classes = (Vector<Class<?>>) classField.get(loader);

            for (Class<?> cls : classes) {
                URL    location = cls.getResource('/'+cls.getName().replace('.', '/')+".class");

                Compiler0.logger.info(location);
            }
        }
        catch (Exception ex) {
            Compiler0.logger.error("Exception occurred", ex);
        }
        Compiler0.logger.info("==========================================================================================");
    }

    public static void dumpClassLoader(ClassLoader loader) 
    {
        if (loader == null) {
            // A null loader falls back to the loader of AdminUtil.
            loader = AdminUtil.class.getClassLoader();
        }
        Compiler0.logger.info("==========================================================================================");
        Compiler0.logger.info("Classloader " + loader + " JAR files:");
        Compiler0.logger.info("==========================================================================================");

        if (loader instanceof URLClassLoader) {
            URLClassLoader     ucl  = (URLClassLoader) loader;
            URL[]              urls = ucl.getURLs();
            
            for (int i = 0; i < urls.length; i++) {
                Compiler0.logger.info("    "+urls[i].getFile());
            }
        }
        else {
            Compiler0.logger.info("Failed to dump Java CLASSPATH. ClassLoader is not an instance of URLClassLoader.");
        }
        if (loader.getParent() != null) {
            Compiler0.dumpClassLoader(loader.getParent());
        }
    }

    private File createTemporarySourceFile(String className, String code) throws IOException
    {
        // createTempFile picks a unique name in the default temp directory, starting with "code-"
        // and ending with ".scala".
        File sourceFile = File.createTempFile("code-", ".scala");

        String scalaCode = 
            "class " + className + " extends (() => Any)\n" +
            "{\n" +
            "  def apply() = \n" +
            "  {\n" +
            code + "\n" +
            "  }\n" +
            "}\n"
            ;
        String scalaUserApp = 
            "import com.ralnoro.spark.ep.examples.Compiler0.UserApp\n" +
            "case class " + className + "() extends UserApp{" +
            "    def doIt: Int = 34}";

        // The file holds only the UserApp case class, whose doIt returns 34, so its content
        // depends on the snippet only through the class name.
        PrintWriter out = new PrintWriter(sourceFile);
        out.println(scalaUserApp);
        out.close();

        return sourceFile;
    }

    private Class<?> compile(String code) throws NoSuchAlgorithmException, ClassNotFoundException
    {
        String className = this.classNameForCode(code);

        this.wrapCodeInClass(className, code);

        IMain interpreter = new IMain(this.compilerSettings);
        // The lookup at the end reads the context loader back, so it must be set to this
        // interpreter's loader before that call.
        Thread.currentThread().setContextClassLoader(interpreter.classLoader());

        String scalaCode = 
            "import com.ralnoro.spark.ep.examples.Compiler0.UserApp\n" +
            "case class " + className + "() extends UserApp\n" +
            "{\n" +
            "    def doIt: Int = 34\n" +
            "}\n"
            ;

        // The compiled source does not contain the snippet, so doIt returns 34 for any input.
        Boolean ret = interpreter.compileString(scalaCode);

        // The outcome is only logged and the lookup runs either way. getCachedClass never returns
        // null: loadClass throws ClassNotFoundException when the name is neither cached nor
        // loadable. So compile either returns a class or throws.
        if (ret == true) {
            Compiler0.logger.info("Compilation of source successfull.");
        }
        else {
            Compiler0.logger.info("ERROR compiling source code.");
        }

        return this.getCachedClass(Thread.currentThread().getContextClassLoader(), className);
    }

    private Class<?> _compile(String code) throws NoSuchAlgorithmException, ClassNotFoundException, IOException
    {
        String className = this.classNameForCode(code);

        File tempSourceFile = this.createTemporarySourceFile(className, code);

        String wrappedCode = this.wrapCodeInClass(className, code);
        Compiler0.logger.info(wrappedCode);

        AbstractFile sourceFile = AbstractFile.getFile(tempSourceFile.toString());
        Compiler0.logger.info(sourceFile.toString());

        BatchSourceFile source = new BatchSourceFile(sourceFile);

        // compileSources takes a Scala immutable List, so the one-element Java list is converted
        // through JavaConversions.
        List   sources       = Collections.singletonList(source);
        scala.collection.immutable.List sourcesList = 
            JavaConversions.collectionAsScalaIterable(sources).toSeq().toList();

        // Compilation starts here
        this.mainGlobal = new Global(this.compilerSettings);
        this.mainGlobalRun = this.mainGlobal.currentRun();

        this.mainGlobalRun.compileSources(sourcesList);

        return this.getCachedClass(this.classLoader, className);
    }

    private String classNameForCode(String code) throws NoSuchAlgorithmException
    {
        MessageDigest     messageDigest = MessageDigest.getInstance("SHA-256");
        byte[]            digest        = messageDigest.digest(code.getBytes());
        // Lowercase "sha" prefix plus the unsigned SHA-256 of the snippet in hex, without leading
        // zeros. Identical snippets give identical names and so share one cache entry.
        String            className     = "sha" + new BigInteger(1, digest).toString(16);

        return className;
    }

    private String wrapCodeInClass(String className, String code)
    {
        Compiler0.logger.info("Class name = " + className);
    
        // Makes the snippet the body of apply in a class extending Scala's () => Any, so apply
        // yields the snippet's last expression. compile calls this only for its class-name log
        // line, and _compile logs the returned string.
        String scalaCode = 
            "class " + className + " extends (() => Any)\n" +
            "{\n" +
            "  def apply() = \n" +
            "  {\n" +
            code + "\n" +
            "  }\n" +
            "}\n"
            ;

        return scalaCode;
    }

    private Class<?> getCachedClass(ClassLoader loader, String className) throws ClassNotFoundException
    {
        Class<?> clazz = null;

        // The lock covers lookup, load and insert, so one name yields one cached Class.
        synchronized(this._CACHED_CLASSES) 
        {
            clazz = this._CACHED_CLASSES.get(className);

            if (clazz == null) {
                clazz = loader.loadClass(className);

                this._CACHED_CLASSES.put(className, clazz);
                Compiler0.logger.info("Clas was found. Cache it now.");
            }
            else {
                Compiler0.logger.info("Class has been retrieved from the cache.");
            }
        }

        return clazz;
    }

    public static void main(String [] args)
    {
        Compiler0 compiler = new Compiler0();

        try {
            Class<?> cls = compiler.compile(
                "println(List(1, 2, 3, 4).mkString(\" + \"))"
             );
            // No null check is needed because compile throws rather than returning null; the cast
            // relies on the generated class implementing this UserApp.
            UserApp userApp = (UserApp) cls.getConstructor().newInstance();
            int result = userApp.doIt();
            Compiler0.logger.info("Result = " + result + ". This is the end!!");
        }
        catch (Exception ex) {
            Compiler0.logger.error("Exception occurred", ex);
        }
    }

    public static interface UserApp
    {
        public int doIt();
    }
}
// End of file

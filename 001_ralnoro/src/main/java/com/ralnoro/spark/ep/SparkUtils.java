package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;
import com.ralnoro.spark.ep.protocol.TaskTerminationResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.Guard;
import java.security.GuardedObject;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.PropertyPermission;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.scheduler.StageInfo;
import org.apache.spark.scheduler.TaskInfo;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan;
import org.apache.spark.sql.execution.QueryExecution;

import scala.collection.JavaConverters;
import scala.collection.Seq;
import scala.collection.convert.Decorators;

public class SparkUtils
{
   private static final Logger logger = Logger.getLogger( SparkUtils.class );
   
   /**
    * The hash algorithm name is held behind a PropertyPermission guard, so getObject() runs a
    * permission check against "java.home" read access before the name is handed out.
    */
   static private final GuardedObject guardedHashFunction;
   static
   {
      Guard           guard           = new PropertyPermission( "java.home", "read" );
      guardedHashFunction             = new GuardedObject( "SHA-256", guard );
   }

   // Template source file used to generate the application source code for the Driver class.
   //
   private static final String DRIVER_SKELETON_CODE =
         "import com.ralnoro.spark.ep.drivers._\n"+
         "\n"+
         "class\n"+
         "$CLASSNAME\n"+
         "( args: Array[String] ) extends AbstractDriver( args: Array[String] )\n"+
         "{\n"+
         "\n"+
         "  override def drive(): Unit =\n"+
         "  {\n"+
         "    $APPLICATION_CODE\n"+
         "  }\n"+
         "}\n"+
         "\n";
   
   
   /**
    * This method is responsible to locate the Spark configuration 
    * file <em>spark-defaults.conf</em>. It is first searched in the
    * classpath, then in the directory given by
    * <ul>
    * <li>the SPARK_CONF_DIR environment variable</li>
    * <li>joined with OSInformation.getFileSeparator</li>
    * </ul> 
    * @return An <code>InputStream</code> after having successfully
    * opened the Spark configuration file.
    * @throws IOException Exception thrown when the Spark configuration 
    * file is not found
    */
   public static InputStream createSparkConfInputStream()
   throws IOException
   {
      // The context class loader is searched first, so a spark-defaults.conf on the classpath
      // always takes precedence over the one under SPARK_CONF_DIR.
      ClassLoader  classLoader = Thread.currentThread().getContextClassLoader();
      InputStream  stream      = classLoader.getResourceAsStream( "spark-defaults.conf" );
      if( stream == null )
      {
         // Check if environment variable SPARK_CONF_DIR is correctly set
         //
         String confDir = System.getenv( "SPARK_CONF_DIR" );
         // A missing SPARK_CONF_DIR is only logged; the path below then becomes "null" plus the
         // separator and file name, which will not normally exist, so the FileNotFoundException
         // below is what the caller sees.
         if( confDir == null )
         {
            logger.warn( "Environment variable SPARK_CONF_DIR is not set." );
         }
         File sparkConfFile = new File( confDir + OSInformation.getFileSeparator() + "spark-defaults.conf" );
         // Both checks are needed: a directory named spark-defaults.conf exists but cannot be read
         // as properties.
         if( !sparkConfFile.exists() || !sparkConfFile.isFile() )
         {
            throw new FileNotFoundException( "Spark configuration file spark-defaults.conf was not found." );
         }
         stream = new FileInputStream( sparkConfFile );
      }
      return stream;
   }


   /**
    * This method reads into <code>Properties</code> the Spark
    * configuration file, <em>spark-defaults.conf</em>. 
    * @return The properties read from the Spark configuration file.
    * @throws IOException If the Spark configuration file cannot be found or read.
    */
   public static Properties getSparkConfProperties()
   throws IOException
   {
      InputStream stream          = createSparkConfInputStream();
      Properties  sparkConfProp   = new Properties();
      // If load throws, the stream is not closed because close is not in a finally block.
      sparkConfProp.load( stream );
      stream.close();
      return sparkConfProp;
   }


   /**
    * This method will load the spark-defaults.conf file into the System 
    * properties.
    *
    * @return A refreshed <code>System</code> copy of Properties with the 
    * contents of the spark-defaults.conf file.
    * @throws IOException  Throws an {@link java.io.IOException} if any 
    * issue was encountered while loading the 
    * <em>spark-defaults.conf</em> file.
    */
   public static Properties loadSparkConfIntoSystemProperties()
   throws IOException
   {
      InputStream stream   = createSparkConfInputStream();
      // Entries are merged into the live JVM-wide System properties, overwriting any existing key
      // of the same name for every caller in this JVM.
      System.getProperties().load( stream );
      stream.close();
      return System.getProperties();
   }


   /**
    * This method will load the spark-defaults.conf into a new properties 
    * object.
    *
    * @return  The properties read from the Spark configuration file.
    * @throws IOException  Throws an {@link java.io.IOException} if any 
    * issue was encountered while loading the <em>spark-defaults.conf</em> 
    * file.
    */
   public static Properties loadSparkConfIntoProperties()
   throws IOException
   {
      InputStream  stream        = createSparkConfInputStream();
      Properties   sparkConf     = new Properties();
      sparkConf.load( stream );
      stream.close();
      return sparkConf;
   }


   /**
    * Utility function that returns the JAR file in which a class is located.
    * 
    * @param theClass   The class we try to locate its corresponding JAR file.
    * @return  Path to the JAR file or a <code>null</code> if the JAR file cannot be determine.
    */
   public static String getJARPathForClass( Class<?> theClass )
         throws IllegalStateException
   {
      // The leading '/' makes getResource resolve from the classpath root instead of relative to
      // the class's package; e.g. a.b.C becomes "/a/b/C.class".
      final String path    = '/' + theClass.getName().replace( ".", "/" ) + ".class";
      URL          curURL  = theClass.getResource( path );
      // A null resource URL here ends in a NullPointerException rather than a null return.
      String       curPath = curURL.getPath();
      // For a class loaded from a JAR the URL path looks like "file:/x/y.jar!/a/b/C.class"; any
      // other form, such as a class read from a directory, yields null.
      if( curPath.startsWith( "file:" ) )
      {
         // Cut off "file:" and "!/org/apache/..."
         curPath = curPath.substring( "file:".length(), curPath.lastIndexOf( "!" ) );
      }
      else
      {
         curPath = null;
      }
      return curPath;
   }


   /**
    * This method will dump all resources files for a class loader
    * @param cload  The class loader to dump
    */
   public static void dumpClasses( ClassLoader cload )
   {
      logger.info( "Classes in class loader: " + cload.getClass().getName() + " " + cload.hashCode() );

      try
      {
         // Locate the classes for the ClassLoader
         //
         Field classField = ClassLoader.class.getDeclaredField( "classes" );
         classField.setAccessible( true );

         // For all classes found, determine the corresponding resources
         //
         Vector<Class<?>> classes = (Vector<Class<?>>) classField.get( cload );
         // The vector is iterated without holding the loader's lock, so classes loaded
         // concurrently can raise ConcurrentModificationException, which is also only logged.
         for( Class<?> cls : classes )
         {
            final String path    = '/' + cls.getName().replace( '.', '/' ) + ".class";
            URL          curURL  = cls.getResource( path );
            logger.info( "    " + curURL );
         }
      }
      catch( Exception e )
      {
         logger.error( "Exception occurred", e );
      }
   }


   /**
    * Utility method to dump the classloader and its <strong>parent's</strong> classloaders and, if requested, its jars
    * @param loader     The ClassLoader to dump
    * @param level      This should be set to the number of parent classloaders we have to traverse before we get to the class loader being dumped.
    *                   0 = the specified class loader, 1 = the parent of the specified class loader and so on.
    * @param isDumpJars Indicate if the JAR file should be dumped as well or not.
    */
   public static void dumpClassLoader( ClassLoader loader, int level, boolean isDumpJars )
   {
      // A null loader means the current thread's context class loader.
      if( loader == null ) loader = Thread.currentThread().getContextClassLoader();

      logger.info( "==========================================================================================" );
      logger.info( "Level: " + level + ") Classloader " + loader + " JAR files:" );
      logger.info( "==========================================================================================" );

      // dump the JAR files
      //
      if( isDumpJars )
      {
         if( loader instanceof URLClassLoader )
         {
            URLClassLoader ucl  = (URLClassLoader)loader;
            URL[]          urls = ucl.getURLs();

            for( int i=0; i < urls.length; i++ )
            {
               logger.info( "    " + urls[i].getPath() );
            }
         }
         else
         {
            logger.info( "Failed to dump Java CLASSPATH. ClassLoader is not an instance of URLClassLoader." );
         }
      }

      // recursively call the dumpClassLoader method if the parent is not null
      //
      if( loader.getParent() != null )
      {
         // The level is decremented before the recursive call, so parents are logged as 0, -1, -2
         // and so on when the first call passes 0.
         logger.info( "  ==> found a parent class loader. See level " + --level );
         dumpClassLoader( loader.getParent(), level, isDumpJars );
      }
   }


   /**
    * <p>
    * This method is responsible to determine if a SAS/EP site configuration file is present.
    * </p>
    * 
    * <p>
    * The logic is the following:
    * <ol>
    * <li>look in classpath for a SAS/EP site configuration file named <em>sasep-site.xml</em></li>
    * <li>if the classpath does not contain a site configuration file, look for the file named by
    *       InputParms.SAS_EP_CONFIG_FILE, or /sas/ep/config/ep-config.xml if not specified</li>
    * <li>if the site configuration file is still not found, return <code>null</code></li>
    * </ol>
    * 
    * </p>
    * 
    * @param config  Hadoop runtime configuration (the one loaded by default).
    * @return  Return a resource file to load requested by the user. First, we look in the classpath. If 
    * we do not find it, then look if the configuration file exists in HDFS.
    * @throws IOException   Throw an exception if we find the configuration file in HDFS and we fail
    * to load it.
    */
   public static Configuration loadSASEPSiteV1( Configuration config )
   throws IOException
   {
      // This portion looks in CLASSPATH to locate sasep-site.xml
      //
      URL url = UtilityFunctions.loadConfigurationFileFromClasspath( "sasep-site.xml" );
      // A sasep-site.xml on the classpath wins; in this version the configured HDFS file is
      // consulted only when none is found there.
      if( url != null )
      {
         Configuration sasepSite = new Configuration();
         sasepSite.addResource( url );
         logger.info( "SAS/EP site configuration file has been loaded. ["+ url.toString() + "]" );
         return sasepSite; 
      }

      // This portion looks into HDFS to locate the configured file or ep-config.xml
      //
      if( config == null ) config = new Configuration();
      String configFileName = config.get( InputParms.SAS_EP_CONFIG_FILE.getConfigParm(), 
                                          "/sas/ep/config/ep-config.xml");

      Path configPath = new Path( configFileName );
      FileSystem  fs  = configPath.getFileSystem( config );
      if( fs.exists( configPath ) )
      {
         Configuration sasepSite = new Configuration();
         // The opened stream is handed to the Configuration, which parses it lazily, so it is not
         // closed here.
         InputStream   inputXML  = fs.open( configPath );
         sasepSite.addResource( inputXML );
         logger.info( "SAS/EP configuration file has been loaded from HDFS. [" + configPath.toString() + "]" );
         return sasepSite; 
      }
      else
      {
         logger.warn( "SAS/EP configuration file [" + configPath.toString() + "] was not found." );
      }
      
      // At this point, we did not find the configuration file. Return null to indicate we could not find it.
      return null;
   }


   /**
    * <p>
    * This method is responsible to determine if a SAS/EP site configuration file is present. This 
    * method will look for the following:
    * </p>
    * <ol>
    * <li>Check if user specified a SAS/EP site configuration file via <strong>InputParms.SAS_EP_CONFIG_FILE</strong>. 
    * This parameter holds the name of the file stored in HDFS; and</li>
    * <li>If not specified, the system will look within the Java CLASSPATH for a file called <strong>sasep-site.xml</strong>;</li>
    * <li>If not found within the Java CLASSPATH, the system will look within HDFS /sas/ep/config directory for 
    * <strong>ep-config.xml</strong>; and</li>
    * <li>If not found, the system will look within HDFS /sas/ep/config directory for <strong>sasep-site.xml</strong>.</li>
    * </ol>
    * 
    * <p>
    * If all above searching fail, the method will return <code>null</code>.
    * </p>
    * 
    * @return  Return the {@code Configuration} of the SAS/EP site configuration file.
    * @throws IOException   Exception thrown if we are unable to load the SAS/EP site configuration file.
    */
   public static Configuration loadSASEPSite( Configuration config )
   throws IOException
   {
      // The file name in the caller's configuration comes first, unlike in loadSASEPSiteV1, where
      // the classpath comes first.
      if( config == null ) config = new Configuration();
   
      // Check if user has requested to use a specific SAS/EP site configuration file.
      //
      String userConfigFile = config.get( InputParms.SAS_EP_CONFIG_FILE.getConfigParm() );
      if( userConfigFile != null )
      {
         Path configPath2 = new Path( userConfigFile );
         FileSystem  fs2  = configPath2.getFileSystem( config );
         // A file the user named explicitly must exist; its absence fails the call instead of
         // falling back to the other locations.
         if( !fs2.exists( configPath2 ) )
         {
            throw new IOException( "User provided SAS EP configuration file " + userConfigFile + " not found." );
         }
         Configuration sasepSite2 = new Configuration();
         InputStream   inputXML2  = fs2.open( configPath2 );
         sasepSite2.addResource( inputXML2 );
         logger.info( "SAS/EP user provided configuration file has been loaded from HDFS. [" + configPath2.toString() + "]" );
         return sasepSite2; 
      }
      
      // This portion looks in CLASSPATH to locate sasep-site.xml
      //
      URL url = UtilityFunctions.loadConfigurationFileFromClasspath( "sasep-site.xml" );
      if( url != null )
      {
         Configuration sasepSite = new Configuration();
         sasepSite.addResource( url );
         logger.info( "SAS/EP site configuration file has been loaded. ["+ url.toString() + "]" );
         return sasepSite; 
      }

      // This portion looks into HDFS to locate ep-config.xml, then sasep-site.xml
      //
      Path configPath = new Path( "/sas/ep/config/ep-config.xml" );
      FileSystem  fs  = configPath.getFileSystem( config );
      // ep-config.xml is tried before sasep-site.xml in the same HDFS directory; null is returned
      // only when both are missing.
      if( !fs.exists( configPath ) )
      {
         logger.warn( "SAS/EP configuration file [" + configPath.toString() + "] was not found." );
         configPath = new Path( "/sas/ep/config/sasep-site.xml" );
         fs = configPath.getFileSystem( config );
         if( !fs.exists( configPath ) )
         {
            logger.warn( "SAS/EP configuration file [" + configPath.toString() + "] was not found." );
            return null;
         }
      }
      Configuration sasepSite = new Configuration();
      InputStream   inputXML  = fs.open( configPath );
      sasepSite.addResource( inputXML );
      logger.info( "SAS/EP configuration file has been loaded from HDFS. [" + configPath.toString() + "]" );
      return sasepSite; 
   }


   /**
    * Generate the unique identifier of this Driver generated for this object using the hash code value.
    * @param  code  The source code of the driver program, passed by the client, encoded into a byte array.
    * @return  The class name built from the SHA-256 algorithm.
    * @throws NoSuchAlgorithmException  Throw an exception if there is an issue during the generation of the
    * SHA-256 hash code.
    */
   public static String generateClassNameFromCode( byte[] code )
   throws NoSuchAlgorithmException
   {
      // MessageDigest is not thread-safe, so a fresh instance is created on each call.
      MessageDigest messageDigest = MessageDigest.getInstance( (String)guardedHashFunction.getObject() );
      byte[]        digest        = messageDigest.digest( code );
      // The signum of 1 keeps the number non-negative, and the "SHA" prefix makes the name start
      // with a letter so it is a valid class identifier; leading zero bytes are dropped, so the
      // hex part may be shorter than 64 digits.
      return "SHA" + new BigInteger( 1, digest ).toString( 16 );
   }
   
   
   /**
    * Builds the Scala import statements prepended to generated driver code.
    * @return The import statements, one per line.
    */
   public static StringBuffer generateScalaImportStatements()
   {
      StringBuffer  sourceCode = new StringBuffer();
      sourceCode.append( "import org.apache.spark._\n" );
      sourceCode.append( "import org.apache.spark.sql._\n" );
      sourceCode.append( "import org.apache.spark.sql.functions._\n" );
      sourceCode.append( "import org.apache.spark.SparkContext\n" );
      sourceCode.append( "import org.apache.spark.SparkContext._\n" );
      sourceCode.append( "import org.apache.spark.api.java.JavaSparkContext\n" );
      sourceCode.append( "import org.apache.spark.sql.SparkSession\n" );
      sourceCode.append( "import org.apache.spark.sql.SparkSession._\n" );
      sourceCode.append( "import org.apache.spark.storage.StorageLevel\n" );
      sourceCode.append( "import com.ralnoro.spark.ep.drivers._\n" );
      sourceCode.append( "import com.ralnoro.spark.ep.functions._\n" );
      sourceCode.append( "import com.ralnoro.spark.ep._\n" );
      
      // These imports are added only when the connector is in use, so generated code compiles
      // without that library on the classpath otherwise.
      if( UtilityFunctions.useHiveWarehouseConnector() )
      {
         sourceCode.append( "import com.hortonworks.spark.sql.hive.llap.HiveWarehouseBuilder\n" );
         sourceCode.append( "import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSession\n" );
         sourceCode.append( "import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl\n" );
      }
      
      return sourceCode;
   }
   
   
   /**
    * This method will return a buffer reader for the driver skeleton resource file found in the classpath.
    * @return The bufferReader for the driver source code stub.
    * @throws IOException  Any exception during the creation of the buffer reader.
    */
   private static BufferedReader getSkeletonBufferReaderFromFile()
   throws IOException
   {
      ClassLoader  classLoader = Thread.currentThread().getContextClassLoader();
      InputStream  stream  = classLoader.getResourceAsStream( "com/ralnoro/access/hadoop/ep/client/Driver.skeleton" );
      if( stream == null )
      {
         throw new FileNotFoundException( "Skeleton driver com/ralnoro/access/hadoop/ep/client/Driver.skeleton was not found." );
      }
      // Uses the platform default charset to decode the resource.
      InputStreamReader   isr        = new InputStreamReader( stream );
      BufferedReader      reader     = new BufferedReader( isr );
      return reader;
   }


   /**
    * This method will return a buffer reader for the internal driver skeleton source code. 
    * @return A buffer reader for the source code stub.
    */
   private static BufferedReader getSkeletonBufferReaderFromString( )
   {
      // getBytes uses the platform default charset, and the template is ASCII, so the result does
      // not vary.
      ByteArrayInputStream  stream  = new ByteArrayInputStream( DRIVER_SKELETON_CODE.getBytes() );
      InputStreamReader     isr     = new InputStreamReader( stream );
      BufferedReader        reader  = new BufferedReader( isr );
      return reader;
   }


   /**
    * This method will generate the application source code for the Driver
    * class. The code is generated from the internal skeleton template.
    *
    * @param  userCode     Driver source code submitted by the user.
    * @param  className    Class name to be used in the skeleton.
    * @return Driver application code.
    * @throws IOException  Throw exception during reading of the template.
    */
   public static String generateDriverApplicationCode( byte[] userCode, String className )
   throws IOException
   {
      BufferedReader reader  = SparkUtils.getSkeletonBufferReaderFromString( );
      StringBuilder  buffer  = new StringBuilder();
      try
      {
         String line = null;
         while( (line = reader.readLine()) != null )
         {
            // Placeholders are matched only when they stand alone on a trimmed line; every other
            // line also loses its indentation.
            line = line.trim();
            // The match ignores case, so "$classname" would also be replaced.
            if( line.equalsIgnoreCase( "$CLASSNAME" ) )
            {
               line = className;
            }
            else if( line.equalsIgnoreCase( "$APPLICATION_CODE" ) )
            {
               // The user code replaces the whole placeholder line, and is decoded as UTF-8
               // regardless of the platform charset.
               line = new String( userCode, StandardCharsets.UTF_8 );
            }
            buffer.append( line ).append( "\n" );
         }
      }
      finally
      {
         reader.close();
      }
      logger.info( "Generated driver application source code:\n"+buffer.toString() );
      return buffer.toString();
   }


   /**
    * This method will generate the source code of the application to be submitted
    *
    * @param userCode     Driver source code submitted by the user.
    * @param className    Class name to be used in the skeleton.
    * @return A temporary source file containing the source code a Scala Driver.
    * @throws IOException Throw exception during reading of the template or writing of the file.
    */
   public static File generateDriverApplicationCodeIntoFile( byte[] userCode, String className )
   throws IOException
   {
      // Read the skeleton line by line and write it to the file and the buffer until end of file
      //
      BufferedReader reader  = SparkUtils.getSkeletonBufferReaderFromString( );
      StringBuilder  buffer  = new StringBuilder();

      // A random UUID keeps concurrent generations from writing to the same stub file.
      String          scalaClassFileName  = OSInformation.getJavaTempDir() +
                                            OSInformation.getFileSeparator() +
                                            "stub_" + UUID.randomUUID().toString() + ".scala";
      File            scalaClassFile      = new File( scalaClassFileName );
      // The writer uses the platform default charset, unlike the UTF-8 decoding of the user code.
      FileWriter      writer              = new FileWriter( scalaClassFile );

      try
      {
         String line = null;
         while( (line = reader.readLine()) != null )
         {
            line = line.trim();
            if( line.equalsIgnoreCase( "$CLASSNAME" ) )
            {
               line = className;
            }
            else if( line.equalsIgnoreCase( "$APPLICATION_CODE" ) )
            {
               line = new String( userCode, StandardCharsets.UTF_8 );
            }
            writer.write( line + "\n" );
            buffer.append( line ).append( "\n" );
         }
         writer.flush();
      }
      finally
      {
         reader.close();
         writer.close();
      }

      logger.info( "Generated driver application source code:\n"+buffer.toString() );
      return scalaClassFile;
   }


   /**
    * Utility method used to print the content of a Task accumulator object.
    * @param threadInfoAccumulator The {@link ThreadInfoAccumulator} whose content will be printed.
    */
   public static void printTaskAccumulator( ThreadInfoAccumulator threadInfoAccumulator )
   {
      logger.info( "Task Accumulator Summary:" );
      logger.info( "  Number of tasks  .............: " + threadInfoAccumulator.numberOfTasks );
      logger.info( "  Number of splits .............: " + threadInfoAccumulator.splitCount );
      logger.info( "  Number of data blocks ........: " + threadInfoAccumulator.blocksCount );
      logger.info( "  Input records ................: " + threadInfoAccumulator.inputRecords );
      logger.info( "  Input bytes ..................: " + threadInfoAccumulator.inputBytesCount );
      logger.info( "  Output records ...............: " + threadInfoAccumulator.outputRecords );
      logger.info( "  Output bytes .................: " + threadInfoAccumulator.outputBytesCount );
      logger.info( "  Transcode errors .............: " + threadInfoAccumulator.transcodeErrors );
      logger.info( "  Truncation errors ............: " + threadInfoAccumulator.truncationCount );
      logger.info( "  Input buffer reallocations ...: " + threadInfoAccumulator.inputBufferReallocations );
      logger.info( "  Output buffer reallocations ..: " + threadInfoAccumulator.outputBufferReallocations );
   }


   /**
    * Utility method used to print the content of a <strong>TaskTerminationResponse</strong> object.
    * @param response The response whose content will be printed.
    */
   public static void printTaskTerminationSummary( TaskTerminationResponse response )
   {
      logger.info( "Task Accumulator Summary from Executor running on "+response.getLocalHostName()+":" );
      logger.info( "  Number of tasks  .............: " + response.getNumberOfTasks() );
      logger.info( "  Number of splits .............: " + response.getSplitCount() );
      logger.info( "  Number of data blocks ........: " + response.getBlocksCount() );
      logger.info( "  Input records ................: " + response.getInputRecords() );
      logger.info( "  Input bytes ..................: " + response.getInputBytesCount() );
      logger.info( "  Output records ...............: " + response.getOutputRecords() );
      logger.info( "  Output bytes .................: " + response.getOutputBytesCount() );
      logger.info( "  Transcode errors .............: " + response.getTranscodeErrors() );
      logger.info( "  Truncation errors ............: " + response.getTruncationCount() );
      logger.info( "  Input buffer reallocations ...: " + response.getInputBufferReallocations() );
      logger.info( "  Output buffer reallocations ..: " + response.getOutputBufferReallocations() );
   }


   /**
    * Utility method used to print information about a StageInfo event
    * @param info StageInfo object containing information to log
    */
   public static void printEventStageInfo( StageInfo info )
   {
      logger.info( "Stage Info:" );
      logger.info( "  ID ...................: " + info.stageId() );
      logger.info( "  Attempt ID ...........: " + info.attemptNumber() );
      logger.info( "  Name .................: " + info.name() );
      logger.info( "  Number of tasks ......: " + info.numTasks() );
      logger.info( "  Status ...............: " + info.getStatusString() );
   }


   /**
    * Utility method used to print information about a TaskInfo event
    * @param info TaskInfo object contain information to log
    */
   public static void printEventTaskInfo( TaskInfo info )
   {
      logger.info( "Task Info:" );
      logger.info( "  ID ...................: " + info.id() );
      logger.info( "  Attempt ID ...........: " + info.attemptNumber() );
      logger.info( "  Executor ID ..........: " + info.executorId() + " on host " + info.host() );
      logger.info( "  Duration .............: " + info.duration() + " ms" );
      logger.info( "  Getting results time .: " + info.gettingResultTime() + " ms" );
      logger.info( "  Status ...............: " + info.status() );
   }


   /**
    * This method will determine the local path of the SAS/EP JAR file. On Windows, a JAR located
    * on a UNC path is copied into the Java temporary folder.
    * @return The name of the JAR containing SAS/EP code.
    * @throws IOException An exception may be thrown when determining the JAR file name.
    */
   public static String getSASEPJarFileName()
   throws IOException
   {
      String  osName        = OSInformation.getOsName().toLowerCase();

      // check if the clientside sparkep jar file is on current file system.
      // - detect if sparkep jar is located on UNC path
      //
      String  localSASEPJAR = getJARPathForClass( SparkUtils.class );
      // Only on Windows is the path rewritten; on other systems a null JAR path is returned as is.
      if( osName.startsWith( "windows" ) == true )
      {
         // The assert is active only when assertions are enabled; otherwise a null path fails on
         // the replace call below.
         assert( localSASEPJAR != null );
         localSASEPJAR  = localSASEPJAR.replace( "/", "\\" );
         // A leading double backslash marks a UNC path; that JAR is copied into a fresh UUID-named
         // temp subfolder and the local copy's path is returned.
         if( localSASEPJAR.startsWith( "\\\\" ) )
         {
            // The SAS/EP JAR is located on a UNC path; copy it into a new folder under the
            // Java temporary folder.
            String uuid         = UUID.randomUUID().toString();
            String javaTempDir  = OSInformation.getJavaTempDir();

            String javaTempSubDir   = javaTempDir + OSInformation.getFileSeparator() + "sparkepjar-" + uuid;
            String javaTempSASEJAR  = javaTempSubDir + OSInformation.getFileSeparator() + "sasep.jar";
            File   sourceJAR        = new File( localSASEPJAR );
            File   targetJAR        = new File( javaTempSASEJAR );
            UtilityFunctions.copyFileUsingStream( sourceJAR, targetJAR );
            localSASEPJAR  = javaTempSASEJAR;
         }
      }

      logger.info( "Local SAS/EP JAR file: "+localSASEPJAR );
      return localSASEPJAR;
   }


   /**
    * <p>
    * This method creates a "high probability unique" filename.
    * </p>
    * 
    * <p>
    * A '/' is appended to the directory if it does not already end with one.
    * </p>
    * 
    * @param dir    Directory where the random value is to be created/append
    * @return   A file name within the directory with a relatively unique identifier.
    */
   public static String createRandomizedFilenameInDirectory( String dir )
   {
      String tmp  = dir;
      Random        r     = new Random();
      String        tname = tmp;
      // An empty dir throws StringIndexOutOfBoundsException here.
      if( tname.charAt( tname.length() - 1 ) != '/' )
      {
         tname = tname + "/";
      }
      tname = tname + "SASEP_";
      // Two unpadded hex ints give up to 16 hex digits; e.g. 0x1a and 0xff03 give "SASEP_1aff03".
      tname = tname + Integer.toHexString( r.nextInt() );
      tname = tname + Integer.toHexString( r.nextInt() );
      return tname;      
   }


   /**
    * This method determine if Hive Warehouse Connect -- Direct Reader mode 
    * (spark.sql.extensions) is set to something other than 
    * com.qubole.spark.hiveacid.HiveAcidAutoConvertExtension. We will return a
    * <em>false</em>. Otherwise, we will return <em>true</em>.
    * @return true when com.qubole.spark.hiveacid.HiveAcidAutoConvertExtension is set in 
    * spark.sql.extensions property. 
    */
   public static boolean isHiveWarehouseConnectorDirectReaderMode()
   {  
      try
      {
         // Reading the settings also loads them into System properties as a side effect.
         Properties sparkConf = SparkUtils.loadSparkConfIntoSystemProperties();
         String extension = sparkConf.getProperty( "spark.sql.extensions" );
         return isHiveWarehouseConnectorDirectReaderMode( extension );
      }
      catch( IOException io )
      {
         logger.error( io.getMessage(), io );
         return false;
      }
   }
   
   
   /**
    * This method determine if Hive Warehouse Connect -- Direct Reader mode 
    * (spark.sql.extensions) is set to something other than 
    * com.qubole.spark.hiveacid.HiveAcidAutoConvertExtension. We will return 
    * a <em>false</em>. Otherwise, we will return <em>true</em>.
    * @param extensions The value of the spark.sql.extensions parameter that
    * is specified in the spark-defaults.conf file.
    * @return true when com.qubole.spark.hiveacid.HiveAcidAutoConvertExtension
    * is set in spark.sql.extensions property. 
    */
   public static boolean isHiveWarehouseConnectorDirectReaderMode( String extensions )
   {   
      if( ( extensions == null ) || extensions.isEmpty() )
      {
         return false;
      }
      // Only an exact match counts; a comma-separated list containing this extension together with
      // others returns false.
      if( extensions.equals( "com.qubole.spark.hiveacid.HiveAcidAutoConvertExtension" ) )
      { 
         logger.info( "Hive Warehouse Connector - Spark direct reader mode has been detected." );
         return true;
      }
      return false;
   }
   
   
   /**
    * This method will log the logical, analyzed and optimized Spark plans of a dataset.
    * 
    * @param sqlString   SQL associated with the Dataset being passed.
    * @param dataset     The dataset associated with the query being explained.
    */
   public static void explain( String sqlString, Dataset<?> dataset )
   {
      StringBuilder buffer = new StringBuilder();
      buffer.append( "QUERY: " ).append( sqlString );
      LogicalPlan plan = dataset.logicalPlan();
      buffer.append( "\nDATASET LOGICAL PLAN Name Node: " ).append( plan.nodeName() );
      buffer.append( "\nDATASET LOGICAL PLAN:\n" ).append( plan.numberedTreeString() );
      
      QueryExecution queryExec = dataset.queryExecution();
      LogicalPlan queryLogicalPlan = queryExec.logical();
      buffer.append( "\n\nQUERY EXEC LOGICAL PLAN Name Node: " ).append( queryLogicalPlan.nodeName() );
      buffer.append( "\nQUERY EXEC LOGICAL PLAN:\n" ).append( queryLogicalPlan.numberedTreeString() );
 
      buffer.append( "\n\nQUERY EXEC PLAN Analyzed:\n" ).append(  queryExec.analyzed().numberedTreeString()  );
      // Only the direct children of the optimized plan are listed one by one; the full tree of
      // each child follows.
      Seq<LogicalPlan> optimizedPlans = queryExec.optimizedPlan().children();
      buffer.append( "\n\nOptimized plan name node: " ).append( queryExec.optimizedPlan().nodeName() );
      buffer.append( "\nOptimized plan # of children: " ).append( optimizedPlans.size() );

      Decorators.AsJava<List<LogicalPlan>>  wrapper         = JavaConverters.seqAsJavaListConverter( optimizedPlans );
      List<LogicalPlan>                     optimizedPlanL  = wrapper.asJava();
      for( int i=0; i < optimizedPlanL.size(); i++ )
      {
         buffer.append( "\n  Optimized plan children name node: " ).append( optimizedPlanL.get( i ).nodeName() );
         buffer.append( "\n  Optimized plan children tree: " ).append( optimizedPlanL.get( i ).treeString() );
      }

      Seq<LogicalPlan>                            subqueriesPlans = queryExec.optimizedPlan().subqueries();
      buffer.append( "\nSUBQUERIES PLAN. Size: " ).append( subqueriesPlans.size() );
      Decorators.AsJava<List<LogicalPlan>>        wrapper2        = JavaConverters.seqAsJavaListConverter( subqueriesPlans );
      List<LogicalPlan>                           subqueriesPlanL = wrapper2.asJava();
      for( int i=0; i < subqueriesPlanL.size(); i++ )
      {
         buffer.append( "\n  Name node: " ).append( subqueriesPlanL.get( i ).nodeName() );
         buffer.append( "\n  Tree: " ).append( subqueriesPlanL.get( i ).treeString() );
      }
      logger.info( buffer.toString() );
   }   
}

package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.hadoop.ep.security.SecurityUtil;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/**
 * This is main class for implementing dispatcher of Hadoop map reduce jobs in SAS In-Database Acceleration Technology.
 *
 */
public class Dispatcher extends Configured implements Tool
{
	private static final Logger  logger              = Logger.getLogger(Dispatcher.class);

	static final int             RUNNING             = 1;
	static final int             SUCCEEDED           = 2;
	static final int             FAILED              = 3;
	static final int             PREP                = 4;
	static final int             KILLED              = 5;

	/*
	 * Hive specifics
	 */
	int                          epServerVersion;
	Vector<String>               _SPARK_SELECT_COLUMN_LIST;

	Properties                   customProperties;                                             //Variety of custom properties

	String                       traceLevelStr;
	short				         traceLevel;
	String                       configPath;
	String                       inputSchemaName      = "default";
	String                       outputSchemaName;                                             //Output schema;
	String                       scratchSchemaName;                                            //Scratch schema;
	String                       hiveServer;
	String                       hivePort             = "10000";
	int						 	 dbMaxTextInt		  = 1024;
	String                       jdbcCustomURI;                                                //Custom JDBC connection URI
	String                       jdbcProperties;                                               //JDBC connection properties

	/*
	 * Embedded Process specifics
	 */
	String                       inputTableName;                              //Input table name
	String                       outputTableName;                             //Output table name
	String                       inputDatasetName;                            //Dataset or logical library name
	String                       outputDatasetName;                           //Output dataset or logical library name
	String                       outputTableOptions;                          //Table options appended to CREATE TABLE statement
	Hdmd                         inputHDMDObject;
	String                       inputMetadataFileName;                       //Input meta data file name
	String                       outputMetadataFileName;                      //Output meta data file name
	String                       templateInputMetadataFileName;               //Template Input meta data file name - CA/ESP
	String                       templateOutputMetadataFileName;              //Template Output meta data file name - CA/ESP
	String                       outputFolder;                                //Output HDFS folder base
	String                       epTempFolder;                                //Embedded Process temp folder on HDFS
	String                       itemStoreFile;                               //Item store file name
	boolean                      isItemStore;
	String                       ds2File;                                     //DS2 file name
	String                       userFormat;                                  //User format file name
	String                       keepListFile;                                //Keep file name
	String                       keepListColumns;                             //Keep list columns name
	String                       caThreadItemStoreFile;                       //mThread item store file name- CA/ESP - local
	String                       caThreadDS2File;                             //mThread DS2 file name - CA/ESP - local
	String                       caThreadKeepListFile;                        //mThread keep list file name - CA/ESP - local
	String                       caThreadKeepListColumns;                     //mThread keep list columns
	String                       caDataItemStoreFile;                         //mData item store file name - CA/ESP - local
	String                       caDataDS2File;                               //mData DS2 file name - CA/ESP - local
	String                       caDataKeepListFile;                          //mData keep list file name - CA/ESP - local
	String                       caDataKeepListColumns;                       //mData keep list columns
	String                       caThreadPartitionByColumns;                  //mThread PARTITION BY columns
	String                       caThreadLocalOrderByColumns;                 //mThread LOCAL ORDER BY columns
	String                       caDataPartitionByColumns;                    //mData PARTITION BY columns
	String                       caDataLocalOrderByColumns;                   //mData LOCAL ORDER BY columns
	String	 					 renamedColumns;							  //Renamed Columns 

	String                       gridParmsFile;                               //Name Grid Parms file name
	String                       gridWorkerNodes;                             //Number of grid worker nodes
	int                          gridWorkerNodesInt;
	String                       outputDelimiter;                             //Output file delimiter - SA
	String                       outputTextQualifier;                         //Output text qualifier - SA
	String                       outputFileType;                              //Output file type
	String                       outputFileFormat;                            //Output file format
	String                       outputRecordFormat;                          //Output record format
	String                       outputFormatClass;                           //Output format class name
	String                       outputKeyClass;                              //Output key class name
	String                       outputValueClass;                            //Output value class name
	String                       mapOutputKeyClass;                           //Map Output key class name
	String                       mapOutputValueClass;                         //Map Output value class name
	String                       inputFileName;                               //Input file name
	String                       inputFormatClass;                           //Input format class name
	String                       combinerClass;                               //combiner class name
	String                       groupComparatorClass;                        //Group comparator class name
	String                       mapClass;                                    //map class name
	String                       partitionerClass;                            //Partitioner class name
	String                       reduceClass;                                 //Reducer class name
	String                       reduceTasks;                                 //Number of reduce tasks
	String                       mapTasks;                                    //Number of map tasks
	String                       sortComparatorClass;                         //sort comparator class name
	String                       workingDir;                                  //working directory
	String                       sasSessionCEI;                               //SAS Session encoding
	int                          sasSessionCEIInt;
	String                       outputCEI;                                   //Output SAS Session encoding
	int                          outputCEIInt;
	String                       locale;                                      //Locale
	String                       language             = "en";	                  //Language
	String                       country              = "US";	                  //country
	String						 customJar;									  //Custom jar file for user-defined readers

	int                          epJobType            = JobType.SCORINGACCELERATOR.getType(); //Type of Embedded Process job
	JobType                      jobType              = JobType.SCORINGACCELERATOR;           //Type of Embedded Process job
	boolean                      isOverwrite;                                                 //Delete contents of output directory
	boolean						isOutSnappyCompress; 
	boolean                      isAsynch;                                                    //Asynchronous model execution
    boolean                      isVerbose; 
    boolean						isKeepTempDir;											   //Keep temporary HDFS directory
	boolean						isSpark;
	boolean						isOozie;
	boolean						isDatabricks;
    String						tempHdfsOozieConfigDir;
    //Binary field cross platform support
    String						bytesPerCharacter;
    int							bytesPerCharacterInt;
    String						clientNativeByteOrder;
	int							clientOSByteOrder	= OSInformation.getNativeByteOrder();
	String						clientOSName		= OSInformation.getOsName();	
	String						clientOSArchitecture = OSInformation.getOsArchitecture();
	
    int							rmInputThreads;
    int							rmOutputThreads;
    int							rmComputeThreads;
    int							rmOptimalInputBufferSize;
    int	      					rmGridOutputMRConcurrentNode;
    int         				rmGridOutputMRTasksPerNode;
    long       					rmGridOutputTableSize;
    
	String						sparkLanguage;
	String						sparkProgram;
	String						sparkProgramFile;
	ScalaMode					scalaMode			= ScalaMode.CLASS;		
	String						sparkSQLStmt;
	String						sparkSelectColumnList;
	String						jobConfSelectColumnList;
	String						sparkSelectOptions;

	String						userName;
  	CipherInfo            		userPWDCipherInfo;
	CipherInfo					sasEncodedPWDCipherInfo; //This is SAS encoded password - must be decoded
  	CipherInfo            		authTokenCipherInfo;
	String						clusterID; //Databricks cluster ID
	String						restURL;

	Dispatcher()
	{
		_SPARK_SELECT_COLUMN_LIST	= new Vector<String>();
		customProperties			= new Properties();
	}

	/**
	 * Main constructor - parses and validates command line arguments
	 *
	 * @param args command line arguments
	 * @param username user name
	 * @param cipherInfo password cipher info
	 * @param tokenCipher - cipherinfo for the token
	 * @throws IOException exception is thrown
	 */
	Dispatcher(String[] args, String username, CipherInfo cipherInfo, CipherInfo tokenCipher) throws IOException
	{
		this();
		this.userName			 	= username;
		this.userPWDCipherInfo	 	= cipherInfo;
		this.authTokenCipherInfo	= tokenCipher;

		// A single argument or none leaves all fields at their defaults and skips parsing and
		// validation.
		if (args != null && args.length > 1)
		{
			parseArguments(args);

			//Display all arguments when invoking dispatcher from within Oozie job
			if(isOozie)
			{
				logger.info("Dispatcher arguments:");
				for (int i = 0; i < args.length; i++)
				{
					// Password and token options are skipped together with the value after them,
					// so secrets never reach the log.
					if(!args[i].startsWith("-epwd") && !args[i].startsWith("-pwd") && !args[i].equalsIgnoreCase("-token"))
					{
						logger.info("["+args[i]+"]");
					}
					else	//skip displaying passwords and tokens
					{
						// Skips the value that follows the secret option.
						i++;
					}
				}
			}
			commonArgumentValidation();
		}
	}


	/**
	 * Set the SPARK_CONF_DIR and HADOOP_CONF_DIR environment variables if not defined
	 * @throws IOException -
	 */
	void setEnvironmentForSparkEP() throws IOException
	{
		String sparkConfigDir;

		sparkConfigDir  = System.getenv("SPARK_CONF_DIR");

		//not defined - set if if configPath was used
		if(sparkConfigDir  == null && ( configPath != null))
 		{
			sparkConfigDir  = configPath;
			UtilityFunctions.setJVMEnvironmentVariable("SPARK_CONF_DIR",  sparkConfigDir );
		}

		if(sparkConfigDir  != null )
		{
			 //set HADOOP_CONF_DIR to SPARK_CONF_DIR
			 UtilityFunctions.setJVMEnvironmentVariable("HADOOP_CONF_DIR",  sparkConfigDir );
			 String hadoopConfigDir;
			 // Read back after setting so the logged value reflects what the JVM environment now
			 // holds.
			 hadoopConfigDir  = System.getenv("HADOOP_CONF_DIR");
			 logger.info("SPARK_CONF_DIR=" + sparkConfigDir);
			 logger.info("HADOOP_CONF_DIR=" + hadoopConfigDir);
		}
		else
		{
			logger.warn("Environment variable SPARK_CONF_DIR is not set.");
		}
	}

	/**
	 *
	 * @param value string to be converted to int
	 * @param defValue default value to be set if parsing fails
	 * @return int value
	 */
	private int getIntegerValue(String value, int defValue)
	{
		// Returns defValue for null, empty or non-numeric input; parse errors are swallowed on
		// purpose.
		int intValue = defValue;

		if ((value != null) && (value.length() > 0))
		{
			try
			{
				intValue = Integer.parseInt(value);
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		return intValue;

	}

	/**
	 * Simple checks for arguments.
	 *
	 */
	private void commonArgumentValidation()
	{

		// Converts the numeric -type value into the job type enum; this happens after parsing so
		// the last -type given wins.
		jobType = JobType.getJobType(epJobType);

		//Convert _SPARK_SELECT_COLUMN_LIST into a string
		if(_SPARK_SELECT_COLUMN_LIST.size() > 0 )
		{
			StringBuilder sparkBuffer		= new StringBuilder();
			StringBuilder jobConfBuffer		= new StringBuilder();

        	String colName;


	    	for(Iterator<String> itCols = _SPARK_SELECT_COLUMN_LIST.iterator(); itCols.hasNext();)
			{
				colName = itCols.next();
				// Column names are wrapped in backquotes for Spark SQL; the job configuration copy
				// keeps them bare. For columns a and b: Spark gets `a`,`b` and the job
				// configuration gets a,b.
				sparkBuffer.append("`").append(colName).append("`");
				jobConfBuffer.append(colName);

				if(itCols.hasNext())
				{
					sparkBuffer.append(",");
					jobConfBuffer.append(",");
				}
			}
			sparkSelectColumnList		=  sparkBuffer.toString();
			jobConfSelectColumnList		=  jobConfBuffer.toString();
		}
		else
		{
			// With no -sqlcl options both lists are null rather than empty strings.
			sparkSelectColumnList		= null;
			jobConfSelectColumnList		= null;
		}
	}

	/**
	 * Prints out help for Hadoop dispatcher
	 *
	 */
	private String getHelp()
	{
		return ("\n HIVE Options:\n"
		+ "   -sn       <SchemaName>\n"
		+ "             Specifies the schema name.\n\n"

		+ "   -osn      <OutputSchemaName>\n"
		+ "             Specifies the output schema name.\n\n"

		+ "   -dbport   <PortNumber>\n"
		+ "             Specifies the port number of the database server.\n\n"

		+ "   -dbserver <ServerName>\n"
		+ "             Specifies the name of the Database server to connect to.\n\n"

		+ "\n"

		+ "\nMap Reduce Classes:\n"
		+ "   -if       <InputFormatClassName>\n"
		+ "             Specifies the name of input format class in dot notation.\n\n"

		+ "   -of       <OutputFormatClassName>\n"
		+ "             Specifies the name of the output format class in dot notation.\n\n"

		+ "   -co       <CombinerClassName>\n"
		+ "             Specifies the name of the combiner class in dot notation."

		+ "   -gco      <GroupCompareClassName>\n"
		+ "             Specifies the name of the grouping comparator (GroupComparator) class in dot notation.\n\n"

		+ "   -sc       <SortCompareClassName>\n"
		+ "             Specifies the name of the sort comparator class in dot notation.\n\n"

		+ "   -map      <MapClassName>\n"
		+ "             Specifies the name of the map class in dot notation. "
		+ "A map class contains elements that are formed by the combination of a key value and a mapped value.\n\n"

		+ "   -par      <PartitionerClassName>\n"
		+ "             Specifies the name of the partitioner class in dot notation. A partitioner class "
		+ "controls the partitioning of the keys of the intermediate map-outputs.\n\n"

		+ "   -red      <ReduceClassName>\n"
		+ "             Specifies the name of the reducer class in dot notation. The reduce class reduces a set "
		+ "of intermediate values that share a key to a smaller set of values.\n\n"

		+ "   -okc      <OutputKeyClassName>\n"
		+ "             Specifies the name of the output key class in dot notation.\n\n"

		+ "   -ovc      <OutputValueClassName>\n"
		+ "             Specifies the name of the output value class in dot notation.\n\n"

		+ "\nMap Reduce additional options:\n"
		
		+ "   -j        <CustomReaderJAR>\n"
		+ "             Specifies the JAR file that contains the user provided custom reader.\n\n"

		+ "   -p        <List of properties>\n"
		+ "             Specifies a property and its value. Property name and value are separated by '=' sign.\n\n"

		+ "   -rt       <ReduceTasks>\n"
		+ "             Specifies the number of reduce tasks.\n\n"

		+ "   -mt       <MapTasks>\n"
		+ "             Specifies the number of map tasks.\n\n"

		+ "   -wd       <WorkingDir>\n"
		+ "             Specifies the name of the HDFS working directory path.\n\n"

		+ "\nSAS Embedded Process I/O options:\n"
		+ "   -f\n"
		+ "             Forces deletion of output data directory before running the Map Reduce job.\n\n"

		+ "   -id       <InputDataDir>\n"
		+ "             Specifies the HDFS path to the Map Reduce input data directory or file name.\n\n"

		+ "   -im       <InputMetadataFile>\n"
		+ "             Specifies the name of input metadata file on HDFS.\n\n"

		+ "   -it       <InputTableName>\n"
		+ "             Specifies the input table name.\n\n"

		+ "   -tm       <TemplateMetadataFile>\n"
		+ "             Specifies the name of Code Accelerator template metadata file on HDFS.\n\n"

		+ "   -od       <OutputDataDir>\n"
		+ "             Specifies the name of the directory where the output files will be stored.\n\n"

		+ "   -om       <OutputMetadataDir>\n"
		+ "             Specifies the name of the directory where the output metadata file will be stored.\n\n"

	 	+ "   -ot       <OutputTableName>\n"
		+ "             Specifies the output table name.\n\n"

		+ "   -oto      <OutputTableOptions>\n"
		+ "             User-specified options that is appended to the Hive CREATE TABLE statement.\n\n"
		
	  	+ "   -rf       <OutputRecordFormat>\n"
		+ "             Specify the format of the output record produced by the Embedded Process Server."
		+ " Valid formats are: DELIMITED or FIXED.\n\n"

		+ "\nSAS Embedded Process DS2 options:\n"
		+ "   -ds       <DS2Program>\n"
		+ "             Specifies the DS2 program that will be executed by the Embedded Process Server.\n\n"

		+ "   -is       <ItemStore>\n"
		+ "             Specifies the name of the item store that contains the analytic store where the score"
		+ " program is stored.\n\n"

		+ "   -gp       <GridParms location>\n"
		+ "             Specifies the location of the Grid Parms passed to the Embedded Process.\n\n"

		+ "   -kl       <KeepListFileName>\n"
		+ "             Specifies the file name that contains the keep columns. The list of keep columns that"
		+ " will supplied to the DS2 program.\n\n"

		+ "   -uf       <ScoreFormatFile>\n"
		+ "             Specifies the user defined input format file that will be supplied to the DS2 program.\n\n"

		+ "\nSAS Embedded Process Locale options:\n"
		+ "   -cei      <NLSCei>\n"
		+ "             Specifies the SAS Session encoding.\n\n"

 		+ "   -locale   <Locale>\n"
		+ "             Specifies the locale.\n\n"

 		+ "   -lang     <Language>\n"
		+ "             Specifies the language.\n\n"

 		+ "   -country  <Country>\n"
		+ "             Specifies the country.\n\n"

		+ "\nSAS Embedded Process additional options:\n"
		+ "   -a             Run the model asynchronously.\n\n"
		
	 	+ "   -tmp      <EP Temporarty folder on HDFS>\n"
		+ "             Specifies the Embedded Process temporary folder on HDFS.\n\n"
		
	 	+ "   -t        <TraceLevel 0-10>\n"
		+ "             Specifies the trace level upon which the Embedded Process Server will run.\n\n"
 
	 	+ "   -type     <EP Job Type>\n"
		+ "             Specifies the type of MR job the will be executed. "
		+ "Possible values are (SA, CA, CASIN, CASOUT, HPAIN, HPAOUT, LOCAL).\n\n"

	 	+ "   -u        <UserName>\n"
		+ "             Specifies the user that will be used to connect to the Hadoop cluster. If not "
		+ "specified, the current OS user will be used.\n\n"

	  	+ "   -pwd      <Password>\n"
		+ "             Specifies the user's password.\n\n"

	  	+ "   -v\n"
		+ "             Monitors a job and print status in real-time as progress is made.\n\n"
		
	  	+ "   -keeptemp\n"
		+ "             Specifies the temporary folders should not be delete after job completion.\n\n"
		
		);
	}

	/**
	 * Parse all command line parameters
	 *
	 * @param args command line argument array
	 */
	void parseArguments(String[] args) throws IOException
	{
		// Options that take a value advance the index past it; an option given last with no value
		// fails with an index exception.
		for (int indx = 0; indx < args.length; indx++)
		{
			String arg = args[indx];

			if (arg == null)
			{
				// A null entry is rejected outright instead of being treated as an unknown option.
				throw (new IOException("HDEPCLI Dispatcher: Null argument specified at index [" + indx + "]"));
			}

			if (arg.equals("-dbserver") || arg.equals("-hiveserver")) //Hive server name
			{
				hiveServer = args[++indx];
			}
			else if (arg.equals("-dbport") || arg.equals("-hiveport")) //Hive server port
			{
				hivePort = args[++indx];

			}
			else if(arg.equals("-u")) //User name
			{
				userName = args[++indx];
			}
			else if(arg.equals("-pwd"))
			{
				//encode and destroy
				userPWDCipherInfo = new CipherInfo(args[++indx]);
			}
			else if(arg.equals("-epwd"))
			{
				//encode and destroy
				sasEncodedPWDCipherInfo = new CipherInfo(args[++indx]);
			}
			else if(arg.equals("-confpath"))
			{
				configPath = args[++indx];
			}
			else if (arg.equals("-sn") || arg.equals("-db")) //DB name (or schema name in new terminology)
			{
				inputSchemaName = args[++indx];
			}
			else if (arg.equals("-osn") ) //Output schema name
			{
				outputSchemaName = args[++indx];
			}
			else if (arg.equals("-ssn") ) //Scratch schema name
			{
				scratchSchemaName = args[++indx];
			}
			else if (arg.equals("-jdbcuri") ) //Custom JDBC Connection URI
			{
				jdbcCustomURI = args[++indx];
			}
			else if (arg.equals("-jdbcprop") ) //JDBC Connection properties
			{
				jdbcProperties = args[++indx];
			}
			else if (arg.equals("-id")) //HDFS input data directory or file name
			{
				inputFileName = args[++indx];
			}
			else if (arg.equals("-if")) //Input format class name
			{
				inputFormatClass = args[++indx];
			}
			else if (arg.equals("-co")) //Combiner class name
			{
				combinerClass = args[++indx];
			}
			else if (arg.equals("-gco")) //Grouping comparator class name
			{
				groupComparatorClass = args[++indx];
			}
			else if (arg.equals("-map")) //Map class name
			{
				mapClass = args[++indx];
			}
			else if (arg.equals("-par")) //Partitioner class name
			{
				partitionerClass = args[++indx];
			}
			else if (arg.equals("-red")) //Reducer class name
			{
				reduceClass = args[++indx];
			}
			else if (arg.equals("-rt")) //Reduce tasks
			{
				reduceTasks = args[++indx];
			}
			else if (arg.equals("-mt")) //Map tasks
			{
				mapTasks = args[++indx];
			}
			else if (arg.equals("-sc")) //Sort comparator class name
			{
				sortComparatorClass = args[++indx];
			}
			else if (arg.equals("-wd")) //Working directory
			{
				workingDir = args[++indx];
			}
			else if (arg.equals("-it")) //Input table name
			{
				inputTableName = args[++indx];
			}
			else if (arg.equals("-ot")) //Output table name
			{
				outputTableName = args[++indx];
			}
			else if (arg.equals("-ids")) //Input dataset or logical library name
			{
				inputDatasetName = args[++indx];
			}
			else if (arg.equals("-ods")) //Output dataset or logical library name
			{
				outputDatasetName = args[++indx];
			}

			else if (arg.equals("-oto")) //Output table options 
			{
				outputTableOptions = args[++indx];
			}

			else if (arg.equals("-im")) //Input meta data file name
			{
				inputMetadataFileName = args[++indx];
			}

			else if (arg.equals("-tm")) //Template meta data file name - CA/ESP
			{
				templateInputMetadataFileName = args[++indx];
			}
			else if (arg.equals("-tom")) //Output Template meta data file name - CA/ESP
			{
				templateOutputMetadataFileName = args[++indx];
			}
			else if (arg.equals("-om")) //Output meta data file name
			{
				outputMetadataFileName = args[++indx];
			}
			else if (arg.equals("-od")) //Output data directory
			{
				outputFolder = args[++indx];
			}
			else if (arg.equals("-okc")) //Output key class name
			{
				outputKeyClass = args[++indx];
			}
			else if (arg.equals("-ovc")) //Output value class name
			{
				outputValueClass = args[++indx];
			}
			else if (arg.equals("-mokc")) //Map Output key class name
			{
				mapOutputKeyClass = args[++indx];
			}
			else if (arg.equals("-movc")) //Map Output value class name
			{
				mapOutputValueClass = args[++indx];
			}
			else if (arg.equals("-cei")) //SAS session encoding
			{
				sasSessionCEI = args[++indx];
				// A non-numeric encoding leaves the int form at 0 while the raw string is still
				// kept.
				sasSessionCEIInt =  getIntegerValue(sasSessionCEI, 0);

			}
			else if (arg.equals("-ceiout")) //Output encoding
			{
				outputCEI = args[++indx];
				outputCEIInt = getIntegerValue(outputCEI, 0);
			}
			else if (arg.equals("-locale")) //Locale
			{
				locale = args[++indx];
			}
			else if (arg.equals("-lang")) //Language
			{
				language = args[++indx];
			}
			else if (arg.equals("-country")) //Country
			{
				country = args[++indx];
			}
			else if (arg.equals("-gp")) //Grid parms
			{
				gridParmsFile = args[++indx];
			}
			else if (arg.equals("-gwn")) //Grid worker nodes
			{
				gridWorkerNodes = args[++indx];
				gridWorkerNodesInt = getIntegerValue(gridWorkerNodes, 0);
			}
			else if (arg.equals("-tmp")) //EP temp folder on HDFS
			{
				epTempFolder = args[++indx];
			}
			else if (arg.equals("-dbmxtxt")) 
			{
				String dbMaxText = args[++indx];
				// A missing or non-numeric value keeps the default of 1024.
				dbMaxTextInt = getIntegerValue(dbMaxText, 1024);
			}
			//Binary field cross platform support parameter
			else if (arg.equals("-bpc")) 
			{
				bytesPerCharacter = args[++indx];
				// Defaults to 1 byte per character when the value cannot be parsed.
				bytesPerCharacterInt =  getIntegerValue(bytesPerCharacter, 1);

			}
			else if (arg.equals("-cnbo")) //client OS native byte order
			{
				clientNativeByteOrder = args[++indx];
				// Overrides the byte order detected from the local OS; 0 when the value cannot be
				// parsed.
				clientOSByteOrder = getIntegerValue(clientNativeByteOrder, 0);
			}
			else if (arg.equals("-osname")) 
			{
				clientOSName = args[++indx];				
			}
			else if (arg.equals("-osarch")) 
			{
				clientOSArchitecture = args[++indx];				 
			}
			else if (arg.equals("-renamed")) 
			{
				renamedColumns = args[++indx];				 
			}
		
			else if (arg.equals("-is")) //Item store file name
			{
				itemStoreFile = args[++indx];
				// The item store flag is tied to -is so later steps can test the flag instead of
				// the file name.
				isItemStore = true;
			}
			else if (arg.equals("-ds")) //DS2 file name
			{
				ds2File = args[++indx];
			}
			else if (arg.equals("-uf")) //User format file name
			{
				userFormat = args[++indx];
			}
			else if (arg.equals("-kl")) //Keep list file name
			{
				keepListFile = args[++indx];
			}
			else if (arg.equals("-klc")) //Keep list columns
			{
				keepListColumns = args[++indx];
			}
			else if (arg.equals("-thread_as")) //mThread item store file name
			{
				caThreadItemStoreFile = args[++indx];
			}
			else if (arg.equals("-thread_ds")) //mThread DS2 file name
			{
				caThreadDS2File = args[++indx];
			}
			else if (arg.equals("-thread_kl")) //mThread keep list file name
			{
				caThreadKeepListFile = args[++indx];
			}
			else if (arg.equals("-thread_klc")) //mThread keep list columns
			{
				caThreadKeepListColumns = args[++indx];
			}
			else if (arg.equals("-data_ds")) //mData DS2 file name
			{
				caDataDS2File = args[++indx];
			}
			else if (arg.equals("-data_kl")) //mData keep list file name
			{
				caDataKeepListFile = args[++indx];
			}
			else if (arg.equals("-data_klc")) //mData keep list columns
			{
				caDataKeepListColumns = args[++indx];
			}
			else if (arg.equals("-thread_pbc")) //mThread partition by columns
			{
				caThreadPartitionByColumns = args[++indx];
			}
			else if (arg.equals("-thread_lobc")) //mThread local order by columns
			{
				caThreadLocalOrderByColumns = args[++indx];
			}
			else if (arg.equals("-data_pbc")) //mData partition by columns
			{
				caDataPartitionByColumns = args[++indx];
			}
			else if (arg.equals("-data_lobc")) //mData local order by columns
			{
				caDataLocalOrderByColumns = args[++indx];
			}
			else if (arg.equals("-of")) //Output format class name
			{
				outputFormatClass = args[++indx];
			}
			else if (arg.equals("-rf")) //Output record format
			{
				outputRecordFormat = args[++indx];
			}
			else if (arg.equals("-odlt")) //Output delimiter - SA
			{
				outputDelimiter = args[++indx];
			}
			else if (arg.equals("-otxq")) //Output text qualifier - SA
			{
				outputTextQualifier = args[++indx];
			}
			else if (arg.equals("-oft")) //Output file type
			{
				outputFileType = args[++indx];
			}
			else if (arg.equals("-off")) //Output file format
			{
				outputFileFormat = args[++indx];
			}
			else if (arg.equals("-j")) //custom reader JAR (or user defined JAR)
			{
				customJar = args[++indx];
			}
			else if (arg.equals("-f")) //Overwrite output folder
			{
				isOverwrite = true;
			}
			else if (arg.equals("-osc")) //Output Snappy compression format
			{
				isOutSnappyCompress = true;
			}
			else if (arg.equals("-type")) //Embedded process job type
			{
				// Unlike most numeric options this one uses Integer.parseInt directly, so a
				// non-numeric value throws.
				epJobType = Integer.parseInt(args[++indx]);
			}
			else if (arg.equals("-p")) //properties
			{
				// The value is split at the first '='; a value with no '=' throws an index
				// exception.
				String[] pair = args[++indx].split("=", 2);
				customProperties.put(pair[0], pair[1]);
			}
			else if (arg.equals("-t")) //Trace level
			{
				traceLevelStr = args[++indx];
				traceLevel = (short) getIntegerValue(traceLevelStr, 0); 
			}
			else if (arg.equals("-a")) //Asynch model execution
			{
				isAsynch = true;
			}
			else if (arg.equals("-spark")) //Spark execution flag
			{
				isSpark = true ;
			}
			else if (arg.equals("-oozie")) //Submitted from Oozie embedded process workflow job
			{
				isOozie = true ;
			}
			else if (arg.equals("-v")) //Verbose (print job progress)
			{
				isVerbose = true;
			}
			else if (arg.equals("-keeptemp")) //Keep temporary directory on HDFS
			{
				isKeepTempDir = true;
			}
			//Oozie embedded process job temporary configuration files directory 
			else if (arg.equals("-tmphdfscfg")) 
			{
				tempHdfsOozieConfigDir = args[++indx];
			}
			else if(arg.equals("-rmit"))		// Runtime parameters
			{
				rmInputThreads = Integer.parseInt(args[++indx]);
			}
			else if(arg.equals("-rmot")) 
			{
				rmOutputThreads = Integer.parseInt(args[++indx]);
			}	   
			else if(arg.equals("-rmct")) 			
			{
				rmComputeThreads = Integer.parseInt(args[++indx]);
			}	   
			else if(arg.equals("-rmobs")) 
			{
				rmOptimalInputBufferSize = Integer.parseInt(args[++indx]);
			}	   
			else if(arg.equals("-rmmrn")) 
			{
				rmGridOutputMRConcurrentNode = Integer.parseInt(args[++indx]);
			}	   
			else if(arg.equals("-rmmrtpn")) 
			{
				rmGridOutputMRTasksPerNode = Integer.parseInt(args[++indx]);
			}	   
			else if(arg.equals("-rmots")) 
			{
				rmGridOutputTableSize = Long.parseLong(args[++indx]);
			}	   
			 
			//SPARK options 

			else if(arg.equals("-rmscpe")) 
			{
				customProperties.put("spark.executor.cores", args[++indx]);
			}	   
			else if(arg.equals("-rmscpt")) 
			{
				customProperties.put("spark.task.cpus", args[++indx]);
			}	   
			else if(arg.equals("-rmsem")) 
			{
				// The value is taken as gigabytes; for 4 the property becomes 4g.
				customProperties.put("spark.executor.memory", args[++indx] + "g");
			}	   
			else if(arg.equals("-rmse")) 
			{
				customProperties.put("spark.executor.instances", args[++indx]);
			}	   
			else if(arg.equals("-rmtimeout")) //continuous session timeout
			{
				customProperties.put(InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT.getConfigParm(), args[++indx]);
			}	   
			else if(arg.equals("-datasetstoragelevel")) //dataset storage level
			{
				customProperties.put(InputParms.SAS_EP_SPARK_DATASET_STORAGE_LEVEL.getConfigParm(), args[++indx]);
			}	   
			else if(arg.equals("-scala") || arg.equals("-sparkpgm"))
			{
				sparkProgram = args[++indx];
				 
			}
			else if(arg.equals("-scalafile") || arg.equals("-sparkpgmfile"))
			{
				sparkProgramFile = args[++indx];
			}
			else if(arg.equals("-scalamodeshell"))
				scalaMode = ScalaMode.SHELL;
			else if(arg.equals("-scalamodeclass"))
				scalaMode = ScalaMode.CLASS;
			else if(arg.equals("-sqlcl"))
				_SPARK_SELECT_COLUMN_LIST.add(args[++indx].trim());
			else if(arg.equals("-sqlso"))
				sparkSelectOptions = args[++indx];
			else if(arg.equals("-sqlstmt"))
				sparkSQLStmt = args[++indx];
			else if(arg.equals("-databricks"))
	  			isDatabricks = true;
			else if(arg.equalsIgnoreCase("-clusterid"))
				clusterID = args[++indx];
			else if(arg.equalsIgnoreCase("-token"))
			{
				//encode and destroy
				authTokenCipherInfo = new CipherInfo(args[++indx]);
			}
			else if(arg.equalsIgnoreCase("-resturl"))
				restURL = args[++indx];
		
			/*
			 * utility options
			 */
			else if(arg.equalsIgnoreCase("-sparklang")) //Language of spark pgm
			{
				sparkLanguage    = args[++indx];
			}
			else if (arg.equalsIgnoreCase("-h") || arg.equals("-?"))
			{
				logger.info(getHelp());
				System.exit(-1);

			}
			else
			{
				// Any unrecognised option aborts parsing with an IOException.
				throw (new IOException("HDEPCLI Dispatcher: An invalid option was specified: " + arg + "."));
			}
		}
	}

	/**
	 * Get value for a command line parameter
	 *
	 * @param args command line parameters
	 * @param option option name
	 * @return option value or null if option does not exist
	 */
	String getOptionValue(String[] args, String option)
	{
		// Returns the value after the first match; if the option is the last argument this throws
		// an index exception.
		for (int i = 0; i < args.length; i++)
		{
			if (args[i] != null && args[i].equals(option))
				return args[++i];
		}

		return null;
	}

	/**
	 * Destroy the password when no longer needed
	 */
	public void destroyPasswordCipherInfo()
	{
		// Safe to call more than once; the field is nulled after destroy.
		if(userPWDCipherInfo != null)
		{
			userPWDCipherInfo.destroy();
			userPWDCipherInfo = null;
		}
	}

	/**
	 * Destroy the auth token  when no longer needed
	 */
	public void destroyAuthTokenCipherInfo()
	{
		if(authTokenCipherInfo != null)
		{
			authTokenCipherInfo.destroy();
			authTokenCipherInfo = null;
		}
	}

	/**
	 * Check whether an option is set
	 *
	 * @param args command line arguments
	 * @param option option name
	 * @return true if option is set otherwise false
	 */
	static boolean isOptionSet(String[] args, String option)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i] != null && args[i].equals(option))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Helper function to convert Vector property names into a Properties List
	 *
	 * @param propertiesvector vector of property names
	 * @param properties properties list to be added to
	 */
	void convertPropertyVectorToProperty(Vector<String> propertiesvector, Properties properties)
	{
		if(propertiesvector != null && propertiesvector.size() > 0)
		{
			String property;
			for (Iterator<String> it = propertiesvector.iterator(); it.hasNext();)
			{
				property = it.next();

				// Entries without '=' or with an empty name or value are ignored; names and values
				// are trimmed after the length check, so " = x" gives a blank name.
				if (property != null && property.length() != 0)
				{

					int pos = property.indexOf('=');
					if (pos < 0)
					{
						continue;
					}

					String name  = property.substring(0, pos);
					String value = property.substring(pos + 1);

					if ( name.length() > 0 && value.length() > 0)
					{
						properties.put(name.trim(), value.trim());
					}
				}
			}
		}
	}

	private String getJobSummaryString(JobSummary jobSummary)
	{
		String jobSummaryString = "Embedded Process Job Summary:\n" +
				"  Final Status ........: " + jobSummary.getJobStatus() + "\n" +
				"  Job Name ............: " + jobSummary.getJobName() + "\n" +
				"  Job ID ..............: " + jobSummary.getJobId() + "\n" +
				"  Tracking URL ........: " + jobSummary.getTrackingURL() + "\n" +
				"  Job State ...........: " + jobSummary.getJobState() + "\n" +
				"  Number of splits ....: " + jobSummary.getFileSplits() + "\n" +
				"  Input records .......: " + jobSummary.getInputRecords() + "\n" +
				"  Input bytes .........: " + jobSummary.getInputBytes() + "\n" +
				"  Output records ......: " + jobSummary.getOutputRecords() + "\n" +
				"  Output bytes ........: " + jobSummary.getOutputBytes() + "\n" +
				"  Transcode errors ....: " + jobSummary.getTranscodeErrors() + "\n" +
				"  Truncation errors ...: " + jobSummary.getTruncations() + "\n" +
				"  Map progress ........: " + jobSummary.getMapProgress() + "\n" +
				"  Reduce progress .....: " + jobSummary.getReduceProgress() + "\n" +
				"  Failure Info ........: " + jobSummary.getFailureInfo() + "\n";

		return jobSummaryString;

	}

	/**
	 * Writes one header entry and returns the length so the caller can advance its running offset.
	 */
	private int  putOffsetAndLengthInBuffer(ByteBuffer jobSummaryBlob, int offset, int length)
	{
		jobSummaryBlob.putInt(offset); //offset in the byte buffer
		jobSummaryBlob.putInt(length); //length of the string

		return length;
	}

	/**
	 * Builds a binary job summary with a fixed offset/length header followed by string and numeric
	 * values, and writes it to HDFS for the Oozie interface.
	 */
	private void writeJobSummaryAsBlob(String oozieJobId, JobSummary jobSummary, ByteOrder clientByteOrder) throws IOException
	{
		String status		= jobSummary.getJobStatus();
		String jobId		= jobSummary.getJobId();
		String jobName		= jobSummary.getJobName();
		String trackingURL	= jobSummary.getTrackingURL();
		String failure		= jobSummary.getFailureInfo();

		//offset counter - data starts after the 15 offset/length header entries
		int		offset				=  120;

		//calculate buffer length
		int  capacity = 196;


		//check lengths
		if(status == null)
			status = "";
		if(jobId == null)
			jobId		= "";
		if(jobName == null)
			jobName = "";
		if(trackingURL == null)
			trackingURL = "";
		if(failure == null)
			failure = "";


		// Strings are encoded with the platform default charset; lengths are byte counts, not
		// character counts, so multibyte text is sized correctly.
		byte[] statusBytes	= status.getBytes();
		byte[] jobIdBytes	= jobId.getBytes();
		byte[] jobNameBytes	= jobName.getBytes();;
		byte[] trackingURLBytes	= trackingURL.getBytes();
		byte[] failureBytes		= failure.getBytes();

		int statusLen		= statusBytes.length;
		int jobIdLen		= jobIdBytes.length;
		int jobNameLen		= jobNameBytes.length;
		int trackingURLLen	= trackingURLBytes.length;
		int failureLen		= failureBytes.length;

		capacity += statusLen;
		capacity += jobIdLen;
		capacity += jobNameLen;
		capacity += trackingURLLen;
		capacity += failureLen;

		//create ByteBuffer for blob: offset/length header, string values and numeric values
		ByteBuffer jobSummaryBlob = ByteBuffer.allocate(capacity).order(clientByteOrder);


		// Each call records the running offset and then advances it by the field length, so every
		// field's offset equals the previous offset plus the previous length; the order of these
		// calls must match the order of the puts below.
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, statusLen);
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, jobIdLen);
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, jobNameLen);
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, trackingURLLen);
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, failureLen);
		// The jobState slot is an int, 4 bytes.
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, Integer.BYTES);		//jobState
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, Long.BYTES);		//filesplits
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, Long.BYTES);		//inputRecords
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, Long.BYTES);		//inputBytes
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, Long.BYTES);		//outputRecords
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, Long.BYTES);		//outputBytes
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, Long.BYTES);		//transcodeErrors
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, Long.BYTES);	 	//truncations
		// Progress slots are recorded as Integer.BYTES because the floats written later are also 4
		// bytes.
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, Integer.BYTES);	//map progress
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, Integer.BYTES);	//reduce progress

		//write out the values
		jobSummaryBlob.put(statusBytes);
		jobSummaryBlob.put(jobIdBytes);
		jobSummaryBlob.put(jobNameBytes);
		jobSummaryBlob.put(trackingURLBytes);
		jobSummaryBlob.put(failureBytes);
		jobSummaryBlob.putInt(jobSummary.getJobState());
		jobSummaryBlob.putLong(jobSummary.getFileSplits());
		jobSummaryBlob.putLong(jobSummary.getInputRecords());
		jobSummaryBlob.putLong(jobSummary.getInputBytes());
		jobSummaryBlob.putLong(jobSummary.getOutputRecords());
		jobSummaryBlob.putLong(jobSummary.getOutputBytes());
		jobSummaryBlob.putLong(jobSummary.getTranscodeErrors());
		jobSummaryBlob.putLong(jobSummary.getTruncations());
		jobSummaryBlob.putFloat(jobSummary.getMapProgress());
		jobSummaryBlob.putFloat(jobSummary.getReduceProgress());

		// The file name is derived from the Oozie job id, so each Oozie job writes its own summary
		// file.
		String fileName = "/tmp/" + oozieJobId + ".epjobsummary";

		UtilityFunctions.writeBlobToHDFS(getConf(), fileName,  jobSummaryBlob.array());

		logger.info("SAS Embedded Process job summary written to: " + fileName);
		jobSummaryBlob.clear();;

	}

	private UserGroupInformation getUserGroupInformation() throws IOException
	{
		return(SecurityUtil.getUserGroupInformation(getConf(), userName));
	}

	private CipherInfo decodeSASEncodedPassword() throws IOException
	{
		//Load config JVM environment to enable executing TK/EP native functions
		EpConfiguration.augment(getConf());

		// The trace level is set on both the base configuration and this copy because the copy is
		// made before the setting.
		JobConf 		jobConf		= new JobConf(getConf());

		getConf().setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), traceLevel);

		jobConf.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), traceLevel);

		EpConfiguration.setSystemProperties(jobConf);

		DynamicEmbeddedProcess	epNativeInterface = DynamicEmbeddedProcess.getInstance();

		logger.info("SAS Embedded Process TK Core environment booted.");

		// The SAS encoded password is destroyed right after decoding and the native environment
		// torn down, so this can run only once per dispatcher.
		CipherInfo cipherInfo = epNativeInterface.decodePassword(sasEncodedPWDCipherInfo);
		sasEncodedPWDCipherInfo.destroy();
		sasEncodedPWDCipherInfo = null;

		//Destroy JVM environment
		epNativeInterface.destroyCoreEnv();

		return cipherInfo;
	}

	private int executeDispatcher(String[] args) throws Exception
	{
		JobSummary		jobSummary;
		int				rc		= -1;

		//Oozie job id, set only when running within an Oozie job
		String oozieJobId = getConf().get("oozie.job.id", null);

		if(!isSpark)
		{
			logger.info("Dispatching SAS Embedded Process Map Reduce job.");
 
			//Handle case of SAS encoded password if job is submitted in Oozie environment
			if(isOozie && sasEncodedPWDCipherInfo != null)
			{
					userPWDCipherInfo = decodeSASEncodedPassword();
			}
			else
			{
				userPWDCipherInfo = new CipherInfo(null); 
			}

			MapRedDispatcher mapRedDispatcher = new MapRedDispatcher(getConf(), args, userName, userPWDCipherInfo, authTokenCipherInfo);

			//Execute job using LOCAL engine
			if(mapRedDispatcher.isJobTypeLocal())
			{
				mapRedDispatcher.runLocalJob();
				return 0;
			}
			else
			{
				mapRedDispatcher.submit();

				logger.info("Tracking URL: " + mapRedDispatcher.getTrackingURL());

				//Start monitor and print progress job
				if (isVerbose)
				{
					try
					{
						mapRedDispatcher.getRunningJob().monitorAndPrintJob();
					}
					catch (InterruptedException ie)
					{
						logger.info("Job monitoring does not seem to be available at this time.");
					}
				}

				if (mapRedDispatcher.waitForCompletion())
				{
					rc = 0;
				}
			}
			jobSummary = mapRedDispatcher.getJobSummary();
		}
		else
		{	logger.info("Dispatching SAS Embedded Process Spark job.");
			SparkDispatcher sparkDispatcher		= new SparkDispatcher(getConf(), args, userName, userPWDCipherInfo, authTokenCipherInfo);
			sparkDispatcher.submit();
			if (sparkDispatcher.waitForCompletion())
			{
				rc = 0;
			}

			jobSummary = sparkDispatcher.getJobSummary();
		}

		//Destroy cipher infos for security
		destroyPasswordCipherInfo();

		//Log job summary
		String jobSummaryString = getJobSummaryString(jobSummary);
		logger.info("\n" + jobSummaryString);

		//Save job summary as a blob in HDFS for Oozie interface
		if (oozieJobId != null)
		{
			//Detect endianness of the client
			clientNativeByteOrder = getOptionValue(args, "-cnbo");
			clientOSByteOrder = getIntegerValue(clientNativeByteOrder, 0);

			ByteOrder clientByteOrder;
			switch(clientOSByteOrder)
			{
			case 1:
				clientByteOrder = ByteOrder.LITTLE_ENDIAN;
				break;
			case 2:
				clientByteOrder = ByteOrder.BIG_ENDIAN;
				break;
			default:
				clientByteOrder = ByteOrder.nativeOrder();
			break;
			}

			writeJobSummaryAsBlob(oozieJobId, jobSummary, clientByteOrder);
		}

		logger.info("Job execution ended with return code: " + rc);

		// A failed job is reported by throwing, so callers never see a nonzero return.
		if (rc == 0)
		{
			return rc;
		}
		else
		{
			throw new IOException("SAS Embedded Process job ended unsuccessfully. Tracking URL: " + jobSummary.getTrackingURL());
		}
	}

	/**
	 * Tool interface used to implement the Embedded Process dispatcher
	 *
	 */
	public int run(String[] args) throws Exception
	{
		if(getConf() == null)
		{
			setConf(new Configuration());
		}
		
		//If Oozie job, load the Oozie action configuration file
		if(isOozie)
		{
			String oozieConfigFile = System.getProperty("oozie.action.conf.xml");

			if(oozieConfigFile != null && oozieConfigFile.trim().length() > 0)
			{
				logger.info("Oozie action configuration file: " + oozieConfigFile);
				getConf().addResource(new Path("file:///", oozieConfigFile));
			}
			else
			{
				logger.error( "Oozie action configuration file was not found.");
			}
		}

		UserGroupInformation userGroupInformation = getUserGroupInformation();
		
		// The whole dispatch runs as the resolved Hadoop user so submissions carry that identity.
		return (int) userGroupInformation.doAs((PrivilegedExceptionAction<Object>) () -> executeDispatcher(args));

	}

	/**
	 *
	 * @param argsFileName - HDFS file name where arguments vector is serialized
	 * @return Vector<String> containing EP dispatcher parameters
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private Vector<String> getArgumentsVector(String argsFileName) throws ClassNotFoundException, IOException 
	{
		logger.info("Loading dispatcher arguments vector from: " + argsFileName);

		// The argument vector is read through SafeProtocolInputStream rather than a plain object
		// stream.
		byte[] buffer						= UtilityFunctions.readHDFSFileIntoByteArray(getConf(), argsFileName);
		ByteArrayInputStream bais			= new ByteArrayInputStream(buffer);
		SafeProtocolInputStream ois			= new SafeProtocolInputStream(bais);

		@SuppressWarnings("unchecked")
		Vector<String> argsVector = (Vector<String>) ois.readObject();

		ois.close();

		return argsVector;
	}
	
	/**
	 * To be used when the dispatcher is started from within an Oozie job.
	 * 
	 * @param args argument list containing HDFS file where serialized argument vector is saved
	 * @throws Exception
	 */
	private void dispatchJobFromWithinOozieJob(String[] args) throws Exception 
	{
		// Expects "-oozie" first and the HDFS file name second; the rest of the command line is
		// ignored.
		String argsFileName = args[1]; //skip '-oozie' option

		//Create Hadoop configuration context
		if(getConf() == null)
		{
			setConf(new Configuration());
		}
		
		Vector<String> argsVector = getArgumentsVector(argsFileName);
		
		String dispatcherArgs[] = UtilityFunctions.getStringArrayFromVector(argsVector);

		// Parsing happens here because run relies on isOozie and other fields being set
		// beforehand.
		parseArguments(dispatcherArgs);
		isOozie = true;

		run(dispatcherArgs);
	}

	/**
	 * Parses the arguments and runs the dispatcher through ToolRunner.
	 * 
	 * @param args command line arguments
	 * @throws Exception
	 */
	private void dispatchUsingToolRunner(String[] args) throws Exception
	{
		//Parse arguments
    	parseArguments(args);
    	
		//Invoke custom running method
		ToolRunner.run(getConf(), this, args);
	}

	/**
	 * Actual implementation of the dispatcher
	 *
	 * @param args command line argument array
	 */
	public static void main(String[] args) throws Exception
	{
		//running under Oozie as a local process - we need special behavior
		if (isOptionSet(args, "-oozie"))
		{
			new Dispatcher().dispatchJobFromWithinOozieJob(args);
		}
		else
		{
			new Dispatcher().dispatchUsingToolRunner(args);
		}
	}
}

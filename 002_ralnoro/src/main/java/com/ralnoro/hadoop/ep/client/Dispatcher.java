/*
 * Parses command-line options for an Embedded Process job and sends it to either a MapReduce or a
 * Spark dispatcher. main builds an instance without parsing anything and hands the arguments to
 * ToolRunner, which calls run. run scans for -spark, builds a MapRedDispatcher or a
 * SparkDispatcher from the same arguments, then submits the job and waits for it. The
 * argument-taking constructor calls parseArguments to fill the option fields and then
 * commonArgumentValidation to derive numeric and column-list values; validation reads what parsing
 * wrote, so this order must be kept. For MapReduce jobs, a summary built from the job counters is
 * logged once the job ends.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.client.GlobalCounter;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/**
 * Command-line client that dispatches Embedded Process jobs to MapReduce or Spark.
 */
public class Dispatcher extends Configured implements Tool
{
	// logger
	private static Logger logger = Logger.getLogger(Dispatcher.class);
	
	// constants
	final static int RUNNING   = 1;
	final static int SUCCEEDED = 2;
	final static int FAILED    = 3;
	final static int PREP      = 4;
	final static int KILLED    = 5;
	
	int epServerVersion;
	
	/**
	 * Holds raw "name=value" property strings in the order they were given. Each -p adds its
	 * argument as is, and each Spark resource option adds a generated entry, so repeating an
	 * option leaves several entries rather than replacing one.
	 */
	Vector<String> _PROPERTIES;
	/**
	 * Collects one trimmed column name per -sqlcl occurrence, in command-line order.
	 * commonArgumentValidation joins these into sparkSelectColumnList and jobConfSelectColumnList.
	 */
	Vector<String> _SPARK_SELECT_COLUMN_LIST;
	
	// general args
	String traceLevelStr;
	/**
	 * Numeric form of traceLevelStr, filled by commonArgumentValidation. It stays 0 when -t is
	 * absent or empty, and it is forced to 0 when the text is not a valid short.
	 */
	short traceLevel;
	String userName;
	String password;
	String configPath;
	/**
	 * Used as the input schema when neither -sn nor -db is given. Either option overwrites it, and
	 * the last one on the command line wins.
	 */
	String inputSchemaName = "default";
	String outputSchemaName;
	String scratchSchemaName;
	String hiveServer;
	String hivePort;
	private String dbMaxText;
	/**
	 * Keeps 32767 when -dbmxtxt is absent or empty, because validation only parses dbMaxText when
	 * it has text. A value that fails to parse sets this to 0, not back to 32767.
	 */
	int dbMaxTextInt = 32767;
	
	String jdbcCustomURI;
	String jdbcProperties;
	
	// input arguments
	String inputTableName;
	
	// output arguments
	String outputTableName;
	String outputTableOptions;
	
	// SAS metadata
	Hdmd inputHDMDObject;
	String inputMetadataFileName;
	String outputMetadataFileName;
	String templateInputMetadataFileName;
	String templateOutputMetadataFileName;
	String outputFolder;
	String epTempFolder;
	
	// EP DS2 program arguments
	String itemStoreFile;
	/**
	 * Set to true only by -is, in the same step that stores itemStoreFile, so the two fields
	 * always change together during parsing.
	 */
	boolean isItemStore;
	String ds2File;
	String userFormat;
	String keepListFile;
	String keepListColumns;
	String caThreadItemStoreFile;
	String caThreadDS2File;
	String caThreadKeepListFile;
	String caThreadKeepListColumns;
	String caDataItemStoreFile;
	String caDataDS2File;
	String caDataKeepListFile;
	String caDataKeepListColumns;
	String caThreadPartitionByColumns;
	String caThreadLocalOrderByColumns;
	String caDataPartitionByColumns;
	String caDataLocalOrderByColumns;
	String renamedColumns;
	
	// EP grid arguments
	String gridParmsFile;
	String gridWorkerNodes;
	/**
	 * Numeric form of gridWorkerNodes from -gwn, derived in commonArgumentValidation. A value that
	 * does not parse yields 0.
	 */
	int gridWorkerNodesInt;
	
	// output file arguments
	String outputDelimiter;
	String outputTextQualifier;
	String outputFileType;
	String outputFileFormat;
	String outputRecordFormat;
	String outputFormatClass;
	String outputKeyClass;
	String outputValueClass;
	
	// MapRed arguments
	String mapOutputKeyClass;
	String mapOutputValueClass;
	String inputFileName;
	String inputFormatClass;
	String combinerClass;
	String groupComparatorClass;
	String mapClass;
	String partitionerClass;
	String reduceClass;
	String reduceTasks;
	String mapTasks;
	String sortComparatorClass;
	String workingDir;
	
	// SAS Session arguments
	String sasSessionCEI;	
	/**
	 * Numeric form of sasSessionCEI from -cei. Like outputCEIInt, it becomes 0 when the text
	 * cannot be parsed as an int.
	 */
	int sasSessionCEIInt;
	String outputCEI;
	int outputCEIInt;
	String locale;
	/**
	 * The defaults "en" and "US" apply unless -lang or -country replace them.
	 */
	String language = "en";
	String country = "US";
	
	// user extensions
	String customJar;
	
	// map red job types
	int epJobType = JobType.SCORINGACCELERATOR.getType();
	/**
	 * Starts as SCORINGACCELERATOR and is recomputed from epJobType in commonArgumentValidation. A
	 * -type value therefore affects this field only after validation has run.
	 */
	JobType jobType = JobType.SCORINGACCELERATOR;
	
	// miscellaneous options
	boolean isOverwrite;
	boolean isOutSnappyCompress;
	boolean isAsynch;
	boolean isVerbose;
	boolean isKeepTempDir;
	/**
	 * Set by the -spark flag in parseArguments and also reset and recomputed by isSpark(String[]),
	 * which run calls before any parsing happens.
	 */
	boolean isSpark;
	
	String bytesPerCharacter;
	/**
	 * Numeric form of bytesPerCharacter from -bpc. It is 0 when the option is absent or cannot be
	 * parsed.
	 */
	int bytesPerCharacterInt;
	
	/*
	 * Resource Management arguments
	 */
	int rmInputThreads;
	int rmOutputThreads;
	int rmComputeThreads;
	int rmOptimalInputBufferSize;
	
	int rmGridOutputMRConcurrentNode;
	int rmGridOutputMRTasksPerNode;
	long rmGridOutputTableSize;
	
	/**
	 * These Spark resource fields also produce entries in _PROPERTIES when parsed. For example,
	 * -rmse 4 stores 4 here and adds "spark.executor.instances=4".
	 */
	int rmSparkExecutors;
	int rmSparkExecutorMemory;
	int rmSparkCoresPerExecutor;
	int rmSparkCoresPerTask;
	int rmEpcsTimeOut;

	/*
	 * Spark SQL arguments
	 */
	String scalaProgram;
	String scalaProgramFile;
	/**
	 * Defaults to CLASS. -scalamodeshell and -scalamodeclass both overwrite it, so whichever of
	 * the two appears last decides the mode.
	 */
	ScalaMode scalaMode = ScalaMode.CLASS;
	String sparkSQLStmt;
	/**
	 * Comma-separated list with each column wrapped in backticks, for Spark SQL. It is null when
	 * no -sqlcl was given.
	 */
	String sparkSelectColumnList;
	/**
	 * The same columns as sparkSelectColumnList but without backticks, for use in the job
	 * configuration. It is null when no -sqlcl was given.
	 */
	String jobConfSelectColumnList;
	String sparkSelectOptions;
	
	/**
	 * Creates only the two list fields, leaving every option at its default. main uses this form,
	 * so the instance ToolRunner receives never parses arguments itself.
	 */
	Dispatcher()
	{
		_PROPERTIES = new Vector<String>();
		_SPARK_SELECT_COLUMN_LIST = new Vector<String>();
	}
	
	/**
	 * Stores the given credentials first, so a later -u or -pwd in args overrides them during
	 * parsing.
	 */
	Dispatcher(String [] args, String userName, String password) throws IOException 
	{
		this();
		
		/*
		 * Save the user name and password for later use
		 */
		this.userName = userName;
		this.password = password;
		
		// Parsing and validation run only when there are at least two arguments. A single argument
		// such as "-f" is ignored, leaving isOverwrite false and every numeric companion field at
		// its initial value.
		if ( args != null && args.length > 1 )
		{
			parseArguments(args);
			commonArgumentValidation();
		}
	}
	
	/**
	 * These three getters return values set by parsing and validation. Before those run, they give
	 * false, false and 0.
	 */
	boolean isAsynch()
	{
		return isAsynch;
	}
	
	boolean isVerbose()
	{
		return isVerbose;
	}
	
	short getTraceLevel()
	{
		return traceLevel;
	}
	
	/**
	 * Converts the numeric string options, falling back to 0 on invalid values.
	 */
	private void commonArgumentValidation()
	{		
		/*
		 * Set the job type
		 */
		jobType = JobType.getJobType(epJobType);

		// Empty or missing text leaves traceLevel at 0. Bad text such as "x" rewrites
		// traceLevelStr to "0", so the string and numeric forms stay consistent. Each option pair
		// below follows the same pattern.
		if ( traceLevelStr != null && traceLevelStr.length() > 0 )
		{
			try
			{
				traceLevel = Short.parseShort(traceLevelStr);
			}
			catch(NumberFormatException nfe)
			{
				traceLevelStr = "0";
				traceLevel = 0;
			}
		}
		
		if ( sasSessionCEI != null && sasSessionCEI.length() > 0 )
		{
			try
			{
				sasSessionCEIInt = Integer.parseInt(sasSessionCEI);
			}
			catch(NumberFormatException nfe)
			{
				sasSessionCEI = "0";
				sasSessionCEIInt = 0;
			}
		}
		
		if ( outputCEI != null && outputCEI.length() > 0 )
		{
			try
			{
				outputCEIInt = Integer.parseInt(outputCEI);
			}
			catch(NumberFormatException nfe)
			{
				outputCEI = "0";
				outputCEIInt = 0;
			}
		}
		
		// This branch is the only way dbMaxTextInt leaves its 32767 default. For example,
		// "-dbmxtxt 1024" gives 1024 and "-dbmxtxt abc" gives 0.
		if ( dbMaxText != null && dbMaxText.length() > 0 )
		{
			try
			{
				dbMaxTextInt = Integer.parseInt(dbMaxText);
			}
			catch(NumberFormatException nfe)
			{
				dbMaxText = "0";
				dbMaxTextInt = 0;
			}
		}
		
		if ( bytesPerCharacter != null && bytesPerCharacter.length() > 0 )
		{
			try
			{
				bytesPerCharacterInt = Integer.parseInt(bytesPerCharacter);
			}
			catch(NumberFormatException nfe)
			{
				bytesPerCharacter = "0";
				bytesPerCharacterInt = 0;
			}
		}
		
		if ( gridWorkerNodes != null && gridWorkerNodes.length() > 0 )
		{
			try
			{
				gridWorkerNodesInt = Integer.parseInt(gridWorkerNodes);
			}
			catch(NumberFormatException nfe)
			{
				gridWorkerNodes = "0";
				gridWorkerNodesInt = 0;
			}
		}
		
		/*
		 * Process the Spark Column list - from -sqlcl
		 */
		if ( _SPARK_SELECT_COLUMN_LIST.size() > 0 )
		{
			// The two buffers are filled in the same loop, so both lists hold the same columns in
			// the same order.
			StringBuffer sparkBuffer = new StringBuffer();
			StringBuffer jobConfBuffer = new StringBuffer();
			
			Iterator<String> itCols = _SPARK_SELECT_COLUMN_LIST.iterator();
			while( itCols.hasNext() )
			{
				String colName = itCols.next();
				// Backticks quote each name for Spark SQL, so names with spaces or reserved words
				// stay intact. For example, -sqlcl a -sqlcl "b c" yields "`a`,`b c`" here and "a,b
				// c" in the jobconf list.
				sparkBuffer.append("`"+colName+"`");
				
				jobConfBuffer.append(colName);
				
				// A comma is added only when another column follows, so neither list ends with a
				// separator. A single column gives just "`a`" and "a".
				if ( itCols.hasNext() )
				{
					sparkBuffer.append(",");
					jobConfBuffer.append(",");
				}
			}
			
			// for use with Spark only
			sparkSelectColumnList = sparkBuffer.toString();
			
			// for use with jobconf
			jobConfSelectColumnList = jobConfBuffer.toString();
		}
		else
		{
			// Without any -sqlcl, both derived lists are reset to null rather than empty strings,
			// so later code can tell that no column list was given.
			sparkSelectColumnList = null;
			jobConfSelectColumnList = null;
		}
	}
	
	/**
	 * Builds the usage text that parseArguments logs when -h, -H or -? is seen. The text is not
	 * generated from the parser, so options added to parseArguments must also be added here by
	 * hand.
	 */
	private String getHelp()
	{
		return new String(
				"\n"+
				" HIVE Options:\n" +
				"   -sn       <SchemaName>\n"+
				"             Specifies the schema name.\n"+
				"\n" +
				"   -osn      <OutputSchemaName>\n"+
				"             Specifies the output schema name.\n"+
				"\n" +
				"   -dbport   <PortNumber>\n"+
				"             Specifies the port number of the database server.\n"+
				"\n" +
				"   -dbserver <ServerName>\n"+
				"             Specifies the name of the Database server to connect to.\n"+
				"\n" +
				"\n" +
				"Map Reduce Classes:\n" +
				"   -if       <InputFormatClassName>\n"+
				"             Specifies the name of input format class in dot notation.\n"+
				"\n" +
				"   -of       <OutputFormatClassName>\n"+
				"             Specifies the name of the output format class in dot notation.\n"+
				"\n" +
				"   -co       <CombinerClassName>\n"+
				"             Specifies the name of the combiner class in dot notation."+
				"   -gco      <GroupCompareClassName>\n"+
				"             Specifies the name of the grouping comparator (GroupComparator) class in dot notation.\n"+
				"\n" +
				"   -sc       <SortCompareClassName>\n"+
				"             Specifies the name of the sort comparator class in dot notation.\n"+
				"\n" +
				"   -map      <MapClassName>\n"+
				"             Specifies the name of the map class in dot notation. A map class contains elements that are formed by the combination of a key value and a mapped value.\n"+
				"\n" +
				"   -par      <PartitionerClassName>\n"+
				"             Specifies the name of the partitioner class in dot notation. A partitioner class controls the partitioning of the keys of the intermediate map-outputs.\n"+
				"\n" +
				"   -red      <ReduceClassName>\n"+
				"             Specifies the name of the reducer class in dot notation. The reduce class reduces a set of intermediate values that share a key to a smaller set of values.\n"+
				"\n" +
				"   -okc      <OutputKeyClassName>\n"+
				"             Specifies the name of the output key class in dot notation.\n"+
				"\n" +
				"   -ovc      <OutputValueClassName>\n"+
				"             Specifies the name of the output value class in dot notation.\n"+
				"\n" +
				"\n" +
				"Map Reduce additional options:\n" +
				"   -j        <CustomReaderJAR>\n"+
				"             Specifies the JAR file that contains the user provided custom reader.\n"+
				"\n" +
				"   -p        <List of properties>\n"+
				"             Specifies a property and its value. Property name and value are separated by '=' sign.\n"+
				"\n" +
				"   -rt       <ReduceTasks>\n"+
				"             Specifies the number of reduce tasks.\n"+
				"\n" +
				"   -mt       <MapTasks>\n"+
				"             Specifies the number of map tasks.\n"+
				"\n" +
				"   -wd       <WorkingDir>\n"+
				"             Specifies the name of the HDFS working directory path.\n"+
				"\n" +
				"\n" +
				"SAS Embedded Process I/O options:\n" +
				"   -f\n"+
				"             Forces deletion of output data directory before running the Map Reduce job.\n"+
				"\n" +
				"   -id       <InputDataDir>\n"+
				"             Specifies the HDFS path to the Map Reduce input data directory or file name.\n"+
				"\n" +
				"   -im       <InputMetadataFile>\n"+
				"             Specifies the name of input metadata file on HDFS.\n"+
				"\n" +
				"   -it       <InputTableName>\n"+
				"             Specifies the input table name.\n"+
				"\n" +
				"   -tm       <TemplateMetadataFile>\n"+
				"             Specifies the name of Code Accelerator template metadata file on HDFS.\n"+
				"\n" +
				"   -od       <OutputDataDir>\n"+
				"             Specifies the name of the directory where the output files will be stored.\n"+
				"\n" +
				"   -om       <OutputMetadataDir>\n"+
				"             Specifies the name of the directory where the output metadata file will be stored.\n"+
				"\n" +
				"   -ot       <OutputTableName>\n"+
				"             Specifies the output table name.\n"+
				"\n" +
				"   -oto      <OutputTableOptions>\n"+
				"             User-specified options that is appended to the Hive CREATE TABLE statement.\n"+
				"\n" +
				"   -rf       <OutputRecordFormat>\n"+
				"             Specify the format of the output record produced by the Embedded Process Server. Valid formats are: DELIMITED or FIXED.\n"+
				"\n" +
				"\n" +
				"SAS Embedded Process DS2 options:\n" +
				"   -ds       <DS2Program>\n"+
				"             Specifies the DS2 program that will be executed by the Embedded Process Server.\n"+
				"\n" +
				"   -is       <ItemStore>\n"+
				"             Specifies the name of the item store that contains the analytic store where the score program is stored.\n"+
				"\n" +
				"   -gp       <GridParms location>\n"+
				"             Specifies the location of the Grid Parms passed to the Embedded Process.\n"+
				"\n" +
				"   -kl       <KeepListFileName>\n"+
				"             Specifies the file name that contains the keep columns. The list of keep columns that will supplied to the DS2 program.\n"+
				"\n" +
				"   -uf       <ScoreFormatFile>\n"+
				"             Specifies the user defined input format file that will be supplied to the DS2 program.\n"+
				"\n" +
				"\n" +
				"SAS Embedded Process Locale options:\n" +
				"   -cei      <NLSCei>\n"+
				"             Specifies the SAS Session encoding.\n"+
				"\n" +
				"   -locale   <Locale>\n"+
				"             Specifies the locale.\n"+
				"\n" +
				"   -lang     <Language>\n"+
				"             Specifies the language.\n"+
				"\n" +
				"   -country  <Country>\n"+
				"             Specifies the country.\n"+
				"\n" +
				"\n" +
				"SAS Embedded Process additional options:\n" +
				"   -a             Run the model asynchronously.\n"+
				"\n" +
				"   -tmp      <EP Temporarty folder on HDFS>\n"+
				"             Specifies the Embedded Process temporary folder on HDFS.\n"+
				"\n" +
				"   -t        <TraceLevel 0-10>\n"+
				"             Specifies the trace level upon which the Embedded Process Server will run.\n"+
				"\n" +
				"   -type     <EP Job Type>\n"+
				"             Specifies the type of MR job the will be executed. Possible values are (SA, CA, CASIN, CASOUT, HPAIN, HPAOUT, LOCAL).\n"+
				"\n" +
				"   -u        <UserName>\n"+
				"             Specifies the user that will be used to connect to the Hadoop cluster. If not specified, the current OS user will be used.\n"+
				"\n" +
				"   -pwd      <Password>\n"+
				"             Specifies the user's password.\n"+
				"\n" +
				"   -v\n"+
				"             Monitors a job and print status in real-time as progress is made.\n"+
				"\n" +
				"   -keeptemp\n"+
				"             Specifies the temporary folders should not be delete after job completion.\n"+
				"\n"
				);
	}
	
	/**
	 * Walks the arguments left to right. An option that takes a value reads it by advancing
	 * argIndex, so the value is skipped as a flag. A bare flag only sets a boolean. A repeated
	 * scalar option keeps its last value, while -p, -sqlcl and the Spark resource options
	 * accumulate entries. The method returns true whenever it finishes without throwing.
	 */
	boolean parseArguments(String[] args) throws IOException
	{
		/*
		 * loop through the list of arguments. If the client passes in an unknown argument, 
		 * bail out.
		 */
		String currentArg = null;
		for( int argIndex = 0 ; argIndex < args.length; argIndex++ )
		{
			currentArg = (String) args[argIndex];
			
			if ( (currentArg != null && currentArg.equals("-dbserver")) ||
				 (currentArg != null && currentArg.equals("-hiveserver")) )
			{
				// The pre-increment consumes the next array element as this option's value, and
				// the loop's own increment then moves past it. Every value-taking branch below
				// relies on this same two-step advance.
				hiveServer = (String)args[++argIndex];
			}
			else if ( (currentArg != null && currentArg.equals("-dbport")) ||
					  (currentArg != null && currentArg.equals("-hiveport")) )
			{
				hivePort = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-u") )
			{
				userName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-pwd") )
			{
				password = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-confpath") )
			{
				configPath = (String)args[++argIndex];
			}
			else if ( (currentArg != null && currentArg.equals("-sn")) ||
					  (currentArg != null && currentArg.equals("-db")) )
			{
				inputSchemaName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-osn") )
			{
				outputSchemaName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-ssn") )
			{
				scratchSchemaName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-jdbcuri") )
			{
				jdbcCustomURI = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-jdbcprop") )
			{
				jdbcProperties = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-id") )
			{
				inputFileName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-if") )
			{
				inputFormatClass = (String)args[++argIndex];
			}			
			else if ( currentArg != null && currentArg.equals("-co") )
			{
				combinerClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-gco") )
			{
				groupComparatorClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-map") )
			{
				mapClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-par") )
			{
				partitionerClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-red") )
			{
				reduceClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-rt") )
			{
				reduceTasks = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-mt") )
			{
				mapTasks = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-sc") )
			{
				sortComparatorClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-wd") )
			{
				workingDir = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-it") )
			{
				inputTableName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-ot") )
			{
				outputTableName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-oto") )
			{
				outputTableOptions = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-im") )
			{
				inputMetadataFileName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-tm") )
			{
				templateInputMetadataFileName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-tom") )
			{
				templateOutputMetadataFileName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-om") )
			{
				outputMetadataFileName = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-od") )
			{
				outputFolder = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-okc") )
			{
				outputKeyClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-ovc") )
			{
				outputValueClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-mokc") )
			{
				mapOutputKeyClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-movc") )
			{
				mapOutputValueClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-cei") )
			{
				sasSessionCEI = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-ceiout") )
			{
				outputCEI = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-locale") )
			{
				locale = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-lang") )
			{
				language = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-country") )
			{
				country = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-gp") )
			{
				gridParmsFile = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-gwn") )
			{
				gridWorkerNodes = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-tmp") )
			{
				epTempFolder = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-dbmxtxt") )
			{
				dbMaxText = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-bpc") )
			{
				bytesPerCharacter = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-renamed") )
			{
				renamedColumns = (String)args[++argIndex];
			}
			/*
			 * DS2 & USER Format args
			 */
			else if ( currentArg != null && currentArg.equals("-is") )
			{
				/*
				 * Get the item store file name and set the boolean to true.
				 */
				itemStoreFile = (String)args[++argIndex];
				// Only this branch sets isItemStore, so an item store given any other way leaves
				// the flag false.
				isItemStore = true;
			}
			else if ( currentArg != null && currentArg.equals("-ds") )
			{
				ds2File = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-uf") )
			{
				userFormat = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-kl") )
			{
				keepListFile = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-klc") )
			{
				keepListColumns = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-thread_as") )
			{
				caThreadItemStoreFile = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-thread_ds") )
			{
				caThreadDS2File = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-thread_kl") )
			{
				caThreadKeepListFile = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-thread_klc") )
			{
				caThreadKeepListColumns = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-data_ds") )
			{
				caDataDS2File = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-data_kl") )
			{
				caDataKeepListFile = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-data_klc") )
			{
				caDataKeepListColumns = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-thread_pbc") )
			{
				caThreadPartitionByColumns = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-thread_lobc") )
			{
				caThreadLocalOrderByColumns = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-data_pbc") )
			{
				caDataPartitionByColumns = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-data_lobc") )
			{
				caDataLocalOrderByColumns = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-of") )
			{
				outputFormatClass = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-rf") )
			{
				outputRecordFormat = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-odlt") )
			{
				outputDelimiter = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-otxq") )
			{
				outputTextQualifier = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-oft") )
			{
				outputFileType = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-off") )
			{
				outputFileFormat = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-j") )
			{
				customJar = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-f") )
			{
				isOverwrite = true;
			}
			else if ( currentArg != null && currentArg.equals("-osc") )
			{
				isOutSnappyCompress = true;
			}
			else if ( currentArg != null && currentArg.equals("-type") )
			{
				// The text is converted at once, so a non-numeric -type throws
				// NumberFormatException out of parseArguments. The job type itself is resolved
				// later, in commonArgumentValidation.
				epJobType = new Integer((String)args[++argIndex]).intValue();
			}
			else if ( currentArg != null && currentArg.equals("-p") )
			{
				// The value is stored unchanged, with no check that it contains '=', and it keeps
				// its place relative to properties generated by the resource options.
				_PROPERTIES.add((String)args[++argIndex]);
			}
			else if ( currentArg != null && currentArg.equals("-t") )
			{
				traceLevelStr = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-a") )
			{
				isAsynch = true;
			}
			else if ( currentArg != null && currentArg.equals("-spark") )
			{
				isSpark = true;
			}
			else if ( currentArg != null && currentArg.equals("-v") )
			{
				isVerbose = true;
			}
			else if ( currentArg != null && currentArg.equals("-keeptemp") )
			{
				isKeepTempDir = true;
			}
			/*
			 * Resource Manager Arguments
			 */
			else if ( currentArg != null && currentArg.equals("-rmit") )
			{
				// The resource options parse their values immediately, with no fallback. Unlike
				// the string-stored numbers handled in commonArgumentValidation, bad text here
				// propagates NumberFormatException to the caller.
				rmInputThreads = Integer.parseInt((String)args[++argIndex]);
			}
			else if ( currentArg != null && currentArg.equals("-rmot") )
			{
				rmOutputThreads = Integer.parseInt((String)args[++argIndex]);
			}
			else if ( currentArg != null && currentArg.equals("-rmct") )
			{
				rmComputeThreads = Integer.parseInt((String)args[++argIndex]);
			}
			else if ( currentArg != null && currentArg.equals("-rmobs") )
			{
				rmOptimalInputBufferSize = Integer.parseInt((String)args[++argIndex]);
			}
			/*
			 * Grid Resources
			 */
			else if ( currentArg != null && currentArg.equals("-rmmrn") )
			{
				rmGridOutputMRConcurrentNode = Integer.parseInt((String)args[++argIndex]);
			}
			else if ( currentArg != null && currentArg.equals("-rmmrtpn") )
			{
				rmGridOutputMRTasksPerNode = Integer.parseInt((String)args[++argIndex]);
			}
			else if ( currentArg != null && currentArg.equals("-rmots") )
			{
				rmGridOutputTableSize = Long.parseLong((String)args[++argIndex]);
			}
			/*
			 * Spark Resources
			 */
			else if ( currentArg != null && currentArg.equals("-rmscpe") )
			{
				// Each Spark resource option both stores its number and adds the matching Spark
				// property. For example, -rmscpe 2 adds "spark.executor.cores=2".
				rmSparkCoresPerExecutor = Integer.parseInt((String)args[++argIndex]);
				
				// set the jobconf/properties
				_PROPERTIES.add("spark.executor.cores="+rmSparkCoresPerExecutor);
			}
			else if ( currentArg != null && currentArg.equals("-rmscpt") )
			{
				rmSparkCoresPerTask = Integer.parseInt((String)args[++argIndex]);
				
				// set the jobconf/properties
				_PROPERTIES.add("spark.task.cpus="+rmSparkCoresPerTask);
			}
			else if ( currentArg != null && currentArg.equals("-rmsem") )
			{
				// The number is treated as gigabytes, because "g" is appended when forming the
				// property. For example, -rmsem 8 adds "spark.executor.memory=8g".
				rmSparkExecutorMemory = Integer.parseInt((String)args[++argIndex]);
				
				// set the jobconf/properties
				_PROPERTIES.add("spark.executor.memory="+rmSparkExecutorMemory+"g");
			}
			else if ( currentArg != null && currentArg.equals("-rmse") )
			{
				rmSparkExecutors = Integer.parseInt((String)args[++argIndex]);
				
				// set the jobconf/properties
				_PROPERTIES.add("spark.executor.instances="+rmSparkExecutors);
			}
			else if ( currentArg != null && currentArg.equals("-rmtimeout") )
			{
				// The timeout becomes a property whose name comes from InputParms, so it travels
				// in _PROPERTIES like the Spark settings do.
				rmEpcsTimeOut = Integer.parseInt((String)args[++argIndex]);
				
				// set the jobconf/properties
				_PROPERTIES.add(InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT.getConfigParm()+"="+rmEpcsTimeOut);
			}
			/*
			 * SparkSQL Options
			 */
			else if ( currentArg != null && currentArg.equals("-scala") )
			{
				scalaProgram = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-scalafile") )
			{
				scalaProgramFile = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-scalamodeshell") )
			{
				scalaMode = ScalaMode.SHELL;
			}
			else if ( currentArg != null && currentArg.equals("-scalamodeclass") )
			{
				scalaMode = ScalaMode.CLASS;
			}
			else if ( currentArg != null && currentArg.equals("-sqlcl") )
			{
				// Names are trimmed before storing, so " a " and "a" produce the same quoted
				// column later.
				_SPARK_SELECT_COLUMN_LIST.add(((String)args[++argIndex]).trim());
			}
			else if ( currentArg != null && currentArg.equals("-sqlso") )
			{
				sparkSelectOptions = (String)args[++argIndex];
			}
			else if ( currentArg != null && currentArg.equals("-sqlstmt") )
			{
				sparkSQLStmt = (String)args[++argIndex];
			}
			else if ( (currentArg != null && currentArg.equalsIgnoreCase("-h")) || 
					  (currentArg != null && currentArg.equals("-?") ) )
			{
				/*
				 * Display Help and exit
				 */
				logger.info(getHelp());
				// Help exits the whole JVM with status -1 after logging the usage text. Any
				// options parsed before -h are therefore never used.
				System.exit(-1);
			}
			else
			{
				// Any unrecognised option, including a null array element, stops parsing with an
				// IOException that names the offending text. Fields set by earlier options keep
				// their values.
				throw new IOException("HDEPCLI Dispatcher: An invalid option was specified: "+currentArg+".");
			}
		}
		
		return true;
	}
	
	boolean isSpark()
	{
		return isSpark;
	}
	
	/**
	 * Scans the arguments for the -spark option.
	 */
	boolean isSpark(String [] args)
	{
		// Checks only for the -spark flag, without parsing anything else, so run can pick a
		// dispatcher before any full parse happens.
		int argIndex = 0;
		String currentArg = null;
		
		// Resetting first means a previous true value does not persist when these args lack
		// -spark.
		isSpark = false;
		for( ; argIndex < args.length; argIndex++ )
		{
			currentArg = (String) args[argIndex];
			if ( currentArg != null && currentArg.equals("-spark") )
			{
				isSpark = true;
				// Stops at the first match, because one -spark is enough to choose the Spark path.
				break;
			}	
		}
		
		return isSpark;
	}
	
	/**
	 * Reads the dispatcher's counters and job details into a fixed-layout text block that run
	 * logs. Any counter that is missing reads as 0, and the final status line shows SUCCEEDED only
	 * for JobStatus.SUCCEEDED.
	 */
	String getJobSummaryString(MapRedDispatcher dispatcher) throws IOException
	{
		/* 
		 * Build the job summary from the job counters
		 */
		Counters counters = dispatcher.getJobCounters();
		
		long splits = 0;
		long inputRecords = 0;
		long inputBytes = 0;
		long transcodeErrors = 0;
		long truncationErrors = 0;
		long outputRecords = 0;
		long outputBytes = 0;
		
		// When no counters are available, every count below stays 0 and the summary still prints,
		// so a job that fails early still gets a full summary block.
		if ( counters != null )
		{
			Counter counterSplits = counters.findCounter(GlobalCounter.SPLITS);
			if ( counterSplits != null )
				splits = counterSplits.getValue();
			
			Counter counterInputRecords = counters.findCounter(GlobalCounter.INPUT_RECORDS);
			if ( counterInputRecords != null )
				inputRecords = counterInputRecords.getValue();
			
			Counter counterInputBytes = counters.findCounter(GlobalCounter.INPUT_BYTES);
			if ( counterInputBytes != null )
				inputBytes = counterInputBytes.getValue();
			
			Counter counterTranscodeErrors = counters.findCounter(GlobalCounter.TRANSCODE_ERRORS);
			if ( counterTranscodeErrors != null )
				transcodeErrors = counterTranscodeErrors.getValue();
			
			Counter counterTruncationErrors = counters.findCounter(GlobalCounter.TRUNCATIONS);
			if ( counterTruncationErrors != null )
				truncationErrors = counterTruncationErrors.getValue();
			
			Counter counterOutputRecords = counters.findCounter(GlobalCounter.OUTPUT_RECORDS);
			if ( counterOutputRecords != null )
				outputRecords = counterOutputRecords.getValue();
			
			Counter counterOutputBytes = counters.findCounter(GlobalCounter.OUTPUT_BYTES);
			if ( counterOutputBytes != null )
				outputBytes = counterOutputBytes.getValue();
			
		}
		// Any job state other than SUCCEEDED, including running, preparing or killed, prints as
		// FAILED. The Job ID line joins the job identifier and the numeric ID with an underscore.
		String summary = 
				"Job Summary:\n"+ 
			    "  Final Status ........: "+ (dispatcher.getJobState() == JobStatus.SUCCEEDED ? "SUCCEEDED" : "FAILED") +"\n"+
			    "  Job ID ..............: "+ dispatcher.getJobIdentifier() + "_" + dispatcher.getID() + "\n" +
			    "  Job Name ............: "+ dispatcher.getJobName() +"\n"+
			    "  Tracking URL ........: "+ dispatcher.getTrackingURL() + "\n" +
			    "  Number of splits ....: "+ splits +"\n"+
			    "  Input records .......: "+ inputRecords +"\n"+
			    "  Input bytes .........: "+ inputBytes +"\n"+
			    "  Transcode errors ....: "+ transcodeErrors + "\n" +
			    "  Truncation errors ...: "+ truncationErrors + "\n" +
			    "  Output records ......: "+ outputRecords + "\n" +
			    "  Output bytes ........: "+ outputBytes + "\n" +
			    "  Failure Info ........: "+ dispatcher.getFailureInfo() +"\n" ;
				
		return summary;
	}
	
	/**
	 * Invoked by ToolRunner; runs the job as a MapReduce or Spark job.
	 */
	@Override
	public int run(String [] args) throws Exception 
	{
		// Stays -1 unless a MapReduce or Spark job reports successful completion. The local-job
		// path returns 0 on its own.
		int rc = -1;

		// This choice is made from the raw arguments before any dispatcher exists. Each dispatcher
		// is then built from those same arguments and parses them separately.
		if ( isSpark(args) == false )
		{
			// On the path from main, userName and password are still null here, because this
			// instance was created without parsing. Any -u or -pwd value must be parsed by the
			// dispatcher from args.
			MapRedDispatcher mapRedDispatcher = new MapRedDispatcher(getConf(), args, userName, password);
			
			// A local job runs in place and returns 0 as soon as runLocalJob returns. It skips
			// submission, the tracking URL and the job summary.
			if ( mapRedDispatcher.isJobTypeLocal() )
			{
				mapRedDispatcher.runLocalJob();
				return 0;
			}
			
			/*
			 * Submit the job
			 */
			mapRedDispatcher.submit();
			
			/*
			 * Output job monitor URL
			 */
			logger.info("Tracking URL: "+ mapRedDispatcher.getTrackingURL());
			// With -v, monitorAndPrintJob blocks and reports progress until the job ends.
			// waitForCompletion then mainly supplies the success result.
			if ( mapRedDispatcher.isVerbose() )
			{
				/*
				 * Monitor the job until it completes
				 */
				mapRedDispatcher.getRunningJob().monitorAndPrintJob();
			}
			
			// Without -v, this call is what makes run wait for the job to finish. Without it, the
			// summary could be built while the job is still running.
			if ( mapRedDispatcher.waitForCompletion() == true )
			{
				rc = 0;
			}
			
			// The summary is logged whether or not the job succeeded, so failed runs also show
			// their counters and failure information.
			String jobSummary = getJobSummaryString(mapRedDispatcher);
			logger.info("\n"+jobSummary);
		}
		else
		{
			// The Spark path logs no job summary. Only the result of waitForCompletion decides the
			// return code.
			SparkDispatcher sparkDispatcher = new SparkDispatcher(getConf(), args, userName, password);
			sparkDispatcher.submit();
			
			if ( sparkDispatcher.waitForCompletion() == true )
			{
				rc = 0;
			}
		}
		
		return rc;
	}
	
	/**
	 * ToolRunner removes generic Hadoop options such as -D and -conf, applies them to this
	 * instance's configuration, and passes the rest to run. Because getConf is still null here,
	 * ToolRunner creates a new configuration.
	 */
	private int dispatch(String [] args) throws Exception 
	{
		int rc = ToolRunner.run(getConf(), this, args);
		
		return rc;
	}
	
	public static void main(String[] args) throws Exception 
	{
		/*
		 * Run the job
		 */
		Dispatcher dispatchClient = new Dispatcher();
		// Exits with the value from run, which is 0 on success and -1 otherwise. Exceptions thrown
		// by run propagate out of main instead.
		System.exit(dispatchClient.dispatch(args));
	}
}

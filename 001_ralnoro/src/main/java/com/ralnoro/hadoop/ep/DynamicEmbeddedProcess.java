package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.KeepListConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.output.OutputInterface;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/**
 * The DynamicEmbeddedProcess class is responsible to interact with the SAS EP Embedded Process 
 * during the DS2 execution.
 * 
 * 
 *
 */
public class DynamicEmbeddedProcess extends EPNativeInterface 
{
	private static final Logger logger = Logger.getLogger(DynamicEmbeddedProcess.class);
	/**
	 * Created only on the first getInstance call, so job IDs number from 1 within each JVM.
	 */
	private static AtomicLong requestNumber;
	
	/**
	 * Synchronized so concurrent first calls boot the environment only once per JVM.
	 */
	public static synchronized DynamicEmbeddedProcess getInstance() throws IOException
	{
		if (epNativeInterface == null)
		{
			requestNumber = new AtomicLong();
			
			epNativeInterface = new DynamicEmbeddedProcess();
			// tkBoot is skipped when the native library is absent, leaving epEnvh unset.
			if (isNativeLibraryLoaded())
			{
				((DynamicEmbeddedProcess)epNativeInterface).tkBoot();
			}
		}
		return (DynamicEmbeddedProcess)epNativeInterface;
	}
	
	
	/**
	 * Boot the EP Environment. 
	 * This method is invoked once per invocation of a TaskTracker JVM, the epEnvh field 
	 * in the EP task execution context is initialized with the value 
	 * that references the Embedded Process environment. 
	 * 
	 * There is a one-to-one mapping of embedded process environments to
	 * task trackers JVMs in that for every one of the JVM boot calls the embedded process library
	 * must assign a different unique environment handle. The environment is used 
	 * by the EP Mapper methods.  
	 * 
	 */
	private void tkBoot() throws IOException
	{
		language  = System.getProperty(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale.getDefault().getLanguage());
		country   = System.getProperty(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale.getDefault().getCountry());		
		// Zero is passed when the memory property is not set.
		long maxMemory     = Long.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), 0);
		StringBuilder buffer = new StringBuilder();

		String playpenPath = System.getProperty(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
		String tkPath = System.getProperty(InputParms.SAS_EP_TKPATH.getConfigParm(), "");
		
		// The playpen path goes first and the TK path second, joined by the platform path
		// separator only when both are non-empty, e.g. "/a" and "/b" give "/a:/b" on Unix.
		if (playpenPath != null && playpenPath.length() > 0)
		{
			buffer.append(playpenPath);
		}

		if (buffer.length() > 0 && tkPath != null && tkPath.length() > 0)
		{
			buffer.append(OSInformation.getPathSeparator());
		}

		if (tkPath != null && tkPath.length() > 0) 
		{
			buffer.append(tkPath);
		}

		tkPath = buffer.toString();
		
		// We are running in Debugger mode
		if (Boolean.getBoolean(InputParms.SAS_EP_DEBUG.getConfigParm()))
		{
			logger.info("Debugger will be invoked.");
			String cprPath = System.getProperty(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm(), "");
			String display = System.getProperty(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm(), null);
			String cprHome = System.getProperty(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm(), null);
			attachDebugger(cprPath, display, cprHome);
		}
		
		// Environment and JVM properties are dumped only when debug logging is enabled, but they
		// are logged at info level.
		if (logger.isDebugEnabled())
		{
			// ENV Properties
			Map<String, String> env = System.getenv();
			for (String envName : env.keySet())
			{
				logger.info("(ENV) " + envName + "=" + env.get(envName));
			}
			 	
			// JVM Properties
			Properties props = System.getProperties(); 
		    Set<Object> keys = props.keySet(); 
		    Iterator<Object> it = keys.iterator(); 
		    while (it.hasNext()) 
		    { 
		        String key = (String)it.next(); 
		        String value = (String)props.get(key); 
		        logger.info("(JVM PROP) " + key + "=" + value); 
		    } 
		    
		    logger.info("TKPATH=" + tkPath);
		}
		
		this.epEnvh = embeddedBootstrap(tkPath, maxMemory);
		// Any handle below 1 means the native boot failed.
		if (this.epEnvh < 1)
		{
			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("abnormal.termination.during.boot.phase.txt");
			throw new IOException(msgDetail);
		}
	}

	
	/**
	 * Create task environment. Once per Java MapReduce task.. Associate the task context 
	 * with SAS EP task environment.
	 * @param taskCtxt - EP task context 
	 * @return the task context holding the native EP task environment handle
	 * @throws IOException - exception indicating the cause of the failure 
	 */
	public TaskContext createTaskEnv(TaskContext taskCtxt) throws IOException
	{		
		int flags = 0;
		// Set before anything else so the task can be torn down even if creation fails later.
		taskCtxt.setEpEnvh(epEnvh); // associate to this environment - needed to tear down this task

		logger.info("Creating a new Embedded Process Task Environment."); 
		String inputMetadataFileName  = taskCtxt.getInputMetadataFileName();
        MetadataInfo inputMetadataInfo = taskCtxt.getInputMetadataInfo();
        byte [] inputMetadataXML = taskCtxt.getInputMetadataXML();
        String ds2FileName            = taskCtxt.getDs2FileName();
        byte[] ds2Bytes               = taskCtxt.getDs2Bytes();
        String userFormatFileName     = taskCtxt.getUserFormatFileName();
        byte[] userFormatBytes        = taskCtxt.getUserFormatBytes();
        String keepListFileName       = taskCtxt.getKeepListFileName();
        String keepListColumns        = taskCtxt.getKeepListColumns();
        String gridParmsFileName      = taskCtxt.getGridParmsFileName();
        byte[] gridParmsBytes         = taskCtxt.getGridParmsBytes();
        String clientOSName           = taskCtxt.getClientOSName();
        Configuration hadoopConfig    = taskCtxt.getHadoopConf();
        
        // Configuration lookup order is the task context, then the static cache, then a fresh
        // default Configuration.
        if (hadoopConfig == null)
        {
 	       hadoopConfig = HadoopConfigCache.getHadoopConf();        
 	       if (hadoopConfig == null)
 	       {
 	    	   hadoopConfig = new Configuration();
 	    	   logger.info("Creating a new configuration object.");
 	       }
 	       else
 	       {
 	    	   logger.info("Found a configuration object in the Hadoop Configuration cache.");
 	       }
        }
        else 
        {
 	       logger.info("Found a configuration object in task context.");
        }
        
        NativeBuffer userFormatNatBuffer = null;
        NativeBuffer keepListNatBuffer   = null;
        NativeBuffer gridParmsNatBuffer  = null;
        long ds2FormatNatBufAdd = 0;
        long userFormatNatBufLen = 0;
        long keepListBufferAdd = 0;
        long keepListBufferLen = 0;
        long gridParmsBufLen = 0;
        long gridParmsBufAdd = 0;
    
        // Metadata lookup order is the XML bytes, then the MetadataInfo, then the file name; an
        // error is thrown only when all three are missing.
        if (inputMetadataXML == null)
        {
        	if (inputMetadataInfo == null)
        	{
            	if (inputMetadataFileName == null || inputMetadataFileName.length() == 0)
            	{
        			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("mapper.configure.no.input.metadata.file.txt");
        			throw new IOException(msgDetail);
            	}
        		inputMetadataInfo = MapperUtil.getMetadataFromFile(inputMetadataFileName, hadoopConfig);
        	} 
        	inputMetadataXML = inputMetadataInfo.getHdmdBytes();
        }
        else if (inputMetadataInfo == null)
        {
        	inputMetadataInfo = new FileMetadata().getMetadata(inputMetadataXML);
        }
        
		// When only the XML bytes were supplied, inputMetadataInfo was parsed from them above.
		taskCtxt.setInputMetadataInfo(inputMetadataInfo);        
		if (taskCtxt.getInputFileName() == null || taskCtxt.getInputFileName().length() == 0)
		{
			taskCtxt.setInputFileName(inputMetadataInfo.getInputDir());
		}
    	NativeBuffer inputMetadataNatBuffer = NativeBuffer.allocateTKNative(0, inputMetadataXML.length);  // Free it in this method
    	inputMetadataNatBuffer.append(inputMetadataXML);
		long inHDMDBufferLen   = inputMetadataNatBuffer.getLength();
		long inHDMDBufferAdd   = inputMetadataNatBuffer.getAddress();
		
		String fileType = inputMetadataInfo.getFileType();
		if (fileType != null && fileType.equalsIgnoreCase("SPD"))
		{
			// Bit 0x80 in the flags int passed to the native side marks SPD input.
			flags |= TKEHDMD_BURNCLIENT_SPDE; // set the SPDE bit 
		}
		NativeBuffer ds2StoreNatBuffer = null; 
        long ds2StoreBufferAdd = 0;
        long ds2StoreBufferLen = 0;
        // DS2 code must come from either bytes or a file; the bytes win when both are given.
        if ((ds2FileName == null || ds2FileName.length() == 0) && (ds2Bytes == null || ds2Bytes.length == 0))       // one of these MUST be supplied
        {
			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.ds2.file.error.txt");
			throw new IOException(msgDetail);
        }
        else if (ds2Bytes != null && ds2Bytes.length > 0)     // preference to the bytes from the calling program
        {
            ds2StoreNatBuffer = NativeBuffer.allocateTKNative(0, ds2Bytes.length);  // Free it in this method
            ds2StoreNatBuffer.append(ds2Bytes);
            ds2StoreBufferAdd = ds2StoreNatBuffer.getAddress();
            ds2StoreBufferLen = ds2StoreNatBuffer.getLength();
        
            // The native copy now holds the code, so the Java array is dropped.
            taskCtxt.setDs2Bytes(null);                       // this should alow GC to release the java array backing this buffer
        }
        else											      // Read the DS2 from a file   
        {
            ds2StoreNatBuffer = UtilityFunctions.readFileIntoTKNativeBuffer(ds2FileName, hadoopConfig);  // Free it in this method
            ds2StoreBufferAdd = ds2StoreNatBuffer.getAddress();
            ds2StoreBufferLen = ds2StoreNatBuffer.getLength();
        }
        
        // Pick up the user format
        if (userFormatBytes != null && userFormatBytes.length > 0)
        {
        	userFormatNatBufLen = userFormatBytes.length;
            userFormatNatBuffer = NativeBuffer.allocateTKNative(0, userFormatNatBufLen);
            userFormatNatBuffer.append(userFormatBytes);
            ds2FormatNatBufAdd  = userFormatNatBuffer.getAddress();
        
            // The user format buffer is kept in the context rather than freed below, so it
            // outlives this method.
            taskCtxt.setUserFormatNatBuffer(userFormatNatBuffer);
            taskCtxt.setUserFormatBytes(null);               // this should alow GC to release the java array backing this buffer
        }
        else if (userFormatFileName != null && userFormatFileName.length() > 0)
        {
            userFormatNatBuffer = UtilityFunctions.readFileIntoTKNativeBuffer(userFormatFileName, hadoopConfig);
            ds2FormatNatBufAdd  = userFormatNatBuffer.getAddress();
            userFormatNatBufLen = userFormatNatBuffer.getLength();
            
            taskCtxt.setUserFormatNatBuffer(userFormatNatBuffer);
        }
        
        // Pick up the the keep list
        if (keepListFileName != null && keepListFileName.length() > 0)
        {
        	KeepListConfiguration keepConfig = new KeepListConfiguration(keepListFileName);
        	String keepList = keepConfig.get();
        	if (keepList != null && keepList.length() > 0)
        	{
        		byte[] keepBytes = keepList.getBytes();
               	keepListBufferLen = keepBytes.length;
                keepListNatBuffer = NativeBuffer.allocateTKNative(0, keepListBufferLen);  // Free it in this method
                keepListNatBuffer.append(keepBytes);
                keepListBufferAdd = keepListNatBuffer.getAddress();        		
        	}
        	// Closed only on the normal path; an exception from get() skips the close.
        	keepConfig.close();
        }
        else if (keepListColumns != null && keepListColumns.length() > 0)
        {
    		byte[] keepBytes = keepListColumns.getBytes();
           	keepListBufferLen = keepBytes.length;
            keepListNatBuffer = NativeBuffer.allocateTKNative(0, keepListBufferLen);  // Free it in this method
            keepListNatBuffer.append(keepBytes);
            keepListBufferAdd = keepListNatBuffer.getAddress();        		
        }
        
        // Pick up the grid parameters
        if (gridParmsBytes != null)
        {
        	gridParmsBufLen = gridParmsBytes.length;
        	gridParmsNatBuffer = NativeBuffer.allocateTKNative(0, gridParmsBufLen);  // Free it in this method
        	gridParmsNatBuffer.append(gridParmsBytes);
            gridParmsBufAdd  = gridParmsNatBuffer.getAddress();
        
            taskCtxt.setGridParmsBytes(null);               // this should alow GC to release the java array backing this buffer
        }       	
        
        // When a file name is also given, it replaces the byte buffer, and only the file buffer is
        // freed in the finally block.
        if (gridParmsFileName != null && gridParmsFileName.length() > 0)
        {
        	gridParmsNatBuffer = UtilityFunctions.readFileIntoTKNativeBuffer(gridParmsFileName, hadoopConfig);  // Free it in this method
        	gridParmsBufLen = gridParmsNatBuffer.getLength();
        	gridParmsBufAdd  = gridParmsNatBuffer.getAddress();        	
        }

		// Create a NEW and UNIQUE job ID for this task 
		UUID uuid = UUID.randomUUID();
		// A random UUID plus the per-JVM counter, e.g. "<uuid>_3", keeps the ID unique across JVMs
		// and across tasks in one JVM.
		taskCtxt.setJobID(uuid.toString() + "_" + requestNumber.incrementAndGet());
		
	    // Tune up the task based on this JVM
		OptimalMemoryParms optimalParms = calculateOptimalMemoryParms(taskCtxt.getMaxTaskMemory(), taskCtxt.getInputBuffers(), 
														              taskCtxt.getRecordLength(), taskCtxt.getOptimalInputBufferSize());
		// The input buffer count may be lowered or raised to fit the memory budget and is written
		// back before it is packed into intArgs.
		taskCtxt.setInputBuffers(optimalParms.getInputBuffers());
		optimalParms.printToLog();
		
		// Log some other useful info
        logger.info("JVM character set      : " + Charset.defaultCharset().name());        
	    logger.info("JVM file encoding      : " + System.getProperty("file.encoding"));
	    logger.info("JVM process name       : " + processName);
	    logger.info("JVM process ID         : " + processID);
		logger.info("Task ID                : " + taskCtxt.getTaskID());
		logger.info("Attempt ID             : " + taskCtxt.getAttemptID());
		logger.info("Attempt Name           : " + taskCtxt.getAttemptName());
		logger.info("Job ID                 : " + taskCtxt.getJobID());
        logger.info("Task maximum memory    : " + taskCtxt.getMaxTaskMemory());
        logger.info("Output file format     : " + taskCtxt.getOutputFileFormat());
        
        logger.info("Client OS Name         : " + clientOSName);
        logger.info("Client OS Architecture : " + taskCtxt.getClientOSArchitecture());
        logger.info("Client OS Byte Order   : " + taskCtxt.getClientOSByteOrder() + " (1=LITTLE_ENDIAN 2=BIG_ENDIAN)");
  
        // The position of each entry in these arrays is the contract with the native
        // createTaskEnvironment, so the order must not change.
        short [] shortArgs = {
									taskCtxt.getGridMode(),                      	// GRID_NONE * GRID_NONE, GRID_SOLO, GRID_MASTER, GRID_SLAVE
									taskCtxt.getTaskType(),                      	// TK_EP_MAPPER, TK_EP_REDUCER, TK_EP_TRANSFER
	    							taskCtxt.getTraceLevel(),                    	// Should be LE or equal to the racelevel in the embeddedBootstrap
	    							taskCtxt.getOutputRecordFormatCode(),           // ORF_BYHADOOPTEXT, ORF_APPENDDELIM, ORF_NESTCOLS
								};
        int   [] intArgs   = {
									taskCtxt.getInputBuffers(),    		  			// The number of execution time input buffers
	    							taskCtxt.getOutputBuffers(),             		// The number of execution time output buffers
	    							taskCtxt.getInputThreads(),          			// The number of threads that is responsible for writing data to the input buffers
	    							taskCtxt.getOutputThreads(),         			// The number of threads that is responsible from consuming data from the output buffers
	    							taskCtxt.getComputeTKThreads(),       			// Number of TK threads for compute usages
	    							taskCtxt.getMapTaskCount(),               		// The number of mapper tasks
	    							taskCtxt.getSasSessionCEI(),                 	// SAS CEI Environment
	    							taskCtxt.getOutputCEI(),                     	// Pipe CEI Environment for passing data from the EP to the hadoop client
	    							(int)optimalParms.getOptimalRowArraySize(),   	// Optimal row array size
	    							taskCtxt.getTktsStmtNullBehavior(),          	// Embedded Process NULL behavior for embedded Iterate only
	    							taskCtxt.getBytesPerCharacter(),             	// number of bytes per single cahracter
	    							taskCtxt.getClientOSByteOrder(),             	// The hardware byte order the multi-byte data lives in
	    							flags                                        	// Space saver for page boolean values
								}; 
        long  [] longArgs  = {
									inHDMDBufferAdd,                				// the address of the hadoop metadata file in an XML buffer
	    							inHDMDBufferLen,                 				// the length of the above buffer
	    							gridParmsBufAdd,                				// the address of the grid parameters file in an XML buffer
	    							gridParmsBufLen,                 				// the length of the above buffer
	    							ds2StoreBufferAdd,                 				// the address of the DS2 code
	    							ds2StoreBufferLen,                 				// the length of the above DS2 code 
	    							ds2FormatNatBufAdd,                 			// the address of the format
	    							userFormatNatBufLen,             				// the length of the above format
	    							keepListBufferAdd,								// address of the buffer containing the keep list
	    							keepListBufferLen   							// length of the above buffer
								};  
        boolean[] booleanArgs = {
									taskCtxt.isItemStore(),            				// the SAS form of this item store
								};  

        char   [] charArgs = {
									taskCtxt.getOutputDelimiterCode(),            	// The delimiter that should be used for the data stream send back to hadoop
				    				taskCtxt.getOutputTextQualifierCode()           // Embedded Process text qualifier	
								};

        String [] stringArgs = {
	    							taskCtxt.getJobID(),                         	// A UNIQUE identifier for the job
	    							taskCtxt.getOutputFileName(),                 	// Output file name
	    							taskCtxt.getOutputFileFormat(),               	// Output file format (HCatalog, Avro, Parquet, ORC ...)
        							clientOSName                                    // Client OS name
								};

    	try 
    	{
    		long epTaskh = createTaskEnvironment(epEnvh, shortArgs, intArgs, longArgs, booleanArgs, 
																 charArgs, stringArgs);
    		// Only -1 signals failure; the handle is zeroed so teardown skips it.
    		if (epTaskh == -1L)
    		{
    			taskCtxt.setEpTaskh(0);
    			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("abnormal.termination.during.createtaskenvironment.phase.txt");
    			throw new IOException(msgDetail);
    		}
    		else
    		{
    			taskCtxt.setEpTaskh(epTaskh);
    		}
    	}
    	finally
    	{
    		// The metadata, keep list, DS2 and grid buffers are freed whether or not creation
    		// succeeds; the native side must not keep these addresses.
    		inputMetadataNatBuffer.free();
    		if (keepListNatBuffer != null) {keepListNatBuffer.free();}
    		ds2StoreNatBuffer.free();
    		if (gridParmsNatBuffer != null){gridParmsNatBuffer.free();}
    	}

		return taskCtxt;
	}
	
    
	/**
	 * Execute the code
	 * @param taskCtxt - EP task context
	 * @return the Intercessor task running the execution
	 * @throws IOException - indicating the cause of the failure
	 */
	public Alvaro executeDS2(TaskContext taskCtxt) throws IOException 
	{	
		// Starts the native execution on its own thread and returns at once; callers join the
		// returned thread and check isSuccessful().
		final Alvaro alvaro = createIntercessor(this, taskCtxt);
		
		alvaro.start();
		
		return alvaro; 
	}
	
	
	/**
	 * Invoke the native EP library 
	 * 
	 * @param taskCtxt
	 * @throws Exception 
	 */
	@Override
	protected void blessTheExecution(TaskContext taskCtxt) throws Exception
	{
		long epTaskh = taskCtxt.getEpTaskh();
		OutputInterface outputInterface = (OutputInterface)taskCtxt.getOutputChannel();
		
		try
		{	
			if (outputInterface != null) 
			{
				outputInterface.initialize();
				// Started before execute so output is drained while the native side writes.
				outputInterface.start();  // this begins asynchronous writes - if implemented
			}	
			// Execute the code and the wait for SAS EP Threads
			execute(taskCtxt);
		}
		finally 
		{
			// Populate the returned Map reduce task context
			taskCtxt.setTranscodeErrors(getTrancodeErrors(epTaskh));
			taskCtxt.incrementTruncationCount(getTruncations(epTaskh));

			// Since the inptu buffers are asynchronous the last item put in 
			// the last input buffer may be empty. Return it thru the output 
			// channel to allow SAS to free it
			if (outputInterface != null) 
			{
				// Joined before the empty buffers are flushed so no writer still holds one.
				outputInterface.join();			// wait for the async writers to finish
				int flushCount = flushOutputEmptyBuffer(taskCtxt);
				logger.info("Output channel is finished. Flushed " + flushCount + " empty output buffers.");
			}
		}
	}	
}

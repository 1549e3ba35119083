/*
 * Holds the settings and runtime state of one task: values read from a Hadoop JobConf, record
 * formats, thread and buffer counts, native buffer arrays, metadata, failure flags and counters. A
 * context is built empty with defaults, copied from another context, or built from a JobConf; in
 * the last case the constructor parses the attempt name and populateTaskContext reads every
 * setting through JobConfigHelper, deriving thread counts, memory limits, output metadata handling
 * and delimiters. createJobConfiguration goes the other way and writes these settings back into a
 * JobConf. Most setters return this so calls can be chained, and several normalise their input,
 * such as defaults for non-positive counts, escape decoding for delimiters, and paired name and
 * code values for record formats.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputFormat;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.AdminUtil;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.spark.ep.TaskAccumulator;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

/**
 * Implements Serializable and marks no field transient, so every field below, including the buffer
 * arrays and the configuration and reporter references, is part of a serialized context.
 */
public class TaskContext implements Serializable {
	
	private static final long serialVersionUID = 2988055116791947403L;
	/**
	 * Two raw long values; the environment value has only protected accessors, and both are copied
	 * verbatim by the copy constructor.
	 */
	private long epEnvh;
    private long epTaskh;
    /**
     * Thread records for input and output workers; the copy constructor shares these Vector
     * instances instead of copying them, so a record added or cleared through one context is seen
     * through its copies too.
     */
    private Vector<ThreadInfo> _INPUT_THREADINFO_VECTOR; // INPUT
    private Vector<ThreadInfo> _OUTPUT_THREADINFO_VECTOR; // OUTPUT
    private TaskAccumulator taskAccumulator;
    private String identifier;
    /**
     * A new counter is created in every constructor; the copy constructor copies only its current
     * value, so later changes on a copy and on its source stay independent.
     */
    private AtomicLong countInUse;
    private Alvaro donAlvaro;
    
    /**
     * Volatile so a failure flagged on one thread is seen by the others without locking; a
     * typeOfFailure of 0 means no failure has been signalled.
     */
    private volatile boolean isFailed;
    private volatile short typeOfFailure = 0;
    private volatile boolean isSparkEP;
    /**
     * Zero-length arrays can hold no data, so only their identity matters as monitor objects;
     * being instance fields, each context, copies included, gets its own set.
     */
    protected final byte[] fetchLock = new byte[0];
    protected final byte[] metaLock = new byte[0];
    protected final byte[] outLock = new byte[0];
    protected final byte[] inLock = new byte[0];
    
    private String inputMetadataFileName;
    private String inputFileName;
    private String outputMetadataFileName;
    private String outputFileName;
    private boolean isItemStore;
    private String ds2FileName;
    private byte[] ds2Bytes;
    private String userFormatFileName;
    private byte[] userFormatBytes;
    private String keepListFileName;
    private String keepListColumns;
    private String gridParmsFileName;
    private byte[] gridParmsBytes;
    
    private int inputQMaxWriters;
    private int outputQMaxWriters;
    private int inputThreads;
    private int outputThreads;
    private int computeTKThreads;
    private short gridMode; // 1 = input, 2 = output, 3 = casinput, 4 = casoutput
    /**
     * Text form of gridMode: whatever string setGridMode accepted, or nogrid;
     * createJobConfiguration writes this string rather than the short code.
     */
    private String gridModeString;
    private short taskType;
    private int mapTaskCount;
    private String outputDelimiter;
    /**
     * Single character decoded by setOutputDelimiter from outputDelimiter; that setter rejects any
     * value above 0x7F.
     */
    private char outputDelimiterCode;
    private String outputTextQualifier;
    private char outputTextQualifierCode;
    private String jobID;
    private String outputRecordFormat;
    /**
     * Numeric partner of outputRecordFormat; the record-format setters keep the name and code in
     * step, 1 standing for DELIMITED.
     */
    private short outputRecordFormatCode;
    private String inputRecordFormat;
    private short inputRecordFormatCode;

    private int taskID;
    private int attemptID;
    /**
     * -1 marks a partition or stage ID that was never set.
     */
    private int partitionID = -1;
    private int stageID = -1;
    private String attemptName;
    
    /**
     * Input native buffers; freeInputBuffers frees each non-null element, nulls its slot and then
     * drops the array reference.
     */
    private NativeBuffer[] inputNativeBuffersArray;
    protected int inBufferCount;
    protected int inputBuffers;
    protected int optimalInputBufferSize; 
    private long inBufferCapacity;
    protected long inEmptyBufferGets;
    protected long inFilledBufferPuts;
    protected long inputGetEmptyBufferWaitTime;
    
    private NativeBuffer[] outputNativeBuffersArray;
    protected int outBufferCount;
    protected int outputBuffers;
    protected long outFilledBufferGets;
    protected long outEmptyBufferPuts;
    protected long outputGetFilledBufferWaitTime;
    private short traceLevel;
    private MetadataInfo inputMetadataInfo;
    private MetadataInfo outputMetadataInfo;
    private byte[] inputMetadataXML;
    private byte[] outputMetadataXML;
    /**
     * Integer.MIN_VALUE marks that no fetch size has been set; resetFetchSize puts this marker
     * back.
     */
    private volatile int fetchSize = Integer.MIN_VALUE;
    private volatile int transcodeErrors;
    private volatile int truncationCount;
    private long recordLength;
    private long nativeInRecordLength; 
    private long nativeOutRecordLength; 
    /**
     * Held in bytes, because setMaxTaskMemory takes megabytes and multiplies them by 1048576.
     */
    private long maxTaskMemory;
    private NativeBuffer userFormatNatBuffer;
    /**
     * Defaults to 20; both the setter and the getter replace any non-positive value with 20.
     */
    private int sasSessionCEI = 20;
    private int outputCEI;
    private String country;
    private String language;
    private Configuration hadoopConf;
    private Reporter reporter;
    private String outputFormatClass;
    private String inputTable;
    /**
     * Schema names start as default, so unless a setter clears them createJobConfiguration always
     * writes a schema name.
     */
    private String inputSchemaName = "default";
    private String outputTable;
    private String outputSchemaName = "default";
    private String scratchSchemaName = "default";
    private String outputTableOptions;
    private boolean isWriteOutputMetadata;
    private boolean isOverwrite;
    /**
     * Defaults to 1 in a new context; populateTaskContext overwrites it from the job
     * configuration.
     */
    private int tktsStmtNullBehavior = 1;
    private String jdbcCustomUri;
    private OutputChannelInterface outputChannel;
    private int bytesPerCharacter;
    private String renamedColumns;
    private int dbMaxText;
    private int gridWorkerNodes;
    private int gridOutputConcurrentNodes;
    private int gridOutputTasksPerNode;
    
    private String templateMetadata;
    private String outputTemplateMetadata;
    private String outputFileFormat;
    private String jobConfFileName;
    private boolean isFileOutputMethod; //Determines which type of output method to use.
    private boolean isOutSnappyCompress;
    private String innerInputFormatClassName;
    private String customJarPath;
    private String tempFolder = null;
    private String selectColumnList;

    private boolean isSerializeTextAsCLOB;
    private String partitionBy;
    private String localOrderBy;
    private boolean isCommitTaskOnClose;
    private int jobType;
    private int clientOSByteOrder;
    private String clientOSName;
    private String clientOSArchitecture;
    private String userName;
    private String encodedPasword;
    private String taskControllerHost;
    private int taskControllerPort;
    private String dispatchMethod;

	/**
	 * Sets the defaults that the thread setters fall back to (3 input, 2 output, 1 compute
	 * thread). traceLevel is left at 0, so the first setTraceLevel call takes effect, while
	 * inputRecordFormat stays null with code 0 until a setter fills it.
	 */
	public TaskContext() {
		setCountInUse(new AtomicLong());
		_INPUT_THREADINFO_VECTOR = new Vector<ThreadInfo>();
		_OUTPUT_THREADINFO_VECTOR = new Vector<ThreadInfo>();
		outputRecordFormatCode = 1;
		outputRecordFormat = "DELIMITED";
		gridMode = Constants.GRID_MODE_NONE;
		gridModeString = "nogrid";
		taskType = 0;
		inputQMaxWriters = 3;
		inputBuffers = 4;
		outputQMaxWriters = 1;
		outputBuffers = 3;
		inputThreads = 3;
		outputThreads = 2;
		computeTKThreads = 1;
	}
	
	/**
	 * Copies another context mostly by reference: arrays, byte arrays, metadata objects, buffers,
	 * configuration and output channel are shared, not duplicated. Each copy still gets its own
	 * lock objects and its own counter instance.
	 */
	public TaskContext(TaskContext ctxt) {
		setCountInUse(new AtomicLong());
		if (ctxt._INPUT_THREADINFO_VECTOR == null) {
			_INPUT_THREADINFO_VECTOR = new Vector<ThreadInfo>();
		} else {
			_INPUT_THREADINFO_VECTOR = ctxt._INPUT_THREADINFO_VECTOR;
		}
		if (ctxt._OUTPUT_THREADINFO_VECTOR == null) {
			_OUTPUT_THREADINFO_VECTOR = new Vector<ThreadInfo>();
		} else {
			_OUTPUT_THREADINFO_VECTOR = ctxt._OUTPUT_THREADINFO_VECTOR;
		}
		// Failure state and buffer wait-time totals start fresh rather than being copied from the
		// source.
		isFailed = false;
		typeOfFailure = 0;
		inputGetEmptyBufferWaitTime = 0;
		outputGetFilledBufferWaitTime = 0;
		taskAccumulator = ctxt.taskAccumulator;
		epEnvh = ctxt.epEnvh;
		epTaskh = ctxt.epTaskh;
		identifier = ctxt.identifier;
		// Copies only the number; the new AtomicLong created above stays separate from the
		// source's counter.
		countInUse.set(ctxt.countInUse.get()); 
		donAlvaro = ctxt.donAlvaro;
		inputMetadataFileName = ctxt.inputMetadataFileName;
		inputFileName = ctxt.inputFileName;
		outputMetadataFileName = ctxt.outputMetadataFileName;
		outputFileName = ctxt.outputFileName;
		isItemStore = ctxt.isItemStore;
		ds2FileName = ctxt.ds2FileName;
		ds2Bytes = ctxt.ds2Bytes;
		userFormatFileName = ctxt.userFormatFileName;
		userFormatBytes = ctxt.userFormatBytes;
		keepListFileName = ctxt.keepListFileName;
		keepListColumns = ctxt.keepListColumns;
		gridParmsFileName = ctxt.gridParmsFileName;
		gridParmsBytes = ctxt.gridParmsBytes;
		inputQMaxWriters = ctxt.inputQMaxWriters;
		outputQMaxWriters = ctxt.outputQMaxWriters;
		inputThreads = ctxt.inputThreads;
		outputThreads = ctxt.outputThreads;
		computeTKThreads = ctxt.computeTKThreads;
		gridMode = ctxt.gridMode;
		gridModeString = ctxt.gridModeString;
		taskType = ctxt.taskType;
		mapTaskCount = ctxt.mapTaskCount;
		outputDelimiter = ctxt.outputDelimiter;
		outputDelimiterCode = ctxt.outputDelimiterCode;
		outputTextQualifier = ctxt.outputTextQualifier;
		outputTextQualifierCode = ctxt.outputTextQualifierCode;
		jobID = ctxt.jobID;
		inputRecordFormat = ctxt.inputRecordFormat;
		inputRecordFormatCode = ctxt.inputRecordFormatCode;
		outputRecordFormat = ctxt.outputRecordFormat;
		outputRecordFormatCode = ctxt.outputRecordFormatCode;
		taskID = ctxt.taskID;
		attemptID = ctxt.attemptID;
		attemptName = ctxt.attemptName;
		// The buffer arrays are shared, so freeNativeBuffersArray run through one context nulls
		// the slots the other context still sees, even though that other context keeps its array
		// reference.
		inputNativeBuffersArray = ctxt.inputNativeBuffersArray;
		inBufferCount = ctxt.inBufferCount;
		inputBuffers = ctxt.inputBuffers;
		optimalInputBufferSize = ctxt.optimalInputBufferSize;
		inBufferCapacity = ctxt.inBufferCapacity;
		inEmptyBufferGets = ctxt.inEmptyBufferGets;
		inFilledBufferPuts = ctxt.inFilledBufferPuts;
		outputNativeBuffersArray = ctxt.outputNativeBuffersArray;
		outBufferCount = ctxt.outBufferCount;
		outputBuffers = ctxt.outputBuffers;
		outFilledBufferGets = ctxt.outFilledBufferGets;
		outEmptyBufferPuts = ctxt.outEmptyBufferPuts;
		traceLevel = ctxt.traceLevel;
		inputMetadataInfo = ctxt.inputMetadataInfo;
		outputMetadataInfo = ctxt.outputMetadataInfo;
		inputMetadataXML = ctxt.inputMetadataXML;
		outputMetadataXML = ctxt.outputMetadataXML;
		fetchSize = ctxt.fetchSize;
		transcodeErrors = ctxt.transcodeErrors;
		truncationCount = ctxt.truncationCount;
		recordLength = ctxt.recordLength;
		maxTaskMemory = ctxt.maxTaskMemory;
		userFormatNatBuffer = ctxt.userFormatNatBuffer;
		inputTable = ctxt.inputTable;
		inputSchemaName = ctxt.inputSchemaName;
		outputTable = ctxt.outputTable;
		outputSchemaName = ctxt.outputSchemaName;
		outputTableOptions = ctxt.outputTableOptions;
		nativeInRecordLength = ctxt.nativeInRecordLength;
		nativeOutRecordLength = ctxt.nativeOutRecordLength;
		sasSessionCEI = ctxt.sasSessionCEI;
		outputCEI = ctxt.outputCEI;
		country = ctxt.country;
		language = ctxt.language;
		hadoopConf = ctxt.hadoopConf;
		reporter = ctxt.reporter;
		outputFormatClass = ctxt.outputFormatClass;
		isWriteOutputMetadata = ctxt.isWriteOutputMetadata;
		outputChannel = ctxt.outputChannel;
		tktsStmtNullBehavior = ctxt.tktsStmtNullBehavior;
		isOverwrite = ctxt.isOverwrite;
		bytesPerCharacter = ctxt.bytesPerCharacter;
		renamedColumns = ctxt.renamedColumns;
		dbMaxText = ctxt.dbMaxText;
		gridWorkerNodes = ctxt.gridWorkerNodes;
		gridOutputConcurrentNodes = ctxt.gridOutputConcurrentNodes;
		gridOutputTasksPerNode = ctxt.gridOutputTasksPerNode;
		templateMetadata = ctxt.templateMetadata;
		outputTemplateMetadata = ctxt.outputTemplateMetadata;
		scratchSchemaName = ctxt.scratchSchemaName;
		outputFileFormat = ctxt.outputFileFormat;
		jobConfFileName = ctxt.jobConfFileName;
		innerInputFormatClassName = ctxt.innerInputFormatClassName;
		isFileOutputMethod = ctxt.isFileOutputMethod;
		partitionID  = ctxt.partitionID;
		stageID =  ctxt.stageID;
		isOutSnappyCompress = ctxt.isOutSnappyCompress;
		customJarPath = ctxt.customJarPath;
		tempFolder = ctxt.tempFolder;
		selectColumnList = ctxt.selectColumnList;
		isSerializeTextAsCLOB = ctxt.isSerializeTextAsCLOB;
		partitionBy = ctxt.partitionBy;
		localOrderBy = ctxt.localOrderBy;
		isCommitTaskOnClose = ctxt.isCommitTaskOnClose;
		jobType = ctxt.jobType;
		clientOSByteOrder = ctxt.clientOSByteOrder;
		clientOSName = ctxt.clientOSName;
		clientOSArchitecture = ctxt.clientOSArchitecture;
		taskControllerHost = ctxt.taskControllerHost;
		taskControllerPort = ctxt.taskControllerPort;
		jdbcCustomUri = ctxt.jdbcCustomUri;
		userName = ctxt.userName;
		encodedPasword = ctxt.encodedPasword;
		isSparkEP = ctxt.isSparkEP;
		dispatchMethod = ctxt.dispatchMethod;
	}
	
	/**
	 * Builds a context from a JobConf: defaults from the no-arg constructor first, then the
	 * attempt name, then every setting through populateTaskContext.
	 */
	public TaskContext(JobConf config) throws IOException {
		this();
		setHadoopConf(config);
		identifier = JobConf.class.getName();// mechanism for other classes to type cast with an identifier to this Context

		//Get required attributes from config
		attemptName = UtilityFunctions.getTaskAttemptId(config);
		this.setAttemptName(attemptName);
		// For an attempt name such as attempt_x_0001_m_000003_1 the split gives six tokens,
		// tokens[3] is m, so the task ID becomes 3 and the attempt ID 1; any other shape leaves
		// both IDs at 0.
		String[] tokens = attemptName.split("_");
		// If Attempt id passed
		if (tokens.length == 6 && tokens[0].equals("attempt")
				&& (tokens[3].equalsIgnoreCase("m") || tokens[3].equalsIgnoreCase("r"))) {
			// Integer.parseInt accepts the leading zeros of 000003; a non-numeric token in either
			// position throws NumberFormatException out of this constructor.
			this.setTaskID(Integer.parseInt(tokens[4]));
			this.setAttemptID(Integer.parseInt(tokens[5]));
		}

		// Reads all remaining settings from config; an IOException from it, such as an invalid
		// delimiter escape, leaves this constructor unfinished.
		populateTaskContext(config);
		AdminUtil.dumpHadoopConfiguration(config);
	}
	

	protected long getEpEnvh() {
		return epEnvh;
	}
	
	protected void setEpEnvh(long epEnvh) {
		this.epEnvh = epEnvh;
	}
	
	public long getEpTaskh() {
		return epTaskh;
	}
	
	protected void setEpTaskh(long epTaskh) {
		this.epTaskh = epTaskh;
	}

	public Alvaro getDonAlvaro() {
		return donAlvaro;
	}

	public TaskContext setDonAlvaro(Alvaro alvaro) {
		donAlvaro = alvaro;
		return this;
	}
	
	public int getTktsStmtNullBehavior() {
		return tktsStmtNullBehavior;
	}

	public TaskContext setTktsStmtNullBehavior(int tktsStmtNullBehavior) {
		this.tktsStmtNullBehavior = tktsStmtNullBehavior;
		return this;
	}

	public OutputChannelInterface getOutputChannel() {
		return outputChannel;
	}

	public TaskContext setOutputChannel(OutputChannelInterface outputChannel) {
		this.outputChannel = outputChannel;
		return this;
	}

	/**
	 * Returns the live counter itself, so callers update the shared count atomically rather than
	 * through a setter.
	 */
	public AtomicLong getCountInUse() {
		return countInUse;
	}

	public TaskContext setCountInUse(AtomicLong atomicCount) {
		this.countInUse = atomicCount;
		return this;
	}

	public Configuration getHadoopConf() {
		return hadoopConf;
	}
	
	public TaskContext setHadoopConf(Configuration hadoopConf) {
		this.hadoopConf = hadoopConf;
		return this;
	}
	
	public Reporter getReporter() {
		return reporter;
	}
	
	public TaskContext setReporter(Reporter reporter) {
		this.reporter = reporter;
		return this;
	}
	
	/**
	 * Joins the job ID and attempt name with an underscore, e.g. job_7 and
	 * attempt_x_0001_m_000003_1 give job_7_attempt_x_0001_m_000003_1; an unset job ID appears as
	 * the text null.
	 */
	public String getTaskEnvID() {
		return this.getJobID() + "_" + attemptName;
	}
	
	public String getIdentifier() {
		return identifier;
	}

	public TaskContext setIdentifier(String identifier) {
		this.identifier = identifier;
		return this;
	}

	/**
	 * Clears in place, so contexts that share these vectors through the copy constructor lose
	 * their records too.
	 */
	public void clearThreadInfo() {
		if (_INPUT_THREADINFO_VECTOR != null) {
			_INPUT_THREADINFO_VECTOR.clear();
		}
		if (_OUTPUT_THREADINFO_VECTOR != null) {
			_OUTPUT_THREADINFO_VECTOR.clear();
		}
	}

	/**
	 * Locks the vector itself, the same monitor Vector's own methods use, so a caller iterating
	 * inside synchronized on this vector never sees an add in the middle of its loop.
	 */
	public void addToInputThreadInfoVector(ThreadInfo threadInfo) {
		synchronized(_INPUT_THREADINFO_VECTOR) {
			_INPUT_THREADINFO_VECTOR.add(threadInfo);
		}
	}
	
	public void addToOutputThreadInfoVector(ThreadInfo threadInfo) {
		synchronized(_OUTPUT_THREADINFO_VECTOR) {
			_OUTPUT_THREADINFO_VECTOR.add(threadInfo);
		}
	}

	/**
	 * Parses renamedColumns into an old-to-new name map: entries are separated by newline, the two
	 * names inside an entry by carriage return, and quotes and outer spaces are removed. For
	 * "a"\r"b"\nc\rd the result is {a=b, c=d}. A null or empty string returns null instead of an
	 * empty map.
	 */
	public Map<String, String> getRenamedColumns() throws IOException{
		if (renamedColumns == null || renamedColumns.length()<=0){
			return null;
		}
		
		HashMap<String,String> _RENAMED_COLUMNS = new HashMap<String,String>();
		StringTokenizer tokenizer = new StringTokenizer(renamedColumns, "\n");
		String[] tuple;
		while (tokenizer.hasMoreTokens()) {
			tuple = tokenizer.nextToken().split("\r");
			// An entry with no carriage return has only one part, so it fails here before any name
			// is cleaned.
			if (tuple.length <=1){
				throw new IOException("Renamed column could not find a corresponding column name.");
			}
			for(int i=0; i < tuple.length; i++) {
				//Remove quotes
				tuple[i] = tuple[i].replaceAll("\"", "").trim();
				// Checked after quotes are stripped, so an entry such as "" also counts as empty
				// and throws.
				if (tuple[i].length() == 0) {
					throw new IOException("Renamed column name cannot be null or empty.");
				}
			}
            
			// Parts beyond the second are checked for emptiness but then ignored; a repeated old
			// name keeps the mapping from its last entry.
			_RENAMED_COLUMNS.put(tuple[0], tuple[1]);
		}
		return _RENAMED_COLUMNS;
	}
	
	/**
	 * Returns the raw, unparsed text exactly as it was set.
	 */
	public String getRenamedColumnsString(){
		return this.renamedColumns;
	}
	
	public TaskContext setRenamedColumns(String renamedColumns){
		this.renamedColumns = renamedColumns;
		return this;
	}

	
	public String getOutputFormatClass() {
		return outputFormatClass;
	}

	public TaskContext setOutputFormatClass(String outputFormatClass) {
		this.outputFormatClass = outputFormatClass;
		return this;
	}
	
	public String getInputTable() {
		return inputTable;
	}

	public TaskContext setInputTable(String inputTable){
		this.inputTable = inputTable;
		return this;
	}

	public String getInputSchemaName(){
		return this.inputSchemaName;
	}

	public TaskContext setInputSchemaName(String name){
		this.inputSchemaName = name;
		return this;
	}
	
	public String getOutputTable(){
		return this.outputTable;
	}
	
	public TaskContext setOutputTable(String outputTable){
		this.outputTable = outputTable;
		return this;
	}
	
	public String getOutputSchemaName(){
		return this.outputSchemaName;
	}
	
	public TaskContext setOutputSchemaName(String name){
		this.outputSchemaName = name;
		return this;
	}
	
	public String getOutputTableOptions() {
		return outputTableOptions;
	}
	
	public TaskContext setOutputTableOptions(String options) {
		this.outputTableOptions = options;
		return this;
	}
	
	/**
	 * Returns the live shared vector; callers that iterate should synchronize on it, as the add
	 * methods do.
	 */
	public Vector<ThreadInfo> getInputThreadInfoVector() {
		return _INPUT_THREADINFO_VECTOR;
	}
	
	public Vector<ThreadInfo> getOutputThreadInfoVector() {
		return _OUTPUT_THREADINFO_VECTOR;
	}
	
	/**
	 * Sums the reallocation counts of every non-null input buffer; with no array the result is 0.
	 */
	public int getInputBufferReallocations() {
		int count = 0;
		if (inputNativeBuffersArray != null) {
			for (int i=0; i<inputNativeBuffersArray.length; i++) {
				if (inputNativeBuffersArray[i] != null) {
					count += inputNativeBuffersArray[i].getReallocCount();
				}
			}
		}
		return count;
	}
	
	public int getOutputBufferReallocations() {
		int count = 0;
		if (outputNativeBuffersArray != null) {
			for (int i=0; i<outputNativeBuffersArray.length; i++) {
				if (outputNativeBuffersArray[i] != null) {
					count += outputNativeBuffersArray[i].getReallocCount();
				}
			}
		}
		return count;
	}

	/**
	 * Maps a record format name to its code, ignoring case: FIXED 2, CLF 3, ELF 4, XML 5, JSON 6,
	 * HDAT 8, VARBIN 9, NATIVE 10, and 1 for DELIMITED or any unknown name. A null name throws
	 * NullPointerException.
	 */
	private short getRecordFormatCode(String format) {
		if (format.equalsIgnoreCase("FIXED")) {
			return 2;
		}  else if (format.equalsIgnoreCase("CLF")) {
			return 3;
		} else if (format.equalsIgnoreCase("ELF")){
			return 4;
		} else if (format.equalsIgnoreCase("JSON")){
			return 6;
		} else if (format.equalsIgnoreCase("XML")){
			return 5;
		} else if (format.equalsIgnoreCase("HDAT")){
			return 8;
		} else if (format.equalsIgnoreCase("VARBIN")){
			return 9;
		} 
		else if (format.equalsIgnoreCase("NATIVE")){
			return 10;
		}
		else {
			return 1;
		}
	}
	
	/**
	 * Inverse of getRecordFormatCode; code 1, 7 or any other unmapped value yields DELIMITED.
	 */
	private String getRecordFormat(short format) {
		switch (format) {
			case 2: {
				return "FIXED";
			} 
			case 3: {
				return "CLF";
			}
			case 4: {
				return "ELF";
			}
			case 6: {
				return "JSON";
			}
			case 5: {
				return "XML";
			}
			case 8: {
				return "HDAT";
			}
			case 9: {
				return "VARBIN";
			}
			case 10: {
				return "NATIVE";
			}
			default: {
				return "DELIMITED";
			}
		}
	}

	public String getOutputRecordFormat() {
		return outputRecordFormat;
	}
	
	/**
	 * Keeps the name exactly as given, so setOutputRecordFormat("fixed") stores fixed in lowercase
	 * together with code 2.
	 */
	public TaskContext setOutputRecordFormat(String format) {
		outputRecordFormat = format;
		outputRecordFormatCode = getRecordFormatCode(format);
		return this;
	}
	
	public short getOutputRecordFormatCode() {
		return outputRecordFormatCode;
	}
	
	/**
	 * Stores the canonical uppercase name for the code; for an unmapped code such as 7 the name
	 * becomes DELIMITED while the code stays 7.
	 */
	public TaskContext setOutputRecordFormatCode(short format) {
		outputRecordFormatCode = format;
		outputRecordFormat = getRecordFormat(format);
		return this;
	}

	
	public String getInputRecordFormat() {
		return inputRecordFormat;
	}
	
	public TaskContext setInputRecordFormat(String format) {
		inputRecordFormat = format;
		inputRecordFormatCode = getRecordFormatCode(format);
		return this;
	}

	public short getInputRecordFormatCode() {
		return inputRecordFormatCode;
	}
	
	public TaskContext setInputRecordFormatCode(short format) {
		inputRecordFormatCode = format;
		inputRecordFormat = getRecordFormat(format);
		return this;
	}
	
	public String getOutputMetadataFileName() {
		return outputMetadataFileName;
	}

	public TaskContext setOutputMetadataFileName(String outputMetadataFileName) {
		this.outputMetadataFileName = outputMetadataFileName;
		return this;
	}

	public String getInputMetadataFileName() {
		return inputMetadataFileName;
	}
	
	public TaskContext setInputMetadataFileName(String inputMetadataFileName) {
		this.inputMetadataFileName = inputMetadataFileName;
		return this;
	}
	
	public String getInputFileName() {
		return inputFileName;
	}
	
	public TaskContext setInputFileName(String inputFileName) {
		this.inputFileName = inputFileName;
		return this;
	}
	
	public boolean isWriteOutputMetadata() {
		return isWriteOutputMetadata;
	}

	public TaskContext setWriteOutputMetadata(boolean isWriteOutputMetadata) {
		this.isWriteOutputMetadata = isWriteOutputMetadata;
		return this;
	}
	
	public boolean isOverwrite() {
		return isOverwrite;
	}

	public TaskContext setOverwrite(boolean isOverwrite) {
		this.isOverwrite = isOverwrite;
		return this;
	}

	/**
	 * Clears name, bytes and the item-store flag together, which setDs2FileName alone does not do.
	 */
	public void resetDs2Settings() {
		ds2FileName = null;
		ds2Bytes = null;
		isItemStore = false;
	}
	
	public String getDs2FileName() {
		return ds2FileName;
	}

	public TaskContext setDs2FileName(String name) {
		ds2FileName = name;
		return this;
	}

	/**
	 * Item-store and plain variants share the same name and bytes fields; only the isItemStore
	 * flag tells them apart.
	 */
	public String getDs2ItemStoreFileName() {
		return getDs2FileName();
	}
	
	/**
	 * Sets the flag as well as the name; a later plain setDs2FileName leaves the flag true, so
	 * only resetDs2Settings turns it off.
	 */
	public TaskContext setDs2ItemStoreFileName(String name) {
		ds2FileName = name;
		isItemStore = true;
		return this;
	}
	
	public byte[] getDs2Bytes() {
		return ds2Bytes;
	}

	public TaskContext setDs2Bytes(byte[] bytes) {
		ds2Bytes = bytes;
		return this;
	}

	public byte[] getDs2ItemStoreBytes() {
		return getDs2Bytes();
	}

	public TaskContext setDs2ItemStoreBytes(byte[] bytes) {
		ds2Bytes = bytes;
		isItemStore = true;
		return this;
	}
	

	public boolean isItemStore() {
		return isItemStore;
	}
	
	public String getUserFormatFileName() {
		return userFormatFileName;
	}

	public TaskContext setUserFormatFileName(String formatFileName) {
		userFormatFileName = formatFileName;
		return this;
	}
	
	public byte[] getUserFormatBytes() {
		return userFormatBytes;
	}

	public TaskContext setUserFormatBytes(byte[] formatFile) {
		this.userFormatBytes = formatFile;
		return this;
	}

	public String getKeepListFileName() {
		return keepListFileName;
	}

	public TaskContext setKeepListFileName(String keepList) {
		this.keepListFileName = keepList;
		return this;
	}
	
	public String getKeepListColumns() {
		return keepListColumns;
	}
	
	public TaskContext setKeepListColumns(String keepListColumns) {
		this.keepListColumns = keepListColumns;
		return this;
	}

	/**
	 * Builds a space-separated list, e.g. adding a to null gives a, and adding b next gives a b.
	 */
	public void addKeepListColumn(String column) {
		if (keepListColumns != null) {
			keepListColumns = keepListColumns + " " + column;
		} else {
			keepListColumns = column;
		}
	}
	
	public String getGridParmsFileName() {
		return gridParmsFileName;
	}
	
	public TaskContext setGridParmsFileName(String gridParmsFileName) {
		this.gridParmsFileName = gridParmsFileName;
		return this;
	}
	
	public byte[] getGridParmsBytes() {
		return gridParmsBytes;
	}

	public TaskContext setGridParmsBytes(byte[] gridParmsFile) {
		this.gridParmsBytes = gridParmsFile;
		return this;
	}
	
	public int getInputQMaxWriters() {
		return inputQMaxWriters;
	}
	
	public TaskContext setInputQMaxWriters(int inputQMaxWriters) {
		this.inputQMaxWriters = inputQMaxWriters;
		return this;
	}
	
	public int getInputBuffers() {
		return inputBuffers;
	}
	
	public TaskContext setInputBuffers(int inputQBuffers) {
		this.inputBuffers = inputQBuffers;
		return this;
	}

	public int getOutputQMaxWriters() {
		return outputQMaxWriters;
	}
	
	public TaskContext setOutputQMaxWriters(int outputQMaxWriters) {
		this.outputQMaxWriters = outputQMaxWriters;
		return this;
	}
	
	public int getOutputBuffers() {
		return outputBuffers;
	}
	
	public TaskContext setOutputBuffers(int outputQBuffers) {
		this.outputBuffers = outputQBuffers;
		return this;
	}
	
	public int getInputThreads() {
		return inputThreads;
	}
	
	/**
	 * A zero or negative count falls back to 3, matching the no-arg constructor's default.
	 */
	public TaskContext setInputThreads(int inputThreads) {
		if (inputThreads <= 0) {
			inputThreads = 3;
		}
		this.inputThreads = inputThreads;
		return this;
	}
	
	public int getOutputThreads() {
		return outputThreads;
	}
	
	/**
	 * A zero or negative count falls back to 2, matching the no-arg constructor's default.
	 */
	public TaskContext setOutputThreads(int outputThreads) {
		if (outputThreads <= 0) {
			outputThreads = 2;
		}
		this.outputThreads = outputThreads;
		return this;
	}
	
	public int getComputeTKThreads() {
		return computeTKThreads;
	}
	
	/**
	 * A zero or negative count falls back to 1, matching the no-arg constructor's default.
	 */
	public TaskContext setComputeTKThreads(int computeTKThreads) {
		if (computeTKThreads <= 0) {
			computeTKThreads = 1;
		}
		this.computeTKThreads = computeTKThreads;
		return this;
	}
	
	public short getTaskType() {
		return taskType;
	}

	public TaskContext setTaskType(short taskType) {
		this.taskType = taskType;
		return this;
	}
	
	public short getTraceLevel() {
		return traceLevel;
	}

	/**
	 * Only the first call after construction counts: with traceLevel 0, a requested level of 0 or
	 * less becomes 4, and every later call, whatever its value, is ignored.
	 */
	public TaskContext setTraceLevel(short level) {
		if (traceLevel == 0) { // Only takes effect while no level is set yet
			if (level <= 0) {
				level = 4;
			}
			this.traceLevel = level;
		}
		return this;
	}

	public int getMapTaskCount() {
		return mapTaskCount;
	}

	public TaskContext setMapTaskCount(int mapTaskCount) {
		this.mapTaskCount = mapTaskCount;
		return this;
	}
    
	public char getOutputDelimiterCode() {
		return outputDelimiterCode;
	}
	
	public TaskContext setOutputDelimiterCode(char outDelimiterCode) {
		this.outputDelimiterCode = outDelimiterCode;
		return this;
	}

	/**
	 * Decodes the delimiter text into outputDelimiterCode: a plain first character is used as is;
	 * a backslash followed by b, f, n, r or t gives that control character, by u gives a
	 * hexadecimal code, and by anything else gives a decimal code. For example \t gives a tab and
	 * \124 gives the bar character.
	 */
	public TaskContext setOutputDelimiter(String outputDel) throws IOException{
		if (outputDel != null && outputDel.length() > 0) {
			outputDelimiterCode = outputDel.charAt(0);
			if (outputDelimiterCode == '\\' && outputDel.length() > 1) {
				switch (outputDel.charAt(1)) {
					case 'b':
						outputDelimiterCode = '\b';
						break;
					case 'f':
						outputDelimiterCode = '\f';
						break;
					case 'n':
						outputDelimiterCode = '\n';
						break;
					case 'r':
						outputDelimiterCode = '\r';
						break;
					case 't':
						outputDelimiterCode = '\t';
						break;
					case 'u':
						try {
							outputDelimiterCode = (char) Integer.parseInt(outputDel.substring(2), 16);
						} catch (NumberFormatException nfe) {
							throw new IOException(MapperUtil.getResourceBundle(EPNativeInterface.country, EPNativeInterface.language).getString("communication.output.escaped.delimiter.error.txt"));
						}
						break;
					default:
						// The backslash is dropped and the rest read as decimal, so \124 gives
						// code 124 and the stored delimiter text becomes 124 rather than \124.
						outputDel = outputDel.substring(1);
						try {
							outputDelimiterCode = (char) Integer.parseInt(outputDel);
						} catch (NumberFormatException nfe) {
							throw new IOException(MapperUtil.getResourceBundle(EPNativeInterface.country, EPNativeInterface.language).getString("communication.output.escaped.delimiter.error.txt"));
						}
				}
			}	
		}	

		if (outputDelimiterCode > '\u007F') {
			throw new IOException(MapperUtil.getResourceBundle(EPNativeInterface.country, EPNativeInterface.language).getString("communication.output.escaped.delimiter.error.txt"));
		}
		// Stores the possibly shortened text, so named escapes such as \t stay as given while
		// decimal escapes keep only their digits.
		this.outputDelimiter = outputDel;
		return this;
	}
	
	public char getOutputTextQualifierCode() {
		return outputTextQualifierCode;
	}
	
	public TaskContext setOutputTextQualifierCode(char outTextQualifierCode) {
		this.outputTextQualifierCode = outTextQualifierCode;
		return this;
	}
	
	/**
	 * Same decoding as the delimiter but with decimal escapes only: \34 gives a double quote,
	 * while \n throws because n is not a number.
	 */
	public TaskContext setOutputTextQualifier(String outputTextQual) throws IOException {
		if (outputTextQual != null && outputTextQual.length() > 0) {
			outputTextQualifierCode = outputTextQual.charAt(0);
			if (outputTextQualifierCode == '\\' && outputTextQual.length() > 1) {
				outputTextQual = outputTextQual.substring(1);
				try {
					outputTextQualifierCode = (char) Integer.parseInt(outputTextQual);
				} catch (NumberFormatException nfe) {
					throw new IOException(MapperUtil.getResourceBundle(EPNativeInterface.country, EPNativeInterface.language).getString("communication.output.escaped.text.qualifier.error.tx"));
				}	
			}	
		}
		
		// Like the delimiter check, this also validates a previously held code when the input is
		// null or empty.
		if (outputTextQualifierCode > '\u007F') {
			throw new IOException(MapperUtil.getResourceBundle(EPNativeInterface.country, EPNativeInterface.language).getString("communication.output.escaped.text.qualifier.error.tx"));
		}
		this.outputTextQualifier = outputTextQual;
		return this;
	}
	
	public String getJobID() {
		return jobID;
	}
	
	public TaskContext setJobID(String jobID) {
		this.jobID = jobID;
		return this;
	}
	
	public String getOutputFileName() {
		return outputFileName;
	}
	
	public TaskContext setOutputFileName(String outputFilePath) {
		this.outputFileName = outputFilePath;
		return this;
	}

	public boolean isSparkEP() {
		return isSparkEP;
	}

	public TaskContext setSparkEP(boolean isSparkEP) {
		this.isSparkEP = isSparkEP;
		return this;
	}
	
	public boolean isFailed() {
		return isFailed;
	}
	
	public TaskContext setFailed(boolean isFailed) {
		this.isFailed = isFailed;
		return this;
	}
	
	/**
	 * Any nonzero signal also sets isFailed; a zero signal records no failure but does not clear a
	 * failure flagged earlier.
	 */
	public void signalFailureType(short signal) {
		typeOfFailure = signal;
		if (typeOfFailure != 0) { // Signalling a failure
			isFailed = true;
		}
	}

	public short getFailureType() {
		return typeOfFailure;
	}
	
	/**
	 * Clears only the failure type; isFailed stays as it was.
	 */
	public void resetFailureType() {
		typeOfFailure = 0;
	}
	
	/**
	 * Resets the input counters and wait time, frees each non-null buffer, drops the array and
	 * returns how many buffers were freed; the configured inputBuffers count is left alone.
	 */
	public int freeInputBuffers() {
		inBufferCount = 0;
		optimalInputBufferSize = 0;
		inBufferCapacity = 0;
		inEmptyBufferGets = 0;
		inFilledBufferPuts = 0;
		inputGetEmptyBufferWaitTime = 0;
		int i = freeNativeBuffersArray(inputNativeBuffersArray);
		inputNativeBuffersArray = null; // Cleanup the array itself
		return i;
	}
	
	/**
	 * Same as freeInputBuffers for the output side, returning the number of buffers freed;
	 * outputBuffers is left alone.
	 */
	public int freeOutputBuffers() {
		outBufferCount = 0;
		outFilledBufferGets = 0;
		outEmptyBufferPuts = 0;
		outputGetFilledBufferWaitTime = 0;
		int i = freeNativeBuffersArray(outputNativeBuffersArray);
		outputNativeBuffersArray = null; // Cleanup the array itself
		return i;
	}
	
	/**
	 * Frees each non-null element and nulls its slot, so a second call on the same array frees
	 * nothing and returns 0.
	 */
	private int freeNativeBuffersArray(NativeBuffer[] nativeBuffers) {
		int count = 0;
		if (nativeBuffers != null) {
			for (int i=0; i<nativeBuffers.length; i++) {
				if (nativeBuffers[i] != null) {
					nativeBuffers[i].free();
					nativeBuffers[i] = null;
					count++;
				}
			}
		}
		return count;
	}
	
	public NativeBuffer[] getInputNativeBuffersArray() {
		return inputNativeBuffersArray;
	}
	
	public TaskContext setInputNativeBuffersArray(NativeBuffer[] array) {
		inputNativeBuffersArray = array;
		return this;
	}

	/**
	 * Indexes the array directly; a null array or an out-of-range position throws.
	 */
	public NativeBuffer getInputNativeBufferAt(int pos) {
		return inputNativeBuffersArray[pos];
	}
	
	public void setInputNativeBufferAt(NativeBuffer buffer,int pos) {
		inputNativeBuffersArray[pos] = buffer;
	}
	
	public int getInBufferCount() {
		return inBufferCount;
	}
	
	public TaskContext setInBufferCount(int inBufferCount) {
		this.inBufferCount = inBufferCount;
		return this;
	}
	
	public long getInBufferCapacity() {
		return inBufferCapacity;
	}
	
	public TaskContext setInBufferCapacity(long inBufferCapacity) {
		this.inBufferCapacity = inBufferCapacity;
		return this;
	}
	
	public long getInEmptyBufferGets() {
		return inEmptyBufferGets;
	}
	
	public TaskContext setInEmptyBufferGets(long inEmptyBufferGets) {
		this.inEmptyBufferGets = inEmptyBufferGets;
		return this;
	}
	
	public long getInFilledBufferPuts() {
		return inFilledBufferPuts;
	}
	
	public TaskContext setInFilledBufferPuts(long inFilledBufferPuts) {
		this.inFilledBufferPuts = inFilledBufferPuts;
		return this;
	}
	
	public TaskContext setInputGetEmptyBufferWaitTime(long value) {
		this.inputGetEmptyBufferWaitTime = value;
		return this;
	}
	
	public long getInputGetEmptyBufferWaitTime() {
		return inputGetEmptyBufferWaitTime;
	}
	
	public TaskContext setOutputGetFilledBufferWaitTime(long value) {
		this.outputGetFilledBufferWaitTime = value;
		return this;
	}
	
	public long getOutputGetFilledBufferWaitTime() {
		return outputGetFilledBufferWaitTime;
	}
	
	public NativeBuffer[] getOutputNativeBuffersArray() {
		return outputNativeBuffersArray;
	}
	
	public TaskContext setOutputNativeBuffersArray(NativeBuffer[] array) {
		outputNativeBuffersArray = array;
		return this;
	}
	
	public NativeBuffer getOutputNativeBufferAt(int pos) {
		return outputNativeBuffersArray[pos];
	}
	
	public TaskContext setOutputNativeBufferAt(NativeBuffer buffer, int pos) {
		outputNativeBuffersArray[pos] = buffer;
		return this;
	}

	public int getOutBufferCount() {
		return outBufferCount;
	}

	public TaskContext setOutBufferCount(int outBufferCount) {
		this.outBufferCount = outBufferCount;
		return this;
	}
	
	public long getOutFilledBufferGets() {
		return outFilledBufferGets;
	}
	
	public TaskContext setOutFilledBufferGets(long outFilledBufferGets) {
		this.outFilledBufferGets = outFilledBufferGets;
		return this;
	}
	
	public long getOutEmptyBufferPuts() {
		return outEmptyBufferPuts;
	}
	
	public TaskContext setOutEmptyBufferPuts(long outEmptyBufferPuts) {
		this.outEmptyBufferPuts = outEmptyBufferPuts;
		return this;
	}

	public MetadataInfo getInputMetadataInfo() {
		return inputMetadataInfo;
	}
	
	public TaskContext setInputMetadataInfo(MetadataInfo inputMetadataInfo) {
		this.inputMetadataInfo = inputMetadataInfo;
		return this;
	}


	public MetadataInfo getOutputMetadataInfo() {
		return outputMetadataInfo;
	}
	
	public TaskContext setOutputMetadataInfo(MetadataInfo outputMetadataInfo) {
		this.outputMetadataInfo = outputMetadataInfo;
		return this;
	}
	
	public int getFetchSize() {
		return fetchSize;
	}
	
	public TaskContext setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
		return this;
	}
	
	public void resetFetchSize() {
		fetchSize = Integer.MIN_VALUE;
	}
	
	public int getTranscodeErrors() {
		return transcodeErrors;
	}
	
	public void resetTranscodeErrors() {
		transcodeErrors = 0;
	}
	
	public TaskContext setTranscodeErrors(int transcodeErrors) {
		this.transcodeErrors = transcodeErrors;
		return this;
	}
	
	public int getTruncationCount() {
		return truncationCount;
	}
	
	public void resetTruncationCount() {
		truncationCount = 0;
	}
	
	/**
	 * Synchronized because += on a volatile field is a separate read and write, so two threads
	 * adding at once could lose an increment; reset and set are not synchronized.
	 */
	public synchronized void incrementTruncationCount(int value) {
		this.truncationCount += value;
	}
	
	/**
	 * Clamps to 1..1024 and treats 0 as unset: 0 gives 1024, 5000 gives 1024, 200 gives 200 and -3
	 * gives 1.
	 */
	public int getDbMaxText() {
		if (this.dbMaxText == 0)
			return 1024;
		return Math.max(Math.min(1024, this.dbMaxText), 1);
	}
	
	public TaskContext setDbMaxText(int dbMaxText) {
		this.dbMaxText = dbMaxText;
		return this;
	}
	
	public long getRecordLength() {
		return recordLength;
	}
	
	public TaskContext setRecordLength(long recordLength) {
		this.recordLength = recordLength;
		return this;
	}
	
	public int getBytesPerCharacter() {
		return bytesPerCharacter;
	}

	public TaskContext setBytesPerCharacter(int bytesPerCharacter) {
		this.bytesPerCharacter = bytesPerCharacter;
		return this;
	}
	
	public short getGridMode() {
		return gridMode;
	}
	
	public String getGridModeString() {
		return gridModeString;
	}
	
	/**
	 * Maps input, output, casinput and casoutput, ignoring case, to their grid modes and keeps the
	 * given string; any other value sets no grid and the string nogrid.
	 */
	public TaskContext setGridMode(String value) {
		if (value == null) {
			// A null value sets no grid but leaves gridModeString at its previous text.
			gridMode = Constants.GRID_MODE_NONE;
			return this;
		} else {
			this.gridModeString=value;
		}
		if (value.equalsIgnoreCase("input")) {
			this.gridMode = Constants.GRID_MODE_HPA_INPUT;
		} else if (value.equalsIgnoreCase("output")) {
			this.gridMode = Constants.GRID_MODE_HPA_OUTPUT;
		} else if (value.equalsIgnoreCase("casinput")) {
			this.gridMode = Constants.GRID_MODE_CAS_INPUT;
		} else if (value.equalsIgnoreCase("casoutput")) {
			this.gridMode = Constants.GRID_MODE_CAS_OUTPUT;
		} else {
			this.gridMode = Constants.GRID_MODE_NONE;
			gridModeString="nogrid";
		}
		return this;
	}
	
	public String getAttemptName() {
		return attemptName;
	}
	
	public TaskContext setAttemptName(String attemptName) {
		this.attemptName = attemptName;
		return this;
	}

	public int getTaskID() {
		return taskID;
	}
	
	public TaskContext setTaskID(int taskID) {
		this.taskID = taskID;
		return this;
	}

	public int getAttemptID() {
		return attemptID;
	}
	
	public TaskContext setAttemptID(int attemptID) {
		this.attemptID = attemptID;
		return this;
	}
	
	public int getPartitionID() {
		return this.partitionID;
	}
	
	public TaskContext setPartitionID(int partitionID) {
		this.partitionID = partitionID;
		return this;
	}
	
	public int getStageID() {
		return this.stageID;
	}
	
	public TaskContext setStageID(int stageID) {
		this.stageID = stageID;
		return this;
	}

	public long getMaxTaskMemory() {
		return maxTaskMemory;
	}

	/**
	 * Takes megabytes and stores bytes, e.g. 2047 becomes 2047 * 1048576 = 2146435072.
	 */
	public TaskContext setMaxTaskMemory(long maxMemory) {
		this.maxTaskMemory = maxMemory*1048576L;
		return this;
	}
	
	public int getOptimalInputBufferSize() {
		return optimalInputBufferSize;
	}
	
	/**
	 * A zero or negative size is raised to 1.
	 */
	public TaskContext setOptimalInputBufferSize(int optimalBufferSize) {
		if (optimalBufferSize <= 0) {
			optimalBufferSize = 1;
		}
		this.optimalInputBufferSize = optimalBufferSize;
		return this;
	}
	
	public NativeBuffer getUserFormatNatBuffer() {
		return userFormatNatBuffer;
	}
	
	public TaskContext setUserFormatNatBuffer(NativeBuffer userFormatNatBuffer) {
		this.userFormatNatBuffer = userFormatNatBuffer;
		return this;
	}
	
	public byte[] getInputMetadataXML() {
		return inputMetadataXML;
	}
	
	public TaskContext setInputMetadataXML(byte[] inputMetadataInfoBytes) {
		this.inputMetadataXML = inputMetadataInfoBytes;
		return this;
	}

	public byte[] getOutputMetadataXML() {
		return outputMetadataXML;
	}
	
	public TaskContext setOutputMetadataXML(byte[] outputMetadataInfoBytes) {
		this.outputMetadataXML = outputMetadataInfoBytes;
		return this;
	}

	public long getNativeInputRecordLength() {
		return nativeInRecordLength;
	}
	
	public TaskContext setNativeInputRecordLength(long value) {
		nativeInRecordLength = value; 
		return this;
	}
	
	public long getNativeOutputRecordLength() {
		return nativeOutRecordLength;
	}

	public TaskContext setNativeOutputRecordLength(long value) {
		nativeOutRecordLength = value; 
		return this;
	}
	
	/**
	 * A non-positive stored value is replaced by 20 and written back before it is returned.
	 */
	public int getSasSessionCEI() {
		if (sasSessionCEI <= 0) {
			sasSessionCEI = 20;
		}
		return sasSessionCEI;
	}

	public TaskContext setSasSessionCEI(int cei) {
		if (cei <= 0) {
			cei = 20;
		}
		this.sasSessionCEI = cei;
		return this;
	}
	
	/**
	 * A negative stored value is clamped to 0 and written back; 0 means no output CEI and is not
	 * written by createJobConfiguration.
	 */
	public int getOutputCEI() {
		if (outputCEI <= 0) {
			outputCEI = 0;
		}
		return outputCEI;
	}

	public TaskContext setOutputCEI(int cei) {
		if (cei <= 0) {
			cei = 0;
		}
		this.outputCEI = cei;
		return this;
	}
	
	/**
	 * Falls back to the JVM default locale without storing it, so createJobConfiguration still
	 * finds the field null and writes no country.
	 */
	public String getCountry() {
		if (country == null) {
			return Locale.getDefault().getCountry();
		}
		return country;
	}

	/**
	 * Unlike the getter, a null argument stores the default locale's country in the field.
	 */
	public TaskContext setCountry(String country) {
		if (country == null) {
			country = Locale.getDefault().getCountry();
		}
		this.country = country;
		return this;
	}
	
	/**
	 * Falls back to the JVM default locale without storing it, so createJobConfiguration still
	 * finds the field null and writes no language.
	 */
	public String getLanguage() {
		if (language == null) {
			return Locale.getDefault().getLanguage();
		}
		return language;
	}

	/**
	 * Unlike the getter, a null argument stores the default locale's language in the field.
	 */
	public TaskContext setLanguage(String language) {
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}
		this.language = language;
		return this;
	}
	
	public int getGridWorkerNodes() {
		return gridWorkerNodes;
	}
	
	public TaskContext setGridWorkerNodes(int gridWorkerNodes){
		this.gridWorkerNodes = gridWorkerNodes;
		return this;
	}
	
	public int getGridOutputConcurrentNodes(){
		return this.gridOutputConcurrentNodes;
	}
	
	public TaskContext setGridOutputConcurrentNodes(int gridOutputConcurrentNodes){
		this.gridOutputConcurrentNodes=gridOutputConcurrentNodes;
		return this;
	}
	
	public int getGridOutputTasksPerNode(){
		return this.gridOutputTasksPerNode;
	}
	
	public TaskContext setGridOutputTasksPerNode(int gridOutProcsPerNode){
		this.gridOutputTasksPerNode=gridOutProcsPerNode;
		return this;
	}
	
	/**
	 * Alias for the per-node count; reads and writes the same gridOutputTasksPerNode field.
	 */
	public int getGridOutputTasksPerExecutor(){
		return this.gridOutputTasksPerNode;
	}
	
	public TaskContext setGridOutputTasksPerExecutor(int gridOutProcsPerNode){
		this.gridOutputTasksPerNode=gridOutProcsPerNode;
		return this;
	}
	
	public String getTemplateMetadata() {
		return templateMetadata;
	}

	public TaskContext setTemplateMetadata(String templateMetadata) {
		this.templateMetadata = templateMetadata;
		return this;
	}

	public String getOutputTemplateMetadata() {
		return outputTemplateMetadata;
	}

	public TaskContext setOutputTemplateMetadata(String outputTemplateMetadata) {
		this.outputTemplateMetadata = outputTemplateMetadata;
		return this;
	}

	public String getScratchSchemaName(){
		return scratchSchemaName;
	}
	
	public TaskContext setScratchSchemaName(String scratchSchemaName){
		this.scratchSchemaName=scratchSchemaName;
		return this;
	}

	public String getOutputFileFormat() {
		return outputFileFormat;
	}
	
	public TaskContext setOutputFileFormat(String outputFileType){
		this.outputFileFormat=outputFileType;
		return this;
	}


	public String getJobConfFileName() {
		return jobConfFileName;
	}
	
	public TaskContext setJobConfFileName(String name){
		this.jobConfFileName=name;
		return this;
	}

	/**
	 * Get InnerFormat
	 */
	public String getInnerInputFormatClassName() {
		return innerInputFormatClassName;
	}
	
	/**
	 * Set InnerFormat
	 */
	public TaskContext setInnerInputFormatClassName(String innerInputFormatClassName) {
		this.innerInputFormatClassName = innerInputFormatClassName;
		return this;
	}
	
	public TaskAccumulator getTaskAccumulator() {
		return taskAccumulator;
	}
	
	public TaskContext setTaskAccumulator(TaskAccumulator taskAccumulator) {
		this.taskAccumulator = taskAccumulator;
		return this;
	}

	/**
	 * @return the isFileOutputMethod
	 */
	public boolean isFileOutputMethod() {
		return isFileOutputMethod;
	}

	/**
	 * @param isFileOutputMethod the isFileOutputMethod to set
	 */
	public TaskContext setFileOutputMethod(boolean isFileOutputMethod) {
		this.isFileOutputMethod = isFileOutputMethod;
		return this;
	}

	public boolean isOutSnappyCompress() {
		return isOutSnappyCompress;
	}

	public boolean isSerializeTextAsCLOB() {
		return isSerializeTextAsCLOB;
	}
	
	public boolean isCommitTaskOnClose() {
		return isCommitTaskOnClose;
	}
	
	public TaskContext setCommitTaskOnClose(boolean isCommitTaskOnClose) {
		this.isCommitTaskOnClose = isCommitTaskOnClose;
		return this;
	}

	public TaskContext setSerializeTextAsCLOB(boolean isSerializeTextAsCLOB) {
		this.isSerializeTextAsCLOB = isSerializeTextAsCLOB;
		return this;
	}
	
	public TaskContext setOutSnappyCompress(boolean isOutSnappyCompress) {
		this.isOutSnappyCompress = isOutSnappyCompress;
		return this;
	}
	
	public String getCustomJarPath() {
		return customJarPath;
	}
	
	public TaskContext setCustomJarPath(String customJarPath) {
		this.customJarPath = customJarPath;
		return this;
	}

	public String getTempFolder() {
		return tempFolder;
	}
	
	public TaskContext setTempFolder(String tempFolder) {
		this.tempFolder = tempFolder;
		return this;
	}

	public String getSelectColumnList() {
		return selectColumnList;
	}

	public TaskContext setSelectColumnList(String selectColumnList) {
		this.selectColumnList = selectColumnList;
		return this;
	}
	
	public String getPartitionBy() {
		return partitionBy;
	}

	public TaskContext setPartitionBy(String value) {
		this.partitionBy = value;
		return this;
	}
	
	public String getLocalOrderBy() {
		return localOrderBy;
	}

	public TaskContext setLocalOrderBy(String value) {
		this.localOrderBy = value;
		return this;
	}
	
	public int getJobType(){
		return jobType;
	}
	
	public TaskContext setJobType(int jobType){
		this.jobType = jobType;
		return this;
	}
	
	
	public String getClientOSArchitecture(){
		return clientOSArchitecture;
	}
	
	public TaskContext setClientOSArchitecture(String clientOSArchitecture){
		this.clientOSArchitecture = clientOSArchitecture;
		return this;
	}
	
	public String getClientOSName(){
		return clientOSName;
	}
	
	public TaskContext setClientOSName(String clientOSName){
		this.clientOSName = clientOSName;
		return this;
	}
	
	
	public int getClientOSByteOrder(){
		return clientOSByteOrder;
	}

	public TaskContext setClientOSByteOrder(int clientOSByteOrder){
		this.clientOSByteOrder = clientOSByteOrder;
		return this;
	}
	public String getTaskControllerHost(){
		return taskControllerHost;
	}
	
	public TaskContext setTaskControllerHost(String taskControllerHost){
		this.taskControllerHost = taskControllerHost;
		return this;
	}
	
	public int getTaskControllerPort(){
		return taskControllerPort;
	}
	
	public TaskContext setTaskControllerPort(int taskControllerPort){
		this.taskControllerPort = taskControllerPort;
		return this;
	}
	public String getJdbcCustomUri() {
		return jdbcCustomUri;
	}
	
	public TaskContext setJdbcCustomUri(String jdbcCustomUri) {
		this.jdbcCustomUri = jdbcCustomUri;
		return this;
	}
	
	/**
	 * True only with a non-empty host and a port above 0; either one missing means no continuous
	 * session.
	 */
	public boolean isContinuousSession(){
		return (taskControllerHost!=null && taskControllerHost.length()>0) && (taskControllerPort>0);
	}

	public String getUsername() {
		return userName;
	}
	
	public TaskContext setUsername(String userName) {
		this.userName = userName;
		return this;
	}

	public String getEncodedPasword() {
		return encodedPasword;
	}
	
	public TaskContext setEncodedPasword(String encodedPasword) {
		this.encodedPasword = encodedPasword;
		return this;
	}

	public String getDispatchMethod() {
		return dispatchMethod;
	}

	public TaskContext setDispatchMethod(String value){
		this.dispatchMethod = value;
		return this;
	}
	
	
	/**
	 * Reads all settings through a JobConfigHelper and derives the rest: task type, memory limit,
	 * thread counts, map task count, grid mode, job ID, output metadata handling, delimiters and
	 * output path. Later steps read values set by earlier ones, such as the output format class,
	 * the input thread count and the grid mode, so the order matters when changing it.
	 */
	public void populateTaskContext(JobConf jobConf) throws IOException{
		JobConfigHelper jobConfigHelper = JobConfigHelper.createWrapper(jobConf);
		boolean isMapAllowMultiThread = jobConfigHelper.isMapAllowMultipleComputeThread();
		boolean isReduceAllowMultiThread = jobConfigHelper.isReduceAllowMultipleComputeThread();	
		
		setDispatchMethod(jobConfigHelper.getDispatchMethod());
		setLanguage(jobConfigHelper.getLanguage());
		setCountry(jobConfigHelper.getCountry());
		setJobType(jobConfigHelper.getJobType());
		setClientOSName(jobConfigHelper.getClientOSName());
		setClientOSArchitecture(jobConfigHelper.getClientOSArchitecture());
		setClientOSByteOrder(jobConfigHelper.getClientOSByteOrder());
		setUsername(jobConfigHelper.getUsername());
		setEncodedPasword( jobConfigHelper.getEncodedPassword());
		setBytesPerCharacter(jobConfigHelper.getBytesPerCharacter());
		// Runs on a context whose traceLevel is still 0 when called from the JobConf constructor,
		// so this call takes effect; on a context that already has a level it is ignored.
		setTraceLevel((short)jobConfigHelper.getTraceLevel());
		setSasSessionCEI(jobConfigHelper.getSASSessionCEI());
		setOutputCEI(jobConfigHelper.getOutputCEI());
		setInputMetadataFileName(jobConfigHelper.getInputMetadataFileName());
		setGridParmsFileName(jobConfigHelper.getGridParmsFileName());
		// An item-store file name takes priority; only when it is null or empty is the plain ds2
		// file name used, and that path leaves isItemStore unchanged.
		String ds2File = jobConfigHelper.getDs2ItemStoreFileName();
		if (ds2File == null || ds2File.length() == 0) {
			ds2File = jobConfigHelper.getDs2FileName();
			setDs2FileName(ds2File);
		} else {
			setDs2ItemStoreFileName(ds2File);
		}	
		setUserFormatFileName(jobConfigHelper.getUserFormatFileName());
		setKeepListFileName(jobConfigHelper.getKeepListFileName());
		setKeepListColumns(jobConfigHelper.getKeepListColumns());
		String outRecFormat = jobConfigHelper.getOutputRecordFormat();
		// Each record format is written back into the configuration through the helper before
		// being stored here, so the JobConf and this context end up holding the same value.
		jobConfigHelper.setOutputRecordFormat(outRecFormat);
		setOutputRecordFormat(outRecFormat);
		String inRecFormat = jobConfigHelper.getInputRecordFormat();
		jobConfigHelper.setInputRecordFormat(inRecFormat);
		setInputRecordFormat(inRecFormat);
		setOutputMetadataFileName(jobConfigHelper.getOutputMetadataFileName());
		setOutputFormatClass(jobConfigHelper.getOutputFormatClass());
		setOutputFileFormat(jobConfigHelper.getOutputFileFormat());
		setInputTable(jobConfigHelper.getInputTableName());
		setInputSchemaName(jobConfigHelper.getInputSchemaName());
		setOutputTable(jobConfigHelper.getOutputTableName());
		setOutputSchemaName(jobConfigHelper.getOutputSchemaName());
		setOutputTableOptions(jobConfigHelper.getOutputTableOptions());
		setOverwrite(jobConfigHelper.isOverwrite());
		setSelectColumnList(jobConfigHelper.getSelectColumnList());
		setJdbcCustomUri(jobConfigHelper.getJdbcCustomUri());
		setRenamedColumns(jobConfigHelper.getRenamedColumns());
		setPartitionBy(jobConfigHelper.getPartitionBy());
		setLocalOrderBy(jobConfigHelper.getLocalOrderBy());
		
		boolean isEPJob = SuperReader.isEPJob(jobConf); // EP Job only?
		
		// Single-thread defaults; they are raised below only for an EP job or when the task kind
		// allows multiple compute threads.
		setInputThreads(1); // Defaults
		setOutputThreads(1);
		setComputeTKThreads(1);
		
		setTktsStmtNullBehavior(jobConfigHelper.getTktsStmtNullBehavior());
		long maxEPMemory = jobConfigHelper.getMaxMemory();
		
		// An unset or non-positive limit becomes Integer.MAX_VALUE bytes, which the division below
		// turns into 2047 megabytes; for example 4294967296 bytes becomes 4096.
		if (maxEPMemory <= 0) {
			maxEPMemory = Integer.MAX_VALUE; // Get Integer.MAX only if user not set
		}
		maxEPMemory = maxEPMemory / 1048576L; // Convert from bytes to Megabytes
		
		// Any one of the three flags marks a map task, so a reduce task type of 2 results only
		// when all three are false or absent.
		boolean isMapTask = (jobConf.getBoolean("mapred.task.is.map", false) || 
							 jobConf.getBoolean("mapreduce.task.ismap", false) ||
							 jobConf.getBoolean("sas.ep.local", false));	 // Always assume isMapTask for sas.ep.local
		if (isMapTask) {
			setTaskType((short) 1);
		} else {
			setTaskType((short) 2);
		}				
				
		// Without a framework name the default classic is used, so only an explicit YARN takes the
		// per-task memory branch.
		String mapRedFramework = jobConf.get("mapreduce.framework.name", "classic");
		if (!mapRedFramework.equalsIgnoreCase("YARN")) { // MRv1
			setMaxTaskMemory(maxEPMemory);
		} else { // MRv2 (YARN)
			long maxMemoryForTask;
			if (isMapTask) {
				// The task's own memory setting is passed to setMaxTaskMemory, which treats it as
				// megabytes; when it is not positive the EP limit computed above is used instead.
				maxMemoryForTask = jobConf.getMemoryForMapTask();
			} else {
				maxMemoryForTask = jobConf.getMemoryForReduceTask();
			}
			 
			if (maxMemoryForTask <= 0) { //YARN is not set
				maxMemoryForTask = maxEPMemory;
			}
			setMaxTaskMemory(maxMemoryForTask);
		}

		// Thread counts are read from the configuration only for an EP job or when the current
		// task kind allows multiple compute threads; otherwise the single-thread defaults above
		// remain.
		if (isEPJob || (isMapTask && isMapAllowMultiThread) || (!isMapTask && isReduceAllowMultiThread)) {
			String jobOutputFormatClass = jobConf.getOutputFormat().getClass().getName();
			
			setInputThreads(jobConfigHelper.getInputThreads());
			// Output goes through HCatWrapperOutputFormat when either this context's output format
			// class or the job's output format names it; then output is forced to one thread, and
			// the same value is written back to the configuration.
			if ((getOutputFormatClass() != null &&
					getOutputFormatClass().equals(HCatWrapperOutputFormat.class.getName()))
					|| jobOutputFormatClass.equals(HCatWrapperOutputFormat.class.getName())) {
				setOutputThreads(1);
				jobConfigHelper.setOutputThreads(1);
			} else {
				// Passes 0 as the fallback so an unset value can be told apart: an EP job then
				// gets 2 output threads, any other job 1; the result is also written back to the
				// configuration.
				int outThreads = jobConfigHelper.getOutputThreads(0);
				if (outThreads <= 0) {
					if (isEPJob) {
						outThreads = 2;
					} else {
						outThreads = 1;
					}
				}
				setOutputThreads(outThreads);
				jobConfigHelper.setOutputThreads(outThreads);
			}
			setComputeTKThreads(jobConfigHelper.getComputeTKThreads());
		}

		setInputBuffers(jobConfigHelper.getInputBuffers());
		setOptimalInputBufferSize(jobConfigHelper.getOptimalInputBufferSize());

		setOutputBuffers(jobConfigHelper.getOutputBuffers());

		// Metadata is loaded only when an input metadata file name is set; the record length is
		// then taken from the metadata's estimate, which assumes the load returned a non-null
		// object.
		if (getInputMetadataFileName() != null) {
			setInputMetadataInfo(MapperUtil.getMetadataFromFile(jobConf));
			setRecordLength(inputMetadataInfo.getEstimatedRecordLength());
		}
		

		setDbMaxText(jobConfigHelper.getDBMaxText());
		int numberOfMapTasks = jobConf.getNumMapTasks();
		// When SuperReader is enabled each map task counts once per input thread, e.g. 4 map tasks
		// with 3 input threads give 12; otherwise input threads are forced back to 1 and the plain
		// task count is kept.
		if (SuperReader.isEnabled(jobConf)) {
			numberOfMapTasks = numberOfMapTasks * getInputThreads();
		} else {
			this.setInputThreads(1);
		}
		setMapTaskCount(numberOfMapTasks);
		
		setGridWorkerNodes(jobConfigHelper.getGridWorkerNodes());
		setGridOutputConcurrentNodes(jobConfigHelper.getGridOutputConcurrentNodes());
		setGridOutputTasksPerNode(jobConfigHelper.getGridOutputTasksPerNode());
		setGridMode(jobConfigHelper.getGridMode());

		// Without mapred.job.id a random UUID becomes the job ID, so getTaskEnvID still yields a
		// distinct value.
		setJobID(jobConf.get("mapred.job.id", UUID.randomUUID().toString()));
		
		// Grid input modes (input, casinput) write no output metadata
		if ( (getGridMode() == Constants.GRID_MODE_HPA_INPUT) || (getGridMode() == Constants.GRID_MODE_CAS_INPUT) ) { 
			setOutputMetadataFileName("");
			setWriteOutputMetadata(false);
		} else {
			setOutputMetadataFileName(jobConfigHelper.getOutputMetadataFileName());
			// With both an output table and schema name set, output goes to a table and the
			// metadata flag is turned off; otherwise the configuration decides.
			if (getOutputTable() != null && getOutputSchemaName() != null) {
				setWriteOutputMetadata(false); // not needed in case of table output
			} else {
				setWriteOutputMetadata(jobConfigHelper.isWriteOutputMetadata());
			}
		}
		// Writes the final decision back so workers reading the configuration see the same flag.
		jobConfigHelper.setWriteOutputMetadata(isWriteOutputMetadata());

		// Both calls can throw IOException for an invalid escape or a code above 0x7F, which ends
		// population at this point.
		setOutputDelimiter(jobConfigHelper.getOutputDelimiter());
		setOutputTextQualifier(jobConfigHelper.getOutputTextQualifier());
		// Table output through HCatWrapperOutputFormat uses the native record format
		if (getOutputTable() != null && getOutputFormatClass() != null &&
				getOutputFormatClass().equals(HCatWrapperOutputFormat.class.getName())) {
			// This also sets the output record format code to 10.
			setOutputRecordFormat("NATIVE");
		}

		Path outputPath = FileOutputFormat.getOutputPath(jobConf);
		if (outputPath!=null) {
			String mapredOutputPath = outputPath.toUri().getPath();
			setOutputFileName(mapredOutputPath);
		}
		// Caches jobConf as the final step, after every setting above has been read from it.
		HadoopConfigCache.setHadoopConf(jobConf);
	}

	/**
	 * Writes this context's settings into a job configuration built from the given Configuration.
	 * Thread, buffer and grid settings are always written, client settings when not null. Most
	 * strings and numbers are written only when they are non-empty or positive, so existing values
	 * in the configuration are kept otherwise.
	 */
	public JobConf createJobConfiguration(Configuration config) throws IOException {

		// Writes into a new helper built from config; every value set below overrides the same key
		// already in config.
		JobConfigHelper jobConfigHelper = JobConfigHelper.create(config);

		jobConfigHelper.setTktsStmtNullBehavior(tktsStmtNullBehavior);
		
		// Buffers
		jobConfigHelper.setInputThreads(inputThreads);
		jobConfigHelper.setOutputThreads(outputThreads);
		jobConfigHelper.setComputeTKThreads(computeTKThreads);
		jobConfigHelper.setInputBuffers(inputBuffers);
		jobConfigHelper.setOutputBuffers(outputBuffers);
		jobConfigHelper.setOptimalInputBufferSize(this.optimalInputBufferSize);

		// Always written, so a context without a grid passes nogrid rather than leaving the key
		// unset.
		jobConfigHelper.setGridMode(this.gridModeString);

		jobConfigHelper.setWriteOutputMetadata(isWriteOutputMetadata);
		jobConfigHelper.setJobType(this.jobType);
		jobConfigHelper.setClientOSByteOrder(this.clientOSByteOrder);
		if (this.clientOSName != null)
			jobConfigHelper.setClientOSName(this.clientOSName);
		if (this.clientOSArchitecture != null)
			jobConfigHelper.setClientOSArchitecture(this.clientOSArchitecture);
		if (this.userName != null)
			jobConfigHelper.setUsername(this.userName);
		if (this.encodedPasword != null)
			jobConfigHelper.setEncodedPassword(this.encodedPasword);
		// Written unconditionally, including 0 when no trace level was ever set.
		jobConfigHelper.setTraceLevel(this.traceLevel); // send the right trace conf to workers
		jobConfigHelper.setDispatchMethod(this.dispatchMethod);
		// The item-store flag picks which key receives the ds2 file name; with no name neither key
		// is written.
		if (ds2FileName != null && isItemStore) {
			jobConfigHelper.setDs2ItemStoreFileName(ds2FileName);
		} else if (ds2FileName != null) {
			jobConfigHelper.setDs2FileName(ds2FileName);
		}
		if (userFormatFileName != null && userFormatFileName.length()>0) {
			jobConfigHelper.setUserFormatFileName(userFormatFileName);
		}
		if (keepListFileName != null && keepListFileName.length()>0) {
			jobConfigHelper.setKeepListFileName(keepListFileName);
		}
		if (keepListColumns != null && keepListColumns.length()>0) {
			jobConfigHelper.setKeepListColumns(keepListColumns);
		}
		if (outputRecordFormat != null && outputRecordFormat.length()>0){
			jobConfigHelper.setOutputRecordFormat(outputRecordFormat);
		}
		
		jobConfigHelper.setOutputOverwrite(isOverwrite);
		jobConfigHelper.setOutputSnappyCompress(isOutSnappyCompress);
		if (inputFileName != null && inputFileName.length()>0) {
			jobConfigHelper.setInputFileName(inputFileName);
		}
		if (inputMetadataFileName != null && inputMetadataFileName.length()>0) {
			jobConfigHelper.setInputMetadataFileName(inputMetadataFileName);
		}

		if (inputTable != null && inputTable.length()>0) {
			jobConfigHelper.setInputTableName(inputTable);
		}
		if (inputSchemaName != null && inputSchemaName.length()>0){
			jobConfigHelper.setInputSchemaName(inputSchemaName);
		}

		if (jdbcCustomUri != null && jdbcCustomUri.length()>0) {
			jobConfigHelper.setJdbcCustomUri(jdbcCustomUri);
		}

		if (gridParmsFileName != null && gridParmsFileName.length()>0) {
			jobConfigHelper.setGridParmsFileName(gridParmsFileName);
		}

		if (this.templateMetadata!=null && this.templateMetadata.length()>0) {
			jobConfigHelper.setTemplateMetadata(templateMetadata);
		}
		if (this.outputTemplateMetadata!=null && this.outputTemplateMetadata.length()>0) {
			jobConfigHelper.setOutputTemplateMetadata(outputTemplateMetadata);
		}

		
		if (outputTable != null && outputTable.length()>0) {
			jobConfigHelper.setOutputTableName(outputTable);
		}
		
		if (outputTableOptions != null && outputTableOptions.length() > 0) {
			jobConfigHelper.setOutputTableOptions(outputTableOptions);
		}
		
		if (outputFileName != null && outputFileName.length()>0){
			jobConfigHelper.setOutputFolderName(outputFileName);
		}

		if (outputMetadataFileName != null && outputMetadataFileName.length()>0){
			jobConfigHelper.setOutputMetadataFileName(outputMetadataFileName);
		}

		if (outputFormatClass != null && outputFormatClass.length()>0){
			jobConfigHelper.setOutputFormatClass(outputFormatClass);
		}

		// Writes the decoded character, not the escape text, so a delimiter given as \t reaches
		// the configuration as an actual tab; a zero code writes nothing.
		if (outputDelimiterCode>0){
			jobConfigHelper.setOutputDelimiter(new String(new char[]{outputDelimiterCode}));
		}

		if (outputFileFormat!= null && outputFileFormat.length()>0){
			jobConfigHelper.setOutputFileFormat(outputFileFormat);
		}

		// Because the schema name defaults to default, this writes default unless a setter cleared
		// it.
		if (outputSchemaName != null && outputSchemaName.length()>0){
			jobConfigHelper.setOutputSchemaName(outputSchemaName);
		}

		if (this.scratchSchemaName != null && this.scratchSchemaName.length()>0){
			jobConfigHelper.setScratchSchemaName(scratchSchemaName);
		}
		
		if (gridWorkerNodes > 0) {
			jobConfigHelper.setGridWorkerNodes(gridWorkerNodes);
		}
		
		// Writes the raw field; a non-positive value, which the getter would report as 20, is
		// skipped here.
		if (sasSessionCEI > 0) {
			jobConfigHelper.setSASSessionCEI(sasSessionCEI);
		}
		
		if (outputCEI > 0) {
			jobConfigHelper.setOutputCEI(outputCEI);
		}
		
		if (language != null && language.length()>0){
			jobConfigHelper.setLanguage(language);
		}
		
		if (country != null && country.length()>0) {
			jobConfigHelper.setCountry(country);
		}
		
		if (tempFolder != null && tempFolder.length()>0) {
			jobConfigHelper.setTempFolder(tempFolder);
		}
		
		if (selectColumnList != null && selectColumnList.length()>0) {
			jobConfigHelper.setSelectColumnList(selectColumnList);
		}
		
		// Writes the raw field rather than the clamped getter value, so 5000 is written as 5000
		// even though getDbMaxText returns 1024.
		if (dbMaxText > 0) {
			jobConfigHelper.setDBMaxText(dbMaxText);
		}
		
		if (bytesPerCharacter > 0) {
			jobConfigHelper.setBytesPerCharacter(bytesPerCharacter);
		}
		
		if (renamedColumns != null && renamedColumns.length()>0) {
			jobConfigHelper.setRenamedColumns(renamedColumns);
		}

		if (partitionBy != null && partitionBy.length()>0) {
			jobConfigHelper.setPartitionBy(partitionBy);
		}

		if (localOrderBy != null && localOrderBy.length()>0) {
			jobConfigHelper.setLocalOrderBy(localOrderBy);
		}		
		
		// Returns the helper's JobConf, which holds config's values overridden by the ones written
		// above.
		return jobConfigHelper.getJobConf();
	}
}

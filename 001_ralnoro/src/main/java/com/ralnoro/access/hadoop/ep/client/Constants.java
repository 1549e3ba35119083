package com.ralnoro.access.hadoop.ep.client;

import org.apache.hadoop.fs.permission.FsPermission;

public interface Constants {
  public static final String SAS_EP_DEFAULT_TEMP_DIR = "/tmp";
  public static final FsPermission FILE_PERMISSION_0644 = FsPermission.createImmutable((short) 0644);
  public static final org.apache.hadoop.fs.permission.FsPermission FILE_PERMISSION_0700 = FsPermission.createImmutable( (short) 0700);
  public static final org.apache.hadoop.fs.permission.FsPermission FILE_PERMISSION_0755 = FsPermission.createImmutable( (short) 0755);
  public static final String SAS_EP_CUSTOM_JAR_FILES = "SAS_EP_CUSTOM_JAR_FILES";

  public static final int HIVE_MAXIMUM_CHAR_LENGTH = 255;
  public static final int HIVE_MAXIMUM_VARCHAR_LENGTH = 65535;

  public static final int KILOBYTES = 1024;
  public static final int MEGABYTES = KILOBYTES * KILOBYTES;
  public static final int GIGABYTES = MEGABYTES * KILOBYTES;

  public static final int DEFAULT_DBMAXTEXT_VALUE = 1024;

  public static final short TKHDP_TRACE_OFF = 0;
  public static final short TKHDP_TRACE_FATAL = 1;
  public static final short TKHDP_TRACE_ERROR = 2;
  public static final short TKHDP_TRACE_WARN = 3;
  public static final short TKHDP_TRACE_NOTE = 4;
  public static final short TKHDP_TRACE_INFO = 5;
  public static final short TKHDP_TRACE_L1 = 6;
  public static final short TKHDP_TRACE_L2 = 7;
  public static final short TKHDP_TRACE_L3 = 8;
  public static final short TKHDP_TRACE_L4 = 9;
  public static final short TKHDP_TRACE_ALL = 10;
  public static final short DEFAULT_TRACE_LEVEL = TKHDP_TRACE_NOTE;

  public static final int DEFAULT_OPTIMAL_INPUT_BUFFER_SIZE_MB = 1;
  public static final int DEFAULT_NUMBER_INPUT_BUFFERS = 4;
  public static final int DEFAULT_NUMBER_OUTPUT_BUFFERS = 3;
  public static final int DEFAULT_SUPERREADER_TASKS_PER_NODE = 6;
  public static final int DEFAULT_INPUT_THREADS_PER_TASKS = 3;
  public static final int DEFAULT_OUTPUT_THREADS_PER_TASKS = 2;
  public static final int DEFAULT_COMPUTE_THREADS_PER_TASKS = 1;
  public static final int DEFAULT_EMBEDDED_PROCESS_INPUT_OUTPUT_BLOCK_SIZE = 8192;
  public static final long DEFAULT_MAXIMUM_MEMORY_VALUE = Integer.MAX_VALUE;

  public static final int TKTS_NB_ANSI = 0;
  public static final int TKTS_NB_MISSING = 1;
  public static final String TKTS_NB_ANSI_STRING = "TKTS_NB_ANSI";
  public static final String TKTS_NB_MISSING_STRING = "TKTS_NB_MISSING";

  public static final short SIGNAL_NO_FAILURE = 0;
  public static final short SIGNAL_SUPERREADER_FAILURE = 1;
  public static final short SIGNAL_SUPERREADERTHREAD_FAILURE = 2;
  public static final short SIGNAL_SUPERWRITER_FAILURE = 3;
  public static final short SIGNAL_SUPERWRITER_RUN_FAILURE = 4;
  public static final short SIGNAL_SUPERWRITER_INITIALIZATION_FAILURE = 5;
  public static final short SIGNAL_SUPERWRITERTHREAD_FAILURE = 6;
  public static final short SIGNAL_CREATE_TASK_ENVIRONMENT_FAILURE = 7;
  public static final short SIGNAL_INPUTCHANNEL_INITIALIZATION_FAILURE = 8;
  public static final short SIGNAL_DS2_EXECUTION_FAILURE = 9;
  public static final short SIGNAL_OUTPUTCHANNEL_INITIALIZATION_FAILURE = 10;

  public static final String FILETYPE_DELIMITED = "DELIMITED";
  public static final String FILETYPE_CUSTOM = "CUSTOM";
  public static final String FILETYPE_CUSTOM_SEQ = "CUSTOM_SEQUENCE";
  public static final String FILETYPE_BINARY = "BINARY";
  public static final String FILETYPE_FIXED = "FIXED";
  public static final String FILETYPE_XML = "XML";
  public static final String FILETYPE_JSON = "JSON";
  public static final String FILETYPE_FAKE_INPUT = "FAKE";
  public static final String FILETYPE_SEQUENCE = "SEQUENCE";
  public static final String FILETYPE_SAS_SEQUENCE = "SAS_SEQUENCE";
  public static final String FILETYPE_CLF = "CLF";
  public static final String FILETYPE_ELF = "ELF";
  public static final String FILETYPE_SPD = "SPD";
  public static final String FILETYPE_HCAT = "HCAT";
  public static final String FILETYPE_HDAT = "HDAT";
  public static final String FILETYPE_NATIVE = "NATIVE";
  public static final String FILETYPE_SPARK_PARQUET = "parquet";
  public static final String FILETYPE_SPARK_JSON = "json";
  public static final String FILETYPE_SPARK_ORC = "orc";
  public static final String FILETYPE_SPARK_TEXT = "text";
  public static final String FILETYPE_SPARK_CSV = "csv";
  public static final String FILETYPE_VERSA = "VERSA";

  public static final short OUTPUT_FILETYPE_DELIMITED = 0;
  public static final short OUTPUT_FILETYPE_FIXED = 1;
  public static final short OUTPUT_FILETYPE_SPD = 2;
  public static final short OUTPUT_FILETYPE_HCAT = 3;
  public static final short OUTPUT_FILETYPE_NATIVE = 4;
  public static final short OUTPUT_FILETYPE_SPARK_PARQUET = 5;
  public static final short OUTPUT_FILETYPE_SPARK_JSON = 6;
  public static final short OUTPUT_FILETYPE_SPARK_ORC = 7;
  public static final short OUTPUT_FILETYPE_SPARK_TEXT = 8;
  public static final short OUTPUT_FILETYPE_SPARK_CSV = 9;
  public static final short OUTPUT_FILETYPE_VERSA = 10;

  public static final String RECORD_FORMAT_DELIMITED = "DELIMITED";
  public static final String RECORD_FORMAT_JSON = "JSON";
  public static final String RECORD_FORMAT_BINARY = "FIXED";
  public static final String RECORD_FORMAT_FIXED = "FIXED";
  public static final String RECORD_FORMAT_CLF = "CLF";
  public static final String RECORD_FORMAT_ELF = "ELF";
  public static final String RECORD_FORMAT_XML = "XML";
  public static final String RECORD_FORMAT_HDAT = "HDAT";
  public static final String RECORD_FORMAT_VARBIN = "VARBIN";
  public static final String RECORD_FORMAT_NATIVE = "NATIVE";

  public static final short TKEHDMD_UNKNOWN=0;
  public static final short TKEHDMD_DELIM=1;
  public static final short TKEHDMD_FIXED=2;
  public static final short TKEHDMD_CLF=3;
  public static final short TKEHDMD_ELF=4;
  public static final short TKEHDMD_XML=5;
  public static final short TKEHDMD_JSON=6;
  public static final short TKEHDMD_SPD=7;
  public static final short TKEHDMD_HDAT=8;
  public static final short TKEHDMD_RFVARBINARY=9;
  public static final short TKEHDMD_NATIVE=10;

  public static final int INPUT_NEXT_BLOCK = 1;
  public static final int TKHDP_INPUT_END_OF_DATA = 3;

  public static final String MAPREDUCE_OUTPUT_FILENAME_PREFIX = "sasdata";
  public static final String MAPREDUCE_OUTPUT_METADATA_FILENAME_PREFIX = "sasmeta";
  public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_DELIMITED = ".dlv";
  public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_BINARY = ".bin";
  public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_NATIVE = ".nat";
  public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_JSON = ".jsn";
  public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_XML = ".xml";
  public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_DEFAULT = ".out";

  public static final String HPA_CONTEXT_FILENAME = "epcontext";

  public static final String MAPREDUCE_JOB_NAME = "SASEP";

  public static final String UTF8 = "UTF-8";

  public static final String MAPREDUCE_FRAMEWORK_NAME_YARN = "YARN";

  public static final short MAPREDUCE_TASK_TYPE_NONE = 0;
  public static final short MAPREDUCE_TASK_TYPE_MAPPER = 1;
  public static final short MAPREDUCE_TASK_TYPE_REDUCER = 2;

  public static final short SPARK_TASK_TYPE_MAPPER = 3;
  public static final short SPARK_TASK_TYPE_REDUCER = 4;

  // Default NULL character
  public static final char NULLCHAR = '\u0000';

  // Default DELIMITER (Control A) character, which is our default delimiter.
  public static final char CTRLACHAR = '\u0001';

  public static final byte[] CR = { 0x0d };
  public static final byte[] CTRLA = { 0x01 };
  public static final byte[] NEWLINE = { 0x0a };
  public static final byte[] LF = NEWLINE;
  public static final byte[] SEPARATOR = CTRLA;
  public static final byte[] COMMA = { 0x2c };

  public static final String GRID_STRING_NOGRID = "nogrid";
  public static final String GRID_STRING_MODE_HPA_INPUT = "input";
  public static final String GRID_STRING_MODE_HPA_OUTPUT = "output";
  public static final String GRID_STRING_MODE_CAS_INPUT ="casinput";
  public static final String GRID_STRING_MODE_CAS_OUTPUT ="casoutput";
  public static final short GRID_MODE_NONE=0;
  public static final short GRID_MODE_HPA_INPUT=1;
  public static final short GRID_MODE_HPA_OUTPUT=2;
  public static final short GRID_MODE_CAS_INPUT=3;
  public static final short GRID_MODE_CAS_OUTPUT=4;

  public static final int DEFAULT_WRITE_BACK_TASKS = 32;

  public static final String SAS_KEEP_LIST_FILE_SUFFIX = "_keeplist.xml";

  public static final String SAS_EP_DEFAULT_CONFIG_FILE_NAME= "/sas/ep/config/ep-config.xml";

  public static final String SAS_EP_DEFAULT_SASEPSITEXML_CONFIG_FILE_NAME= "/sas/ep/config/sasep-site.xml";

  public static final byte[] HEX_CHAR = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };

  public static final String SASEP_WS_APPLICATION_ROOT_CONTEXT = "/sasepws";
  public static final String SASEP_WS_APPLICATION_SERVICE_NAME = "/epservice";

  public static final String SASEP_JAR_FILE = "sasep.jar";
  public static final String SASEP_SITE_XML = "sasep-site.xml";
  public static final String SASEP_RECORDSERVICE_SITE_XML = "recordservice-site.xml";
  public static final String SASEP_SENTRY_SITE_XML = "sentry-site.xml";
  public static final String SASEP_HOME_ENV_VARIABLE = "SAS_EP_HOME";
  public static final String SASEP_SPARK_SKELETON_DRIVER = "com/ralnoro/access/hadoop/ep/client/Driver.skeleton";
  public static final String SASEP_SPARK_CONFIGURATION_FILE = "spark-defaults.conf";
  public static final String SASEP_SPARK_CONF_DIR = "SPARK_CONF_DIR";
  public static final String SASEP_SPARK_LOCAL_DIRS = "SPARK_LOCAL_DIRS";
  public static final String SASEP_HADOOP_CONF_DIR = "HADOOP_CONF_DIR";
  public static final String SASEP_HDP_VERSION = "HDP_VERSION";
  public static final String TEXT_ANALYTICS_CUSTOM_INPUT_FORMAT_CLASS_NAME = "x.com.sas.text.docconv.DocConvInputFormat";
  public static final String TEXT_ANALYTICS_CUSTOM_READER_CLASS_NAME = "x.com.sas.text.docconv.DocConvRecordReader";
  public static final String SPARK_SQL_EXTENSIONS = "spark.sql.extensions";
  public static final String SPARK_SQL_EXTENSIONS_CLASS = "com.qubole.spark.hiveacid.HiveAcidAutoConvertExtension";
  public static final String HIVE_LLAP_DAEMON_SERVICE_NAME = "hive.llap.daemon.service.hosts";
  public static final String SPARK_HIVE_LLAP_DAEMON_SERVICE_NAME = "spark.hadoop.hive.llap.daemon.service.hosts";

  public static final String SAS_EP_DISPATCH_METHOD_STANDARD = "STANDARD";
  public static final String SAS_EP_DISPATCH_METHOD_OOZIE = "OOZIE";

  public static final String SAS_EXTERNAL_BIND_ADDRESS = "SAS_EXTERNAL_BIND_ADDR";
  public static final String K8S_CASENV_EPCS_EXTERNAL_PORT = "CASENV_EPCS_EXTERNAL_PORT";
  public static final String K8S_CASENV_EPCS_EXTERNAL_HOST = "CASENV_EPCS_EXTERNAL_HOST";
  public static final String K8S_CASENV_EPCSNP_INTERNAL_HOST = "SAS_CAS_SERVER_DEFAULT_EPCSNP_SERVICE_HOST";
  public static final String K8S_CASENV_EPCSNP_INTERNAL_PORT = "SAS_CAS_SERVER_DEFAULT_EPCSNP_SERVICE_PORT";
  public static final String K8S_CASENV_EPCSLB_INTERNAL_HOST = "SAS_CAS_SERVER_DEFAULT_EPCS_SERVICE_HOST";
  public static final String K8S_CASENV_EPCSLB_INTERNAL_PORT = "SAS_CAS_SERVER_DEFAULT_EPCS_SERVICE_PORT";
  public static final String K8S_SAS_LAUNCHER_SAS_SERVICES_URL = "SAS_LAUNCHER_SAS_SERVICES_URL";
  public static final int K8S_DEFAULT_EPCS_INTERNAL_PORT = 5572;

  public static final String SPARK_CONFIGURATION_FILE = "spark-defaults.conf";
  public static final String SPARK_CONF_DIR = "SPARK_CONF_DIR";
  public static final String SPARK_MAJOR_VERSION = "SPARK_MAJOR_VERSION";
  public static final String HADOOP_CONF_DIR = "HADOOP_CONF_DIR";
  public static final String YARN_CONF_DIR = "YARN_CONF_DIR";
  public static final String HDP_VERSION = "HDP_VERSION";
  public static final String SPARK_SKELETON_DRIVER = "com/ralnoro/access/spark/driver/Driver.skeleton";
  public static final String SAS_EP_LOG_FILE_NAME = "SAS_EP_LOG_FILE_NAME";
  public static final String SAS_EP_DEFAULT_LOG_FILE_NAME = "/tmp/sasep.log";
}

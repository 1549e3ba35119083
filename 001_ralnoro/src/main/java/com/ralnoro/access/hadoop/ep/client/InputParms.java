/*
 * Catalogues the configuration property keys used by the embedded process; each constant pairs a
 * dotted key with a human-readable description. getConfigParm returns the key string to use when
 * reading or writing the property. That key differs from the constant's own name():
 * SAS_EP_INPUT.name() is "SAS_EP_INPUT", while getConfigParm() returns "sas.ep.input". The keys do
 * not always follow the constant names, so the exact key string, not one rebuilt from the constant
 * name, must be used.
 */
package com.ralnoro.access.hadoop.ep.client;

public enum InputParms {

    /**
     * The description is the only documentation carried; nothing in this enum checks or parses
     * values, so types and defaults are up to the code that reads each key.
     */
    SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER("sas.ep.apply.special.character.filter", "Indicates if special characters filter will be applied"),
    SAS_EP_BYTES_PER_CHARACTER("sas.ep.bytes.per.character", "Number of bytes per character."),
    SAS_EP_CLASSPATH("sas.ep.classpath", "The Embedded Process class path that will be added to the JVM class path."),
    SAS_EP_CLIENT_OS_ARCHITECTURE("sas.ep.client.os.architecture", "The client operation system achitecture."),
    SAS_EP_CLIENT_OS_BYTE_ORDER("sas.ep.client.os.byte.order", "The client OS native byte order."),
    SAS_EP_CLIENT_OS_NAME("sas.ep.client.os.name", "The client operation system name."),
    SAS_EP_COMPUTE_THREADS("sas.ep.compute.threads", "Number of compute threads. Compute threads are TK threads running the DS2 program."),
    SAS_EP_CONFIG_AUGMENTED("sas.ep.config.augmented", "Flag indicating if the configuration is augmented with the EP properties."),
    SAS_EP_CONFIG_FILE("sas.ep.config.file", "The EP configuration file name on HDFS."),
    SAS_EP_CONFIG_TIMESTAMP("sas.ep.config.timestamp", "The time and date when the EP configuration file was created."),

    
    /**
     * Keys from here through the debuggable-tasks entry share the sas.ep.debug prefix, and each
     * description marks them internal.
     */
    SAS_EP_DEBUG("sas.ep.debug", "Internal use only. Indicates the EP will run with a debugger attached to it."),
    SAS_EP_DEBUG_CPR_DISPLAY("sas.ep.debug.cpr.display", "Internal use only. CPR xterm DISPLAY variable."),
    SAS_EP_DEBUG_CPR_HOME("sas.ep.debug.cpr.home", "Internal use only. CPR home directory from where .cprc file will be loaded"),
    SAS_EP_DEBUG_CPR_PATH("sas.ep.debug.cpr.path", "Internal use only. Location of CPR program."),
    SAS_EP_DEBUG_DEBUGGABLE_TASKS("sas.ep.debug.debuggable.tasks", "Internal use only. Number of debuggable tasks."),

    /**
     * Accepted values and the default appear only as text; nothing here limits the key to STANDARD
     * or OOZIE.
     */
    SAS_EP_DISPATCH_METHOD("sas.ep.dispatch.method", "Either STANDARD (default) or OOZIE."),
    /**
     * The key is "sas.ep.ds.file", without the 2 in the constant name, so a lookup built from the
     * constant name would miss it.
     */
    SAS_EP_DS2_FILE("sas.ep.ds.file", "DS2 source file to be executed."),
    SAS_EP_DS2_KEEP_COLUMNS("sas.ep.ds2.keep.columns", "The name of the columns that will go into the keep list."),    
    SAS_EP_DS2_KEEP_LIST("sas.ep.ds2.keep.list", "The keep list file name containing the keep= columns."),

    SAS_EP_EXECUTION_PLATFORM("sas.ep.execution.platform", "Either MAPRED (default) or SPARK."),
    
    SAS_EP_FORCE_OVERWRITE("sas.ep.force.overwrite", "Overwrite files in the output folder."),
    SAS_EP_FORMAT_FILE("sas.ep.format.file", "User specified format file name."),

    SAS_EP_GRIDPARMS_FILE("sas.ep.gridparms.file", "File name containing the grid parameters for loading data into HPA or CAS."),

    /**
     * The two token-file keys differ only by the metastore segment, and each names its own
     * temporary file.
     */
    SAS_EP_HIVE_TOKEN_FILE_LOCATION("sas.ep.hive.token.file.location", "The Hive server delegation token temporary file name."),
    SAS_EP_HIVE_METASTORE_TOKEN_FILE_LOCATION("sas.ep.hive.metastore.token.file.location", "The Hive Metastore server delegation token temporary file name."),

    SAS_EP_HOME("sas.ep.home", "The Embedded Process home folder."),
    /**
     * This key and the next share a description; the second key is the same string with a spark.
     * prefix added.
     */
    SAS_EP_HDP_VERSION("sas.ep.hdp.version", "Hortonwork version number. Need by the Spark EP."),
    SAS_EP_HDP_VERSION_SPARK("spark.sas.ep.hdp.version", "Hortonwork version number. Need by the Spark EP."),
    SAS_EP_HPA_MODE("sas.ep.hpa.mode", "Indicates the grid mode: (HPA/CAS) input or output."),
    SAS_EP_HPA_OUTPUT_CONCURRENT_NODES("sas.ep.hpa.output.concurrent.nodes", "The number of concurrent nodes allowed to run HPA output tasks."),
    SAS_EP_HPA_OUTPUT_TASKS_PER_NODE("sas.ep.hpa.output.tasks.per.node", "The number of HPA output tasks running per node."),
    /**
     * Only this HPA output key is described as Spark only; its neighbours carry no such limit.
     */
    SAS_EP_HPA_OUTPUT_TASKS_PER_EXECUTOR("sas.ep.hpa.output.tasks.per.executor", "(SPARK ONLY) The number of HPA output tasks running per executor container."),

    SAS_EP_HPA_WORKER_NODES("sas.ep.hpa.worker.nodes", "The number of HPA/CAS worker nodes."),
    /**
     * The constant name and key differ: the key is "sas.ep.num.write.back.tasks".
     */
    SAS_EP_HPA_WRITE_BACK_TASKS("sas.ep.num.write.back.tasks", "The number of HPA/CAS worker nodes."),

    SAS_EP_INPUT("sas.ep.input", "Input file or folder name."),
    SAS_EP_INPUT_BUFFERS("sas.ep.input.buffers", "The number of buffers used to store input data."),
    SAS_EP_INPUT_METADATA("sas.ep.input.metadata", "The input metadata file name."),
    SAS_EP_INPUT_RECORD_FORMAT("sas.ep.input.record.format", "Input record format. Tells the EP process what is the format of the input record: DELIMITED, FIXED, NATIVE ..."),
    SAS_EP_INPUT_THREADS("sas.ep.input.threads", "Number of Java SuperReader threads used to read data from file splits."),

    SAS_EP_IS_DELETE_INPUT_METADATA("sas.ep.is.delete.input.metadata", "Flag indicating the input metadata file must be delete after job completion."),
    SAS_EP_IS_DELETE_OUTPUT_FOLDER("sas.ep.is.delete.output.folder", "Flag indicating the temporary output folder must be delete after job completion."),

    SAS_EP_JDBC_CUSTOM_URI("sas.ep.jdbc.custom.uri", "A custom JDBC connection string."),
    SAS_EP_JOB_CONF_FILE_NAME("sas.ep.job.conf.file.name", "A temporary file used to store the serialized job configuration object."),
    /**
     * The description points to JobType for the meaning of each integer value.
     */
    SAS_EP_JOB_TYPE("sas.ep.job.type", "An integer value indicationg the type of job. See JobType.."),
    SAS_EP_ITEM_STORE_FILE("sas.ep.item.store.file", "Specifies the HDFS location of the item store file containing DS2 program and formats"),
    SAS_EP_JAVA_PLAYPEN("sas.ep.java.playpen", "Java playoen folder added to the class path."),

    SAS_EP_LD_PRELOAD("sas.ep.ld.preload", "The libraries to pre-loaded before EP execution. Usually libjsig.so."),
    SAS_EP_LITTLE_ENDIAN("sas.ep.little.endian", "Tells whether Java code is running on a system where the native byte order is little-endian."),
    SAS_EP_LLAP_SQL_STATEMENT("sas.ep.llap.sql.statement", "The LLAP Input Format SQL Statement that is passed down for execution."),
    SAS_EP_LOCAL("sas.ep.local", "Internal use only. Used when running EP on a local machine with CPR."),

    /**
     * The key drops "compute" and reads "sas.ep.map.allow.multiple.threads"; the reduce-side key
     * further down follows the same pattern.
     */
    SAS_EP_MAP_ALLOW_MULTIPLE_COMPUTE_THREADS("sas.ep.map.allow.multiple.threads", "Flag indicating multiple compute threads are allowed or not."),
    /**
     * Per the description the value is a byte count, and it applies only outside YARN.
     */
    SAS_EP_MAX_MEMORY("sas.ep.max.memory", "For non-YARN frameworks. The maximum amount of memory in bytes the Embedded Process is allowed to use. "),
    /**
     * Measured in megabytes, unlike SAS_EP_MAX_MEMORY, which is in bytes, so combining the two
     * needs a unit conversion.
     */
    SAS_EP_OPTIMAL_INPUT_BUFFER_SIZE_MB("sas.ep.optimal.input.buffer.size.mb", "The optimal size of an input buffer in MB"),

    SAS_EP_OUTPUT("sas.ep.output", "Output folder name."),
    SAS_EP_OUTPUT_BUFFERS("sas.ep.output.buffers", "Number of buffers used for output data."),
    SAS_EP_OUTPUT_DELIMITER("sas.ep.output.delimiter", "Delimiter to be used in the output data file"),
    SAS_EP_OUTPUT_EXTERNAL_WAREHOUSE("sas.ep.output.external.warehouse", "Specifies the location of the temporary external table used by HCatalog and HDP 3.x"),
    SAS_EP_OUTPUT_ENCODING("sas.ep.output.encoding", "The encoding that is assigned to the output HDMD."),
    SAS_EP_OUTPUT_FILE_FORMAT("sas.ep.output.file.format", "Specifies the output file format used by the Spark Embedded Process to write the output records. Supported formats: parquet, json, orc, text, csv."),
    SAS_EP_OUTPUT_FORMAT_CLASS("sas.ep.output.format.class", "Internal use only. This property is not the users's provided OutputFormat class name."),
    SAS_EP_OUTPUT_METADATA("sas.ep.output.metadata", "Output metadata folder name."),
    SAS_EP_OUTPUT_RECORD_FORMAT("sas.ep.output.record.format", "Output record format. Tells the EP process what is the format of the output record: DELIMITED, FIXED, ..."),
    SAS_EP_OUTPUT_TEXT_QUALIFIER("sas.ep.output.text.qualifier", "Text qualifier to be used in the output data file"),
    SAS_EP_OUTPUT_THREADS("sas.ep.output.threads", "Number of Java SuperWriter threads used to retrieve output data from DS2."),
    /**
     * The constant is spelled OPTONS and must be referenced by that exact name, while its key
     * reads sas.ep.output.table.options.
     */
    SAS_EP_OUTPUT_TABLE_OPTONS("sas.ep.output.table.options", "User-specified options that are appended to the Hive CREATE TABLE statement."),
    SAS_EP_OUTPUT_RUNSTATS("sas.ep.output.runstats", "Whether STATS should be run against the created output table."),

    SAS_EP_READER_FRAMEWORK_VERSION("sas.ep.reader.framework.version", "Indicates the EP current version"),
    SAS_EP_REDUCE_ALLOW_MULTIPLE_COMPUTE_THREADS("sas.ep.reduce.allow.multiple.threads", "Flag indicating multiple compute threads are allowed or not."),
    
    SAS_EP_SAS_SESSION_ENCODING("sas.ep.sas.session.encoding", "The SAS Session encoding"),
    SAS_EP_SELECT_COLUMN_LIST("sas.ep.select.column.list", "Comma separated list of columns added to HCatalog Schema."),
    SAS_EP_SPARK_HADOOPFILE_INPUTFORMAT("sas.ep.spark.hadoopfile.inputformat", "Internal use only. The name of the EP HadoopFileInputFormat class."),

    SAS_EP_SPARK_CONTINUOUS_SESSION("sas.ep.spark.continuous.session", "Boolean value indicating if Spark EP Continuous Session will be used."),
    /**
     * The timeout is in seconds, whereas SPD_OUTPUT_MDREAD_RETRY_MILLIS below is in milliseconds.
     */
    SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT("sas.ep.spark.continuous.session.timeout", "Number of seconds waiting for requests before EPCS time out."),

    SAS_EP_SPARK_DATASET_STORAGE_LEVEL("sas.ep.spark.dataset.storage.level", "The stotage level used to store Spark datasets."),
    SAS_EP_SPARK_LAUNCH_MODE("sas.ep.spark.launch.mode", "How the Spark application is submitted. Either sparksubmit or yarnclient"),

    /**
     * The keys in this group share the sas.ep.superreader prefix; the distribution-map entries are
     * marked internal.
     */
    SAS_EP_SUPERREADER_DISTRIBUTION_MAP_DIR("sas.ep.superreader.distribution.map.dir", "Internal use only. The folder where the distribution map is stored."),
    SAS_EP_SUPERREADER_OUTPUT_FILE_PREFIX("sas.ep.superreader.output.file.prefix", "The prefix on the output file name"),
    SAS_EP_SUPERREADER_EXPECTED_FILE_SPLITS("sas.ep.superreader.expected.file.splits", "The number of expected file splits returned from File Input Format."),
    SAS_EP_SUPERREADER_SPLIT_DISTRIBUTION_MAP("sas.ep.superreader.split.distribution.map", "Internal use only. A string representing the whole split distribution map."),
    SAS_EP_SUPERREADER_TASKS_PER_NODE("sas.ep.superreader.tasks.per.node", "Maximum number of SuperReader tasks per node"),

    /**
     * The key is "sas.ep.tempdir", written as one word; SAS_EP_S3_JOB_OUTPUT_TEMPDIR below is a
     * separate key for S3 output.
     */
    SAS_EP_TEMP_DIR("sas.ep.tempdir", "The temporary folder used by the Embedded Process to write temporary files."),
    SAS_EP_S3_JOB_OUTPUT_TEMPDIR("sas.ep.s3.job.output.tempdir", "The temporary folder used by the Embedded Process to write temporary output table files to S3."),
    SAS_EP_TKPATH("sas.ep.tkpath", "TK PATH environment variable. Passed to tkBoot"),
    SAS_EP_TK_PLAYPEN("sas.ep.tk.playpen", "TK PLAYPEN full path"),

    SAS_EP_TKTS_STMT_ATTR_NULL_BEHAVIOR("sas.ep.tkts.stmt.attr.null.behavior", "TKTS Statement attribute TKTS_ATTR_NULL_BEHAVIOR. (TKTS_NB_ANSI or TKTS_NB_MISSING)."),
    /**
     * The key includes a server segment, "sas.ep.server.trace.level", which the constant name
     * leaves out.
     */
    SAS_EP_TRACE_LEVEL("sas.ep.server.trace.level", "The level of trace the EP will run with."),

    SAS_EP_UDTF_JAR_FILE("sas.ep.udtf.jar.file", "The UDF JAR file. Revisit this. We might have a better way to get the jar file."),
    SAS_EP_USER_LOCALE_COUNTRY("sas.ep.user.locale.country", "Uppercase two-letter ISO-3166 code for user country."),
    SAS_EP_USER_LOCALE_LANGUAGE("sas.ep.user.locale.language", "Lowercase two-letter ISO-639 code for user language."),
    /**
     * This is a separate key from the country and language pair above; nothing here keeps the
     * three consistent.
     */
    SAS_EP_USER_LOCALE("sas.ep.user.locale", "User locale."),
    SAS_EP_USER_PROVIDED_FILES_TEMP_FOLDER("sas.ep.user.provided.files.temp.folder", "A temporary folder containig user provided files. User provided files are added to the job class path"),
    SAS_EP_USER_NAME("sas.ep.user.name", "The user running the job."),
    SAS_EP_USER_ENCODED_PASSWORD("sas.ep.user.encoded.password", "The user's encoded password."),
    
    /**
     * The version is split over four keys; only the implementation part is described as coming
     * from the JAR.
     */
    SAS_EP_VERSION_MAJOR("sas.ep.version.major", "SAS Major version: For instance 94"),
    SAS_EP_VERSION_MINOR("sas.ep.version.minor", "Minor version. For instance: 3, for M3"),
    SAS_EP_VERSION_DELTA("sas.ep.version.delta", "Delta version. Something in between maintenance"),
    SAS_EP_VERSION_IMPLEMENTATION("sas.ep.version.implementation", "Implementation version that comes from the JAR file."),

    /**
     * The key is the short "sas.ep.write.meta"; the TRUE default named in the description has to
     * be applied by whatever reads the key, since nothing here supplies it.
     */
    SAS_EP_WRITE_METADATA_FILE("sas.ep.write.meta", "Writes the metadata file to HDFS. If not specified default to TRUE"),

    /**
     * The SPD constants drop the SAS_EP_ prefix from their names, yet their keys still start with
     * sas.ep.spd.
     */
    SPD_MDF_FILE("sas.ep.spd.mdf.file", "Location of the SPDE mdf file."),
    SPD_OUT_FILE_NAME("sas.ep.spd.output.file.name", "SPD Output file data name."),
    /**
     * With the next key this sets the retry count and wait; with the described defaults of 10
     * retries 250 ms apart, the waiting adds up to about 10 × 250 = 2500 ms.
     */
    SPD_OUTPUT_MDREAD_MAX_RETRIES("sas.ep.spd.output.md.max.retries", "Number of retries and time between retries when reading the EP output Metadata in SPDOutputFormat default is 10 retries w/ 250 milli wait"),
    SPD_OUTPUT_MDREAD_RETRY_MILLIS("sas.ep.spd.output.md.retry.millis", "Number of milliseconds between retries."),
    /**
     * Described as set by code when output metadata is redirected, so it is not normally a user
     * setting.
     */
    SPD_OUTPUT_METADATA("sas.ep.spd.output.metadata", "SPD Output metadata folder. This will be set programatically when the SAS_EP_OUTPUT_METADATA is re-directed to a temp location");

    /**
     * Both fields are assigned only in the constructor and have no setters, so each constant's key
     * and description stay fixed.
     */
    private String name;
    private String description;

    private InputParms(String propName, String propDescription) {
        this.name = propName;
        this.description = propDescription;
    }

    /**
     * Returns the dotted key, for example "sas.ep.tempdir" for SAS_EP_TEMP_DIR, never the constant
     * name.
     */
    public String getConfigParm() {
        return name;
    }

    public String getDescription() {
        return description;
    }

}

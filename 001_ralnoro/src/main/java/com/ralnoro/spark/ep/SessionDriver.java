/*
 * Runs as a Spark driver that connects back to a remote session over one socket and serves its
 * requests until told to stop or the connection ends. main checks the positional arguments,
 * kickOff reads trace and connector settings from the Spark configuration, initializeSession
 * connects and performs the handshakes, and commandMode then loops, reading one request at a time
 * through the per-socket Kryo context and writing one ExecutionResponse back for each. Scala
 * requests are either interpreted in one long-lived interpreter, whose output all flows into a
 * shared byte buffer, or compiled into an AbstractDriver subclass and run. SQL requests go to Hive
 * LLAP, the Hive Warehouse Connector or Spark SQL, and each sends a RowMetadata object ahead of
 * the rows, which are then streamed out partition by partition.
 */
package com.ralnoro.spark.ep;

import com.esotericsoftware.kryo.KryoException;
import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.DriverBroadcastInfo;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.ExecutionResponse;
import com.ralnoro.spark.ep.protocol.Handshake;
import com.ralnoro.spark.ep.protocol.MediationHandshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;
import com.ralnoro.spark.ep.protocol.SQLExecutionRequest;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;
import com.ralnoro.spark.ep.protocol.ServerTerminationRequest;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;

import scala.tools.nsc.interpreter.IMain;
import scala.tools.nsc.interpreter.Results;

/**
 * SessionDriver is a driver program that receives all requests through a
 * single Socket connection with the off-loading Session.
 * An open Scala interpreter is used to run Scala requests.
 */
public class SessionDriver {     

    private static final Logger logger = Logger.getLogger(SessionDriver.class);
    /**
     * Sink for everything the Scala interpreter prints, since commandMode wraps it in the
     * interpreter's PrintWriter. It accumulates across calls until reset, so compile and
     * processInterpretedScalaCode read whatever has built up since the last reset in
     * processExecutionRequest or importPackagesIntoInterpreter.
     */
    private final ByteArrayOutputStream interpreterOutput = new ByteArrayOutputStream();
    /**
     * Stays null unless a positive timeout system property is set, so every use checks for null
     * first.
     */
    private SessionTimer sessionTimer;
    private SocketConnectionInfo socketInfo;    
    /**
     * Upper-cased first words that mark a statement as a row-returning query; matched against
     * getSQLStatementHead output.
     */
    private final HashSet<String> _SQL_QUERY_STATEMENTS = new HashSet<String>();
    /**
     * Upper-cased first words of catalog statements, which return a small result that each SQL
     * path forces into a single partition.
     */
    private final HashSet<String> _SQL_CATALOG_STATEMENTS;
    /**
     * True when spark.sql.extensions selects the connector's direct reader mode; in that case
     * executeSQLStatement sends connector requests through plain Spark SQL instead.
     */
    private boolean isHWCDirectReader;
    /**
     * Verbosity from the Spark configuration, 4 by default; at 10 or above query plans are
     * explained and an application event listener is registered.
     */
    private short traceLevel;

    static {
        // Logs the implementation version once, when the class is loaded, before any instance
        // exists.
        logger.info("SAS Embedded Process implementation version: " + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
    }

    public SessionDriver() {
        // Only SELECT counts as a query, so any other word, such as WITH, falls through to the
        // non-query branch in each SQL path.
        this._SQL_QUERY_STATEMENTS.add("SELECT");        
        this._SQL_CATALOG_STATEMENTS = new HashSet<String>();
        this._SQL_CATALOG_STATEMENTS.add("SHOW");
        this._SQL_CATALOG_STATEMENTS.add("DESCRIBE");
        this._SQL_CATALOG_STATEMENTS.add("EXPLAIN");
    }
    
    /**
     * Compiles Scala source code received from the off-loading Session and
     * returns the loaded new Class that extends AbstractDriver.
     * Utilizes the Scala IMain utility for in memory code compilation.
     * 
     * @param interpreter           Open Scala interpreter.
     * @param sourceCode            Byte array representation of the
     *                              Scala code provided by the off-loading session.
     * @return Compiled Scala as a Java Class which extends AbstractDriver.
     */
    private Class<? extends AbstractDriver> compile(IMain interpreter, byte[] sourceCode) {
        Class<? extends AbstractDriver> compiledClass = null;
        try {                        
            // The class name is derived from the source, and the same name is used both to
            // generate the wrapper code and to load the compiled class, so the two must agree.
            String className = SparkUtils.generateClassNameFromCode(sourceCode);
            String driverCode = SparkUtils.generateDriverApplicationCode(sourceCode, className);
            long start = System.currentTimeMillis();            
            // Compiles in memory without running anything; compiler diagnostics go to
            // interpreterOutput rather than to an exception.
            boolean isCompiled = interpreter.compileString(driverCode);
            long compileTime = System.currentTimeMillis() - start;
            if (isCompiled) {                
                logger.info("Scala program compiled successfully in " + compileTime + " ms.");
                // The class is looked up through the thread's context class loader, which must be
                // able to see classes the interpreter has just compiled; a lookup failure is
                // caught below and yields null.
                compiledClass = (Class<? extends AbstractDriver>) Thread.currentThread().getContextClassLoader().loadClass(className);
            }            
        } catch(Exception e) {            
            compiledClass = null;
            logger.error("Failed to compile Scala code.", e);            
        }
        // Flushes the interpreter writer so its diagnostics reach interpreterOutput before it is
        // read. The buffer is not reset here; processExecutionRequest clears it after the request
        // ends.
        interpreter.out().flush();
        String compilerMessage = interpreterOutput.toString();
        if (compilerMessage != null && compilerMessage.length() > 0) {
            logger.error("Scala compiler messages: [\n" + compilerMessage + "\n]");
        } 
        // Null means either that compilation failed or that an exception occurred, and the caller
        // reports both as a compilation error.
        return compiledClass;
    }

    /**
     * Stores the full stack trace as the response message; the second setMessage replaces the
     * plain exception message set on the line before.
     */
    private void captureResponseException(Throwable e, ExecutionResponse response) {        
        response.setMessage(e.getMessage());
        StringWriter swriter = new StringWriter();
        PrintWriter pwriter = new PrintWriter(swriter);
        e.printStackTrace(pwriter);
        response.setMessage(swriter.toString());
    }

    /**
     * Imports all needed packages into the Scala interpreter for seamless execution of 
     * modules in the off-loading Session.
     * @param interpreter Open Scala interpreter.
     */
    private void importPackagesIntoInterpreter(IMain interpreter) {
        // The interpreter defines spark, sc and, with LLAP or the Hive Warehouse Connector, hive,
        // so submitted Scala code can use these names without declaring them. A failure is only
        // logged and does not stop the session.
        StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
        sourceCode.append("val spark = SparkSessionManager.getSparkSession;");
        sourceCode.append("val sc = spark.sparkContext;");               
        if (SparkSessionManager.isHiveLLAP() || UtilityFunctions.useHiveWarehouseConnector()) {            
            sourceCode.append("val hive = SparkSessionManager.getHiveWarehouseSession;");            
        }        
        Results.Result result = interpreter.interpret(sourceCode.toString());
        interpreter.out().flush();
        String compilerMessage = interpreterOutput.toString();
        if (compilerMessage != null && compilerMessage.length() > 0) {
            logger.info("Scala compiler messages: [\n" + compilerMessage + "\n]");
        }                
        if (result == Results.Success$.MODULE$) {
            logger.info("Packages import finished successfully.");
        } else{
            logger.error("Failed to import packages. Result: " + result.toString());
        }        
        // Clears the import chatter so it is not reported as part of the first request's compiler
        // output.
        interpreterOutput.reset();
    }

    /**
     * Executes the off-loading Session code.
     * @param  genDriverClass The off-loading Session class.
     * @return True if the code was successfully executed, false otherwise.
     */
    private boolean executeApplicationDriverProgram(Class<? extends AbstractDriver> genDriverClass, 
        String[] args, ExecutionResponse response) {

        boolean isSuccess = true;
        try {
            // The generated class must have a public constructor taking a String array; without
            // one, getConstructor throws, which is caught below and reported as a failed run.
            Constructor<? extends AbstractDriver> constructor = genDriverClass.getConstructor(new Class[]{String[].class});                            
            // The request arguments are passed as a single Object array element, so the whole
            // String array becomes the one constructor argument.
            AbstractDriver applicationDriver = constructor.newInstance(new Object[]{args});
            applicationDriver.drive();
        } catch(Exception e) {
            isSuccess = false;
            captureResponseException(e, response);
            logger.error("Failed to execute user's code.", e);
        } finally {
            try {
                // Stops tasks started by the user's code whether drive succeeded or failed; an
                // error here replaces the response message with its stack trace.
                TaskController.terminateTasks();
            } catch(Exception e) {
                captureResponseException(e, response);
            }            
        }
        return isSuccess;
    }

    /**
     * Runs code in the shared interpreter, so definitions made by one request remain visible to
     * later requests in the same session.
     */
    private void processInterpretedScalaCode(String sourceCode, ExecutionResponse response, IMain interpreter) {        
        logger.info("Running Scala code:\n\n" + sourceCode + "\n\n");
        Results.Result result = interpreter.interpret(sourceCode);
        // The flush must come before interpreterOutput is read on the failure branch, or the
        // compiler's last messages could still be in the writer.
        interpreter.out().flush();        
        if (result == Results.Success$.MODULE$) {
            response.setMessage("Scala interpret request is finished."); 
            response.setStatus(Protocol.STATUS_SUCCESSFUL);
        } else {
            // On failure the accumulated interpreter output is appended to the response so the
            // caller sees the compiler errors, not just the result name.
            String compilerMessage = interpreterOutput.toString();
            if (compilerMessage != null && compilerMessage.length() > 0) {
                logger.info("Scala compiler messages: [\n" + compilerMessage + "\n]");
            }            
            response.setMessage("Failed to interpret Scala code. Result: " + result.toString() + ".\n" + compilerMessage);
            response.setStatus(Protocol.STATUS_COMPILATION_ERROR);
        }
        try {
            // Runs after both success and failure so no tasks outlive the request.
            TaskController.terminateTasks();
        } catch(Exception e) {
            captureResponseException(e, response);
        }
    }

    private void processInterpretedScalaCode(ExecutionRequest request, ExecutionResponse response, IMain interpreter) {
        // Source arrives as bytes and is decoded as UTF-8 before interpretation.
        String sourceCode = new String(request.getSourceCode(), StandardCharsets.UTF_8);
        processInterpretedScalaCode(sourceCode, response, interpreter);
    }

    /**
     * Writes RowMetadata straight to the connection, ahead of the ExecutionResponse that
     * commandMode sends after the request, so the caller receives the schema and the partition
     * count first.
     */
    private void sendRowMetadataInfo(KryoContext kryoContext, long requestId, Dataset<Row> dataset, int partitions) throws IOException {
        StructType schema = dataset.schema();
        RowMetadata rowMetadata = new RowMetadata();
        rowMetadata.setPartitions(partitions);
        rowMetadata.setSchema(schema);        
        rowMetadata.setStatus(RowMetadata.STATUS_ROW_METADATA_RECEIVED);
        rowMetadata.setRequestId(requestId);
        kryoContext.writeInnerProtocolObject(rowMetadata);        
    }
    
    /**
     * Compiles the source into a driver class and runs it with the request arguments, then
     * overwrites the response message with a summary of the outcome.
     */
    private void processCompiledIntoClassScalaCode(ExecutionRequest request, ExecutionResponse response, IMain interpreter) {
        byte[] sourceCode = request.getSourceCode();
        Class<? extends AbstractDriver> applicationDriverClass = this.compile(interpreter, sourceCode);
        if (applicationDriverClass != null) {
            boolean isSuccess = executeApplicationDriverProgram(applicationDriverClass, request.getArgs(), response);
            response.setMessage("Application driver execution finished " + (isSuccess ? "SUCCESSFULLY" : "UNSUCCESSFULLY") + ".");
            response.setStatus(isSuccess ? Protocol.STATUS_SUCCESSFUL : Protocol.STATUS_NOT_SUCCESSFUL);
        } else {
            response.setMessage("Failed to compile Scala code.");
            response.setStatus(Protocol.STATUS_COMPILATION_ERROR);
        }                
    }

    /**
     * Returns the upper-cased text before the first space after trimming. For example, "  select a
     * from t" gives "SELECT" and a lone "show" gives "SHOW".
     */
    private String getSQLStatementHead(String sqlString) {
        sqlString = sqlString.trim();
        int pos = sqlString.indexOf(" ");
        if (pos > -1) {            
            return sqlString.substring(0, pos).toUpperCase();
        }
        return sqlString.toUpperCase();
    }

    /**
     * For a statement such as "use sales" the head "use" upper-cases to start with USE, so the
     * rest, "sales", becomes the connector session's database. A statement with no space changes
     * nothing.
     */
    private void setDatabaseNameInHWCSession(String sqlString, HiveWarehouseSessionImpl hiveSession) {

        sqlString = sqlString.trim();
        int pos = sqlString.indexOf(" ");
        if (pos > -1) {
            String stmtHead = sqlString.substring(0, pos);
            if (stmtHead.toUpperCase().startsWith("USE")) {
                String database = sqlString.substring(pos).trim();
                hiveSession.setDatabase(database);
                logger.info("Hive Warehouse Connector session database set to [" + database+"]");                
            }
        }
    }

    private void executeGetDatasetMetadata(KryoContext kryoContext, RowMetadataRequest request, 
        ExecutionResponse response, IMain interpreter) {
        try {
            // Builds Scala source that passes the named expression to SessionDatasetHolder, so the
            // dataset name is spliced into the code as is and is evaluated in the shared
            // interpreter.
            String sourceCode = "SessionDatasetHolder.hold(" + request.getDatasetName() + ");"; 
            this.processInterpretedScalaCode(sourceCode, response, interpreter);
            if (response.getStatus() == Protocol.STATUS_SUCCESSFUL) {
                // Takes the dataset the interpreted code just placed in the holder; null means the
                // hold call did not store one.
                Dataset<Row> dataset = SessionDatasetHolder.release();
                if (dataset == null) {
                    throw new IOException("No dataset found in dataset holder.");
                }
                // Sends metadata only, with a partition count of 1; no rows are streamed for this
                // request.
                sendRowMetadataInfo(kryoContext, request.getRequestId(), dataset, 1);
            } else {
                // Interpretation failures become NOT_SUCCESSFUL here, even though
                // processInterpretedScalaCode had set a compilation-error status.
                response.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
            }
        } catch (IOException e) {
            response.setMessage("Failed to retrieve metadata from dataset ["+request.getDatasetName()+"] due to: "+e.getMessage());
            response.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
            logger.error("Exception occurred", e);
        }
    }

    private ForeachPartitionFunction<Row> createDatasetToWireFunction(SQLExecutionRequest request) {
        // Bundles the partition manager's and the internal endpoints' address details and the
        // session key for the per-partition function that sends rows over the wire.
        SASContext sasContext = SASContextBuilder.createSASContext(SparkSessionManager.getSparkSession());
        DriverBroadcastInfo driverInfo = new DriverBroadcastInfo();                
        driverInfo.setHostName(request.getPartitionManagerHost());
        // The same host value fills both the host name and the IP address fields, and likewise for
        // the internal host on the lines below.
        driverInfo.setHostIpAddress(request.getPartitionManagerHost());
        driverInfo.setPortNumber(request.getPartitionManagerPort());
        driverInfo.setInternalHostName(request.getInternalHostName());
        driverInfo.setInternalHostIP(request.getInternalHostName());
        driverInfo.setInternalPortNumber(request.getInternalPortNumber());
        driverInfo.setSessionKey(request.getSessionKey());
        return sasContext.createDatasetToWireFunction(driverInfo);
    }

    private Dataset<Row> coalesceOriginalDataset(Dataset<Row> original) {
        // Coalescing to one partition avoids a full shuffle. The new dataset is persisted so it
        // can be read again, while the original, which is no longer needed, is released.
        Dataset<Row> coalescedDataset = original.coalesce(1);
        coalescedDataset.persist(StorageLevel.MEMORY_AND_DISK());
        original.unpersist();
        return coalescedDataset;
    }

    private int resolvePartitionsBasedOnLogicalPlan(String sqlString, Dataset<Row> dataset) {        
        int partitions;
        LogicalPlan logicalPlan = dataset.logicalPlan();                                    
        LogicalPlan queryLogicalPlan = dataset.queryExecution().logical();
        // A Sort at the root of either plan means the SQL ends in an ORDER BY. Sending all rows
        // through one partition keeps their global order.
        boolean isSorted = logicalPlan.nodeName().equalsIgnoreCase("Sort") || queryLogicalPlan.nodeName().equalsIgnoreCase("Sort");        
        logger.info("Query sort detected: " + isSorted);
        if (this.traceLevel >= 10) {            
            SparkUtils.explain(sqlString, dataset);
        }                
        if (!isSorted) {            
            // Unsorted results keep their natural partitioning. The dataset is persisted so the
            // partition count taken here and the later streaming both use the same cached data.
            dataset.persist(StorageLevel.MEMORY_AND_DISK());
            // Reading rdd() plans the query now, so the returned count is the number of partitions
            // the stream will use.
            partitions = dataset.rdd().partitions().length;
        } else {
            partitions = 1; //sorted results are transferred through a single partition
        }
        return partitions;        
    }

    private Dataset<Row> executeHiveLLAPQuery(KryoContext kryoContext, SQLExecutionRequest request) throws IOException {
        Dataset<Row> dataset;
        SparkSession spark = SparkSessionManager.getSparkSession();                        
        String sqlString = request.getSql();                    
        String stmtHead = this.getSQLStatementHead(sqlString);
        int partitions;
        HiveWarehouseSessionImpl hwcSession = SparkSessionManager.getHiveWarehouseSession();
        // Applied before execution so that a USE statement also changes the database used by later
        // connector calls.
        this.setDatabaseNameInHWCSession(sqlString, hwcSession);
        if (this._SQL_QUERY_STATEMENTS.contains(stmtHead)) { //query statement
            dataset = hwcSession.executeQuery(sqlString);
            dataset = this.coalesceOriginalDataset(dataset); //limit to a single partition                                             
            partitions = 1;
        } else if (this._SQL_CATALOG_STATEMENTS.contains(stmtHead)) { //catalog statement
            dataset = hwcSession.execute(sqlString);            
            dataset = this.coalesceOriginalDataset(dataset); //limit to a single partition                    
            partitions = 1;
        } else { //not a query nor a catalog statement
            // Updates and DDL return no rows, so an empty frame with 0 partitions is reported and
            // nothing is streamed.
            hwcSession.executeUpdate(sqlString);
            dataset = spark.emptyDataFrame();
            partitions = 0;
        }  
        this.sendRowMetadataInfo(kryoContext, request.getRequestId(), dataset, partitions);             
        return dataset;
    }

    private Dataset<Row> executeHiveWarehouseConnectorQuery(KryoContext kryoContext, SQLExecutionRequest request) throws IOException {
        Dataset<Row> dataset;
        SparkSession spark = SparkSessionManager.getSparkSession();                        
        String sqlString = request.getSql();                    
        String stmtHead = this.getSQLStatementHead(sqlString);
        int partitions;
        HiveWarehouseSessionImpl hwcSession = SparkSessionManager.getHiveWarehouseSession();
        this.setDatabaseNameInHWCSession(sqlString, hwcSession);
        if (this._SQL_QUERY_STATEMENTS.contains(stmtHead)) { //query statement
            // Unlike the LLAP path, queries here go through the connector's sql call rather than
            // executeQuery; the classification and the partition counts are otherwise the same.
            dataset = hwcSession.sql(sqlString); 
            dataset = this.coalesceOriginalDataset(dataset); //limit to a single partition            
            partitions = 1;
        } else if (this._SQL_CATALOG_STATEMENTS.contains(stmtHead)) { //catalog statement 
            dataset = hwcSession.execute(sqlString);            
            dataset = this.coalesceOriginalDataset(dataset); //limit to a single partition
            partitions = 1;
        } else { //not a query nor a catalog statement
            // Non-query statements run immediately, and the caller still receives metadata with 0
            // partitions.
            hwcSession.executeUpdate(sqlString);            
            dataset = spark.emptyDataFrame();
            partitions = 0;    
        }  
        this.sendRowMetadataInfo(kryoContext, request.getRequestId(), dataset, partitions);             
        return dataset;
    }

    private Dataset<Row> executeSparkSQLQuery(KryoContext kryoContext, SQLExecutionRequest request) throws IOException {
        Dataset<Row> dataset;
        SparkSession spark = SparkSessionManager.getSparkSession();                        
        String sqlString = request.getSql();                    
        String stmtHead = this.getSQLStatementHead(sqlString);
        int partitions;
        // Spark SQL is run for every statement class; as usual for spark.sql, commands such as DDL
        // already take effect here, while queries stay lazy until streamed.
        dataset = spark.sql(sqlString);              
        if (this._SQL_QUERY_STATEMENTS.contains(stmtHead)) { //query statement
            //get partitions for data transfer
            partitions = this.resolvePartitionsBasedOnLogicalPlan(sqlString, dataset); //resolve number of partitions based on query logical plan                                           
        } else if (this._SQL_CATALOG_STATEMENTS.contains(stmtHead)) { //catalog statement                        
            dataset = this.coalesceOriginalDataset(dataset); //limit to a single partition                    
            partitions = 1;
        } else { //not a query nor a catalog statement            
            // Non-query, non-catalog statements still report one partition, unlike the Hive paths,
            // which report 0.
            partitions = 1; 
        }
        // Guards against a query whose RDD has no partitions. Otherwise the shuffle width matches
        // the transfer width, so a sorted query, which has not run yet, shuffles into the single
        // partition it promised.
        if (partitions > 0) {
            //set the number of shuffle partitions equal to the number of transfer partitions
            spark.conf().set("spark.sql.shuffle.partitions", partitions);            
        }
        this.sendRowMetadataInfo(kryoContext, request.getRequestId(), dataset, partitions);
        return dataset;
    }

    /**
     * Executes SQL code on Spark cluster.
     * SQL string is wrapped into a Spark DataSet and streamed to the client driver.
     * @param request  Request protocol received from the client driver.
     * @param response Response protocol to be sent back to the client driver.
     */
    private void executeSQLStatement(KryoContext kryoContext, SQLExecutionRequest request, ExecutionResponse response) {
        
        Dataset<Row> dataset;
        String sqlString = request.getSql();
        if (sqlString == null || sqlString.isEmpty()) {
            response.setMessage("SQL statement was not provided.");
            // Status 3 is used for requests that are empty or malformed.
            response.setStatus(3);
        } else {            
            logger.info("Processing request: " + sqlString);
            try {
                // Routing order matters: LLAP always wins, the connector is used only when direct
                // reader mode is off, and everything else goes to plain Spark SQL.
                if (SparkSessionManager.isHiveLLAP()) {
                    dataset = this.executeHiveLLAPQuery(kryoContext, request);
                } else if (UtilityFunctions.useHiveWarehouseConnector() && !this.isHWCDirectReader) {
                    dataset = this.executeHiveWarehouseConnectorQuery(kryoContext, request);                
                } else {
                    dataset = this.executeSparkSQLQuery(kryoContext, request);
                }                
                ForeachPartitionFunction<Row> function = this.createDatasetToWireFunction(request);                
                // Runs the wire function on each partition of the dataset, pushing the rows that
                // follow the RowMetadata already sent.
                dataset.foreachPartition(function);
                dataset.unpersist(); //uncache dataset
                //reset number of shuffle partitions to the default
                SparkSessionManager.getSparkSession().conf().set("spark.sql.shuffle.partitions", 200L); 
                response.setMessage("SQL statement execution request is finished.");              
                response.setStatus(Protocol.STATUS_SUCCESSFUL);
            } catch(Exception e) {
                response.setMessage("Failed to execute SQL statement. " + e.getMessage());
                response.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
                logger.error("Exception occurred", e);
            }
        }
    }

    private void processExecutionRequest(KryoContext kryoContext, Protocol requestProtocol, ExecutionResponse response, IMain interpreter) {
        
        //copy request id into the response
        response.setRequestId(requestProtocol.getRequestId());
        
        // SQL and metadata requests are checked before the general ExecutionRequest branch.
        if (requestProtocol instanceof SQLExecutionRequest) { //dynamic SQL execution interpret
            this.executeSQLStatement(kryoContext, (SQLExecutionRequest)requestProtocol, response);
        } else if (requestProtocol instanceof RowMetadataRequest) {
            this.executeGetDatasetMetadata(kryoContext, (RowMetadataRequest)requestProtocol, response, interpreter);
        } else if(requestProtocol instanceof ExecutionRequest) {
            ExecutionRequest request = (ExecutionRequest)requestProtocol;
            switch (request.getScalaMode()) {                
                case SHELL:
                    this.processInterpretedScalaCode(request, response, interpreter);
                    break;
                case CLASS:
                    this.processCompiledIntoClassScalaCode(request, response, interpreter);                
                    break;
                default:
                    // An unrecognised Scala mode gets status 3, with the same message used for an
                    // empty SQL string.
                    response.setMessage("SQL statement was not provided.");
                    response.setStatus(3);
                    break;
            }
        } else {
            response.setMessage("Failed due to a bad execution request.");                
            response.setStatus(3);
        }
        // Clears interpreter output after every request so the next request's compiler messages
        // start empty.
        interpreterOutput.reset();
    }

    private void commandMode(KryoContext kryoContext) {        
        
        logger.info("Entering command mode.");
        PrintWriter interpreterWriter = new PrintWriter(this.interpreterOutput);
        // One interpreter is created per session and shared by every later request; its output
        // goes into interpreterOutput.
        IMain interpreter = MainDriver.createScalaInterpreter(interpreterWriter);
        importPackagesIntoInterpreter(interpreter);
        logger.info("Scala compiler and interpreter initialized.");
                                
        // Each pass reads one request and always writes one response, except when the loop ends
        // through a termination request or a read failure, which break out before writing.
        while(true) {
            
            Protocol request = null;
            ExecutionResponse response = new ExecutionResponse();
            if (this.sessionTimer != null) {
                // The timer runs only while waiting for the next request, and the finally below
                // stops it once the read returns, so long-running requests do not count against
                // the idle timeout.
                this.sessionTimer.startTimer(); //resets the timer to start a new cycle
            }
            try {                
                Protocol innerProtocol = kryoContext.readInnerProtocolObject();  
                if (innerProtocol instanceof SQLExecutionRequest || 
                    innerProtocol instanceof ExecutionRequest ||
                    innerProtocol instanceof RowMetadataRequest) {                    
                    request = innerProtocol;
                } else if (innerProtocol instanceof ServerTerminationRequest) {
                    logger.info("SessionDriver received a graceful shutdown request.");                    
                    // A graceful stop ends the loop with no response sent; kickOff then closes the
                    // socket.
                    break;
                } else {
                    // Any other protocol type is refused. request stays null, so nothing runs, but
                    // this failure response is still written back.
                    response.setMessage("Security violation. Unauthorized protocol: " + innerProtocol.getClass().getName());
                    response.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
                }                
            } catch(KryoException kryoex) {
                Throwable ex = kryoex.getCause();
                // A socket or end-of-stream cause is treated as the peer closing normally; both
                // branches end the session.
                if (ex instanceof SocketException || ex instanceof EOFException) {
                    logger.info("Received end of connection request.");
                } else {
                    logger.warn("Unexpected Kryo exception occurred.", kryoex);
                    if (ex != null) {
                        logger.warn("Caused by", ex);
                    } else {
                        logger.warn("No underlying Kryo exception.");
                    }                    
                } 
                break;
            } catch(Exception ex) {
                logger.error("Unexpected exception occurred.", ex);
                break;
            } finally {
                if (this.sessionTimer != null) {
                    this.sessionTimer.stopTimer();
                }
            }
            
            long start = System.currentTimeMillis();
            // Errors thrown while handling a request become a failed response rather than ending
            // the loop.
            if (request != null) {
                try {
                    this.processExecutionRequest(kryoContext, request, response, interpreter);
                } catch (Exception e) {
                    String errorMessage = "Execution exception occurred. " + e.getMessage();
                    response.setMessage(errorMessage);
                    response.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);                    
                    logger.error("Failed to execute request.", e);
                }
            }            
            // Measures handling time only, not the wait for the request.
            long elapsedTime = System.currentTimeMillis() - start;
            response.setElapsedTime(elapsedTime);
            logger.info("Execution request finished in " + elapsedTime + " ms. Final status: [" + response.getStatusString() + "]");
            kryoContext.writeInnerProtocolObject(response);                        
        }                
    }

    /**
     * Performs the handshake with Session Mediation.
     * @throws IOException In case of a IO failure.
     */
    private void handshakeSessionMediation() throws IOException {        
        logger.info("Session Mediation is ON.");        
        MediationHandshake handshake = new MediationHandshake();
        handshake.setInternalHostName(socketInfo.getInternalHostName());
        handshake.setInternalPortNumber(socketInfo.getInternalPortNumber());
        handshake.setSessionKey(socketInfo.getSessionKey());
        SessionUtil.sendProtocol(socketInfo.getSocket(), handshake);
        // Reads the mediation reply straight from the socket stream through
        // SafeProtocolInputStream instead of Kryo, since this exchange happens before the session
        // handshake.
        SafeProtocolInputStream safeStream = new SafeProtocolInputStream(socketInfo.getSocket().getInputStream());        
        try {
            // A reply of a different type would raise ClassCastException here, which is not
            // converted to IOException.
            handshake = (MediationHandshake)safeStream.readObject();               
        } catch(ClassNotFoundException classEx) {
            logger.error("Exception occurred", classEx);
            throw new IOException(classEx);
        }
        if (handshake.getStatus() != Protocol.STATUS_SUCCESSFUL) {
            throw new IOException("Handshake with Session Mediation has been rejected.");
        }
        logger.info("Handshake with Session Mediation was successful.");
    }

    private void handshakeSession(KryoContext kryoContext) throws IOException {    
        String driverWebUI = SparkSessionManager.getDriverWebUI();
        String sparkApplicationID = SparkSessionManager.getApplicationID();
        String yarnApplicationURI = SparkSessionManager.getTrackingURL();
        Handshake handshake = new Handshake();
        handshake.setDriverWebUI(driverWebUI);
        handshake.setSparkApplicationID(sparkApplicationID);
        handshake.setTrackingURL(yarnApplicationURI);
        // Sends the session key in the message field so the receiving session can match this
        // driver to the key it is expecting.
        handshake.setMessage(this.socketInfo.getSessionKey()); //sessionKey should be matched against a similar key in the main session driver thread        
        kryoContext.writeInnerProtocolObject(handshake);
        // Blocks until the session answers; any status other than successful aborts startup.
        handshake = (Handshake)kryoContext.readInnerProtocolObject();
        if (handshake.getStatus() != Protocol.STATUS_SUCCESSFUL) {
            throw new IOException("Handshake with Session has been rejected.");
        }
        logger.info("Handshake with Session was successful.");
    }

    private KryoContext initializeSession() throws Exception {            
             
        String hostName = socketInfo.getHostName();
        int port = socketInfo.getPortNumber();
        logger.info("Connecting to the Session on " + hostName + ":" + port);
        Socket socket = new Socket(hostName, port);
        this.socketInfo.setSocket(socket);
        // Gets the Kryo context kept for this socket, which commandMode and the handshake below
        // then use for every protocol object.
        KryoContext kryoContext = KryoContext.getOrCreateKryoContextPerSocket(socket);
        
        // Mediation is on when any of the session key or internal host and port arguments was
        // given, and its handshake must come before the session handshake.
        if (socketInfo.isMedationON()) {
            handshakeSessionMediation(); //handshake with Session Mediation
        }    
        handshakeSession(kryoContext);
        logger.info("SessionDriver connected to main Session.");

        // Started only after both handshakes succeed; kickOff's finally stops it on every exit
        // path.
        TaskController.start();

        if (this.traceLevel >= 10) {
            //register Application Event Listener that will provide Spark Application progress information back to the off-loading Session
            ApplicationEventListener eventListener = new ApplicationEventListener(kryoContext);        
            SparkSessionManager.getSparkContext().addSparkListener(eventListener);
            logger.info("Application event listener registered.");
        }
        
        // Integer.getInteger reads a JVM system property, not the Spark configuration; a missing
        // or non-numeric value gives 0, which disables the timer.
        int timeout = Integer.getInteger(InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT.getConfigParm(), 0);
        if (timeout > 0) {
            logger.info("SessionDriver time out set to: " + timeout + " seconds.");
            // The timeout is in seconds and the timer is given the socket; this first start covers
            // the wait before commandMode restarts it for each request.
            this.sessionTimer = new SessionTimer(socket, timeout);
            this.sessionTimer.startTimer();
        }
        return kryoContext;
    }

    private void kickOff() throws IOException {        
        
        SparkConf sparkConf = SparkSessionManager.getSparkContext().conf();
        // Must be set before any request, since executeSQLStatement uses it to choose the
        // connector path.
        this.isHWCDirectReader = SparkUtils.isHiveWarehouseConnectorDirectReaderMode(sparkConf.get("spark.sql.extensions", null));

        //attempt to read the value that was set on the client
        try {
            // The setting is read with a "spark." prefix; a missing value gives "4", and a
            // non-numeric one is caught below.
            String trace = sparkConf.get("spark."+InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), "4");
            this.traceLevel = Short.parseShort(trace);            
        } catch (NumberFormatException nfe) {
            this.traceLevel = 4; //default trace level
        }
        
        try {
            KryoContext kryoContext = this.initializeSession();
            this.commandMode(kryoContext);
            logger.info("SessionDriver is finished.");
        } catch (Exception e) {
            logger.error("Exception occured", e);
            // Startup and loop failures are logged, then rethrown as IOException so main fails,
            // after the finally block runs.
            throw new IOException(e);
        } finally {
            // Also runs when initializeSession failed before TaskController.start.
            TaskController.stop();
            Socket peerSocket = this.socketInfo.getSocket();
            // The socket is null if connecting failed, and may already be closed, for example by
            // the peer or the timer.
            if (peerSocket != null && !peerSocket.isClosed()) {
                peerSocket.close();
                logger.info("Connection with main Session closed.");
            } 
        }
    }

    private void validateArguments(String[] args) throws Exception {
        // At most five arguments are accepted and none are required. Each supplied one must be
        // non-empty and is bound by position.
        if (args == null || args.length > 5) {
            throw new Exception("Unable to start SAS Embedded Process SessionDriver due to incorrect number of arguments passed to main method.");
        }
        this.socketInfo = new SocketConnectionInfo();
        for (int i=0; i<args.length; i++) {
            if (args[i] == null || args[i].length() == 0) {
                throw new Exception("Unable to start SAS Embedded Process SessionDriver due to incorrect null or blank argument passed at index " + i + ".");
            }
            switch(i) {
                case 0: //host name
                    socketInfo.setHostName(args[i]);
                    break;
                case 1: //port number
                    // A non-numeric port throws NumberFormatException, which stops startup.
                    socketInfo.setPortNumber(Integer.parseInt(args[i]));
                    break;
                case 2: //session key
                    socketInfo.setSessionKey(args[i]);
                    // Supplying any of the last three arguments turns mediation on, even without
                    // the other two.
                    socketInfo.setMedationON(true);
                    break;
                case 3: //internal host name
                    socketInfo.setInternalHostName(args[i]);
                    socketInfo.setMedationON(true);
                    break;
                case 4: //internal port number            
                    socketInfo.setInternalPortNumber(Integer.parseInt(args[i]));
                    socketInfo.setMedationON(true);
                    break;
                default:
                    throw new Exception("Unable to start SAS Embedded Process SessionDriver due to incorrect number of arguments.");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Arguments are validated before anything connects, and kickOff then blocks until the
        // session ends.
        SessionDriver sessionDriver = new SessionDriver();
        sessionDriver.validateArguments(args);
        sessionDriver.kickOff();
    }

}

package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.Protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This is a minimal client class - primarily to set up an execution context on a cluster and to
 * deploy and execute some notebook code on the cluster.
 */
public class DatabricksClient {

  private static final Logger logger = Logger.getLogger(DatabricksClient.class);
  private short traceLevel = 2;
  private String restAPIVersion1;
  private String restAPIVersion2;

  private CloseableHttpClient httpClient;
  private final HttpContext httpClientContext;
  private CipherInfo token;

  private final DatabricksParameters parameters = new DatabricksParameters();
  private String userName;
  private CipherInfo passwordCipher;

  private DatabricksClient() {
    httpClient = HttpClients.createDefault();
    httpClientContext = HttpClientContext.create();
  }

  /**
   * Factory method for creating an instance of the DatabricksClient
   *
   * @return an instance of DatabricksClient
   */
  public static DatabricksClient create() {
    return new DatabricksClient();
  }

  /**
   * Safe to call more than once, because the fields are set to null after release. The token
   * cipher is not destroyed here, only the password cipher. After close, any request method fails
   * with a NullPointerException.
   */
  public void close() throws IOException {
    if (httpClient != null) {
      httpClient.close();
      httpClient = null;
    }

    if (passwordCipher != null) {
      passwordCipher.destroy();
      passwordCipher = null;
    }
  }

  /**
   * Set the base URL of the Databricks service. URL must include the protocol, host, port and base
   * path - for example - 'https://databricks.example/MyDatabricksService'. The API version paths
   * are appended to it.
   *
   * @param url the Databricks service base URL
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setRestUrl(String url) {
    // No trailing slash should be given, or the path gets a double slash. The 1.2 base serves
    // contexts and commands, and the 2.0 base serves workspace, jobs and clusters.
    restAPIVersion1 = url + "/api/1.2";
    restAPIVersion2 = url + "/api/2.0";
    return this;
  }

  /**
   * Set ID of an existing cluster that will be used for computation.
   *
   * @param clusterid cluster ID
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setClusterId(String clusterid) {
    parameters.setClusterId(clusterid);
    return this;
  }

  /**
   * Set user authorization token as a CipherInfo object
   *
   * @param token user authorization token
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setToken(CipherInfo token) {
    this.token = token;
    return this;
  }

  /**
   * Set user name that will be used to authenticate into the cluster
   *
   * @param user user name
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setUsername(String user) {
    this.userName = user;
    return this;
  }

  /**
   * Set user password as CipherInfo object.
   *
   * @param cipher CipherInfo object
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setPassword(CipherInfo cipher) {
    this.passwordCipher = cipher;
    return this;
  }

  /**
   * Set verbosity level to control the amount of information being logged corresponding to messages
   * sent to the cluster and responses received from the cluster. A level of 10 or higher logs
   * requests, responses and response header information.
   *
   * @param level level of verbosity
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setTraceLevel(short level) {
    traceLevel = level;
    return this;
  }

  /**
   * If implicit code is going to be sent to a cluster, use the format specified by Databricks -
   * this is the string value of the 'source' or 'content' field that will make up the source or
   * content of a notebook being deployed on a cluster. A basic example is:
   * 
   * <pre>
   *    print "hello"
   *    </pre>
   *
   * @param content code in an acceptable format by Databricks
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setContent(String content) {
    parameters.setContent(content);
    return this;
  }

  /**
   * If implicit code is going to be sent to a cluster, use the language specified by Databricks API
   * - for example, "Python" or "Scala".
   *
   * @param language a language
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setLanguage(String language) {
    parameters.setLanguage(language);
    return this;
  }

  /**
   * If implicit code is going to be sent to a cluster, set the absolute path of a folder in the
   * Databricks workspace where execution happens. The folder needs to exist before running the
   * application or can be created by the application.
   * 
   * @param path in the Databricks Workspace
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setWorkspaceTempFolder(String path) {
    parameters.setWorkspaceTempFolder(path);
    return this;
  }

  /**
   * If implicit code is going to be sent to a cluster, set the format of the object in the
   * workspace temp path that is going to be containing the code to be executed. Acceptable format
   * per Databricks API = "SOURCE" or "DBC"
   *
   * @param format format in which the code exists
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setNotebookFormat(String format) {
    parameters.setNotebookFormat(format);
    return this;
  }

  /**
   * Set some run name that the Databricks run will identify itself as - like "EP Application"
   *
   * @param runName name of run
   * @return an instance of DatabricksClient
   */
  public DatabricksClient setRunName(String runName) {
    parameters.setRunName(runName);
    return this;
  }

  private String getHttpResponseAsString(CloseableHttpResponse response) throws IOException {
    StringBuilder buffer = new StringBuilder();
    buffer.append(" HTTP: ").append(response.getStatusLine().getStatusCode()).append(" ")
        .append(response.getStatusLine().getReasonPhrase()).append(" [");
    // Reads the body with the platform default charset and joins lines without separators, so the
    // message is a single line.
    Reader reader = new InputStreamReader(response.getEntity().getContent());
    BufferedReader bufferedReader = new BufferedReader(reader);
    String responseBody;
    while ((responseBody = bufferedReader.readLine()) != null) {
      buffer.append(responseBody);
    }
    buffer.append("]");

    // Header logging happens only at trace level 10 or above, matching the request and response
    // logging elsewhere in this class.
    if (traceLevel >= 10) {
      Header[] headers = response.getAllHeaders();
      for (int i = 0; i < headers.length; i++) {
        logger.info("RESPONSE Header: " + headers[i].getName() + "=" + headers[i].getValue());
      }
    }

    // The reader is closed only after the headers are logged; an exception while reading skips the
    // close.
    bufferedReader.close();

    return buffer.toString();
  }

  /**
   * Line breaks in the body are dropped while reading, which is harmless for JSON but changes any
   * multi-line string values.
   */
  private JSONObject getHttpResponseAsJSON(CloseableHttpResponse response)
      throws IOException, JSONException {
    StringBuilder buffer = new StringBuilder();

    Reader reader = new InputStreamReader(response.getEntity().getContent());
    BufferedReader bufferedReader = new BufferedReader(reader);
    String responseBody;

    while ((responseBody = bufferedReader.readLine()) != null) {
      buffer.append(responseBody);
    }

    bufferedReader.close();

    return new JSONObject(buffer.toString());

  }

  private JSONObject validateHttpResponse(CloseableHttpResponse response)
      throws JSONException, IOException {

    // Any status outside 200 to 299 is raised as an IOException whose message holds the status
    // line and the whole body.
    if ((response.getStatusLine().getStatusCode() < 200)
        || (response.getStatusLine().getStatusCode() >= 300)) {
      String error = getHttpResponseAsString(response);
      throw new IOException(error);
    }

    // A 2xx body that is empty or not a JSON object makes the JSONObject constructor throw
    // JSONException.
    JSONObject jObject = getHttpResponseAsJSON(response);
    if (traceLevel >= 10 && jObject.length() > 0) {
      logger.info(jObject.toString(2));
    }
    return jObject;
  }



  /**
   * Create a directory in the workspace
   *
   * @param path absolute path in Databricks workspace
   * @return true if successful
   * @throws IOException
   * @throws JSONException
   */
  public boolean makeDirectoryInWorkspace(String path) throws IOException, JSONException {

    CloseableHttpResponse response = null;
    JSONObject data = new JSONObject();
    boolean isSuccess = true;

    try {
      data.put("path", path);
      StringEntity stringEntity = new StringEntity(data.toString());
      stringEntity.setContentType("application/json");

      HttpPost httpPost = new HttpPost(restAPIVersion2 + "/workspace/mkdirs");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
      httpPost.setEntity(stringEntity);

      response = httpClient.execute(httpPost, httpClientContext);

      // The mkdirs call is treated as successful only when the 2xx body is an empty JSON object;
      // any returned field is taken as failure.
      JSONObject jObject = validateHttpResponse(response);
      if (jObject.length() > 0) {
        isSuccess = false;
      }
    } finally {
      if (response != null) {
        response.close();
      }
    }

    return isSuccess;
  }

  /**
   * Deletes a directory or an object in the workspace. Does not delete objects recursively
   *
   * @param path absolute path to delete in workspace
   * @return true if successful
   *
   * @throws IOException
   * @throws JSONException
   */
  public boolean deleteFolderInWorkspace(String path) throws IOException, JSONException {

    CloseableHttpResponse response = null;
    JSONObject data = new JSONObject();
    boolean isSuccess = true;

    try {
      data.put("path", path);
      // Non-recursive delete means a folder that still holds objects is not removed and the call
      // fails with a non-2xx status.
      data.put("recursive", false);

      StringEntity stringEntity = new StringEntity(data.toString());
      stringEntity.setContentType("application/json");

      HttpPost httpPost = new HttpPost(restAPIVersion2 + "/workspace/delete");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
      httpPost.setEntity(stringEntity);

      response = httpClient.execute(httpPost, httpClientContext);

      JSONObject jObject = validateHttpResponse(response);

      // As with mkdirs, a non-empty response body is reported as failure rather than thrown.
      if (jObject.length() > 0) {
        isSuccess = false;
      }
    } finally {
      if (response != null) {
        response.close();
      }
    }

    return isSuccess;
  }


  /**
   * Get the Databricks status of an object in the work space
   *
   * @param path pointing to an object or a temporary folder of notebooks used to execute the code
   * @return JSON object with the status
   *
   * @throws IOException
   * @throws JSONException
   */
  public JSONObject getNotebookStatus(String path) throws IOException, JSONException {

    CloseableHttpResponse response = null;
    String query = "?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    JSONObject jStatusObject = null;

    try {
      HttpGet httpGet = new HttpGet(restAPIVersion2 + "/workspace/get-status" + query);
      httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
      response = httpClient.execute(httpGet, httpClientContext);

      jStatusObject = validateHttpResponse(response);
    } finally {
      if (response != null) {
        response.close();
      }
    }

    return jStatusObject;
  }

  /**
   * Delete the notebook representing the scala, python or R application.
   *
   * @return true if successful
   */
  public boolean deleteNotebookApplication() {
    // Failures are logged and reported as false rather than thrown, so cleanup cannot raise an
    // exception.
    try {
      boolean isOk = deleteFolderInWorkspace(parameters.getNotebookPath());
      logger.info("Deleting temporary folder: "
                      + parameters.getNotebookPath() + " : " + isOk);
      return isOk;
    } catch (IOException | JSONException e) {
      logger.error("Exception occurred", e);
    }

    return false;
  }

  /**
   * Deploy a random notebook containing the code in the work space
   *
   * @return the absolute path of the created notebook
   * @throws IOException
   * @throws JSONException
   */
  public String createNotebookApplication() throws IOException, JSONException {

    CloseableHttpResponse response = null;
    // A random notebook name is generated under the temp folder and stored in the parameters
    // before any request, so deleteNotebookApplication targets this path even if the import later
    // fails.
    String tempFolder = this.parameters.getWorkspaceTempFolder();
    String notebookPath = SparkUtils.createRandomizedFilenameInDirectory(tempFolder);
    this.parameters.setNotebookPath(notebookPath);
    this.parameters.setNotebookTask(notebookPath);

    try {
      // The temp folder is created first because the import call needs the parent folder to exist.
      if (!makeDirectoryInWorkspace(this.parameters.getWorkspaceTempFolder())) {
        throw new IOException("Failed to create temporary directory ["
                + this.parameters.getWorkspaceTempFolder() + "] in workspace.");
      }

      JSONObject data = new JSONObject();
      // overwrite is true so a name clash with an existing notebook replaces it instead of failing
      // the import.
      data.put("overwrite", true);
      if (this.parameters.getNotebookPath() != null) {
        data.put("path", this.parameters.getNotebookPath());
      }

      if (this.parameters.getNotebookFormat() != null) {
        data.put("format", this.parameters.getNotebookFormat());
      }

      if (this.parameters.getContent() != null) {
        data.put("content", this.parameters.getContent());
      }

      if (this.parameters.getLanguage() != null) {
        data.put("language", this.parameters.getLanguage());
      }

      if (traceLevel >= 10) {
        logger.info("CREATE NOTEBOOK REQUEST: " + data.toString(2));
      }

      StringEntity stringEntity = new StringEntity(data.toString());
      stringEntity.setContentType("application/json");

      HttpPost httpPost = new HttpPost(restAPIVersion2 + "/workspace/import");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
      httpPost.setEntity(stringEntity);

      response = httpClient.execute(httpPost, httpClientContext);
      // The import response body is not used; only a non-2xx status stops the method, by throwing.
      validateHttpResponse(response);

    } finally {
      if (response != null) {
        response.close();
      }
    }

    return notebookPath;

  }

  /**
   * Execute a notebook application on a cluster
   *
   * @return integer representing the ID of the execution
   *
   * @throws JSONException
   * @throws IOException
   */
  public int runNotebookApplication() throws JSONException, IOException {
    CloseableHttpResponse response = null;
    try {
      // create the job to run.
      JSONObject data = new JSONObject();
      data.put("run_name", parameters.getRunName());
      data.put("existing_cluster_id", parameters.getClusterId());
      // The notebook task is parsed as a JSON object, so the value stored by setNotebookTask must
      // be valid JSON text.
      data.put("notebook_task", new JSONObject(parameters.getNotebookTask()));
      if (traceLevel >= 10) {
        logger.info("RUN NOTEBOOK REQUEST: " + data.toString(2));
      }

      StringEntity stringEntity = new StringEntity(data.toString());
      stringEntity.setContentType("application/json");

      HttpPost httpPost = new HttpPost(restAPIVersion2 + "/jobs/runs/submit");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
      httpPost.setEntity(stringEntity);

      response = httpClient.execute(httpPost, httpClientContext);

      JSONObject jObject = validateHttpResponse(response);

      // run_id is read as an int; getInt throws JSONException if the field is missing.
      return jObject.getInt("run_id");

    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Wait for an execution to finish given the integer id returned from runNotebookApplication
   *
   * @param runID ID returned by runNotebookApplication
   * @return boolean being true if the run SUCCEEDED, false otherwise
   * @throws JSONException
   * @throws IOException
   */
  public boolean monitorNotebookExecution(int runID) throws JSONException, IOException {

    HttpGet httpGet = new HttpGet(restAPIVersion2 + "/jobs/runs/get?run_id=" + runID);
    httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());

    CloseableHttpResponse response;
    JSONObject jObject;
    JSONObject jStateObject;
    String state;

    do {

      // The same HttpGet is executed repeatedly; the response must be closed on each pass so the
      // connection returns to the pool.
      response = httpClient.execute(httpGet, httpClientContext);
      jObject = validateHttpResponse(response);
      // If validateHttpResponse throws on a non-2xx status, this close is skipped and the
      // exception ends the wait.
      response.close();

      jStateObject = jObject.getJSONObject("state");
      state = jStateObject.getString("life_cycle_state");
      if (state.equalsIgnoreCase("terminated") || state.equalsIgnoreCase("skipped")
              || state.equalsIgnoreCase("internal_error")) {
        break;
      }

      // An interrupt is swallowed, so the wait cannot be cancelled by interrupting the thread.
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {

      }
    } while (true);

    if (traceLevel >= 10) {
      logger.info(jObject.toString(2));
    }
    String resultState = null;
    // Only a TERMINATED run has a result_state that is read; SKIPPED and INTERNAL_ERROR return
    // false without it.
    if (state.equalsIgnoreCase("terminated")) {
      resultState = jStateObject.getString("result_state");
    }

    return (resultState != null && resultState.equalsIgnoreCase("SUCCESS"));

  }

  public String getTrackingURL(int runID) throws JSONException, IOException {

    CloseableHttpResponse response = null;

    try {
      HttpGet httpGet = new HttpGet(restAPIVersion2 + "/jobs/runs/get?run_id=" + runID);
      httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
      response = httpClient.execute(httpGet, httpClientContext);

      JSONObject jObject = validateHttpResponse(response);

      return jObject.getString("run_page_url");
    } finally {
      if (response != null) {
        response.close();
      }
    }

  }


  /**
   * Create an execution context
   *
   * @param language valid language accepted by Databricks API
   * @return id representing the context
   * @throws IOException
   * @throws JSONException
   */
  public String createExecutionContext(String language) throws IOException, JSONException {
    CloseableHttpResponse response = null;

    try {

      JSONObject data = new JSONObject();
      data.put("clusterId", parameters.getClusterId());
      // The language is lowercased for the request, so "Scala" and "scala" are treated the same; a
      // null language throws NullPointerException here.
      data.put("language", language.toLowerCase());
      if (traceLevel >= 10) {
        logger.info("CREATE CONTEXT REQUEST: " + data.toString(2));
      }
      StringEntity stringEntity = new StringEntity(data.toString());
      stringEntity.setContentType("application/json");

      HttpPost httpPost = new HttpPost(restAPIVersion1 + "/contexts/create");
      httpPost.setHeader("Content-type", "application/json");
      // The 1.2 API uses Basic authentication from the user name and password, unlike the 2.0
      // calls that use the bearer token; setUsername and setPassword must be called first.
      httpPost.setHeader("Authorization", "Basic " + new String(Base64
          .encodeBase64((userName + ":" + passwordCipher.deCrypt()).getBytes())));
      httpPost.setEntity(stringEntity);

      response = httpClient.execute(httpPost, httpClientContext);
      JSONObject jObject = validateHttpResponse(response);

      return jObject.getString("id");

    } finally {
      if (response != null) {
        response.close();
      }
    }
  }


  /**
   * Create an execution context with the language specified by the parameters being class member
   * variables
   * 
   * @return id representing the context
   * @throws IOException
   * @throws JSONException
   */
  public String createExecutionContext() throws IOException, JSONException {
    return createExecutionContext(parameters.getLanguage());
  }

  /**
   * Get the state of a context that was created
   *
   * @param contextId from creation
   * @return status of the context
   * @throws IOException
   * @throws JSONException
   */
  public String getExecutionContextStatus(String contextId) throws IOException, JSONException {
    CloseableHttpResponse response = null;
    String requestString = "?clusterId=" + parameters.getClusterId() + "&contextId=" + contextId;

    try {
      HttpGet httpGet = new HttpGet(restAPIVersion1 + "/contexts/status" + requestString);
      httpGet.setHeader("Content-type", "application/json");
      httpGet.setHeader("Authorization", "Basic " + new String(Base64
          .encodeBase64((userName + ":" + passwordCipher.deCrypt()).getBytes())));

      response = httpClient.execute(httpGet, httpClientContext);
      JSONObject jObject = validateHttpResponse(response);

      return jObject.getString("status");

    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Destroy an execution context
   *
   * @param contextId
   * @return id representing context destroyed
   * @throws IOException
   * @throws JSONException
   */
  public String destroyExecutionContext(String contextId) throws IOException, JSONException {
    CloseableHttpResponse response = null;

    try {

      JSONObject data = new JSONObject();
      // clusterId is added only when set, unlike the create call, which always sends it.
      if (parameters.getClusterId() != null) {
        data.put("clusterId", parameters.getClusterId());
      }
      data.put("contextId", contextId);
      if (traceLevel >= 10) {
        logger.info("DESTROY CONTEXT REQUEST: " + data.toString(2));
      }

      StringEntity stringEntity = new StringEntity(data.toString());
      stringEntity.setContentType("application/json");

      HttpPost httpPost = new HttpPost(restAPIVersion1 + "/contexts/destroy");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setHeader("Authorization", "Basic " + new String(Base64
          .encodeBase64((userName + ":" + passwordCipher.deCrypt()).getBytes())));
      httpPost.setEntity(stringEntity);

      response = httpClient.execute(httpPost, httpClientContext);
      JSONObject jObject = validateHttpResponse(response);

      return jObject.getString("id");

    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Polls the command status every 500 ms until it is Finished, Cancelled or Error, with no upper
   * bound on waiting. Returns true only for a "text" result; an "error" result copies the cause
   * into the request, and any other result type returns false without a message.
   */
  private boolean monitorCommandExecution(ExecutionRequest request, String contextId,
      String commandId) throws IOException, JSONException {

    // The IDs are concatenated into the query unencoded, so they must already be URL-safe.
    String requestString =
        "?clusterId=" + parameters.getClusterId() + "&contextId=" + contextId + "&commandId="
            + commandId;

    HttpGet httpGet = new HttpGet(restAPIVersion1 + "/commands/status" + requestString);
    httpGet.setHeader("Content-type", "application/json");
    // The credentials are decoded once before the loop, so the same header is reused on every
    // poll.
    httpGet.setHeader("Authorization", "Basic " + new String(
        Base64.encodeBase64((userName + ":" + passwordCipher.deCrypt()).getBytes())));
    JSONObject jObject;
    do {
      // Each response is closed before sleeping so the pooled connection is released between
      // polls; validateHttpResponse throwing on a non-2xx status skips that close.
      CloseableHttpResponse response = httpClient.execute(httpGet, httpClientContext);
      jObject = validateHttpResponse(response);
      response.close();

      String state = jObject.getString("status");

      if (state.equalsIgnoreCase("Finished") || state.equalsIgnoreCase("Cancelled")
              || state.equalsIgnoreCase("Error")) {
        break;
      }

      // An interrupt is swallowed and the loop keeps polling, so the thread's interrupted status
      // is lost and the thread cannot be stopped this way.
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {

      }

    } while (true);

    // A Finished command is expected to carry a "results" object; a Cancelled one without it makes
    // getJSONObject throw JSONException.
    JSONObject jResultObject = jObject.getJSONObject("results");
    String resultType = jResultObject.getString("resultType");
    if (resultType.equalsIgnoreCase("error")) {
      String summary = jResultObject.getString("summary");
      String cause = jResultObject.getString("cause");
      logger.error("Execution failed: Sumamry:[" + summary + "] Cause:[" + cause + "]");
      request.setMessage(cause);
      return false;
    } else if (resultType.equalsIgnoreCase("text")) {
      String data = jResultObject.getString("data");
      logger.info("Execution result data:[" + data + "]");
      request.setMessage(data);
      return true;
    }

    // Result types other than "error" and "text" fall through to false and leave the request
    // message untouched.
    return false;
  }

  /**
   * Submits code to a context and returns the command id right away without waiting;
   * monitorCommandExecution does the waiting.
   */
  private String executeCommand(String contextId, String code, String language)
      throws IOException, JSONException {
    CloseableHttpResponse response = null;

    try {
      JSONObject data = new JSONObject();

      data.put("clusterId", parameters.getClusterId());
      data.put("language", language.toLowerCase());
      data.put("contextId", contextId);
      data.put("command", code);

      if (traceLevel >= 10) {
        logger.info("COMMAND EXECUTION REQUEST: " + data.toString(2));
      }

      StringEntity stringEntity = new StringEntity(data.toString());
      stringEntity.setContentType("application/json");

      HttpPost httpPost = new HttpPost(restAPIVersion1 + "/commands/execute");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setHeader("Authorization", "Basic " + new String(Base64
          .encodeBase64((userName + ":" + passwordCipher.deCrypt()).getBytes())));
      httpPost.setEntity(stringEntity);

      response = httpClient.execute(httpPost, httpClientContext);
      JSONObject jObject = validateHttpResponse(response);

      return jObject.getString("id");

    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Execute code passed from an ExecutionRequest object class being either 'Scala", "Python", or
   * "R"
   *
   * @param request ExecutionRequest object class
   * @param contextId id of the context
   * @param language
   * @throws JSONException
   * @throws IOException
   */
  public void executeCommand(ExecutionRequest request, String contextId, String language)
      throws JSONException, IOException {

    // The source code is decoded with the platform default charset, so non-ASCII code depends on
    // the JVM's default encoding.
    String code = new String(request.getSourceCode());
    long start = System.currentTimeMillis();
    String cmdid = executeCommand(contextId, code, language);
    boolean isSuccess = monitorCommandExecution(request, contextId, cmdid);

    // 1 = succeeded, 2 = failed
    if (isSuccess) {
      request.setStatus(Protocol.STATUS_SUCCESSFUL);
    } else {
      // Any result other than a "text" result, including an error result or an unrecognised result
      // type, is recorded here as status 2.
      request.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
    }

    // The elapsed time covers both submitting the command and polling until it reaches a final
    // state, so it includes the 500 ms waits between polls.
    long elapsedTime = (System.currentTimeMillis() - start);
    request.setElapsedTime(elapsedTime);

    logger.info("Execution request finished in " + elapsedTime + " ms. Final status: ["
                    + request.getStatusString() + "]");
  }

  /**
   * Execute command using parameter's specified language
   *
   * @param contextId
   * @param code
   * @return id to retrieve status of this execution
   * @throws IOException
   * @throws JSONException
   */
  public String executeCommand(String contextId, String code) throws IOException, JSONException {
    return executeCommand(contextId, code, parameters.getLanguage());
  }

  /**
   * Cancel a command in progress
   *
   * @param contextId
   * @param commandId
   * @return id of the cancellation
   * @throws IOException
   * @throws JSONException
   */
  public String cancelCommand(String contextId, String commandId) throws IOException, JSONException {
    CloseableHttpResponse response = null;
    try {
      JSONObject data = new JSONObject();
      data.put("clusterId", parameters.getClusterId());
      data.put("contextId", contextId);
      data.put("commandId", commandId);

      if (traceLevel >= 10) {
        logger.info("CANCEL COMMAND REQUEST: " + data.toString(2));
      }

      StringEntity stringEntity = new StringEntity(data.toString());
      stringEntity.setContentType("application/json");

      HttpPost httpPost = new HttpPost(restAPIVersion1 + "/commands/cancel");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setHeader("Authorization", "Basic " + new String(Base64
          .encodeBase64((userName + ":" + passwordCipher.deCrypt()).getBytes())));
      httpPost.setEntity(stringEntity);

      response = httpClient.execute(httpPost, httpClientContext);
      JSONObject jObject = validateHttpResponse(response);

      return jObject.getString("id");
    } finally {
      if (response != null) {
        response.close();
      }
    }

  }

  /**
   * Get the status of a command in progress
   *
   * @param contextId
   * @param commandId
   * @return status of the command
   * @throws IOException
   * @throws JSONException
   */
  public String getCommandStatus(String contextId, String commandId)
      throws IOException, JSONException {

    CloseableHttpResponse response = null;
    String requestString =
        "?clusterId=" + parameters.getClusterId() + "&contextId=" + contextId + "&commandId="
            + commandId;

    try {
      HttpGet httpGet = new HttpGet(restAPIVersion1 + "/commands/status" + requestString);
      httpGet.setHeader("Content-type", "application/json");
      httpGet.setHeader("Authorization", "Basic " + new String(Base64
          .encodeBase64((userName + ":" + passwordCipher.deCrypt()).getBytes())));

      response = httpClient.execute(httpGet, httpClientContext);
      JSONObject jObject = validateHttpResponse(response);

      return jObject.getString("status");

    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Start cluster by ID and returns whether the cluster came up or not
   *
   * @param clusterid
   * @return boolean indicating whether the cluster came up or not
   *
   * @throws JSONException
   * @throws IOException
   */
  public boolean startCluster(String clusterid) throws JSONException, IOException {
    // The start request is sent first, then this method blocks until the cluster reaches a final
    // state.
    startOrStopCluster(clusterid, "start");
    return monitorClusterStartUp(clusterid);
  }


  /**
   * Start cluster by using ID set in parameters
   *
   * @return boolean indicating whether the cluster came up or not
   * @throws JSONException
   * @throws IOException
   */
  public boolean startCluster() throws JSONException, IOException {
    String clusterid = parameters.getClusterId();
    return startCluster(clusterid);
  }

  /**
   * Restart cluster by ID
   *
   * @param clusterid
   * @return JSON object with info
   *
   * @throws JSONException
   * @throws IOException
   */
  public JSONObject restartCluster(String clusterid) throws JSONException, IOException {
    return startOrStopCluster(clusterid, "restart");
  }

  /**
   * Stop cluster by ID
   *
   * @param clusterid
   * @return JSON object with info
   *
   * @throws JSONException
   * @throws IOException
   */
  public JSONObject stopCluster(String clusterid) throws JSONException, IOException {
    return startOrStopCluster(clusterid, "delete");
  }

  /**
   * Stop cluster by id from parameters
   *
   * @return JSON object with info
   * @throws JSONException
   * @throws IOException
   */
  public JSONObject stopCluster() throws JSONException, IOException {
    return startOrStopCluster(parameters.getClusterId(), "delete");
  }

  /**
   * Get all info about a cluster represented by the ID
   *
   * @param clusterid
   * @return JSON object with info
   * @throws IOException
   * @throws JSONException
   */
  public JSONObject getClusterInformation(String clusterid) throws IOException, JSONException {
    CloseableHttpResponse response = null;
    try {
      HttpGet httpGet = new HttpGet(restAPIVersion2 + "/clusters/get?cluster_id=" + clusterid);
      httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());

      response = httpClient.execute(httpGet, httpClientContext);
      return validateHttpResponse(response);
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Get the state of a cluster represented by an ID
   *
   * @param clusterid
   * @return the state as a string
   * @throws IOException
   * @throws JSONException
   */
  public String getClusterState(String clusterid) throws IOException, JSONException {
    JSONObject clusterInfo = getClusterInformation(clusterid);
    return clusterInfo.getString("state");
  }

  /**
   * Monitor a cluster coming up - returns when the state is "RUNNING", "ERROR", "UNKNOWN" or
   * "TERMINATED"
   *
   * @param clusterid
   * @return true if "RUNNING" otherwise false - no exception is thrown if cluster did not come up
   * @throws IOException
   * @throws JSONException
   */
  public boolean monitorClusterStartUp(String clusterid) throws IOException, JSONException {

    HttpGet httpGet = new HttpGet(restAPIVersion2 + "/clusters/get?cluster_id=" + clusterid);
    httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
    CloseableHttpResponse response;
    JSONObject clusterInfo;

    do {

      response = httpClient.execute(httpGet, httpClientContext);
      clusterInfo = validateHttpResponse(response);
      response.close();

      String state = clusterInfo.getString("state");
      // getString throws JSONException if the response lacks state_message or num_workers, which
      // ends the wait with an exception rather than false.
      String stateMessage = clusterInfo.getString("state_message");
      int workerNodes = clusterInfo.getInt("num_workers");

      logger.info("Cluster:[" + clusterid + "] Current state:[" + state + "] State message:["
              + stateMessage + "] Worker nodes:[" + workerNodes + "]");

      if (state.equalsIgnoreCase("TERMINATED") || state.equalsIgnoreCase("RUNNING")
              || state.equalsIgnoreCase("UNKNOWN") || state.equalsIgnoreCase("ERROR")) {
        return state.equalsIgnoreCase("RUNNING");
      }
      // An interrupt is ignored here as well, so polling continues until a final state is seen.
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }

    } while (true);

  }

  /**
   * Create a new cluster - returns the cluster ID upon success
   * 
   * @param clusterInfo
   * @return ID of the new cluster
   * @throws JSONException
   * @throws IOException
   */
  public String createNewCluster(DatabricksCluster clusterInfo)
      throws JSONException, IOException {

    String requestUrl = restAPIVersion2 + "/clusters/create";
    CloseableHttpResponse response = null;
    JSONObject data = new JSONObject();

    try {

      // The request body comes wholly from the DatabricksCluster object; the empty object created
      // above is replaced.
      data = clusterInfo.buildClusterInfoObject();

      StringEntity stringEntity = new StringEntity(data.toString());
      stringEntity.setContentType("application/json");

      HttpPost httpPost = new HttpPost(requestUrl);
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
      httpPost.setEntity(stringEntity);

      response = httpClient.execute(httpPost, httpClientContext);

      JSONObject jObject = validateHttpResponse(response);

      return jObject.getString("cluster_id");
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * The action is appended to the clusters path, so "start", "restart" and "delete" select the
   * endpoint. stopCluster passes "delete" to terminate the cluster.
   */
  private JSONObject startOrStopCluster(String clusterid, String action)
      throws JSONException, IOException {

    String requestUrl = restAPIVersion2 + "/clusters/" + action;
    CloseableHttpResponse response = null;

    try {
      JSONObject data = new JSONObject();
      data.put("cluster_id", clusterid);

      if (traceLevel >= 10) {
        logger.info(action.toUpperCase() + " CLUSTER: " + data.toString(2));
      }

      StringEntity stringEntity = new StringEntity(data.toString());
      stringEntity.setContentType("application/json");

      HttpPost httpPost = new HttpPost(requestUrl);
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
      httpPost.setEntity(stringEntity);

      response = httpClient.execute(httpPost, httpClientContext);

      return validateHttpResponse(response);
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

}

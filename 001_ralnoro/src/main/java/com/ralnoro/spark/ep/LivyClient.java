/*
 * Drives Spark work through an Apache Livy REST server: it builds a Spark configuration, then
 * submits batch applications or opens interactive sessions and runs code statements in them.
 * Callers must use the order create, setCredentials and setTraceLevel, then initialize, then the
 * batch or session calls, then close. initialize merges spark-defaults.conf from the classpath, a
 * site configuration from SparkUtils and the caller's Properties into one LivyParameters object,
 * and builds the pooled HTTP client that every later request shares. The submit methods POST JSON
 * built from those parameters and then poll GET endpoints every 500 ms or 1 s until Livy reports a
 * settled state. Responses outside 2xx become IOExceptions that carry the status line and body.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.hadoop.conf.Configuration;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds one HTTP client, one request context and one merged parameter set for a single Livy
 * endpoint; instances come only from create().
 */
public class LivyClient {
    
    private static final Logger logger = Logger.getLogger(LivyClient.class);
    
    /**
     * Base URL read from the "resturl" property; every request appends a path such as "/batches/7"
     * or "/sessions/3/statements/0" to it.
     */
    private String restURL;
    private String userName;
    /**
     * Encrypted password source; it is decrypted once while the HTTP client is built, and
     * destroyed and cleared in close().
     */
    private CipherInfo cipherInfo;
    
    /**
     * Null both before initialize() and after close(); isClosed() and getSessionState() use that
     * null as the closed signal.
     */
    private CloseableHttpClient httpClient;
    /**
     * One context reused for every request, so state that HttpClient keeps in it, such as
     * authentication, carries over from call to call.
     */
    private HttpContext httpClientContext;
    /**
     * Caller-supplied settings; they hold the endpoint, session caller and custom jars, and they
     * are also merged into the Spark configuration.
     */
    private Properties customProperties;
    private LivyParameters parameters;
    /**
     * Levels of 10 or more turn on verbose logging of headers, JSON bodies and every merged Spark
     * property.
     */
    private short traceLevel;
    private boolean isSASAccess;
    
    private LivyClient() {}
    
    /**
     * Keeps a reference to the given Properties instead of copying it, so later changes to it show
     * up when initialize() reads it; a missing "resturl" leaves the base URL null.
     */
    public static LivyClient create(Properties customProps) {
        LivyClient client = new LivyClient();
        client.customProperties = customProps;
        client.restURL = client.customProperties.getProperty("resturl");
        return client;
    }
    
    /**
     * Must be called before initialize(), because createHttpClient() reads the user name and
     * password only once, when it builds the client.
     */
    public LivyClient setCredentials(String username, CipherInfo cipherinfo) {
        this.userName = username;
        this.cipherInfo = cipherinfo;
        return this;
    }

    /**
     * Stays null until initialize() creates and fills it.
     */
    public LivyParameters getParameters() {
        return parameters;
    }
    
    public LivyClient setTraceLevel(short level) {
        this.traceLevel = level;
        return this;
    }
    
    /**
     * Formats a failed response as one line for an exception message, e.g. " HTTP: 404 Not Found
     * [{...}]"; body lines are joined without newlines.
     */
    private String getHttpResponseAsString(CloseableHttpResponse response) throws IOException {
        String responseBody;
        StringBuilder buffer = new StringBuilder();
        buffer.append(" HTTP: ")
            .append(response.getStatusLine().getStatusCode())
            .append(" ")
            .append(response.getStatusLine().getReasonPhrase())
            .append(" [");
        
        // Reads the whole entity, which consumes its stream, so the response body cannot be read a
        // second time.
        Reader reader = new InputStreamReader(response.getEntity().getContent());
        BufferedReader bufferedReader = new BufferedReader(reader);
        while ((responseBody = bufferedReader.readLine()) != null) {
            buffer.append(responseBody);
        }
        buffer.append("]");
        
        // Logs the headers after the body has been read; the level-10 check matches the other
        // trace output.
        if (this.traceLevel >= 10) {
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; ++i) {
                logger.info("RESPONSE Header: " + headers[i].getName() + "=" + headers[i].getValue());
            }
        }
        
        bufferedReader.close();
        return buffer.toString();
    }
    
    /**
     * Joins every body line into a single string and parses it as one JSON object; a body that is
     * not a JSON object throws JSONException.
     */
    private JSONObject getHttpResponseAsJSON(CloseableHttpResponse response) throws IOException, JSONException {
        String responseBody;
        StringBuilder buffer = new StringBuilder();

        Reader reader = new InputStreamReader(response.getEntity().getContent());
        BufferedReader bufferedReader = new BufferedReader(reader);
        while ((responseBody = bufferedReader.readLine()) != null) {
            buffer.append(responseBody);
        }
        bufferedReader.close();

        return new JSONObject(buffer.toString());
    }

    /**
     * Accepts only status codes from 200 through 299 and returns the parsed body; in that case the
     * caller still owns the open response and must close it.
     */
    private JSONObject validateHttpResponse(CloseableHttpResponse response) throws JSONException, IOException {
        if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_OK
                && response.getStatusLine().getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
            JSONObject jObject = this.getHttpResponseAsJSON(response);
            if (this.traceLevel >= 10 && jObject.length() > 0) {
                logger.info(jObject.toString(2));
            }
            return jObject;
        } else {
            String error = this.getHttpResponseAsString(response);
            response.close();
            throw new IOException(error);
        }
    }
    
    private void printHttpHeaders(CloseableHttpResponse response) {
        Header headers[] = response.getAllHeaders();
        for(int i = 0; i < headers.length; ++i) {
            Header header = headers[i];
            logger.info("Header: " + header.getName() + "=" + header.getValue());
        }
    }

    /**
     * Builds the single pooled client that all requests use; any failure from SSL or credential
     * setup is wrapped in an IOException.
     */
    private CloseableHttpClient createHttpClient() throws IOException {
        try {
            // The builder is given no custom trust or key material before build().
            SSLContext sslContext = SSLContextBuilder.create()
                .build();
            // The default hostname verifier is kept, so a server certificate must match the host
            // named in restURL.
            SSLConnectionSocketFactory sslConnFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslConnFactory)
                .register("http", new PlainConnectionSocketFactory())
                .build();
           
            // Allows up to 200 pooled connections in total and 20 to any one host; this client
            // talks to a single Livy endpoint, so the per-route value is the one that applies.
            PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            poolingConnManager.setMaxTotal(200);
            poolingConnManager.setDefaultMaxPerRoute(20);
            
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The password comes from cipherInfo.deCrypt(); when no cipherInfo was set, the
            // credentials carry a null password.
            Credentials credentials = new UsernamePasswordCredentials(this.userName, (this.cipherInfo != null) ? this.cipherInfo.deCrypt() : null);
            // AuthScope.ANY offers these credentials to whatever host or realm challenges the
            // client.
            credsProvider.setCredentials(AuthScope.ANY, credentials);
            return HttpClients.custom()
                    .setSSLSocketFactory(sslConnFactory)
                    .setDefaultCredentialsProvider(credsProvider)
                    .setConnectionManager(poolingConnManager)
                    .build();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Logs each pair in the form [key]=[value]; only called at trace level 10 or above.
     */
    private void dumpProperties(Map<String, String> properties) {
        for(Map.Entry<String, String> pair : properties.entrySet()) {
            String key = pair.getKey();
            String value = pair.getValue();
            logger.info("[" + key + "]=[" + value + "]");
        }
    }

    /**
     * Runs last in populateSparkConfiguration, so caller properties are applied after the defaults
     * file and the computed options. Keys and values must be Strings, because the casts below
     * throw on anything else.
     */
    private void addCustomPropertiesToConfiguration() {
        String name;
        String value;
        if (this.customProperties != null) {
            if (this.customProperties.size() > 0) {
                for(Map.Entry<Object, Object> pair : this.customProperties.entrySet()) {
                    name = (String)pair.getKey();
                    value = (String)pair.getValue();
                    // Pairs with an empty name or an empty value are skipped entirely.
                    if (name.length() > 0 && value.length() > 0) {
                        // A few names map to typed LivyParameters fields instead of the conf map;
                        // their values go through Integer.parseInt, so a value such as "4g" for
                        // cores throws NumberFormatException.
                        if (name.equals("spark.executor.cores")) {
                            this.parameters.setExecutorCores(Integer.parseInt(value));
                        } else if (name.equals("spark.executor.instances")) {
                            this.parameters.setNumExecutors(Integer.parseInt(value));
                        } else if (name.equals("spark.executor.memory")) {
                            this.parameters.setExecutorMemory(value);
                        } else if (name.equals("spark.driver.memory")) {
                            this.parameters.setDriverMemory(value);
                        } else if (name.equals("spark.driver.cores")) {
                            this.parameters.setDriverCores(Integer.parseInt(value));
                        } else if (name.equals(InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT.getConfigParm())) {
                            this.parameters.setSessionTimeout(Integer.parseInt(value));
                        } else {
                            this.parameters.setSparkProperty(name.trim(), value.trim());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Adds one element to a colon-separated path: with the buffer empty, "/a" gives "/a", and then
     * "/b" gives "/a:/b". Null or empty values leave the buffer unchanged.
     */
    private void appendPathToStringBuilder(StringBuilder buffer, String value) {
        if (value != null && value.length() > 0) {
            if (buffer.length() > 0) {
                buffer.append(":");
            }
            buffer.append(value);
        }
    }
    
    private void appendMultiplePathsToStringBuilder(StringBuilder buffer, String value) {
        if (value != null && value.length() > 0) {
            // Splits on colon, semicolon, comma or space; "/x;/y, /z" splits into "/x", "/y", ""
            // and "/z", the empty piece is dropped, and the buffer ends as "/x:/y:/z".
            String elementsArray[] = value.split("[:;, ]");
            for(int i = 0; i < elementsArray.length; ++i) {
                if (elementsArray[i].length() > 0) {
                    this.appendPathToStringBuilder(buffer, elementsArray[i]);
                }
            }
        }
    }

    /**
     * Turns the site configuration into JVM -D options, classpath and library-path elements and
     * executor or application-master environment variables. It writes into the caller's builders,
     * which populateSparkConfiguration then turns into Spark properties.
     */
    private void setSASEPSpecificProperties(Configuration sasepConfig, 
                                            LivyParameters parameters,
                                            StringBuilder jvmCommonOptions,
                                            StringBuilder driverExtraClassPath,
                                            StringBuilder driverExtraLibraryPath,
                                            StringBuilder executorExtraClassPath,
                                            StringBuilder executorExtraLibraryPath) {
        
        StringBuilder tkPathBuffer = new StringBuilder();
        String ldPreload = sasepConfig.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), null);
        String sasepHome = sasepConfig.get(InputParms.SAS_EP_HOME.getConfigParm(), null);
        String playpenPath = sasepConfig.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
        String javaPlaypenPath = sasepConfig.get(InputParms.SAS_EP_JAVA_PLAYPEN.getConfigParm(), "");
        String tkPath = sasepConfig.get(InputParms.SAS_EP_TKPATH.getConfigParm(), "");
        // A value of 0, which is also the default, means no max-memory option is emitted further
        // down.
        long maxMemory = sasepConfig.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), 0L);

        boolean isDebug = sasepConfig.getBoolean(InputParms.SAS_EP_DEBUG.getConfigParm(), false);
        // Debug options are emitted only when debug is true and the debuggable-task count is
        // greater than zero; all five then go out together.
        if(isDebug) {
            int debuggableTasks = sasepConfig.getInt(InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm(), 1);
            if(debuggableTasks > 0) {
                String cprPath = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm(), "");
                String display = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm(), null);
                String cprHome = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm(), null);
                jvmCommonOptions.append(" -D")
                        .append(InputParms.SAS_EP_DEBUG.getConfigParm())
                        .append("=")
                        .append("true");
                jvmCommonOptions.append(" -D")
                        .append(InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm())
                        .append("=")
                        .append(debuggableTasks);
                jvmCommonOptions.append(" -D")
                        .append(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm())
                        .append("=")
                        .append(cprPath);
                jvmCommonOptions.append(" -D")
                        .append(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm())
                        .append("=")
                        .append(display);
                jvmCommonOptions.append(" -D")
                        .append(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm())
                        .append("=")
                        .append(cprHome);
            }
        }

        // Each of these options always falls back to a default: the encoding to the string "20",
        // and the language and country to the JVM's default Locale.
        jvmCommonOptions.append(" -D")
            .append(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm())
            .append("=")
            .append(sasepConfig.get(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), Integer.toString(20)));
        jvmCommonOptions.append(" -D")
            .append(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm())
            .append("=")
            .append(sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale.getDefault().getLanguage()));
        jvmCommonOptions.append(" -D")
            .append(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm())
            .append("=")
            .append(sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale.getDefault().getCountry()));
            
        // The playpen path comes before the configured path, so a playpen "/p" and a path "/t"
        // give "/p:/t"; this combined value is used everywhere below.
        appendPathToStringBuilder(tkPathBuffer, playpenPath);
        appendPathToStringBuilder(tkPathBuffer, tkPath);
        tkPath = tkPathBuffer.toString();
        
        jvmCommonOptions.append(" -D")
            .append(InputParms.SAS_EP_TKPATH.getConfigParm())
            .append("=")
            .append(tkPath);
        
        if (maxMemory != 0L) {
            jvmCommonOptions.append(" -D")
                .append(InputParms.SAS_EP_MAX_MEMORY.getConfigParm())
                .append("=")
                .append(maxMemory);
        }

        // The conf folder is put first on both classpaths, ahead of any jars.
        String sasepConfigFolder = sasepHome + "/conf";
        appendPathToStringBuilder(driverExtraClassPath, sasepConfigFolder);
        // Driver and executors get the same combined path as their native library path.
        appendPathToStringBuilder(driverExtraLibraryPath, tkPath);
        appendPathToStringBuilder(executorExtraClassPath, sasepConfigFolder);
        appendPathToStringBuilder(executorExtraLibraryPath, tkPath);
        
        
        if (javaPlaypenPath != null && javaPlaypenPath.length() > 0) {
            appendMultiplePathsToStringBuilder(driverExtraClassPath, javaPlaypenPath);
            appendMultiplePathsToStringBuilder(executorExtraClassPath, javaPlaypenPath);
        } else {
            // Without a playpen, the named jar is placed before the wildcard folder that also
            // holds it, so it comes first in class lookup.
            String sasepJarFile = sasepHome + "/jars/" + "sasep.jar";
            this.appendPathToStringBuilder(driverExtraClassPath, sasepJarFile);
            this.appendPathToStringBuilder(executorExtraClassPath, sasepJarFile);
            String sasepJarFolder = sasepHome + "/jars/*";
            this.appendPathToStringBuilder(driverExtraClassPath, sasepJarFolder);
            this.appendPathToStringBuilder(executorExtraClassPath, sasepJarFolder);
        }
        
        // Executors and the YARN application master get the same environment, with LD_LIBRARY_PATH
        // and TKPATH set to the combined path.
        parameters.setSparkProperty("spark.executorEnv.LD_PRELOAD", ldPreload);
        parameters.setSparkProperty("spark.executorEnv.TKPATH", tkPath);
        parameters.setSparkProperty("spark.executorEnv.LD_LIBRARY_PATH", tkPath);
        parameters.setSparkProperty("spark.executorEnv.SAS_EP_HOME", sasepHome);
        
        parameters.setSparkProperty("spark.yarn.appMasterEnv.LD_PRELOAD", ldPreload);
        parameters.setSparkProperty("spark.yarn.appMasterEnv.TKPATH", tkPath);
        parameters.setSparkProperty("spark.yarn.appMasterEnv.LD_LIBRARY_PATH", tkPath);
        parameters.setSparkProperty("spark.yarn.appMasterEnv.SAS_EP_HOME", sasepHome);
    }
   
    //
    // Load properties file with spark configuration properties
    //
    private void loadSparkDefaultsFromClasspath() {
        // Each non-blank line that does not start with '#' is split into a key and a value; an
        // IOException is logged and ends loading early instead of being thrown.
        char[] bytes;
        int keyLen, valueStart, eol;
        String filePath, line, key, value;

        // Without a spark-defaults.conf on the classpath, nothing is loaded and no error is
        // raised.
        URL url = UtilityFunctions.loadConfigurationFileFromClasspath("spark-defaults.conf");
        if(url == null) return;

        filePath = url.getPath();
        // The resource is opened through its URL path as a plain File.
        File propFile = new File(filePath);
        BufferedReader reader = null;
        logger.info("Loading spark configuration properties from " + filePath);
        try {
            reader = new BufferedReader(new FileReader(propFile));

            while((line = reader.readLine()) != null) {
                line = line.trim();
                if(line.length() == 0) continue;
                bytes = line.toCharArray();
                // Resets keyLen and valueStart to 0 and skips comment lines; the check happens
                // after trimming, so indented comments are skipped too.
                if(bytes[keyLen = valueStart = 0] == '#') continue;

                eol = line.length();
                // The key runs up to the first '=', space, tab or form feed; for "spark.master
                // yarn" keyLen stops at 12.
                while (keyLen < eol) {
                    char c = bytes[keyLen];
                    if ((c == '=') || (c == ' ') || (c == '\t') || (c == '\f')) {
                        valueStart = keyLen + 1;
                        break;
                    }
                    keyLen++;
                }

                // Skips every run of separators, so "a = = b" and "a=b" both give the value "b",
                // and "spark.master  yarn" gives "yarn".
                while (valueStart < eol) {
                    char c = bytes[valueStart];
                    if ((c != '=') && (c != ' ') && (c != '\t') && (c != '\f')) {
                        break;
                    }
                    valueStart++;
                }

                key = line.substring(0, keyLen);
                value = line.substring(valueStart);
                // Stored before any site or custom values are computed, so
                // populateSparkConfiguration can read these entries back and append to them.
                this.parameters.setSparkProperty(key.trim(), value.trim());
                if(this.traceLevel >= 10)
                    logger.info("==> [" + key + "]=[" + value + "]");
            }
        }
        catch(IOException e) {
            logger.error("Exception Occurred", e);
        }
        finally {
            // Closed in finally so the file is released even when reading fails partway.
            if(reader != null) {
                try {
                    reader.close();
                }
                catch(IOException e) {
                    logger.error("Exception Occurred", e);
                }
            }
        }
    }
    
    /**
     * Builds the whole Spark configuration in a fixed order: defaults file, site-derived options,
     * merged Java options and paths, fixed retry settings, then caller properties. Changing the
     * order changes which values get appended to, or applied after, the others.
     */
    private void populateSparkConfiguration() throws IOException {
        String sparkConfDriverExtraLibPath;
        String sparkConfDriverExtraJavaOptions;
        String sparkConfDriverExtraClassPath;
        String sparkConfExecutorExtraJavaOptions;
        String sparkConfExecutorExtraClassPath;
        String sparkConfExecutorExtraLibPath;
        String sparkConfYarnExtraJavaOptions;

        // Must run first; the getSparkProperty reads below depend on the defaults file already
        // being in parameters.
        this.loadSparkDefaultsFromClasspath();
        
        StringBuilder jvmCommonOptions = new StringBuilder();
        StringBuilder driverExtraJVMOptions = new StringBuilder();
        StringBuilder executorExtraJVMOptions = new StringBuilder();
        StringBuilder yarnExtraJVMOptions = new StringBuilder();
        
        StringBuilder driverExtraClassPath = new StringBuilder();
        StringBuilder driverExtraLibraryPath = new StringBuilder();
        StringBuilder executorExtraClassPath = new StringBuilder();
        StringBuilder executorExtraLibraryPath = new StringBuilder();
        
        // A null site configuration leaves every builder empty, so each java.library.path option
        // below ends up with an empty value.
        Configuration sasepConfig = SparkUtils.loadSASEPSite(null);
        if (sasepConfig != null) {
            this.setSASEPSpecificProperties(sasepConfig, this.parameters, jvmCommonOptions,
                    driverExtraClassPath, driverExtraLibraryPath, executorExtraClassPath, executorExtraLibraryPath);
        }
        
        // Each role's options begin with the shared -D options; e.g. common " -Dx=1" with library
        // path "/p" becomes " -Dx=1 -Djava.library.path=/p".
        driverExtraJVMOptions.append(jvmCommonOptions);
        driverExtraJVMOptions.append(" -Djava.library.path=").append(driverExtraLibraryPath.toString());
        
        // The YARN application master reuses the driver library path, not the executor one.
        yarnExtraJVMOptions.append(jvmCommonOptions);
        yarnExtraJVMOptions.append(" -Djava.library.path=").append(driverExtraLibraryPath.toString());
        
        executorExtraJVMOptions.append(jvmCommonOptions);
        executorExtraJVMOptions.append(" -Djava.library.path=").append(executorExtraLibraryPath.toString());

        // Options already set from the defaults file go after the computed ones, so " -Dx=1
        // -Djava.library.path=/p" plus "-Xss4m" becomes " -Dx=1 -Djava.library.path=/p -Xss4m".
        sparkConfDriverExtraJavaOptions = this.parameters.getSparkProperty("spark.driver.extraJavaOptions");
        if (sparkConfDriverExtraJavaOptions != null) {
            driverExtraJVMOptions.append(" ").append(sparkConfDriverExtraJavaOptions);
        }
        
        // Set the driver spark configuration
        this.parameters.setSparkProperty("spark.driver.extraJavaOptions", driverExtraJVMOptions.toString());

        sparkConfExecutorExtraJavaOptions = this.parameters.getSparkProperty("spark.executor.extraJavaOptions");
        if (sparkConfExecutorExtraJavaOptions != null) {
            executorExtraJVMOptions.append(" ").append(sparkConfExecutorExtraJavaOptions);
        }
      
        // Set the executor spark configuration
        this.parameters.setSparkProperty("spark.executor.extraJavaOptions", executorExtraJVMOptions.toString());
        
        sparkConfYarnExtraJavaOptions = this.parameters.getSparkProperty("spark.yarn.am.extraJavaOptions");
        if (sparkConfYarnExtraJavaOptions != null) {
            yarnExtraJVMOptions.append(" ").append(sparkConfYarnExtraJavaOptions);
        }
      
        // Set the YARN application master spark configuration
        this.parameters.setSparkProperty("spark.yarn.am.extraJavaOptions", yarnExtraJVMOptions.toString());

        // Runs after java.library.path was written into the Java options above, so a library path
        // from the defaults file appears in spark.driver.extraLibraryPath but not in that -D
        // option.
        sparkConfDriverExtraLibPath = this.parameters.getSparkProperty("spark.driver.extraLibraryPath");
        this.appendPathToStringBuilder(driverExtraLibraryPath, sparkConfDriverExtraLibPath);
        this.parameters.setSparkProperty("spark.driver.extraLibraryPath", driverExtraLibraryPath.toString());

        sparkConfDriverExtraClassPath = this.parameters.getSparkProperty("spark.driver.extraClassPath");
        // The computed classpath elements come first and any defaults-file classpath is joined
        // after them with a colon.
        this.appendPathToStringBuilder(driverExtraClassPath, sparkConfDriverExtraClassPath);
        this.parameters.setSparkProperty("spark.driver.extraClassPath", driverExtraClassPath.toString());
    
        sparkConfExecutorExtraClassPath = this.parameters.getSparkProperty("spark.executor.extraClassPath");
        this.appendPathToStringBuilder(executorExtraClassPath, sparkConfExecutorExtraClassPath);
        this.parameters.setSparkProperty("spark.executor.extraClassPath", executorExtraClassPath.toString());
        
        sparkConfExecutorExtraLibPath = this.parameters.getSparkProperty("spark.executor.extraLibraryPath");
        this.appendPathToStringBuilder(executorExtraLibraryPath, sparkConfExecutorExtraLibPath);
        this.parameters.setSparkProperty("spark.executor.extraLibraryPath", executorExtraLibraryPath.toString());
        
        // Fixed values that turn off speculative tasks and allow one executor failure and one
        // application attempt; they replace any defaults-file values, but caller properties
        // applied next can still set them again.
        this.parameters.setSparkProperty("spark.speculation", "false");
        this.parameters.setSparkProperty("spark.yarn.max.executor.failures", "1");
        this.parameters.setSparkProperty("spark.yarn.maxAppAttempts", "1");
        this.addCustomPropertiesToConfiguration();
    }

    /**
     * Copies the parameters into the Livy request body, adding each optional field only when it is
     * set: non-null, a count above zero or a non-empty list or map.
     */
    private void createJsonRequestFromParameters(JSONObject data, boolean isBatch) throws JSONException {
        data.put("name", this.parameters.getName());
        if (this.parameters.getApplicationFile() != null) {
            data.put("file", this.parameters.getApplicationFile());
        }
        if (this.parameters.getApplicationClassName() != null) {
            data.put("className", this.parameters.getApplicationClassName());
        }
        if (this.parameters.getApplicationArguments().size() > 0) {
            data.put("args", this.parameters.getApplicationArguments());
        }
        if (this.parameters.getSparkProperties().size() > 0) {
            // The conf map carries every merged Spark property, including the computed Java
            // options, paths and environment entries.
            data.put("conf", this.parameters.getSparkProperties());
        }
        if (this.parameters.getJars().size() > 0) {
            data.put("jars", this.parameters.getJars());
        }
        if (this.parameters.getFiles().size() > 0) {
            data.put("files", this.parameters.getFiles());
        }
        if (this.parameters.getArchives().size() > 0) {
            data.put("archives", this.parameters.getArchives());
        }
        if (this.parameters.getDriverCores() > 0) {
            data.put("driverCores", this.parameters.getDriverCores());
        }
        if (this.parameters.getExecutorCores() > 0) {
            data.put("executorCores", this.parameters.getExecutorCores());
        }
        if (this.parameters.getNumExecutors() > 0) {
            data.put("numExecutors", this.parameters.getNumExecutors());
        }
        if (this.parameters.getDriverMemory() != null) {
            data.put("driverMemory", this.parameters.getDriverMemory());
        }
        if (this.parameters.getExecutorMemory() != null) {
            data.put("executorMemory", this.parameters.getExecutorMemory());
        }
        if(!isBatch) {
            //
            // For interactive sessions, the number of seconds for the session to timeout 
            // if there has been no heartbeat from the client.
            //
            data.put("heartbeatTimeoutInSecond", 10);
        }
    }
    
    /**
     * Polls a new batch every 500 ms until it leaves "starting". After five minutes (60 * 5 * 1000
     * = 300000 ms) it stops polling and returns its own object with an error flag, the batch id,
     * state "dead" and a message.
     */
    private JSONObject waitForBatchApplicationStartUp(int batchId) throws IOException, JSONException {
        CloseableHttpResponse response;
        long start, timeOut;
        
        start = System.currentTimeMillis();
        HttpGet httpGet = new HttpGet(this.restURL + "/batches/" + batchId);
        httpGet.setHeader("Content-Type", "application/json");
        
        while(true) {
            response = this.httpClient.execute(httpGet, this.httpClientContext);
            JSONObject jBatchObject = this.validateHttpResponse(response);
            response.close();

            // getString throws JSONException if Livy's body has no state field.
            String state = jBatchObject.getString("state");
            if (!state.equalsIgnoreCase("starting")) {
                return jBatchObject;
            }
            
            timeOut = System.currentTimeMillis() - start;
            if (timeOut > (60L * 5L) * 1000L) {
                JSONObject jsasepResponse = new JSONObject();
                jsasepResponse.put("saseperror", true);
                jsasepResponse.put("id", batchId);
                jsasepResponse.put("state", "dead");
                jsasepResponse.put("msg", "Time out waiting for application to start.");
                return jsasepResponse;
            }
            // An interrupt is swallowed and polling goes on, so only the timeout or a state change
            // ends the loop.
            try {
                Thread.sleep(500L);
            } catch(InterruptedException e) {}
        }
    }

    /**
     * Polls every 500 ms with no time limit until the session reaches idle, error, dead, killed or
     * success; any other state, such as starting or busy, keeps it polling.
     */
    private JSONObject waitForSessionStartUp(int sessionId) throws IOException, JSONException {
        CloseableHttpResponse response;
        HttpGet httpGet = new HttpGet(this.restURL + "/sessions/" + sessionId);
        httpGet.setHeader("Content-Type", "application/json");
        
        while(true) {
            response = this.httpClient.execute(httpGet, this.httpClientContext);
            JSONObject jSessionObject = this.validateHttpResponse(response);
            response.close();
            // A 2xx body that has neither id nor state is taken as a missing session and gets id
            // and state "not_found" added before being returned.
            if (!jSessionObject.has("id") && !jSessionObject.has("state")) {
                logger.error("Session " + sessionId + " not found." + "\n" + jSessionObject.toString(2));
                jSessionObject.put("id", sessionId);
                jSessionObject.put("state", "not_found");
                return jSessionObject;
            }
            String state = jSessionObject.getString("state");
            if (state.equalsIgnoreCase("idle") || state.equalsIgnoreCase("error")
                    || state.equalsIgnoreCase("dead") || state.equalsIgnoreCase("killed")
                    || state.equalsIgnoreCase("success")) {
                return jSessionObject;
            }
            try {
                Thread.sleep(500L);
            } catch(InterruptedException e) {}
        }
    }
    
    /**
     * Waits without a time limit until the statement is available, error or cancelled; other
     * states such as waiting or running keep it polling.
     */
    private JSONObject waitForStatementExecution(int sessionId, int stmtId) throws IOException, JSONException {
        CloseableHttpResponse response;
        HttpGet httpGet = new HttpGet(this.restURL + "/sessions/" + sessionId + "/statements/" + stmtId);
        httpGet.setHeader("Content-Type", "application/json");
        
        while(true) {
            response = this.httpClient.execute(httpGet, this.httpClientContext);
            JSONObject jStmtObject = this.validateHttpResponse(response);
            response.close();
            
            String state = jStmtObject.getString("state");
            if (state.equalsIgnoreCase("available") || 
                    state.equalsIgnoreCase("error") || 
                    state.equalsIgnoreCase("cancelled")) {
                return jStmtObject;
            }
            try {
                Thread.sleep(500L);
            } catch(InterruptedException e) {}
        }
    }

    /**
     * Maps a language name to a Livy session kind without regard to case: "Python" gives
     * "pyspark", "R" gives "sparkr", "SQL" gives "sql", and "SCALA" or any unknown name gives
     * "spark". The language must not be null.
     */
    private String getLanguageAsSessionKind(String language) {
        language = language.toLowerCase();
        switch(language) {
            case "python":
                language = "pyspark";
                break;
            case "r":
                language = "sparkr";
                break;
            case "sql":
                language = "sql";
                break;
            case "scala":
            default:
                language = "spark";
                break;
        }
        return language;
    }
    
    /**
     * Concatenates the traceback array entries with no separator added; an output without a
     * traceback gives a fixed placeholder text.
     */
    private String getJSONTraceBack(JSONObject output) throws JSONException {
        StringBuilder buffer = new StringBuilder();
        if (output.has("traceback")) {
            JSONArray array = output.getJSONArray("traceback");
            for (int i = 0; i < array.length(); ++i) {
                String trace = array.getString(i);
                buffer.append(trace);
            }
        } else {
            buffer.append("No trace back found.");
        }
        return buffer.toString();
    }
    
    /**
     * Must run once, after setCredentials, and before any request method, since it creates the
     * parameters and the HTTP client they all use.
     */
    public LivyClient initialize() throws IOException {
        List<String> custom;
        
        // Missing sessionCaller defaults to "DISPATCHER"; only "SASACCESS", compared without
        // regard to case, sets the flag.
        String sessionCaller = this.customProperties.getProperty("sessionCaller", "DISPATCHER");
        this.isSASAccess = sessionCaller.equalsIgnoreCase("SASACCESS");
        
        // A fresh parameters object is created before populateSparkConfiguration, which writes
        // straight into it.
        this.parameters = new LivyParameters();
        this.populateSparkConfiguration();
        
        String customJars = this.customProperties.getProperty("customJars");
        if (customJars != null) {
            // Custom jars are converted to canonical paths and added after the configuration is
            // built, so they go to the jars list rather than the conf map.
            custom = UtilityFunctions.getFilesCanonicalPathAsList(customJars);
            this.parameters.addToJars(custom);
        }
        this.httpClient = this.createHttpClient();
        this.httpClientContext = HttpClientContext.create();
        if(this.traceLevel >= 10) {
            this.dumpProperties(this.parameters.getSparkProperties());
        }
        return this;
    }
    
    /**
     * Synchronized with isClosed() and close(), so a concurrent close cannot null the client
     * between the check and the request. After close it answers "not_found" without contacting the
     * server.
     */
    public synchronized JSONObject getSessionState(int sessionId) throws IOException, JSONException {
        JSONObject jSessionObject;
        
        jSessionObject = null;
        if (this.isClosed()) {
            jSessionObject = new JSONObject();
            jSessionObject.put("id", sessionId);
            jSessionObject.put("state", "not_found");
        } else {
            HttpGet httpGet = new HttpGet(this.restURL + "/sessions/" + sessionId);
            httpGet.setHeader("Content-Type", "application/json");
            
            CloseableHttpResponse response = this.httpClient.execute(httpGet, this.httpClientContext);
            jSessionObject = this.validateHttpResponse(response);
            response.close();
            // Handles a 2xx body with neither id nor state the same way as waitForSessionStartUp
            // does.
            if (!jSessionObject.has("id") && !jSessionObject.has("state")) {
                jSessionObject.put("id", sessionId);
                jSessionObject.put("state", "not_found");
            }
        }
        return jSessionObject;
    }
    
    //
    // Wait for the execution of this batch application to end one way or another
    //
    public JSONObject waitForBatchApplicationExecution(int batchId) throws IOException {
        // Polls once a second until error, dead, killed or success; "running" and every other
        // state keep it waiting, with no time limit.
        CloseableHttpResponse response;

        HttpGet httpGet = new HttpGet(this.restURL + "/batches/" + batchId);
        httpGet.setHeader("Content-Type", "application/json");

        try {
            while(true) {
                response = this.httpClient.execute(httpGet, this.httpClientContext);
                JSONObject jBatchObject = this.validateHttpResponse(response);
                response.close();

                String state = jBatchObject.getString("state");
                if (state.equalsIgnoreCase("error")
                        || state.equalsIgnoreCase("dead") || state.equalsIgnoreCase("killed")
                        || state.equalsIgnoreCase("success")) {
                    return jBatchObject;
                }
                // An interrupt here is not swallowed; it reaches the catch below and ends the wait
                // as an IOException.
                Thread.sleep(1000L);
            }

        } catch(Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Submits a batch and blocks until it leaves "starting". It returns Livy's object when the
     * state is "running", the synthetic timeout object unchanged, and otherwise a new object with
     * an error flag, the id, the state and a message embedding Livy's response.
     */
    public JSONObject startBatchApplication() throws IOException, JSONException {
        CloseableHttpResponse response = null;
        
        try {
            JSONObject data = new JSONObject();
            this.createJsonRequestFromParameters(data, true);
            
            StringEntity stringEntity = new StringEntity(data.toString());
            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");
            HttpPost httpPost = new HttpPost(this.restURL + "/batches");
            httpPost.setHeader("Content-type", "application/json");
            // X-Requested-By is set on every POST and DELETE this class sends, with the user name
            // as its value.
            httpPost.setHeader("X-Requested-By", this.userName);
            httpPost.setEntity(stringEntity);
            
            response = this.httpClient.execute(httpPost, this.httpClientContext);
            JSONObject jBatchResponse = this.validateHttpResponse(response);
            // The id from the creation response is the one used by later calls such as
            // waitForBatchApplicationExecution and deleteBatchApplication.
            int batchId = jBatchResponse.getInt("id");

            jBatchResponse = this.waitForBatchApplicationStartUp(batchId);
            String state = jBatchResponse.getString("state");
            // Only "running" counts; a batch that already reached "success" during the wait is
            // reported through the error branch with that state.
            if (state.equals("running")) {
                return jBatchResponse;
            } else if(jBatchResponse.has("saseperror")) {
                return jBatchResponse;
            } else {
                JSONObject jsasepResponse = new JSONObject();
                jsasepResponse.put("saseperror", true);
                jsasepResponse.put("id", batchId);
                jsasepResponse.put("state", state);
                jsasepResponse.put("msg", "Failed to start SAS Embedded Process Livy batch application. State: [" 
                        + state + "] Response:" + jBatchResponse.toString(2));
                return jsasepResponse;
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Returns Livy's raw status code without checking it, so callers decide what a non-2xx code
     * means; any failure is wrapped in an IOException.
     */
    public int deleteBatchApplication(int batchId) throws IOException {
        CloseableHttpResponse response = null;
        
        try {
            HttpDelete delete = new HttpDelete(this.restURL + "/batches/" + batchId);
            delete.setHeader("Content-Type", "application/json");
            delete.setHeader("X-Requested-By", this.userName);
            response = this.httpClient.execute(delete, this.httpClientContext);
            return response.getStatusLine().getStatusCode();
        } catch(Exception e) {
            throw new IOException(e);
        } finally {
            if(response != null) {
                response.close();
            }
        }
    }
    
    /**
     * Opens a Scala ("spark" kind) session, blocks until it settles and returns the last polled
     * object, which may be in error, dead or not_found rather than idle.
     */
    public JSONObject startInteractiveSession() throws IOException, JSONException {
        CloseableHttpResponse response = null;
        
        try {
            JSONObject data = new JSONObject();
            data.put("kind", this.getLanguageAsSessionKind("SCALA"));
            // The session request also carries heartbeatTimeoutInSecond, which only interactive
            // requests include.
            this.createJsonRequestFromParameters(data, false);
            StringEntity stringEntity = new StringEntity(data.toString());
            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");
            HttpPost httpPost = new HttpPost(this.restURL + "/sessions");
            httpPost.setHeader("Content-type", "application/json");
            httpPost.setHeader("X-Requested-By", this.userName);
            httpPost.setEntity(stringEntity);
            
            if(this.traceLevel >= 10) {
                logger.info("HTTP: "+ httpPost.toString());
                logger.info("Data: "+ data.toString(2));
            }
            response = this.httpClient.execute(httpPost, this.httpClientContext);
            JSONObject jSessionResponse = this.validateHttpResponse(response);
            int id = jSessionResponse.getInt("id");
            
            jSessionResponse = this.waitForSessionStartUp(id);
            // A LivyHeartBeat is built with this client and the session id and started whatever
            // state the session reached.
            LivyHeartBeat heartBeat = new LivyHeartBeat(this, id);
            heartBeat.start();
            return jSessionResponse;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Blocks until the session settles, then reports true only for "idle"; a JSON parse failure is
     * logged and reported as false, while HTTP failures still throw.
     */
    public boolean isSessionAvailable(int sessionId) throws IOException {
        try {
            JSONObject jSessionObject = this.waitForSessionStartUp(sessionId);
            String state = jSessionObject.getString("state");
            if (!state.equalsIgnoreCase("idle")) {
                return false;
            } else {
                return true;
            }
        } catch(JSONException jse) {
            logger.error("Exception occurred", jse);
            return false;
        }
    }
    
    /**
     * Like waitForStatementExecution, but also returns as soon as the statement is "running", so
     * the caller does not wait for the code to finish.
     */
    private JSONObject waitForProgramStartUp(int sessionId, int stmtId) throws IOException, JSONException {
        CloseableHttpResponse response;
        
        HttpGet httpGet = new HttpGet(this.restURL + "/sessions/" + sessionId + "/statements/" + stmtId);
        httpGet.setHeader("Content-Type", "application/json");
        
        while(true) {
            response = this.httpClient.execute(httpGet, this.httpClientContext);
            JSONObject jStmtObject = this.validateHttpResponse(response);
            response.close();
            
            String state = jStmtObject.getString("state");
            if (state.equalsIgnoreCase("available") || 
                state.equalsIgnoreCase("error") || 
                state.equalsIgnoreCase("running") ||
                state.equalsIgnoreCase("cancelled")) {
                return jStmtObject;
            }
            try {
                Thread.sleep(500L);
            } catch(InterruptedException e) {}
        }
    }
    
    /**
     * Posts code to an existing session and returns the statement id Livy assigns; the statement
     * kind comes from language, so it can differ from the session's own kind.
     */
    private int submitProgramForExecution(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException {
        CloseableHttpResponse response = null;
        // Builds the code text with String's platform-default decoding constructor.
        String code = new String(request.getSourceCode());
        
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("kind", this.getLanguageAsSessionKind(language));
            requestData.put("code", code);
            StringEntity stringEntity = new StringEntity(requestData.toString());
            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");
            HttpPost httpPost = new HttpPost(this.restURL + "/sessions/" + sessionId + "/statements");
            httpPost.setHeader("Content-type", "application/json");
            httpPost.setHeader("X-Requested-By", this.userName);
            httpPost.setEntity(stringEntity);
            
            response = this.httpClient.execute(httpPost, this.httpClientContext);
            JSONObject jObject = this.validateHttpResponse(response);
            return jObject.getInt("id");
            
        } finally {
            if(response != null) {
                response.close();
            }
        }
    }
    
    /**
     * Returns once the statement starts rather than when it finishes. Only the "running" state
     * counts as success; available, error and cancelled all mark the request not successful, and
     * the elapsed time covers submission plus the start-up wait.
     */
    public boolean executeProgramAsynch(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException {
        long start, elapsedTime;
        
        start = System.currentTimeMillis();
        
        int stmtId = this.submitProgramForExecution(request, sessionId, language);
        
        JSONObject jStmtObject = this.waitForProgramStartUp(sessionId, stmtId);
        
        String state = jStmtObject.getString("state");
        if (state.equalsIgnoreCase("running")) {
          request.setStatus(Protocol.STATUS_SUCCESSFUL);
        } else {
            request.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
        }
        
        elapsedTime = System.currentTimeMillis() - start;
        request.setElapsedTime(elapsedTime);
        
        logger.info("Program submitted for execution in " + elapsedTime + " ms. Submission status: [" + request.getStatusString() + "]");
        return request.getStatus() == Protocol.STATUS_SUCCESSFUL;
    }
    
    /**
     * Runs the code to completion and records the outcome on the request. An "ok" status marks
     * success and keeps any non-empty text/plain output as the message; "error" marks failure and
     * keeps the concatenated traceback, and any other status marks failure and sets no message.
     */
    public void executeProgram(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException {
        long start, elapsedTime;
        
        start = System.currentTimeMillis();
        int stmtId = this.submitProgramForExecution(request, sessionId, language);
        JSONObject jStmtObject = this.waitForStatementExecution(sessionId, stmtId);
        
        // Reads the "output" object only after the statement has settled; a body without it throws
        // JSONException.
        JSONObject output = jStmtObject.getJSONObject("output");
        String status = output.getString("status");
 
        if (status.equals("ok")) {
            request.setStatus(Protocol.STATUS_SUCCESSFUL);
            if(output.has("data")) {
                JSONObject data = output.getJSONObject("data");
                // getString throws JSONException when "data" holds no text/plain entry.
                String text = data.getString("text/plain");
                if(text != null && text.length() > 0) {
                    request.setMessage(text);
                    logger.info("Livy response data:\n" + text);
                }
            }
        }
        else {
            request.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
            if(status.equals("error")) {
                request.setMessage(this.getJSONTraceBack(output));
            }
        }
        
        // Elapsed time covers submission and the whole polling wait; it is not set when an
        // exception ends the call early.
        elapsedTime = System.currentTimeMillis() - start;
        request.setElapsedTime(elapsedTime);
        
        logger.info("Livy execution request finished in " + elapsedTime + " ms. Final status: ["
                + request.getStatusString() + "]");
    }

    /**
     * Performs the same submit, wait and status handling as executeProgram inline, closing the
     * POST response in finally before the elapsed time is recorded.
     */
    private void __executeProgram(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException {
        CloseableHttpResponse response;
        
        response = null;
        String code = new String(request.getSourceCode());
        long start = System.currentTimeMillis();
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("kind", this.getLanguageAsSessionKind(language));
            requestData.put("code", code);
            StringEntity stringEntity = new StringEntity(requestData.toString());
            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");
            HttpPost httpPost = new HttpPost(this.restURL + "/sessions/" + sessionId + "/statements");
            httpPost.setHeader("Content-type", "application/json");
            httpPost.setHeader("X-Requested-By", this.userName);
            httpPost.setEntity(stringEntity);
            
            response = this.httpClient.execute(httpPost, this.httpClientContext);
            JSONObject jObject = this.validateHttpResponse(response);
            int stmtId = jObject.getInt("id");

            JSONObject jStmtObject = this.waitForStatementExecution(sessionId, stmtId);

            JSONObject output = jStmtObject.getJSONObject("output");
            String status = output.getString("status");
     
            if (status.equals("ok")) {
                request.setStatus(Protocol.STATUS_SUCCESSFUL);
                if(output.has("data")) {
                    JSONObject data = output.getJSONObject("data");
                    String text = data.getString("text/plain");
                    if(text != null && text.length() > 0) {
                        request.setMessage(text);
                        logger.info("Livy response data:\n" + text);
                    }
                }
            }
            else {
                request.setStatus(Protocol.STATUS_NOT_SUCCESSFUL);
                if(status.equals("error")) {
                    request.setMessage(this.getJSONTraceBack(output));
                }
            }
        }
        finally {
            if(response != null) {
                response.close();
            }
        }
        
        long elapsedTime = System.currentTimeMillis() - start;
        request.setElapsedTime(elapsedTime);
        
        logger.info("Livy execution request finished in " + elapsedTime + " ms. Final status: ["
                + request.getStatusString() + "]");
    }
    
    /**
     * Runs the code as Scala, which getLanguageAsSessionKind maps to the "spark" kind.
     */
    public void executeProgram(ExecutionRequest request, int sessionId) throws JSONException, IOException {
        this.executeProgram(request, sessionId, "SCALA");
    }
    
    /**
     * Sends DELETE for the session and returns the raw status code without validating it.
     */
    public int shutdownSession(int sessionId) throws IOException {
        CloseableHttpResponse response;
        HttpDelete delete = new HttpDelete(this.restURL + "/sessions/" + sessionId);
        delete.setHeader("Content-Type", "application/json");
        delete.setHeader("X-Requested-By", this.userName);
        response = this.httpClient.execute(delete, this.httpClientContext);
        int rc = response.getStatusLine().getStatusCode();
        response.close();
        return rc;
    }
    
    /**
     * Also true before initialize(), since the client is only created there.
     */
    public synchronized boolean isClosed() {
        return this.httpClient == null;
    }
    
    /**
     * Can be called more than once: each resource is released only while it is still non-null and
     * is then cleared.
     */
    public synchronized void close() throws IOException {
        if (httpClient != null) {
            this.httpClient.close();
            this.httpClient = null;
        }
        if (this.cipherInfo != null) {
            // The credential material is destroyed here, so the client cannot be rebuilt later
            // without calling setCredentials again.
            this.cipherInfo.destroy();
            this.cipherInfo = null;
        }
    }
}

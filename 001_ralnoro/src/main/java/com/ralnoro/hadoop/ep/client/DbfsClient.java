/*
 * Wraps the Databricks REST API 2.0 for DBFS file operations and for reading and editing one
 * cluster's configuration. Every remote call follows the same path: build a URL under resturl, set
 * a bearer Authorization header by decrypting the stored token, execute through the one shared
 * client and context, reject any status outside 200-299 with an IOException, parse the JSON body
 * where a result is needed, and close the response. Writing needs a fixed order of calls: openFile
 * for a handle, then writeBlockToFile or writeToFile any number of times, then closeStream. Reads
 * fetch the file size first, then pull the whole file in a single read request. A traceLevel of 10
 * or more turns on logging of response headers and cluster request and response JSON.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configured;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Helper class for making REST API calls to a DataBricks workspace. Provides convenience methods
 * over http calls for DBFS files and cluster settings.
 *
 */

public class DbfsClient extends Configured {

    private final static Logger logger = Logger.getLogger(DbfsClient.class);
    private String resturl;
    /**
     * Kept in CipherInfo form; deCrypt is called per request, so the plain token is never stored
     * in a field of this class.
     */
    private CipherInfo token;
    /**
     * Matched case-insensitively in getClusterInfo, but placed as-is into the clusters/get query
     * string by getConfigProperty and getSparkVersion.
     */
    private String clusterID;
    /**
     * One client serves every request; each response must be closed so its connection is released
     * for the next call.
     */
    private CloseableHttpClient httpClient;
    /**
     * Passed to every execute call, so all requests from this instance run with one shared
     * execution context.
     */
    private HttpContext httpClientContext;
    /**
     * Starts at 0; values of 10 or more enable the extra logging in getHttpResponseAsString and
     * setConfigProperty.
     */
    private short traceLevel;

    public DbfsClient(String resturl, CipherInfo token, String clusterID) {
        this.resturl = resturl + "/api/2.0";
        this.token = token;
        this.clusterID = clusterID;
        //
        // Create a default HttpClient
        //
        httpClient = HttpClients.createDefault();
        httpClientContext = HttpClientContext.create();
    }

    /**
     * Wraps the plain token in a CipherInfo and delegates; the declared IOException can only come
     * from that CipherInfo constructor.
     */
    public DbfsClient(String resturl, String token, String clusterID) throws IOException {
        this(resturl, new CipherInfo(token), clusterID);
    }

    public DbfsClient() {
    }

    /**
     * Joins all lines of the body with no separator before parsing; this keeps the JSON valid
     * because line breaks are only whitespace there. Throws JSONException if the body is not a
     * JSON object.
     */
    private JSONObject getHttpResponseAsJSON(CloseableHttpResponse response) throws IOException, JSONException {
        StringBuilder buffer = new StringBuilder();
        String responseBody;

        Reader reader = new InputStreamReader(response.getEntity().getContent());
        BufferedReader bufferedReader = new BufferedReader(reader);

        while ((responseBody = bufferedReader.readLine()) != null) {
            buffer.append(responseBody);
        }
        return new JSONObject(buffer.toString());
    }

    /**
     * Builds the exception text for a failed call: for a 500 with body {"error":"x"} the result
     * reads "HTTP request failed:  HTTP: 500 Internal Server Error [{"error":"x"}]". Only
     * writeBlockToFile uses it, so only that method reports the server's body in its error.
     */
    private String getHttpResponseAsString(CloseableHttpResponse response) throws IOException {
        StringBuilder buffer = new StringBuilder("HTTP request failed: ");
        String responseBody;

        buffer.append(" HTTP: ").append(response.getStatusLine().getStatusCode()).append(" ")
                .append(response.getStatusLine().getReasonPhrase()).append(" [");

        Reader reader = new InputStreamReader(response.getEntity().getContent());
        BufferedReader bufferedReader = new BufferedReader(reader);

        while ((responseBody = bufferedReader.readLine()) != null) {
            buffer.append(responseBody);
        }
        buffer.append("]");
        // Header logging is opt-in through setTraceLevel, keeping default logs short.
        if (traceLevel >= 10) {
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++)
                logger.info("RESPONSE Header: " + headers[i].getName() + "=" + headers[i].getValue());
        }
        // Closes the entity stream only; the caller still closes the response in its own finally
        // block.
        bufferedReader.close();
        return buffer.toString();
    }

    /**
     * Set trace level.
     *
     * @param level - Trace level
     * @return - Instance of the Dbfsclient.
     */

    public DbfsClient setTraceLevel(short level) {
        // Returns this so the call can be chained onto the constructor, e.g. new DbfsClient(url,
        // token, id).setTraceLevel((short) 10).
        this.traceLevel = level;
        return this;
    }

    /**
     * Checks if a file exists.
     *
     * @param filename - Complete path to the file.
     * @return - True or False.
     */

    public boolean isExist(String filename) throws IOException {
        // Defaults to true; only a 404 response turns it false.
        boolean foundFile = true;
        CloseableHttpResponse response = null;
        // The path is URL-encoded so spaces and separators do not break the query, e.g. "/tmp/a
        // b.txt" becomes "%2Ftmp%2Fa+b.txt".
        String requestURL = resturl + "/dbfs/get-status?path=" + URLEncoder.encode(filename, StandardCharsets.UTF_8);
        try {
            HttpGet httpGet = new HttpGet(requestURL);
            httpGet.setHeader("Content-type", "application/json");
            //
            // Note: deCrypt decrypts the token
            //
            httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
            response = httpClient.execute(httpGet, httpClientContext);

            // A 404 means "absent" and returns false instead of throwing; 200 returns true, and
            // any other status such as 403 throws, so callers can tell a missing path from a
            // failed request.
            if (response.getStatusLine().getStatusCode() == 404) {
                foundFile = false;
            } else if ((response.getStatusLine().getStatusCode() >= 200) && (response.getStatusLine().getStatusCode() < 300)) {
                foundFile = true;
            } else {
                throw new IOException("Failed to locate DBFS file or directory. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
            }
        } finally {
            // Runs on both return and exception paths so the connection goes back to the shared
            // client.
            if (response != null)
                response.close();
        }
        return foundFile;
    }

    /**
     * Checks if a file is a directory.
     *
     * @param pathName - Complete path to the file
     * @return - True or False
     */

    public boolean isDirectory(String pathName) throws IOException, JSONException {
        // Unlike isExist, a 404 here throws IOException, so callers that may pass a missing path
        // should call isExist first.
        boolean isDir = false;
        CloseableHttpResponse response = null;
        String requestURL = resturl + "/dbfs/get-status?path=" + URLEncoder.encode(pathName, StandardCharsets.UTF_8);
        JSONObject data = new JSONObject();
        try {
            data.put("path", pathName);
            StringEntity stringEntity = new StringEntity(data.toString());
            stringEntity.setContentType("application/json");
            HttpGet httpGet = new HttpGet(requestURL);
            httpGet.setHeader("Content-type", "application/json");
            //
            // Note: deCrypt decrypts the token
            //        
            httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
            response = httpClient.execute(httpGet, httpClientContext);
            // On success the get-status JSON must hold a boolean "is_dir"; getBoolean throws
            // JSONException if it is absent.
            if ((response.getStatusLine().getStatusCode() >= 200) && (response.getStatusLine().getStatusCode() < 300)) {
                JSONObject jResponse = getHttpResponseAsJSON(response);
                isDir = jResponse.getBoolean("is_dir");
            } else
                throw new IOException("Failed to locate DBFS file or directory. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
        } finally {
            if (response != null)
                response.close();
        }
        return isDir;
    }

    /**
     * Creates a directory inside DBFS.
     *
     * @param pathName - Complete path to the directory
     * @return - True or False
     */

    public boolean makeDirectory(String pathName) throws IOException, JSONException {
        CloseableHttpResponse response = null;
        // Returns true or throws; there is no path that returns false.
        String requestURL = resturl + "/dbfs/mkdirs";
        JSONObject data = new JSONObject();
        try {
            data.put("path", pathName);
            StringEntity stringEntity = new StringEntity(data.toString());
            stringEntity.setContentType("application/json");
            HttpPost httpPost = new HttpPost(requestURL);
            httpPost.setHeader("Content-type", "application/json");
            //
            // Note: deCrypt decrypts the token
            //
            httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
            //
            // attach the data to the HTTP POST object
            //
            httpPost.setEntity(stringEntity);
            //
            // and execute the request
            //
            response = httpClient.execute(httpPost, httpClientContext);
            // Only the status is checked; the response body is not read.
            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))
                throw new IOException("Failed to create DBFS directory. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
        } finally {
            if (response != null)
                response.close();
        }
        return true;
    }

    /**
     * Opens a stream for writing to a file
     *
     * @param filename  - Complete path to the file
     * @param overwrite - True or False (overwrite if file exists)
     * @return - Handle to the stream
     */

    public int openFile(String filename, boolean overwrite) throws JSONException, IOException {
        // The returned handle is the key that writeBlockToFile and closeStream take, so it must be
        // kept until the stream is closed.
        CloseableHttpResponse response = null;
        String requestURL = resturl + "/dbfs/create";
        JSONObject data = new JSONObject();
        try {
            data.put("path", filename);
            data.put("overwrite", overwrite);
            StringEntity stringEntity = new StringEntity(data.toString());
            stringEntity.setContentType("application/json");
            HttpPost httpPost = new HttpPost(requestURL);
            httpPost.setHeader("Content-type", "application/json");
            //
            // Note: deCrypt decrypts the token
            //
            httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
            //
            // attach the data to the HTTP POST object
            //
            httpPost.setEntity(stringEntity);
            //
            // and execute the request
            //
            response = httpClient.execute(httpPost, httpClientContext);

            // The status is checked before parsing, so an error body is never read as a handle.
            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))
                throw new IOException("Failed to open file. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
            JSONObject jResponse = getHttpResponseAsJSON(response);
            // The handle comes from the integer "handle" field of the create response; getInt
            // throws JSONException if it is missing.
            return jResponse.getInt("handle");
        } finally {
            // Runs after the return value has been computed, so the handle is read before the
            // response is closed.
            if (response != null)
                response.close();
        }
    }

    /**
     * Close an open stream
     *
     * @param handle - Handle for the stream
     */

    public void closeStream(int handle) throws JSONException, IOException {
        // Ends the write sequence begun by openFile; it is sent with the same handle, as
        // {"handle": n}.
        CloseableHttpResponse response = null;
        String requestURL = resturl + "/dbfs/close";
        JSONObject data = new JSONObject();
        try {
            data.put("handle", handle);
            StringEntity stringEntity = new StringEntity(data.toString());
            stringEntity.setContentType("application/json");
            HttpPost httpPost = new HttpPost(requestURL);
            httpPost.setHeader("Content-type", "application/json");
            //
            // Note: deCrypt decrypts the token
            //
            httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
            //
            // attach the data to the HTTP POST object
            //
            httpPost.setEntity(stringEntity);
            //
            // and execute the request
            //
            response = httpClient.execute(httpPost, httpClientContext);
            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))
                throw new IOException("Failed to close file stream. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
        } finally {
            if (response != null)
                response.close();
        }
    }

    /**
     * Deletes a file
     *
     * @param filename - Complete path to the file
     * @return - True or False
     */

    public boolean deleteFile(String filename) throws IOException, JSONException {
        CloseableHttpResponse response = null;
        String requestURL = resturl + "/dbfs/delete";
        JSONObject data = new JSONObject();
        try {
            data.put("path", filename);
            // Recursive is always true, so a directory path removes the whole tree beneath it.
            data.put("recursive", true);
            StringEntity stringEntity = new StringEntity(data.toString());
            stringEntity.setContentType("application/json");
            HttpPost httpPost = new HttpPost(requestURL);
            httpPost.setHeader("Content-type", "application/json");
            //
            // Note: deCrypt decrypts the token
            //
            httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
            //
            // attach the data to the HTTP POST object
            //
            httpPost.setEntity(stringEntity);
            //
            // and execute the request
            //
            response = httpClient.execute(httpPost, httpClientContext);
            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))
                throw new IOException("Failed to delete file " + filename + ". HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
        } finally {
            if (response != null)
                response.close();
        }
        // Returns true or throws; false is never returned.
        return true;
    }

    /**
     * Returns the size of the file in bytes
     *
     * @param filename - Complete path to the file
     * @return - Size of the file in bytes
     */

    public int getFileSize(String filename) throws IOException, JSONException {
        // Gets the size from the list endpoint instead of get-status: it reads "file_size" from
        // the first entry of the "files" array, and an empty array makes getJSONObject(0) throw
        // JSONException.
        int fileSize = 0;
        CloseableHttpResponse response = null;
        String requestURL = resturl + "/dbfs/list?path=" + URLEncoder.encode(filename, StandardCharsets.UTF_8);
        try {
            HttpGet httpGet = new HttpGet(requestURL);
            // No Content-type header is set because this GET carries no body.
            httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
            response = httpClient.execute(httpGet, httpClientContext);
            if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)
                throw new IOException("Failed to get file size. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
            else {
                JSONObject responseJSON = getHttpResponseAsJSON(response);
                JSONArray files = responseJSON.getJSONArray("files");
                JSONObject file = files.getJSONObject(0);
                fileSize = file.getInt("file_size");
            }
        } finally {
            if (response != null)
                response.close();
        }
        return fileSize;
    }

    /**
     * Copies a file from a local file-system to DBFS
     *
     * @param srcFile  - Complete path to the source file on local fs
     * @param destFile - Complete path to the destination file in DBFS
     */

    public void copyFileFromLocal(String srcFile, String destFile) throws IOException {
        // Uploads in one multipart POST with the file contents, the target path and overwrite
        // "true", so an existing destination file is replaced.
        String requestURL = resturl + "/dbfs/put";
        HttpPost httpPost = new HttpPost(requestURL);
        httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
        File file = new File(srcFile);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addPart("contents", new FileBody(file));
        builder.addPart("path", new StringBody(destFile, ContentType.TEXT_PLAIN));
        builder.addPart("overwrite", new StringBody("true", ContentType.TEXT_PLAIN));
        HttpEntity multipart = builder.build();
        httpPost.setEntity(multipart);
        // try-with-resources closes the response even when the status check throws.
        try (CloseableHttpResponse response = httpClient.execute(httpPost, httpClientContext)) {
            if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)
                throw new IOException("Failed to copy file to DBFS. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * Copies a file from DBFS to a local file-system
     *
     * @param srcFile  - Complete path to the source file on DBFS
     * @param destFile - Complete path to the destination file on local fs
     */

    public void copyFileToLocal(String srcFile, String destFile) throws IOException, JSONException {
        // Takes two requests: getFileSize first, then one read from offset 0 for the full length,
        // so the whole file is fetched in a single response.
        CloseableHttpResponse response = null;
        int offset = 0;
        String requestURL = resturl + "/dbfs/read?";
        byte[] content;
        try {
            requestURL += "path=" + URLEncoder.encode(srcFile, StandardCharsets.UTF_8);
            requestURL += "&offset=" + offset;
            // getFileSize runs its own request and closes it while the URL is still being built;
            // for a 5-byte "/x" the URL ends "read?path=%2Fx&offset=0&length=5".
            requestURL += "&length=" + getFileSize(srcFile);
            HttpGet httpGet = new HttpGet(requestURL);
            httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
            response = httpClient.execute(httpGet, httpClientContext);
            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))
                throw new IOException("Failed to copy file to local filesystem. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
            JSONObject responseJSON = getHttpResponseAsJSON(response);
            // The read response carries the contents Base64-encoded in "data"; decoding restores
            // the raw bytes.
            String data = responseJSON.getString("data");
            byte[] bytes = data.getBytes();
            byte[] decodedBytes = Base64.decodeBase64(bytes);
            content = decodedBytes;
        } finally {
            if (response != null)
                response.close();
        }
        // The decoded bytes are written as they are, so binary files come back byte for byte.
        BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(destFile));
        writer.write(content);
        writer.close();
    }

    /**
     * Reads the contents of a DBFS file
     *
     * @param srcFile - Complete path to the file
     * @return - Contents of the file
     */

    public String readFile(String srcFile) throws IOException, JSONException {
        // Follows the same size-then-read sequence as copyFileToLocal but returns the decoded
        // bytes as a String built with the platform default charset.
        CloseableHttpResponse response = null;
        int offset = 0;
        String requestURL = resturl + "/dbfs/read?";
        String content;
        try {
            requestURL += "path=" + URLEncoder.encode(srcFile, StandardCharsets.UTF_8);
            requestURL += "&offset=" + offset;
            requestURL += "&length=" + getFileSize(srcFile);
            HttpGet httpGet = new HttpGet(requestURL);
            httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
            response = httpClient.execute(httpGet, httpClientContext);

            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))
                throw new IOException("Failed to read file " + srcFile + ". HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
            JSONObject responseJSON = getHttpResponseAsJSON(response);
            String data = responseJSON.getString("data");
            byte[] bytes = data.getBytes();
            byte[] decodedBytes = Base64.decodeBase64(bytes);
            // The bytes are turned into text with the default charset, so text written in another
            // encoding may not round-trip.
            content = new String(decodedBytes);
        } finally {
            if (response != null)
                response.close();
        }
        return content;
    }

    /**
     * Writes block to a file. Appends to file if it exists.
     *
     * @param handle  - Stream handle
     * @param content - Byte array containing content
     */

    public void writeBlockToFile(int handle, byte[] content) throws JSONException, IOException {
        // Each call sends one add-block request, and blocks on the same handle are appended in
        // call order. The bytes are Base64-encoded for the JSON body, e.g. "hi" is sent as "aGk=".
        CloseableHttpResponse response = null;
        String requestURL = resturl + "/dbfs/add-block";
        JSONObject data = new JSONObject();
        try {
            byte[] encodedContent = Base64.encodeBase64(content);
            data.put("handle", handle);
            data.put("data", new String(encodedContent));
            StringEntity stringEntity = new StringEntity(data.toString());
            stringEntity.setContentType("application/json");
            HttpPost httpPost = new HttpPost(requestURL);
            httpPost.setHeader("Content-type", "application/json");
            //
            // Note: deCrypt decrypts the token
            //
            httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
            //
            // attach the data to the HTTP POST object
            //
            httpPost.setEntity(stringEntity);
            //
            // and execute the request
            //
            response = httpClient.execute(httpPost, httpClientContext);
            // Unlike the other methods, failures here read the server's body, log it as an error,
            // and put the same text in the exception.
            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300)) {
                String httpErrorMsg = getHttpResponseAsString(response);
                logger.error(httpErrorMsg);
                throw new IOException(httpErrorMsg);
            }

        } finally {
            if (response != null)
                response.close();
        }
    }

    /**
     * Writes string (contents) to a file. Appends to file if it exists.
     *
     * @param handle  - Stream handle
     * @param content - String containing content
     */

    public void writeToFile(int handle, String content) throws JSONException, IOException {
        // Converts with the platform default charset before delegating, so the encoding written
        // depends on the JVM's settings.
        writeBlockToFile(handle, content.getBytes());
    }

    /**
     * Retrieve cluster information from the DataBricks workspace via REST API
     *
     * @return - Information of the configured cluster as JSONObject
     */

    private JSONObject getClusterInfo() throws JSONException, IOException {
        // Lists every cluster in the workspace and scans for the configured clusterID, comparing
        // case-insensitively; an IOException is thrown if none matches.
        CloseableHttpResponse response = null;
        String requestURL = resturl + "/clusters/list";
        JSONObject clusterInfo = new JSONObject();
        boolean found = false;
        try {
            HttpGet httpGet = new HttpGet(requestURL);
            httpGet.setHeader("Content-type", "application/json");
            //
            // Note: deCrypt decrypts the token
            //
            httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
            response = httpClient.execute(httpGet, httpClientContext);
            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))
                throw new IOException("Failed to get cluster list. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());

            else {
                JSONObject jResponse = getHttpResponseAsJSON(response);
                JSONArray clusters = jResponse.getJSONArray("clusters");
                for (int i = 0; i < clusters.length(); i++) {
                    // clusterInfo is replaced on each pass, so after the break it holds the match;
                    // without a match the found check throws rather than returning the last
                    // cluster.
                    clusterInfo = clusters.getJSONObject(i);
                    if (clusterInfo.getString("cluster_id").equalsIgnoreCase(clusterID)) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    throw new IOException("Could not find cluster ID in list of clusters: " + clusterID);
                return clusterInfo;
            }
        } finally {
            if (response != null)
                response.close();
        }
    }

    /**
     * Sets a spark_conf property of the cluster
     *
     * @param name  - Name of the property
     * @param value - Value of the property
     */

    public void setConfigProperty(String name, String value) throws JSONException, IOException {
        // Reads the current cluster definition, copies a fixed set of fields plus spark_conf with
        // one key added or replaced, and posts the result to clusters/edit. Fields outside that
        // set are not sent in the edit request.
        CloseableHttpResponse response = null;
        JSONObject data = new JSONObject();
        JSONObject prop = new JSONObject();
        try {
            JSONObject clusterInfo = getClusterInfo();
            data.put("cluster_id", clusterID);
            // Each copied key must exist in the cluster info, because JSONObject.get throws
            // JSONException for a missing key.
            data.put("cluster_name", clusterInfo.get("cluster_name"));
            data.put("spark_version", clusterInfo.get("spark_version"));
            data.put("num_workers", clusterInfo.get("num_workers"));
            data.put("node_type_id", clusterInfo.get("node_type_id"));
            data.put("driver_node_type_id", clusterInfo.get("driver_node_type_id"));
            // Existing spark_conf entries are kept and only the named key changes, e.g. {"a":"1"}
            // with ("b","2") is sent as {"a":"1","b":"2"}.
            prop = clusterInfo.getJSONObject("spark_conf");
            prop.put(name, value);
            data.put("spark_conf", prop);
            if (traceLevel >= 10)
                logger.info("REQUEST: " + data.toString(2));
            StringEntity stringEntity = new StringEntity(data.toString());
            stringEntity.setContentType("application/json");
            HttpPost httpPost = new HttpPost(resturl + "/clusters/edit");
            httpPost.setHeader("Content-type", "application/json");
            //
            // Note: deCrypt decrypts the token
            //        
            httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
            //
            // attach the data to the HTTP POST object
            //
            httpPost.setEntity(stringEntity);
            //
            // and execute the request
            //
            response = httpClient.execute(httpPost, httpClientContext);
            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))
                throw new IOException("Failed to set configuration property. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
            // The edit response is parsed only so it can be logged at a high trace level; it does
            // not affect the outcome.
            JSONObject jRunObject = getHttpResponseAsJSON(response);
            if (traceLevel >= 10)
                logger.info(jRunObject.toString(2));
        } finally {
            if (response != null)
                response.close();
        }
    }

    /**
     * Gets a spark_conf property of the cluster
     *
     * @param name - Name of the property
     * @return - Value of the property
     */

    public String getConfigProperty(String name) throws IOException, JSONException {
        // Reads spark_conf from clusters/get; getString throws JSONException if the property is
        // not set, so a successful call never returns null.
        String value = null;
        CloseableHttpResponse response = null;
        String requestURL = resturl + "/clusters/get?cluster_id=" + clusterID;
        try {
            HttpGet httpGet = new HttpGet(requestURL);
            httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
            response = httpClient.execute(httpGet, httpClientContext);
            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))
                throw new IOException("Failed to get configuration property. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
            JSONObject responseJSON = getHttpResponseAsJSON(response);
            JSONObject sparkConf = responseJSON.getJSONObject("spark_conf");
            value = sparkConf.getString(name);

        } finally {
            if (response != null)
                response.close();
        }
        return value;
    }

    /**
     * Gets the Spark version of the cluster
     *
     * @return - Version of Spark
     */

    public String getSparkVersion() throws IOException, JSONException {
        // Uses the same clusters/get request as getConfigProperty but reads the top-level
        // "spark_version" string.
        String version = null;
        CloseableHttpResponse response = null;
        String requestURL = resturl + "/clusters/get?cluster_id=" + clusterID;
        try {
            HttpGet httpGet = new HttpGet(requestURL);
            httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
            response = httpClient.execute(httpGet, httpClientContext);
            if ((response.getStatusLine().getStatusCode() < 200) || (response.getStatusLine().getStatusCode() >= 300))
                throw new IOException("Failed to get Spark version. HTTP error code : " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
            JSONObject responseJSON = getHttpResponseAsJSON(response);
            version = responseJSON.getString("spark_version");
        } finally {
            if (response != null)
                response.close();
        }
        return version;
    }

}

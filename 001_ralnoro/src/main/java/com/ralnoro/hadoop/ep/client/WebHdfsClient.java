/*
 * Works on an HDFS file system over its HTTP REST interface, picking each operation with an "op"
 * query parameter and signing requests with Basic authentication from a username and a decrypted
 * password. Callers build it with create() and the chained setters, and must set the URL, username
 * and password before any request. Every request shares one HTTP client and context. A status
 * outside 200 to 299 becomes an IOException, and each response is closed in a finally block. open
 * reads a whole file into memory in chunks of at most MAX_BUFFER_SIZE bytes through getFileSize
 * and readBlobFromHdfs. writeToFile sends the first chunk with writeBlobToHdfs and each later
 * chunk with appendBlobToFile.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class WebHdfsClient 
{
	private static Logger logger = Logger.getLogger(WebHdfsClient.class);
	/**
	 * Sets the chunk size that open and writeToFile use, and is also sent to the server as the
	 * buffer size query parameter.
	 */
	private static final int MAX_BUFFER_SIZE = 8192;
	/**
	 * The path is appended straight after this value with no separator, so a base ending in
	 * "/webhdfs/v1" and the path "/tmp/a" give ".../webhdfs/v1/tmp/a?op=...".
	 */
	private String  resturl;
	private  String username;
	/**
	 * The password is kept as a CipherInfo, and every request decrypts it again when it builds its
	 * Authorization header.
	 */
	private CipherInfo passwordCipher;

	/**
	 * A single client and context are reused by all requests, so any state the context records,
	 * such as cookies, carries from one call to the next.
	 */
	private CloseableHttpClient httpClient = HttpClients.createDefault();
	private HttpContext httpClientContext = HttpClientContext.create();
  
	/**
	 * The returned client has a null URL, username and password until the setters fill them.
	 */
	public static WebHdfsClient create(){
		return new WebHdfsClient ();
	}
	
	/**
	 * Each setter returns this so calls can chain, for example
	 * create().setRestUrl(u).setUsername(n).setPassword(c).
	 */
	public WebHdfsClient setRestUrl(String url) {
		this.resturl = url;
		return this;
	}

	public WebHdfsClient setUsername(String username) {
		this.username = username;
		return this;
	}

	public WebHdfsClient setPassword(CipherInfo cipher) {
		this.passwordCipher = cipher;
		return this;
	}
	
		
	/**
	 * Joins the body line by line without the line breaks, which JSON does not need, and then
	 * parses the result as one object. The reader uses the platform default charset. The callers'
	 * finally blocks close the response that owns the stream.
	 */
	private JSONObject getHttpResponseAsJSON(CloseableHttpResponse response) throws IOException, JSONException {
        String responseBody = null;
		StringBuffer buffer = new StringBuffer();
		Reader reader = new InputStreamReader(response.getEntity().getContent());
		BufferedReader in = new BufferedReader(reader);
		 
		while((responseBody = in.readLine()) != null) {
				buffer.append(responseBody);
		}
	    JSONObject  jObject = new    JSONObject(buffer.toString());
        return jObject;
		
	}
	
	/**
	 * Uses GETFILESTATUS only for its status code and never reads the body: 404 gives false, any
	 * other code outside 200 to 299 throws, and a 2xx code gives true.
	 */
	public boolean isExist(String path) throws ClientProtocolException, IOException {

		String requestUrl = resturl + path + "?op=GETFILESTATUS";
				
		CloseableHttpResponse response = null;
		boolean  isExist = false;
        try {

        	HttpGet httpGet = new HttpGet(requestUrl);
	        httpGet.setHeader("Content-type", "application/json");
	        // Encodes "username:password" in Base64 after getBytes with the default charset, so
	        // username "u" and password "p" give the header "Basic dTpw".
	        httpGet.setHeader("Authorization", "Basic " + new String(
				      Base64.encodeBase64(
					 		  (new String(username + ":" + passwordCipher.deCrypt())).getBytes())));		        
	        response = httpClient.execute(httpGet, httpClientContext);
	 
	 		  	        
	        // The 404 check has to come before the range check, because otherwise a missing path
	        // would throw instead of returning false.
	        if (response.getStatusLine().getStatusCode() == 404) {
	        	isExist = false;	        	
	        } else 	if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
	        	 
	        	throw new IOException("Failed to locate HDFS file or directory. HTTP error code : "
					 + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
	          } else {
	        	isExist = true;
	        }	        
        }
        finally {
      	   	if (response != null)
      	  		response.close();
        }
        return isExist;
	}
	
	
	/**
	 * Makes the same GETFILESTATUS request but parses the FileStatus object, so any code outside
	 * 200 to 299, a missing path included, throws instead of returning false.
	 */
	public boolean isDirectory(String path) throws ClientProtocolException, IOException, JSONException {

		String requestUrl = resturl + path + "?op=GETFILESTATUS";
		CloseableHttpResponse response = null;
		boolean  isDirectory = false;
	
        try {

        	HttpGet httpGet = new HttpGet(requestUrl);
	        httpGet.setHeader("Content-type", "application/json");
	        
	        httpGet.setHeader("Authorization", "Basic " + new String(
				      Base64.encodeBase64(
					 (new String(username + ":" + passwordCipher.deCrypt())).getBytes())));
	        
	        response = httpClient.execute(httpGet, httpClientContext);

	        // TODO: 404 check
	        
	        if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
	        	 
	        	throw new IOException("Failed to locate DBFS file or directory. HTTP error code : "
					 + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
	        }
	        
	        JSONObject  jResponse = getHttpResponseAsJSON(response);
	        JSONObject fStatus  = jResponse.getJSONObject("FileStatus");
	        String type = fStatus.getString("type");
	        
	        // Only the exact string "DIRECTORY" gives true, and any other type, such as "FILE",
	        // leaves the result false.
	        if (type.equals("DIRECTORY"))
	        	isDirectory = true;
	        
        }
        finally {
      	   	if (response != null)
      	  		response.close();
        }
        
        return isDirectory;
	}

	
	/**
	 * The response body is not read, so the result is true whenever the status is in the 2xx
	 * range, and every other case throws.
	 */
	public boolean makeDirectory(String path) throws ClientProtocolException, IOException {

		String requestUrl = resturl + path + "?op=MKDIRS";
		CloseableHttpResponse response = null;
		boolean  isOk = true;
		
        try {
        	
        	HttpPut httpPut = new HttpPut(requestUrl);
        	httpPut.setHeader("Content-type", "application/json");
	        
	        httpPut.setHeader("Authorization", "Basic " + new String(
				      Base64.encodeBase64(
					 (new String(username + ":" + passwordCipher.deCrypt())).getBytes())));
	        
	        response = httpClient.execute(httpPut, httpClientContext);
	 
	        
	        if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
	        	 
	        	throw new IOException("Failed to make directory on HDFS. HTTP error code : "
					 + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
	        }
   
        }
        finally {
      	   	if (response != null)
      	  		response.close();
        }
        
        return isOk;
	}

	
	/**
	 * Sends DELETE with no other query parameters, and like makeDirectory it returns true whenever
	 * no exception is thrown.
	 */
	public boolean deleteFile(String path) throws ClientProtocolException, IOException {
		
		String requestUrl = resturl + path + "?op=DELETE";
		CloseableHttpResponse response = null;
		boolean  isOk = true;
		
        try {
        	
        	HttpDelete httpDelete = new HttpDelete(requestUrl);
        	httpDelete.setHeader("Content-type", "application/json");
	        
	        httpDelete.setHeader("Authorization", "Basic " + new String(
				      Base64.encodeBase64(
					 (new String(username + ":" + passwordCipher.deCrypt())).getBytes())));
	        
	        response = httpClient.execute(httpDelete, httpClientContext);
	 	        
	        if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
	        	 
	        	throw new IOException("Failed to delete HDFS file. HTTP error code : "
					 + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
	        }
   
        }
        finally {
      	   	if (response != null)
      	  		response.close();
        }
		
		return isOk;
	}
	
	/**
	 * Reads FileStatus.length with getInt, so the size comes back as an int, and open uses it as
	 * the total number of bytes to fetch.
	 */
	public int getFileSize(String path) throws ClientProtocolException, IOException, JSONException {
		
		String requestUrl = resturl + path + "?op=GETFILESTATUS";
		CloseableHttpResponse response = null;
		int  fileSize = 0;
		
        try {

        	HttpGet httpGet = new HttpGet(requestUrl);
	        httpGet.setHeader("Content-type", "application/json");
	        
	        httpGet.setHeader("Authorization", "Basic " + new String(
				      Base64.encodeBase64(
					 (new String(username + ":" + passwordCipher.deCrypt())).getBytes())));
	        
	        response = httpClient.execute(httpGet, httpClientContext);

	        
	        if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
	        	 
	        	throw new IOException("Failed to locate HDFS file or directory. HTTP error code : "
					 + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
	        }
	        
	        JSONObject  jResponse = getHttpResponseAsJSON(response);
	        JSONObject fStatus  = jResponse.getJSONObject("FileStatus");
	        fileSize = fStatus.getInt("length");
	        
        }
        finally {
      	   	if (response != null)
      	  		response.close();
        }
        
        return fileSize;
	}
		
	
    // Reads length bytes of the file starting at offset
	public byte[] readBlobFromHdfs(String path, int offset, int length) throws ClientProtocolException, IOException, JSONException {
				
		// Asks the server for length bytes of the file starting at offset, for example
		// offset=8192&length=8192 to get the second chunk.
		String requestUrl = resturl + path + "?op=OPEN" + "&offset=" + offset + "&length=" +  length + "&bufferSize=" + MAX_BUFFER_SIZE;
		CloseableHttpResponse response = null;
		byte[]  content = null;
	
	    try {

	    	HttpGet httpGet = new HttpGet(requestUrl);
	        httpGet.setHeader("Content-type", "application/json");
	        
	        httpGet.setHeader("Authorization", "Basic " + new String(
				      Base64.encodeBase64(
					 (new String(username + ":" + passwordCipher.deCrypt())).getBytes())));
	        
	        response = httpClient.execute(httpGet, httpClientContext);

	        if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
	        	 
	        	throw new IOException("Failed to open file on HDFS. HTTP error code : "
					 + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
	        }

	        HttpEntity entity = response.getEntity();
	        // The whole entity is read into the array before the finally block closes the
	        // response, because the body can no longer be read once the response is closed.
	        content = EntityUtils.toByteArray(entity);	        	        
	        
	    }
	    finally {
	      	   	if (response != null)
	      	  		response.close();
	    }
	      
	     return content;
	}
			
	
	public void writeBlobToHdfs(String path, byte[] blob) throws ClientProtocolException, IOException, JSONException {
	
		// With overwrite=true, an existing file at the path is replaced instead of causing an
		// error.
		String requestUrl = resturl + path + "?op=CREATE&overwrite=true&buffersize=" + MAX_BUFFER_SIZE;		
		String redirectUrl = null;
		CloseableHttpResponse response = null;

	     try {
	        HttpPut httpPut = new HttpPut(requestUrl);
	        httpPut.setHeader("Content-type", "application/json");
	        
	        httpPut.setHeader("Authorization", "Basic " + new String(
				      Base64.encodeBase64(
					 (new String(username + ":" + passwordCipher.deCrypt())).getBytes())));
	        
	        response = httpClient.execute(httpPut, httpClientContext);
	 
	        
	        // CREATE runs in two steps: this first request must answer with exactly 307 and a
	        // Location header, and any other code, 2xx included, throws.
	        if (response.getStatusLine().getStatusCode() != 307) {
	        	 
	        	throw new IOException("Failed to create file on HDFS. HTTP error code : "
						 + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
		    }
	        
	        redirectUrl = response.getLastHeader("Location").getValue();
	        
	        
	        System.out.println(redirectUrl);
	        
	        // Closes the first response before the second request and sets the variable to null,
	        // so the finally block closes only the second response and never the first one twice.
	        if (response != null)        	
	      	  		response.close();

	        response = null;
	        // The second PUT carries only the blob, without the Content-type or Authorization
	        // headers that the first request set.
	        HttpPut httpPutRedirect = new HttpPut(redirectUrl);
	        httpPutRedirect.setEntity(new ByteArrayEntity(blob));
	        response = httpClient.execute(httpPutRedirect, httpClientContext);
	        
	        if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
	        	 
	        	throw new IOException("Failed to create file on HDFS. HTTP error code : "
					 + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
	        }
	        
	        
	     }
	     finally {
	      	   	if (response != null)
	      	  		response.close();
	     }
	     
	}
	

	/**
	 * Same two-step redirect as writeBlobToHdfs, but both steps go by POST, and APPEND needs the
	 * file to already exist.
	 */
	public void appendBlobToFile(String path, byte[] blob) throws ClientProtocolException, IOException, JSONException {
		
		// APPEND adds bytes at the end of the file, so writeToFile calls this method only after
		// writeBlobToHdfs has created the file.
		String requestUrl = resturl + path + "?op=APPEND" + "&buffersize=" + MAX_BUFFER_SIZE;
				
		String redirectUrl = null;
		CloseableHttpResponse response = null;
		try {
	        HttpPost httpPut = new HttpPost(requestUrl);
	        httpPut.setHeader("Content-type", "application/json");
	        
	        httpPut.setHeader("Authorization", "Basic " + new String(
				      Base64.encodeBase64(
					 (new String(username + ":" + passwordCipher.deCrypt())).getBytes())));
	        
	        response = httpClient.execute(httpPut, httpClientContext);
	 	        
	        if (response.getStatusLine().getStatusCode() != 307) {
	        	 
	        	throw new IOException("Failed to create file on HDFS. HTTP error code : "
						 + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
		    }
	   	        	        	        
	        redirectUrl = response.getLastHeader("Location").getValue();
	        
	        
	        System.out.println(redirectUrl);
	        
	        if (response != null)        	
	      	  		response.close();

	        response = null;
	        // The data goes in the body of a second POST to the Location that the first response
	        // returned.
	        HttpPost httpPutRedirect = new HttpPost(redirectUrl);
	        httpPutRedirect.setEntity(new ByteArrayEntity(blob));
	        response = httpClient.execute(httpPutRedirect, httpClientContext);

	        if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
	        	 
	        	throw new IOException("Failed to create file on HDFS. HTTP error code : "
					 + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
	        }	
	     }
	     finally {
	      	   	if (response != null)
	      	  		response.close();
	     }		
	}

	
	 /**
	  * Reads the whole file into memory and returns it as a ByteArrayInputStream. For a file of
	  * 20000 bytes, the reads are 8192 at offset 0, 8192 at offset 8192 and 3616 at offset 16384.
	  * An empty file still makes one read of length 0, and the loop is skipped.
	  */
	 public InputStream open(String filepath)  throws     ClientProtocolException, IOException, JSONException  {
			 int offset = 0;
			 int length = 0;
			 int remaining = 0;

			 ByteArrayOutputStream  output = new ByteArrayOutputStream();
			 			 			 
			 remaining = getFileSize(filepath);
			 		 
			 if (remaining < MAX_BUFFER_SIZE)
				 length = remaining;
			 else 
				 length = MAX_BUFFER_SIZE;
			     
			 byte[] chunk = readBlobFromHdfs(filepath, offset, length);
			 output.write(chunk);
			
			 // The remaining count and the offset move by the requested length, not by
			 // chunk.length.
			 remaining = remaining - length;
			 offset = offset + length;
			 
			 while (remaining > 0) 	{
				 if (remaining < MAX_BUFFER_SIZE)
					 length = remaining;
				 else 
					 length = MAX_BUFFER_SIZE;
				      
				 chunk = readBlobFromHdfs(filepath, offset, length);
				 output.write(chunk);
							
				 remaining = remaining - length;
				 offset = offset + length;
			 }
						
			byte  [] bytes = output.toByteArray();
		    InputStream in = new ByteArrayInputStream(bytes);
		  
		    return 	in;	
	}

	 
	 /**
	  * Takes the total size from a single in.available() call, so the amount written is bounded by
	  * that figure. The first chunk always goes through CREATE, so an available() of 0 writes an
	  * empty file. Each later chunk goes through APPEND.
	  */
	 public void writeToFile(InputStream in, String filepath) throws IOException, JSONException  {
		 
		 int remaining = in.available();
		 int offset    = 0;
		 int length    = 0;
		 byte[] blob   = null;
		 
		 byte[] buffer = new byte[MAX_BUFFER_SIZE];
		 
		 if (remaining > MAX_BUFFER_SIZE) 
			 length = in.read(buffer, offset, MAX_BUFFER_SIZE);
		 else 
			 length = in.read(buffer, offset, remaining); 
		 
		 // Trims the copy to the bytes actually read, so a read of 5000 bytes into the 8192-byte
		 // buffer sends a 5000-byte blob.
		 blob = Arrays.copyOfRange(buffer, offset, length); 
		 
		 writeBlobToHdfs(filepath, blob);
			
		 // When a read returns fewer bytes than asked for, remaining drops only by what was read,
		 // so the loop asks for the rest.
		 remaining = remaining - length;
		 offset = offset + length;
		 
		 while (remaining > 0) 	{
			 // each chunk is read to the start of the buffer; offset only counts bytes written
			 if (remaining > MAX_BUFFER_SIZE)
				 length = in.read(buffer, 0, MAX_BUFFER_SIZE);
			 else 
				 length = in.read(buffer, 0, remaining);
			 
			 // A read of -1 means the stream has ended, so the loop stops even if remaining, taken
			 // from available(), is still above zero.
			 if (length < 0)
				 break;
			 
			 blob = Arrays.copyOfRange(buffer, 0, length);
			 appendBlobToFile(filepath, blob);
		     
			 remaining = remaining - length;
			 offset = offset + length;
		 }

	 }
}

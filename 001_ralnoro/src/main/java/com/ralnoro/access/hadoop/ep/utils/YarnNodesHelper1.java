/*
 * Asks the YARN ResourceManager REST API for its node list and returns the host names of nodes
 * that are not being decommissioned. The address comes from the argument or, failing that, from
 * the yarn.resourcemanager.webapp.address configuration key. HTTP and JSON failures are both
 * reported as IOException.
 */
package com.ralnoro.access.hadoop.ep.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.hadoop.conf.Configuration;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class YarnNodesHelper1 {

    /**
     * The returned list keeps the order of the response's node array. A node in any state other
     * than DECOMMISSIONING or DECOMMISSIONED is included.
     */
    public static List<String> getRunningNodes(Configuration jobConf, String yarnResourceManager) throws IOException {
        List<String> nodeList = new LinkedList<String>();
        
        // The configuration is consulted only when the argument is null or empty. If the key is
        // also missing, an IOException is thrown before any request is made.
        if( (yarnResourceManager==null) || (yarnResourceManager.length()==0) ) {
            yarnResourceManager = jobConf.get("yarn.resourcemanager.webapp.address");
        }
        if(yarnResourceManager==null) {
            throw new IOException("YARN Resource Manager web application address not found. Make sure the yarn-site.xml exists and is in the class path. Also, make sure property yarn.resourcemanager.webapp.address is defined in the yarn-site.xml.");
        }

        String url = "http://" + yarnResourceManager + "/ws/v1/cluster/nodes";
        
        HttpClient client = new HttpClient();
        HttpMethod method = new GetMethod(url);
        int statusCode = client.executeMethod(method);
        // Any status other than 200 aborts with the URL and code in the message.
        if(statusCode != HttpStatus.SC_OK) {
            throw new IOException("ERROR : Unable to retrieve list of YARN nodes with a running Node Manager. URI: " + url + "  HTTP Code: " + (method.getStatusLine()).getStatusCode());
        }
        
        try {
            StringBuffer buffer = new StringBuffer();
            String responseBody = null;
            // Read response body
            InputStream response = method.getResponseBodyAsStream();
            Reader reader = new InputStreamReader(response);
            BufferedReader bufferedReader = new BufferedReader(reader);      
            // Lines are joined without separators, which does not change how the JSON parses.
            while((responseBody = bufferedReader.readLine()) != null){     
                buffer.append(responseBody);     
            }

            // Parse the JSON node list returned by the Resource Manager
            JSONObject jObject = new JSONObject(buffer.toString());

            // Expects the shape {"nodes":{"node":[...]}}. A missing key, or a missing nodeHostName
            // or state field, raises a JSONException that is rethrown as an IOException.
            JSONObject allNodes = jObject.getJSONObject("nodes");
            JSONArray nodesArray = allNodes.getJSONArray("node");
            for (int i=0 ; i < nodesArray.length() ; i++) {
                String hostName = (String)(nodesArray.getJSONObject(i).get("nodeHostName"));
                String state = (String)(nodesArray.getJSONObject(i).get("state"));
                if(!state.equalsIgnoreCase("DECOMMISSIONING") && !state.equalsIgnoreCase("DECOMMISSIONED")) {
                    nodeList.add(hostName);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return nodeList;
    }

}

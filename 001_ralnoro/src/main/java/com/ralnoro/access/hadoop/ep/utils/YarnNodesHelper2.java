/*
 * Asks the YARN ResourceManager's REST nodes endpoint for the cluster's nodes and returns the host
 * names of those still in service. The single static method resolves the address and performs one
 * HTTP GET. It rejects any non-200 reply, then parses the JSON body and filters the nodes by
 * state. Bad HTTP status and JSON parse failures are both reported as IOException.
 */
package com.ralnoro.access.hadoop.ep.utils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Queries the YARN ResourceManager REST API for cluster nodes, like YarnNodesHelper1, through
 * Apache HttpComponents; AdminUtil uses it where commons-httpclient 3 is not on the class path.
 */
public class YarnNodesHelper2 {

    /**
     * Returns the host names of every node not decommissioning or decommissioned. An explicit
     * address overrides yarn.resourcemanager.webapp.address, and plain http is always used.
     */
    public static List<String> getRunningNodes(Configuration jobConf, String yarnResourceManager) throws IOException {
        List<String> nodeList = new LinkedList<String>();

        // Null and empty both fall back to the configured web application address.
        if( (yarnResourceManager==null) || (yarnResourceManager.length()==0) ) {
            yarnResourceManager = jobConf.get("yarn.resourcemanager.webapp.address");
        }
        // Only a missing property is caught here; the value is used as host:port.
        if(yarnResourceManager==null) {
            throw new IOException("YARN Resource Manager web application address not found. Make sure the yarn-site.xml exists and is in the class path. Also, make sure property yarn.resourcemanager.webapp.address is defined in the yarn-site.xml.");
        }

        String url = "http://" + yarnResourceManager + "/ws/v1/cluster/nodes";

        String body;
        // Both the response and the client close when this block ends, so the body must be read
        // inside it.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode != HttpStatus.SC_OK) {
                throw new IOException("ERROR : Unable to retrieve list of YARN nodes with a running Node Manager. URI: " + url + "  HTTP Code: " + statusCode);
            }
            body = EntityUtils.toString(response.getEntity());
        }

        try {
            // Expects {"nodes":{"node":[...]}}
            JSONArray nodesArray = new JSONObject(body).getJSONObject("nodes").getJSONArray("node");
            // Each node object needs nodeHostName and state; otherwise jettison's get throws
            // JSONException, which is reported as IOException.
            for (int i=0 ; i < nodesArray.length() ; i++) {
                String hostName = (String)(nodesArray.getJSONObject(i).get("nodeHostName"));
                String state = (String)(nodesArray.getJSONObject(i).get("state"));
                // Compared case-insensitively; any other state, such as RUNNING, UNHEALTHY or
                // LOST, keeps the node in the list.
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

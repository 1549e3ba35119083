/*
 * Collects cluster settings through plain setters and turns them into one JSON object with
 * snake_case keys in buildClusterInfoObject. Several settings are held as JSON text and parsed
 * only when the object is built, so a malformed value surfaces then as a JSONException, not when
 * it is set. Unset strings and non-positive counts are left out of the result.
 */
package com.ralnoro.spark.ep;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DatabricksCluster {

	private String clusterName; // Cluster name requested by the user
	private String sparkVersion; // The runtime version of the cluster
	private String nodeTypeID; // Node type used for the Spark nodes
	private String dockerImageUrl; // Docker image URL
	private String dockerUser; // Docker user name
	private String dockerPass; // Docker password
	/**
	 * Must hold the text of a JSON object, such as {"spark.executor.memory":"4g"}, because it is
	 * parsed with new JSONObject when the cluster info is built.
	 */
	private String sparkConf; // Spark configuration properties
	/**
	 * Also JSON object text; it is embedded as a nested object under the autoscale key.
	 */
	private String autoscale; // Parameters for automatically scaling the cluster
	/**
	 * Held as JSON array text, not object text, because it is parsed with new JSONArray.
	 */
	private String initScripts; // The configuration for storing init scripts
	private String sparkEnvVars; // User-specified environment variable
									// key-value pairs
	private int autoTerminationMinutes; // Inactivity time in minutes after which
										// the cluster is terminated; only sent
										// when greater than 0
	private int numWorkers; // Number of worker nodes; only sent when greater
							// than 0

	public DatabricksCluster() {

	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getSparkVersion() {
		return sparkVersion;
	}

	public void setSparkVersion(String sparkVersion) {
		this.sparkVersion = sparkVersion;
	}

	public String getNodeTypeID() {
		return nodeTypeID;
	}

	public void setNodeTypeID(String nodeTypeID) {
		this.nodeTypeID = nodeTypeID;
	}

	public String getDockerImageUrl() {
		return dockerImageUrl;
	}

	public void setDockerImageUrl(String dockerImageUrl) {
		this.dockerImageUrl = dockerImageUrl;
	}

	public String getDockerUser() {
		return dockerUser;
	}

	public void setDockerUser(String dockerUser) {
		this.dockerUser = dockerUser;
	}

	public String getDockerPass() {
		return dockerPass;
	}

	public void setDockerPass(String dockerPass) {
		this.dockerPass = dockerPass;
	}

	public String getSparkConf() {
		return sparkConf;
	}

	public void setSparkConf(String sparkConf) {
		this.sparkConf = sparkConf;
	}

	public String getAutoscale() {
		return autoscale;
	}

	public void setAutoscale(String autoscale) {
		this.autoscale = autoscale;
	}

	public String getInitScripts() {
		return initScripts;
	}

	public void setInitScripts(String initScripts) {
		this.initScripts = initScripts;
	}

	public String getSparkEnvVars() {
		return sparkEnvVars;
	}

	public void setSparkEnvVars(String sparkEnvVars) {
		this.sparkEnvVars = sparkEnvVars;
	}

	public int getAutoTerminationMinutes() {
		return autoTerminationMinutes;
	}

	public void setAutoTerminationMinutes(int autoTerminationMinutes) {
		this.autoTerminationMinutes = autoTerminationMinutes;
	}

	public int getNumWorkers() {
		return numWorkers;
	}

	public void setNumWorkers(int numWorkers) {
		this.numWorkers = numWorkers;
	}

	/**
	 * Builds the request body one field at a time, adding a field only when it is set, so with
	 * nothing set the result is an empty object {}. Text-valued settings are parsed into nested
	 * JSON, and any parse error is thrown to the caller.
	 */
	public JSONObject buildClusterInfoObject() throws JSONException {

		JSONObject clusterInfo = new JSONObject();

		if (clusterName != null) {
			clusterInfo.put("cluster_name", clusterName);
		}

		if (sparkVersion != null) {
			clusterInfo.put("spark_version", sparkVersion);
		}

		if (nodeTypeID != null) {
			clusterInfo.put("node_type_id", nodeTypeID);
		}

		// The image URL alone decides whether a docker_image entry is written. The user name and
		// password are placed under basic_auth inside it, so they are never sent without the URL.
		if (dockerImageUrl != null) {
			JSONObject dockerImage = new JSONObject();

			JSONObject basicAuth = new JSONObject();
			basicAuth.put("username", dockerUser); // Docker
													// user
													// name
			basicAuth.put("password", dockerPass); // Docker
													// password

			dockerImage.put("url", dockerImageUrl);
			dockerImage.put("basic_auth", basicAuth);
			clusterInfo.put("docker_image", dockerImage);
		}

		if (sparkConf != null) {
			clusterInfo.put("spark_conf", new JSONObject(sparkConf));
		}

		if (autoscale != null) {
			clusterInfo.put("autoscale", new JSONObject(autoscale));
		}

		if (initScripts != null) {
			clusterInfo.put("init_scripts", new JSONArray(initScripts));
		}

		if (sparkEnvVars != null) {
			clusterInfo.put("spark_env_vars", new JSONObject(sparkEnvVars));
		}

		// A value of 0 or less, including the default 0, leaves the key out; 30 gives
		// "autotermination_minutes": 30.
		if (autoTerminationMinutes > 0) {
			clusterInfo.put("autotermination_minutes", autoTerminationMinutes);
		}
		
		if (numWorkers > 0) {
			clusterInfo.put("num_workers", numWorkers);
		}
		
		return clusterInfo;
	}

}

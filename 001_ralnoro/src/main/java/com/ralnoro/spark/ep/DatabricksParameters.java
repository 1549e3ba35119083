/*
 * Holds the request parameters for importing and running a Databricks notebook, set through
 * chained setters that each return this instance. Format, language and temp folder start as
 * SOURCE, SCALA and /tmp.
 */
package com.ralnoro.spark.ep;

import org.apache.commons.codec.binary.Base64;

public class DatabricksParameters {
	// Databricks request parameters
	private String workspaceTempFolder = "/tmp";
	private String format = "SOURCE";
	private String content;
	private String language = "SCALA";
	private String runName;
	private String clusterId;
	private String notebookTask;
	private String notebookPath;

	public DatabricksParameters() {

	}

	public String getWorkspaceTempFolder() {
		return workspaceTempFolder;
	}

	/**
	 * A null path restores the /tmp default instead of clearing the folder.
	 */
	public DatabricksParameters setWorkspaceTempFolder(String path) {
		if (path == null) {
			this.workspaceTempFolder = "/tmp";
		} else {
			this.workspaceTempFolder = path;
		}

		return this;
	}

	public String getNotebookFormat() {
		return format;
	}

	public DatabricksParameters setNotebookFormat(String format) {
		this.format = format;
		return this;
	}

	public String getContent() {
		return content;
	}

	public DatabricksParameters setContent(String content) {
		// Stores the content Base64-encoded, from its bytes in the platform default charset, so
		// getContent returns the encoded text. A null content throws NullPointerException here.
		byte[] encodedContent = Base64.encodeBase64(content.getBytes());
		this.content = new String(encodedContent);
		return this;
	}

	public String getLanguage() {
		return language;
	}

	public DatabricksParameters setLanguage(String language) {
		this.language = language;
		return this;
	}

	public String getRunName() {
		return runName;
	}

	public DatabricksParameters setRunName(String runName) {
		this.runName = runName;
		return this;
	}

	public String getClusterId() {
		return clusterId;
	}

	public DatabricksParameters setClusterId(String id) {
		this.clusterId = id;
		return this;
	}

	public String getNotebookTask() {
		return notebookTask;
	}

	public DatabricksParameters setNotebookTask(String notebookPath) {
		// Builds JSON text around the path, so "/nb" gives { "notebook_path" : "/nb" }. It leaves
		// the notebookPath field unchanged; that field is set separately.
		this.notebookTask = "{ \"notebook_path\" : \"" + notebookPath + "\" }";
		return this;
	}

	public String getNotebookPath() {
		return notebookPath;
	}

	public DatabricksParameters setNotebookPath(String notebookPath) {
		this.notebookPath = notebookPath;
		return this;
	}
}

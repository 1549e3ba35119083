/*
 * Holds the settings for a Livy session in a mutable bean whose setters return the same instance,
 * so calls can be chained, as in setName(n).setQueue(q). The fields from jars to sessionTimeout
 * describe an interactive session, and the last three describe a batch application; nothing here
 * keeps the two groups apart. List and map fields start empty and the add methods change them in
 * place. The set methods instead store the caller's own collection, so later adds go into that
 * object.
 */
package com.ralnoro.spark.ep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LivyParameters {
	// into interactive session
	private List<String> jars =  new ArrayList<String>();
	private List<String> pyFiles = new ArrayList<String>();
	private List<String> files = new ArrayList<String>();
	private List<String> archives = new ArrayList<String>();
	private Map<String, String> sparkProperties = new HashMap<String, String>();
	/**
	 * Starts as "spark" and changes only through setKind.
	 */
	private String kind = "spark";
	private String proxyUser;
	private String driverMemory;
	private String executorMemory;
	private String queue;
	private String name;
	/**
	 * The int settings stay 0 until set, and nothing here rejects negative values.
	 */
	private int driverCores;
	private int executorCores;
	private int numExecutors;
	/**
	 * LivySession reads this as seconds; a value of 0 or less means no idle timer is created
	 * there.
	 */
	private int sessionTimeout;
	
	// for non-interactive session
	private String applicationFile;
	private String applicationClassName;
	private List<String> applicationArguments = new ArrayList<String>();
	
	public String getKind() {
		return kind;
	}

	public LivyParameters setKind(String kind) {
		this.kind = kind;
		return this;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public LivyParameters setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
		return this;
	}

	public List<String> getJars() {
		return jars;
	}

	/**
	 * Stores the given list itself rather than a copy, so later addToJars calls add to the
	 * caller's list; after setJars(null) those calls throw NullPointerException.
	 */
	public LivyParameters setJars(List<String> jars) {
		this.jars = jars;
		return this;
	}
	/**
	 * With the default ArrayList, duplicates are kept and entries stay in the order they were
	 * added.
	 */
	public LivyParameters addToJars(String jarFile){
		this.jars.add(jarFile);
		return this;
	}
	/**
	 * Appends every entry of jarList after the existing ones; a null argument throws
	 * NullPointerException.
	 */
	public LivyParameters addToJars(List<String> jarList){
		this.jars.addAll(jarList);
		return this;
	}

	public List<String> getPyFiles() {
		return pyFiles;
	}

	public LivyParameters setPyFiles(List<String> pyFiles) {
		this.pyFiles = pyFiles;
		return this;
	}
	public LivyParameters addToPyFile(String pyFile){
		this.pyFiles.add(pyFile);
		return this;
	}

	public List<String> getFiles() {
		return files;
	}

	public LivyParameters setFiles(List<String> files) {
		this.files = files;
		return this;
	}
	
	public LivyParameters addToFiles(List<String> fileList){
		this.files.addAll(fileList);
		return this;
	}
	
	public LivyParameters addToFiles(String fileName){
		this.files.add(fileName);
		return this;
	}

	public String getDriverMemory() {
		return driverMemory;
	}

	public LivyParameters setDriverMemory(String driverMemory) {
		this.driverMemory = driverMemory;
		return this;
	}

	public int getDriverCores() {
		return driverCores;
	}

	public LivyParameters setDriverCores(int driverCores) {
		this.driverCores = driverCores;
		return this;
	}

	public String getExecutorMemory() {
		return executorMemory;
	}

	public LivyParameters setExecutorMemory(String executorMemory) {
		this.executorMemory = executorMemory;
		return this;
	}

	public int getExecutorCores() {
		return executorCores;
	}

	public LivyParameters setExecutorCores(int executorCores) {
		this.executorCores = executorCores;
		return this;
	}

	public int getNumExecutors() {
		return numExecutors;
	}

	public LivyParameters setNumExecutors(int numExecutors) {
		this.numExecutors = numExecutors;
		return this;
	}

	public List<String> getArchives() {
		return archives;
	}

	public LivyParameters setArchives(List<String> archives) {
		this.archives = archives;
		return this;
	}

	/**
	 * Unlike setArchives, this appends one name to the current list instead of replacing it.
	 */
	public LivyParameters setArchive(String name) {
		this.archives.add(name);
		return this;
	}

	public String getQueue() {
		return queue;
	}

	public LivyParameters setQueue(String queue) {
		this.queue = queue;
		return this;
	}

	public String getName() {
		return name;
	}

	public LivyParameters setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Returns the live map, so a caller's changes to it change this object's properties.
	 */
	public Map<String, String> getSparkProperties() {
		return sparkProperties;
	}
	
	/**
	 * With the default HashMap, an unset key gives null.
	 */
	public String getSparkProperty(String key) {
		return sparkProperties.get(key);
	}

	public LivyParameters setSparkProperties(Map<String, String> sparkProperties) {
		this.sparkProperties = sparkProperties;
		return this;
	}
	/**
	 * A second call with the same key replaces the earlier value.
	 */
	public LivyParameters setSparkProperty(String key, String value) {
		sparkProperties.put(key, value);
		return this;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public LivyParameters setSessionTimeout(int timeout) {
		this.sessionTimeout = timeout;
		return this;
	}
	
	public String getApplicationFile() {
		return applicationFile;
	}

	public LivyParameters setApplicationFile(String applicationFile) {
		this.applicationFile = applicationFile;
		return this;
	}

	public String getApplicationClassName() {
		return applicationClassName;
	}

	public LivyParameters setApplicationClassName(String applicationClassName) {
		this.applicationClassName = applicationClassName;
		return this;
	}

	public List<String> getApplicationArguments() {
		return applicationArguments;
	}

	/**
	 * Replaces the list with the caller's object; the add methods below then append to that
	 * object.
	 */
	public LivyParameters setApplicationArguments(List<String> arguments) {
		this.applicationArguments = arguments;
		return this;
	}
	/**
	 * Appends after the existing arguments and keeps their order, which is the order the arguments
	 * are passed in.
	 */
	public LivyParameters addToApplicationArgument(List<String> argList){
		this.applicationArguments.addAll(argList);
		return this;
	}
	public LivyParameters addToApplicationArgument(String arg){
		this.applicationArguments.add(arg);
		return this;
	}
}

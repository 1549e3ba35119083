package com.ralnoro.spark.ep.protocol;

/**
 * Handshake message passing meta information to the driver.
 */
public class Handshake extends Protocol {

	private static final long serialVersionUID = 15000L;
	/**
	 * All three handshake values stay null until their setters are called, and nothing here checks
	 * them.
	 */
	private String driverWebUI; 
	private String sparkApplicationID;
	private String trackingURL;
	
	
	/**
	 * Web UI of the Spark driver
	 * @return
	 */
	public String getDriverWebUI() {
		return driverWebUI;
	}
	
	/**
	 * Web UI of the Spark driver
	 * @param wui Web UI URL
	 */
	public void setDriverWebUI(String wui) {
		this.driverWebUI = wui;
	}
	
	/**
	 * The Spark application ID
	 * @return
	 */
	public String getSparkApplicationID() {
		return sparkApplicationID;
	}

	/**
	 * Sets the Spark application ID
	 * @param id
	 */
	public void setSparkApplicationID(String id) {
		this.sparkApplicationID = id;
	}
	
	/**
	 * The Job tracking URL
	 * @return
	 */
	public String getTrackingURL() {
		return trackingURL;
	}
	
	/**
	 * Job tracking URL
	 * @param url
	 */
	public void setTrackingURL(String url) {
		this.trackingURL = url;
	}
}

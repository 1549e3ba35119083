package com.ralnoro.spark.ep.protocol;

/**
 * Row metadata request protocol class.
 *
 * This class is sent from the client to the server to ask for the schema
 * of a dataset held by the session. The server answers with RowMetadata.
 */
public class RowMetadataRequest extends Protocol {

	private static final long serialVersionUID = 15000L;
	/**
	 * Null until set. It names a dataset held by the server session.
	 */
	private String datasetName;
	
	
	/**
	 * Name of the dataset in the session
	 * @return dataset name
	 */
	public String getDatasetName() {
		return datasetName;
	}
	
	/**
	 * Name of the dataset in the session
	 * @param datasetName dataset name
	 */
	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}
}

package com.ralnoro.spark.ep.protocol;

import com.ralnoro.spark.ep.SessionUtil;

import java.io.IOException;

import org.apache.spark.sql.types.StructType;

/**
 * 
 * 
 * RowMetadata protocol class.
 * 
 * Carries the row ID, partition information and the serialized schema.
 *
 */
public class RowMetadata extends Protocol {
	/**
	 * STATUS_ROW_METADATA_RECEIVED (4) is not one of Protocol's codes, so getStatusString reports
	 * it as "NOT_SET".
	 */
	private static final long serialVersionUID = 15000L;
	
	
	public static final int STATUS_ROW_METADATA_RECEIVED = 4;

	/**
	 * A value of -1 in these fields means "not set yet".
	 */
	private long id = -1;
	private int partitions = -1;
	private long partitionId = -1;
	/**
	 * This field hides Protocol's requestId. The overrides below read and write only this copy,
	 * which starts at -1 instead of 0.
	 */
	private long requestId= -1;
	private byte [] schemaBytes;
	
	
	/**
	 * The row ID to use for the request
	 * @return row ID
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * Returns the number of partitions
	 * @return number of partitions
	 */
	public int getPartitions() {
		return partitions;
	}
	
	/**
	 * Returns the partition ID
	 * @return partition ID
	 */
	public long getPartitionId() {
		return partitionId;
	}
	
	
	/**
	 * Returns the request ID associated with this protocol
	 * @return request id
	 */
	@Override
	public long getRequestId() {
		return requestId;
	}
	
	/**
	 * Returns the schema associated with this data
	 * @return SparkSQL schema
	 * @throws IOException
	 */
	public StructType getSchema() throws IOException {
		return (StructType)SessionUtil.deserializePayload(schemaBytes);
	}
	
	

	/**
	 * The request ID associated with this protocol
	 * @param value Request ID
	 */
	@Override
	public void setRequestId(long value) {
		this.requestId = value;
	}
	
	/**
	 * Sets the row ID, which is also used as the partition ID
	 * @param id Row Id
	 */
	public void setId(long id) {
		// The row ID and the partition ID are always the same value. Setting one sets both.
		this.id = id;
		this.partitionId = id;
	}
	
	/**
	 * Sets the number of available partitions
	 * @param numberOfPartitions number of partitions
	 */
	public void setPartitions(int numberOfPartitions) {
		this.partitions = numberOfPartitions;
	}
	
	/**
	 * Sets the schema 
	 * @param schema
	 * @throws IOException
	 */
	public void setSchema(StructType schema) throws IOException{
		schemaBytes = SessionUtil.serializePayload(schema);
	}
	
	/**
	 * This returns the stored array itself, so changes to it also change the schema.
	 */
	public byte []  getSchemaBytes() {
		return schemaBytes;
	}

	public void setSchemaBytes(byte[] schemaBytes) {
		this.schemaBytes = schemaBytes;
	}
}

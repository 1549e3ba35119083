package com.ralnoro.spark.ep.protocol;

import java.io.Serializable;

/**
 * EndOfPartition indicates that 
 * no more data is contained in the partition
 *
 */
public class EndOfPartition implements Serializable {
	/**
	 * EndOfPartition has no fields, so the only thing it conveys is its class.
	 */
	private static final long serialVersionUID = 1L;
	
}

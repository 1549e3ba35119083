package com.ralnoro.access.hadoop.ca;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Partitioner;

/**
 * Partitioner of the CodeAccelerator framework. This class implements
 * <code>Partitioner</code>. Its getPartition method assigns each
 * <code>CodeAcceleratorKeyWritable</code> to a partition based on its key
 * column values.
 */
public class CodeAcceleratorPartitioner implements Partitioner<CodeAcceleratorKeyWritable, BytesWritable> {

	/**
	 * Default constructor
	 */
	public CodeAcceleratorPartitioner() {
	}

	@Override
	public void configure(JobConf jobConf) {
		// nothing to do
	}

	@Override
	public int getPartition(CodeAcceleratorKeyWritable key, BytesWritable value, int numPartitions) {
		// With one or no partitions every key goes to partition 0, which skips hashing the key
		// columns.
		if (numPartitions <= 1) {
			return 0;
		}
		else {
			// The key computes its own partition from its key column values, so equal key values
			// always reach the same reducer.
			return key.getPartition(numPartitions);
		}
	}
}

/*
 * Contract for merging a job's output given its JobConf, returning an int and reporting failure as
 * MapperException.
 */
package com.ralnoro.access.hadoop.ep.client;

import org.apache.hadoop.mapred.JobConf;

public interface HdfsMergeOutputInterface {
  public int mergeOutput(JobConf jobConf) throws MapperException;
}

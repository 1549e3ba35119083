package com.ralnoro.hadoop.ep.proxy;

import java.io.IOException;

/**
 * Interface to be implemented by clients of Proxy to utilize the push/pull synchronous method
 * for accessing the client's data.
 */
public interface Client
{
  /**
   * Pulls the output data from the processed data.
   *
   * @param records - The set of records from the output processing.
   * @param collector - collector object, used to report exceptions if needed.
   */
  void pullOutputData(OutputRecordSet records, Object collector) throws IOException;
}

/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 */
package com.cloudera.recordservice.core;

/**
 * Raised when the service cannot plan or read a request.
 */
public class RecordServiceException extends Exception {
  private static final long serialVersionUID = 1L;

  public RecordServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}

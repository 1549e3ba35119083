/*
 * Lists seven job-wide tallies: splits, input and output records and bytes, transcode errors and
 * truncations.
 */
package com.ralnoro.access.hadoop.ep.client;

public enum GlobalCounter {
  SPLITS, INPUT_RECORDS, INPUT_BYTES, TRANSCODE_ERRORS, TRUNCATIONS, OUTPUT_RECORDS, OUTPUT_BYTES;
}

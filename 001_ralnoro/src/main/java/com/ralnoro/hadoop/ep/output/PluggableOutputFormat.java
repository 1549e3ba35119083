/*
 * An OutputFormat that can also build a record writer from an input file name and metadata;
 * SuperWriterChannel rejects user output formats that don't implement it.
 */
package com.ralnoro.hadoop.ep.output;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.util.Progressable;

public interface PluggableOutputFormat<K,V> extends OutputFormat<K,V> {
	RecordWriter<K, V> getRecordWriter(JobConf job,
			String inputFileName, Progressable progress, MetadataInfo dsInfo) throws IOException;
}

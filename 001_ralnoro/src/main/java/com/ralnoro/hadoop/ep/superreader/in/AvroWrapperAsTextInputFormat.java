/*
 * Produces the same Text key/value reader as AvroAsTextInputFormat, but wraps it in an
 * AvroWrapperAsTextRecordReader. That wrapper forwards every call and passes key and value to the
 * inner reader in swapped order.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import java.io.IOException;

import org.apache.avro.mapred.AvroAsTextInputFormat;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * <p>InputFormat derived from AvroAsTextInputFormat. The record reader
 * provided by AvroAsTextInputFormat is wrapped in an
 * AvroWrapperAsTextRecordReader.</p>
 * 
 */

@SuppressWarnings( "rawtypes" )
public class AvroWrapperAsTextInputFormat extends AvroAsTextInputFormat {
	
	@Override
	public RecordReader<Text, Text> getRecordReader( InputSplit split
												   , JobConf      job
												   , Reporter     reporter) throws IOException
	{
		RecordReader<Text, Text>   userReader;
		AvroWrapperAsTextRecordReader<Text, Text> reader;

										userReader = super.getRecordReader(split, job, reporter);
										reader     = new AvroWrapperAsTextRecordReader(job, split, reporter);
										// The wrapper's constructor keeps none of its arguments,
										// so the inner reader must be set here before the wrapper
										// is handed out.
										reader.setRecordReader(userReader);
										
										return(reader);
	}
}

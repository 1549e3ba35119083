/*
 * Hadoop mapred input format that reads the rows of a Hive query from LLAP as Row values.
 * getSplits copies the database, queryId, hs2url and query keys into the llap.if keys and asks
 * LlapBaseInputFormat for splits. getRecordReader wraps the base reader for one split in an Arrow
 * row reader built from that split's schema. The methods share no fields, and each builds its own
 * LlapBaseInputFormat with the same arguments.
 */
package com.ralnoro.spark.ep.examples;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.llap.LlapArrowRowRecordReader;
import org.apache.hadoop.hive.llap.LlapBaseInputFormat;
import org.apache.hadoop.hive.llap.LlapInputSplit;
import org.apache.hadoop.hive.llap.Row;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class LlapArrowInputFormat implements InputFormat<NullWritable, Row> {

	 @Override
	 public InputSplit[] getSplits(JobConf conf, int numSplits) throws IOException
	 {
		     // LlapMapReduce's doConf and run set these keys; a key never set reads as null.
		     String database = conf.get("com.hortonworks.hive.database");
		     String queryId = conf.get("com.hortonworks.hive.queryId");
		     String hs2url = conf.get("com.hortonworks.hive.hs2url");
		     String query = conf.get("com.hortonworks.hive.query");

		     JobConf jobConf = createJobConf(conf,queryId,database,hs2url,query );
		     LlapBaseInputFormat<WritableComparable<Row>> llapBaseInputFormat =
		             new LlapBaseInputFormat<WritableComparable<Row>>(true, Long.MAX_VALUE);

		     InputSplit[] splits = llapBaseInputFormat.getSplits(jobConf, numSplits);

		     System.out.println("Number of splits: " + splits.length);
		     return splits;
		 }

		 @Override
		 public RecordReader<NullWritable, Row> getRecordReader(InputSplit inputSplit, JobConf jobConf, Reporter reporter) throws IOException {
		     LlapBaseInputFormat<WritableComparable<Row>> input =
		             new LlapBaseInputFormat<WritableComparable<Row>>(true, Long.MAX_VALUE);

		     LlapInputSplit llapSplit = (LlapInputSplit) inputSplit;

		     // The cast fails for any split not of type LlapInputSplit; the wrapper turns the base
		     // records into Row values using the split's schema.
		     return (RecordReader<NullWritable, Row>) new LlapArrowRowRecordReader(jobConf,
		             llapSplit.getSchema(), input.getRecordReader(llapSplit, jobConf, reporter));

		 }

		 /**
		  * Writes into the passed conf itself and then copies it into a new JobConf. Query and
		  * database are set only when non-null, so an earlier value survives; handleId is written
		  * every time.
		  */
		 private static JobConf createJobConf(Configuration conf, String handleId, String database, String hs2url, String queryString) {
		     conf.set("hive.llap.zk.registry.user", "hive");
		     conf.set("llap.if.hs2.connection",     hs2url);
		     if (queryString != null)
		         conf.set("llap.if.query", queryString);
		     if (database != null)
		         conf.set("llap.if.database", database);

		     conf.set("llap.if.handleid", handleId);

		     return new JobConf(conf);
		 }
	

}

/*
 * Builds a RecordService select query from the input metadata, lets the base format plan splits
 * for it, and hands each split to a nested reader. That reader returns a NullWritable key and
 * stores each raw core record in a RecordServiceExtendedRecord instead of decoding its fields.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.cloudera.recordservice.core.RecordServiceException;
import com.cloudera.recordservice.mapred.RecordServiceInputFormatBase;
import com.cloudera.recordservice.mapred.RecordServiceInputSplit;
import com.cloudera.recordservice.mr.RecordServiceConfig;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 *
 * Description: The RecordService input format class that returns the inner
 * superRecordReader.
 *
 */
public class RecordServiceInputFormat extends
		RecordServiceInputFormatBase<WritableComparable<?>, RecordServiceExtendedRecord> {

	private static Logger logger = Logger.getLogger(RecordServiceInputFormat.class);

	@Override
	public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
		Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(job);
		// Names are wrapped in backticks, so for columns a and b in schema s, table t the query
		// becomes select `a`,`b` from `s`.`t`.
		String tableName = "`" + hdmd.getTableName() + "`";
		String schemaName = "`" + hdmd.getSchemaName() + "`";
		Hdmd.Columns columns = hdmd.getColumns();
		List<Hdmd.Columns.Column> columnList = columns.getColumn();
		StringBuffer buffer = new StringBuffer();
		Iterator<Hdmd.Columns.Column> it = columnList.iterator();
		while (it.hasNext()) {
			Hdmd.Columns.Column column = it.next();
			buffer.append("`" + column.getName() + "`");
			if (it.hasNext()) {
				buffer.append(",");
			}
		}
		// The file input directory is removed before the query is set, so only the query describes
		// the job's input when the base getSplits runs.
		job.unset("mapreduce.input.fileinputformat.inputdir");
		RecordServiceConfig.setInputQuery(job, "select " + buffer.toString() + " from " +schemaName + "."+  tableName);
		return super.getSplits(job, numSplits);
	}

	@Override
	public RecordReader<WritableComparable<?>, RecordServiceExtendedRecord> getRecordReader(
			InputSplit split, JobConf job, Reporter reporter) throws IOException {
		logger.info("SAS EP RecordService Input Format created a SuperRecordServiceReader.");
		// Requires a split from the base RecordService format; any other split type fails the cast
		// with ClassCastException.
		return new SuperRecordServiceReader((RecordServiceInputSplit) split, job, reporter);
	}

	public static class SuperRecordServiceReader extends
			RecordReaderBase<WritableComparable<?>, RecordServiceExtendedRecord> {
		public SuperRecordServiceReader(RecordServiceInputSplit split, JobConf job, Reporter reporter)
				throws IOException {
			super(split, job, reporter);
		}

		@Override
		public WritableComparable<?> createKey() {
			// Keys carry no data; NullWritable is returned so map(k, v) is always called
			return (WritableComparable<?>) NullWritable.get();
		}

		@Override
		public RecordServiceExtendedRecord createValue() {
			return new RecordServiceExtendedRecord(reader_.schema());
		}

		@Override
		public boolean next(WritableComparable<?> key, RecordServiceExtendedRecord record) throws IOException {
			try {
				// A RecordServiceException raised while checking for more records is rethrown as
				// IOException; false marks the end of the split.
				if (!reader_.records().hasNext())
					return false;
			} catch (RecordServiceException e) {
				throw new IOException("SuperRecordServiceInputFormat unable to read records. ", e);
			}
			// The key is ignored, and the same holder receives the next raw record on each call.
			record.setInnerRecord(reader_.records().next());
			return true;
		}
	}

}

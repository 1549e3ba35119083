/*
 * Adapts an LLAP Arrow row reader into a record reader whose values are HiveLlapRow holders. The
 * constructor skips header rows on split zero, then each next call pulls one row from the inner
 * reader into the caller's holder. Position, progress and close pass straight through to the inner
 * reader.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.IOException;

import org.apache.hadoop.hive.llap.LlapArrowRowRecordReader;
import org.apache.hadoop.hive.llap.LlapInputSplit;
import org.apache.hadoop.hive.llap.Row;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.log4j.Logger;

public class HiveLlapReader implements RecordReader<NullWritable, HiveLlapRow> {

	private static Logger logger = Logger.getLogger(HiveLlapReader.class);

	private LlapArrowRowRecordReader innerLlapRowReader;
	/**
	 * Created once after any header skipping and reused, so every HiveLlapRow filled by this
	 * reader refers to this same Row instance.
	 */
	private Row innerRow;

	public HiveLlapReader(LlapInputSplit split, JobConf conf, LlapArrowRowRecordReader innerReader)
			throws IOException {
		int linesToSkip = 0;
		innerLlapRowReader = innerReader;
		logger.info("Hive LLAP reader instantiated for split number:[" + split.getSplitNum() + "]");
		if (split.getSplitNum() == 0) {
			// Only the first split skips the header lines
			Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(conf);
			Integer headerLinesInteger = hdmd.getHeaderLines();
			// The header count comes from the input metadata; null, zero or a negative value skips
			// nothing, while a value of 2 consumes two rows before the first next call.
			if (headerLinesInteger != null) {
				linesToSkip = headerLinesInteger.intValue();
				if (linesToSkip > 0) {
					logger.info("Hive LLAP reader skipping [" + linesToSkip + "] header lines.");
					Row value = innerLlapRowReader.createValue();
					NullWritable key = NullWritable.get();
					// The inner reader's result is not checked here, so each pass consumes one row
					// slot whatever it returns.
					for (; linesToSkip > 0; linesToSkip--)
						innerLlapRowReader.next(key, value);
				}
			}
		}
		innerRow = innerLlapRowReader.createValue();
	}

	@Override
	public void close() throws IOException {
		innerLlapRowReader.close();
	}

	@Override
	public NullWritable createKey() {
		return NullWritable.get();
	}

	@Override
	public HiveLlapRow createValue() {
		// Each holder carries the inner reader's schema, and its row stays null until next fills
		// it.
		return new HiveLlapRow(innerLlapRowReader.getSchema());
	}

	@Override
	public long getPos() throws IOException {
		return innerLlapRowReader.getPos();
	}

	@Override
	public float getProgress() throws IOException {
		return innerLlapRowReader.getProgress();
	}

	@Override
	public boolean next(NullWritable key, HiveLlapRow value) throws IOException {
		if (innerLlapRowReader.next(key, innerRow)) {
			value.setRow(innerRow);
			return true;
		}
		return false;
	}

}

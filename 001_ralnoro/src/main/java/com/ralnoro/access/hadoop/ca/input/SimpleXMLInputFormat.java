/*
 * Turns line-oriented file input into whole tagged records. The constructor builds "<tag>" and
 * "</tag>" from the record-tag setting. getRecordReader temporarily sets the text delimiter to the
 * end tag, then wraps the base reader so each value starts at the start tag and ends with the end
 * tag. A trailing piece with no start tag ends reading. Splitting is allowed unless a supplied
 * compression codec factory matches the file.
 */
package com.ralnoro.access.hadoop.ca.input;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.log4j.Logger;

/**
 * Parse a string of XML or JSON documents, leaving their structure intact.
 *
 */
public class SimpleXMLInputFormat extends TextInputFormat {

	private final String startTag;
	private final String endTag;

	private final Logger logger = Logger.getLogger(SimpleXMLInputFormat.class);
	/**
	 * Read once when the instance is built; later changes to the log level are not seen by this
	 * instance.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();
	/**
	 * Left null when none is supplied, which makes every file splittable.
	 */
	private CompressionCodecFactory compressionCodecs = null;

	public SimpleXMLInputFormat(JobConf conf,
			CompressionCodecFactory compressionCodecs) {

		this.compressionCodecs = compressionCodecs;

		String recordTag = conf
				.get(MetadataConfigParms.INPUT_META_RECORDTAG.getConfigParm());

		// The error text comes from the resource bundle resolved from conf; an empty tag is
		// rejected just like a missing one.
		if (recordTag == null || recordTag.isEmpty()) {
			throw new CodeAcceleratorException(MapperUtil.getResourceBundle(
					conf).getString(
					"ca.input.format.xml.missing.record.tag.error.txt"));
		}

		// StringBuilder handles concatenation of the tag names
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(recordTag).append(">");

		this.startTag = sb.toString();

		// Reuses the builder: '/' after '<' turns "<row>" into "</row>".
		sb.insert(1, '/');
		this.endTag = sb.toString();
	}

	@Override
	protected boolean isSplitable(FileSystem fs, Path file) {
		// getCodec matches by file name suffix, so with a gzip codec registered "part.xml" can be
		// split and "part.xml.gz" cannot, since a compressed stream can only be read from its
		// start.
		return compressionCodecs != null ? (compressionCodecs.getCodec(file) == null)
				: true;
	}

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split,
			JobConf jobConf, Reporter reporter) throws IOException {

		String originalDelim = jobConf.get("textinputformat.record.delimiter");

		try {
			if (debugEnabled) {
				logger.debug("Setting delimiter to <code> -- " + this.endTag
						+ " -- </code>");
			}

			// The line reader drops the delimiter from each value, so SimpleXMLRecordReader
			// appends endTag again.
			jobConf.set("textinputformat.record.delimiter", this.endTag);

			RecordReader<LongWritable, Text> reader = super.getRecordReader(
					split, jobConf, reporter);

			reader = new SimpleXMLRecordReader(reader, this.startTag,
					this.endTag);

			return reader;
		} finally {
			// Restores the caller's delimiter, or removes it if none was set, even when reader
			// creation throws.
			if (originalDelim != null) {
				jobConf.set("textinputformat.record.delimiter", originalDelim);
			} else {
				jobConf.unset("textinputformat.record.delimiter");
			}
		}
	}

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits)
			throws IOException {
		// Add site properties to ensure we have the locations of
		// namenode, etc.
		EpConfiguration.augment(jobConf);
		return super.getSplits(jobConf, numSplits);
	}

	/**
	 * Delegates to innerReader and rewrites each value into one full tagged record. Failures in
	 * close, createKey, createValue, getPos and getProgress are logged and replaced by a fallback
	 * value rather than thrown.
	 */
	static class SimpleXMLRecordReader implements RecordReader<LongWritable, Text> {

		private final RecordReader<LongWritable, Text> innerReader;
		private final String startTag;
		private final String endTag;

		private final Logger logger = Logger.getLogger(SimpleXMLRecordReader.class);
		/**
		 * Captured once per reader, so trace logging is decided at construction time.
		 */
		private final boolean traceEnabled = logger.isTraceEnabled();

		public SimpleXMLRecordReader(
				RecordReader<LongWritable, Text> reader, String startTag,
				String endTag) {

			innerReader = reader;
			this.startTag = startTag;
			this.endTag = endTag;
		}

		@Override
		public void close() throws IOException {
			
			try {
				innerReader.close();
			} catch (Exception e) {
				logger.error(e);
			}
		}

		@Override
		public LongWritable createKey() {
			
			try {
				return innerReader.createKey();
			} catch (Exception e) {
				logger.error(e);
				return null;
			}
		}

		@Override
		public Text createValue() {
			
			try {
				return innerReader.createValue();
			} catch (Exception e) {
				logger.error(e);
				return null;
			}
		}

		@Override
		public long getPos() throws IOException {
			
			try {
				long pos = innerReader.getPos();
				return pos;
			} catch (Exception e) {
				logger.error(e);
				return -1;
			}
		}

		@Override
		public float getProgress() throws IOException {
			
			try {
				float f = innerReader.getProgress();
				return f;
			} catch (Exception e) {
				logger.error(e);
				// -1 reports failure to the caller, since the exception is swallowed.
				return -1;
			}
		}

		@Override
		public boolean next(LongWritable key, Text text) throws IOException {
			
			try {
				boolean result = innerReader.next(key, text);
				if (traceEnabled) {
					logger.trace("Returned text: <code> -- " + text
							+ " -- </code>");
				}
				String recordText = text.toString();
				int idx = recordText.indexOf(startTag);
				if (traceEnabled) {
					logger.trace("Index of start tag: " + idx);
				}
				// Example: after the split on "</row>", the value "\n  <row><id>7</id>" has idx 3
				// and becomes "<row><id>7</id>", then "<row><id>7</id></row>".
				if (idx >= 0) {
					recordText = recordText.substring(idx);
					if (traceEnabled) {
						logger.trace("Modified record text: " + recordText);
					}
				} else {
					// unmatched last part
					return false;
				}
				text.set(recordText + endTag);
				return result;
			} catch (IOException e) {
				logger.error(e);
				throw e;
			} catch (Exception e) {
				logger.error(e);
				return false;
			}
		}

	}

}

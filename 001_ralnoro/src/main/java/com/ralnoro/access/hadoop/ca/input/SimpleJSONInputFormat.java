/*
 * Reads text input as records bounded by a configured tag. configure derives "<tag>" and "</tag>"
 * from the record-tag setting. getRecordReader then sets the line reader's record delimiter to the
 * end tag and wraps the base reader in the nested reader of SimpleXMLInputFormat, which cuts each
 * value back to the start tag and appends the end tag. The job configuration's previous delimiter
 * is restored, or unset, in a finally block, so the change holds only while the base reader is
 * created. getSplits adds site properties to the configuration before the standard file splitting.
 */
package com.ralnoro.access.hadoop.ca.input;

import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.log4j.Logger;

/**
 * Parse a string of JSON documents, leaving their structure intact.
 * 
 * This class is deprecated in favor of {@link SimpleXMLInputFormat}.
 * It treats the input as XML, splitting records on the configured record tag.
 *
 */
@Deprecated
class SimpleJSONInputFormat extends TextInputFormat {

    /**
     * Built in configure from the configured record tag, e.g. tag "row" gives startTag
     * "<row>" and endTag "</row>".
     */
    private String startTag;
	private String endTag;

	private final Logger logger = Logger.getLogger(SimpleJSONInputFormat.class);

	/**
	 * Used by the framework, which calls configure(JobConf) before use.
	 */
	private SimpleJSONInputFormat() {
	}

	/**
	 * Builds a throwaway instance through the JobConf constructor to reuse its tag derivation,
	 * then copies both tags across. A missing or empty record tag throws MapperException here, so
	 * configuration fails before any reader is created.
	 */
	@Override
	public void configure(JobConf conf) {
		super.configure(conf);
		SimpleJSONInputFormat configured = new SimpleJSONInputFormat(conf);
		this.startTag = configured.startTag;
		this.endTag = configured.endTag;
	}

	/**
	 * Prevent external instantiation.
	 */
	private SimpleJSONInputFormat(JobConf conf) {

		String recordTag = conf
				.get(MetadataConfigParms.INPUT_META_RECORDTAG.getConfigParm());

		// Empty counts as missing; otherwise the tags would become "<>" and "</>".
		if (recordTag == null || recordTag.isEmpty()) {
			throw new MapperException("No XML tag was provided.");
		}

		// StringBuilder handles concatenation of the tag names
		StringBuilder sb = new StringBuilder(); 
		sb.append("<").append(recordTag).append(">");

		this.startTag = sb.toString();

		// Inserting '/' at index 1 turns "<row>" into "</row>" in the same builder, which is why
		// startTag must be captured first.
		sb.insert(1, '/');
		this.endTag = sb.toString();

	}

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(
			InputSplit split, JobConf jobConf, Reporter reporter)
			throws IOException {

		// Kept so the finally block can restore the caller's setting; null means the key was not
		// set at all.
		String originalDelim = jobConf.get("textinputformat.record.delimiter");
		
		try {
			logger.info("Setting delimiter to <code> -- " + this.endTag + " -- </code>");
			
			// The base line reader splits the stream on this string and leaves it out of each
			// value, so the wrapping reader has to append the end tag again.
			jobConf.set("textinputformat.record.delimiter", this.endTag);

			RecordReader<LongWritable, Text> reader = super
					.getRecordReader(split, jobConf, reporter);

			reader = new SimpleXMLInputFormat.SimpleXMLRecordReader(reader, this.startTag,
					this.endTag);

			return reader;
		} finally {
			// Runs whether or not reader creation throws, so the shared JobConf never keeps the
			// end-tag delimiter after this call.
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
	 * Delegates every call to innerReader and logs each one at info level. Any exception is logged
	 * and replaced by a fallback value (null, -1 or false) instead of being thrown.
	 */
	static class SimpleJsonRecordReader implements RecordReader <LongWritable, Text> {
	    
	    private final RecordReader<LongWritable, Text> innerReader;
	    private final String startTag;
	    private final String endTag;

	    private final Logger logger = Logger.getLogger(SimpleXMLInputFormat.SimpleXMLRecordReader.class);
	    
	    public SimpleJsonRecordReader(RecordReader<LongWritable, Text> reader, String startTag, String endTag) {
	        logger.info("Constructor");
	        innerReader = reader;
	        this.startTag = startTag;
	        this.endTag = endTag;
	    }

        @Override
        public void close() throws IOException {
            logger.info("close");
            try {
                innerReader.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }

        @Override
        public LongWritable createKey() {
            logger.info("create key");
            try {
                return innerReader.createKey();
            } catch (Exception e) {
                logger.error(e);
                return null;
            }
        }

        @Override
        public Text createValue() {
            logger.info("create value");
            try {
                return innerReader.createValue();
            } catch (Exception e) {
                logger.error(e);
                return null;
            }
        }

        @Override
        public long getPos() throws IOException {
            logger.info("get pos()");
            try {
                long pos = innerReader.getPos();
                logger.info("get pos: " + pos);
                return pos;
            } catch (Exception e) {
                logger.error(e);
                // -1 is the only sign of failure the caller gets, because the exception is
                // swallowed.
                return -1;
            }
        }

        @Override
        public float getProgress() throws IOException {
            logger.info("get progress()");
            try {
                float f = innerReader.getProgress();
                logger.info("get progress: " + f);
                return f;
            } catch (Exception e) {
                logger.error(e);
                return -1;
            }
        }

        @Override
        public boolean next(LongWritable key, Text text) throws IOException {
            logger.info("next");
            try {
                // The inner result is kept and returned after the text is rewritten, so the value
                // is modified even when the inner reader reports no record.
                boolean result = innerReader.next(key, text);
                logger.info("Returned text: <code> -- " + text + " -- </code>");
                String recordText = text.toString();
                int idx = recordText.indexOf(startTag);
                logger.info("Index of start tag: " + idx);
                // Only a start tag found after position 0 triggers trimming; at 0 nothing needs
                // cutting, and when the tag is absent (-1) the whole text is kept. Example:
                // "\n<row><a>1</a>" has idx 1 and becomes "<row><a>1</a>".
                if (idx > 0) {
                	recordText = recordText.substring(idx);
                	logger.info("Modified record text: " + recordText);
                }
                // Restores the end tag removed by the delimiter split, e.g. "<row><a>1</a>"
                // becomes "<row><a>1</a></row>".
                text.set(recordText + endTag);
                logger.info("Sending text: <code> --  " + text + " -- </code>");
                return result;
            } catch(Exception e) {
                logger.error(e);
                return false;
            }
        }
	    
	}
}

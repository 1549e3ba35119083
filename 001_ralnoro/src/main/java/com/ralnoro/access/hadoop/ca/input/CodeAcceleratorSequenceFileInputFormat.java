/*
 * Reads Hadoop sequence files whose values each hold one or more packed records, and returns those
 * records one at a time. Split computation and raw key/value reading are passed to a stock
 * SequenceFileInputFormat after EpConfiguration.augment adjusts the job. The wrapping record
 * reader has CodeAcceleratorHelper cut each sequence value into records: by a fixed length when
 * the metadata record format is FIXED, or by delimiters when it is DELIMITED. It queues the pieces
 * and reads the next sequence value only once the queue is empty.
 */
package com.ralnoro.access.hadoop.ca.input;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.log4j.Logger;

/**
 * CodeAcceleratorSequenceFileInputFormat reads sequence files and splits each
 * sequence value into individual records.
 */
public class CodeAcceleratorSequenceFileInputFormat extends FileInputFormat<LongWritable, BytesWritable> implements JobConfigurable {
    private final CompressionCodecFactory compressionCodecs;
    /**
     * Delegate that computes the splits and creates the inner reader for each split.
     */
    private final SequenceFileInputFormat<WritableComparable<?>, BinaryComparable> inputFormat;
    private final MetadataInfo inputMetadataInfo;

    public CodeAcceleratorSequenceFileInputFormat(CompressionCodecFactory compressionCodecs, MetadataInfo metadataInfo) {
        this.compressionCodecs = compressionCodecs;
        this.inputFormat = new SequenceFileInputFormat<WritableComparable<?>, BinaryComparable>();
        this.inputMetadataInfo = metadataInfo;
    }

    /** Compressed files are not splittable. **/
    protected boolean isSplitable(FileSystem fs, Path file) {
        // Returns true when there is no codec factory or no codec matches the file; a file that
        // matches a codec is reported as not splittable.
        return compressionCodecs != null ? compressionCodecs.getCodec(file) == null : true;
    }

    /** Implementation as required by JobConfigurable. */
    @Override
    public void configure(JobConf conf) {
    }

    @Override
    public InputSplit[] getSplits(JobConf conf, int numSplits) throws IOException {
        // The job is augmented before delegating, so the split computation sees the adjusted
        // configuration.
        EpConfiguration.augment(conf);
        return inputFormat.getSplits(conf, numSplits);
    }

    /** Implementation as required by method of InputFormat class. */
    @Override
    public RecordReader<LongWritable, BytesWritable> getRecordReader(InputSplit split, JobConf conf, Reporter reporter) throws IOException {

        RecordReader<WritableComparable<?>, BinaryComparable> innerReader = inputFormat.getRecordReader(split, conf, reporter);

        // The wrapper checks the record format in its constructor, so an unsupported format fails
        // here, when the reader is created, not on the first read.
        return new CodeAcceleratorSequenceFileRecordReader(inputMetadataInfo, innerReader, conf);
    }

    /**
     * A RecordReader for a sequence file containing <Writable,BinaryComparable> pairs where each
     * retrieved Value is split into one or more records.
     */
    static class CodeAcceleratorSequenceFileRecordReader implements org.apache.hadoop.mapred.RecordReader<LongWritable, BytesWritable> {

        private final RecordReader<WritableComparable<?>, BinaryComparable> innerReader;

        /**
         * True when the queue of split-out records is drained and next() must fetch a new sequence
         * value; it starts true so the first call reads one.
         */
        private boolean needsSequenceRecord = true;

        /**
         * Records cut from the current sequence value, consumed from the front; null until the
         * first value has been read.
         */
        private ArrayList<byte[]> values;
        /**
         * Keys are a running count of the records this reader has returned, starting at 0, not
         * byte offsets.
         */
        private long recordCounter = 0;
        private boolean isBinary;
        /**
         * Only set for FIXED; DELIMITED splitting does not use it.
         */
        private int recordLength;

        private static Logger logger = Logger.getLogger(CodeAcceleratorSequenceFileRecordReader.class);
        private final boolean debugEnabled = logger.isDebugEnabled();

        public CodeAcceleratorSequenceFileRecordReader(
                MetadataInfo metadataInfo,
                RecordReader<WritableComparable<?>, BinaryComparable> innerReader,
                JobConf conf) {
            this.innerReader = innerReader;
            String recordFormatStr = metadataInfo.getRecordFormat();
            // The match ignores case, so "fixed" also selects fixed-length splitting.
            if ("FIXED".equalsIgnoreCase(recordFormatStr)) {

                this.isBinary = true;
                this.recordLength = metadataInfo.getRecordLength();

            } else if ("DELIMITED".equalsIgnoreCase(recordFormatStr)) {

                this.isBinary = false;

            } else {
                // Any other format, including a null one, fails with a localized message naming
                // the format.
                String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(conf).getString("ca.input.format.sequence.unsupported.recfm.error.txt"), recordFormatStr);
                throw new CodeAcceleratorException(msgDetail);
            }

            if (debugEnabled) {
                logger.debug("IsBinary: " + isBinary);
                if (isBinary) {
                    logger.debug("Record length: " + recordLength);
                }
            }
        }

        @Override
        public void close() throws IOException {
            innerReader.close();
        }

        @Override
        public LongWritable createKey() {
            return new LongWritable();
        }

        @Override
        public BytesWritable createValue() {
            return new BytesWritable();
        }

        @Override
        public long getPos() throws IOException {
            // Position and progress come from the inner sequence reader, so they move once per
            // sequence value, not once per split-out record.
            return innerReader.getPos();
        }

        @Override
        public float getProgress() throws IOException {
            return innerReader.getProgress();
        }

        @Override
        public boolean next(LongWritable key, BytesWritable value) throws IOException {
            // Loops until a sequence value yields at least one record; a value that splits into
            // nothing leaves the flag true and the next value is read.
            while (needsSequenceRecord) {
                WritableComparable<?> innerKey = (WritableComparable<?>) innerReader.createKey();
                BinaryComparable innerValue = innerReader.createValue();

                if (debugEnabled) {
                    logger.debug("Inner value: " + Arrays.toString(innerValue.getBytes()));
                }

                // When the inner reader returns false the split is exhausted; the flag stays true,
                // so later calls ask the inner reader again and also return false.
                needsSequenceRecord = !innerReader.next(innerKey, innerValue);

                if (needsSequenceRecord) {

                    if (debugEnabled) {
                        logger.debug("No more records");
                    }


                    // No more sequence records in the split.
                    return false;
                } else {

                    if (debugEnabled) {
                        logger.debug("Splitting records");
                    }

                    // Replaces the queue only after the previous one is empty, so no records are
                    // dropped.
                    this.values = splitSequenceRecord(innerValue);
                    needsSequenceRecord = this.values.isEmpty();

                }
            }

            if (this.values == null) {
                if (debugEnabled) {
                    logger.debug("We hit this.");
                }
                return false;
            }
            // A sequence value that splits into zero records is skipped by the loop above.
            if (this.values.size() > 0) {

                byte[] bytes = this.values.remove(0);

                if (debugEnabled) {
                    logger.debug("Next record: " + Arrays.toString(bytes));
                }

                value.set(bytes, 0, bytes.length);

                // For example, a first value holding three records gives keys 0, 1 and 2, and the
                // next value continues at 3.
                key.set(this.recordCounter++);

                // Emptying the queue here makes the next call fetch a new sequence value instead
                // of returning false.
                if (this.values.isEmpty()) {
                    needsSequenceRecord = true;
                }

                return true;

            } else {

                // No records left from the current sequence value.
                return false;
            }
        }

        private ArrayList<byte[]> splitSequenceRecord(BinaryComparable innerValue) {
            byte[] innerBytes = CodeAcceleratorHelper.copyBytes(innerValue);
            // FIXED cuts the value's bytes into pieces of recordLength; DELIMITED leaves the
            // record boundaries to the helper.
            if (isBinary) {
                return CodeAcceleratorHelper.splitBinarySequenceFile(innerBytes, this.recordLength);
            } else {
                return CodeAcceleratorHelper.splitSequenceFile(innerBytes);
            }
        }
    }
}

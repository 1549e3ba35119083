package com.ralnoro.access.hadoop.ca.input;

import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * CodeAcceleratorBinaryInputFormat extends the behavior for input file data of
 * Binary format from the FileInputFormat class API. It overrides and customizes
 * the implementation of computeSplitSize to correctly split in bytes the input
 * file read by one mapper. It ensures the correct number of complete records
 * are processed for each split. A customized RecordReader class
 * CodeAcceleratorBinaryRecordReader has also been provided to read the input
 * split data file.
 */
public class CodeAcceleratorBinaryInputFormat extends FileInputFormat<LongWritable, BytesWritable> implements JobConfigurable {
    /**
     * May be null; then every file counts as uncompressed and splittable.
     */
    private final CompressionCodecFactory compressionCodecs;
    private final MetadataInfo _inputMetadataInfo;
    private static Logger logger = Logger.getLogger(CodeAcceleratorBinaryInputFormat.class);
    private final boolean debugEnabled = logger.isDebugEnabled();

    public CodeAcceleratorBinaryInputFormat(CompressionCodecFactory compressionCodecs, MetadataInfo metadataInfo) {
        this.compressionCodecs = compressionCodecs;
        _inputMetadataInfo = metadataInfo;
    }

    @Override
    public void configure(JobConf conf) {

    }

    /**
     * Gets the splits and shifts them past the header bytes.
     * @param job The JobConf instance.
     * @param numSplits The number of desired splits.
     */
    @Override
    public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
        EpConfiguration.augment(job);

        InputSplit[] splits = super.getSplits(job, numSplits);
        // Header lines are used as a byte count here; for binary data the header size is given in
        // bytes.
        int bytesToSkip = _inputMetadataInfo.getHeaderLines();
        
        if (logger.isDebugEnabled()) {
            logger.debug("Number of header lines to skip " + bytesToSkip);
        }

        // Every split, including later splits of the same file, has its start moved by the header
        // size. Only the last split of each file is shortened, which keeps its end at the end of
        // the file.
        if (bytesToSkip > 0) {
            for (int i = 0; i < splits.length; i++) {
                FileSplit nextSplit = null;
                FileSplit currentSplit = (FileSplit) splits[i];

                if (i + 1 < splits.length) {
                    nextSplit = (FileSplit) splits[i + 1];
                }

                // The test assumes splits of one file sit next to each other in the array.
                if (nextSplit != null && currentSplit.getPath().compareTo(nextSplit.getPath()) == 0) {
                    // The next split is in the same file.  Shift the start, keep the length.
                    splits[i] = new FileSplit(currentSplit.getPath(), currentSplit.getStart() + bytesToSkip, currentSplit.getLength(), currentSplit.getLocations());
                } else {
                    // The next split has a different file.  Shift the start and shorten the length.
                    splits[i] = new FileSplit(currentSplit.getPath(), currentSplit.getStart() + bytesToSkip, currentSplit.getLength() - bytesToSkip, currentSplit.getLocations());
                }
            }
        }
        
        return splits;
    }

    /** Overrides the parent method that implements the standand split size computation. **/
    @Override
    protected long computeSplitSize(long goalSize, long minSize, long blockSize) {

        // Retrieve the record length from the metadata parameters.
        int recordLen = _inputMetadataInfo.getRecordLength();
        if (debugEnabled) {
            logger.debug("computeSplitSize(): Record length from metadata : " + recordLen);
        }

        // Call the default implementation of computeSplitSize
        long defaultSize = super.computeSplitSize(goalSize, minSize, blockSize);

        // If needed, correct for split sizes for binary data.
        if (defaultSize < recordLen) {
            // A split is never smaller than one record.
            return recordLen;
        } else {
            // Rounds down to a whole number of records so no record crosses a split boundary; for
            // example, default 1000 with record length 300 gives 900. A record length of 0 would
            // divide by zero.
            long splitSize = (long) Math.floor((double)defaultSize/recordLen) * recordLen;
            if (debugEnabled) {
                logger.debug("computeSplitSize(): Calculated split size: " + splitSize);
            }
            return splitSize;
        }
    }

    /**
     * The input file cannot be split arbitrarily by the input format's notion of the length of a
     * file (i.e., the file visible via HDFS) if the file is compressed as the (de)compression
     * routines have to consume entire blocks of the input/output file.
     */
    protected boolean isSplitable(FileSystem fs, Path file) {

        // A compressed file is read as one split from its start.
        return compressionCodecs != null ? compressionCodecs.getCodec(file) == null : true;
    }

    /** Overriding method to create Record Reader instance. **/
    @Override
    public RecordReader<LongWritable, BytesWritable> getRecordReader(
            InputSplit genericSplit, JobConf job, Reporter reporter)
            throws IOException {

        // Shows the split being read in the task status.
        reporter.setStatus(genericSplit.toString());

        Path file = ((FileSplit) genericSplit).getPath();

        CompressionCodec codec = null;
        if (compressionCodecs != null) {
            codec = compressionCodecs.getCodec(file);
            if (codec != null) {
                if (debugEnabled) {
                    logger.debug("getRecordReader(): Data is compressed.");
                }
            }
        }

        // Create the custom record reader for the split data of binary format.
        return new CodeAcceleratorBinaryRecordReader(job, (FileSplit) genericSplit,
                codec);
    }

    /**
     * A RecordReader implementation for reading the split data input file for
     * binary format.
     */
    static class CodeAcceleratorBinaryRecordReader implements RecordReader<LongWritable,BytesWritable> {

        private static Logger logger = Logger.getLogger(CodeAcceleratorBinaryRecordReader.class);
        private final boolean traceEnabled = logger.isTraceEnabled();
        private final boolean debugEnabled = logger.isDebugEnabled();

        private FileSplit _fileSplit = null;
        private final long _splitEnd;
        private final long splitSize;
        private long _currentPosition;
        private final int _recordLength;
        private final long splitStart;
        private final InputStream _fileInputStream;
        private final byte[] buffer;

        /**
         * Constructor for record reader for the given fileSplit.
         * @param conf the configuration holding the record length and header size
         * @param split the split to read
         * @param codec the compression codec, or null for uncompressed data
         * @throws IOException
         */
        public CodeAcceleratorBinaryRecordReader(Configuration conf, FileSplit split,
                CompressionCodec codec) throws IOException {

            // Initialize all internal members with the split information.
            _fileSplit = split;
            Path filePath = _fileSplit.getPath();
            // The record length is taken from the job configuration, not from the metadata object
            // used for split sizing, so both must agree.
            _recordLength = conf.getInt(MetadataConfigParms.INPUT_META_RECLEN.getConfigParm(), 0);

            // Create the handle to the file system and index to start of split.
            long _splitSize = _fileSplit.getLength();
            splitStart = _fileSplit.getStart();
            _splitEnd = codec != null ? Long.MAX_VALUE : splitStart + _fileSplit.getLength();
            FileSystem fs = filePath.getFileSystem(conf);

            // Open the input file and position the stream at the start of the split.
            FSDataInputStream fsDataInputStream = fs.open(filePath);

            if (codec != null) {
                // Compressed data is read through the codec and skipped to the split start.
                _fileInputStream = codec.createInputStream(fsDataInputStream);
                // Codec streams cannot seek, so the decompressed bytes are skipped instead. For a
                // non-splittable compressed file the split starts at 0.
                _fileInputStream.skip(splitStart);
                // Only the first split of a file skips the header here; split starts in the
                // uncompressed case already include the header shift from getSplits.
                if (split.getStart() == 0) {
                    int bytesToSkip = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), 0);
                    _fileInputStream.skip(bytesToSkip);
                    // The split length is the compressed file length, so the size only affects
                    // progress reporting, not where reading ends.
                    _splitSize -= bytesToSkip;

                }
            } else {
                fsDataInputStream.seek(splitStart);
                _fileInputStream = fsDataInputStream;
            }

            if (codec == null) {
                // Verify that the split file size is a multiple of the binary
                // lrecl.
                if (_splitSize % _recordLength > 0) {
                    String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(conf).getString("reader.binary.incomplete.records.error.fmt.txt"),
                            _splitSize, _recordLength);
                    throw new IOException(msgDetail);
                }
            }

            // For compressed input the end position is never reached, so next() ends on a
            // short read, not on reaching _splitEnd.
            splitSize = _splitSize;
            buffer = new byte[_recordLength];
            _currentPosition = splitStart;

            if (debugEnabled) {
                logger.debug("Split start: " + splitStart);
                logger.debug("Split end: " + _splitEnd);
                logger.debug("Path of file split: " + filePath);
            }
        }

        /**
         * Implementation as required by method of RecordReader class.
         * Closes associated input stream.
         **/
        @Override
        public void close() throws IOException {
            _fileInputStream.close();
        }

        /** Implementation as required by method of RecordReader class. */
        @Override
        public LongWritable createKey() {
            return new LongWritable();
        }

        /** Implementation as required by method of RecordReader class. */
        @Override
        public BytesWritable createValue() {
            return new BytesWritable();
        }

        /** Implementation as required by method of RecordReader class. */
        @Override
        public long getPos() throws IOException {
            return _currentPosition;
        }

        /** Implementation as required by method of RecordReader class. */
        @Override
        public float getProgress() throws IOException {
            // An empty split reports full progress instead of dividing by zero.
            return splitStart == _splitEnd ? 1f : Math.min(1.0f, (_currentPosition - splitStart) / (float) splitSize);
        }

        /** Implementation as required by method of RecordReader class. */
        @Override
        public boolean next(LongWritable inKey, BytesWritable inValue) throws IOException {
            // Equality works because the position only ever moves by whole records and split sizes
            // are whole multiples of the record length.
            if (_currentPosition == _splitEnd) {
                // Done with input split.
                return false;
            }

            // Set the key equal to start position of this read.
            inKey.set(_currentPosition);

            // Read the record into the buffer
            int bytesRead = MapperUtil.fillBuffer(buffer, _fileInputStream);

            if (traceEnabled) {
                logger.trace("Read from stream: " + Arrays.toString(buffer) );
                logger.trace("Read from stream(string): " + new String(buffer));
            }

            // A short read at end of stream is dropped, not returned as a partial record.
            if (bytesRead == _recordLength) {
                // Go ahead and use this record.
                inValue.set(buffer, 0, bytesRead);
                _currentPosition += bytesRead;

                return true;
            } else {
                // We did not read a complete record.
                return false;
            }
        }
    }

}

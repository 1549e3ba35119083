package com.ralnoro.access.hadoop.ep.binary;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.BinaryInputFormat;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * This is an InputFormat used to read fix length record format files. The files
 * must contain fixed-length records for this InputFormat to read them.
 * 
 * EP server works with fixed length records and can send this to the proper
 * RecordReader.
 * 
 */

public class FixedRecLenBinaryInputFormat extends FileInputFormat<LongWritable, BytesWritable> implements
        JobConfigurable {

    /**
     * Built in configure(); getSplits calls configure itself when the framework has not, because
     * isSplitable and getRecordReader rely on it.
     */
    private CompressionCodecFactory compressionCodecs = null;
    private MetadataInfo _inputMetadataInfo = null;
    private static Logger logger = Logger.getLogger(FixedRecLenBinaryInputFormat.class);


    @Override
    public void configure(JobConf conf) {

        compressionCodecs = new CompressionCodecFactory(conf);
        _inputMetadataInfo = MapperUtil.getMetadataFromFile(conf);

        // Metadata is mandatory, since record length and header size drive both splitting and
        // reading.
        if (_inputMetadataInfo == null) {
            throw new RuntimeException(MapperUtil.getResourceBundle(conf).getString("reader.binary.input.metadata.required.error.txt"));
        }
    }

    /**
     * Logically splits the set of input files for the job.
     * 
     * Each {@link InputSplit} is then assigned to an individual
     * {@link Mapper} for processing.
     * 
     * Note: splitting a file is going to always be relative to the length
     * of the record.
     * 
     * @param jobConf
     *            job configuration.
     * @param numSplits
     *            the desired number of splits, a hint.
     * @return Array of {@link FileSplit}s for the job.
     * @throws IOException
     */
    public InputSplit[] getSplits(JobConf jobConf, int numSplits)
            throws IOException {
        
        EpConfiguration.augment(jobConf);
        
        if( compressionCodecs == null ) {
            configure(jobConf);
        }
        
        // apply the special character file name filter if so requested
        if( jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false) ) {
            setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
        }
        
        // Split sizes come from computeSplitSize below, so every split length is a multiple of the
        // record length.
        InputSplit[] splits = super.getSplits(jobConf, numSplits);
        
        // split boundaries are multiples of the record length, so with a header every split must be
        // shifted by the header bytes to keep all records within a single split.
        
        // if the File Split offset is 3, for example, need to set the FileSplit so its offset is at 3 plus the number of header lines
        // need to do this for each split, i.e. 3, 9, 15, etc.        
        int bytesToSkip = _inputMetadataInfo.getHeaderLines();
        
        if (logger.isDebugEnabled()) {
            logger.debug("Number of header lines to skip " + bytesToSkip);
        }
        
        if( bytesToSkip > 0 ) {
            // adjust the split by the number of header lines, so the map reader knows the right place to read at
            for(int i = 0; i < splits.length; i++ ) {
                FileSplit nextSplit=null;
                FileSplit currentSplit = (FileSplit)splits[i];
                if( i+1 < splits.length ) {
                    nextSplit = (FileSplit) splits[i+1];
                }
                FileSplit adjusted = null;
                // Splits of one file are assumed to be adjacent in the array; compareTo on equal
                // paths returns 0.
                if( nextSplit != null && currentSplit.getPath().compareTo(nextSplit.getPath()) == 0 ) {
                    // next split is for the same path so we just need to move the start of the split, leaving the length alone
                adjusted = new FileSplit(currentSplit.getPath(), currentSplit.getStart()+bytesToSkip, currentSplit.getLength(), currentSplit.getLocations());
                }else {
                    // make the split size smaller by the same header bytes
                    adjusted = new FileSplit(currentSplit.getPath(), currentSplit.getStart()+bytesToSkip, currentSplit.getLength()-bytesToSkip, currentSplit.getLocations());
                }
                splits[i] = adjusted;
            }
        }

        return SplitDistributor.getDistribution(jobConf, splits);
    }

    /**
     * Rounds the default split size down to a whole number of records, but never below one record.
     * Example: default 1000, record 300 gives 900; default 200 gives 300. A record length of 0
     * would divide by zero.
     */
    protected long computeSplitSize(long goalSize, long minSize, long blockSize) {
        
        int recordLen = _inputMetadataInfo.getRecordLength();
        if (logger.isDebugEnabled()) {
            logger.debug("Record length from metadata : " + recordLen);
        }

        long defaultSize = super.computeSplitSize(goalSize, minSize, blockSize);
        if (defaultSize < recordLen) {
            return recordLen;
        } else {
            long splitSize = (long) Math.floor((double) defaultSize / recordLen) * recordLen;
            if (logger.isDebugEnabled()) {
                logger.debug("Calculated split size: " + splitSize);
            }
            return splitSize;
        }
    }

    @Override
    protected boolean isSplitable(FileSystem fs, Path file) {
        return isSplitable(file);
    }

    /**
     * Uncompressed files and splittable codecs can be split; any other codec keeps the whole file
     * in one split.
     */
    private boolean isSplitable(Path file) {
        CompressionCodec codec = compressionCodecs.getCodec(file);

        if (null == codec) {
            return true;
        }
        return codec instanceof SplittableCompressionCodec;
    }

    public RecordReader<LongWritable, BytesWritable> getRecordReader(
            InputSplit split, JobConf jobConf, Reporter reporter)
            throws IOException {

        reporter.setStatus(split.toString());
        
        // The SuperReader path, when enabled, takes precedence over both local readers.
        if (SuperReader.isEnabled(jobConf)) {
            return new SuperReader<>( jobConf, (FileSplit) split, reporter, BinaryInputFormat.class.getName() );
        }

        Path file = ((FileSplit) split).getPath();
        // The codec is chosen by file name; the compressed reader handles the header skip itself.
        if (compressionCodecs.getCodec(file) == null) {
            return new FixedRecLenBinaryRecordReader(jobConf, (FileSplit) split,reporter);
        } else {
            return new CompressedFixedRecLenBinaryRecordReader(jobConf, (FileSplit) split, reporter);
        }
    }
}

/*
 * Cuts flat files of fixed-length binary records into splits that hold whole records and gives
 * each split a BinaryReader. configure() loads the record metadata and a codec factory and must
 * run before splitting; getSplits calls it itself while the factory is still null. Split sizes are
 * rounded down to a multiple of the record length, and files under a non-splittable codec are kept
 * whole. A header size from the metadata moves every split start past the header.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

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

/**
 * <p>InputFormat for fixed length binary records.</p>
 * <p>BinaryReader is served by this BinaryInputFormat</p>
 *  
 */

@SuppressWarnings( "rawtypes" )		// JobConfigurable doesn't have generic args ...
public class BinaryInputFormat extends FileInputFormat<LongWritable, BytesWritable> implements JobConfigurable{

	private CompressionCodecFactory codecFactory = null;
	/**
	 * Record length and header size come from here; configure() throws if no metadata is found, so
	 * later methods read it without a null check.
	 */
	private MetadataInfo inputMetadataInfo = null;

	public void configure(JobConf conf) 
	{
		codecFactory = new CompressionCodecFactory(conf);

		// Get input metadata from a file - required for Binary processing
		inputMetadataInfo = MapperUtil.getMetadataFromFile(conf);
		if (inputMetadataInfo == null) {
			  throw  new RuntimeException(MapperUtil.getResourceBundle(conf).getString("reader.binary.input.metadata.required.error.txt"));
		}
	}

	@Override
	public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException 
	{
		if( codecFactory == null) {						// configure() has not been called yet
			this.configure(job);
		}
		// The file name filter is installed only when the job sets this flag, which defaults to
		// false.
		if( job.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false ))
		{
			setInputPathFilter(job, SpecialCharFileNameFilter.class);
		}
		InputSplit[] splits = super.getSplits(job, numSplits);
		// The header count is applied as a byte offset: every split start moves forward by it, but
		// only a file's last split also loses it from its length. Example: a 2000-byte file with a
		// 100-byte header and 50-byte records, split at 1000, becomes [100,1100) and [1100,2000),
		// so the splits stay contiguous and both hold whole records.
		int bytesToSkip = inputMetadataInfo.getHeaderLines();
		if (bytesToSkip > 0){
			for (int i=0; i<splits.length;i++){
				FileSplit nextSplit = null;
				FileSplit currentSplit = (FileSplit)splits[i];
				if ((i+1)<splits.length){
					nextSplit = (FileSplit)splits[i+1];
				}
				FileSplit adjusted = null;
				// Consecutive splits with equal paths are treated as the same file, so this
				// depends on super.getSplits listing each file's splits next to each other.
				if ((nextSplit != null) && (currentSplit.getPath().compareTo(nextSplit.getPath()) == 0)){// Still read from the same file
					adjusted =new FileSplit( currentSplit.getPath()										// Convenience value
					        				 ,currentSplit.getStart()+bytesToSkip								// Starting offset of this file split
					        				 ,currentSplit.getLength()											// Actual length of this file split
					        				 ,currentSplit.getLocations());										// Host locations
				}else{
					adjusted =new FileSplit( currentSplit.getPath()											// Convenience value
			        				 		,currentSplit.getStart()+bytesToSkip								// Starting offset of this file split
			        				 		,currentSplit.getLength()-bytesToSkip								// Actual length of this file split
			        				 		,currentSplit.getLocations());										// Host locations	
				}
				splits[i] = adjusted;
			}
		}
		return splits;
	}
	
	@Override
	protected long computeSplitSize(long goalSize, long minSize, long blockSize)
	{
		long splitSize;
        int  recordLen   = inputMetadataInfo.getRecordLength();
		long defaultSize = super.computeSplitSize(goalSize, minSize, blockSize);
		 
		// A default smaller than one record still yields a split of exactly one record.
		if( defaultSize < recordLen )
		{
			return( recordLen );
		}
		// Example: a default of 134217728 bytes with 1000-byte records gives floor(134217.728) *
		// 1000 = 134217000.
		splitSize = (long)Math.floor((double)defaultSize/(double)recordLen) * (long)recordLen;
		return( splitSize );
	}

    @Override
    protected boolean isSplitable(FileSystem fs, Path file) {
        return( isSplitable(file) );
    }
    
    /**
     * Files with no matching codec are splittable; compressed files are splittable only when the
     * codec implements SplittableCompressionCodec.
     */
    private boolean isSplitable(Path file) {
    	
        CompressionCodec codec = codecFactory.getCodec(file);
        if (null == codec) {
            return true;
        }
        return (codec instanceof SplittableCompressionCodec);
    }
	
	public RecordReader<LongWritable, BytesWritable> 
				getRecordReader(InputSplit inputSplit,
								JobConf 	 jobConf, 
								Reporter 	 reporter) throws IOException 
	{
		return new BinaryReader( jobConf, (FileSplit) inputSplit, reporter);
	}
}

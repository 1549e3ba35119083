package com.ralnoro.access.hadoop.ca.input.hcat;

import com.ralnoro.access.hadoop.ca.hcat.ContextFactory;
import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperUtil;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.hive.hcatalog.mapreduce.HCatSplit;
import org.apache.log4j.Logger;

/**
 * A wrapper that adapts HCatInputFormat (the mapreduce variety) to
 * InputFormat<LongWritable, HCatRecord> (i.e. it adapts HCatInputFormat to the
 * mapred variety).
 *
 */
public class HCatWrapperInputFormat implements InputFormat<LongWritable, HCatRecord>, JobConfigurable {


	/**
	 * One static instance shared by every wrapper; configure() replaces it, which changes what all
	 * instances read.
	 */
	private static HCatInputFormat inner = new HCatInputFormat();
	private static final Logger logger = Logger.getLogger(HCatWrapperInputFormat.class);
	private final boolean debugEnabled = logger.isDebugEnabled();
	
	@Override
	public RecordReader<LongWritable, HCatRecord> getRecordReader(
			InputSplit mapredSplit, JobConf conf, Reporter reporter)
			throws IOException {

		// The split must be an HCatWrapperInputSplit from getSplits; any other type throws
		// ClassCastException.
		org.apache.hadoop.mapreduce.InputSplit split = ((HCatWrapperInputSplit)mapredSplit).getInnerSplit();
		TaskAttemptContext taskContext = ContextFactory.newTaskAttemptContext(conf);
		
		try {
			org.apache.hadoop.mapreduce.RecordReader<WritableComparable, HCatRecord> recordReader = inner.createRecordReader(split, taskContext);
			return new HCatWrapperRecordReader(recordReader, split, conf, reporter, taskContext);
		} catch (InterruptedException e) {
			// Interrupts are rethrown unchecked because the mapred signature allows only
			// IOException.
			throw new CodeAcceleratorException(e);
		} 

	}

	@SuppressWarnings("unchecked")
	@Override
	public InputSplit[] getSplits(JobConf conf, int numSplits)
			throws IOException {
		
		// Add site properties to ensure we have the locations of
		// namenode, etc.
		EpConfiguration.augment(conf);

		try {
			JobContext jobContext = ContextFactory.newJobContext(conf, null, null);
			List<org.apache.hadoop.mapreduce.InputSplit> mapreduceSplits = inner.getSplits(jobContext);

			int splitCount = mapreduceSplits.size();
			HCatWrapperInputSplit[] mapredSplits = new HCatWrapperInputSplit[splitCount];
			for (int i = 0; i < splitCount; i++) {
				// Each mapreduce split is cast to HCatSplit, which readFields in the split wrapper
				// relies on to deserialize it again.
				HCatWrapperInputSplit wrappedSplit = new HCatWrapperInputSplit((HCatSplit)mapreduceSplits.get(i));

				mapredSplits[i] = wrappedSplit;

			}
			return mapredSplits;
		} catch (InterruptedException e) {
			throw new CodeAcceleratorException(e);
		}
	}
	
	/**
	 * Set properties on the wrapped HCatInputFormat. This is a method not
	 * available on the standard InputFormat.
	 */
	public void setProperties(Properties properties) throws IOException {
		// Sets properties on the shared static instance, which configure() may later replace.
		inner.setProperties(properties);
	}

	/* (non-Javadoc)
	 * @see org.apache.hadoop.mapred.JobConfigurable#configure(org.apache.hadoop.mapred.JobConf)
	 */
	@Override
	public void configure(JobConf conf) {
		// This flag makes configure idempotent; once set, later calls leave the HCatalog setup and
		// metadata as they are.
		boolean hasMetadata = conf.getBoolean(CodeAcceleratorParms.HCAT_INPUT_CONFIGURED.getConfigParm(), false);
		//if we already have metadata, skip ahead
		if (!hasMetadata) {
			String dbName = null;
			String tableName = null;
			boolean isHDMDProvided = false;
			//check if metadata already exists for this HCatalog job
			String metadataLocation = conf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(),"").trim();
			if (!metadataLocation.isEmpty()) {
				//if value was set for the metadata location, then verify that this file actually exists
				try {
					Path metaPath = new Path(metadataLocation);
					FileSystem fs = metaPath.getFileSystem(conf);
					// The file must exist; a configured path that is missing is handled as if no
					// metadata were given.
					isHDMDProvided = fs.exists(metaPath);
				} catch (IOException e) {
					//indicates error accessing Filesystem
					throw new CodeAcceleratorException(e);
				}
			}
			
			//if metadata specified, then we pull database and table name from the HDMD file itself
			if (isHDMDProvided) {
				// Table and database names from the metadata file overwrite any values already in
				// the conf.
				MetadataInfo inputMetadata = MapperUtil.getMetadataFromFile(conf);
				dbName = inputMetadata.getSchemaName();
				tableName = inputMetadata.getTableName();
				
				//we might have these properties set already, so override if necessary
				conf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), dbName);
				conf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), tableName);
			} else {
				//if HDMD isn't provided, pull DB/table name from configuration
				dbName = conf.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm());
				// Only the table name is required; dbName may stay null and is passed on as is.
				tableName = conf.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "").trim();
			}
			
			if (tableName == null || tableName.length() == 0) {
				throw new IllegalArgumentException(CodeAcceleratorParms.HCAT_TABLE.getConfigParm());
			}
	
			logger.info("Using HCatalog to read data from " + dbName + "." + tableName);
			logger.info("Configuring HCatalog.");
			try {
				inner = HCatWrapperUtil.configureHCatalog(conf, dbName, tableName);
	
				// Metadata is generated only when no existing file was found, so a supplied file
				// is never overwritten here.
				if (!isHDMDProvided) {
					HCatWrapperUtil.generateHDMD(conf, dbName, tableName);
				}

				if (debugEnabled) {
					logger.debug("Metadata for this input can be found at " + conf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm()));
				}
			
				//indicate that configuration for HCat input has been generated
				conf.setBoolean(CodeAcceleratorParms.HCAT_INPUT_CONFIGURED.getConfigParm(), true);
				
			} catch (IOException  e) {
				throw new CodeAcceleratorException(e);
		    }
		}
	}
	
}

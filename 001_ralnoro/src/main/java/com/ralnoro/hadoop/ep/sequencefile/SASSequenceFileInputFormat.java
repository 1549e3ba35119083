/*
 * Old-API Hadoop input format that reads sequence files as RecordKey and RecordValue pairs.
 * getSplits first augments the job configuration and, when the special-character flag is true,
 * installs a file-name path filter, then leaves the splitting to SequenceFileInputFormat.
 * getRecordReader loads the sequence-file metadata named by the job's input parameter and queries
 * the cluster's active trackers before it creates a SASSequenceFileRecordReader over the split.
 */
package com.ralnoro.hadoop.ep.sequencefile;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.logging.AbstractLogger;
import com.ralnoro.hadoop.ep.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.hadoop.mapred.ClusterStatus;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;

public class SASSequenceFileInputFormat extends
		SequenceFileInputFormat<RecordKey, RecordValue> {

	static private AbstractLogger logger = LoggerFactory
			.getLogger(SASSequenceFileInputFormat.class);

	public SASSequenceFileInputFormat() {
		logger.info("SASSequenceFileInputFormat has been instantiated ...");
	}

	/**
	 * The split must be a FileSplit, since it is cast both for logging and for the reader, and any
	 * other split type throws ClassCastException.
	 */
	@Override
	public RecordReader<RecordKey, RecordValue> getRecordReader(InputSplit split, JobConf jobConf,
			Reporter reporter) throws IOException {

		final String method = "getRecordReader";
		if (logger.isTrace)
			logger.entry(method);
		
		SASSequenceFileRecordReader sasRecordReader = null;
		reporter.setStatus(split.toString());
		MetadataInfo meta = null;
		try {
			// The metadata lookup runs before the reader is built, so missing or unreadable
			// metadata stops here, with MetadataException wrapped in IOException.
			meta = getMetadataInfo(jobConf);
		} catch (MetadataException e) {
			throw new IOException(e);
		}


		// This contacts the cluster through a new JobClient, and an IOException from the status
		// call aborts reader creation.
		getActiveServers(jobConf);

		logger.info("Split path = " + ((FileSplit)split).getPath());

		sasRecordReader = new SASSequenceFileRecordReader(jobConf, (FileSplit) split, reporter);

		if (logger.isTrace)
			logger.exit(method);
		return sasRecordReader;
	}

	private MetadataInfo getMetadataInfo(JobConf jobConf)
			throws IOException, MetadataException {
		String inputFileName = jobConf
				.get(InputParms.SAS_EP_INPUT.getConfigParm());
		MetadataInfo metaDataInfo = UtilityFunctions.getSequenceFileMetadata(
				jobConf, inputFileName);
		return metaDataInfo;
	}
	
	/**
	 * Returns the host part of each active tracker name, in the order the cluster status
	 * collection iterates.
	 */
	private List<String> getActiveServers(JobConf jobConf) throws IOException
	{
		final String method = "getActiveServers";
		
		if (logger.isTrace)
			logger.entry(method);
		List<String> servers = new ArrayList<>();
		JobClient jobClient = new JobClient(jobConf);
		ClusterStatus detailedStatus = jobClient
				.getClusterStatus(true);
		Collection<String> activeTrackers = detailedStatus
				.getActiveTrackerNames();
		Iterator<String> it = activeTrackers.iterator();
		while (it.hasNext()) {
			String server = it.next();
			
			if (logger.isTrace) {
				logger.debug("Server: " + server);
			}
			
			// Take the part between the first '_' and the first ':'
			StringTokenizer token1 = new StringTokenizer(server, ":");
			// Example: "a_b_c:d" gives the first token "a_b_c", then "a" is skipped and "b" is
			// kept; a name with no '_' before the first ':' throws NoSuchElementException.
			StringTokenizer token2 = new StringTokenizer(token1.nextToken(), "_");					
			token2.nextToken();  			
			servers.add(token2.nextToken());
		}
		
		if (logger.isTrace)
			logger.exit(method);
		
		return servers;
		
	}

	/**
	 * EpConfiguration.augment runs before the flag lookup and super.getSplits, so both see the
	 * augmented configuration.
	 */
	@Override
	public InputSplit[] getSplits(JobConf job, int numSplits)
			throws IOException {

		// Augment job configuration
		EpConfiguration.augment(job);

		// If requested, enable the path filter for file names with special characters
		if (job.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false)) {
			setInputPathFilter(job, SpecialCharFileNameFilter.class);
		}
		
		InputSplit[] splits = super.getSplits(job, numSplits);

		// Split details are logged only at trace level, and each split is cast to FileSplit for
		// this.
		if (logger.isTrace) {
			logger.debug("Called SASSequenceFileInputFormat getSplits() and returned "
					+ splits.length);
			for (int i = 0; i < splits.length; i++) {
				FileSplit split = (FileSplit) splits[i];
				logger.debug("Path=" + split.getPath()
						+ " Split Start " + split.getStart() + " Length="
						+ split.getLength());
				String[] locations = split.getLocations();
				for (int j = 0; j < locations.length; j++) {
					logger.debug("    Host location = " + locations[j]);
				}
			}
		}
		return splits;
	}


}

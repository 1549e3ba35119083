/*
 * Builds input splits and record readers for Hadoop sequence files in the old mapred API.
 * getSplits augments the job configuration, optionally installs a file-name filter, lets the
 * parent class compute splits and then passes them to SplitDistributor for the final result.
 * getRecordReader uses SuperReader when the job enables it, and otherwise
 * EpSequenceFileRecordReader with column metadata loaded from the job.
 */
package com.ralnoro.access.hadoop.ep.sequence;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.SequenceInputFormat;

import java.io.IOException;

import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;

/**
 * Plug-in to support Hadoop Sequence files.
 */
public class EpSequenceFileInputFormat<K, V> extends SequenceFileInputFormat<K, V>
{
    /**
     * Generates the input splits, optionally filtering out file names with special characters,
     * and passes them to the split distributor.
     */
    @Override
    public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException
    {
        // The configuration is augmented before anything reads it, so the flag check and the
        // parent split computation both see the augmented job.
        EpConfiguration.augment(job);
        if (job.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false))
        {
            // The filter is registered before super.getSplits, so the parent's file listing
            // applies it; when the flag is absent it defaults to false.
            setInputPathFilter(job, SpecialCharFileNameFilter.class);
        }
        InputSplit[] splits = super.getSplits(job, numSplits);
        return SplitDistributor.getDistribution(job, splits);
    }

    @Override
    public RecordReader<K, V> getRecordReader(InputSplit genericSplit, JobConf jobconf, Reporter reporter)
            throws IOException
    {
        if (SuperReader.isEnabled(jobconf))
        {
            // The split must be a FileSplit here and in the other branch, or the cast throws
            // ClassCastException.
            return new SuperReader<K, V>(jobconf, (FileSplit) genericSplit, reporter, SequenceInputFormat.class.getName());
        } 
        else
        {
            // Column metadata is loaded only on this path, once per reader created.
            MetadataInfo meta = MapperUtil.getMetadataFromFile(jobconf);
            return new EpSequenceFileRecordReader<K, V>(jobconf, (FileSplit) genericSplit, meta, reporter);
        }
    }
}

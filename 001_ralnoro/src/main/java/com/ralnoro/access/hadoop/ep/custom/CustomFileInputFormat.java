/*
 * Plugs a user-chosen input format, named in the job's metadata file, into the job.
 * CustomFileUtils builds that format on each call, and its splits and record readers are either
 * passed through or wrapped. Splits are regrouped by SplitDistributor unless an HCatalog reader
 * framework is chosen and the user format returned an HCatWrapperInputSplit array. Record readers
 * come from SuperReader when it is enabled; otherwise the user reader is wrapped in
 * CustomHCatRecordReader or CustomFileRecordReader, which both read their settings from the same
 * JobConf.
 */
package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputSplit;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.CustomInputFormat;

import java.io.IOException;

import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * 
 * This input format handles input using custom user input format.
 * 
 */
public class CustomFileInputFormat<K, V> extends FileInputFormat<K, V> {

    @Override
    public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {

        // Runs before the user format is created, so that format is built and configured from the
        // augmented JobConf.
        EpConfiguration.augment(jobConf);

        InputFormat<K, V> userInputFormat = (InputFormat<K, V>) CustomFileUtils.createUserInputFormat(jobConf);
        InputSplit[] splits = userInputFormat.getSplits(jobConf, numSplits);

        // Each HCatalog branch needs both the framework name and the array's runtime type.
        // instanceof on an array tests its component type, so an Object[] holding
        // HCatWrapperInputSplit elements still takes the else branch.
        String readerFramework = jobConf.get("sas.ep.reader.framework", "superreader");
        if (readerFramework.equalsIgnoreCase("hcatserial") && (splits instanceof HCatWrapperInputSplit[])) {
            jobConf.setJobName("SASEP HCat Serializer"); // SASEP : Hcat
                                                         // Serializer
        } else if (readerFramework.equalsIgnoreCase("hcatconventional") && (splits instanceof HCatWrapperInputSplit[])) {
            jobConf.setJobName("SASEP HCat Conventional"); // SASEP : Hcat
                                                           // Conventional
        } else {
            // Any other framework value, including the default "superreader", regroups the user
            // splits.
            return SplitDistributor.getDistribution(jobConf, splits);
        }
        return splits;
    }

    @Override
    public RecordReader<K, V> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {

        // SuperReader takes the split as a FileSplit, so this path needs the user format to
        // produce FileSplit instances.
        if (SuperReader.isEnabled(jobConf)) {
            return new SuperReader<K, V>(jobConf, (FileSplit) split, reporter, CustomInputFormat.class.getName());
        } else {
            InputFormat<K, V> userInputFormat = (InputFormat<K, V>) CustomFileUtils.createUserInputFormat(jobConf);
            RecordReader<K, V> userReader = userInputFormat.getRecordReader(split, jobConf, reporter);
            RecordReader<K, V> reader = null;
            String readerFramework = jobConf.get("sas.ep.reader.framework", "superreader");
            // The HCatalog reader is chosen only when hcatserial is set and the user format is
            // itself an HCatWrapperInputFormat; every other case gets the generic file reader.
            if (readerFramework.equalsIgnoreCase("hcatserial") && (userInputFormat instanceof HCatWrapperInputFormat)) {
                CustomHCatRecordReader<V, K> customRecordReader = new CustomHCatRecordReader<V, K>(jobConf, reporter);
                customRecordReader.setRecordReader(userReader);
                reader = customRecordReader;
            } else {
                CustomFileRecordReader<V, K> customRecordReader = new CustomFileRecordReader<V, K>(jobConf, reporter);
                customRecordReader.setRecordReader(userReader);
                reader = customRecordReader;
            }
            return reader;
        }
    }
}

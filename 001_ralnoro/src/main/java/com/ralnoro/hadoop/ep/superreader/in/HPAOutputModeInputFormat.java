package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.config.EpConfiguration;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Input format that reads HPA output files, logging the location of each split.
 */

public class HPAOutputModeInputFormat extends FileInputFormat<LongWritable, BytesWritable>{
    private static final Logger logger =Logger.getLogger(HPAOutputModeInputFormat.class);
    
    		@Override
		public InputSplit[] getSplits(JobConf jobConf, int numSplits)
				throws IOException {
				EpConfiguration.augment(jobConf);
			return super.getSplits(jobConf, numSplits);
		}

	/**
         * Logs the split's path, offset, length and hosts and returns the reader for it.
         * @param split Split of HDFS HPA output file
         * @param job configuration of the MapReduce job
         * @param reporter Reporter to check the progress of the job
         */
	@Override
	public RecordReader<LongWritable, BytesWritable> getRecordReader(InputSplit split,JobConf job,Reporter reporter) throws IOException {
        
            FileSplit fileSplit = (FileSplit) split;
            String [] hostList=fileSplit.getLocations();
            logger.info("============================================");
            logger.info("Path=" +fileSplit.getPath().toString()+ " Offset="+fileSplit.getStart() + "  Length="+fileSplit.getLength());
            for (int l=0;l<hostList.length;l++)
            logger.info("Host assigned to this split = " + hostList[l]);
            return new HPAOutputModeReader(reporter);
        }
}

/*
 * File output committer whose job commit and job abort both only delete the job's temporary files
 * through UtilityFunctions, without calling the FileOutputCommitter versions of those steps.
 */
package com.ralnoro.access.hadoop.ca;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.IOException;

import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.hadoop.mapred.JobContext;

public class DefaultOutputCommiter extends FileOutputCommitter {

    @Override
    public void commitJob(JobContext context) throws IOException {
        UtilityFunctions.deleteTemporaryFiles(context.getJobConf());

    }


    public void abortJob(JobContext context) throws IOException {
        UtilityFunctions.deleteTemporaryFiles(context.getJobConf());
    }
}

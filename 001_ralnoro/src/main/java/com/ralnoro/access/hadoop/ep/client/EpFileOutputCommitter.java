/*
 * Commits and cleans up task and job output for old-API MapReduce jobs, with a separate path when
 * output goes to an HCatalog table through HCatWrapperOutputFormat. isHCatalogOutput picks that
 * path in setupJob, commitTask and commitJob: setupJob creates the table, commitTask points the
 * work output dir at the attempt directory, and commitJob commits the table after the file commit.
 * For plain file output, commitTask deletes empty data files from the attempt directory before the
 * base commit runs. commitJob and abortJob both end by tearing down the native interface through
 * OutputCommitterHelper.
 */
package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.output.OutputCommitterHelper;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.TaskAttemptContext;
import org.apache.log4j.Logger;

/**
 * Class to handle the temporary output files commit.
 *
 */
public class EpFileOutputCommitter extends FileOutputCommitter {
  private static final Logger logger = Logger.getLogger(EpFileOutputCommitter.class);

  private static final String PART_FILE_PREFIX = "part-";

  @Override
  public boolean needsTaskCommit(TaskAttemptContext context) throws IOException {
    // Always true, so commitTask runs for every attempt, even one that wrote nothing, and the
    // cleanup or HCatalog task commit below still happens.
    return true;
  }

  @Override
  public void setupTask(TaskAttemptContext context) throws IOException {
    // Does not call super.setupTask, so the base class does no task setup here.
    logger.info("Setup task has been called.");
    //nothing to do here with the temporary file.
  }

  @Override
  public void abortTask(TaskAttemptContext context) throws IOException {
    logger.info("Abort task has been called.");
    super.abortTask(context);
  }

  @Override
  public void commitTask(TaskAttemptContext context) throws IOException {

    JobConf jobConf = context.getJobConf();

    //For HCatWrapperOutputFormat, point the work output dir at the task attempt path before committing.
    if (isHCatalogOutput(jobConf)) {

      Path outputPath = FileOutputFormat.getOutputPath(jobConf);
      Path attemptPath = org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter.getTaskAttemptPath(
              context, outputPath);
      // Sets the old-style work output key to the attempt directory that the new-API committer
      // derives from the same output path, before both the base commit and the HCatalog task
      // commit run.
      context.getConfiguration().set("mapred.work.output.dir", attemptPath.toString());

      super.commitTask(context);

      //commit the HCatalog task output.
      OutputCommitterHelper.commitTaskHCatalog(context);
      // Returns early, so the empty-file cleanup below never runs for HCatalog output.
      return;
    }

    logger.info("Commit task has been called.");

    //delete empty output files left by the task.
    Path outputPath = FileOutputFormat.getOutputPath(jobConf);
    //output/_temporary/_attemptID
    Path taskTempOutputPath = new Path(outputPath, "_temporary/_" + context.getTaskAttemptID().toString());
    logger.info("Deleting empty files under: " + taskTempOutputPath);
    FileSystem fs = taskTempOutputPath.getFileSystem(jobConf);

    if (fs.exists(taskTempOutputPath)) {
      FileStatus taskOutputPathFileStatus = fs.getFileStatus(taskTempOutputPath);

      if (taskOutputPathFileStatus.isDirectory()) {
        FileStatus[] filestats = fs.listStatus(taskTempOutputPath);

        for (FileStatus filestat : filestats) {

          //We will only delete the empty data files and not the output meta xml files.
          String fileName = filestat.getPath().getName();

          // Deletes only zero-length files whose names start with "part-" or "sasdata"; an empty
          // sasdata file goes, while an empty sasmeta metadata file stays because its name does
          // not match.
          if (filestat.getLen() == 0
                  && (fileName.startsWith(PART_FILE_PREFIX.toLowerCase())
                          || fileName.startsWith(PART_FILE_PREFIX) || fileName.startsWith(Constants.MAPREDUCE_OUTPUT_FILENAME_PREFIX))) {
            logger.info("Deleting empty output file " + filestat.getPath());
            fs.delete(filestat.getPath(), true);
          }
        }
      }
    }

    // Runs after the deletions, so the empty data files are gone before the base class commits the
    // attempt's output.
    super.commitTask(context);
  }

  @Override
  public void setupJob(JobContext context) throws IOException {
    logger.info("Setup job has been called.");

    JobConf jobConf = context.getJobConf();

    // The HCatalog table is created before the base job setup.
    if (isHCatalogOutput(jobConf))
      OutputCommitterHelper.createHCatalogOutputTable(jobConf);

    super.setupJob(context);
  }

  @Override
  public void commitJob(JobContext context) throws IOException {
    logger.info("Commit job has been called.");

    JobConf jobConf = context.getJobConf();

    boolean isHPAInputMode = MapperUtil.isGridInputMode(jobConf);
    boolean isHPAOutputMode = MapperUtil.isGridOutputMode(jobConf);

    // The context file is written before the base job commit, in either grid input or grid output
    // mode.
    if (isHPAInputMode || isHPAOutputMode)
      OutputCommitterHelper.createHPAContextFile(context);

    super.commitJob(context);

    // Runs after the base file commit.
    if (isHCatalogOutput(jobConf))
      OutputCommitterHelper.commitJobHCatalog(context);

    //Clean up the SAS Embedded Process native interface.
    OutputCommitterHelper.destroyEPNativeInterface();
  }

  @Override
  public void abortJob(JobContext context, int state) throws IOException {

    JobConf jobConf = context.getJobConf();
    Path outputPath = FileOutputFormat.getOutputPath(jobConf);
    FileSystem fs = outputPath.getFileSystem(jobConf);

    logger.info("Aborting SAS Embedded Process with runstate: " + JobStatus.getJobRunState(state));

    //Delete the entire output directory.
    if (fs.exists(outputPath) == true) {
      logger.info("Deleting output folder  : " + outputPath);
      fs.delete(outputPath, true);
    }

    //Delete the entire output metadata.
    String outputMetadataName = jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());

    // The metadata path from SAS_EP_OUTPUT_METADATA is checked and deleted with the output path's
    // file system; if the key is unset, this step is skipped.
    if (outputMetadataName != null) {
      Path metadataNamePath = new Path(outputMetadataName);

      if (fs.exists(metadataNamePath) == true) {
        logger.info("Deleting output metadata: " + metadataNamePath);
        fs.delete(metadataNamePath, true);
      }
    }

    //Clean up the SAS Embedded Process native interface.
    OutputCommitterHelper.destroyEPNativeInterface();
  }

  /**
   * True only when HCAT_TABLE_OUT is set and non-empty, and either the job's output format class
   * or SAS_EP_OUTPUT_FORMAT_CLASS names HCatWrapperOutputFormat; an empty table name gives false.
   */
  private boolean isHCatalogOutput(JobConf jobConf) {
    String outputTableName = jobConf.get(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm());
    String outputFormatClass = jobConf.getOutputFormat().getClass().getName();
    String epOutputFormatClass = jobConf.get(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm());
    boolean isHCat = (outputTableName != null && outputTableName.length() > 0);

    isHCat = isHCat && (outputFormatClass.equals(HCatWrapperOutputFormat.class.getName()) || HCatWrapperOutputFormat.class.getName().equals(epOutputFormatClass));

    return isHCat;
  }
}

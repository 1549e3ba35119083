/*
 * A Hadoop mapred input format that hands splitting and reading to an inner input format chosen
 * from the file type in the input HDMD metadata. getSplits augments the job configuration and
 * rejects an embedded process version below 15000. It then builds splits from the inner format and
 * deletes temporary files if that step throws an IOException. getRecordReader checks the file type
 * name against FileType, builds the same kind of inner format, and wraps its reader in a
 * HadoopFileReader that turns inner records into key and value bytes. configure must run before
 * isSplitable for compression to be taken into account.
 */
package com.ralnoro.spark.ep.channels.file;

import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/*******************************************************************/
/** HadoopFileInputFormat class
 *
 */

public class HadoopFileInputFormat extends FileInputFormat<Writable, Writable> implements JobConfigurable
{
  private static final Logger logger = Logger.getLogger(HadoopFileInputFormat.class);
  /**
   * Stays null until configure runs; isSplitable treats a null factory as splittable.
   */
  private CompressionCodecFactory compressionCodecs = null;

  @Override
  public void configure(JobConf _conf)
  {
    this.compressionCodecs = new CompressionCodecFactory(_conf);
  }

  @Override
  public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException
  {
    // Augmented first, so that the version lookup and the split computation both read the
    // augmented configuration.
    EpConfiguration.augment(jobConf);

    int epVersion = Version.getEPVersion(jobConf);
    if (epVersion < 15000)
    {
      throw new IOException("Embedded Process installed on the server is not supported.");
    }
    try
    {
      return getSplitsFromInnerInputFormat(jobConf, numSplits);
    }
    catch(IOException _e)
    {
      // Make sure we delete any temporary files as we are failing
      UtilityFunctions.deleteTemporaryFiles(jobConf);
      // The same exception is rethrown after cleanup, so callers see the inner failure unchanged.
      throw _e;
    }
  }

  @Override
  public RecordReader<Writable, Writable> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException
  {
    Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
    String fileType = hdmd.getFileType().getName();
    // Validates the file type name
    FileType.valueOf(fileType.toUpperCase());
    // The third argument is true here and in the split path, so splits and readers come from the
    // same kind of inner format.
    InputFormat<Writable, Writable> innerInputFormat = UtilityFunctions.constructInputFormatClass(jobConf, fileType, true);
    RecordReader<Writable, Writable> innerReader = null;

    innerReader = innerInputFormat.getRecordReader(split, jobConf, reporter);

    logger.info("Inner input format  [" + innerInputFormat.getClass().getName() + "]");
    logger.info("Inner record reader [" + innerReader.getClass().getName() + "]");

    return new HadoopFileReader(innerReader, jobConf, hdmd);
  }

  @Override
  protected boolean isSplitable(FileSystem fs, Path filename)
  {
    // A path whose suffix maps to a known codec is not split; for example, data.gz returns false
    // while a plain data.txt returns true.
    return (this.compressionCodecs != null ? this.compressionCodecs.getCodec(filename) == null : true);
  }

  private InputSplit[] getSplitsFromInnerInputFormat(JobConf jobConf, int numSplits) throws IOException
  {
    // The input HDMD must be defined by the client
    String inputHDMDFileName = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
    // Only the presence of the metadata file name is checked here; the HDMD itself is loaded
    // through the singleton factory below.
    if (inputHDMDFileName == null)
    {
      throw new IOException("Input metatdata must be provided.");
    }

    Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
    String fileType = hdmd.getFileType().getName();

    // Construct the Inner InputFormat class
    if ( fileType.equals("JSON") ) {
    	// Split computation refuses the exact, case-sensitive type name JSON before any inner
    	// format is constructed.
    	throw new IOException("JSON is no supported.");
    }
    InputFormat<Writable, Writable> innerInputFormat = UtilityFunctions.constructInputFormatClass(jobConf, fileType, true);

    logger.info("Inner file input format class name [" + innerInputFormat.getClass().getName() + "]");

    return innerInputFormat.getSplits(jobConf, numSplits);
  }
}

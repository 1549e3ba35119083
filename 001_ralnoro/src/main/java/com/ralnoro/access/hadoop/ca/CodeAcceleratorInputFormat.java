/*
 * Reads a job's input through an inner FileInputFormat chosen by the file type named in metadata
 * loaded from the job configuration. configure must run before getSplits or getRecordReader,
 * because it builds both the inner format and the compression codec factory. When the inner format
 * yields no splits, a single zero-length split over a configuration file is returned instead, so
 * the job still gets one map task. CodeAcceleratorRecordReader wraps the inner reader and returns
 * no records for any zero-length split.
 */
package com.ralnoro.access.hadoop.ca;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.InvalidInputException;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class CodeAcceleratorInputFormat<K, V> extends FileInputFormat<K, V> implements JobConfigurable {

  private static final Logger logger = Logger.getLogger(CodeAcceleratorInputFormat.class);
  /**
   * Log levels are sampled once at construction, so a later level change is not seen by this
   * instance.
   */
  private final boolean debugEnabled;
  private final boolean infoEnabled;
  /**
   * Stays null until configure runs.
   */
  private CompressionCodecFactory compressionCodecs = null;
  private FileInputFormat<K, V> inputFormat;

  public CodeAcceleratorInputFormat() {
    debugEnabled = logger.isDebugEnabled();
    infoEnabled = logger.isInfoEnabled();
  }

  @Override
  public void configure(JobConf conf) {
    MetadataInfo metadataInfo = MapperUtil.getMetadataFromFile(conf);

    if (debugEnabled) {
      // The client locale is logged only when a language is set; a country is appended after an
      // underscore, so "en" and "US" print as en_US.
      String language = conf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), null);
      if (conf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), null) == null) {
        logger.debug("Using server locale: " + Locale.getDefault());
      } else {
        String country = conf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), null);
        logger.debug("Using client locale: " + language.trim() + (country != null ? "_" + country.trim() : ""));
      }
    }

    // determine if hdmd metadata available
    if (metadataInfo == null) {
      // Metadata is required; without it configure fails before any other state is set.
      throw new CodeAcceleratorException(MapperUtil.getResourceBundle(conf).getString("reader.binary.input.metadata.required.error.txt"));
    }

    compressionCodecs = new CompressionCodecFactory(conf);

    String inputFileType = metadataInfo.getFileType();

    if (debugEnabled) {
      logger.debug("configure(): Input file type from HDMD: " + inputFileType);
    }
    if (infoEnabled) {
      logger.info(MessageFormat.format(MapperUtil.getResourceBundle(conf).getString("mapper.configure.file.type.fmt.txt"), inputFileType));
    }

    // create and configure the input format registered for this file type
    FileType fileType = FileType.valueOf(inputFileType.toUpperCase());
    Class<?> inputFormatClass = fileType.getInputFormatClass();

    if (inputFormatClass != null) {
      try {
        // The registered class needs a public no-argument constructor, because getConstructor
        // finds only public ones.
        Constructor<?> constr = (Constructor<?>) inputFormatClass.getConstructor();
        inputFormat = (FileInputFormat<K, V>) constr.newInstance();
        if (inputFormat instanceof JobConfigurable) {
          ((JobConfigurable) inputFormat).configure(conf);
        }
      } catch (final RuntimeException e) {
        throw e;
      } catch (final Exception e) {
        throw new CodeAcceleratorException(e);
      }
    } else {
      throw new CodeAcceleratorException(MessageFormat.format(MapperUtil.getResourceBundle(conf).getString("ca.input.format.invalid.type.error.fmt.txt"), inputFileType));
    }
  }

  @Override
  public InputSplit[] getSplits(JobConf jobConf, int numsplits) throws IOException {
    InputSplit[] splits = null;

    // The configuration is augmented before the inner format computes splits, so those splits see
    // the added settings.
    EpConfiguration.augment(jobConf);

    try {
      // An InvalidInputException is logged and leaves splits null, which leads to the fallback
      // below instead of a job failure.
      splits = inputFormat.getSplits(jobConf, numsplits);
    } catch (InvalidInputException e) {
      // log and fall back to a single empty split below
      logger.error(e);
    }

    if (splits == null || splits.length == 0) {
      if (debugEnabled) {
        logger.debug("No data found in path(s): " + Arrays.toString(FileInputFormat.getInputPaths(jobConf)));
        logger.debug("Generating single empty split using fake input.");
      }

      // The fallback split points at the configured config file, or at the default path when that
      // setting is absent.
      Path p = new Path(jobConf.get(InputParms.SAS_EP_CONFIG_FILE.getConfigParm(), "/sas/ep/config/ep-config.xml"));

      FileSystem fs = p.getFileSystem(jobConf);
      // Hosts holding the first byte of that file become the split's locality hints.
      BlockLocation[] locations = fs.getFileBlockLocations(p, 0, 1);
      ArrayList<String> strings = new ArrayList<String>();
      for (BlockLocation location : locations) {
        String[] hosts = location.getHosts();
        for (String host : hosts) {
          strings.add(host);
        }
      }

      splits = new InputSplit[1];
      // Start 0 and length 0 make this split empty, which CodeAcceleratorRecordReader detects
      // through getLength.
      splits[0] = new FileSplit(p, 0, 0, strings.toArray(new String[0]));
    }

    return splits;
  }

  /**
   * A file whose name matches a compression codec is not splittable; before configure builds the
   * factory, every file counts as splittable.
   */
  protected boolean isSplitable(FileSystem fs, Path filename) {
    return compressionCodecs != null ? compressionCodecs.getCodec(filename) == null : true;
  }

  @Override
  public RecordReader<K, V> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {

    // The task status shows which split is being read.
    reporter.setStatus(split.toString());

    if (debugEnabled) {
      logger.debug("getRecordReader(): Split: " + split.toString());
    }

    return new CodeAcceleratorRecordReader<K, V>(inputFormat, split, jobConf, reporter);
  }

  static class CodeAcceleratorRecordReader<K, V> implements RecordReader<K, V> {

    private final RecordReader<K, V> innerReader;
    private final boolean isEmptySplit;

    public CodeAcceleratorRecordReader(FileInputFormat<K, V> inputFormat, InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {
      // The inner reader is created even for an empty split; only next is short-circuited for it.
      innerReader = inputFormat.getRecordReader(split, jobConf, reporter);
      isEmptySplit = split.getLength() == 0;
    }

    @Override
    public void close() throws IOException {
      innerReader.close();
    }

    @Override
    public K createKey() {
      return innerReader.createKey();
    }

    @Override
    public V createValue() {
      return innerReader.createValue();
    }

    @Override
    public long getPos() throws IOException {
      return innerReader.getPos();
    }

    @Override
    public float getProgress() throws IOException {
      return innerReader.getProgress();
    }

    @Override
    public boolean next(K key, V value) throws IOException {
      // An empty split yields no records without consulting the inner reader.
      return isEmptySplit ? false : innerReader.next(key, value);
    }
  }
}

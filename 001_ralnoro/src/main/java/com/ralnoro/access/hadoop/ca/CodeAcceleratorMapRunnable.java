/*
 * Drives the map phase itself: it reads each pair from the record reader, passes it to a
 * CodeAcceleratorMapper, and stops early once the mapper reports its proxy as stopped. In map-only
 * jobs whose output format is SPDOutputFormat or VersaOutputFormat, the framework collector is
 * replaced by a matching collector created here. configure must run before run, since it supplies
 * the configuration and the mapper. The mapper, and any collector created here, are closed in a
 * finally block on every exit path.
 */
package com.ralnoro.access.hadoop.ca;

import com.ralnoro.hadoop.ep.spd.SPDMapOutputCollector;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;
import com.ralnoro.hadoop.ep.versa.VersaMapOutputCollector;
import com.ralnoro.hadoop.ep.versa.VersaOutputFormat;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapRunnable;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SkipBadRecords;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.log4j.Logger;

public class CodeAcceleratorMapRunnable implements MapRunnable<WritableComparable<?>, Writable, WritableComparable<?>, Writable> {

  private static final Logger logger = Logger.getLogger(CodeAcceleratorMapRunnable.class);
  /**
   * Checked once at construction.
   */
  private final boolean debugEnabled;

  /**
   * True only when record skipping is enabled and auto-increment of the processed count is on, so
   * the counter is updated once per mapped record.
   */
  private boolean incrProcCount;
  private CodeAcceleratorMapper mapper;
  private JobConf conf;

  public CodeAcceleratorMapRunnable() {
    debugEnabled = logger.isDebugEnabled();
  }

  public void configure(JobConf job) {
    conf = job;
    // The configured mapper class must be a CodeAcceleratorMapper, or this cast fails.
    mapper = (CodeAcceleratorMapper) ReflectionUtils.newInstance(job.getMapperClass(), job);
    incrProcCount = SkipBadRecords.getMapperMaxSkipRecords(job) > 0 && SkipBadRecords.getAutoIncrMapperProcCount(job);
  }

  public void run(RecordReader<WritableComparable<?>, Writable> input, OutputCollector<WritableComparable<?>, Writable> output, Reporter reporter) throws IOException {

    if (debugEnabled) {
      logger.debug("CodeAcceleratorMapRunnable.run isProxyStopped = " + mapper.isProxyStopped());
    }

    boolean spdCollector = false;
    boolean versaCollector = false;
    // Only map-only jobs, where output would go straight to the output format, get a direct SPD
    // collector that uses the mapper's output metadata.
    if (conf.getNumReduceTasks() == 0 && conf.getOutputFormat() instanceof SPDOutputFormat) {
      spdCollector = true;
      if (debugEnabled) {
        logger.debug("SPDOutputFormat used directly from the mapper.  Creating SPDMapOutputCollector");
      }
      output = new SPDMapOutputCollector<WritableComparable<?>, Writable>(reporter, conf, mapper.getOutputMetadataInfo(conf));
    } else if (conf.getNumReduceTasks() == 0 && conf.getOutputFormat() instanceof VersaOutputFormat) {
      versaCollector = true;
      if (debugEnabled) {
        logger.debug("VersaOutputFormat used directly from the mapper.  Creating VersaMapOutputCollector");
      }
      // The Versa case mirrors the SPD one; at most one of the two flags is ever set.
      output = new VersaMapOutputCollector<WritableComparable<?>, Writable>(reporter, conf, mapper.getOutputMetadataInfo(conf));
    }

    try {
      // One key and one value object are reused for every record the reader fills in.
      WritableComparable<?> key = input.createKey();
      Writable value = input.createValue();

      if (!(mapper.isProxyStopped())) {
        while (input.next(key, value)) {
          // map pair to output
          if ((mapper.isProxyStopped())) {
            logger.info("Proxy was stopped during map. Terminating reader.");
            return;
          }
          mapper.map(key, value, output, reporter);
          if (incrProcCount) {
            reporter.incrCounter(SkipBadRecords.COUNTER_GROUP, SkipBadRecords.COUNTER_MAP_PROCESSED_RECORDS, 1);
          }
        }
      } else {
        logger.info("Proxy was stopped during initialization. Terminating reader.");
        return;
      }
    } finally {
      // The finally block also runs on the early returns, so the mapper is closed even when the
      // proxy stops.
      mapper.close();
      // Only a collector created in this method is closed here; a framework-supplied collector is
      // left open.
      if (spdCollector) {
        SPDMapOutputCollector<WritableComparable<?>, Writable> spdOut = (SPDMapOutputCollector<WritableComparable<?>, Writable>) output;
        spdOut.close();
      } else if (versaCollector) {
        VersaMapOutputCollector<WritableComparable<?>, Writable> vOut = (VersaMapOutputCollector<WritableComparable<?>, Writable>) output;
        vOut.close();
      }
    }
  }
}

package com.ralnoro.hadoop.ep.superreader;

import static org.junit.Assert.assertEquals;

import com.ralnoro.access.hadoop.ep.client.InputParms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplitDistributorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The tasks' splits name a distribution map key and an index range; read back from the map file
   * as SuperReader reads it, they must cover every input split exactly once.
   */
  @Test
  public void tasksReadEverySplitOnceFromTheWrittenMap() throws Exception {
    JobConf conf = new JobConf(false);
    conf.setBoolean("sas.ep.local", true);
    conf.set(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), tmp.getRoot().getAbsolutePath());
    conf.setInt(InputParms.SAS_EP_SUPERREADER_TASKS_PER_NODE.getConfigParm(), 2);
    InputSplit[] splits = new InputSplit[5];
    List<String> expected = new ArrayList<String>();
    for (int i = 0; i < splits.length; i++) {
      splits[i] = new FileSplit(new Path("file:/data/part-" + i), i * 100L, 100L, new String[] {"host" + i});
      expected.add("file:/data/part-" + i + ":" + (i * 100) + "+100");
    }

    assertEquals(expected, readBack(conf, splits));
  }

  /** A split that names no host is still read, with or without located splits beside it. */
  @Test
  public void splitsWithoutLocationsAreReadToo() throws Exception {
    JobConf conf = new JobConf(false);
    conf.set(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), tmp.getRoot().getAbsolutePath());
    InputSplit[] mixed = {
        new FileSplit(new Path("file:/data/a"), 0L, 100L, new String[0]),
        new FileSplit(new Path("file:/data/b"), 0L, 100L, new String[] {"host1"})};
    conf.setBoolean("sas.ep.local", true);
    assertEquals(List.of("file:/data/a:0+100", "file:/data/b:0+100"), readBack(conf, mixed));
    InputSplit[] none = {new FileSplit(new Path("file:/data/c"), 0L, 100L, new String[0])};
    conf.setBoolean("sas.ep.local", false);
    assertEquals(List.of("file:/data/c:0+100"), readBack(conf, none));
  }

  /** Distributes the splits, then reads them back from the written map as SuperReader does. */
  private static List<String> readBack(JobConf conf, InputSplit[] splits) throws Exception {
    InputSplit[] tasks = SplitDistributor.getDistribution(conf, splits);
    SplitDistributionMap map = SplitDistributor.deSerializeDistributionMap(conf);

    List<String> read = new ArrayList<String>();
    for (InputSplit task : tasks) {
      FileSplit range = (FileSplit) task;
      ThreadParms tParms = map.get(range.getPath().toString());
      for (long i = range.getStart(); i <= range.getLength(); i++) {
        read.add(tParms.getEPFileSplits().get((int) i).getInputSplit().toString());
      }
    }
    Collections.sort(read);
    return read;
  }
}

package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Code Accelerator job (-type 2) through Dispatcher.main on Hadoop's local job runner, with
 * the native engine stand-in, which writes every row pushed through the Proxy out with the same values.
 */
public class DispatcherCodeAcceleratorJobTest {

  private static final List<String> ROWS = Arrays.asList("Audi,41500,2024-01-15", "Kia,19990.5,2024-04-30", "Volvo,38900,2024-03-21");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private List<String> run(String... options) throws Exception {
    List<String> written = new ArrayList<String>();
    for (List<String> part : runParts(Arrays.asList(ROWS), options)) {
      written.addAll(part);
    }
    written.sort(null);
    return written;
  }

  /** Runs the job on one input file per list; a program option (-*_ds) is followed by the DS2 file. Returns each part file's rows. */
  private List<List<String>> runParts(List<List<String>> inputs, String... options) throws Exception {
    File in = tmp.newFolder("in");
    for (int i = 0; i < inputs.size(); i++) {
      Files.write(new File(in, "cars" + i + ".csv").toPath(), inputs.get(i), StandardCharsets.UTF_8);
    }
    File hdmd = CarsInput.hdmd(tmp, in);
    File ds2 = CarsInput.ds2(tmp);
    File out = new File(tmp.getRoot(), "out");
    List<String> args = new ArrayList<String>(Arrays.asList("-type", "2", "-im", hdmd.getPath(), "-od", out.getPath(), "-om", out + ".sashdmd"));
    for (String option : options) {
      args.add(option);
      if (option.endsWith("_ds")) {
        args.add(ds2.getPath());
      }
    }
    Dispatcher.main(args.toArray(new String[0]));
    File[] parts = out.listFiles((dir, name) -> name.startsWith("part-"));
    Arrays.sort(parts);
    List<List<String>> written = new ArrayList<List<String>>();
    for (File f : parts) {
      List<String> lines = new ArrayList<String>();
      for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
        // The Code Accelerator jobs separate the fields with Ctrl-A
        lines.add(line.replace('\u0001', ','));
      }
      written.add(lines);
    }
    return written;
  }

  @Test(timeout = 120000)
  public void threadProgramOnlyRunsMapOnly() throws Exception {
    assertEquals(ROWS, run("-thread_ds"));
  }

  /** Case 2 runs the data program in the reducer, through a second Proxy in the same JVM. */
  @Test(timeout = 120000)
  public void threadAndDataProgramsRunThroughOneReducer() throws Exception {
    assertEquals(ROWS, run("-thread_ds", "-data_ds"));
  }

  /**
   * Case 4: the thread program runs in as many reducers as there are input files; each make reaches
   * one reducer, its rows in the order of the price.
   */
  @Test(timeout = 120000)
  public void threadPartitionBySendsEachGroupToOneReducerInLocalOrder() throws Exception {
    List<List<String>> parts = runParts(Arrays.asList(Arrays.asList("Kia,25000,2024-05-02", ROWS.get(0)),
        Arrays.asList(ROWS.get(1), "Audi,30000,2024-02-01"), Arrays.asList(ROWS.get(2))), "-thread_ds", "-thread_pbc", "make", "-thread_lobc", "make,msrp");
    assertEquals(3, parts.size());
    List<String> audi = Arrays.asList("Audi,30000,2024-02-01", ROWS.get(0));
    List<String> kia = Arrays.asList(ROWS.get(1), "Kia,25000,2024-05-02");
    List<String> all = new ArrayList<String>();
    for (List<String> part : parts) {
      all.addAll(part);
      int at = part.indexOf(audi.get(0));
      assertEquals(at < 0 ? -1 : at + 1, part.indexOf(audi.get(1)));
      at = part.indexOf(kia.get(0));
      assertEquals(at < 0 ? -1 : at + 1, part.indexOf(kia.get(1)));
    }
    all.sort(null);
    assertEquals(Arrays.asList(audi.get(0), ROWS.get(0), ROWS.get(1), kia.get(1), ROWS.get(2)), all);
  }

  /** Case 6: two chained jobs; the second reads the first one's output and orders it by its PARTITION BY column. */
  @Test(timeout = 120000)
  public void threadAndDataPartitionByRunTwoChainedJobs() throws Exception {
    List<List<String>> parts = runParts(Arrays.asList(ROWS), "-thread_ds", "-thread_pbc", "make", "-data_ds", "-data_pbc", "sold");
    assertEquals(Arrays.asList(Arrays.asList(ROWS.get(0), ROWS.get(2), ROWS.get(1))), parts);
  }
}

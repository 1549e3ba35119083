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
 * the native engine stand-in, which writes every row pushed through the Proxy out unchanged.
 */
public class DispatcherCodeAcceleratorJobTest {

  private static final List<String> ROWS = Arrays.asList("Audi,41500,2024-01-15", "Kia,19990.5,2024-04-30", "Volvo,38900,2024-03-21");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private List<String> run(String... programs) throws Exception {
    File in = tmp.newFolder("in");
    Files.write(new File(in, "cars.csv").toPath(), ROWS, StandardCharsets.UTF_8);
    File hdmd = tmp.newFile("in.sashdmd");
    Files.write(hdmd.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><hdmd><recfm>DELIMITED</recfm><fileType>DELIMITED</fileType>"
        + "<fieldsep>,</fieldsep><encoding cei=\"20\">UTF-8</encoding><headerLines>0</headerLines><inputDir>" + in + "</inputDir><columns>"
        + "<column><name>make</name><type>CHAR</type><c_type>char</c_type><charlength>12</charlength><bytelength>12</bytelength></column>"
        + "<column><name>msrp</name><type>DOUBLE</type><c_type>double</c_type><bytelength>8</bytelength></column>"
        + "<column><name>sold</name><type>DATE</type><c_type>double</c_type><charlength>22</charlength></column>"
        + "</columns></hdmd>").getBytes(StandardCharsets.UTF_8));
    File ds2 = tmp.newFile("score.ds2");
    Files.write(ds2.toPath(), "data result; method run(); set source; end; enddata;".getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "out");
    List<String> args = new ArrayList<String>(Arrays.asList("-type", "2", "-im", hdmd.getPath(), "-od", out.getPath(), "-om", out + ".sashdmd"));
    for (String program : programs) {
      args.addAll(Arrays.asList(program, ds2.getPath()));
    }
    Dispatcher.main(args.toArray(new String[0]));
    List<String> written = new ArrayList<String>();
    for (File f : out.listFiles((dir, name) -> name.startsWith("part-"))) {
      written.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
    }
    written.sort(null);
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
}

/*
 * Builds a two-row delimited input, its metadata and a pass-through program, has HdepClient
 * serialize the Dispatcher arguments to a file, and runs Dispatcher.main with the two words that
 * follow the first word of the returned command. The Oozie action configuration reaches Dispatcher
 * through a system property naming an XML file that carries the job id, and that id also names the
 * summary file checked afterwards. The property is cleared and the summary deleted in a finally
 * block, so nothing is left behind for later tests in the same JVM.
 */
package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the scoring job in Oozie launcher mode (Dispatcher -oozie argsFile) on the local job runner: the
 * arguments come from the file HdepClient writes, the job summary goes to /tmp/<oozie.job.id>.epjobsummary.
 */
public class DispatcherOozieJobTest {

  private static final List<String> ROWS = Arrays.asList("Audi,41500", "Kia,19990.5");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void oozieLauncherRunsTheArgumentsFileAndWritesTheJobSummary() throws Exception {
    File in = tmp.newFolder("in");
    Files.write(new File(in, "cars.csv").toPath(), ROWS, StandardCharsets.UTF_8);
    File hdmd = tmp.newFile("in.sashdmd");
    Files.write(hdmd.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><hdmd><recfm>DELIMITED</recfm><fileType>DELIMITED</fileType>"
        + "<fieldsep>,</fieldsep><encoding cei=\"20\">UTF-8</encoding><headerLines>0</headerLines><inputDir>" + in + "</inputDir><columns>"
        + "<column><name>make</name><type>CHAR</type><c_type>char</c_type><charlength>12</charlength><bytelength>12</bytelength></column>"
        + "<column><name>msrp</name><type>DOUBLE</type><c_type>double</c_type><bytelength>8</bytelength></column>"
        + "</columns></hdmd>").getBytes(StandardCharsets.UTF_8));
    File ds2 = tmp.newFile("score.ds2");
    Files.write(ds2.toPath(), "data result; method run(); set source; end; enddata;".getBytes(StandardCharsets.UTF_8));
    // A random id keeps the summary file name in the shared /tmp folder unique between runs.
    String jobId = "oozie-test-" + UUID.randomUUID();
    File actionConf = tmp.newFile("action.xml");
    Files.write(actionConf.toPath(), ("<configuration><property><name>oozie.job.id</name><value>" + jobId
        + "</value></property></configuration>").getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "out");
    // The arguments file is written under the temporary root, and the returned command names it.
    String command = new HdepClient(System.getProperty("user.name"), null).serializeArgumentsVectorToFile(
        new Vector<String>(Arrays.asList("-im", hdmd.getPath(), "-ds", ds2.getPath(), "-od", out.getPath(), "-f")), tmp.getRoot().getPath());
    File summary = new File("/tmp/" + jobId + ".epjobsummary");
    // Set before Dispatcher.main runs, since the job id is read from this file during the run.
    System.setProperty("oozie.action.conf.xml", actionConf.getPath());
    try {
      Dispatcher.main(Arrays.copyOfRange(command.split(" "), 1, 3));
      // ROWS is already in sorted order, so sorting the written lines makes the check independent
      // of the order the job wrote them in.
      List<String> written = Files.readAllLines(out.listFiles((dir, name) -> name.endsWith(".dlv"))[0].toPath(), StandardCharsets.UTF_8);
      written.sort(null);
      assertEquals(ROWS, written);
      // The summary is only searched for the final state, not parsed.
      assertTrue(new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8).contains("SUCCEEDED"));
    } finally {
      System.clearProperty("oozie.action.conf.xml");
      summary.delete();
    }
  }
}

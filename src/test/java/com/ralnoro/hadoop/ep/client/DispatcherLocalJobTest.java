package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.hadoop.ep.EPNativeInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a LOCAL job (-type 7): the Dispatcher starts TaskRunner in this JVM over a SuperReader, and
 * the task runs on the native engine stand-in (stubs/native), which moves every input row
 * unchanged to the output. The wide column makes the fetch size 32 rows, so the 500 rows pass
 * through the task's 4 input buffers many times.
 */
public class DispatcherLocalJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void localTaskMovesEveryRowThroughTheNativeBuffers() throws Exception {
    // The job needs the native library in this JVM; checking it first makes a missing library fail
    // here instead of somewhere inside the task.
    assertTrue(EPNativeInterface.isNativeLibraryLoaded());
    File in = tmp.newFolder("in");
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < 500; i++) {
      rows.add("row" + i + "," + i);
    }
    Files.write(new File(in, "rows.csv").toPath(), rows, StandardCharsets.UTF_8);
    File hdmd = tmp.newFile("in.sashdmd");
    Files.write(hdmd.toPath(), ("<hdmd><recfm>DELIMITED</recfm><fileType>DELIMITED</fileType><fieldsep>,</fieldsep>"
        + "<inputDir>" + in + "</inputDir><columns>"
        + "<column><name>name</name><type>VARCHAR</type><c_type>char</c_type><charlength>32767</charlength></column>"
        + "<column><name>n</name><type>INT</type><c_type>int</c_type><bytelength>4</bytelength></column>"
        + "</columns></hdmd>").getBytes(StandardCharsets.UTF_8));
    File ds2 = tmp.newFile("identity.ds2");
    Files.write(ds2.toPath(), "data result; method run(); set source; end; enddata;".getBytes(StandardCharsets.UTF_8));
    // Not created here; the job writes it.
    File out = new File(tmp.getRoot(), "out");

    Dispatcher.main(new String[] {"-type", "7", "-im", hdmd.getPath(), "-ds", ds2.getPath(), "-od", out.getPath(), "-f"});

    // Natural string order, not generation order: row0, row1, row10, row100, and so on. The output
    // is compared in that order.
    rows.sort(null);
    assertEquals(rows, CarsInput.rows(out, (dir, name) -> name.startsWith("sasdata-")));
  }
}

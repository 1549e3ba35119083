package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the HPA output job (-type 6) through Dispatcher.main on Hadoop's local job runner, with the
 * native engine stand-in, which has no grid to read rows from: the job ends SUCCEEDED (Dispatcher.main
 * throws otherwise) and its commit leaves the grid context file with the engine's counters.
 */
public class DispatcherGridOutputJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void hpaOutputJobSucceedsAndWritesTheGridContext() throws Exception {
    File grid = tmp.newFile("grid.xml");
    Files.write(grid.toPath(), "<grid/>".getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "out");
    File epTemp = new File(tmp.getRoot(), "eptemp");
    // epcontext_out is written into the -tmp folder when the job commits.
    Dispatcher.main(new String[] {"-type", "6", "-im", CarsInput.hdmd(tmp, tmp.newFolder("in")).getPath(), "-ds", CarsInput.ds2(tmp).getPath(), "-od",
        out.getPath(), "-om", out + ".sashdmd", "-gp", grid.getPath(), "-gwn", "1", "-tmp", epTemp.getPath(), "-p", "yarn.resourcemanager.hostname=localhost"});
    // Seven counters, each followed by a space. All are zero because no rows reach the engine.
    assertEquals("0 0 0 0 0 0 0 ", new String(Files.readAllBytes(new File(epTemp, "epcontext_out").toPath()), StandardCharsets.UTF_8));
  }
}

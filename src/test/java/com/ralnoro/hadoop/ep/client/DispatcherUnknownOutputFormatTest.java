package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A scoring job whose -of names a class that does not exist: the writer channel starts no writer
 * thread, and the job must still end, failed, instead of leaving the engine waiting for writers.
 * Alone in its class: a failed task leaves its task context in TaskAgent's cache for the next job
 * in the same JVM.
 */
public class DispatcherUnknownOutputFormatTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The timeout turns the hang described above into a test failure.
   */
  @Test(timeout = 120000)
  public void unknownOutputFormatClassEndsTheJobWithAFailure() throws Exception {
    File in = tmp.newFolder("in");
    Files.write(new File(in, "cars.csv").toPath(), Arrays.asList("Audi,41500,2024-01-15"), StandardCharsets.UTF_8);
    try {
      Dispatcher.main(new String[] {"-im", CarsInput.hdmd(tmp, in).getPath(), "-ds", CarsInput.ds2(tmp).getPath(),
          "-od", new File(tmp.getRoot(), "out").getPath(), "-f", "-of", "com.example.NoSuchOutputFormat"});
      fail("the job ran without its output format");
    } catch (IOException e) {
      // The job must end with an IOException rather than leave the engine waiting for writers.
      assertTrue(e.getMessage(), e.getMessage().contains("ended unsuccessfully"));
    }
  }
}

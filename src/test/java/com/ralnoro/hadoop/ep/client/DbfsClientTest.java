package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.rest.RestServices;

/** DbfsClient against the Databricks stand-in's DBFS calls. */
public class DbfsClientTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A binary file whose DBFS path has a space and an '&' comes back from DBFS byte for byte. */
  @Test(timeout = 60000)
  public void binaryFileUnderAPathWithReservedCharactersRoundTrips() throws Exception {
    int port = CarsInput.freePort();
    RestServices.main(new String[] {String.valueOf(port), tmp.newFolder("rest").getPath()});
    DbfsClient dbfs = new DbfsClient("http://127.0.0.1:" + port, "token", "c1");
    // Every byte value from 0 to 255 appears once, so any byte changed by text or charset handling
    // fails the array comparison.
    byte[] content = new byte[256];
    for (int i = 0; i < content.length; i++) {
      content[i] = (byte) i;
    }
    File local = tmp.newFile("in.bin");
    Files.write(local.toPath(), content);
    String path = "/tmp/my data/a&b.bin";

    dbfs.copyFileFromLocal(local.getPath(), path);
    assertTrue(dbfs.isExist(path));
    // This prefix would exist if the path were cut off at the '&' on its way to DBFS.
    assertFalse(dbfs.isExist("/tmp/my data/a"));
    assertTrue(dbfs.isDirectory("/tmp/my data"));
    assertEquals(content.length, dbfs.getFileSize(path));
    File back = new File(tmp.getRoot(), "back.bin");
    dbfs.copyFileToLocal(path, back.getPath());
    assertArrayEquals(content, Files.readAllBytes(back.toPath()));
  }
}

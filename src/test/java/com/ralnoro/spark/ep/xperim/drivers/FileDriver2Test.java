/*
 * Writes three CSV rows into an input folder, builds the metadata and ds2 files with CarsInput,
 * and runs FileDriver2.main with the ds2, metadata and output paths in that order. The check is
 * that the output files hold the input rows unchanged and that a ".sashdmd" file beside the output
 * folder lists a column named sold.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import com.ralnoro.hadoop.ep.client.CarsInput;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Spark file job through FileDriver2.main in Spark local mode, with the native engine
 * stand-in, which writes every input row out unchanged.
 */
public class FileDriver2Test {

  private static final List<String> ROWS = Arrays.asList("Audi,41500,2024-01-15", "Kia,19990.5,2024-04-30", "Volvo,38900,2024-03-21");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 60000)
  public void fileJobWritesTheInputRowsToTheOutputFolder() throws Exception {
    CarsInput.localSpark();
    File in = tmp.newFolder("in");
    Files.write(new File(in, "cars.csv").toPath(), ROWS, StandardCharsets.UTF_8);
    File hdmd = CarsInput.hdmd(tmp, in);
    File ds2 = CarsInput.ds2(tmp);
    File out = new File(tmp.getRoot(), "out");
    FileDriver2.main(new String[] {ds2.getPath(), hdmd.getPath(), out.getPath()});
    // The filter skips names starting with "." or "_", such as Spark's checksum files and _SUCCESS
    // marker, which hold no rows.
    assertEquals(ROWS, CarsInput.rows(out, (dir, name) -> !name.startsWith(".") && !name.startsWith("_")));
    // The metadata file is the output path plus ".sashdmd", a sibling of the folder, not a file
    // inside it.
    assertTrue(new String(Files.readAllBytes(new File(out.getPath() + ".sashdmd").toPath()), StandardCharsets.UTF_8).contains("<name>sold</name>"));
  }
}

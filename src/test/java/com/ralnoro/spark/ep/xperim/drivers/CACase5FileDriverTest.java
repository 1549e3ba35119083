package com.ralnoro.spark.ep.xperim.drivers;

import static org.junit.Assert.assertEquals;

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
 * Runs Code Accelerator case 5 over a file through CACase5FileDriver.main in Spark local mode, with
 * the native engine stand-in: the thread program's rows go out in the FIXED record format, and the
 * data program reads them and writes them as delimited lines.
 */
public class CACase5FileDriverTest {

  private static final List<String> ROWS = Arrays.asList("Audi,41500,2024-01-15", "Kia,19990.5,2024-04-30", "Volvo,38900,2024-03-21");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 60000)
  public void threadProgramRowsReachTheDataProgramAsFixedRecords() throws Exception {
    CarsInput.localSpark();
    File in = tmp.newFolder("in");
    Files.write(new File(in, "cars.csv").toPath(), ROWS, StandardCharsets.UTF_8);
    String ds2 = CarsInput.ds2(tmp).getPath();
    File out = new File(tmp.getRoot(), "out");
    // The output metadata goes beside the output folder, as out plus ".sashdmd".
    CACase5FileDriver.main(new String[] {ds2, ds2, CarsInput.hdmd(tmp, in).getPath(), out + ".sashdmd", out.getPath(), "default", "cars", "make", "make",
        "make", "0"});
    // Only the .dlv files are data. Round-tripping through FIXED records must give back the input
    // text unchanged.
    assertEquals(ROWS, CarsInput.rows(out, (dir, name) -> name.endsWith(".dlv")));
  }
}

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
 * Runs Code Accelerator case 6 over a file through CACase6FileDriver.main in Spark local mode, with
 * the native engine stand-in: the thread program's rows are keyed by the data program's order-by
 * column, sorted into one partition, and written in that order.
 */
public class CACase6FileDriverTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 60000)
  public void dataProgramWritesTheRowsInNumericOrderOfItsOrderByColumn() throws Exception {
    CarsInput.localSpark();
    File in = tmp.newFolder("in");
    // Kia gets a negative msrp, so the expected order matches neither the input order nor the name
    // order.
    Files.write(new File(in, "cars.csv").toPath(), Arrays.asList("Audi,41500,2024-01-15", "Kia,-5,2024-04-30", "Volvo,38900,2024-03-21"),
        StandardCharsets.UTF_8);
    String ds2 = CarsInput.ds2(tmp).getPath();
    File out = new File(tmp.getRoot(), "out");
    CACase6FileDriver.main(new String[] {ds2, ds2, CarsInput.hdmd(tmp, in).getPath(), out + ".sashdmd", out.getPath(), "default", "cars", "make", "make",
        "msrp", "0"});
    File[] written = out.listFiles((dir, name) -> name.endsWith(".dlv"));
    // Sorting into one partition leaves exactly one data file.
    assertEquals(1, written.length);
    // -5, then 38900, then 41500.
    List<String> expected = Arrays.asList("Kia,-5,2024-04-30", "Volvo,38900,2024-03-21", "Audi,41500,2024-01-15");
    assertEquals(expected, Files.readAllLines(written[0].toPath(), StandardCharsets.UTF_8));
  }
}

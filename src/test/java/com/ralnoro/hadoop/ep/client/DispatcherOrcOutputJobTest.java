/*
 * Writes two cars rows, runs Dispatcher.main with ORC output plus an output metadata file, then
 * reads every EPPART- file with Hive's ORC reader and compares the sorted row strings.
 */
package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the scoring job through Dispatcher.main with -of ORCOutputFormat, on the cars input with its date column. */
public class DispatcherOrcOutputJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void orcOutputHoldsTheRowsWithTheirDates() throws Exception {
    File in = tmp.newFolder("in");
    Files.write(new File(in, "cars.csv").toPath(), Arrays.asList("Audi,41500,2024-01-15", "Kia,19990.5,2024-04-30"), StandardCharsets.UTF_8);
    File out = new File(tmp.getRoot(), "out");
    Dispatcher.main(new String[] {"-im", CarsInput.hdmd(tmp, in).getPath(), "-ds", CarsInput.ds2(tmp).getPath(), "-od", out.getPath(), "-f",
        "-om", out.getPath() + ".sashdmd", "-of", "com.ralnoro.hadoop.ep.output.ORCOutputFormat"});
    List<String> rows = new ArrayList<String>();
    // Rows from all part files are gathered before sorting, so the result does not depend on how
    // the job split them.
    for (File f : out.listFiles((dir, name) -> name.startsWith("EPPART-"))) {
      RecordReader reader = OrcFile.createReader(new Path(f.getPath()), OrcFile.readerOptions(new Configuration())).rows();
      while (reader.hasNext()) {
        // Passing null lets the reader allocate each row; its toString prints the struct as
        // {field, field, field}.
        rows.add(reader.next(null).toString());
      }
      reader.close();
    }
    rows.sort(null);
    // Make comes back blank-padded to 12 characters ("Audi" plus eight blanks), the text 41500 as
    // the double 41500.0, and the date unchanged.
    assertEquals(Arrays.asList("{Audi        , 41500.0, 2024-01-15}", "{Kia         , 19990.5, 2024-04-30}"), rows);
  }
}

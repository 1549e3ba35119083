/*
 * Writes three delimited cars rows, two with an empty field, appends a DECIMAL rate column with
 * scale 2 to the cars metadata, builds a SASContext from the serialized job configuration and
 * collects the Dataset returned by applyEPHadoopFileFunction.
 */
package com.ralnoro.spark.ep;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ralnoro.hadoop.ep.client.CarsInput;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;
import org.apache.spark.sql.Row;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a delimited file through SASContext.applyEPHadoopFileFunction in Spark local mode, with the
 * native engine stand-in, and reads the rows of the Dataset it returns (a DECIMAL column as double).
 */
public class SASContextFileToDatasetTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void stopSpark() {
    // Runs after each test, pass or fail, so no session outlives the test that started it.
    SparkSessionManager.stop();
  }

  @Test(timeout = 60000)
  public void delimitedFileBecomesDatasetRows() throws Exception {
    CarsInput.localSpark();
    File in = tmp.newFolder("in");
    Files.write(new File(in, "cars.csv").toPath(), Arrays.asList("Audi,41500,2024-01-15,1.25", "Kia,19990.5,2024-04-30,", "Volvo,,2024-03-21,-0.5"),
        StandardCharsets.UTF_8);
    JobConfigHelper jc = SparkSessionManager.createJobConfigHelper();
    jc.setDs2FileName(CarsInput.ds2(tmp).getPath());
    File hdmd = CarsInput.hdmd(tmp, in);
    // Inserted just before the closing tag, the rate column becomes the fourth column and matches
    // the fourth field of each row.
    String columns = new String(Files.readAllBytes(hdmd.toPath()), StandardCharsets.UTF_8).replace("</columns>",
        "<column><name>rate</name><type>DECIMAL</type><c_type>decimal</c_type><charlength>10</charlength><scale>2</scale></column></columns>");
    Files.write(hdmd.toPath(), columns.getBytes(StandardCharsets.UTF_8));
    jc.setInputMetadataFileName(hdmd.getPath());
    SASContext sasContext = SASContextBuilder.createSASContext(SparkSessionManager.getSparkSession(), jc.serializeJobConf());
    List<String> rows = new ArrayList<String>();
    for (Row row : sasContext.applyEPHadoopFileFunction().collectAsList()) {
      // Columns 1 and 3 are read with get, which returns null for a null value, whereas Spark's
      // getDouble throws on null.
      rows.add(row.getString(0) + "|" + row.get(1) + "|" + row.getDate(2) + "|" + row.get(3));
    }
    rows.sort(null);
    // Empty fields become null: Kia has no rate and Volvo no msrp; the text 41500 comes back as
    // the double 41500.0 and 1.25 keeps its two decimals.
    assertEquals(Arrays.asList("Audi|41500.0|2024-01-15|1.25", "Kia|19990.5|2024-04-30|null", "Volvo|null|2024-03-21|-0.5"), rows);
  }
}

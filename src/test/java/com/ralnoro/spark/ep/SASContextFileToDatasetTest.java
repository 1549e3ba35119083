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
 * native engine stand-in, and reads the rows of the Dataset it returns.
 */
public class SASContextFileToDatasetTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void stopSpark() {
    SparkSessionManager.stop();
  }

  @Test(timeout = 60000)
  public void delimitedFileBecomesDatasetRows() throws Exception {
    CarsInput.localSpark();
    File in = tmp.newFolder("in");
    Files.write(new File(in, "cars.csv").toPath(), Arrays.asList("Audi,41500,2024-01-15", "Kia,19990.5,2024-04-30", "Volvo,,2024-03-21"),
        StandardCharsets.UTF_8);
    JobConfigHelper jc = SparkSessionManager.createJobConfigHelper();
    jc.setDs2FileName(CarsInput.ds2(tmp).getPath());
    jc.setInputMetadataFileName(CarsInput.hdmd(tmp, in).getPath());
    SASContext sasContext = SASContextBuilder.createSASContext(SparkSessionManager.getSparkSession(), jc.serializeJobConf());
    List<String> rows = new ArrayList<String>();
    for (Row row : sasContext.applyEPHadoopFileFunction().collectAsList()) {
      rows.add(row.getString(0) + "|" + row.get(1) + "|" + row.getDate(2));
    }
    rows.sort(null);
    assertEquals(Arrays.asList("Audi|41500.0|2024-01-15", "Kia|19990.5|2024-04-30", "Volvo|null|2024-03-21"), rows);
  }
}

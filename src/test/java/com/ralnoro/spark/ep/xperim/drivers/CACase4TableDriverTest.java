package com.ralnoro.spark.ep.xperim.drivers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ralnoro.hadoop.ep.client.CarsInput;
import com.ralnoro.spark.ep.SparkSessionManager;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Code Accelerator case 4 on a Hive table through CACase4TableDriver.main in Spark local mode,
 * on an embedded metastore read by Spark's Hive client for Hive 3.1.3 and by the project's own
 * metastore client, with the native engine stand-in, which writes every input row out unchanged.
 */
public class CACase4TableDriverTest {

  private static final List<String> ROWS = Arrays.asList("Audi,41500.0", "Kia,19990.5", "Volvo,38900.0");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 180000)
  public void tableJobWritesTheTableRowsToTheOutputTable() throws Exception {
    File warehouse = CarsInput.hiveSpark(tmp);
    SparkSession spark = SparkSessionManager.getSparkSession();
    // Both the table and the output live in the embedded warehouse that hiveSpark set up.
    spark.sql("create table cars (make string, msrp double) stored as orc");
    // The rows go in out of make order, so the output is sorted before it is compared with ROWS.
    spark.sql("insert into cars values ('Volvo', 38900), ('Audi', 41500), ('Kia', 19990.5)");

    File ds2 = CarsInput.ds2(tmp);
    CACase4TableDriver.main(new String[] {ds2.getPath(), ds2.getPath(), "", "", "", "default", "cars", "make", "make", "make", "0"});
    List<String> written = new ArrayList<String>();
    // The output is the ORC files under warehouse/sparkout. msrp is a double, so 41500 prints as
    // 41500.0.
    for (Row row : SparkSession.builder().getOrCreate().read().orc(new File(warehouse, "sparkout").getPath()).collectAsList()) {
      written.add(row.mkString(","));
    }
    written.sort(null);
    assertEquals(ROWS, written);
  }
}

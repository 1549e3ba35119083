package com.ralnoro.spark.ep.xperim.drivers;

import static org.junit.Assert.assertEquals;

import java.io.File;

import com.ralnoro.hadoop.ep.client.CarsInput;
import com.ralnoro.spark.ep.SparkSessionManager;
import org.apache.spark.sql.SparkSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DatasetDriver.main on default.carsorc in Spark local mode, on an embedded metastore, with the
 * native engine stand-in, which writes every input row out unchanged.
 */
public class DatasetDriverTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 180000)
  public void datasetJobWritesEachRowOnceToTheAverageTable() throws Exception {
    File warehouse = CarsInput.hiveSpark(tmp);
    SparkSession spark = SparkSessionManager.getSparkSession();
    // The driver reads default.carsorc by that name, so the table must be created under it.
    spark.sql("create table carsorc (make string, msrp double) stored as orc");
    spark.sql("insert into carsorc values ('Volvo', 38900), ('Audi', 41500), ('Kia', 19990.5)");

    DatasetDriver.main(new String[] {CarsInput.ds2(tmp).getPath()});
    // Three rows, one for each input row, so a duplicated or dropped row fails the count.
    assertEquals(3, SparkSession.builder().getOrCreate().read().orc(new File(warehouse, "carsaveragemsrp").getPath()).count());
  }
}

package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the scoring job (-type 1) through Dispatcher.main from a plain text Hive table into a new
 * table (-ot), whose statements go over JDBC (-jdbcuri) to Hive's own HiveServer2; the job and the
 * server share a metastore server. The rows are read back from the new table through the server.
 */
public class DispatcherTableOutputJobTest {

  /**
   * msrp is read with getDouble, so the loaded 41500 and 19990 come back as 41500.0 and 19990.0.
   */
  private static final List<String> ROWS = Arrays.asList("Audi,41500.0,2024-01-15", "Kia,19990.0,2024-04-30");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 300000)
  public void jobWritesTheRowsIntoANewTable() throws Exception {
    // Two separate ports: one for the metastore server and one for HiveServer2.
    int metastorePort = CarsInput.freePort();
    int serverPort = CarsInput.freePort();
    Object server = CarsInput.startHiveServers(tmp, metastorePort, serverPort);
    try {
      String uri = "jdbc:hive2://127.0.0.1:" + serverPort + "/default";
      File data = tmp.newFile("cars.csv");
      Files.write(data.toPath(), Arrays.asList("Audi,41500,2024-01-15", "Kia,19990,2024-04-30"), StandardCharsets.UTF_8);
      Connection cn = CarsInput.connect(uri);
      try (Statement stmt = cn.createStatement()) {
        // A plain text table is read as delimited lines, which the engine hands on as NATIVE rows
        stmt.execute("CREATE TABLE cars (make STRING, msrp DOUBLE, sold DATE) ROW FORMAT DELIMITED FIELDS TERMINATED BY ','");
        stmt.execute("LOAD DATA LOCAL INPATH '" + data.getPath() + "' INTO TABLE cars");
      }

      // There is no -od: the rows go to cars_out through the JDBC URI, and the job finds the cars
      // table through the shared metastore.
      Dispatcher.main(new String[] {"-it", "cars", "-ds", CarsInput.ds2(tmp).getPath(), "-ot", "cars_out", "-jdbcuri", uri,
          "-p", "hive.metastore.uris=thrift://127.0.0.1:" + metastorePort});

      List<String> read = new ArrayList<String>();
      try (Statement stmt = cn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM cars_out")) {
        while (rs.next()) {
          read.add(rs.getString(1) + "," + rs.getDouble(2) + "," + rs.getString(3));
        }
      }
      cn.close();
      read.sort(null);
      assertEquals(ROWS, read);
    } finally {
      // The servers come back as a plain Object, so they are stopped by reflection.
      server.getClass().getMethod("stop").invoke(server);
    }
  }
}

/*
 * Picks four free ports and writes a .hiverc into a conf folder. The server settings go into
 * system properties before CarsInput starts the metastore and HiveServer2, then an LLAP Daemon
 * starts on the RPC and output ports. A five-row comma-delimited table is created and loaded over
 * JDBC. Dispatcher.main reads it with -it and the same ports as -p settings, and the sorted lines
 * of the .dlv files must equal ROWS. The daemon and server are stopped in finally.
 */
package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.llap.Daemon;

/**
 * Runs the scoring job (-type 1) through Dispatcher.main on a Hive table read through LLAP (-it, with
 * hive.llap.daemon.service.hosts set): Hive's own metastore server and HiveServer2, whose get_splits and
 * LLAP daemon are the stand-ins (a .hiverc registers get_splits). The table's rows come back in two splits. The
 * daemon listens on 127.0.0.1, which the LLAP client keeps as it is, unresolved, whatever this host's name.
 */
public class DispatcherLlapTableInputJobTest {

  /**
   * Listed already sorted, because CarsInput.rows sorts the output lines before the comparison.
   */
  private static final List<String> ROWS = Arrays.asList("Audi,A4,41500.5,4,2024-01-15", "BMW,X3,49900,5,2023-11-02",
      "Fiat,500,17250.25,3,2022-07-01", "Kia,EV6,42600,5,2024-06-12", "Kia,Rio,19990,5,2024-04-30");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 300000)
  public void jobReadsTheTableThroughLlap() throws Exception {
    int metastorePort = CarsInput.freePort();
    int serverPort = CarsInput.freePort();
    int rpcPort = CarsInput.freePort();
    int outputPort = CarsInput.freePort();
    File conf = tmp.newFolder("conf");
    Files.write(new File(conf, ".hiverc").toPath(),
        Arrays.asList("CREATE TEMPORARY FUNCTION get_splits AS 'standin.llap.GetSplits';"), StandardCharsets.UTF_8);
    // The server reads these from system properties, so they must be set before startHiveServers.
    System.setProperty("hive.server2.global.init.file.location", conf.getPath());
    System.setProperty("hive.llap.daemon.service.hosts", "127.0.0.1");
    Object server = CarsInput.startHiveServers(tmp, metastorePort, serverPort);
    String uri = "jdbc:hive2://127.0.0.1:" + serverPort + "/default";
    // These ports must match the hive.llap.daemon.rpc.port and output.service.port values given to
    // the job below, or the job cannot reach the daemon.
    HiveConf daemonConf = new HiveConf();
    daemonConf.setIntVar(HiveConf.ConfVars.LLAP_DAEMON_RPC_PORT, rpcPort);
    daemonConf.setIntVar(HiveConf.ConfVars.LLAP_DAEMON_OUTPUT_SERVICE_PORT, outputPort);
    Daemon daemon = new Daemon(daemonConf, uri);
    daemon.start();
    try {
      File data = tmp.newFile("cars.csv");
      Files.write(data.toPath(), ROWS, StandardCharsets.UTF_8);
      // connect retries for up to about a minute until HiveServer2 answers.
      try (Connection cn = CarsInput.connect(uri); Statement stmt = cn.createStatement()) {
        stmt.execute("CREATE TABLE cars (make STRING, model STRING, msrp DOUBLE, doors INT, sold DATE)"
            + " ROW FORMAT DELIMITED FIELDS TERMINATED BY ','");
        stmt.execute("LOAD DATA LOCAL INPATH '" + data.getPath() + "' INTO TABLE cars");
      }

      File out = new File(tmp.getRoot(), "out");
      // Every -p takes one key=value setting. The expected file splits count of 2 matches the two
      // splits the table's rows come back in.
      Dispatcher.main(new String[] {"-it", "cars", "-ds", CarsInput.ds2(tmp).getPath(), "-od", out.getPath(),
          "-p", "hive.metastore.uris=thrift://127.0.0.1:" + metastorePort, "-p", "llap.if.hs2.connection=" + uri,
          "-p", "hive.zookeeper.quorum=127.0.0.1:2181", "-p", "hive.llap.daemon.service.hosts=127.0.0.1",
          "-p", "hive.llap.daemon.rpc.port=" + rpcPort, "-p", "hive.llap.daemon.output.service.port=" + outputPort,
          "-p", "sas.ep.superreader.expected.file.splits=2", "-p", "fixed.registry.resolve.host.names=false"});

      // Sorting makes the check independent of which split each row came from.
      assertEquals(ROWS, CarsInput.rows(out, (dir, name) -> name.endsWith(".dlv")));
    } finally {
      daemon.stop();
      // The server was built in another class loader and returned as Object, so stop is invoked
      // reflectively.
      server.getClass().getMethod("stop").invoke(server);
    }
  }
}

/*
 * Starts the REST services once for the class on a free port, with the class's temporary folder
 * and cluster id c1, then drives one sequence for a Livy session and for a Databricks session:
 * start, run a Scala program that registers a one-row cars view, run an SQL query on that view,
 * fetch the view's metadata, and stop. The Scala program must run first, because the query and the
 * metadata request both use the view it creates.
 */
package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.rest.RestServices;

/** The livy and databricks session kinds through HdepClient (Scala and SQL), against the Livy and Databricks stand-in. */
public class HdepClientRestSessionTest {

  @ClassRule
  public static final TemporaryFolder folder = new TemporaryFolder();

  private static String restUrl;

  @BeforeClass
  public static void startServices() throws Exception {
    System.setProperty("spark.master", "local[1]");
    int port = CarsInput.freePort();
    // The third argument, c1, is the cluster id the Databricks test passes with -clusterid.
    RestServices.main(new String[] {String.valueOf(port), folder.getRoot().getPath(), "c1"});
    restUrl = "http://127.0.0.1:" + port;
  }

  private static void startRunDescribeStop(HdepClient client, Vector<String> start) throws Exception {
    client.startSparkEPCS(start);
    // Each request copies the start arguments and appends its own, so every call carries the
    // connection settings.
    Vector<String> program = new Vector<>(start);
    program.addAll(List.of("-scala", "val cars = spark.sql(\"select 'Acura' as make, 36945.5 as msrp\")\ncars.createOrReplaceTempView(\"cars\")\nprintln(\"rows: \" + cars.count)"));
    assertEquals(0, client.executeScalaProgram(program));
    assertTrue(client.getLastExecutionMessage(), client.getLastExecutionMessage().contains("rows: 1"));
    Vector<String> query = new Vector<>(start);
    // With -sparklang sql the -scala text is sent as a query rather than a program.
    query.addAll(List.of("-sparklang", "sql", "-scala", "select make, msrp from cars"));
    assertEquals(0, client.executeScalaProgram(query));
    // The result is tab-separated: a header line of column names, then one line per row, here
    // Acura and 36945.5.
    assertEquals("make\tmsrp\nAcura\t36945.5\n", client.getLastExecutionMessage());
    String hdmd = new String(client.getDatasetMetadata("cars", 64), StandardCharsets.UTF_8);
    assertTrue(hdmd, hdmd.contains("<name>make</name>") && hdmd.contains("<name>msrp</name>"));
    client.stopSparkEPCS();
    assertFalse(client.isSparkEPCSRunning());
  }

  @Test(timeout = 300000)
  public void livySessionRunsAProgramAndDescribesItsDataset() throws Exception {
    startRunDescribeStop(new HdepClient("user", "pwd"), new Vector<>(List.of("-resturl", restUrl)));
  }

  @Test(timeout = 300000)
  public void databricksSessionRunsAProgramAndDescribesItsDataset() throws Exception {
    // setDatabricks switches this client from the Livy session kind to the Databricks one before
    // the session starts.
    HdepClient client = new HdepClient("user", "pwd", "token");
    client.setDatabricks();
    startRunDescribeStop(client, new Vector<>(List.of("-resturl", restUrl, "-clusterid", "c1")));
  }
}

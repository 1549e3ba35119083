/*
 * Starts an HDFS minicluster with one datanode and one small file, plus a YARN minicluster with
 * one node manager, once for the whole class. All tests share both clusters, which are stopped
 * after the last test. Each test runs AdminUtil through ToolRunner with standard output captured,
 * then checks the printed text and the return code that run leaves in rc.
 */
package com.ralnoro.access.hadoop.ep.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.servlet.GuiceFilter;
import com.ralnoro.hadoop.ep.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hadoop.util.VersionInfo;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManager;
import org.apache.hadoop.yarn.webapp.WebApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs AdminUtil as its main does (ToolRunner, generic options) against a minicluster. */
public class AdminUtilTest {

  private static MiniDFSCluster dfs;
  private static MiniYARNCluster yarn;
  private static String dataNodeHost;

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startClusters() throws Exception {
    // Both clusters keep their directories under test.build.data.
    System.setProperty("test.build.data", tmp.getRoot().getPath());
    dfs = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
    dfs.waitActive();
    // The expected output of -listdatanodes and -listblockslocation is derived from this name.
    dataNodeHost = dfs.getDataNodes().get(0).getDatanodeId().getHostName();
    // Four bytes fit in one block on the single datanode, so the block listing has exactly one
    // host line.
    try (FSDataOutputStream out = dfs.getFileSystem().create(new Path("/in/a.txt"))) {
      out.writeBytes("a,1\n");
    }
    yarn = new MiniYARNCluster("AdminUtilTest", 1, 1, 1);
    yarn.init(new YarnConfiguration());
    yarn.start();
    yarn.waitForNodeManagersToConnect(20000);
    // Guice keeps one static filter pipeline per JVM: the node manager's web app, started last, would
    // answer on the resource manager's port. Hand the port back to the resource manager's pipeline.
    Object rmWebApp = field(ResourceManager.class, "webApp").get(yarn.getResourceManager());
    Object rmFilter = field(WebApp.class, "guiceFilter").get(rmWebApp);
    // The pipeline field is static, hence the null target; it gets the filter pipeline held by the
    // resource manager's web app.
    field(GuiceFilter.class, "pipeline").set(null, field(GuiceFilter.class, "injectedPipeline").get(rmFilter));
  }

  /**
   * getDeclaredField looks only at the given class, not its superclasses; setAccessible lets the
   * test read and write the field whatever its access modifier.
   */
  private static Field field(Class<?> cls, String name) throws Exception {
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  @AfterClass
  public static void stopClusters() {
    // Either cluster may be null if startup failed partway through.
    if (yarn != null) yarn.stop();
    if (dfs != null) dfs.shutdown();
  }

  private int rc;

  /**
   * System.out is swapped for an autoflushing buffer and restored in finally even when the tool
   * throws; the buffer is decoded with the default charset.
   */
  private String run(String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      // A fresh Configuration on each call keeps generic options such as -fs from carrying over
      // into later runs.
      rc = ToolRunner.run(new Configuration(), new AdminUtil(), args);
    } finally {
      System.setOut(out);
    }
    return buf.toString();
  }

  @Test
  public void listsTheDataNodesAndTheHostsOfAFilesBlocks() throws Exception {
    String fsUri = dfs.getURI().toString();
    // This output has no trailing newline, while the block listing ends with one.
    assertEquals(InetAddress.getByName(dataNodeHost).getCanonicalHostName(),
        run("-fs", fsUri, "-listdatanodes"));
    assertEquals(dataNodeHost + "\n", run("-fs", fsUri, "-listblockslocation", "/in/a.txt"));
  }

  @Test
  public void listsTheRunningYarnNodes() throws Exception {
    String rm = yarn.getConfig().get(YarnConfiguration.RM_WEBAPP_ADDRESS);
    // The resource manager's web address is passed as the value of -listyarnnodes.
    assertEquals(yarn.getNodeManager(0).getNMContext().getNodeId().getHost(), run("-listyarnnodes", rm));
  }

  @Test
  public void optionsWithoutHostAndAnUnknownOption() throws Exception {
    // The unknown option makes the return code -1, yet output from the options before it is still
    // printed. The endsWith check proves nothing is printed after the error, so the second
    // -version is never acted on.
    String out = run("-version", "-setprops", "-nosuchoption", "-version");
    assertEquals(-1, rc);
    assertTrue(out, out.contains("  Version ........: " + VersionInfo.getVersion() + "\n"));
    assertTrue(out, out.contains("SAS_EP_CONFIG_VERSION_IMPLEMENTATION=\"" + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION + "\";"));
    assertTrue(out, out.endsWith("Invalid option: -nosuchoption\n"));

    File file = new File(tmp.getRoot(), "ep-config.xml");
    run("-genconfig", file.getPath(), "sas.ep.version.major=9");
    assertEquals(0, rc);
    // Passing false skips the default resources, so only the written file's properties are read.
    Configuration written = new Configuration(false);
    written.addResource(new Path(file.getPath()));
    assertEquals("9", written.get("sas.ep.version.major"));
  }
}

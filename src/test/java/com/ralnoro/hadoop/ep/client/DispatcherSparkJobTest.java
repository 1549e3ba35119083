/*
 * Starts a one-node MiniYARNCluster, lays out an installation folder with a jars folder of links
 * to the built jars and a conf folder holding sasep-site.xml and spark-defaults.conf, and exposes
 * that conf folder through a context class loader that looks there first. Dispatcher.main with
 * -spark then runs the job against the cluster; the original context loader is restored in an
 * inner finally and the cluster is stopped in the outer one. The checks cover the delimited output
 * lines and the output metadata naming the sold column.
 */
package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the scoring job with -spark through Dispatcher.main on a MiniYARNCluster: the driver runs in
 * the application master, the tasks in an executor, both with the native engine stand-in.
 */
public class DispatcherSparkJobTest {

  private static final List<String> ROWS = Arrays.asList("Audi,41500,2024-01-15", "Kia,19990.5,2024-04-30", "Volvo,38900,2024-03-21");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 180000)
  public void sparkJobOnYarnWritesTheInputRowsToTheOutputFolder() throws Exception {
    YarnConfiguration yarnConf = new YarnConfiguration();
    // With the virtual memory check off, the NodeManager does not kill containers whose JVMs
    // reserve more virtual memory than the limit.
    yarnConf.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false);
    // One NodeManager with one local directory and one log directory.
    MiniYARNCluster yarn = new MiniYARNCluster("DispatcherSparkJobTest", 1, 1, 1);
    yarn.init(yarnConf);
    yarn.start();
    try {
      // Waits up to 20 seconds so the job is not submitted before the node has registered.
      yarn.waitForNodeManagersToConnect(20000);
      // The installation (sas.ep.home) and the client's configuration, found on the class path as the
      // program's <epconf> and spark-defaults.conf would be; the cluster's addresses go in as spark.hadoop.* settings.
      String javaHome = System.getProperty("java.home");
      File home = tmp.newFolder("ep");
      // jars: the class path of the application master and the executors, where the driver's Scala compiler finds sasep.jar.
      File jars = new File(home, "jars");
      jars.mkdir();
      // The jars are linked rather than copied, so the cluster runs exactly the files in the
      // build's target folder.
      List<File> installed = new ArrayList<File>(Arrays.asList(new File("target/lib").getAbsoluteFile().listFiles()));
      installed.add(new File("target/sasep.jar").getAbsoluteFile());
      for (File jar : installed) {
        Files.createSymbolicLink(new File(jars, jar.getName()).toPath(), jar.toPath());
      }
      File conf = new File(home, "conf");
      conf.mkdir();
      // The home points at this folder, the native library path reuses the test JVM's
      // java.library.path, and the preload names libjsig.so under the running JVM's java.home.
      Files.write(new File(conf, "sasep-site.xml").toPath(), ("<configuration>"
          + "<property><name>sas.ep.version.implementation</name><value>1.5</value></property>"
          + "<property><name>sas.ep.version.major</name><value>1</value></property>"
          + "<property><name>sas.ep.version.minor</name><value>5</value></property>"
          + "<property><name>sas.ep.home</name><value>" + home + "</value></property>"
          + "<property><name>sas.ep.tkpath</name><value>" + System.getProperty("java.library.path") + "</value></property>"
          + "<property><name>sas.ep.ld.preload</name><value>" + javaHome + "/lib/libjsig.so</value></property>"
          + "</configuration>").getBytes(StandardCharsets.UTF_8));
      // The local: scheme makes Spark take the jars from each node's file system instead of
      // uploading them; the resource manager addresses are read from the running cluster, and
      // SPARK_LOCAL_IP keeps both containers on the loopback address.
      List<String> defaults = Arrays.asList(
          "spark.yarn.jars local:" + jars + "/*",
          "spark.yarn.stagingDir " + tmp.newFolder("staging").toURI(),
          "spark.executor.instances 1",
          "spark.executor.memory 512m",
          "spark.driver.memory 512m",
          "spark.hadoop.yarn.resourcemanager.address " + yarn.getConfig().get(YarnConfiguration.RM_ADDRESS),
          "spark.hadoop.yarn.resourcemanager.scheduler.address " + yarn.getConfig().get(YarnConfiguration.RM_SCHEDULER_ADDRESS),
          "spark.yarn.appMasterEnv.JAVA_HOME " + javaHome,
          "spark.executorEnv.JAVA_HOME " + javaHome,
          "spark.yarn.appMasterEnv.SPARK_LOCAL_IP 127.0.0.1",
          "spark.executorEnv.SPARK_LOCAL_IP 127.0.0.1");
      // One "key value" pair per line, the format spark-defaults.conf uses.
      Files.write(new File(conf, "spark-defaults.conf").toPath(), defaults, StandardCharsets.UTF_8);

      File in = tmp.newFolder("in");
      Files.write(new File(in, "cars.csv").toPath(), ROWS, StandardCharsets.UTF_8);
      File out = new File(tmp.getRoot(), "out");
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      // Ahead of the jar's own sasep-site.xml, as <epconf> is on the program's class path.
      Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {conf.toURI().toURL()}, loader) {
        @Override
        public URL getResource(String name) {
          // findResource searches only the conf folder, so its sasep-site.xml is returned before
          // any copy the parent loader would find first under normal delegation.
          URL url = findResource(name);
          return url != null ? url : super.getResource(name);
        }
      });
      try {
        Dispatcher.main(new String[] {"-spark", "-im", CarsInput.hdmd(tmp, in).getPath(), "-ds", CarsInput.ds2(tmp).getPath(),
            "-od", out.getPath(), "-om", out.getPath() + ".sashdmd"});
      } finally {
        // Restored even when the job throws, so later tests see the original loader.
        Thread.currentThread().setContextClassLoader(loader);
      }
      assertEquals(ROWS, CarsInput.rows(out, (dir, name) -> name.startsWith("sasdata-") && name.endsWith(".dlv")));
      // The sold column is the third input column; finding it shows the output metadata was
      // written with the input's columns.
      assertTrue(new String(Files.readAllBytes(new File(out.getPath() + ".sashdmd").toPath()), StandardCharsets.UTF_8).contains("<name>sold</name>"));
    } finally {
      yarn.stop();
    }
  }
}

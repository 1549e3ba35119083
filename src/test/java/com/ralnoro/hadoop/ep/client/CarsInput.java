package com.ralnoro.hadoop.ep.client;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.security.HadoopThriftAuthBridge;
import org.junit.rules.TemporaryFolder;

/**
 * The job tests' input: an HDMD of a comma-delimited file with a character, a numeric and a date column, and an identity DS2 program;
 * the Hive servers of the table tests.
 */
public final class CarsInput {

  private CarsInput() {}

  public static File hdmd(TemporaryFolder tmp, File inputDir) throws IOException {
    File hdmd = tmp.newFile("in.sashdmd");
    // Comma-delimited, with no header line. make holds at most 12 characters, and sold is a DATE
    // carried in a double.
    Files.write(hdmd.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><hdmd><recfm>DELIMITED</recfm><fileType>DELIMITED</fileType>"
        + "<fieldsep>,</fieldsep><encoding cei=\"20\">UTF-8</encoding><headerLines>0</headerLines><inputDir>" + inputDir + "</inputDir><columns>"
        + "<column><name>make</name><type>CHAR</type><c_type>char</c_type><charlength>12</charlength><bytelength>12</bytelength></column>"
        + "<column><name>msrp</name><type>DOUBLE</type><c_type>double</c_type><bytelength>8</bytelength></column>"
        + "<column><name>sold</name><type>DATE</type><c_type>double</c_type><charlength>22</charlength></column>"
        + "</columns></hdmd>").getBytes(StandardCharsets.UTF_8));
    return hdmd;
  }

  public static File ds2(TemporaryFolder tmp) throws IOException {
    File ds2 = tmp.newFile("score.ds2");
    // set source with no other statement, so every input row comes out with the same values.
    Files.write(ds2.toPath(), "data result; method run(); set source; end; enddata;".getBytes(StandardCharsets.UTF_8));
    return ds2;
  }

  /** The lines of the files in a job's output folder that the filter takes, sorted. */
  public static List<String> rows(File dir, FilenameFilter filter) throws IOException {
    List<String> written = new ArrayList<String>();
    // The folder must exist, because File.listFiles returns null for a missing one.
    for (File f : dir.listFiles(filter)) {
      written.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
    }
    // Sorted because neither the file listing nor the split of rows across files has a fixed
    // order.
    written.sort(null);
    return written;
  }

  /** Spark local mode on loopback, one core, no UI, as the Spark job tests run it. */
  public static void localSpark() {
    System.setProperty("spark.master", "local[1]");
    // Driver host and bind address are both on loopback, so the test does not depend on how this
    // host's name resolves.
    System.setProperty("spark.driver.host", "127.0.0.1");
    System.setProperty("spark.driver.bindAddress", "127.0.0.1");
    System.setProperty("spark.ui.enabled", "false");
  }

  /**
   * Spark local mode on an embedded metastore in tmp, with the Spark settings that the README gives the
   * programs on Hive tables; returns the warehouse folder.
   */
  public static File hiveSpark(TemporaryFolder tmp) throws IOException {
    System.setProperty("derby.stream.error.file", tmp.newFile("derby.log").getPath());
    localSpark();
    // This version has to match the metastore client jars that the next two lines load from
    // target/lib.
    System.setProperty("spark.sql.hive.metastore.version", "3.1.3");
    System.setProperty("spark.sql.hive.metastore.jars", "path");
    System.setProperty("spark.sql.hive.metastore.jars.path", new File("target/lib").getAbsoluteFile().toURI() + "*.jar");
    System.setProperty("spark.sql.hive.metastore.sharedPrefixes", "org.apache.derby");
    System.setProperty("spark.hadoop.metastore.task.threads.always", ",");
    System.setProperty("spark.hadoop.hive.metastore.schema.verification", "false");
    System.setProperty("spark.sql.legacy.createHiveTableByDefault", "false");
    // The Derby database lives under tmp, so each test starts with an empty metastore.
    System.setProperty("spark.hadoop.javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + tmp.getRoot() + "/metastore_db;create=true");
    File warehouse = tmp.newFolder("warehouse");
    System.setProperty("spark.sql.warehouse.dir", warehouse.toURI().toString());
    return warehouse;
  }

  public static int freePort() throws IOException {
    // Port 0 lets the OS choose. The socket is closed before returning, so the caller binds the
    // port again itself.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Hive's own metastore server and HiveServer2 on loopback, sharing a Derby metastore in tmp; returns the
   * server, which the caller stops (its stop method). Settings of the server's own go in system properties
   * before the call.
   */
  public static Object startHiveServers(TemporaryFolder tmp, int metastorePort, int serverPort) throws Exception {
    System.setProperty("derby.stream.error.file", tmp.newFile("derby.log").getPath());
    HiveConf conf = new HiveConf();
    conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:" + tmp.getRoot() + "/metastore_db;create=true");
    conf.set("datanucleus.schema.autoCreateAll", "true");
    conf.set("hive.metastore.schema.verification", "false");
    conf.set("hive.metastore.warehouse.dir", tmp.newFolder("warehouse").toURI().toString());
    conf.set("hive.metastore.event.db.notification.api.auth", "false");
    // startMetaStore blocks, so it runs on its own thread. A failure is only printed, and the wait
    // loop below then runs out.
    Thread metastore = new Thread(() -> {
      try {
        HiveMetaStore.startMetaStore(metastorePort, HadoopThriftAuthBridge.getBridge(), conf);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    });
    // A daemon thread, so the metastore does not keep the JVM alive after the tests.
    metastore.setDaemon(true);
    metastore.start();
    for (int tries = 0; ; tries++) {
      try (Socket socket = new Socket("127.0.0.1", metastorePort)) {
        break;
      } catch (IOException e) {
        // Up to 601 connection attempts 100 ms apart, about 60 s, before the last IOException is
        // thrown.
        if (tries == 600) throw e;
        Thread.sleep(100);
      }
    }

    // HiveServer2 casts the class loader of Hive's classes to URLClassLoader: it runs in one (with the jar's stand-ins)
    List<URL> jars = new ArrayList<URL>();
    jars.add(new File("target/sasep.jar").toURI().toURL());
    for (File jar : new File("target/lib").listFiles()) {
      jars.add(jar.toURI().toURL());
    }
    // Its parent is the platform loader, so Hive's classes come only from these jars and not from
    // the test class path.
    URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    // As system properties: the server makes HiveConf objects of its own too
    System.setProperty("hive.metastore.uris", "thrift://127.0.0.1:" + metastorePort);
    System.setProperty("hive.server2.thrift.bind.host", "127.0.0.1");
    System.setProperty("hive.server2.thrift.port", String.valueOf(serverPort));
    System.setProperty("hive.server2.webui.port", "0");
    System.setProperty("hive.cbo.enable", "false");
    System.setProperty("hive.exec.scratchdir", tmp.getRoot() + "/scratch");
    System.setProperty("hive.exec.local.scratchdir", tmp.getRoot() + "/local");
    System.setProperty("hive.downloaded.resources.dir", tmp.getRoot() + "/resources");
    // The HiveConf handed to init must come from the new loader; the test's own HiveConf class is
    // a different class to the server.
    Class<?> serverConfClass = loader.loadClass(HiveConf.class.getName());
    Object server = loader.loadClass("org.apache.hive.service.server.HiveServer2").getConstructor().newInstance();
    server.getClass().getMethod("init", serverConfClass).invoke(server, serverConfClass.getConstructor().newInstance());
    server.getClass().getMethod("start").invoke(server);
    Thread.currentThread().setContextClassLoader(context);
    return server;
  }

  /** A JDBC connection to HiveServer2, once it answers. */
  public static Connection connect(String uri) throws Exception {
    for (int tries = 0; ; tries++) {
      try {
        return DriverManager.getConnection(uri, System.getProperty("user.name"), "");
      } catch (SQLException e) {
        // The same budget of about 60 s as the metastore wait, before the last SQLException is
        // thrown.
        if (tries == 600) throw e;
        Thread.sleep(100);
      }
    }
  }
}

package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.Socket;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.security.HadoopThriftAuthBridge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the scoring job (-type 1) through Dispatcher.main from a plain text Hive table into a new
 * table (-ot), whose statements go over JDBC (-jdbcuri) to Hive's own HiveServer2; the job and the
 * server share a metastore server. The rows are read back from the new table through the server.
 */
public class DispatcherTableOutputJobTest {

  private static final List<String> ROWS = Arrays.asList("Audi,41500.0,2024-01-15", "Kia,19990.0,2024-04-30");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 300000)
  public void jobWritesTheRowsIntoANewTable() throws Exception {
    System.setProperty("derby.stream.error.file", tmp.newFile("derby.log").getPath());
    int metastorePort = freePort();
    int serverPort = freePort();
    HiveConf conf = new HiveConf();
    conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:" + tmp.getRoot() + "/metastore_db;create=true");
    conf.set("datanucleus.schema.autoCreateAll", "true");
    conf.set("hive.metastore.schema.verification", "false");
    conf.set("hive.metastore.warehouse.dir", tmp.newFolder("warehouse").toURI().toString());
    conf.set("hive.metastore.event.db.notification.api.auth", "false");
    Thread metastore = new Thread(() -> {
      try {
        HiveMetaStore.startMetaStore(metastorePort, HadoopThriftAuthBridge.getBridge(), conf);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    });
    metastore.setDaemon(true);
    metastore.start();
    for (int tries = 0; ; tries++) {
      try (Socket socket = new Socket("127.0.0.1", metastorePort)) {
        break;
      } catch (java.io.IOException e) {
        if (tries == 600) throw e;
        Thread.sleep(100);
      }
    }

    // HiveServer2 casts the class loader of Hive's classes to URLClassLoader: it runs in one
    List<URL> jars = new ArrayList<URL>();
    for (File jar : new File("target/lib").listFiles()) {
      jars.add(jar.toURI().toURL());
    }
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
    Class<?> serverConfClass = loader.loadClass(HiveConf.class.getName());
    Object server = loader.loadClass("org.apache.hive.service.server.HiveServer2").getConstructor().newInstance();
    server.getClass().getMethod("init", serverConfClass).invoke(server, serverConfClass.getConstructor().newInstance());
    server.getClass().getMethod("start").invoke(server);
    Thread.currentThread().setContextClassLoader(context);
    try {
      String uri = "jdbc:hive2://127.0.0.1:" + serverPort + "/default";
      File data = tmp.newFile("cars.csv");
      Files.write(data.toPath(), Arrays.asList("Audi,41500,2024-01-15", "Kia,19990,2024-04-30"), StandardCharsets.UTF_8);
      Connection cn = null;
      for (int tries = 0; cn == null; tries++) {
        try {
          cn = DriverManager.getConnection(uri, System.getProperty("user.name"), "");
        } catch (java.sql.SQLException e) {
          if (tries == 600) throw e;
          Thread.sleep(100);
        }
      }
      try (Statement stmt = cn.createStatement()) {
        // A plain text table is read as delimited lines, which the engine hands on as NATIVE rows
        stmt.execute("CREATE TABLE cars (make STRING, msrp DOUBLE, sold DATE) ROW FORMAT DELIMITED FIELDS TERMINATED BY ','");
        stmt.execute("LOAD DATA LOCAL INPATH '" + data.getPath() + "' INTO TABLE cars");
      }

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
      server.getClass().getMethod("stop").invoke(server);
    }
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}

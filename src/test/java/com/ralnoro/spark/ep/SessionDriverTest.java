/*
 * Runs SessionDriver.main on its own thread against an in-process LegacySession and drives the
 * session end to end. The handshake is completed by calling the session's private accept method
 * directly. Scala code is then sent in SHELL and CLASS mode; each snippet records its result in
 * the static field seen. The test also checks the error replies and that closing the session ends
 * the driver thread.
 */
package com.ralnoro.spark.ep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.hadoop.ep.client.ScalaMode;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

public class SessionDriverTest {

  /**
   * Volatile because the driver thread writes it, through the executed Scala code or the catch
   * below, while the test thread reads it.
   */
  public static volatile String seen;

  private static ExecutionRequest request(ScalaMode mode, String code) {
    ExecutionRequest request = new ExecutionRequest();
    request.setScalaMode(mode);
    request.setSourceCode(code.getBytes(StandardCharsets.UTF_8));
    return request;
  }

  @Test(timeout = 240000)
  public void legacySessionRunsScalaOnTheDriverAndEndsIt() throws Exception {
    System.setProperty("spark.master", "local[1]");
    // With the Spark UI off, the driver's handshake says so instead of failing.
    System.setProperty("spark.ui.enabled", "false");
    // LegacySession listens as the program does; only its YARN launch is left out, so the accept is called directly.
    LegacySession session = new LegacySession(new Properties());
    Field info = LegacySession.class.getDeclaredField("sessionSocketInfo");
    info.setAccessible(true);
    // The driver needs the port the session already listens on, which is held only in the private
    // sessionSocketInfo field.
    int port = ((SocketConnectionInfo) info.get(session)).getPortNumber();
    Thread driver = new Thread(() -> {
      try {
        SessionDriver.main(new String[] {"127.0.0.1", String.valueOf(port)});
      } catch (Exception e) {
        // Recording the failure in seen makes every later assertEquals on seen show the driver's
        // exception.
        seen = "driver failed: " + e;
      }
    });
    driver.start();
    Method accept = LegacySession.class.getDeclaredMethod("initializeSocketCommunication");
    accept.setAccessible(true);
    accept.invoke(session);
    // In local mode Spark names applications "local-" followed by a number, so this proves the ID
    // came from the driver's SparkContext.
    assertTrue(session.getSparkApplicationID().startsWith("local-"));
    assertEquals("UNAVAILABLE", session.getDriverWebUI());

    ExecutionRequest shell = request(ScalaMode.SHELL, "com.ralnoro.spark.ep.SessionDriverTest.seen = \"n=\" + spark.range(4).count");
    // The last execution message is the assertion text, so a failed run shows the driver's error.
    assertTrue(session.getLastExecutionMesage(), session.execute(shell));
    assertEquals("n=4", seen);
    ExecutionRequest cls = request(ScalaMode.CLASS,
        "com.ralnoro.spark.ep.SessionDriverTest.seen = \"c\" + getSparkSession().range(2).count");
    assertTrue(session.getLastExecutionMesage(), session.execute(cls));
    assertEquals("c2", seen);
    // Errors come back as the reply's status 3 rather than leaving the caller waiting.
    ExecutionRequest sql = session.execute("", null);
    assertEquals(3, sql.getStatus());
    assertEquals("SQL statement was not provided.", sql.getMessage());
    assertFalse(session.execute(request(ScalaMode.UNKNOWN, "")));

    session.close();
    driver.join(60000);
    assertFalse(driver.isAlive());
    // Still "c2" after join shows the driver returned normally, since its catch would have
    // overwritten seen.
    assertEquals("c2", seen);
  }
}

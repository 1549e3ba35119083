/*
 * Runs MainDriver on inline Scala that assigns this class's static field, so the test can read the
 * driver's arguments and a Spark count after main returns.
 */
package com.ralnoro.spark.ep;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainDriverTest {

  /**
   * Public and static so the compiled inline code can set it by its full name.
   */
  public static String seen;

  @Test
  public void inlineCodeIsCompiledIntoADriverAndRunOnSpark() throws Exception {
    System.setProperty("spark.master", "local[1]");
    MainDriver.main(new String[] {"##inline##",
        "com.ralnoro.spark.ep.MainDriverTest.seen = getArgs().mkString(\",\") + \":\" + getSparkSession().range(3).count()",
        "-", "a", "b"});
    assertEquals("a,b:3", seen);
  }
}

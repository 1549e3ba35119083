package com.ralnoro.hadoop.ep.client;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.TemporaryFolder;

/** The job tests' input: an HDMD of a comma-delimited file with a character, a numeric and a date column, and an identity DS2 program. */
public final class CarsInput {

  private CarsInput() {}

  public static File hdmd(TemporaryFolder tmp, File inputDir) throws IOException {
    File hdmd = tmp.newFile("in.sashdmd");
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
    Files.write(ds2.toPath(), "data result; method run(); set source; end; enddata;".getBytes(StandardCharsets.UTF_8));
    return ds2;
  }

  /** The lines of the files in a job's output folder that the filter takes, sorted. */
  public static List<String> rows(File dir, FilenameFilter filter) throws IOException {
    List<String> written = new ArrayList<String>();
    for (File f : dir.listFiles(filter)) {
      written.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
    }
    written.sort(null);
    return written;
  }

  /** Spark local mode on loopback, one core, no UI, as the Spark job tests run it. */
  public static void localSpark() {
    System.setProperty("spark.master", "local[1]");
    System.setProperty("spark.driver.host", "127.0.0.1");
    System.setProperty("spark.driver.bindAddress", "127.0.0.1");
    System.setProperty("spark.ui.enabled", "false");
  }
}

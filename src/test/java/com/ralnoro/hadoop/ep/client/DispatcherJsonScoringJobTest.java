package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the scoring job on JSON input, which JsonRecordReader (CompressedJsonRecordReader for a
 * compressed file) feeds to the engine through TaskAgent's input channel rather than SuperReader. The engine
 * stand-in passes rows on unchanged.
 */
public class DispatcherJsonScoringJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each line holds one JSON object; every output record is an object followed by a comma, with no
   * separator between them.
   */
  @Test(timeout = 120000)
  public void jsonScoringJobWritesTheInputRecords() throws Exception {
    assertEquals("{\"make\":\"Audi\",\"msrp\":41500},{\"make\":\"Kia\",\"msrp\":19990.5},",
        score("cars.json", "{\"make\":\"Audi\",\"msrp\":41500}\n{\"make\":\"Kia\",\"msrp\":19990.5}\n".getBytes(StandardCharsets.UTF_8)));
  }

  @Test(timeout = 120000)
  public void braceInsideAStringValueDoesNotEndTheRecord() throws Exception {
    // The closing brace inside "A}udi" belongs to a quoted string, so the first record must not
    // end there.
    assertEquals("{\"make\":\"A}udi\",\"msrp\":41500},{\"make\":\"Kia\",\"msrp\":19990.5},",
        score("cars.json", "{\"make\":\"A}udi\",\"msrp\":41500}\n{\"make\":\"Kia\",\"msrp\":19990.5}\n".getBytes(StandardCharsets.UTF_8)));
  }

  @Test(timeout = 120000)
  public void compressedInputKeepsEveryRecordOfALine() throws Exception {
    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
      // Both objects sit on one line inside an array. The first holds a character that takes two
      // bytes in UTF-8, which checks decoding after decompression.
      out.write("[{\"make\":\"\u0160koda\",\"msrp\":41500},{\"make\":\"Kia\",\"msrp\":19990.5}]\n".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("{\"make\":\"\u0160koda\",\"msrp\":41500},{\"make\":\"Kia\",\"msrp\":19990.5},", score("cars.json.gz", gz.toByteArray()));
  }

  /**
   * Writes content into a new folder named in, so each test can call this only once: newFolder
   * throws if the folder already exists. The HDMD names make as the recordTag and declares two
   * columns, make and msrp.
   */
  private String score(String fileName, byte[] content) throws Exception {
    File in = tmp.newFolder("in");
    Files.write(new File(in, fileName).toPath(), content);
    File hdmd = tmp.newFile("in.sashdmd");
    Files.write(hdmd.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><hdmd><recfm>JSON</recfm><fileType>JSON</fileType>"
        + "<recordTag>make</recordTag><encoding cei=\"20\">UTF-8</encoding><headerLines>0</headerLines><inputDir>" + in + "</inputDir><columns>"
        + "<column><name>make</name><type>CHAR</type><c_type>char</c_type><charlength>12</charlength><bytelength>12</bytelength></column>"
        + "<column><name>msrp</name><type>DOUBLE</type><c_type>double</c_type><bytelength>8</bytelength></column>"
        + "</columns></hdmd>").getBytes(StandardCharsets.UTF_8));
    File ds2 = tmp.newFile("score.ds2");
    Files.write(ds2.toPath(), "data result; method run(); set source; end; enddata;".getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "out");
    // No -type is passed here, unlike the other job tests.
    Dispatcher.main(new String[] {"-im", hdmd.getPath(), "-ds", ds2.getPath(), "-od", out.getPath(), "-f", "-om", out.getPath() + ".sashdmd"});
    StringBuilder written = new StringBuilder();
    // Only files whose names start with sasdata- are read, leaving out anything else the job
    // writes to out.
    for (File f : out.listFiles((dir, name) -> name.startsWith("sasdata-"))) {
      written.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }
    return written.toString();
  }
}

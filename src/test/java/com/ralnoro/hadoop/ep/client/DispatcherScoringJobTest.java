/*
 * Runs whole scoring jobs through Dispatcher.main, using metadata and DS2 files built by
 * CarsInput, then reads the sasdata-*.dlv output files back as rows. Delimited input is compared
 * with ROWS. Fixed-length input comes from fixedRecords, is described by metadata written in
 * scoreFixed, and is compared with fixedRowsExpected, both plain and gzip-compressed with a
 * header. Empty and missing input folders are also covered.
 */
package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the scoring job (-type 1) through Dispatcher.main on Hadoop's local job runner, with the
 * native engine stand-in, which writes every input row out unchanged.
 */
public class DispatcherScoringJobTest {

  /**
   * Each row holds make, price and an ISO sale date, and fixedRecords parses them too; the second
   * price has a fraction.
   */
  private static final List<String> ROWS = Arrays.asList("Audi,41500,2024-01-15", "Kia,19990.5,2024-04-30", "Volvo,38900,2024-03-21");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds one run's command line: the input metadata for inputDir, the DS2 program, the output
   * folder, and the output metadata path, which is the output folder plus .sashdmd.
   */
  private String[] args(File inputDir, File out) throws IOException {
    File hdmd = CarsInput.hdmd(tmp, inputDir);
    File ds2 = CarsInput.ds2(tmp);
    return new String[] {"-im", hdmd.getPath(), "-ds", ds2.getPath(), "-od", out.getPath(), "-f", "-om", out.getPath() + ".sashdmd"};
  }

  @Test
  public void scoringJobWritesTheInputRowsToTheOutputFolder() throws Exception {
    File in = tmp.newFolder("in");
    Files.write(new File(in, "cars.csv").toPath(), ROWS, StandardCharsets.UTF_8);
    File out = new File(tmp.getRoot(), "out");
    Dispatcher.main(args(in, out));
    assertEquals(ROWS, CarsInput.rows(out, (dir, name) -> name.startsWith("sasdata-") && name.endsWith(".dlv")));
    // The written output metadata must describe the date column by its name.
    assertTrue(new String(Files.readAllBytes(new File(out.getPath() + ".sashdmd").toPath()), StandardCharsets.UTF_8).contains("<name>sold</name>"));
  }

  @Test
  public void scoringJobReadsFixedRecordsAtTheOffsetsOfTheirMetadata() throws Exception {
    assertEquals(fixedRowsExpected(), scoreFixed("cars.bin", fixedRecords(), 0));
  }

  /** A compressed file is one split; its header bytes, counted in the decompressed data, are not records. */
  @Test
  public void scoringJobSkipsTheHeaderOfACompressedFixedFile() throws Exception {
    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
      // Five ASCII bytes, matching the header count of 5 passed below, so in the decompressed
      // stream only records follow them.
      out.write("HEAD:".getBytes(StandardCharsets.US_ASCII));
      out.write(fixedRecords());
    }
    assertEquals(fixedRowsExpected(), scoreFixed("cars.bin.gz", gz.toByteArray(), 5));
  }

  /** ROWS as 32-byte records: make, msrp, sold (SAS date) and a row number. */
  private static byte[] fixedRecords() {
    // Each record is 12 + 8 + 8 + 4 = 32 bytes, in little-endian order, matching the reclen and
    // column offsets 0, 12, 20 and 28 that scoreFixed declares.
    ByteBuffer records = ByteBuffer.allocate(32 * ROWS.size()).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < ROWS.size(); i++) {
      String[] f = ROWS.get(i).split(",");
      // Make is space-padded to 12 bytes. The date is stored as days since 1960-01-01, that is,
      // the 1970-based epoch day plus 3653. The row number is i - 1, giving -1, 0 and 1.
      records.put(String.format("%-12s", f[0]).getBytes(StandardCharsets.US_ASCII)).putDouble(Double.parseDouble(f[1]))
          .putDouble(LocalDate.parse(f[2]).toEpochDay() + 3653).putInt(i - 1);
    }
    return records.array();
  }

  /**
   * Each row of ROWS with i - 1 appended as a fourth field, the same number fixedRecords writes
   * into that record.
   */
  private static List<String> fixedRowsExpected() {
    List<String> expected = new ArrayList<String>();
    for (int i = 0; i < ROWS.size(); i++) {
      expected.add(ROWS.get(i) + "," + (i - 1));
    }
    return expected;
  }

  private List<String> scoreFixed(String fileName, byte[] content, int headerBytes) throws Exception {
    File in = tmp.newFolder("in");
    Files.write(new File(in, fileName).toPath(), content);
    File hdmd = tmp.newFile("fixed.sashdmd");
    // headerLines carries the number of header bytes to skip. The charlength and bytelength values
    // follow the record layout of fixedRecords.
    Files.write(hdmd.toPath(), ("<hdmd><recfm>FIXED</recfm><fileType>FIXED</fileType><reclen>32</reclen><encoding cei=\"20\">UTF-8</encoding>"
        + "<headerLines>" + headerBytes + "</headerLines><inputDir>" + in + "</inputDir><columns>"
        + "<column><name>make</name><type>CHAR</type><c_type>char</c_type><charlength>12</charlength><offset>0</offset><bytelength>12</bytelength></column>"
        + "<column><name>msrp</name><type>DOUBLE</type><c_type>double</c_type><offset>12</offset><bytelength>8</bytelength></column>"
        + "<column><name>sold</name><type>DATE</type><c_type>double</c_type><offset>20</offset><bytelength>8</bytelength></column>"
        + "<column><name>units</name><type>INT</type><c_type>int</c_type><offset>28</offset><bytelength>4</bytelength></column>"
        + "</columns></hdmd>").getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "out");
    Dispatcher.main(new String[] {"-im", hdmd.getPath(), "-ds", CarsInput.ds2(tmp).getPath(), "-od", out.getPath(), "-f", "-om", out.getPath() + ".sashdmd"});
    return CarsInput.rows(out, (dir, name) -> name.startsWith("sasdata-") && name.endsWith(".dlv"));
  }

  @Test
  public void emptyInputFolderRunsNoTaskAndWritesNoData() throws Exception {
    File out = new File(tmp.getRoot(), "out");
    Dispatcher.main(args(tmp.newFolder("empty"), out));
    // File.list returns null for a missing folder, so this check also requires the job to create
    // the output folder when there is no input.
    assertEquals(0, out.list((dir, name) -> name.startsWith("sasdata-")).length);
  }

  @Test
  public void missingInputFolderEndsTheJobWithItsPath() throws Exception {
    File missing = new File(tmp.getRoot(), "missing");
    try {
      Dispatcher.main(args(missing, new File(tmp.getRoot(), "out")));
      fail("the job ran without input");
    } catch (IOException e) {
      // The message is shown on failure. It must name the missing path with its file: scheme.
      assertTrue(e.getMessage(), e.getMessage().contains("Input path does not exist: file:" + missing));
    }
  }
}

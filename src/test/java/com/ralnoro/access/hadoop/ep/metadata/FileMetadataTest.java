/*
 * Checks two ways FileMetadata builds metadata. A FileInfo whose location does not exist must fail
 * with a MetadataException carrying an exact message. XML made from an Hdmd object must parse back
 * with its record format given as the enum's name.
 */
package com.ralnoro.access.hadoop.ep.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class FileMetadataTest {

  @Test
  public void missingMetadataFileIsReportedFromTheMessageBundle() {
    // The path is made absolute so that the expected message can embed the same string the code
    // reports.
    String location = new File("target/no-such-dir/in.hdmd").getAbsolutePath();
    FileInfo fileInfo = new FileInfo();
    fileInfo.setFileLocation(location);
    try {
      new FileMetadata().getMetadata(fileInfo, new Configuration());
      fail("no MetadataException");
    } catch (MetadataException e) {
      assertEquals("The metadata file " + location + " could not be found.", e.getMessage());
    }
  }

  @Test
  public void recordFormatWrittenToAnHdmdReadsBackAsItsName() throws Exception {
    Hdmd hdmd = HdmdFactory.createHdmd();
    hdmd.setRecfm(RecordFormat.FIXED);
    // This is a round trip: createXml serializes the Hdmd object, and getMetadata parses that XML.
    MetadataInfo info = new FileMetadata().getMetadata(HdmdFactory.createXml(hdmd));
    assertEquals(RecordFormat.FIXED.toString(), info.getRecordFormat());
  }
}

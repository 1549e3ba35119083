/*
 * Maps each supported input file type to a display name and a pair of input format classes, one
 * from the older access-layer packages and one from the newer reader packages. Several constants
 * share values: DEFAULT repeats DELIMITED's name and classes, and BINARY and FIXED use the same
 * classes, so the name string does not identify a single constant. HDAT carries no classes at all.
 */
package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.binary.FixedRecLenBinaryInputFormat;
import com.ralnoro.access.hadoop.ep.custom.CustomFileInputFormat;
import com.ralnoro.access.hadoop.ep.custom.CustomSequenceFileInputFormat;
import com.ralnoro.access.hadoop.ep.delimited.DelimitedInputFormat;
import com.ralnoro.access.hadoop.ep.fake.FakeFileInputFormat;
import com.ralnoro.access.hadoop.ep.json.JsonInputFormat;
import com.ralnoro.access.hadoop.ep.sequence.EpSequenceFileInputFormat;
import com.ralnoro.access.hadoop.ep.xml.XmlInputFormat;
import com.ralnoro.hadoop.ep.spd.EPSPDInputFormat;
import com.ralnoro.hadoop.ep.spd.SPDInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.BinaryInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.CustomInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.CustomSequenceInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.DelimitedFileInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.SequenceInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.XMLInputFormat;
import com.ralnoro.hadoop.ep.versa.EPVersaInputFormat;
import com.ralnoro.hadoop.ep.versa.VersaInputFormat;

public enum FileType {
  BINARY("BINARY", FixedRecLenBinaryInputFormat.class, BinaryInputFormat.class), 
  FIXED("FIXED", FixedRecLenBinaryInputFormat.class, BinaryInputFormat.class), 
  CUSTOM("CUSTOM", CustomFileInputFormat.class, CustomInputFormat.class),
  CUSTOM_SEQUENCE("CUSTOM_SEQUENCE", CustomSequenceFileInputFormat.class, CustomSequenceInputFormat.class),
  DELIMITED("DELIMITED", DelimitedInputFormat.class, DelimitedFileInputFormat.class),
  DEFAULT("DELIMITED", DelimitedInputFormat.class, DelimitedFileInputFormat.class), 
  FAKE_INPUT("FAKE", FakeFileInputFormat.class, FakeFileInputFormat.class),
  JSON("JSON", JsonInputFormat.class, JsonInputFormat.class),
  SEQUENCE ("SEQUENCE", EpSequenceFileInputFormat.class, SequenceInputFormat.class),
  SPD("SPD", EPSPDInputFormat.class, SPDInputFormat.class),
  VERSA("VERSA", EPVersaInputFormat.class, VersaInputFormat.class),
  XML("XML", XmlInputFormat.class, XMLInputFormat.class),
  CFL("CLF", FakeFileInputFormat.class, FakeFileInputFormat.class),
  ELF("ELF", FakeFileInputFormat.class, FakeFileInputFormat.class),
  HDAT("HDAT", null, null);

  /**
   * Taken from the first constructor argument and not always equal to the constant's name():
   * FAKE_INPUT yields "FAKE" and DEFAULT yields "DELIMITED".
   */
  private final String name;
  /**
   * Both class fields are null for HDAT, so callers of either getter must allow for null.
   */
  private final Class<?> oldinputFormatClass;
  private final Class<?> inputFormatClass;

  private FileType(String name, Class oldClass, Class<?> newClass) {
    this.name = name;
    this.oldinputFormatClass = oldClass;
    this.inputFormatClass = newClass;
  }

  /**
   * Returns the string passed to the constructor, not name(); for CFL it returns "CLF".
   */
  public String getName() {
    return name;
  }

  public Class getOldInputFormatClass() {
    return oldinputFormatClass;
  }

  public Class<?> getInputFormatClass() {
    return inputFormatClass;
  }
}

/*
 * Checks that StringColumn trims and parses date text, and parses timestamp text with nine
 * fractional digits, into the package's own Date and Timestamp types.
 */
package com.ralnoro.hadoop.ep.datatype;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringColumnTest {

  @Test
  public void dateAndTimestampTextComeBackAsOwnTypes() throws Exception {
    Date date = new StringColumn(" 2020-01-31 ").getDate();
    assertEquals("2020-01-31", date.toString());

    Timestamp timestamp = new StringColumn("2020-01-31 13:45:00.123456789").getTimestamp();
    assertEquals("2020-01-31 13:45:00.123456789", timestamp.toString());
  }
}

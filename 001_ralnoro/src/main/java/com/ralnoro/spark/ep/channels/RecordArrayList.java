package com.ralnoro.spark.ep.channels;

import com.ralnoro.hadoop.ep.NativeBuffer;

import java.util.ArrayList;

/**
 * Store the bytes ready to be read by the output channel thread and push into the OS channel.
 */
public class RecordArrayList extends ArrayList<byte[]> {

  private static final long serialVersionUID = 2343404194523983301L;

  private String recordFormat;

  private boolean isBinary;
  private boolean isVarBinary;

  public RecordArrayList() {
  }

  public String getRecordFormat() {
    return recordFormat;
  }

  public void setRecordFormat(String recordFormat) {
    this.recordFormat = recordFormat;

    // The two flags are never reset, so a later setRecordFormat call can leave both true.
    if (recordFormat.equalsIgnoreCase("FIXED"))
      isBinary = true;
    else if (recordFormat.equalsIgnoreCase("VARBIN"))
      isVarBinary = true;
  }

  /**
   * Splits a delimited buffer into newline separated records and adds each one.
   * 
   * @param e
   *          The native buffer holding the records
   */
  public synchronized boolean add(NativeBuffer e) {
    // An empty buffer adds nothing and returns false.
    long bufferLen = e.getLength();
    if (bufferLen == 0)
      return false;

    int start, end;
    start = end = 0;

    for (;;) {
      // find first '\n' in the buffer
      while (end < bufferLen && e.getByte(end) != '\n')
        end++;

      int recLen = end - start;
      byte[] oneRecord = new byte[recLen];

      // Each record excludes its '\n'; consecutive newlines yield empty records.
      e.get(start, oneRecord, 0, recLen);

      // Stops at the first rejected add, leaving earlier records from this buffer in the list.
      if (!super.add(oneRecord))
        return false;

      end++;
      start = end; // to next record
      // A trailing '\n' ends the loop without adding an empty final record.
      if (start >= bufferLen)
        break;
    }

    return true;
  }

  @Override
  public synchronized boolean add(byte[] e) {
    // Null or empty input is a no-op that still reports success.
    if (e == null || e.length == 0)
      return true;

    int startRec, endRec;

    for (startRec = endRec = 0;;) {
      // find first '\n' in the buffer
      while (endRec < e.length && e[endRec] != '\n')
        endRec++;

      int recLen = endRec - startRec;
      byte[] oneRecord = new byte[recLen];
      System.arraycopy(e, startRec, oneRecord, 0, recLen);

      // Every split piece is added whether or not the base add succeeds, and the method always
      // returns true.
      super.add(oneRecord);

      endRec++;
      startRec = endRec;

      if (startRec >= e.length)
        break;
    }

    return true;
  }

  public boolean isBinary() {
    return isBinary;
  }

  public boolean isVarBinary() {
    return isVarBinary;
  }

}

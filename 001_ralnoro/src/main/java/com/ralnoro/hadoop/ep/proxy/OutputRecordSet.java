/*
 * Queues blocks of output bytes and hands them out one record at a time through next, which fills
 * currentRecord for the getRecord accessors. The format given to setRecordFormat picks the split:
 * FIXED slices blocks into recordLength-byte records, VARBIN treats each block as one record, and
 * any other format splits on newline bytes. Blocks are taken from the head of the list, and start
 * marks the position inside the current block, with zero meaning a new block must be polled.
 */
package com.ralnoro.hadoop.ep.proxy;

import java.util.LinkedList;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.log4j.Logger;

/**
 * Record set holding blocks of output data.
 * Clients pull the data record by record with next(); when next() returns false,
 * no more records are available.
 */
public class OutputRecordSet extends LinkedList<byte[]> 
{
  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(OutputRecordSet.class);

  private String recordFormat;
  private int recordLength;
  private boolean isBinary;
  private boolean isVarBinary;
  private int end;
  private int start;
  private byte[] subSetOfData;
  /**
   * Holds the records still to be read: add raises it by the caller's count and each successful
   * next lowers it by one, so getSize reports what remains rather than what was added.
   */
  private int recordCount;
  private int cursor;
  private byte[] currentRecord;

  public String getRecordFormat()
  {
    return recordFormat;
  }

  public void setRecordFormat(String recordFormat)
  {
    this.recordFormat = recordFormat;
    if (recordFormat.equalsIgnoreCase("FIXED"))
      isBinary = true;
    else if (recordFormat.equalsIgnoreCase("VARBIN"))
      isVarBinary = true;
  }

  public int getRecordLength()
  {
    return recordLength;
  }

  public void setRecordLength(int recordLength)
  {
    this.recordLength = recordLength;
    // FIXED records are copied into this single buffer on every next, so setRecordLength must run
    // before the first FIXED read, and getRecord returns the same array each time.
    this.currentRecord = new byte[recordLength];
  }

  public synchronized boolean add(byte[] data, int recCount)
  {
    recordCount += recCount;
    return super.add(data);
  }

  public synchronized int getSize()
  {
    return recordCount;
  }

  public synchronized int getCurrentRecord()
  {
    return this.cursor;
  }

  public synchronized byte[] getRecord()
  {
    return this.currentRecord;
  }

  public synchronized Text getRecordText()
  {
    return new Text(this.currentRecord);
  }

  public synchronized BytesWritable getRecordBytes()
  {
    return new BytesWritable(this.currentRecord);
  }

  public synchronized String getRecordString()
  {
    return new String(this.currentRecord);
  }

  public synchronized boolean next()
  {
    if (isBinary)
      return nextBinary();
    else if (isVarBinary)
      return nextVarBinary();
    else
      return nextText();
  }

  private boolean nextText()
  {
    int recLen = 0;
    if (start == 0)
    {
      this.subSetOfData = this.pollFirst();
      if (this.subSetOfData == null)
        return false;
    }
    if (start < this.subSetOfData.length)
    {
      // Scans to the next newline byte (10) or the block end, leaving the newline out of the
      // record. For the block "123\nABCDE\n", the first call gives end 3, a 3-byte record and
      // start 4. The second gives "ABCDE" and start 10, which equals the length, so start and end
      // reset to 0 and the next call polls a new block.
      while (end < this.subSetOfData.length && this.subSetOfData[end] != 10)
        end++;
      cursor++;
      recordCount--;

      recLen = end - start;
      // The buffer is reused when the length matches, so a caller keeping getRecord's array sees
      // it overwritten by the next record of equal length.
      if (this.currentRecord == null || this.currentRecord.length != recLen)
        this.currentRecord = new byte[recLen];
      System.arraycopy(this.subSetOfData, start, this.currentRecord, 0, recLen);

      start = end+1;
      end++;

      if (start >= this.subSetOfData.length)
      {
        start = 0;
        end = 0;
      }
      return true;
    } else
      return false;
  }

  private boolean nextBinary()
  {
    if (start == 0)
    {
      this.subSetOfData = this.pollFirst();
      if (this.subSetOfData == null)
        return false;
    }
    if (start < subSetOfData.length)
    {
      cursor++;
      recordCount--;

      // With recordLength 26 and a 260-byte block, ten calls read offsets 0 through 234; start
      // then reaches 260, equals the block length and resets to 0.
      System.arraycopy(this.subSetOfData, start, this.currentRecord, 0, recordLength);

      start += recordLength;
      if (start == this.subSetOfData.length)
        start = 0;
      return true;
    } else
      return false;
  }

  private boolean nextVarBinary()
  {
    this.subSetOfData = this.pollFirst();
    if (this.subSetOfData == null || this.subSetOfData.length == 0)
      return false;

    cursor++;
    recordCount--;

    // The polled block itself becomes the record, without a copy.
    this.currentRecord = this.subSetOfData;
    start = 0;
    return true;
  }

  public static void main(String[] args)
  {
    // Three copies of this eight-line block are added with a count of 8 each, so getSize starts at
    // 24 and counts down as records are read.
    String textRecord = "123\nABCDE\nQWERT\nZXCVBNM\nxyz\nabcde\nqwerty\npiui\n";
    OutputRecordSet textSet = new OutputRecordSet();
    byte[] rec = null;
    Text text;
    BytesWritable bytesW;

    for (int i = 0; i < 3; i++)
      textSet.add(textRecord.getBytes(), 8);

    logger.info("Size = " + textSet.getSize());
    
    while (textSet.next())
    {
      rec = textSet.getRecord();
      text = textSet.getRecordText();
      bytesW = textSet.getRecordBytes();
      
      logger.info(textSet.getCurrentRecord() + "/" + textSet.getSize() + ")Record = " + new String(rec));
      logger.info(textSet.getCurrentRecord() + "/" + textSet.getSize() + ")Text   = " + text.toString());
      logger.info(textSet.getCurrentRecord() + "/" + textSet.getSize() + ")Bytes  = " + new String(bytesW.getBytes()));
      logger.info("===============================");
    }
    logger.info("Record set size = " + textSet.getSize());

    int recordCount = 10;
    OutputRecordSet binaryRecordSet = new OutputRecordSet();
    binaryRecordSet.setRecordLength(26);
    binaryRecordSet.setRecordFormat("FIXED");
    byte[] recordBlock = new byte[binaryRecordSet.recordLength * recordCount];
    for (int r = 0, i = 65; r < recordBlock.length; r++, i++)
    {
      if (i > 90)
        i = 65;
      recordBlock[r] = (byte)i;
    }
    
    for (int i = 0; i < 3; i++)
      binaryRecordSet.add(recordBlock, recordCount);

    while (binaryRecordSet.next())
    {
      rec = binaryRecordSet.getRecord();
      bytesW = binaryRecordSet.getRecordBytes();
      
      logger.info(binaryRecordSet.getCurrentRecord() + "/" + binaryRecordSet.getSize() + ")Record length = " + rec.length);
      logger.info(binaryRecordSet.getCurrentRecord() + "/" + binaryRecordSet.getSize() + ")Bytes  = " + new String(bytesW.getBytes()));
      logger.info("===============================");
    }

    logger.info("Record set size = " + binaryRecordSet.getSize());
  }
}

/*
 * Wraps an inner Hadoop RecordReader and turns each inner record into a SerializableBytesWritable
 * key and value. The constructor takes a sample value from the inner reader to choose a value data
 * type: -2 for BytesWritable, 50001 for Text, and 50008 for Text with an XML record format. When a
 * local order-by is configured, it also resolves the key columns. next() reads into the inner key
 * and value allocated by createKey and createValue, so both must be called first. It copies the
 * record into the value and builds the key from the order-by columns, or from the inner reader
 * position when there are none.
 */
package com.ralnoro.spark.ep.channels.file;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.KeyDefinition;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.log4j.Logger;

/*******************************************************************/
/**
 * HadoopFileReader class
 * This class is in charge of reading records from HDFS file using the Inner InputFormat provided.
 */
public class HadoopFileReader implements RecordReader<Writable, Writable>
{
  private static final Logger logger = Logger.getLogger(HadoopFileReader.class);
  private final RecordReader<Writable, Writable> innerReader;
  /**
   * Allocated only by createKey and createValue, then reused by the inner reader on every next()
   * call.
   */
  private Writable innerKey;
  private Writable innerValue;

  private final JobConf jobConf;
  private final Hdmd inputHdmd;
  private final Hdmd.Columns inputColumns;
  private final int inputColumnsCount;
  /**
   * Starts at 50000, which discoverInnerReaderValueType rejects; it keeps that value only when the
   * inner value is neither BytesWritable nor Text.
   */
  private int valueDataType = 50000;

  /**
   * Null when no local order-by is set, which selects the position-based key in
   * computeKeyAndValueFields.
   */
  private final KeyDefinition[] keysDefinition;
  private final char separator;
  private final char txtQualifier;
  /**
   * Binary key size: the sum of the key column byte lengths plus one separator between each pair.
   * For example, columns of 4 and 8 bytes give 4 + 8 + 1 = 13.
   */
  private int keyByteLength;

  /**
   * Constructor
   */
  public HadoopFileReader(RecordReader<Writable, Writable> innerReader, JobConf conf, Hdmd hdmd) throws IOException
  {
    this.jobConf = conf;
    this.innerReader = innerReader;
    this.inputColumns = hdmd.getColumns();
    this.inputHdmd = hdmd;
    // Must run before getKeysDefinition, because the key length computation there depends on
    // valueDataType.
    discoverInnerReaderValueType();
    this.separator = this.inputHdmd.getFieldsep().getChar();
    this.txtQualifier = this.inputHdmd.getTextqual().getChar();
    this.keysDefinition = getKeysDefinition();
    this.inputColumnsCount = inputColumns.getColumn().size();
  }

  @Override
  public boolean next(Writable key, Writable value) throws IOException
  {
    // The caller's key and value are cast to SerializableBytesWritable, so they must be the
    // objects returned by createKey and createValue.
    if (this.innerReader.next(this.innerKey, this.innerValue))
    {
      computeKeyAndValueFields((SerializableBytesWritable) key, (SerializableBytesWritable) value,
          this.innerValue);
      return true;
    }
    return false;
  }

  @Override
  public SerializableBytesWritable createKey()
  {
    // The side effect matters: this allocates the inner key that next() passes to the inner
    // reader.
    this.innerKey = this.innerReader.createKey();
    return new SerializableBytesWritable();
  }

  @Override
  public SerializableBytesWritable createValue()
  {
    this.innerValue = this.innerReader.createValue();
    SerializableBytesWritable value = new SerializableBytesWritable();
    // The value is tagged with the data type chosen at construction, so each value carries the
    // same tag.
    value.setValueDataType(this.valueDataType);
    return value;
  }

  @Override
  public long getPos() throws IOException
  {
    return this.innerReader.getPos();
  }

  @Override
  public void close() throws IOException
  {
    this.innerReader.close();
  }

  @Override
  public float getProgress() throws IOException
  {
    return this.innerReader.getProgress();
  }

  private void discoverInnerReaderValueType() throws IOException
  {
    // This throwaway value is used only for its runtime class.
    Writable value = this.innerReader.createValue();
    FileType fileType = this.inputHdmd.getFileType();
    RecordFormat recordFormat = this.inputHdmd.getRecfm();

    logger.info("Input file type:[" + fileType.getName() + "] Record format:[" + recordFormat.name() + "]");

    if (value instanceof BytesWritable)
    {
      this.valueDataType = -2;
    }
    else if (value instanceof Text)
    {
      // Text with an XML record format gets its own type, so key building searches for tags
      // instead of splitting on the separator.
      if (recordFormat == RecordFormat.XML)
      {
        this.valueDataType = 50008;
      }
      else
      {
        this.valueDataType = 50001;
      }
    }

    if (this.valueDataType == 50000)
    {
      throw new IOException("Inner record reader returns a Key/Value pair that is not supported by the Spark EP file framework. "
          + value.getClass().getName());
    }
  }

  private KeyDefinition[] getKeysDefinition() throws IOException
  {
    // A missing or blank property means no key columns, and null is returned.
    String localOrderBy = this.jobConf.get(CodeAcceleratorParms.LOCALORDERBY.getConfigParm(), "").trim();
    if (localOrderBy.length() == 0)
    {
      return null;
    }

    KeyDefinition[] keysDef = this.inputColumns.getKeysDefinition(localOrderBy);
    // Only binary records need a fixed key size; text keys are sized per record in
    // computeKeyTextSecondPass.
    if (this.valueDataType == -2)
    {
      for (int i = 0; i < keysDef.length; i++)
      {
        this.keyByteLength += keysDef[i].getHdmdColumn().getBytelength();
      }
    }
    if (keysDef != null && keysDef.length > 1)
    {
      // One separator between neighbouring columns: three key columns add two bytes.
      this.keyByteLength += (keysDef.length - 1); // Add separators
    }

    return keysDef;
  }

  private void computeKeyAndValueFields(SerializableBytesWritable key, SerializableBytesWritable value,
    Writable innerRecord) throws IOException
  {
    switch (this.valueDataType)
    {
      case -2:
      {
        BytesWritable binaryRecord = (BytesWritable) innerRecord;
        if (this.keysDefinition != null)
        {
          computeKeyFromBinaryRecord(key, binaryRecord);
        }
        // Only bytes 0 to getLength are used, since the BytesWritable backing array can be longer
        // than the record.
        value.set(binaryRecord.getBytes(), 0 , binaryRecord.getLength());
        break;
      }

      case 50001:
      case 50008:
      {
        Text textRecord = (Text) innerRecord;

        if (this.keysDefinition != null)
        {
          if (this.valueDataType == 50001)
          {
            computeKeyFromDelimitedTextRecord(key, textRecord);
          }
          else
          {
            computeKeyFromXMLTextRecord(key, textRecord);
          }
        }
        // The key was built above from the record before any newline is appended here.
        int actualLength = textRecord.getLength();
        if(actualLength == 0)
        {
          // The record is an empty string so we add a newline character at the end
          textRecord.append(Constants.NEWLINE, 0, Constants.NEWLINE.length);
        }
        else {
	          byte ca[] = textRecord.getBytes();
	          int lastCharPos = actualLength - 1;
	          // For example, the record a,b ends in b and becomes a,b followed by a newline, while
	          // a record ending in CR is left unchanged.
	          if (ca[lastCharPos] != Constants.NEWLINE[0]
	              && ca[lastCharPos] != Constants.CR[0])
	          {
	            // The record does not end with a new line character, so we need to add one at the end
	            textRecord.append(Constants.NEWLINE, 0, Constants.NEWLINE.length);
	          }
        }
        value.set(textRecord.getBytes(), 0 , textRecord.getLength());
        break;
      }
      default:
      {
        throw new IOException("Custom reader received a Key/Value pair that is not supported by the framework.");
      }
    }

    // Position-based key: if getPos returns 1024 after the read, the key is the text 1024 as
    // bytes.
    if (this.keysDefinition == null)
    {
      // Set key with the position of the record
      byte[] k = ("" + this.innerReader.getPos()).getBytes();
      key.set(k, 0 , k.length);
    }
  }

  /**
   * Builds a fixed-size key by copying each key column from its fixed offset. For example, columns
   * at offset 0 length 4 and offset 10 length 2 give record bytes 0 to 3, a CTRLA byte, then bytes
   * 10 and 11, which is 7 bytes, matching keyByteLength.
   */
  private void computeKeyFromBinaryRecord(SerializableBytesWritable keyWritable, BytesWritable record)
  {
    byte[] recordBytes = record.getBytes();

    // Reset the key writable to the full key length before copying the key columns into it
    keyWritable.reset(this.keyByteLength);

    int destPos = 0;
    for (int i = 0; i < this.keysDefinition.length; i++)
    {
      Hdmd.Columns.Column keyColumn = this.keysDefinition[i].getHdmdColumn();
      int offset = keyColumn.getOffset();
      int length = keyColumn.getBytelength();

      keyWritable.copyFromInto(recordBytes, offset, destPos, length);

      // flipBits works in place on the key buffer over exactly the range just copied, so the
      // record bytes are left untouched.
      if (this.keysDefinition[i].isDescending())
      {
        // reverse bits
        UtilityFunctions.flipBits(keyWritable.getBytes(), destPos, length);
      }
      destPos += length;
      // A separator goes only between columns, never after the last one, which matches the count
      // added in getKeysDefinition.
      if ( (i + 1) < this.keysDefinition.length)
      {
        // Add column separator
        keyWritable.copyFromInto(Constants.CTRLA, 0, destPos, 1);
        destPos += 1;
      }
    }
  }

  private void computeKeyFromDelimitedTextRecord(SerializableBytesWritable keyWritable, Text recordAsText)
  {
    int keyLength = 0;
    Object[] allKeysBytes = new Object[this.keysDefinition.length];
    String[] columnValues = getColumnValueStringArray(recordAsText);

    for (int i = 0; i < this.keysDefinition.length; i++)
    {
      Hdmd.Columns.Column keyColumn = this.keysDefinition[i].getHdmdColumn();
      // Ordinals are 1-based: ordinal 3 reads columnValues[2].
      int ordinal = keyColumn.getOrdinal() - 1;
      String value = columnValues[ordinal];

      // A null or empty column becomes a single zero character, so every key column contributes at
      // least one byte.
      if (value == null || value.length() == 0)
      {
        // Replace null entry with the null char (0x0)
        value = String.valueOf('\0');
      }

      // The key length is counted in encoded bytes, not chars, because the second pass sizes the
      // buffer from these arrays.
      byte[] kb = value.getBytes();
      allKeysBytes[i] = kb;
      keyLength += kb.length;
    }
    computeKeyTextSecondPass(keyWritable, allKeysBytes, keyLength);
  }


  /**
   * Given an XML record, the fields definition provided and the local order by
   * clause, this function builds a key that will be used as the Map reduce key.
   * 
   * @param keyWritable
   *          SerializableBytesWritable, key that will be modified by this
   *          function
   * @param recordAsText
   *          An XML record
   */
  private void computeKeyFromXMLTextRecord(SerializableBytesWritable keyWritable, Text recordAsText)
  {
    int keyLength = 0;
    Object[] allKeysBytes = new Object[this.keysDefinition.length];
    String recordString = recordAsText.toString();

    for (int i = 0; i < this.keysDefinition.length; i++)
    {
      Hdmd.Columns.Column keyColumn = this.keysDefinition[i].getHdmdColumn();
      String tag = keyColumn.getTag();
      String startTag = "<" + tag + ">";
      String endTag = "</" + tag + ">";
      String value;
      int recordStart;
      int startIndex;
      int endIndex;

      // Only the first occurrence of the start tag is used; for example, with tag id, the text
      // <id> 7 </id> yields 7 after trimming.
      recordStart = recordString.indexOf(startTag);
      if (recordStart >= 0)
      {
        startIndex = recordStart + startTag.length();
        endIndex = recordString.indexOf(endTag, startIndex);
        // A start tag with no matching end tag counts as an empty value.
        value = endIndex < 0 ? "" : recordString.substring(startIndex, endIndex).trim();
        if (value.length() == 0)
        {
          // Replace null entry with the null char (0x0)
          value = String.valueOf('\0');
        }
      }
      else
      {
        // Null entry since it does not exist in the field
        value = String.valueOf('\0');
      }

      byte[] kb = value.getBytes();
      allKeysBytes[i] = kb;
      keyLength += kb.length;
    }

    // Both text key builders share the second pass, so ordering flips and separators are applied
    // the same way.
    computeKeyTextSecondPass(keyWritable, allKeysBytes, keyLength);
  }

  // Used by computeKeyFromDelimitedTextRecord and computeKeyFromXMLTextRecord
  // to build the key.
  private void computeKeyTextSecondPass(SerializableBytesWritable keyWritable, Object allKeysBytes[], int keyLength)
  {
    // Worked example: parts ab and c give keyLength 3, plus 1 separator, which is a 4-byte key of
    // a, b, CTRLA, c.
    int destPos = 0;

    // add the length for the separators
    keyLength += (this.keysDefinition.length - 1);

    // Reset the key writable to the full key length before copying the key columns into it
    keyWritable.reset(keyLength);

    for (int i = 0; i < this.keysDefinition.length; i++)
    {
      byte[] keyBytes = (byte[]) allKeysBytes[i];
      int length = keyBytes.length;

      // The per-record arrays from the first pass are flipped in place before being copied, so no
      // shared data is changed.
      if (this.keysDefinition[i].isDescending())
      {
        // reverse bits
        UtilityFunctions.flipBits(keyBytes, 0, keyBytes.length);
      }

      keyWritable.copyFromInto(keyBytes, 0, destPos, keyBytes.length);
      destPos += length;

      if ( (i + 1) < this.keysDefinition.length)
      {
        // Add column separator
        keyWritable.copyFromInto(Constants.CTRLA, 0, destPos, 1);
        destPos += 1;
      }
    }
  }

  /**
   * Splits a delimited record into inputColumnsCount strings. The separator counts only outside
   * qualifiers, and a qualifier opens a quoted field only as the first character of a column. A
   * doubled qualifier skips its second character, and quoted columns lose their first and last
   * character. With separator comma and qualifier double quote, the record "a,b",c gives a,b and
   * c.
   */
  private String[] getColumnValueStringArray(Text recordAsText)
  {
    String[] recordColumns = new String[this.inputColumnsCount];
    String recordAsString = recordAsText.toString();
    char[] recordAsChars = recordAsString.toCharArray();
    int currentColumn = 0;
    char currentChar;
    int start = 0;
    int recLength = recordAsString.length();
    boolean inQualifier = false;
    boolean qualified = false;

    int end = 0;
    for (; end < recLength; end++)
    {
      // Once every column is filled, any extra fields in the record are ignored.
      if(currentColumn >= this.inputColumnsCount) {
    	  return recordColumns;
      }
      currentChar = recordAsChars[end];

      if (currentChar == this.txtQualifier)
      {
        if (!inQualifier && start == end)
        {
          // found start qualifier
          inQualifier = true;
          qualified = true;
        }
        else if (end < recLength - 1 && recordAsChars[end + 1] == this.txtQualifier)
        {
          // found double qualifier so we skip the second one
          end++;
        }
        else
        {
          // found end qualifier
          inQualifier = false;
        }
      }
      else if (currentChar == this.separator && !inQualifier)
      {
        // Two separators in a row produce an empty string for that column.
        if (start < end) {
	        if(qualified){
	            recordColumns[currentColumn++] = recordAsString.substring(start+1,end-1);
	            qualified = false;
	        }else{
	        	recordColumns[currentColumn++] = recordAsString.substring(start, end);
	        }
        }
        else
        {
          // The column is empty
          recordColumns[currentColumn++] = "";
        }
        start = end + 1;
      }
    }

    // The first remaining column takes the rest of the record minus trailing CR and newline
    // characters; start then passes end, so later columns become empty. For example, with 3
    // columns the record x followed by a newline gives x, an empty string and an empty string.
    for (; currentColumn < this.inputColumnsCount; )
    {
      if (start < end)
      {
        // Drop the trailing CR/NEWLINE characters from the last column
        int tmpend = recLength;
        int last = recLength-1;
        int drop = 0;
        for(int i = last; i >=0 ; i--) {
          char cb = recordAsChars[i];
          if(cb == Constants.CR[0] || cb == Constants.NEWLINE[0]) {
            drop++;
          } else {
            break;
          }
        }
        tmpend = tmpend -drop;
        if(qualified) {
          recordColumns[currentColumn++] = recordAsString.substring(start+1,tmpend-1);
        } else {
          recordColumns[currentColumn++] = recordAsString.substring(start, tmpend);
        }
        start = end + 1;
      }
      else
      {
        // The column is empty
        recordColumns[currentColumn++] = "";
      }
    }



    return recordColumns;
  }
}

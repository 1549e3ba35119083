/*
 * Reads a Hadoop sequence file split and turns its values into byte records, in one of two modes
 * fixed at construction. When the job configuration names the code accelerator input format or the
 * Hadoop file input format, each sequence value is copied and split into fixed-length or delimited
 * records. Those records are then handed out one per call, keyed by a running counter. Otherwise
 * each value becomes one text line: standard Writable types are rendered whole, and other types
 * are read column by column through getters named after the metadata columns, then ended with a
 * newline.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorInputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;
import com.ralnoro.spark.ep.channels.file.HadoopFileInputFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileRecordReader;

public class SequenceReader extends
    SuperReaderSuperClass<Writable, Writable> {

  /**
   * Underlying reader for the split; key and value creation, position, progress and close all
   * delegate to it.
   */
  private SequenceFileRecordReader<Writable, Writable> recordReader;
  private MetadataInfo inputFileMetadata;
  /**
   * True for the FIXED record format, where values are split by recordLength; only set in code
   * accelerator mode.
   */
  private boolean isBinary;
  private int recordLength;
  /**
   * Chosen once in the constructor; every next call branches on it.
   */
  private final boolean isRunAsStandardMapRedReader;
  /**
   * State shared across codeAcceleratorNext calls: values holds records still pending from the
   * last sequence value, and needsSequenceRecord is true when a new value must be read.
   */
  private boolean needsSequenceRecord = true;
  private ArrayList<byte[]> values;
  /**
   * Starts at 0; supplies the key for each record handed out in code accelerator mode.
   */
  private long recordCounter = 0;

  public SequenceReader(final Configuration conf,
                        final FileSplit split,
                        final MetadataInfo inputMetadataInfo,
                        final Reporter reporter) throws IOException {

    super(reporter);
    inputFileMetadata = inputMetadataInfo;
    recordReader = new SequenceFileRecordReader<Writable, Writable>(conf, split);

    // Either property matching its class name turns the mode on, compared ignoring case and
    // surrounding whitespace; a missing property defaults to empty and does not match.
    isRunAsStandardMapRedReader =
            conf.get("mapred.input.format.class", "").trim().equalsIgnoreCase(CodeAcceleratorInputFormat.class.getName()) ||
            conf.get(InputParms.SAS_EP_SPARK_HADOOPFILE_INPUTFORMAT.getConfigParm(), "").trim().equalsIgnoreCase(HadoopFileInputFormat.class.getName());

    // The record format is only checked in this mode. Any value other than FIXED or DELIMITED,
    // including null, fails here with a localized message.
    if (isRunAsStandardMapRedReader) {
      final String recordFormatStr = inputFileMetadata.getRecordFormat();
      if ("FIXED".equalsIgnoreCase(recordFormatStr)) {
        isBinary = true;
        recordLength = inputFileMetadata.getRecordLength();
      } else if ("DELIMITED".equalsIgnoreCase(recordFormatStr)) {
        isBinary = false;
      } else {
        final String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(conf)
            .getString("ca.input.format.sequence.unsupported.recfm.error.txt"), recordFormatStr);
        throw new CodeAcceleratorException(msgDetail);
      }
    }

  }

  @Override
  public void close() throws IOException {

    recordReader.close();

  }

  @Override
  public Writable createKey() {
    return recordReader.createKey();
  }

  @Override
  public Writable createValue() {
    return recordReader.createValue();
  }

  @Override
  public long getPos() throws IOException {
    return recordReader.getPos();
  }

  @Override
  public float getProgress() throws IOException {
    return recordReader.getProgress();
  }

  @Override
  public byte[] next() throws IOException {

    // Always passes a LongWritable key and a Text value, and returns null once no record is left.
    byte[] recordBytes = null;
    Writable key = new LongWritable();
    Writable recordText = new Text();
    if (next(key, recordText)) {
      // Text.getBytes returns the backing array, which can be longer than the content, so only
      // getLength bytes are copied; "abc" in an 8-byte buffer yields a 3-byte array.
      final byte[] allBytes = ((Text) recordText).getBytes();
      recordBytes = new byte[((Text) recordText).getLength()];
      System.arraycopy(allBytes, 0, recordBytes, 0, recordBytes.length);
    }
    return recordBytes;

  }

  @Override
  public synchronized boolean next(final Writable keyLong,
                                   final Writable value) throws IOException {

    if (isRunAsStandardMapRedReader) {
      return codeAcceleratorNext(keyLong, value);
    } 
    return hpaNext(keyLong, value);
  }

  private boolean hpaNext(final Writable keyLong,
                          final Writable value) throws IOException {

    // The caller's value must be a Text, and bytes are appended to whatever it already holds.
    final Text recordText = (Text) value;
    boolean isGood = false;

    // A fresh key and value of the file's declared classes is made for each read.
    final Writable userKey = recordReader.createKey();
    final Writable userValue = recordReader.createValue();

    isGood = recordReader.next(userKey, userValue);
    if (!isGood) {
      return false;
    }

    // A standard Hadoop type is written out as one whole record
    if (isHadoopStandardDataType(userValue)) {
      retrieveValueAsFullRecord(userValue, recordText);
    } else {
      // We should be dealing with a user defined record
      retrieveOneColumnAtATime(userValue, recordText);
    }

    // Every record ends with a newline, even when the value produced no bytes.
    recordText.append(Constants.NEWLINE, 0, Constants.NEWLINE.length);

    return true;
  }

  private boolean codeAcceleratorNext(final Writable key,
                                      final Writable recordText) throws IOException {

    // Reads sequence values until one splits into at least one record, skipping values that split
    // into an empty list. At end of input the flag stays true and false is returned, so a later
    // call tries to read again.
    while (needsSequenceRecord) {

      final Writable innerKey = recordReader.createKey();
      final Writable innerValue = recordReader.createValue();

      // The value class must implement BinaryComparable, such as Text or BytesWritable, or this
      // cast throws; the cast object is the same one filled by next below.
      final BinaryComparable binaryCompValue = (BinaryComparable) innerValue;

      needsSequenceRecord = !recordReader.next(innerKey, innerValue);
      if (needsSequenceRecord) {
          return false;
      }

      values = splitSequenceRecord(binaryCompValue);
      // A null split result ends the loop with the flag false, so this and later calls return
      // false without reading.
      needsSequenceRecord = values != null && values.isEmpty();

    }

    // A value that splits into no records is skipped above and the next value is read; a missing
    // split list returns false.
    if (values == null)
      return false;

    if (values.size() > 0) {
      // Pending records are taken from the front, keeping their order within the sequence value.
      final byte[] bytes = values.remove(0);
      if (recordText instanceof Text) {
        ((Text) recordText).set(bytes, 0, bytes.length);
      } else if (recordText instanceof BytesWritable) {
        ((BytesWritable) recordText).set(bytes, 0, bytes.length);
      }
      // A LongWritable key gets the counter before it increases, so the first three records get
      // keys 0, 1 and 2; other key types are left unchanged.
      if (key instanceof LongWritable) {
        ((LongWritable) key).set(recordCounter++);
      } else if (key instanceof BytesWritable) {
        final byte[] keyBytes = Long.toString(recordCounter).getBytes();
        ((BytesWritable) key).set(keyBytes, 0, keyBytes.length);
      }
      // Taking the last pending record makes the next call read a new sequence value.
      if (values.isEmpty()) {
        needsSequenceRecord = true;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * These five types are rendered as one whole record instead of being read column by column.
   */
  private boolean isHadoopStandardDataType(final Writable valueClass) {
    if (valueClass instanceof Text ||
            valueClass instanceof DoubleWritable ||
            valueClass instanceof LongWritable ||
            valueClass instanceof FloatWritable ||
            valueClass instanceof IntWritable) {
      return true;
    } else {
      return false;
    }
  }

  private void retrieveOneColumnAtATime(final Writable value,
                                        final Text recordText) throws IOException {
    // Getters are looked up on the file's declared value class, named from each column by
    // upper-casing the first letter; column "price" calls getPrice.
    final Class<?> valueClass = recordReader.getValueClass();
    final ColumnMetadataInfo[] cols = inputFileMetadata.getColumns();
    ColumnMetadataInfo colMetaInfo = null;
    String colName = null;
    String colType = null;
    String methodName = null;
    Method method = null;

    for (int i = 0; i < cols.length; i++) {
      colMetaInfo = cols[i];
      colName = colMetaInfo.getName();
      colType = colMetaInfo.getType();
      methodName = "get" + Character.toUpperCase(colName.charAt(0));
      if (colName.length() > 1) {
        methodName += colName.substring(1);
      }

      try {
        byte[] columnBytes = null;
        method = valueClass.getMethod(methodName);
        final Object valueObj = valueClass.cast(value);
        final Object obj = method.invoke(valueObj);
        // If it's char or varchar we get a string back
        if (("CHAR".equalsIgnoreCase(colType) || "VARCHAR".equalsIgnoreCase(colType))) {
          final String strval = (String) obj;
          columnBytes = strval.getBytes("UTF-8");
        } else if ("DOUBLE".equalsIgnoreCase(colType)) {
          final double doubleval = (Double) obj;
          columnBytes = Double.toString(doubleval).getBytes("UTF-8");
        } else if ("REAL".equalsIgnoreCase(colType)) {
          final float floatval = (Float) obj;
          columnBytes = Float.toString(floatval).getBytes("UTF-8");
        } else if ("INT".equalsIgnoreCase(colType) || "TINYINT".equalsIgnoreCase(colType)
                || "SMALLINT".equalsIgnoreCase(colType)) {
          final int intval = (Integer) obj;
          columnBytes = Integer.toString(intval).getBytes("UTF-8");
        } else if ("BIGINT".equalsIgnoreCase(colType)) {
          final Number bigInt = (Number) obj;
          columnBytes = bigInt.toString().getBytes("UTF-8");
        } else if ("DATE".equalsIgnoreCase(colType) || "TIME".equalsIgnoreCase(colType)
                || "TIMESTAMP".equalsIgnoreCase(colType)) {
          final long longval = (Long) obj;
          final String dateStr = UtilityFunctions.getDateString(longval, colType);
          columnBytes = dateStr.getBytes("UTF-8");
        }

        // Columns are joined with SEPARATOR, with none after the last column; INT 5 then VARCHAR
        // "x" gives "5", SEPARATOR, "x".
        if (columnBytes != null) {
          recordText.append(columnBytes, 0, columnBytes.length);
          if ((i + 1) < cols.length) {
            recordText.append(Constants.SEPARATOR, 0,Constants.SEPARATOR.length);
          }
        }

      } catch (final Exception e) {
        final String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(
            getJobConf()).getString("reader.fake.column.read.error.fmt.txt"), colName);
        throw new IOException(msgDetail);

      }

    }


  }

  private void retrieveValueAsFullRecord(final Writable valueClass,
                                         final Text recordText)
          throws UnsupportedEncodingException {
    // Numbers are written in their Java toString form as UTF-8, so a DoubleWritable of 2.5 gives
    // "2.5"; a Text value's bytes are used directly.
    byte[] bytes = null;
    if (valueClass instanceof Text) {
      bytes = ((Text) valueClass).getBytes();
    } else if (valueClass instanceof DoubleWritable) {
      final DoubleWritable obj = (DoubleWritable) valueClass;
      final double doubleval = obj.get();
      bytes = Double.toString(doubleval).getBytes("UTF-8");
    } else if (valueClass instanceof LongWritable) {
      final LongWritable obj = (LongWritable) valueClass;
      final long longVal = obj.get();
      bytes = Long.toString(longVal).getBytes("UTF-8");
    } else if (valueClass instanceof FloatWritable) {
      final FloatWritable obj = (FloatWritable) valueClass;
      final float floatval = obj.get();
      bytes = Float.toString(floatval).getBytes("UTF-8");
    } else if (valueClass instanceof IntWritable) {
      final IntWritable obj = (IntWritable) valueClass;
      final int intval = obj.get();
      bytes = Integer.toString(intval).getBytes("UTF-8");
    }

    if (bytes != null) {
      recordText.append(bytes, 0, bytes.length);
    }
  }

  private ArrayList<byte[]> splitSequenceRecord(final BinaryComparable innerValue) {
    // The value's bytes are copied first; FIXED input is then cut into recordLength pieces, and
    // other input is split by the delimited splitter.
    final byte[] innerBytes = CodeAcceleratorHelper.copyBytes(innerValue);
    if (isBinary) {
      return CodeAcceleratorHelper.splitBinarySequenceFile(innerBytes,
          recordLength);
    } 
      return CodeAcceleratorHelper.splitSequenceFile(innerBytes);
    
  }

}

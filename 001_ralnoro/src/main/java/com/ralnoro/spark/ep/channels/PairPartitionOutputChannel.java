package com.ralnoro.spark.ep.channels;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.KeyDefinition;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;

import scala.Tuple2;

/**
 * This class implements the code responsible to transfer the data that is being read by the Proc Explore code from the
 * native buffers and place it in a Spark Pair Partition.
 * 
 * 
 */
public class PairPartitionOutputChannel extends OutputChannelInterface {

  //~ Static fields/initializers ---------------------------------------------------------------------------------------

  // Log4j logger for this class
  private static final Logger logger = Logger.getLogger(PairPartitionOutputChannel.class);

  //~ Instance fields --------------------------------------------------------------------------------------------------

  // Metadata information that describes the data being transfered
  private MetadataInfo outputMetadataInfo;

  // Specific information about this thread instance
  private ThreadInfo threadInfo;

  // Interface to the native calls
  private DynamicEmbeddedProcess epNativeInterface;

  // The list of key/value binary record pairs
  private final List<Tuple2<Writable, Writable>> _OUTPUT_BINARY_RECORD_LIST;

  // The BY or ORDER BY column list
  private KeyDefinition[] keysDefinition;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Constructor
   * 
   * @param taskCtxt
   *          The TaskContext object created in this JVM
   * @param binRecordList
   *          The list that receives the key/value binary records
   * @throws IOException
   */
  public PairPartitionOutputChannel(TaskContext taskCtxt, List<Tuple2<Writable, Writable>> binRecordList)
      throws IOException {
    // Set before initialize(), which needs it for metadata, thread count and the ordering keys.
    this.taskContext = taskCtxt;
    this._OUTPUT_BINARY_RECORD_LIST = binRecordList;

    initialize();
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  /**
   * Nothing to release.
   */
  @Override
  public void close() throws IOException {

  }

  /**
   * Main execution thread that reads the data from the native buffers and places it into the list of binary records.
   * 
   * The logic only handles fixed record format (no variable length requirement)
   */
  @Override
  public void run() {
    logger.info("Pair Partition output channel started.");

    long start = System.currentTimeMillis();

    try {
      for (;;) {
        NativeBuffer nativeBuffer = this.epNativeInterface.getOutputFilledBuffer(taskContext);

        if (nativeBuffer != null) {
          threadInfo.outputRecords += nativeBuffer.getRowArraySize();
          threadInfo.outputBytesCount += (int) nativeBuffer.getLength();
          threadInfo.blocksCount += 1;

          // Fixed length records implementation
          if (nativeBuffer.getRecordFormat() == 2)
            createFixedLengthRecordsFromNativeBuffer(nativeBuffer);
          else {
            String msg = "Native buffer [" + nativeBuffer.getRecordFormat()
                + "] is an invalid output record format. FIXED record format was expected.";

            throw new IOException(msg);
          }

          // Put the block back in the empty block queue after the data was
          // processed by the consumer
          this.epNativeInterface.putOutputEmptyBuffer(taskContext, nativeBuffer);

          // Evaluated only after the buffer was converted and returned, so a soft close never
          // loses a taken buffer.
          if (isReadyToSoftClose())
            break;
        } else
          break;
      }

      threadInfo.setStatus(ThreadInfo.SUCCEEDED);
    } catch (Exception e) {
      logger.error("Pair Partition output partition channel thread [" + threadInfo.getId() + "] failed to execute. "
          + e.getMessage());
      threadInfo.setException(e);
      threadInfo.setStatus(ThreadInfo.FAILED);

      // Causes the Embedded Process to shutdown all the threads when an
      // failure thread is detected by this thread.
      taskContext.signalFailureType((short) 6);

      throw new RuntimeException(e);
    } finally {
      /*
       * Makes sure this thread is always decremented when the run method exits.
       */
      this.epNativeInterface.outputEmptyBufferWriterDone(taskContext);
    }

    // Not logged when run() throws, since the exception leaves first.
    double totalTime = (System.currentTimeMillis() - start) / 1000.0;
    logger.info("Pair Partition output channel ended. Execution time: " + totalTime + " secs.");
  }

  /**
   * Initialize local control data required during the execution of the output channel thread.
   * 
   * @throws IOException
   */
  private void initialize() throws IOException {
    // Get the output records information for this thread.
    // Metadata will be the same for all the threads.
    this.outputMetadataInfo = taskContext.getOutputMetadataInfo();

    long count = taskContext.getCountInUse().get();

    threadInfo = new ThreadInfo();

    threadInfo.setName("SPARK_EP_PAIR_PARTITION_OUTPUT_CHANNEL");
    threadInfo.setId((int) count);
    threadInfo.setStatus(ThreadInfo.RUNNING);

    taskContext.addToOutputThreadInfoVector(threadInfo);

    Thread currentThread = Thread.currentThread();
    currentThread.setName(threadInfo.getName());

    try {
      this.epNativeInterface = DynamicEmbeddedProcess.getInstance();
    } catch (IOException e) {
      threadInfo.setException(e);
      threadInfo.setStatus(ThreadInfo.FAILED);

      // Failure type 8 marks a setup failure, distinct from type 6 raised during run().
      taskContext.signalFailureType((short) 8);

      throw new RuntimeException(e);
    }

    String keys = taskContext.getLocalOrderBy();
    // With no ordering keys, keysDefinition stays null and every record gets the same one-byte
    // zero key.
    if (keys != null && keys.length() > 0) {
      this.keysDefinition = outputMetadataInfo.getKeysDefinition(keys);
    }

    logger.info("Dataset partition output channel has ben initialized.");
  }

  /*
   * Fixed length records. Create a binary record with the information returned from the buffer. Add it to the record
   * list.
   */
  private void createFixedLengthRecordsFromNativeBuffer(NativeBuffer nativeBuffer) {
    // returns number of records inside the buffer
    int totalRecords = nativeBuffer.getRowArraySize();

    // Returns the record length for fixed or varbin formats
    int recLength = outputMetadataInfo.getRecordLength();

    // Start at position zero in the buffer and move the amount of positions needed
    // as the records get extracted from buffer.
    int offset = 0;

    // Records are read back to back at fixed stride; e.g. with recLength 40, record 3 starts at
    // offset 120.
    for (int i = 0; i < totalRecords; i++) {
      SerializableBytesWritable keyWritable;

      if (keysDefinition != null) {
        keyWritable = computeKeyFromBinaryRecord(nativeBuffer, offset);
      } else {
        // A fresh array per record so each key object owns its own bytes.
        byte[] zeroKey = new byte[] { 0 };
        keyWritable = new SerializableBytesWritable(zeroKey);
      }

      // Copied out of the native buffer because the buffer is returned to the empty queue after
      // this call.
      byte[] record = new byte[recLength];
      nativeBuffer.get(offset, record, 0, recLength);

      SerializableBytesWritable value = new SerializableBytesWritable(record);
      value.setValueDataType(-2);

      Tuple2<Writable, Writable> tuple = new Tuple2<Writable, Writable>(keyWritable, value);

      // Adds record to the output list
      _OUTPUT_BINARY_RECORD_LIST.add(tuple);

      offset += recLength;
    }
  }

  /**
   * Builds a composite key: each key column's bytes in order, separated by one CTRLA byte, with
   * descending columns bit-flipped.
   */
  private SerializableBytesWritable computeKeyFromBinaryRecord(NativeBuffer nativeBuffer, int natOffset) {
    int keyByteLength = outputMetadataInfo.getKeyByteLength();
    SerializableBytesWritable keyWritable = new SerializableBytesWritable(keyByteLength);

    int destPos = 0;

    for (int i = 0; i < keysDefinition.length; i++) {
      ColumnMetadataInfo keyColumn = keysDefinition[i].getColumnMetadataInfo();

      // Column offsets are relative to the record, so the record's start offset is added.
      int keyOffset = (int) keyColumn.getOffset() + natOffset;
      int keyLength = keyColumn.getByteLength();

      switch (keyColumn.getDataType()) {
        case java.sql.Types.BIGINT:
          long keyValue = nativeBuffer.getLong(keyOffset);
          // ByteBuffer writes big-endian; with the sign bit flipped, unsigned byte comparison
          // matches numeric order for negative values too.
          byte[] keyBytes = ByteBuffer.allocate(8).putLong(keyValue).array();
          flipSignBit(keyBytes);
          keyWritable.copyFromInto(keyBytes, 0, destPos, 8);
          break;

        case java.sql.Types.DECIMAL:
        case java.sql.Types.NUMERIC:
          BigDecimal decValue = nativeBuffer.getDecimal(keyOffset, keyLength);
          // Decimal keys are narrowed to double, so values differing beyond double precision
          // produce equal keys.
          double ddecValue = decValue.doubleValue();
          keyBytes = ByteBuffer.allocate(8).putDouble(ddecValue).array();
          orderFloatBits(keyBytes);
          keyWritable.copyFromInto(keyBytes, 0, destPos, Math.min(8, keyLength));
          break;

        case java.sql.Types.DOUBLE:
          double dkeyValue = nativeBuffer.getDouble(keyOffset);
          keyBytes = ByteBuffer.allocate(8).putDouble(dkeyValue).array();
          orderFloatBits(keyBytes);
          keyWritable.copyFromInto(keyBytes, 0, destPos, 8);
          break;

        case java.sql.Types.FLOAT:
        case java.sql.Types.REAL:
          float fkeyValue = nativeBuffer.getFloat(keyOffset);
          keyBytes = ByteBuffer.allocate(4).putFloat(fkeyValue).array();
          orderFloatBits(keyBytes);
          keyWritable.copyFromInto(keyBytes, 0, destPos, 4);
          break;

        case java.sql.Types.INTEGER:
          int ikeyValue = nativeBuffer.getInt(keyOffset);
          keyBytes = ByteBuffer.allocate(4).putInt(ikeyValue).array();
          flipSignBit(keyBytes);
          keyWritable.copyFromInto(keyBytes, 0, destPos, 4);
          break;

        case java.sql.Types.SMALLINT:
          short skeyValue = nativeBuffer.getShort(keyOffset);
          keyBytes = ByteBuffer.allocate(2).putShort(skeyValue).array();
          flipSignBit(keyBytes);
          keyWritable.copyFromInto(keyBytes, 0, destPos, 2);
          break;

        case java.sql.Types.TINYINT:
        case java.sql.Types.BOOLEAN:
          byte bkeyValue = nativeBuffer.getByte(keyOffset);
          keyBytes = new byte[] { bkeyValue };
          flipSignBit(keyBytes);
          keyWritable.copyFromInto(keyBytes, 0, destPos, 1);
          break;

        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
          double sasDate = nativeBuffer.getDouble(keyOffset);
          keyBytes = ByteBuffer.allocate(8).putDouble(sasDate).array();
          orderFloatBits(keyBytes);
          keyWritable.copyFromInto(keyBytes, 0, destPos, 8);
          break;

        default:
          keyBytes = new byte[keyLength];
          nativeBuffer.get(keyOffset, keyBytes, 0, keyLength);
          keyWritable.copyFromInto(keyBytes, 0, destPos, keyLength);
      }

      // Flips keyLength bytes from destPos, so keyLength must match the bytes just written for
      // this column.
      if (keysDefinition[i].isDescending()) {
        // Descending keys have their bits flipped
        UtilityFunctions.flipBits(keyWritable.getBytes(), destPos, keyLength);
      }

      // Advances by the column's metadata byte length, not the number of bytes copied by the typed
      // cases.
      destPos += keyLength;

      // No separator after the last key, e.g. two 8-byte keys take 17 bytes.
      if (i + 1 < keysDefinition.length) {
        keyWritable.copyFromInto(Constants.CTRLA, 0, destPos, 1);
        destPos += 1;
      }
    }

    return keyWritable;
  }

  // Big-endian two's complement bytes sort by unsigned comparison once the sign bit is flipped.
  private static void flipSignBit(byte[] bytes) {
    bytes[0] ^= (byte) 0x80;
  }

  // Big-endian IEEE bytes sort by unsigned comparison: negatives flip all bits, others the sign bit.
  private static void orderFloatBits(byte[] bytes) {
    if ((bytes[0] & 0x80) != 0)
      UtilityFunctions.flipBits(bytes, 0, bytes.length);
    else
      flipSignBit(bytes);
  }

}

package com.ralnoro.spark.ep.channels;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.NativeBufferSerDe;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;

/**
 * This class implements the code responsible to transfer the data that is being read by the Proc Scala
 * code from the native buffers and place it in a Spark Dataset partition.
 *
 */
public class DatasetPartitionOutputChannel extends OutputChannelInterface {

  //~ Static fields/initializers ---------------------------------------------------------------------------------------

  // Log4j logger for this class
  private static final Logger logger = Logger.getLogger(DatasetPartitionOutputChannel.class);

  //~ Instance fields --------------------------------------------------------------------------------------------------

  // Specific information about this thread instance
  private ThreadInfo threadInfo;

  // Interface to the native calls
  private DynamicEmbeddedProcess epNativeInterface;

  // SerDe logic to convert between row and byte form
  private NativeBufferSerDe nativeBufferSerDe;

  // The list of Spark rows
  private final List<Row> _OUTPUT_ROW_LIST;

  // The output metadata columns information
  private ColumnMetadataInfo[] hdmdColumns;

  // Accumulated row serialization time in nanoseconds
  long totalTime;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Constructor
   * 
   * @param taskCtxt
   *          The TaskContext object created in this JVM
   * @param rowList
   *          The list that receives the Spark rows
   */
  public DatasetPartitionOutputChannel(TaskContext taskCtxt, List<Row> rowList) {
    // The task context must be set before initialize(), which reads the output metadata and thread
    // count from it.
    this.taskContext = taskCtxt;
    this._OUTPUT_ROW_LIST = rowList;

    // Runs on the constructing thread, so that thread is the one renamed to the channel name.
    initialize();
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  /**
   * Logs the accumulated output serialization time.
   */
  @Override
  public void close() throws IOException {
    // Converts accumulated nanoseconds to milliseconds, e.g. 2,500,000 ns logs as 2.5 ms.
    double serializationTime = totalTime / 1000000.0;

    logger.info("Output serialization time: " + serializationTime + " ms");
  }

  /**
   * Main execution thread that reads the data from the native buffers and places it into Spark Dataset partition.
   */
  @Override
  public void run() {
    logger.info("Dataset partition output channel started.");

    long start = System.currentTimeMillis();

    try {
      for (;;) {
        // A null buffer means no more output is coming and ends the loop normally.
        NativeBuffer nativeBuffer = epNativeInterface.getOutputFilledBuffer(taskContext);

        if (nativeBuffer != null) {
          // Counters are updated before deserialization, so a buffer that later fails to convert
          // is still counted.
          threadInfo.outputRecords += nativeBuffer.getRowArraySize();
          threadInfo.outputBytesCount += (int) nativeBuffer.getLength();
          threadInfo.blocksCount += 1;

          // deserialize into Spark Dataset rows
          deserializeNativeBufferIntoSparkDatasetRows(nativeBuffer);

          // Put the block back in the empty block queue after the
          // data was processed by the consumer
          epNativeInterface.putOutputEmptyBuffer(taskContext, nativeBuffer);

          // Checked only after a buffer has been fully converted and returned, so a soft close
          // never drops rows from a buffer already taken.
          if (isReadyToSoftClose())
            break;
        } else
          break;
      }

      // Status 2 is set only when the loop ends without an exception; failures set status 3
      // instead.
      threadInfo.setStatus(ThreadInfo.SUCCEEDED);
    } catch (Exception e) {
      logger.error("Spark dataset output partition channel thread [" + threadInfo.getId() + "] failed to execute. "
          + e.getMessage());
      threadInfo.setException(e);
      threadInfo.setStatus(ThreadInfo.FAILED);

      // Signals the task context so the other threads learn of this channel's failure before the
      // exception propagates.
      taskContext.signalFailureType((short) 6);

      throw new RuntimeException(e);
    } finally {
      // Runs on both success and failure so the writer count is always released; skipping it could
      // leave the producer waiting.
      epNativeInterface.outputEmptyBufferWriterDone(taskContext);
    }

    // Not logged when run() fails, since the exception leaves the method first.
    double tTime = (System.currentTimeMillis() - start) / 1000.0;
    logger.info("Dataset partition output channel ended. Execution time: " + tTime + " secs.");
  }

  /**
   * Initialize local control data required during the execution of the output channel thread.
   */
  private void initialize() {
    // Get the output records information for this thread.
    // Metadata will be the same for all the threads.
    MetadataInfo outputMetadataInfo = taskContext.getOutputMetadataInfo();

    // Column order here fixes the field order of every Row built later.
    this.hdmdColumns = outputMetadataInfo.getColumns();

    long count = taskContext.getCountInUse().get();

    threadInfo = new ThreadInfo();

    threadInfo.setName("SPARK_EP_DATASET_PARTITION_OUTPUT_CHANNEL");
    // The in-use count is read once at construction, so the id reflects how many were in use at
    // that moment.
    threadInfo.setId((int) count);
    threadInfo.setStatus(ThreadInfo.RUNNING);

    taskContext.addToOutputThreadInfoVector(threadInfo);

    Thread currentThread = Thread.currentThread();
    currentThread.setName(threadInfo.getName());

    try {
      // An IOException here is recorded with status 3 and failure type 8, different from the
      // run-time failure type 6.
      this.epNativeInterface = DynamicEmbeddedProcess.getInstance();
      this.nativeBufferSerDe = new NativeBufferSerDe(taskContext, outputMetadataInfo);
    } catch (IOException e) {
      threadInfo.setException(e);
      threadInfo.setStatus(ThreadInfo.FAILED);

      taskContext.signalFailureType((short) 8);

      throw new RuntimeException(e);
    }
    logger.info("Dataset partition output channel has been initialized.");
  }

  /*
   * Converts a NATIVE format buffer into Spark Dataset rows. Any other record format is logged and rejected.
   */
  private void deserializeNativeBufferIntoSparkDatasetRows(NativeBuffer nativeBuffer) throws IOException {
    // Buffer must be of NATIVE format type
    if (nativeBuffer.getRecordFormat() == 10) {
      // The SerDe is reused across buffers and repointed at each new one before any record is
      // read.
      this.nativeBufferSerDe.setNativeBuffer(nativeBuffer);
      this.nativeBufferSerDe.setNativeRecordLength(nativeBuffer.getNativeRecordLength());

      createRowsFromNativeBuffer(nativeBufferSerDe);
    } else {
      logger.error("Native buffer record format is not NATIVE.");
      logger.error("ID                   : " + nativeBuffer.getId());
      logger.error("Length               : " + nativeBuffer.getLength());
      logger.error("Row Array Size       : " + nativeBuffer.getRowArraySize());
      // Logs every header field before throwing so a rejected buffer can be diagnosed.
      logger.error("Navite record length : " + nativeBuffer.getNativeRecordLength());
      logger.error("Record format        : " + nativeBuffer.getRecordFormat());

      throw new IOException("Native buffer [" + nativeBuffer.getRecordFormat()
          + "] is an invalid output record format. NATIVE record format was expected.");
    }
  }

  /**
   * Converts the native buffer into Spark Dataset row objects
   * 
   * @param nativeBufferSerDe
   *          The 'SerDe' object that contains the logic to convert between native SAS data items and Java objects
   * @throws IOException
   */
  private void createRowsFromNativeBuffer(NativeBufferSerDe nativeBufferSerDe) throws IOException {
    // Elapsed time is added to totalTime only on success; a conversion exception skips line 289.
    long start = System.nanoTime();

    // Total number of records in the buffer.
    int totalRecords = nativeBufferSerDe.getRowArraySize();

    // Make sure all the records in the buffer
    // are converted into row objects.
    while (nativeBufferSerDe.getRecordPositionInBuffer() < totalRecords) {
      // Create the object array to be used to create a row object
      Object[] rowDataObjectArray = new Object[this.hdmdColumns.length];

      // Add new column values
      for (int ordinal = 1; ordinal <= this.hdmdColumns.length; ++ordinal) {
        // need this since we are storing the data in an array
        int indx = ordinal - 1;

        // Ordinals are 1-based for the SerDe getters, while the row array is 0-based, hence indx =
        // ordinal - 1.
        ColumnMetadataInfo column = this.hdmdColumns[indx];

        switch (column.getDataType()) {
          case java.sql.Types.TINYINT:
            rowDataObjectArray[indx] = nativeBufferSerDe.getByte(ordinal);
            break;

          case java.sql.Types.BIGINT:
            rowDataObjectArray[indx] = nativeBufferSerDe.getLong(ordinal);
            break;

          case java.sql.Types.CHAR:
          case java.sql.Types.VARCHAR:
            // Use a version that trims trailing blanks
            rowDataObjectArray[indx] = nativeBufferSerDe.getStringTrimmed(ordinal);
            break;

          case java.sql.Types.DECIMAL:
          case java.sql.Types.NUMERIC:
            // The Dataset schema types DECIMAL and NUMERIC as double (MetadataHelper).
            BigDecimal decimal = nativeBufferSerDe.getDecimal(ordinal);
            rowDataObjectArray[indx] = decimal == null ? null : decimal.doubleValue();
            break;

          case java.sql.Types.INTEGER:
            rowDataObjectArray[indx] = nativeBufferSerDe.getInt(ordinal);
            break;

          case java.sql.Types.SMALLINT:
            rowDataObjectArray[indx] = nativeBufferSerDe.getShort(ordinal);
            break;

          case java.sql.Types.FLOAT:
          case java.sql.Types.REAL:
            rowDataObjectArray[indx] = nativeBufferSerDe.getFloat(ordinal);
            break;

          case java.sql.Types.DOUBLE:
            rowDataObjectArray[indx] = nativeBufferSerDe.getDouble(ordinal);
            break;

          case java.sql.Types.DATE:
            Date date = nativeBufferSerDe.getDateFromDouble(ordinal);
            rowDataObjectArray[indx] = date;
            break;

          case java.sql.Types.TIME:
            // TIME values are stored as strings, unlike DATE and TIMESTAMP, which become java.sql
            // objects.
            String timeString = nativeBufferSerDe.getTimeFromDoubleAsString(ordinal);

            rowDataObjectArray[indx] = timeString;
            break;

          case java.sql.Types.TIMESTAMP:
            Timestamp timestamp = nativeBufferSerDe.getTimestampFromDouble(ordinal);

            rowDataObjectArray[indx] = timestamp;
            break;

          default:
            // Any unmapped type aborts the whole buffer; rows already added from it stay in the
            // list.
            throw new UnsupportedDataTypeException("Failed to convert HDMD data type " + column.getType()
                + " into Spark Dataset Row data type. Column: " + column.getName());
        }
      }

      // Create row object
      Row row = RowFactory.create(rowDataObjectArray);
      // Add row to the row array
      this._OUTPUT_ROW_LIST.add(row);

      // Move to next record
      nativeBufferSerDe.incrementRecordPositionInBuffer();
    }

    totalTime += (System.nanoTime() - start);
  }

}

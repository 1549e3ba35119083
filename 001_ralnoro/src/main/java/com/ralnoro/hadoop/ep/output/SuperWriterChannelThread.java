/*
 * Runs as a worker thread that takes filled output buffers from the native embedded process and
 * writes them out, either through the default HDFS file writer or through a record writer from a
 * user-supplied output format. The constructor registers a ThreadInfo with the TaskContext and
 * gets the native process instance, while run() picks the writer, loops until the native side
 * returns no more buffers, and returns each buffer after writing it. With a pluggable writer, each
 * buffer is split by its record format into delimited lines, fixed-length binary records, one
 * variable binary blob, or native rows, and native rows may be turned into HCatalog records
 * matched against the table schema. When the loop ends, the writer is closed, or an empty default
 * output is deleted, and the owning SuperWriterChannel is told the thread has completed.
 */
package com.ralnoro.hadoop.ep.output;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputFormat;
import com.ralnoro.access.hadoop.ca.hcat.HCatalogSupportedType;
import com.ralnoro.access.hadoop.ca.hcat.RecordWriterWrapper;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.NativeBufferSerDe;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.activation.UnsupportedDataTypeException;

import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.common.util.HiveVersionInfo;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.log4j.Logger;

public class SuperWriterChannelThread extends Thread {

    private static Logger logger = Logger.getLogger(SuperWriterChannelThread.class);

    /**
     * Shared by every instance in the JVM, so each thread gets a distinct id: the first thread
     * constructed gets 1, the next 2, and so on.
     */
    private static AtomicLong countInUse = new AtomicLong();

    private JobConf jobConf;
    private MetadataInfo outputMetadataInfo;
    private Reporter reporter;
    /**
     * Only one of this field and pluggableWriter is set by initialize2, and run() tests this one
     * to decide which write path each buffer takes.
     */
    private OutputFileWriter defaultWriterToHDFS;
    private RecordWriter pluggableWriter;
    private SuperWriterChannel superWriter;
    private ThreadInfo threadInfo;
    private DynamicEmbeddedProcess epNativeInterface;
    private TaskContext taskContext;
    /**
     * Created only when a pluggable output format is used; the same instance is pointed at each
     * new buffer rather than rebuilt.
     */
    private NativeBufferSerDe nativeBufferSerDe;

    /**
     * Creates the writer thread and registers its thread info with the task context.
     * @param superWriter
     * @param taskCtxt
     * @param jobConf
     */
    public SuperWriterChannelThread(SuperWriterChannel superWriter, TaskContext taskCtxt, JobConf jobConf) {
        this.superWriter = superWriter;
        this.taskContext = taskCtxt;
        this.jobConf = jobConf;
        // Runs on the constructing thread, so a failure to get the native instance surfaces as a
        // RuntimeException from the constructor, with the ThreadInfo already marked FAILED.
        initialize1();
    }

    /**
     * Drains filled output buffers from the native side and writes them out.
     */
    public void run() {
        try {
            // Called here rather than in the constructor so that the thread name set inside it
            // applies to this worker thread and the writer is opened on it.
            initialize2();
            NativeBuffer nativeBuffer;
            while (true) {
                // A null buffer is the end-of-output signal, so the loop ends and the thread is
                // marked SUCCEEDED.
                nativeBuffer = epNativeInterface.getOutputFilledBuffer(taskContext);
                if (nativeBuffer == null) {
                    threadInfo.setStatus(ThreadInfo.SUCCEEDED);
                    break;
                }
                threadInfo.outputRecords += nativeBuffer.getRowArraySize();
                // The running byte total is later read by close() to decide between deleting and
                // closing the default output file.
                threadInfo.outputBytesCount += (int)nativeBuffer.getLength();
                threadInfo.blocksCount++;
                if (defaultWriterToHDFS != null) {
                    defaultWriterToHDFS.write(nativeBuffer);
                } else {
                    writeRecordsToPluggableWriter(nativeBuffer);
                }
                // The buffer goes back to the native side only after the write returns, because
                // the writers read straight from its memory.
                epNativeInterface.putOutputEmptyBuffer(taskContext, nativeBuffer);
            }
        } catch (Exception e) {
            // On failure, completion is reported here because the rethrow below skips the close()
            // block and its completion call.
            logger.error("Writer thread [" + threadInfo.getId() + "] failed to execute. " + e.getMessage());
            threadInfo.setException(e);
            threadInfo.setStatus(ThreadInfo.FAILED);
            taskContext.signalFailureType(Constants.SIGNAL_SUPERWRITERTHREAD_FAILURE);
            superWriter.notifyThreadCompletion(threadInfo);
            throw new RuntimeException(e);
        } finally {
            // Runs on both the normal and the failure path, so the native side always learns that
            // this writer is done before any close is attempted.
            epNativeInterface.outputEmptyBufferWriterDone(taskContext);
        }
        try {
            // Reached only when the loop ended normally; a failed loop has already thrown.
            close();
        } catch (IOException e) {
            logger.error("Writer thread [" + threadInfo.getId() + "] failed to close output file. " + e.getMessage());
            threadInfo.setStatus(ThreadInfo.FAILED);
            taskContext.signalFailureType(Constants.SIGNAL_SUPERWRITERTHREAD_FAILURE);
            throw new RuntimeException(e);
        } finally {
            // Completion is reported whether or not close() succeeded, after the status has been
            // set on failure.
            superWriter.notifyThreadCompletion(threadInfo);
        }
    }
    
    private void initialize1() {
        String taskTypePartition = UtilityFunctions.getTaskTypePartition(jobConf);
        outputMetadataInfo = taskContext.getOutputMetadataInfo();
        reporter = taskContext.getReporter();
        threadInfo = new ThreadInfo();
        long count = countInUse.incrementAndGet();
        threadInfo.setId((int)count);
        // For example, the third thread created in a task whose partition string is P is named
        // "SWCH-P-T3".
        threadInfo.setName("SWCH-" + taskTypePartition + "-T" + count);
        threadInfo.setStatus(ThreadInfo.PREP);
        // Registered before the native instance is fetched, so a failure below is still visible in
        // the task's output thread list.
        taskContext.addToOutputThreadInfoVector(threadInfo);
        try {
            epNativeInterface = DynamicEmbeddedProcess.getInstance();
        } catch (IOException e) {
            threadInfo.setException(e);
            threadInfo.setStatus(ThreadInfo.FAILED);
            taskContext.signalFailureType(Constants.SIGNAL_OUTPUTCHANNEL_INITIALIZATION_FAILURE);
            throw new RuntimeException(e);
        }
    }

    private void initialize2() throws IOException {
        Thread currentThread = Thread.currentThread();
        currentThread.setName(threadInfo.getName());
        threadInfo.setStatus(ThreadInfo.RUNNING);
        // A null format from the channel means no user writer was supplied.
        OutputFormat outputFormat = superWriter.getUserProvidedOutputFormat();
        if (outputFormat == null) {
            // Use the default writer to HDFS
            defaultWriterToHDFS = new OutputFileWriter(jobConf, outputMetadataInfo);
        } else {
            // Need to create a pluggable output format record writer
            nativeBufferSerDe = new NativeBufferSerDe(taskContext, outputMetadataInfo);
            String outputFolder = taskContext.getOutputFileName();
            String fileNamePrefix = "EPPART";
            try {
                // The thread id is appended so that several writer threads in the same task
                // produce different file names from the same unique name.
                fileNamePrefix = FileOutputFormat.getUniqueName(jobConf, fileNamePrefix) + threadInfo.getId();
            } catch (IllegalArgumentException e) {
                // getUniqueName() may fail, e.g. under Spark; build a unique name from thread, task and partition
                String trailer = "THR-" + threadInfo.getId() + "-TSK-" + taskContext.getTaskID() + "-PAR-";
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setMinimumIntegerDigits(5);
                numberFormat.setGroupingUsed(false);
                // For example, thread 2 with partition 7 gets "EPPART-spark-THR-2-TSK-" followed
                // by the task id, then "-PAR-00007", since the number format pads to five digits
                // without grouping.
                fileNamePrefix = fileNamePrefix + "-spark-" + trailer + numberFormat.format(taskContext.getPartitionID());
            }
            String outputFileName = outputFolder + "/" + fileNamePrefix;
            logger.info("Output file name: " + outputFileName);      
            // The user format must be a PluggableOutputFormat, otherwise this cast throws
            // ClassCastException and run() reports the thread as failed.
            pluggableWriter = ((PluggableOutputFormat)outputFormat).getRecordWriter(jobConf, outputFileName, reporter, outputMetadataInfo);
        }
    }
    
    /**
     * Write data in current buffer to pluggable record writer provided by end-user
     * @param nativeBuffer
     * @throws java.io.IOException
     */
    private void writeRecordsToPluggableWriter(NativeBuffer nativeBuffer) throws IOException {
        // Codes 1, 2, 9 and 10 select delimited, fixed binary, variable binary and native
        // handling, and any other value throws an IOException.
        int recFormat = nativeBuffer.getRecordFormat();
        switch (recFormat) {
            case 1:
                writeDelimitedToPluggableWriter(nativeBuffer);
                break;
            case 2:
                writeBinaryToPluggableWriter(nativeBuffer);
                break;
            case 9:
                writeVarBinaryToPluggableWriter(nativeBuffer);
                break;
            case 10:
                writeNativeToPluggableWriter(nativeBuffer);
                break;
            default:
                throw new IOException("[" + taskContext.getOutputRecordFormat() + "] is an invalid output record format.");
        }
    }
    
    /**
     * Write delimited data to pluggable record writer provided by end-user
     * @param nativeBuffer
     * @throws java.io.IOException
     */
    private void writeDelimitedToPluggableWriter(NativeBuffer nativeBuffer) throws IOException {
        int start = 0;
        int offset = 0;
        int length = 0;
        byte[] outData = null;
        int bufferLength = (int)nativeBuffer.getLength();
        Text hadoopText = new Text();
        // Every record is written with key 0.
        LongWritable key = new LongWritable(0);
        while (offset < bufferLength) {
            while (offset < bufferLength && nativeBuffer.getByte(offset++) != Constants.NEWLINE[0]);
            // Subtracting one drops the newline. For the buffer "ab\ncd\n", the first pass gives
            // offset 3 and length 2, and the second gives start 3, offset 6 and length 2.
            length = offset - start - 1;
            // An empty line, with two newlines in a row, yields length 0 and writes nothing.
            if (length != 0) {
                // The scratch array only grows, so a shorter line after a longer one reuses it,
                // and Text.set copies the bytes it is given.
                if(outData == null || outData.length < length) {
                    outData = new byte[length];
                }
  
                nativeBuffer.get(start, outData, 0 , length);            
                hadoopText.set(outData, 0, length);
                pluggableWriter.write(key, hadoopText);
            }
  
            start = offset;
        }
    }

    /**
     * Write binary data to pluggable record writer provided by end-user
     * @param nativeBuffer
     * @throws java.io.IOException
     */
    private void writeBinaryToPluggableWriter(NativeBuffer nativeBuffer) throws IOException {
        int offset = 0;
        // Records are fixed length. For example, a record length of 100 and a 300-byte buffer give
        // three writes at offsets 0, 100 and 200.
        int recordLength = outputMetadataInfo.getRecordLength();
        byte[] outData = new byte[recordLength];
        int bufferLength = (int)nativeBuffer.getLength();
        BytesWritable hadoopBytes = new BytesWritable();
        LongWritable key = new LongWritable(0);
        while (offset < bufferLength) {
            nativeBuffer.get(offset, outData, 0, recordLength);
            // BytesWritable.set copies into its own storage, so outData can be overwritten on the
            // next pass.
            hadoopBytes.set(outData, 0, recordLength);
            offset += recordLength;
            pluggableWriter.write(key, hadoopBytes);
        }
    }

    /**
     * Write special variable format binary data to pluggable record writer provided by end-user.
     * The whole buffer is written as a single record.
     * @param nativeBuffer
     * @throws java.io.IOException
     */
    private void writeVarBinaryToPluggableWriter(NativeBuffer nativeBuffer) throws IOException {
        int bufferLen = (int)nativeBuffer.getLength();
        byte[] outData = new byte[bufferLen];
        BytesWritable hadoopBytes = new BytesWritable();
        LongWritable key = new LongWritable(0);
        // The whole buffer is copied into a single array, so one record covers the entire buffer.
        nativeBuffer.get(0, outData, 0, bufferLen);
        hadoopBytes.set(outData, 0, bufferLen);
        pluggableWriter.write(key, hadoopBytes);
    }

    /**
     * Write data to pluggable record writer provided by end-user
     * @param nativeBuffer
     * @throws java.io.IOException
     */
    private void writeNativeToPluggableWriter(NativeBuffer nativeBuffer) throws IOException {
        // Points the shared serde at the current buffer; its row getters read from this buffer
        // until the next call.
        nativeBufferSerDe.setNativeBuffer(nativeBuffer);
        nativeBufferSerDe.setNativeRecordLength(nativeBuffer.getNativeRecordLength());
        // HCatalog wrappers get fully typed records built here, while any other writer receives
        // the serde itself as the value and reads rows from it.
        if (pluggableWriter instanceof RecordWriterWrapper) {
            writeHCatRecordToPluggableWriter(nativeBufferSerDe);
        } else {
            pluggableWriter.write(new LongWritable(0), nativeBufferSerDe);
        }
    }

    /**
     * Write data to pluggable hCatalog writer provided by end-user
     * @param nativeBufferSerDe
     * @throws java.io.IOException
     */
    private void writeHCatRecordToPluggableWriter(NativeBufferSerDe nativeBufferSerDe) throws IOException {
        // Hive 3 represents dates and timestamps with its own classes, so the running Hive version
        // decides which classes are built below.
        String hiveVersion = HiveVersionInfo.getShortVersion();
        boolean isHive3 = hiveVersion.startsWith("3.");
        ColumnMetadataInfo[] hdmdColumns = outputMetadataInfo.getColumns();
        HCatSchema schema = HCatWrapperOutputFormat.getSchema(jobConf);
        List<String> schemaFields = schema.getFieldNames();
        int totalRecords = nativeBufferSerDe.getRowArraySize();
        String fieldName;
        HCatFieldSchema hCatField;
        PrimitiveTypeInfo hCatFieldTypeInfo;
        Object hCatFieldValue;

        // The serde's record position selects the row its getters read, and it is advanced only
        // after each record has been written.
        while(nativeBufferSerDe.getRecordPositionInBuffer() < totalRecords) {
            DefaultHCatRecord hcatOutRecord = new DefaultHCatRecord(hdmdColumns.length);
            // Getters on the serde take 1-based ordinals, while the metadata array and the schema
            // field list are 0-based, hence ordinal-1.
            for (int ordinal = 1; ordinal <= hdmdColumns.length; ordinal++) {
                ColumnMetadataInfo column = hdmdColumns[ordinal-1];
                fieldName = column.getName(); 
                hCatField = null;
                // search the schema by name only if the field at this position doesn't match
                if (!schemaFields.get(ordinal-1).equalsIgnoreCase(fieldName)) {
                    for (String sname : schemaFields) {
                        if (sname.equalsIgnoreCase(fieldName)) {
                            hCatField = schema.get(sname);
                            break;
                        }
                    }
                    if (hCatField == null) {
                        throw new IOException("Field " + fieldName + " not found in HCatalog schema.");
                    }
                } else {
                    hCatField = schema.get(ordinal-1);
                }

                hCatFieldTypeInfo = hCatField.getTypeInfo();
                // The Hive type of the target field, not the native column type, decides which
                // serde getter reads the value; paired enum names share one getter.
                HCatalogSupportedType supportedType = HCatalogSupportedType.fromSchemaType(hCatFieldTypeInfo);
                hCatFieldValue = null;
                switch (supportedType) {
                case BYTE:
                case TINYINT:
                    hCatFieldValue = nativeBufferSerDe.getByte(ordinal);
                    break;
                case SHORT:
                case SMALLINT:
                    hCatFieldValue = nativeBufferSerDe.getShort(ordinal);
                    break;
                case INT:
                    hCatFieldValue = nativeBufferSerDe.getInt(ordinal);
                    break;
                case REAL:
                case FLOAT:
                    hCatFieldValue = nativeBufferSerDe.getFloat(ordinal);
                    break;
                case LONG:
                case BIGINT:
                    hCatFieldValue = nativeBufferSerDe.getLong(ordinal);
                    break;
                case DOUBLE:
                    hCatFieldValue = nativeBufferSerDe.getDouble(ordinal);
                    break;
                case DECIMAL:
                    BigDecimal bigValue = nativeBufferSerDe.getDecimal(ordinal);
                    // A null decimal from the serde leaves the field value null instead of passing
                    // null to HiveDecimal.create.
                    if(bigValue != null) {
                        hCatFieldValue = HiveDecimal.create(bigValue);
                    }
                    break;
                case STRING:
                    hCatFieldValue = nativeBufferSerDe.getString(ordinal);
                    break;
                case TIME:
                    hCatFieldValue = nativeBufferSerDe.getTimeFromDouble(ordinal);
                    break;
                case TIMESTAMP:
                    Timestamp sqlTimestamp = nativeBufferSerDe.getTimestampFromDouble(ordinal);
                    // Hive 3 uses its own timestamp type
                    if (isHive3) {
                        if (sqlTimestamp != null) {
                            // The value is converted through its string form into Hive's own
                            // Timestamp; a null source leaves the field null.
                            hCatFieldValue = org.apache.hadoop.hive.common.type.Timestamp.valueOf(sqlTimestamp.toString());
                        }
                    } else {
                        hCatFieldValue = sqlTimestamp;
                    }
                    break;
                case DATE:
                    Date sqlDate = nativeBufferSerDe.getDateFromDouble(ordinal);
                    // Hive 3 uses its own date type
                    if (isHive3) {
                        if (sqlDate != null) {
                            // As with timestamps, the Hive 3 Date is built from the string form of
                            // the SQL date.
                            hCatFieldValue = org.apache.hadoop.hive.common.type.Date.valueOf(sqlDate.toString());
                        }
                    } else {
                        hCatFieldValue = sqlDate;
                    }
                    break;
                case CHAR:
                    String strValue = nativeBufferSerDe.getString(ordinal);
                    if(strValue != null) {
                        // The declared length is the value's own length, so the value is kept at
                        // its actual length.
                        hCatFieldValue = new HiveChar(strValue, strValue.length());
                    }
                    break;
                case VARCHAR:
                    String strVarValue = null;
                    // A TIME column written into a VARCHAR field is read as formatted time text
                    // rather than raw string bytes.
                    if(column.getType().equalsIgnoreCase("TIME")) {
                        strVarValue = nativeBufferSerDe.getTimeFromDoubleAsString(ordinal);
                    } else {
                        strVarValue = nativeBufferSerDe.getString(ordinal);
                    }
                    if(strVarValue != null) {
                        hCatFieldValue = new HiveVarchar(strVarValue, strVarValue.length());
                    }
                    break;
                default:
                    throw new UnsupportedDataTypeException(supportedType.toString());
                }
                // Setting by field name against the schema places the value at the table's
                // position for that field, whatever the native column order.
                hcatOutRecord.set(hCatField.getName(), schema, hCatFieldValue);
            }
            pluggableWriter.write(new LongWritable(0), hcatOutRecord);
            nativeBufferSerDe.incrementRecordPositionInBuffer();
        }
    }

    private void close() throws IOException {
        if (defaultWriterToHDFS != null) {
            logger.info("Closing output writer: " + defaultWriterToHDFS.getClass().getName());
            // A thread that wrote zero bytes deletes its default output file instead of leaving an
            // empty one.
            if (threadInfo.getOutputBytesCount() == 0) {
                defaultWriterToHDFS.delete();
            } else {
                defaultWriterToHDFS.close();
            }
            // Clearing the reference keeps a second close() call from touching the writer again.
            defaultWriterToHDFS = null;
        }

        if (pluggableWriter != null) {
            logger.info("Closing pluggable output writer: " + pluggableWriter.getClass().getName());
            // The pluggable writer is always closed, even when it wrote nothing, since its output
            // is owned by the user's format.
            pluggableWriter.close(reporter);
            pluggableWriter = null;
        }
    }
}

/*
 * Reads fixed-length binary records from a compressed file by decompressing it as one stream and
 * handing the records out in blocks. The constructor opens the file and wraps it in the codec that
 * the factory picks from the file's extension. It then skips to the split start and, for a split
 * at offset zero, past the header bytes. next passes this reader to the base class's processNext,
 * and getDataBlock gathers whole records into a shared byte buffer that is reset on each call.
 * close releases the decompressing stream and the buffer.
 */
package com.ralnoro.access.hadoop.ep.binary;

import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class CompressedFixedRecLenBinaryRecordReader extends EpRecordReader implements
        RecordReader<LongWritable, BytesWritable> {

    private static Logger logger = Logger.getLogger(FixedRecLenBinaryRecordReader.class);
    private ByteArrayOutputStream _byteStream = null;
    /**
     * _currentPosition and _totalBytesRead count decompressed bytes of complete records delivered
     * so far; _currentPosition starts at zero, not at the split start, so getPos reports bytes
     * read rather than a file offset.
     */
    private long _currentPosition;
    private int _recordLength;
    private long _totalBytesRead = 0L;
    private LongWritable _recordKey = null;
    private BytesWritable _recordValue = null;
    /**
     * Decompressed view of the whole file, so every offset skipped on it is in uncompressed bytes.
     */
    private CompressionInputStream inputStream;

    public CompressedFixedRecLenBinaryRecordReader(Configuration conf, FileSplit split, Reporter reporter)
            throws IOException {
        super(conf, reporter);

        _byteStream = new ByteArrayOutputStream(65536);

        Path file = split.getPath();
        CompressionCodec codec = new CompressionCodecFactory(getJobConf()).getCodec(file);

        // The record length comes from the job configuration and defaults to 0 when unset.
        _recordLength = conf.getInt(MetadataConfigParms.INPUT_META_RECLEN.getConfigParm(), 0);
        long splitStart = split.getStart();
        if (logger.isDebugEnabled()) {
            logger.debug("Split start: " + splitStart);
        }
        FileSystem fs = file.getFileSystem(getJobConf());

        Path fileSplitPath = split.getPath();
        if (logger.isDebugEnabled()) {
            logger.debug("Path of file split: " + fileSplitPath);
        }

        FSDataInputStream fileInputStream = fs.open(file);

        inputStream = codec.createInputStream(fileInputStream);

        // A decompressing stream has no random access, so reaching the split start means reading
        // and discarding that many decompressed bytes.
        inputStream.skip(splitStart);

        // Header bytes, taken from the header-lines setting, are skipped only for a split that
        // begins at offset zero.
        if (split.getStart() == 0) {
            int bytesToSkip = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), 0);
            inputStream.skip(bytesToSkip);
        }
        _byteStream = new ByteArrayOutputStream(65536);
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (logger.isDebugEnabled()) {
            logger.debug("Closing FSDataInputStream....");
        }
        if (inputStream != null) {
            inputStream.close();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Closing ByteArrayOutputStream....");
        }
        if (_byteStream != null) {
            _byteStream.close();
        }
    }

    @Override
    public LongWritable createKey() {
        return _recordKey;
    }

    @Override
    public BytesWritable createValue() {
        return _recordValue;
    }

    @Override
    public long getPos() throws IOException {
        return _currentPosition;
    }

    @Override
    public float getProgress() throws IOException {
        // Reports -1 rather than a fraction, because no total length is tracked for the
        // decompressed data.
        return -1;
    }

    @Override
    public synchronized boolean next(LongWritable key, BytesWritable value) throws IOException {
        // Delegates to the base class's processNext with this reader; the key and value arguments
        // are not used here.
        return processNext(this);
    }

    @Override
    public InputData getDataBlock(int blockSize) throws IOException {
        // Collects up to blockSize whole records into _byteStream; for example, a record length of
        // 80 and a blockSize of 100 give at most 8000 bytes in one block.
        InputData inputData = new InputData();
        byte[] linevalueBytes = null;
        getReporter().setStatus(reporterReadStatus);
        int bytesRead = 0;
        int offset = 0;
        int counter = 0;
        _byteStream.reset();
        // An EOFException from the codec ends the block early and keeps the records already
        // collected.
        try {
            // The loop stops when fillBuffer returns -1 or when blockSize records have been
            // collected.
            do {
                // A fresh array is used for each record; only a read that fills all _recordLength
                // bytes is appended and counted, so a short read adds nothing.
                linevalueBytes = new byte[_recordLength];
                bytesRead = MapperUtil.fillBuffer(linevalueBytes, inputStream);
                if (bytesRead == _recordLength) {
                    _byteStream.write(linevalueBytes, 0, linevalueBytes.length);
                    offset += bytesRead;
                    counter++;
                    _totalBytesRead += bytesRead;
                    _currentPosition += bytesRead;
                    getReporter().setStatus(reporterDataBlockStatus);
                }
            } while (bytesRead != -1 && counter < blockSize);
        } catch (EOFException eof) {
            // end of the compressed stream, return what was read
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Total bytes of data read so far: " + _totalBytesRead);
        }

        inputData.setNumberOfRecords(counter);
        // An empty block is signalled with null data and a length of 0 rather than an empty array.
        if (counter > 0) {
            inputData.setData(_byteStream.toByteArray());
            inputData.setDataLength(inputData.getData().length);
        } else {
            inputData.setData(null);
            inputData.setDataLength(0);
        }
        return inputData;
    }

}

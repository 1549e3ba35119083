/*
 * Reads fixed-length binary records from an uncompressed file split and returns them in blocks.
 * The main constructor checks that the split holds whole records, opens the file and seeks to the
 * split start. getDataBlock then reads records until blockSize records are gathered or the split's
 * byte length is used up, and next passes this reader to the base class's processNext. getPos and
 * getProgress follow the bytes read, and close releases the file stream and the buffer. The two
 * stream constructors only call the matching base constructors and leave the split fields unset.
 */
package com.ralnoro.access.hadoop.ep.binary;

import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Reads fixed-length binary records of an uncompressed file split in blocks.
 */
public class FixedRecLenBinaryRecordReader extends EpRecordReader implements RecordReader<LongWritable, BytesWritable> {

    private ByteArrayOutputStream _byteStream = null;
    private FileSplit _fileSplit = null;
    /**
     * _splitEnd is the absolute file offset just past the split, while _currentPosition and
     * _totalBytesRead count bytes read from the split start.
     */
    private long _splitEnd;
    private long _currentPosition;
    private int _recordLength;
    private long _totalBytesRead = 0L;
    private LongWritable _recordKey = null;
    private BytesWritable _recordValue = null;
    /**
     * _dataStart stays 0 in this class, and getProgress measures from it.
     */
    private long _dataStart = 0L;
    private FSDataInputStream _fileInputStream;

    public FixedRecLenBinaryRecordReader(Configuration conf, FileSplit split, Reporter reporter)
            throws IOException {
        super(conf, reporter);
        _fileSplit = split;

        Path file = _fileSplit.getPath();

        _recordLength = conf.getInt(MetadataConfigParms.INPUT_META_RECLEN.getConfigParm(), 0);

        long splitSize = _fileSplit.getLength();

        // The split must hold a whole number of records: 1000 bytes with a record length of 100
        // passes, while 1050 throws IOException. A record length of 0 makes the modulo throw
        // ArithmeticException.
        if (splitSize % _recordLength > 0) {
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(getJobConf()).getString("reader.binary.incomplete.records.error.fmt.txt"), splitSize, _recordLength);
            throw new IOException(msgDetail);
        }

        // open the file and seek to the split begin
        long splitStart = _fileSplit.getStart();
        _splitEnd = splitStart + _fileSplit.getLength();

        FileSystem fs = file.getFileSystem(getJobConf());
        _fileInputStream = fs.open(file);

        // Seeking straight to the split start works because the stream is uncompressed.
        _fileInputStream.seek(splitStart);

        _byteStream = new ByteArrayOutputStream(65536);
    }

    /**
     * These constructors set no split, file stream or buffer, so the split-based fields stay null
     * or 0.
     */
    public FixedRecLenBinaryRecordReader(InputStream in, long offset,
            long endOffset, int maxLineLength) {
        super(in, offset, endOffset, maxLineLength);
    }

    public FixedRecLenBinaryRecordReader(InputStream in, long offset, long endOffset,Configuration job) throws IOException {
        super(in, offset, endOffset, job);
    }

    @Override
    public void close() throws IOException {
        super.close();
        // The null checks cover readers built through the stream constructors, which never open a
        // file stream or create a buffer.
        if( _fileInputStream != null ) {
        _fileInputStream.close();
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
        // Guards against division by zero when the split ends where the data starts; otherwise the
        // ratio is capped at 1, so 400 bytes read from a split running from 0 to 1000 gives 0.4.
        if (_dataStart == _splitEnd) {
            return 0.0f;
        } else {
            return Math.min(1.0f, (_currentPosition - _dataStart) / (float) (_splitEnd - _dataStart));
        }
    }

    @Override
    public synchronized boolean next(LongWritable key, BytesWritable value) throws IOException {
        return processNext(this);
    }

    @Override
    public InputData getDataBlock(int blockSize) throws IOException {
        // For a 1000-byte split with a record length of 100 and a blockSize of 4, successive calls
        // return 4, 4 and then 2 records. The third call sets control 3 on reaching 1000 bytes,
        // and a fourth call returns 0 records with null data.
        InputData inputData = new InputData();
        long bytesOfData = _fileSplit.getLength();
        byte[] linevalueBytes = null;
        getReporter().setStatus(reporterReadStatus);
        int bytesRead = 0;
        int counter = 0;
        _byteStream.reset();

        do {
            // all data of the split has been read
            if (_totalBytesRead >= bytesOfData) {
                inputData.setControl(3);
                break;
            }

            linevalueBytes = new byte[_recordLength];
            bytesRead = MapperUtil.fillBuffer(linevalueBytes, _fileInputStream);

            // Any read that does not fill a whole record throws IOException rather than returning
            // a truncated record.
            if( bytesRead != _recordLength ) {
                String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(getJobConf()).getString("reader.binary.not.enough.bytes.error.fmt.txt"), _recordLength, bytesRead);   
                throw new IOException(msgDetail);
            }
            
            _byteStream.write(linevalueBytes, 0, linevalueBytes.length);
            counter++;
            _totalBytesRead += bytesRead;
            _currentPosition += bytesRead;
        } while (counter < blockSize);
        
        // Progress is signalled once per block rather than once per record.
        getReporter().progress();
        inputData.setNumberOfRecords(counter);
        // With no records, the data is null and its length is 0.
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

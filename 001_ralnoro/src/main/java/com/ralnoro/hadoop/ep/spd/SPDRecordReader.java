/*
 * Reads fixed-length binary records from one split of a data partition file and returns each as a
 * byte array, skipping records marked deleted. The constructor resolves the MDF file name, reads
 * the record length from the job, opens the file and calls initializeSplit. initializeSplit seeks
 * to the split start, checks that the split holds whole records and builds the deleted-record
 * handler for the split's record range. next advances position and currentSPDRecord together, one
 * record length at a time, and reset reruns initializeSplit for another split.
 */
package com.ralnoro.hadoop.ep.spd;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.sv.MdfFilter;
import com.ralnoro.hadoop.ep.sv.SVDeletedRecordHandler;
import com.ralnoro.hadoop.ep.sv.SVRecordReader;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * SPDRecordReader (reader for SPD Server data partition files) is a stream reader. It reads the
 * fixed-length records of a split as they are stored, skipping the records that the MDF file's
 * deleted-record map marks as deleted.
 */
public class SPDRecordReader extends SVRecordReader {

	private static final Logger logger = Logger.getLogger(SPDRecordReader.class);
	private final boolean debugEnabled = logger.isDebugEnabled();

	private final BytesWritable recordValue;
	private final LongWritable recordKey;

	private final FSDataInputStream fsInputStream;
	private long start; // beginning of this split
	private long position; // current file position of this record
	private long last_position; // file position at the end of this split
	private long length; // length of this split
	private final int recordLength;
	private long currentSPDRecord; // number of the record at position, for the deleted-record map
	private final byte[] bytearray;
	private SVDeletedRecordHandler deletedRecords;

	private final String mdfFileName;

	public SPDRecordReader(FileSplit split, JobConf jobConf, Reporter reporter) throws IOException {

		super(reporter);
		final Path splitPath = split.getPath();
		FileSystem fs = splitPath.getFileSystem(jobConf);

		mdfFileName = getMdfFileName(jobConf, splitPath, fs);
		// A null name stops the constructor with the localized error before any stream is opened.
		if (mdfFileName == null) {
			throw new IOException(MapperUtil.getResourceBundle(jobConf).getString("reader.spd.no.mdf.path.specified.in.job.configuration.txt"));
		}
		recordKey = new LongWritable();
		recordValue = new BytesWritable();
		// Defaults to 0 when unset, and a 0 makes the modulo in initializeSplit throw
		// ArithmeticException. The buffer is sized once and reused for every record.
		recordLength = jobConf.getInt(MetadataConfigParms.INPUT_META_RECLEN.getConfigParm(), 0);
		bytearray = new byte[recordLength];
		fsInputStream = fs.open(splitPath);
		initializeSplit(split, jobConf);
	}

	private void initializeSplit(final FileSplit split, final JobConf jobConf) throws IOException {

		this.start = split.getStart();
		this.position = start;
		this.length = split.getLength();
		this.last_position = position + length;

		// A split must cover whole records: length 1000 with recordLength 100 passes, 1050 leaves
		// 50 and is rejected. Whole records also make position land exactly on last_position,
		// which the != tests in next rely on.
		if ((length % recordLength) > 0) {
			final String msgDetail = MessageFormat.format(
					MapperUtil.getResourceBundle(jobConf).getString("reader.binary.incomplete.records.error.fmt.txt"),
					length, recordLength);
			throw new IOException(msgDetail);
		}
		fsInputStream.seek(position);

		// record numbers start with 1
		final long startingRecordNumber = (position / recordLength) + 1;
		// For example, a split starting at byte 2000 with recordLength 100 begins at record 21;
		// length 1000 gives 10 records.
		final long recordCount = length / recordLength;

		final String dpfFile = split.getPath().toUri().getPath();
		if (debugEnabled) {
			logger.debug("processing " + dpfFile + " at position " + position + " length " + length
					+ "; starting Record Number is " + startingRecordNumber + "; record count is " + recordCount);
			logger.debug("MDF file: " + mdfFileName);
		}
		deletedRecords = SVDeletedRecordHandler.getHandler(jobConf, startingRecordNumber, recordCount, mdfFileName, dpfFile);
		// The current record number comes from the handler, so deleted-record lookups use the
		// handler's numbering.
		this.currentSPDRecord = deletedRecords.getStartingRecord();
	}

	@Override
	public void close() throws IOException {
		if (fsInputStream != null) {
			fsInputStream.close();
		}
	}

	@Override
	public LongWritable createKey() {
		return recordKey;
	}

	@Override
	public BytesWritable createValue() {
		return recordValue;
	}

	@Override
	public long getPos() throws IOException {
		return position;
	}

	@Override
	public float getProgress() throws IOException {
		if (length == 0) {
			return 1.0f;
		} else {
			// For example, start 2000, length 1000 and position 2500 give 0.5; min caps the value
			// at 1.
			return Math.min(1.0f, (position - start) / (float) (length));
		}
	}

	@Override
	public boolean next(LongWritable key, BytesWritable value) throws IOException {

		byte[] nextRecord = next();
		if (nextRecord != null) {
			// position already points past the record just read, so subtracting recordLength gives
			// the record's first byte offset as key.
			key.set(position - recordLength);
			value.set(nextRecord, 0, nextRecord.length);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public byte[] next() throws IOException {
		// Deleted records are passed by seeking over them without reading. position and
		// currentSPDRecord must advance in step so each map lookup matches the byte offset.
		while ((position != last_position) && deletedRecords.isRecordDeleted(currentSPDRecord)) {
			fsInputStream.seek(position + recordLength);
			position += recordLength;
			++currentSPDRecord;
		}
		if (position != last_position) {
			// readFully fills all recordLength bytes or throws EOFException if the file ends
			// early.
			fsInputStream.readFully(bytearray);
			position += recordLength;
			++currentSPDRecord;
			// A clone keeps the returned record from being overwritten by the next readFully into
			// the shared buffer.
			return bytearray.clone();
		}
		// At last_position the split is exhausted, and next(key, value) then returns false.
		return null;
	}

	@Override
	public boolean reset(JobConf jobConf, FileSplit split) throws IOException {

		// Recomputes start, length, position and the deleted-record handler for the given split
		// and seeks the open stream to its start.
		initializeSplit(split, jobConf);
		return true;
	}

	@Override
	protected String getMDFFileConfigName() {
		return InputParms.SPD_MDF_FILE.getConfigParm();
	}

	@Override
	protected MdfFilter getMDFFilter(final String dpfPartName, final FileSystem fs) {
		return new SPDMdfFilter(dpfPartName, fs);
	}
}

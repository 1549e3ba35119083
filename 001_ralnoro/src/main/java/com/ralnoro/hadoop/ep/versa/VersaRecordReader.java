package com.ralnoro.hadoop.ep.versa;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.record.BytesSerializer;
import com.ralnoro.hadoop.ep.sv.MdfFilter;
import com.ralnoro.hadoop.ep.sv.SVDeletedRecordHandler;
import com.ralnoro.hadoop.ep.sv.SVRecordReader;
import com.ralnoro.hadoop.ep.sv.mdf.NameStr;
import com.ralnoro.hadoop.ep.sv.mdf.PDE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.LinkedList;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * VersaRecordReader (reader for Versa files) is a stream reader. It
 * reads incoming binary data as a stream of bytes. It assumes a fixed record length for 
 * the entire stream and an MDF file defined in the job configuration.
 */
public class VersaRecordReader extends SVRecordReader {

	private static final Logger logger = Logger.getLogger(VersaRecordReader.class);
	private final boolean debugEnabled = logger.isDebugEnabled();

	// Data holder
	private final BytesWritable recordValue; // holder for current the record
	private final LongWritable recordKey; // holder for the key

	// Stream reader variables
	private final FSDataInputStream fsInputStream; // pointer to the input file
	private long start; // beginning of this split
	private long position; // current file position of this record
	private long last_position; // file position at the end of this split
	private long length; // length of this split
	private final int recordLength; // length of each record
	private long currentVersaRecord; // when deleted records are being handled, this is the number of the record
	private final byte[] bytearray;
	private SVDeletedRecordHandler deletedRecords;

	private final String mdfFileName;
	private final VersaMDFReader mdfFile;

	private FileSystem m_fs;
	private FSDataInputStream m_vdfFile = null;
	private int m_cachedVdfI = -1;

	/**
	 * Constructor
	 * 
	 * @param inSplit
	 * @param jobConf
	 * @param reporter
	 * @throws IOException
	 *             If opening the split causes an error
	 */
	public VersaRecordReader(InputSplit inSplit, JobConf jobConf, Reporter reporter) throws IOException {

		super(reporter);
		FileSplit split = (FileSplit) inSplit;

		final Path splitPath = split.getPath();
		// Open the Hadoop FS holding the split.
		m_fs = splitPath.getFileSystem(jobConf);

		mdfFileName = getMdfFileName( jobConf, splitPath, m_fs);
		if (mdfFileName == null) {
			throw new IOException(MapperUtil.getResourceBundle(jobConf).getString("reader.spd.no.mdf.path.specified.in.job.configuration.txt"));
		}
		recordKey = new LongWritable();
		recordValue = new BytesWritable();
		recordLength = jobConf.getInt(MetadataConfigParms.INPUT_META_RECLEN.getConfigParm(), 0);
		bytearray = new byte[recordLength];
		fsInputStream = m_fs.open(splitPath);
		mdfFile = new VersaMDFReader(mdfFileName, m_fs, jobConf);
		// initializeSplit reads recordLength and seeks fsInputStream, so both must be set before
		// this call.
		initializeSplit(split, jobConf);
	}

	protected SVDeletedRecordHandler getDeleteRecordHandler(JobConf jobConf, long startingRecordNumber, long recordCount,
			String mdf, String dpf) throws IOException {

		return SVDeletedRecordHandler.getVersaHandler(jobConf, startingRecordNumber, recordCount, mdf, dpf);
	}

	/**
	 * @param split
	 * @param jobConf
	 * @throws IOException
	 */
	private void initializeSplit(final FileSplit split, final JobConf jobConf) throws IOException {

		this.start = split.getStart();
		this.position = start;
		this.length = split.getLength();
		this.last_position = position + length;

		// The split must hold whole records only. A length of 1000 with recordLength 100 passes,
		// but 1050 throws. A recordLength of 0, the config default, makes this remainder throw
		// ArithmeticException.
		if ((length % recordLength) > 0) {
			final String msgDetail = MessageFormat.format(
					MapperUtil.getResourceBundle(jobConf).getString("reader.binary.incomplete.records.error.fmt.txt"),
					length, recordLength);
			throw new IOException(msgDetail);
		}
		// move the stream to the start of the split
		fsInputStream.seek(position);

		// figure out which record we are starting with by dividing by the record length
		// add one because numbering starts with 1
		final long startingRecordNumber = (position / recordLength) + 1;
		// A split at position 300 with recordLength 100 starts at record 4, since numbering is
		// 1-based.
		final long recordCount = length / recordLength;

		final String dpfFile = split.getPath().toUri().getPath();
		if (debugEnabled) {
			logger.debug("processing " + dpfFile + " at position " + position + " length " + length
					+ "; starting Record Number is " + startingRecordNumber + "; record count is " + recordCount);
			logger.debug("MDF file: " + mdfFileName);
		}
		// get the list of deleted records for this split
		deletedRecords = getDeleteRecordHandler(jobConf, startingRecordNumber, recordCount, mdfFileName, dpfFile);

		// Record numbering continues from the handler's starting record, not from
		// startingRecordNumber.
		this.currentVersaRecord = deletedRecords.getStartingRecord();
		if (debugEnabled) {
			logger.debug("Split starts with Versa Record " + currentVersaRecord + " and ends with Versa Record "
					+ (currentVersaRecord + recordCount - 1));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.hadoop.mapred.RecordReader#close()
	 */
	@Override
	public void close() throws IOException {
		if(m_vdfFile != null) {
			m_vdfFile.close();
			m_vdfFile = null;
		}
		if(fsInputStream != null) {
			fsInputStream.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.hadoop.mapred.RecordReader#createKey()
	 */
	@Override
	public LongWritable createKey() {
		// The same shared instance is returned on every call and is overwritten by each next().
		return recordKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.hadoop.mapred.RecordReader#createValue()
	 */
	@Override
	public BytesWritable createValue() {
		return recordValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.hadoop.mapred.RecordReader#getPos()
	 */
	@Override
	public long getPos() throws IOException {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.hadoop.mapred.RecordReader#getProgress()
	 */
	@Override
	public float getProgress() throws IOException {
		if (length == 0) {
			return 1.0f;
		} else {
			// Clamped so progress never reports more than 1.0.
			return Math.min(1.0f, (position - start) / (float) (length));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.hadoop.mapred.RecordReader#next(java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean next(LongWritable key, BytesWritable value) throws IOException {

		byte[] nextRecord = next();
		if (nextRecord != null) {
			// next() has already advanced position past the record, so the key is the file offset
			// where that record began.
			key.set(position - recordLength);
				value.set(nextRecord, 0, nextRecord.length);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Converts a fixed-length Versa record into the serialized byte form, one
	 * entry per variable, prefixed with the total length.
	 * 
	 * @param fixed A chunk of bytes that contains a versa record
	 * @return A byte array that has been parsed from the versa chunk and serialized
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */

	private byte[] getVersaByteRecord(byte[] fixed) throws IllegalArgumentException, IOException {
		ByteArrayOutputStream returnbos = new ByteArrayOutputStream(fixed.length);
		int obslen = mdfFile.getObservationLength();
		// inputpos starts at 0 and grows by obslen, so the body runs exactly once when obslen > 0.
		// It does not run at all otherwise, and the result is then empty.
		for (long inputpos = 0; inputpos < obslen;) {
			ByteArrayOutputStream recordbos = new ByteArrayOutputStream(fixed.length);
			long sumLength=0;
			long i = 0;
			recordbos.write(BytesSerializer.number2ByteArrayFlat(sumLength , 4));
			sumLength +=4;
			for (NameStr nstr : mdfFile.getNameStrs()) {
				// The ordinal is 1-based and follows the order of getNameStrs().
				++i;
				int npos = nstr.getNpos();
				int nposlen = nstr.getNlng();

				int nind = nstr.getNipos();
				int nindlen = nstr.getNilng();
				byte type = nstr.getNType();
				long indValue = 0;
				// A negative nind means there is no indicator field in the record, so the declared
				// length nlng stands in as the value.
				if( nind >= 0) {
					indValue = getIndicatorValue(fixed, nind, nindlen);
				} else {
					// Set the indicator value to the length 
					// stored in nlng
					// calculate the size of the indicator value.
					indValue = nposlen;
					nindlen = smallestIndSize(indValue);
				}
				// A negative indicator writes a 5-byte ordinal-plus-indicator entry in place of
				// any data for this variable.
				if(indValue < 0) {
					byte[] bytes = new byte[5];
					BytesSerializer.insertOrdinalAndIndicator(bytes, (int)i, indValue);
					recordbos.write(bytes) ;
					sumLength += bytes.length;
					continue;
				}
				// For type 6 the indicator value is the byte count read from the VDF files.
				if(type ==6){
					// Note npos here is actually the relative position in the "Super File".
					byte[] bytes = BytesSerializer.byteArray2ByteArray( (int)i, getVDFData(npos, (int)indValue));
					recordbos.write(bytes);
					sumLength += bytes.length;
				} else if(type == 2) {
					// Offsets are relative to the current observation, inputpos + npos, within the
					// fixed record.
					byte[] bytes = BytesSerializer.byteArray2ByteArray( (int)i, fixed, (int)(inputpos+npos), nposlen);
					recordbos.write(bytes);
					sumLength += bytes.length;
				} else if(type == 1) {
					byte[] bytes = BytesSerializer.fixedByteArray2ByteArray( (int)i, fixed, (int)(inputpos+npos), nposlen);
					recordbos.write(bytes);
					sumLength += bytes.length;
				} else {
					if(debugEnabled) {
						logger.debug("processing other");
					}
					byte[] bytes = BytesSerializer.fixedByteArray2ByteArray( (int)i, fixed, (int)(inputpos+npos), nposlen);
					recordbos.write(bytes);
					sumLength += bytes.length;
				}
			}
			inputpos += obslen;
			byte[] retval = recordbos.toByteArray();
			byte[] recbytes = BytesSerializer.number2ByteArrayFlat(sumLength , 4);
			for(int j=0; j < 4; j++) {
				retval[j] = recbytes[j];
			}
			returnbos.write(retval);
		}
		byte[] retbytes = returnbos.toByteArray();
		if(debugEnabled) {
			logger.debug("Total Length:" + retbytes.length);
		}
		return retbytes;
	}

	/**
	 * The comparisons are strict, so 126 gives 1 byte, while 127 (Byte.MAX_VALUE) gives 2.
	 */
	private int smallestIndSize(long indValue) {
		if(indValue < Byte.MAX_VALUE ) {
			return 1;
		}
		if(indValue < Short.MAX_VALUE ) {
			return 2;
		}
		if(indValue < Integer.MAX_VALUE) {
			return 4;
		}
		return 8;
	}

	private long getIndicatorValue(byte[] fixed, int nindoffset, int nindlen) throws IOException {
		// The buffer is positioned at nindoffset and read in the MDF byte order. Values are
		// signed, so a 1-byte 0xFF yields -1.
		ByteBuffer bb = ByteBuffer.wrap(fixed, nindoffset, nindlen);
		switch(nindlen) {
		case 1:
			return bb.order(mdfFile.getByteOrder()).get();
		case 2:
			return bb.order(mdfFile.getByteOrder()).getShort();
		case 4:
			return bb.order(mdfFile.getByteOrder()).getInt();
		case 8:
			return bb.order(mdfFile.getByteOrder()).getLong();
		default:
			throw new IOException("Invalid ind length:" + nindlen);
		}
	}

	/**
	 * npos is an offset into the VDFs taken end to end in PDE order. With sizes 100 and 200, npos
	 * 150 means file 1 at offset 50.
	 */
	private byte[] getVDFData(int npos, int nlen) throws IllegalArgumentException, IOException {
		byte[] b = new byte[nlen];
		// An empty value reads nothing, even at the very end of the last VDF.
		if (nlen == 0) {
			return b;
		}
		LinkedList<PDE> pdes = mdfFile.getVdf().getPDEs();
		int pdessize = pdes.size();
		int pdei = 0;
		// Find correct PDE
		while (pdei < pdessize && npos >= pdes.get(pdei).getFileSize()) {
			npos -= pdes.get(pdei).getFileSize();
			++pdei;
		}

		if (pdei >= pdessize) {
			throw new IOException("Vardata npos extends past VDFs:" + npos + " pdes:" + pdes.toString());
		}
		// The open stream is kept and reopened only when a different VDF is needed.
		if (m_vdfFile == null  || m_cachedVdfI != pdei) {
			if (m_vdfFile != null) {
				m_vdfFile.close();
			}
			// open a stream to the VDF file
			m_vdfFile = m_fs.open(new Path(pdes.get(pdei).getFileName()));
			m_cachedVdfI  = pdei;
		}
		m_vdfFile.seek(npos);
		int bpos = 0;
		while(nlen > 0) {
			// Each read stops at the end of the current VDF. The remainder continues from offset 0
			// of the next file.
			long readlen = (nlen > pdes.get(pdei).getFileSize() - npos ? pdes.get(pdei).getFileSize() - npos : nlen);
			m_vdfFile.readFully(b, bpos, (int) readlen);
			nlen -= readlen;
			bpos += readlen;
			if(nlen > 0) {
				++pdei;
				if(pdei >= pdes.size() ) {
					throw new IOException("Spanning Vardata npos extends past VDFs:" + npos + " pdes:" + pdes.toString());						
				}
				m_vdfFile.close();
				// open a stream to the next VDF file
				m_vdfFile = m_fs.open(new Path(pdes.get(pdei).getFileName()));
				m_cachedVdfI  = pdei;
				npos = 0;
			}
		}
		return b;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.hadoop.ep.sv.SVRecordReader#next()
	 */
	@Override
	public byte[] next() throws IOException {
		// Deleted records are skipped without decoding, and currentVersaRecord stays in step with
		// position.
		while ((position != last_position)
				&& deletedRecords.isRecordDeleted(currentVersaRecord)) {
			fsInputStream.skip(recordLength);
			position += recordLength;
			++currentVersaRecord;
		}
		if (position != last_position) {
			fsInputStream.readFully(bytearray);
			position += recordLength;
			// assume we have one more record--could be wrong, but not sure we really care
			++currentVersaRecord;
			return getVersaByteRecord(bytearray);
		} else {
			// The end of the split releases the cached VDF stream; getVDFData reopens it on
			// demand.
			if(m_vdfFile != null) {
				m_vdfFile.close();
				m_vdfFile = null;
			}
			return null;
		}
	}

	@Override
	public boolean reset(JobConf jobConf, FileSplit split) throws IOException {

		// This seeks back and rebuilds the deleted-record list for the new split, reusing the open
		// streams and buffers.
		initializeSplit(split, jobConf);
		return true;
	}

	@Override
	protected String getMDFFileConfigName() {
		return InputParms.SPD_MDF_FILE.getConfigParm();
	}

	@Override
	protected MdfFilter getMDFFilter(final String dpfPartName, final FileSystem fs) {
		return new VersaMdfFilter(dpfPartName, fs);
	}

}

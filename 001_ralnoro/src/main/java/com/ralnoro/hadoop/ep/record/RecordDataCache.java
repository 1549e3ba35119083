package com.ralnoro.hadoop.ep.record;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.datatype.AbstractColumn;
import com.ralnoro.hadoop.ep.logging.AbstractLogger;
import com.ralnoro.hadoop.ep.logging.LoggerFactory;
import com.ralnoro.hadoop.ep.sequencefile.RecordValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;

/**
 * This record container acts as a read access of existing Hadoop SequenceFile
 * data. The producer is expected to abide by the rules of the current SAS/EP
 * implementation.
 * 
 */
public class RecordDataCache {
	private static AbstractLogger logger = LoggerFactory.getLogger(RecordDataCache.class);
	/**
	 * metadata for the columns whose data is maintained in this record
	 */
	protected ColumnMetadataInfo[] _COLUMN_METADATA_INFO_ARRAY;

	private int cacheCURSOR; // cache is a buffer of rows
	private ArrayList<RecordData> _RECORDS_DATA_CACHE; // list of all cached
														// rows of data
	private int recordsInCache; // number of rows in cache;

	private long currentKey;

	private long elapsedTime;

	private SequenceFile.Reader reader;

	private boolean isCompressed;

	private String userID;

	private org.apache.hadoop.io.SequenceFile.ValueBytes rawValue;
	private DataOutputBuffer keyBuffer;
	private DataOutputBuffer valueBuffer;

	// Constructors
	/**
	 * Constructor for this object.
	 * 
	 * @param config
	 *            The Hadoop Configuration Object
	 * @param props
	 *            The provided properties
	 * @throws IOException
	 */
	public RecordDataCache(Properties props, Configuration config) throws IOException {
		String sequenceDataFile = props.getProperty(InputParms.SAS_EP_INPUT.getConfigParm());
		String metadataFile = props.getProperty(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
		initialize(config, sequenceDataFile, metadataFile);
	}

	/**
	 * Constructor for this object.
	 * 
	 * @param config
	 *            The hadoop configuration object.
	 * @param sequenceDataFile
	 *            The fully qualified input file name.
	 * @param metadataFile
	 *            The fully qualified metadata file name.
	 * @throws IOException
	 */
	public RecordDataCache(Configuration config, String sequenceDataFile, String metadataFile) throws IOException {
		initialize(config, sequenceDataFile, metadataFile);
	}

	// SECTION: Exposed External Methods
	protected void close() throws RecordContainerException {
		try {
			reader.close();
		} catch (IOException e) {
			throw new RecordContainerException(e);
		}
	}

	protected void setUser(String userid) {
		userID = userid;
	}

	protected boolean isCompressed() {
		return isCompressed;
	}

	// Properties

	protected synchronized AbstractColumn getColumnData(int columnNumber) throws RecordContainerException {
		// The cursor is valid only from 0 to size-1; -1 means before the first row and size or
		// more means after the last, and both are rejected here.
		if ((cacheCURSOR < 0) || (cacheCURSOR > _RECORDS_DATA_CACHE.size() - 1)) {
			throw new RecordContainerException(
					"invalidRecordPosition.txt" + " [cacheCURSOR=" + cacheCURSOR + " _RECORDS_DATA_CACHE.size=" + _RECORDS_DATA_CACHE.size() + "]");
		}
		RecordData rd = _RECORDS_DATA_CACHE.get(cacheCURSOR);
		if (rd == null) {
			return null;
		} else {
			// Callers pass a 1-based column number, while RecordData slots are 0-based, so column
			// 1 reads slot 0.
			return (AbstractColumn) _RECORDS_DATA_CACHE.get(cacheCURSOR).getColumnData(columnNumber - 1);
		}

	}

	protected synchronized int getColumnCount() {
		return _COLUMN_METADATA_INFO_ARRAY.length;
	}

	protected synchronized int getRecordsInCache() {
		return _RECORDS_DATA_CACHE.size();
	}

	protected synchronized int getCacheCursor() {
		return cacheCURSOR;
	}

	protected synchronized boolean isBeforeFirst() {
		// An empty cache reports false for every position test, so before-first needs at least one
		// cached row and a cursor of -1.
		return !_RECORDS_DATA_CACHE.isEmpty() && cacheCURSOR == -1;
	}

	protected synchronized boolean isFirst() {
		return !_RECORDS_DATA_CACHE.isEmpty() && cacheCURSOR == 0;
	}

	protected synchronized boolean isAfterLast() {
		int rowsInCache = _RECORDS_DATA_CACHE.size();
		// After-last holds only when rows exist and the cursor has moved to or past the size, for
		// example cursor 3 with 3 rows.
		return rowsInCache > 0 && cacheCURSOR >= rowsInCache;
	}

	protected synchronized boolean next() throws RecordContainerException {
		String method = "next";
		if (logger.isTrace) {
			logger.entry(method, "cacheCURSOR=[" + cacheCURSOR + "]");
		}
		boolean isValidRecord = true;

		// Check to see if cache needs reloading with new records
		if ((cacheCURSOR < (recordsInCache - 1)) && recordsInCache != 0) {
			cacheCURSOR++;
		} else {
			// Fetch a new cache of entities and reset cursor
			if(fetch()){
				// A fetched value may hold zero records, leaving an empty cache with cursor 0, so
				// getColumnData then throws even though next returned true.
				cacheCURSOR = 0;
			}else{
				isValidRecord = false;
			}
		}
		if (logger.isTrace) {
			logger.exit(method, "Found next=[" + isValidRecord + "] cacheCURSOR=[" + cacheCURSOR + "]");
		}
		return isValidRecord;
	}

	protected synchronized int getColumnIndex(String columnName) {
		for (int i = 0; i < _COLUMN_METADATA_INFO_ARRAY.length; i++) {
			if (_COLUMN_METADATA_INFO_ARRAY[i].getName().equalsIgnoreCase(columnName)) {
				// The metadata ordinal is returned, not the array position, and the name match
				// ignores case; -1 means no column matched.
				return _COLUMN_METADATA_INFO_ARRAY[i].getOrdinal();
			}
		}
		return -1;
	}

	protected synchronized long getKey() {
		return currentKey;
	}

	protected long getElapsedTime() {
		return elapsedTime;
	}

	// /////////////////////////////////////////////////////////////////
	//
	// Internal Working Methods
	//
	// /////////////////////////////////////////////////////////////////

	// ** ALL PRIVATE FROM THIS POINT **
	private void initialize(Configuration config, String sequenceDataFile, String metadataFile) throws IOException {
		String method = "prepare";
		if (logger.isTrace) {
			logger.entry(method);
		}

		MetadataInfo meta = null;

		// Create an initial (empty) record data cache
		_RECORDS_DATA_CACHE = new ArrayList<RecordData>(0);
		// The cursor starts at -1 so the first next call falls through to a fetch, because
		// recordsInCache is still 0.
		cacheCURSOR = -1;

		Path filePathPath = new Path(sequenceDataFile);
		FileSystem fs = filePathPath.getFileSystem(config);

		// The file is read sequentially from the beginning.
		reader = new SequenceFile.Reader(fs, filePathPath, config);
		// A named metadata file takes precedence; a null or empty name reads the metadata from the
		// sequence file through the reader just opened, so the reader must exist first.
		if ((metadataFile != null) && (!metadataFile.equals(""))) {
			meta = UtilityFunctions.getMetadataFromFile(config, metadataFile);
		} else {
			meta = UtilityFunctions.getSequenceFileMetadata(reader, config);
		}

		_COLUMN_METADATA_INFO_ARRAY = meta.getColumns();

		// Either record or block compression marks the data as compressed.
		isCompressed = reader.isCompressed() || reader.isBlockCompressed();
		rawValue = reader.createValueBytes();
		keyBuffer = new DataOutputBuffer();
		valueBuffer = new DataOutputBuffer();
		
		if (logger.isTrace) {
			logger.exit(method);
		}
	}

	/**
	 * 
	 * @return true if a key/value pair was read from the input
	 */
	private boolean fetch() throws RecordContainerException {
		boolean hasNext = false;
		// A fresh key and value are allocated on every fetch, so no deserialized state carries
		// over from the previous block.
		LongWritable key = new LongWritable();
		RecordValue value = new RecordValue();

		try {

			hasNext = reader.next(key, value);
			if(hasNext){
				// The key is stored only when a pair was read; at end of input the previous key
				// stays in place.
				currentKey = key.get();
				deserializeAndCache(value.getBytes());
			}
			// recordsInCache is set on both paths, so at end of input it keeps the size of the
			// last cache and next keeps fetching on later calls.
			recordsInCache = _RECORDS_DATA_CACHE.size();
		} catch (IOException e) {
			if (logger.isTrace) {
				logger.trace("Failed to fetch or deserialize data.");
			}
			throw new RecordContainerException(e);
		}
		return hasNext;
	}
	
	/**
	 * 
	 * @return true if a key/value pair was read from the input
	 */
	private boolean fetch1() throws RecordContainerException {
		boolean hasNext = false;

		try {
			long pos = reader.getPosition();
			logger.info("Position=" + pos);
			
			// nextRawKey returns -1 at end of input, which maps to hasNext false.
			hasNext = -1 != reader.nextRawKey(keyBuffer);
			if(hasNext){					
				RecordValue value = new RecordValue();

				reader.getCurrentValue(value);
				reader.nextRawValue(rawValue);
				
				// The raw value is decompressed into valueBuffer before parsing. getData returns
				// the whole backing array, which can be longer than the written length.
				rawValue.writeUncompressedBytes(valueBuffer);
							
				deserializeAndCache(valueBuffer.getData());
				reader.syncSeen();
			}

			
			recordsInCache = _RECORDS_DATA_CACHE.size();
		} catch (IOException e) {
			if (logger.isTrace) {
				logger.trace("Failed to fetch or deserialize data.");
			}
			throw new RecordContainerException(e);
		}
		return hasNext;
	}

	/**
	 * This services a fetch/deserialize request for a BLOCKSIZE number of rows
	 * <p>
	 * Note: empty serialized buffers result in an empty cache
	 * 
	 * @param sasByteArrayRecord
	 *            serialized buffer of all columns and data values
	 * @throws RecordContainerException
	 */
	private void deserializeAndCache(byte[] sasByteArrayRecord) throws RecordContainerException {
		String method = "deserializeAndCache";
		if (logger.isTrace) {
			logger.entry(method, "Number of bytes in the serialized buffer=[" + sasByteArrayRecord.length + "]");
		}

		// Start a new cache and reset the recordsInCache and CURSORs
		cacheCURSOR = 0;
		recordsInCache = 0;
		_RECORDS_DATA_CACHE.clear();

		// Handle edge condition of no records
		if (sasByteArrayRecord.length > 0) {
			// Deserialize each record into its columns
			deserializeSASByteArrayRecord(sasByteArrayRecord);
		} else {
			if (logger.isTrace) {
				logger.trace("Nothing to deserialize. Buffer length is ZERO!");
			}
		}
		if (logger.isTrace) {
			logger.exit(method);
		}
	}

	/**
	 * This routine extracts records data from the serialized sasByteArrayRecord
	 * and appends them to the _RECORDS_DATA_CACHE. The sasByteArrayRecord is
	 * expected to contain one OR more records data values.
	 * 
	 * @param sasByteArrayRecord : byte array from hdfs containing serialized data
	 * @throws IndexOutOfBoundsException
	 * @throws RecordContainerException
	 */
	private void deserializeSASByteArrayRecord(byte[] sasByteArrayRecord)
			throws IndexOutOfBoundsException, RecordContainerException {
		String method = "deserializeSASByteArrayRecord";
		if (logger.isTrace) {
			logger.entry(method);
		}

		int columnOrdinal = 0;
		int lastColumnOrdinal = Integer.MAX_VALUE;

		RecordData record = null;

		// Instantiate a Deserializer class for manual deserializing.
		BytesDeserializer sasByteArrayDeserializer = new BytesDeserializer(sasByteArrayRecord);

		// Allocate local variable for buffer length and current position
		int bufferSize = sasByteArrayRecord.length;

		if (logger.isTrace) {
			logger.trace("Number of bytes in buffer=[" + bufferSize + "] Length of serialized RecordsBuffer=[" + bufferSize + "]");
		}

		// Continue to fill the _RECORDS_DATA_CACHE until the whole buffer is deserialized
		while (sasByteArrayDeserializer.getCurrentPosition() != bufferSize) {

			// Read the ordinal value
			columnOrdinal = sasByteArrayDeserializer.getInt();

			// If the columnOrdinal is less than or equal to previous value
			// a new record must have been encountered. A new RecordData
			// is started.
			if (columnOrdinal <= lastColumnOrdinal) {
				// lastColumnOrdinal changes only when a record starts, so within a record every
				// ordinal is compared with the record's first ordinal, not the previous one.
				lastColumnOrdinal = columnOrdinal;
				record = new RecordData(_COLUMN_METADATA_INFO_ARRAY.length);
				_RECORDS_DATA_CACHE.add(record);
			}

			// Get the column ordinal information and corresponding metadata
			ColumnMetadataInfo columnInfo = _COLUMN_METADATA_INFO_ARRAY[columnOrdinal - 1];
			int dataType = columnInfo.getDataType();
			String javaEncodingFromNativeEncoding = columnInfo.getJavaEncodingFromNativeEncoding();

			if (logger.isTrace) {
				logger.trace("Processing column=[" + columnInfo.getName() + "] ordinal=[" + columnOrdinal + "] Type=[" + dataType
						+ "] CType=[" + columnInfo.getCDataType() + "]");
			}

			// Each data value is preceded by an indicator value
			long indicatorLength = BytesSerializer.getIndicatorValue(sasByteArrayDeserializer);

			// Extract the actual object data
			AbstractColumn absColumn = BytesSerializer.extractOrdinalColumnData(sasByteArrayDeserializer, indicatorLength, columnOrdinal, dataType, javaEncodingFromNativeEncoding);

			// Capture the column information
			record.setColumnData(columnOrdinal - 1, absColumn);

			if (logger.isTrace) {
				logger.trace(
						"Buffer Size=[" + bufferSize + "]" + " Position=[" + sasByteArrayDeserializer.getCurrentPosition() + "]");
			}
		}

		if (logger.isTrace) {
			logger.exit(method);
		}
	}

}

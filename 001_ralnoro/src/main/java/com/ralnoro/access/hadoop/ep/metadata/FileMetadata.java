/*
 * Loads an XML metadata description of a data file from a Hadoop file system, parses it into a
 * MetadataInfo object and, for input metadata, copies selected settings into the Hadoop
 * Configuration. getMetadataByteStream copies the whole file into memory, and getMetadataString
 * and getMetadataBytes expose that copy. getMetadata hands the bytes to instantiateParser, whose
 * SAX handler MetadataParser fills the shared _METADATA_INFO field as elements close.
 * addMetadataToConfiguration runs only for input metadata, after parsing. The static methods log a
 * readable dump of a MetadataInfo and write raw metadata bytes back to a file system path.
 */
package com.ralnoro.access.hadoop.ep.metadata;

import static com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms.*;
import static com.ralnoro.access.hadoop.ep.utils.MapperUtil.getResourceBundle;

import com.ralnoro.access.hadoop.ep.utils.DataTypesUtil;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.AlreadyBeingCreatedException;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileMetadata {

	static Logger logger = Logger.getLogger(FileMetadata.class);

	/**
	 * Separator and qualifier characters whose code point is at or below this value (39) are
	 * stored and printed as their decimal code point instead of the character. A tab becomes "9",
	 * while a comma (44) or a pipe (124) stays as written.
	 */
	private static final short TOP_CONTROL_CHARACTER = 0x27;
	/**
	 * The one result object shared by every getMetadata overload and written to by the inner
	 * parser, so each call returns this same instance. A second parse on the same FileMetadata
	 * overwrites only the fields present in the new document and leaves earlier values in place.
	 */
	MetadataInfo _METADATA_INFO = new MetadataInfo();

	/**
	 * Returns the whole metadata file as text. ByteArrayOutputStream.toString decodes the bytes
	 * with the platform default charset, so non-ASCII content depends on the JVM settings.
	 */
	public String getMetadataString(String fileLocation, Configuration config)
			throws MetadataException {
		//
		// Get the metadata byte array stream.
		//
		ByteArrayOutputStream hdmdBytesStream = getMetadataByteStream(
				fileLocation, config);
		//
		// Convert the metadata bytes to a String.
		//
		String metadataString = hdmdBytesStream.toString();
		//
		// Close the byte array stream.
		//
		try {
			// Closing a ByteArrayOutputStream has no effect on its buffer. A failure here is only
			// logged, so the string already built is still returned.
			hdmdBytesStream.close();
		} catch (Exception e) {
			logger.error(MessageFormat.format(MapperUtil.getResourceBundle(
					config).getString("client.io.close.error.fmt.txt"),
					"InputStream"));
		}
		return metadataString;
	}

	/**
	 * Does the same read as getMetadataString but returns a copy of the raw bytes.
	 * getMetadata(FileInfo, Configuration) passes these to the parser with no charset conversion.
	 */
	public byte[] getMetadataBytes(String fileLocation, Configuration config)
			throws MetadataException {
		//
		// Get the metadata byte array stream.
		//
		ByteArrayOutputStream hdmdBytesStream = getMetadataByteStream(
				fileLocation, config);
		byte[] metadataBytes = hdmdBytesStream.toByteArray();
		//
		// Close the byte array stream.
		//
		try {
			hdmdBytesStream.close();
		} catch (Exception e) {
			logger.error(MessageFormat.format(MapperUtil.getResourceBundle(
					config).getString("client.io.close.error.fmt.txt"),
					"InputStream"));
		}
		return metadataBytes;
	}

	/**
	 * Reads the metadata file named by the FileInfo and parses it as input metadata, so its
	 * settings are also written into config. The returned object is the shared _METADATA_INFO.
	 */
	public MetadataInfo getMetadata(FileInfo fileInfo, Configuration config)
			throws MetadataException {
		String fileLocation = fileInfo.getFileLocation();
		// A null configuration is rejected before any file system access, because the file system
		// for the path is resolved from it.
		if (config == null) {
			throw new MetadataException(MapperUtil.getResourceBundle(config)
					.getString("metadata.missing.config.txt"));
		}
		byte[] hdmdBytes = getMetadataBytes(fileLocation, config);
		// Passing false marks this as input metadata, which is what triggers
		// addMetadataToConfiguration.
		getMetadata(hdmdBytes, config, false);
		return _METADATA_INFO;
	}

	/**
	 * Parses metadata held in memory. With isOutputMetadata false the bytes are treated as input
	 * metadata and also copied into config; with true they are only parsed.
	 */
	public MetadataInfo getMetadata(byte[] bytes, Configuration config,
			boolean isOutputMetadata) throws MetadataException {
		try {
			// Empty or missing output metadata is accepted only in grid input mode, where a fresh
			// empty MetadataInfo is returned instead of the shared field. Otherwise the
			// MetadataException thrown here is caught by the handler below and rewrapped with the
			// generic parse message as its cause.
			if (isOutputMetadata && (bytes == null || bytes.length == 0)) {
				if (MapperUtil.isGridInputMode(config)) {
					logger
							.debug("HPA mode is input. No out metadata expected. Returning...");
					return new MetadataInfo();
				} else {
					String msgDetail = MapperUtil.getResourceBundle(config)
							.getString("metadata.nothing.parse.txt");
					throw new MetadataException(msgDetail);
				}
			}
			//
			// Instantiate parse on metadata.
			//
			instantiateParser(bytes);
			//
			// Add metadata to configuration
			//
			if (!isOutputMetadata) { // Input meta data will be added
				// Runs only after the whole document has been parsed, so the values it reads are
				// the final state of _METADATA_INFO. Any exception it throws is wrapped by the
				// handler below like a parse error.
				addMetadataToConfiguration(config, _METADATA_INFO);
			}
		} catch (Exception e) {
			// Any failure in parsing or copying to config is reported with the same parse message,
			// with the original exception kept as the cause. This includes NumberFormatException
			// from numeric elements and NullPointerException when input bytes are null, which the
			// ByteArrayInputStream constructor throws.
			throw new MetadataException(MapperUtil.getResourceBundle(config)
					.getString("metadata.parser.cannot.parse.input.txt"), e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getMetadata(byte[]) ended.");
		}
		return _METADATA_INFO;
	}

	/**
	 * Parse-only variant with no configuration. Nothing is copied into a Configuration, and every
	 * failure is rethrown as an IOException that carries the original message and cause.
	 */
	public MetadataInfo getMetadata(byte[] bytes) throws IOException {
		try {
			//
			// Instantiate parse on metadata.
			//
			instantiateParser(bytes);
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		return _METADATA_INFO;
	}

	/**
	 * Stores the raw bytes on _METADATA_INFO before parsing, so they are kept even if parsing
	 * fails part way. It then runs a SAX parse whose handler writes directly into _METADATA_INFO.
	 * A new MetadataParser per call restarts the column list and the ordinal counter.
	 */
	private void instantiateParser(byte[] bytes) throws SAXException,
			IOException, ParserConfigurationException {
		InputStream inHDMD = null;
		try {
			_METADATA_INFO.setHdmdBytes(bytes);
			inHDMD = new ByteArrayInputStream(bytes);

			// The three features stop the parser from fetching external general entities, external
			// parameter entities and external DTDs. If the factory's parser does not recognise one
			// of these feature names, setFeature throws and the call fails before any parsing.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			//
			// Do not resolve external entities or DTDs.
			//
			spf.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			spf.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			spf.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			SAXParser xmlParser = spf.newSAXParser();
			MetadataParser parser = new MetadataParser();
			// The whole document is parsed within this call, with elements reported in document
			// order through startElement, characters and endElement.
			xmlParser.parse(inHDMD, parser);
		} finally {
			if (inHDMD != null) {
				// The input stream is closed even when parsing throws; the exception still
				// propagates to the caller.
				inHDMD.close();
			}
		}
	}

	/**
	 * Copies the whole metadata file into a new in-memory buffer. A null or empty location, a path
	 * that does not exist, or an IOException while opening or reading raises MetadataException. On
	 * success the returned stream is never null.
	 */
	private ByteArrayOutputStream getMetadataByteStream(String fileLocation,
			Configuration config) throws MetadataException {
		InputStream inputHDMDStream = null;
		ByteArrayOutputStream hdmdBytesStream = null;

		if (fileLocation == null || fileLocation.length() == 0) {
			throw new MetadataException(MapperUtil.getResourceBundle(config)
					.getString("metadata.missing.file.location.txt"));
		} else {
			//
			// Remove if trailing null exist
			//
			fileLocation = MapperUtil.removeTrailingNull(fileLocation);
			// The cleaned location is used both for the Path and in the error messages below.
			Path filePath = new Path(fileLocation);

			try {
				//
				// Open the HDMD file stream.
				//
				FileSystem fs = filePath.getFileSystem(config);
				if (!fs.exists(filePath)) {
					throw new MetadataException(MessageFormat.format(
							MapperUtil.getResourceBundle(config).getString(
									"metadata.parser.cannot.find.file.fmt.txt"),
							fileLocation));
				}
				inputHDMDStream = fs.open(filePath);
				//
				// Open the bytes stream for storing metadata for future
				// reference.
				//
				hdmdBytesStream = new ByteArrayOutputStream();

				// Copies one byte at a time until read returns -1 at end of stream. An empty file
				// yields an empty buffer rather than an error here.
				int inputByte = inputHDMDStream.read();
				while (inputByte != -1) {
					hdmdBytesStream.write(inputByte);
					inputByte = inputHDMDStream.read();
				}
			} catch (IOException e) {
				throw new MetadataException(MessageFormat.format(
						MapperUtil.getResourceBundle(config).getString(
								"metadata.parser.cannot.parse.file.fmt.txt"),
						fileLocation), e);
			} finally {
				//
				// Do final closure.
				//
				try {
					// A failure while closing is only logged, so the bytes already read are still
					// returned.
					if (inputHDMDStream != null) {
						inputHDMDStream.close();
					}
				} catch (Exception e) {
					String msgDetail = MessageFormat.format(MapperUtil
							.getResourceBundle(config).getString(
									"client.io.close.error.fmt.txt"),
							"InputStream");
					logger.error(msgDetail);
				}
			}
		}
		return hdmdBytesStream;
	}

	/**
	 * Copies input settings into config under the names given by MetadataConfigParms. Record
	 * length, header lines, encoding and file type are always written. Each other value is written
	 * only when non-null, so a key already in config keeps its earlier value when the metadata
	 * omits it.
	 */
	private void addMetadataToConfiguration(Configuration config,
			MetadataInfo metadataInfo) {
		config.setInt(INPUT_META_RECLEN.getConfigParm(),
				metadataInfo.getRecordLength());
		config.setInt(INPUT_META_HEADERLINES.getConfigParm(),
				metadataInfo.getHeaderLines());
		// The encoding key gets the numeric cei value taken from the encoding element's attribute,
		// not the element's text, written as a decimal string.
		int encoding = metadataInfo.getCEI();
		config.set(INPUT_META_ENCODING.getConfigParm(),
				Integer.toString(encoding));
		//
		// Characters up to TOP_CONTROL_CHARACTER are stored as their code
		// point.
		//
		String fieldSeparator = metadataInfo.getFieldSeperator();
		if (fieldSeparator != null) {
			// Only the first code point is tested. An empty separator, which occurs when the
			// element holds only whitespace, makes codePointAt throw
			// StringIndexOutOfBoundsException, and getMetadata reports that as a parse failure.
			int codePoint = fieldSeparator.codePointAt(0);
			if (codePoint <= TOP_CONTROL_CHARACTER) {
				// A tab separator is stored as "9" and a double quote (34) as "34". Readers of
				// this key must accept either a character or a decimal code point.
				fieldSeparator = "" + codePoint;
			}
			config.set(INPUT_META_FIELDSEP.getConfigParm(), fieldSeparator);
		}
		String textQualifier = metadataInfo.getTextQualifier();
		if (textQualifier != null) {
			int codePoint = textQualifier.codePointAt(0);
			if (codePoint <= TOP_CONTROL_CHARACTER) {
				textQualifier = "" + codePoint;
			}
			config.set(INPUT_META_TEXTQUAL.getConfigParm(), textQualifier);
		}
		String recFormat = metadataInfo.getRecordFormat();
		if (recFormat != null) {
			config.set(INPUT_META_RECFM.getConfigParm(), recFormat);
		}
		String userInputFormat = metadataInfo.getUserInputFormat();
		if (userInputFormat != null) {
			config.set(INPUT_META_USERINPUTFORMAT.getConfigParm(),
					userInputFormat);
		}
		String userOutputFormat = metadataInfo.getUserOutputFormat();
		if (userOutputFormat != null) {
			config.set(INPUT_META_USEROUTPUTFORMAT.getConfigParm(),
					userOutputFormat);
		}
		String recordTag = metadataInfo.getRecordTag();
		if (recordTag != null) {
			config.set(INPUT_META_RECORDTAG.getConfigParm(), recordTag);
		}
		String eol = metadataInfo.getEndOfLineControl();
		if (eol != null) {
			config.set(INPUT_META_EOL.getConfigParm(), eol);
		}
		//
		// Default file type is delimited.
		//
		String fileType = metadataInfo.getFileType();
		// A missing file type defaults to DELIMITED. The default is also written back to
		// metadataInfo, so later readers of the object see the same value as config.
		if (fileType == null) {
			fileType = "DELIMITED";
			metadataInfo.setFileType(fileType);
		}
		config.set(INPUT_META_FILETYPE.getConfigParm(), fileType);
		String tableName = metadataInfo.getTableName();
		if (tableName != null) {
			config.set(INPUT_META_TABLE_NAME.getConfigParm(), tableName);
		}
		String databaseName = metadataInfo.getDatabaseName();
		if (databaseName != null) {
			config.set(INPUT_META_DATABASE_NAME.getConfigParm(), databaseName);
		}
		String schemaName = metadataInfo.getSchemaName();
		if (schemaName != null) {
			config.set(INPUT_META_SCHEMA_NAME.getConfigParm(), schemaName);
		}
	}

	/**
	 * SAX handler that turns metadata elements into setter calls on _METADATA_INFO, and on one
	 * ColumnMetadataInfo per column element. Each recognised element sets a flag on start so that
	 * characters collects its text. The matching end tag stores the trimmed text and clears the
	 * flag.
	 */
	private class MetadataParser extends DefaultHandler {

		/**
		 * Holds columns in the order their end tags are seen. They are copied into _METADATA_INFO
		 * only when the root element closes.
		 */
		private List<ColumnMetadataInfo> _columnInfos = new ArrayList<ColumnMetadataInfo>();
		/**
		 * The column being filled. It stays null until the first column element starts, so a
		 * column child element before any column fails at its end tag.
		 */
		private ColumnMetadataInfo _columnInfo = null;
		/**
		 * The last ordinal assigned; the first column gets 1.
		 */
		private int ordinal;
		/**
		 * Replaced at every start tag, so it only holds text seen since the most recently opened
		 * element.
		 */
		private StringBuffer valueBuffer;

		private boolean isBigendian;
		private boolean isInputDir;
		private boolean isOutputDir;
		private boolean isOutputMetaDir;
		private boolean isReturnCode;
		private boolean isMrTempDir;
		private boolean isNumTasks;
		private boolean isManagedData;
		private boolean isKeysep;
		private boolean isKeylen;

		private boolean isRecordFormat = false;
		private boolean isFieldSeperator = false;
		private boolean isTextQualifier = false;
		private boolean isEncoding = false;
		private boolean isUserInputFormat = false;
		private boolean isEPInputFormat = false;
		private boolean isEPOutputFormat = false;
		private boolean isRecordTag = false;
		private boolean isEndOfLineControl = false;
		private boolean isFileType = false;
		private boolean isRecordLen = false;
		private boolean isHeaderLines = false;

		/**
		 * These six flags are not cleared by initAllToFalse; only their own end tags reset them.
		 */
		private boolean isWhereExpression;
		private boolean isTableName;
		private boolean isSchemaName;
		private boolean isDatabaseName;
		private boolean isExpectFile;
		private boolean isDataHost;

		private boolean isColName = false;
		private boolean isColType = false;
		private boolean isColCType = false;
		private boolean isColOffset = false;
		private boolean isColIndOffset = false;
		private boolean isColIndLength = false;
		private boolean isColByteLength = false;
		private boolean isColCharLength = false;
		private boolean isColEncoding = false;
		private boolean isColEndian = false;
		private boolean isScale = false;
		private boolean isFormat = false;
		private boolean isInFormat = false;
		private boolean isColTag = false;
		private boolean isDroppedTag = false;
		private boolean isSelectTag = false;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			// Starting a fresh buffer at every element keeps text from a previous element out of
			// this one's value.
			valueBuffer = new StringBuffer();

			// The root element clears the flags that initAllToFalse covers, and so does any
			// unrecognised element in the final else. This stops collection for those flags until
			// another known element starts.
			if (qName.equals(HDMD_TAG.getXmlTag()))
				initAllToFalse();
			else if (qName.equals(INPUT_META_WHERE_EXPRESSION.getXmlTag()))
				isWhereExpression = true;
			else if (qName.equals(INPUT_META_EXPECT_FILE.getXmlTag()))
				isExpectFile = true;
			else if (qName.equals(INPUT_META_TABLE_NAME.getXmlTag()))
				isTableName = true;
			else if (qName.equals(INPUT_META_SCHEMA_NAME.getXmlTag()))
				isSchemaName = true;
			else if (qName.equals(INPUT_META_DATABASE_NAME.getXmlTag()))
				isDatabaseName = true;
			else if (qName.equals(INPUT_META_DATA_HOST.getXmlTag()))
				isDataHost = true;
			else if (qName.equals(INPUT_META_BIGENDIAN.getXmlTag()))
				isBigendian = true;
			else if (qName.equals(INPUT_META_INPUTDIR.getXmlTag()))
				isInputDir = true;
			else if (qName.equals(INPUT_META_OUTPUTDIR.getXmlTag()))
				isOutputDir = true;
			else if (qName.equals(INPUT_META_OUTPUTMETADIR.getXmlTag()))
				isOutputMetaDir = true;
			else if (qName.equals(INPUT_META_RETURNCODE.getXmlTag()))
				isReturnCode = true;
			else if (qName.equals(INPUT_META_MRTEMPDIR.getXmlTag()))
				isMrTempDir = true;
			else if (qName.equals(INPUT_META_NUMTASKS.getXmlTag()))
				isNumTasks = true;
			else if (qName.equals(INPUT_META_MANAGEDDATA.getXmlTag()))
				isManagedData = true;
			else if (qName.equals(INPUT_META_KEYSEP.getXmlTag()))
				isKeysep = true;
			else if (qName.equals(INPUT_META_KEYLEN.getXmlTag()))
				isKeylen = true;
			else if (qName.equals(INPUT_META_RECFM.getXmlTag()))
				isRecordFormat = true;
			else if (qName.equals(INPUT_META_FIELDSEP.getXmlTag())) {
				// Any attribute at all selects the attribute form. The ctrl attribute is stored
				// (getValue returns null if it is absent) and the element text is ignored, because
				// the end tag sets the separator only when isFieldSeperator is true.
				if (attributes.getLength() > 0) {
					_METADATA_INFO.setFieldSeperatorControlAttr(attributes
							.getValue("ctrl"));
					isFieldSeperator = false;
				} else {
					isFieldSeperator = true;
				}
			} else if (qName.equals(INPUT_META_TEXTQUAL.getXmlTag())) {
				// Follows the same rule as the field separator. With attributes only ctrl is kept;
				// without them the element text becomes the qualifier.
				if (attributes.getLength() > 0) {
					_METADATA_INFO.setTextQualifierControlAttr(attributes
							.getValue("ctrl"));
					isTextQualifier = false;
				} else {
					isTextQualifier = true;
				}
			} else if (qName.equals(INPUT_META_ENCODING.getXmlTag())) {
				// The cei attribute is parsed as an int. A missing or non-numeric value throws
				// NumberFormatException, which is logged, and setCEI is not called. The element
				// text is collected in either case.
				if (attributes.getLength() > 0) {
					try {
						_METADATA_INFO.setCEI(Integer.parseInt(attributes
								.getValue("cei")));
					} catch (NumberFormatException nfe) {
						logger.error("Invalid Encoding attribute number.", nfe);
					}
				}
				isEncoding = true;
			} else if (qName.equals(INPUT_META_USERINPUTFORMAT.getXmlTag()))
				isUserInputFormat = true;
			else if (qName.equals(INPUT_META_EPINPUTFORMAT.getXmlTag()))
				isEPInputFormat = true;
			else if (qName.equals(INPUT_META_EPOUTPUTFORMAT.getXmlTag()))
				isEPOutputFormat = true;
			else if (qName.equals(INPUT_META_RECORDTAG.getXmlTag()))
				isRecordTag = true;
			else if (qName.equals(INPUT_META_EOL.getXmlTag()))
				isEndOfLineControl = true;
			else if (qName.equals(INPUT_META_FILETYPE.getXmlTag()))
				isFileType = true;
			else if (qName.equals(INPUT_META_RECLEN.getXmlTag()))
				isRecordLen = true;
			else if (qName.equals(INPUT_META_HEADERLINES.getXmlTag()))
				isHeaderLines = true;
			else if (qName.equals(COLUMN.getXmlTag())) {
				// Each column element starts a new ColumnMetadataInfo and clears the column flags.
				// The column is added to the list only when its end tag arrives.
				_columnInfo = new ColumnMetadataInfo();
				initColsToFalse();
			} else if (qName.equals(COLUMN_NAME.getXmlTag()))
				isColName = true;
			else if (qName.equals(COLUMN_TYPE.getXmlTag()))
				isColType = true;
			else if (qName.equals(COLUMN_CTYPE.getXmlTag()))
				isColCType = true;
			else if (qName.equals(COLUMN_OFFSET.getXmlTag()))
				isColOffset = true;
			else if (qName.equals(COLUMN_INDOFFSET.getXmlTag()))
				isColIndOffset = true;
			else if (qName.equals(COLUMN_INDLENGTH.getXmlTag()))
				isColIndLength = true;
			else if (qName.equals(COLUMN_BYTELENGTH.getXmlTag()))
				isColByteLength = true;
			else if (qName.equals(COLUMN_CHARLENGTH.getXmlTag()))
				isColCharLength = true;
			else if (qName.equals(COLUMN_COLENDIAN.getXmlTag()))
				isColEndian = true;
			else if (qName.equals(COLUMN_SCALE.getXmlTag()))
				isScale = true;
			else if (qName.equals(COLUMN_ENCODING.getXmlTag())) {
				// Applies the encoding attribute rule above to the current column.
				if (attributes.getLength() > 0) {
					try {
						_columnInfo.setCEI(Integer.parseInt(attributes
								.getValue("cei")));
					} catch (NumberFormatException nfe) {
						logger.error("Invalid Encoding attribute number.", nfe);
					}
				}
				isColEncoding = true;
			} else if (qName.equals(COLUMN_FORMAT.getXmlTag()))
				isFormat = true;
			else if (qName.equals(COLUMN_INFORMAT.getXmlTag()))
				isInFormat = true;
			else if (qName.equals(COLUMN_TAG.getXmlTag()))
				isColTag = true;
			else if (qName.equals(COLUMN_DROPPED.getXmlTag()))
				isDroppedTag = true;
			else if (qName.equals(COLUMN_SELECT.getXmlTag()))
				isSelectTag = true;
			else
				initAllToFalse();

		}

		/**
		 * SAX may deliver one element's text in several calls, so the chunks are appended to
		 * valueBuffer. Text is kept only while some value flag is set, which keeps out whitespace
		 * between elements that carry no value.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (isRecordFormat || isFieldSeperator || isTextQualifier
					|| isEncoding || isUserInputFormat || isRecordTag
					|| isEndOfLineControl || isFileType || isRecordLen
					|| isHeaderLines || isColName || isColType || isColCType
					|| isColOffset || isColIndOffset || isColIndLength
					|| isColByteLength || isColCharLength || isColEncoding
					|| isFormat || isInFormat || isColTag || isColEndian
					|| isScale || isDroppedTag || isSelectTag
					|| isEPInputFormat || isEPOutputFormat || isBigendian
					|| isInputDir || isOutputDir || isOutputMetaDir
					|| isReturnCode || isMrTempDir || isNumTasks
					|| isManagedData || isKeysep || isKeylen
					|| isWhereExpression || isTableName || isSchemaName
					|| isDatabaseName || isExpectFile || isDataHost) {
				valueBuffer.append(ch, start, length);
			}

		}

		/**
		 * Dispatches on the tag name to store the collected text. Apart from the separator and
		 * qualifier, branches do not check their flag, so a recognised end tag always overwrites
		 * its field, with an empty string when no text was collected.
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			String value = "";
			// Values are trimmed, so surrounding whitespace and newlines never reach the setters.
			// A separator written as a literal space or tab becomes an empty string here.
			if (valueBuffer.length() > 0)
				value = valueBuffer.toString().trim();

			// Closing the root element publishes the collected columns as an array; a document
			// with no column elements gives an empty array.
			if (qName.equals(HDMD_TAG.getXmlTag())) {
				ColumnMetadataInfo[] columnInfos = _columnInfos
						.toArray(new ColumnMetadataInfo[_columnInfos.size()]);
				_METADATA_INFO.setColumns(columnInfos);
			} else if (qName.equals(INPUT_META_BIGENDIAN.getXmlTag())) {
				_METADATA_INFO.setBigendian(value);
				isBigendian = false;
			} else if (qName.equals(INPUT_META_INPUTDIR.getXmlTag())) {
				_METADATA_INFO.setInputDir(value);
				isInputDir = false;
			} else if (qName.equals(INPUT_META_OUTPUTDIR.getXmlTag())) {
				_METADATA_INFO.setOutputDir(value);
				isOutputDir = false;
			} else if (qName.equals(INPUT_META_OUTPUTMETADIR.getXmlTag())) {
				_METADATA_INFO.setOutputMetaDir(value);
				isOutputMetaDir = false;
			} else if (qName.equals(INPUT_META_RETURNCODE.getXmlTag())) {
				_METADATA_INFO.setReturnCode(value);
				isReturnCode = false;
			} else if (qName.equals(INPUT_META_MRTEMPDIR.getXmlTag())) {
				_METADATA_INFO.setMrTempDir(value);
				isMrTempDir = false;
			} else if (qName.equals(INPUT_META_NUMTASKS.getXmlTag())) {
				_METADATA_INFO.setNumTasks(value);
				isNumTasks = false;
			} else if (qName.equals(INPUT_META_MANAGEDDATA.getXmlTag())) {
				_METADATA_INFO.setManagedData(value);
				isManagedData = false;
			} else if (qName.equals(INPUT_META_KEYSEP.getXmlTag())) {
				_METADATA_INFO.setKeysep(value);
				isKeysep = false;
			} else if (qName.equals(INPUT_META_KEYLEN.getXmlTag())) {
				_METADATA_INFO.setKeylen(value);
				isKeylen = false;
			} else if (qName.equals(INPUT_META_RECFM.getXmlTag())) {
				_METADATA_INFO.setRecordFormat(value);
				isRecordFormat = false;
			} else if (qName.equals(INPUT_META_FIELDSEP.getXmlTag())
					&& isFieldSeperator) {
				_METADATA_INFO.setFieldSeperator(value);
				isFieldSeperator = false;
			} else if (qName.equals(INPUT_META_TEXTQUAL.getXmlTag())
					&& isTextQualifier) {
				_METADATA_INFO.setTextQualifier(value);
				isTextQualifier = false;
			} else if (qName.equals(INPUT_META_ENCODING.getXmlTag())) {
				_METADATA_INFO.setEncoding(value);
				isEncoding = false;
			} else if (qName.equals(INPUT_META_USERINPUTFORMAT.getXmlTag())) {
				_METADATA_INFO.setUserInputFormat(value);
				isUserInputFormat = false;
			} else if (qName.equals(INPUT_META_EPINPUTFORMAT.getXmlTag())) {
				_METADATA_INFO.setEpInputFormat(value);
				isUserInputFormat = false;
			} else if (qName.equals(INPUT_META_EPOUTPUTFORMAT.getXmlTag())) {
				_METADATA_INFO.setEpOutputFormat(value);
				isUserInputFormat = false;
			} else if (qName.equals(INPUT_META_RECORDTAG.getXmlTag())) {
				_METADATA_INFO.setRecordTag(value);
				isRecordTag = false;
			} else if (qName.equals(INPUT_META_EOL.getXmlTag())) {
				_METADATA_INFO.setEndOfLineControl(value);
				isEndOfLineControl = false;
			} else if (qName.equals(INPUT_META_FILETYPE.getXmlTag())) {
				_METADATA_INFO.setFileType(value);
				isFileType = false;
			} else if (qName.equals(INPUT_META_RECLEN.getXmlTag())) {
				// Integer.parseInt throws NumberFormatException on empty or non-numeric text. That
				// exception is not a SAXException, so it leaves the parse unchanged and is wrapped
				// by the getMetadata caller.
				_METADATA_INFO.setRecordLength(Integer.parseInt(value));
				isRecordLen = false;
			} else if (qName.equals(INPUT_META_WHERE_EXPRESSION.getXmlTag())) {
				_METADATA_INFO.setWhereExpression(value);
				isWhereExpression = false;
			} else if (qName.equals(INPUT_META_EXPECT_FILE.getXmlTag())) {
				_METADATA_INFO.setExpectFile(value);
				isExpectFile = false;
			} else if (qName.equals(INPUT_META_TABLE_NAME.getXmlTag())) {
				_METADATA_INFO.setTableName(value);
				isTableName = false;
			} else if (qName.equals(INPUT_META_SCHEMA_NAME.getXmlTag())) {
				_METADATA_INFO.setSchemaName(value);
				isSchemaName = false;
			} else if (qName.equals(INPUT_META_DATABASE_NAME.getXmlTag())) {
				_METADATA_INFO.setDatabaseName(value);
				isDatabaseName = false;
			} else if (qName.equals(INPUT_META_DATA_HOST.getXmlTag())) {
				_METADATA_INFO.setDataHost(value);
				isDataHost = false;
			} else if (qName.equals(INPUT_META_HEADERLINES.getXmlTag())) {
				_METADATA_INFO.setHeaderLines(Integer.parseInt(value));
				isHeaderLines = false;
			} else if (qName.equals(COLUMN.getXmlTag())) {
				// The column is added and numbered on its end tag, so ordinals follow document
				// order starting at 1; the third column element gets 3.
				_columnInfos.add(_columnInfo);
				_columnInfo.setOrdinal(++ordinal);
				initColsToFalse();
			} else if (qName.equals(COLUMN_NAME.getXmlTag())) {
				_columnInfo.setName(value);
				isColName = false;
			} else if (qName.equals(COLUMN_TYPE.getXmlTag())) {
				_columnInfo.setType(DataTypesUtil.getHdmdDataType(value));
				isColType = false;
			} else if (qName.equals(COLUMN_CTYPE.getXmlTag())) {
				_columnInfo.setCtype(value);
				isColCType = false;
			} else if (qName.equals(COLUMN_COLENDIAN.getXmlTag())) {
				_columnInfo.setColendian(value);
				isColEndian = false;
			} else if (qName.equals(COLUMN_SCALE.getXmlTag())) {
				_columnInfo.setScale(value);
				isScale = false;
			} else if (qName.equals(COLUMN_OFFSET.getXmlTag())) {
				_columnInfo.setOffset(value);
				isColOffset = false;
			} else if (qName.equals(COLUMN_INDOFFSET.getXmlTag())) {
				_columnInfo.setIndOffset(value);
				isColIndOffset = false;
			} else if (qName.equals(COLUMN_INDLENGTH.getXmlTag())) {
				_columnInfo.setIndLength(value);
				isColIndLength = false;
			} else if (qName.equals(COLUMN_BYTELENGTH.getXmlTag())) {
				// Byte and character lengths must parse as integers, while other numeric-looking
				// column values such as offset and scale are passed on as strings.
				_columnInfo.setByteLength(Integer.parseInt(value));
				isColByteLength = false;
			} else if (qName.equals(COLUMN_CHARLENGTH.getXmlTag())) {
				_columnInfo.setCharLength(Integer.parseInt(value));
				isColCharLength = false;
			} else if (qName.equals(COLUMN_ENCODING.getXmlTag())) {
				_columnInfo.setEncoding(value);
				isColEncoding = false;
			} else if (qName.equals(COLUMN_FORMAT.getXmlTag())) {
				_columnInfo.setFormat(value);
				isFormat = false;
			} else if (qName.equals(COLUMN_INFORMAT.getXmlTag())) {
				_columnInfo.setInFormat(value);
				isInFormat = false;
			} else if (qName.equals(COLUMN_TAG.getXmlTag())) {
				_columnInfo.setTag(value);
				isColTag = false;
			} else if (qName.equals(COLUMN_DROPPED.getXmlTag())) {
				// An empty dropped element means true. Otherwise Boolean parsing gives true only
				// for "true" in any letter case, so "yes" or "1" gives false.
				if (value.length() > 0) {
					_columnInfo.setDropped(new Boolean(value));
				} else {
					_columnInfo.setDropped(true);
				}
				isDroppedTag = false;
			} else if (qName.equals(COLUMN_SELECT.getXmlTag())) {
				// Uses the same empty-means-true rule as the dropped element.
				if (value.length() > 0) {
					_columnInfo.setSelect(new Boolean(value));
				} else {
					_columnInfo.setSelect(true);
				}
				isSelectTag = false;
			}

		}

		/**
		 * Clears every flag except the six for where expression, expect file, table, schema,
		 * database and data host.
		 */
		private void initAllToFalse() {
			isBigendian = false;
			isInputDir = false;
			isOutputDir = false;
			isOutputMetaDir = false;
			isReturnCode = false;
			isMrTempDir = false;
			isNumTasks = false;
			isManagedData = false;
			isKeysep = false;
			isKeylen = false;
			isRecordFormat = false;
			isFieldSeperator = false;
			isTextQualifier = false;
			isEncoding = false;
			isUserInputFormat = false;
			isEPInputFormat = false;
			isEPOutputFormat = false;
			isRecordTag = false;
			isEndOfLineControl = false;
			isFileType = false;
			isRecordLen = false;
			isHeaderLines = false;
			isColName = false;
			isColType = false;
			isColCType = false;
			isColOffset = false;
			isColIndOffset = false;
			isColIndLength = false;
			isColByteLength = false;
			isColCharLength = false;
			isColEncoding = false;
			isColEndian = false;
			isScale = false;
			isFormat = false;
			isInFormat = false;
			isColTag = false;
			isDroppedTag = false;
			isSelectTag = false;
		}

		/**
		 * Clears only the per-column flags. It runs when a column starts and ends, so flags from
		 * one column cannot carry over to the next.
		 */
		private void initColsToFalse() {
			isColName = false;
			isColType = false;
			isColCType = false;
			isColOffset = false;
			isColIndOffset = false;
			isColIndLength = false;
			isColByteLength = false;
			isColCharLength = false;
			isColEncoding = false;
			isColEndian = false;
			isScale = false;
			isFormat = false;
			isInFormat = false;
			isColTag = false;
			isDroppedTag = false;
			isSelectTag = false;
		}

	}

	/**
	 * Builds one multi-line text dump of the metadata and logs it at info level. Separator and
	 * qualifier use the same code-point rule as the configuration. The column count needs
	 * getColumns to return an array, which the parser sets when the root element closes.
	 */
	public static void printMetadata(MetadataInfo metadataInfo) {

		String fieldSeparator = metadataInfo.getFieldSeperator();
		String textQualifier = metadataInfo.getTextQualifier();
		StringBuffer sb = new StringBuffer();
		sb.append("\nMetadata");
		sb.append("\n********");
		sb.append("\nRecord Format : [" + metadataInfo.getRecordFormat() + "]");
		if (fieldSeparator != null) {
			int codePoint = fieldSeparator.codePointAt(0);
			if (codePoint <= TOP_CONTROL_CHARACTER) {
				sb.append("\nField Seperator codePoint [" + codePoint + "]");
			} else {
				sb.append("\nField Seperator [" + fieldSeparator + "]");
			}
		}
		if (textQualifier != null) {
			int codePoint = textQualifier.codePointAt(0);
			if (codePoint <= TOP_CONTROL_CHARACTER) {
				sb.append("\nText Qualifier codePoint  ["
						+ textQualifier.codePointAt(0) + "]");
			} else {
				sb.append("\nText Qualifier [" + textQualifier + "]");
			}
		}
		sb.append("\nEncoding : [" + metadataInfo.getCEI() + "]");
		sb.append("\nUser InputFormat [: " + metadataInfo.getUserInputFormat()
				+ "]");
		sb.append("\nRecord Tag [: " + metadataInfo.getRecordTag() + "]");
		sb.append("\nEOL : [" + metadataInfo.getEndOfLineControl() + "]");
		sb.append("\nFile Type : [" + metadataInfo.getFileType() + "]");
		sb.append("\nRecord Length [: " + metadataInfo.getRecordLength() + "]");
		sb.append("\nHeader Lines : [" + metadataInfo.getHeaderLines() + "]");
		ColumnMetadataInfo[] columns = metadataInfo.getColumns();
		sb.append("\nNo of Columns : " + columns.length);
		ColumnMetadataInfo col = null;
		for (int i = 0; i < columns.length; i++) {
			col = columns[i];
			sb.append("\n");
			sb.append("[Name=" + col.getName() + "] ");
			sb.append("[Type=" + col.getType() + "] ");
			sb.append("[C-Type=" + col.getCtype() + "] ");
			sb.append("[Offset=" + col.getOffset() + "] ");
			sb.append("[IndOffset=" + col.getIndOffset() + "] ");
			sb.append("[IndLength=" + col.getIndLength() + "] ");
			sb.append("[ByteLen=" + col.getByteLength() + "] ");
			sb.append("[CharLen=" + col.getCharLength() + "] ");
			sb.append("[Encoding=" + col.getEncoding() + "] ");
			sb.append("[CEI=" + col.getCEI() + "] ");
			sb.append("[Format=" + col.getFormat() + "] ");
			sb.append("Informat=" + col.getInFormat() + "] ");
			sb.append("[Tag=" + col.getTag() + "]");
			sb.append("[Dropped=" + col.isDropped() + "]");
			sb.append("[Select=" + col.isSelect() + "]");
		}
		sb.append("\n");
		logger.info(sb.toString());
	}

	/**
	 * Writes using a new default Hadoop Configuration, which loads its settings from the classpath
	 * resources.
	 */
	public static void writeMetadataToFile(byte metadataBuffer[],
			String fileName) throws IOException {
		writeMetadataToFile(new Configuration(), metadataBuffer, fileName);
	}

	/**
	 * Writes the bytes unchanged to fileName, or to outputmetadata.sashdmd inside it when fileName
	 * is an existing directory, replacing any earlier file.
	 */
	public static void writeMetadataToFile(Configuration hadoopConfig,
			byte metadataBuffer[], String fileName) throws IOException {
		FSDataOutputStream out = null;
		try {
			//
			// The metadata is written as-is. The file name can be either a
			// file name or a directory. If it is a directory, the default
			// metadata name, outputmetadata.sashdmd, is appended.
			//
			Path metadataNamePath = new Path(fileName);
			FileSystem fs = metadataNamePath.getFileSystem(hadoopConfig);
			// If the path does not exist, isDirectory is false and fileName itself is used as the
			// file name.
			if (fs.isDirectory(metadataNamePath)) {
				metadataNamePath = new Path(metadataNamePath
						+ "/outputmetadata.sashdmd");
			}
			try {
				// The old file is deleted non-recursively and then created with overwrite off. If
				// another writer creates the file between these two steps, create can throw
				// FileAlreadyExistsException, which is handled below.
				if (fs.exists(metadataNamePath)) {
					logger.info("Deleting exiting metadata file.");
					fs.delete(metadataNamePath, false);
				}

				logger.info("Writing output metadata file: "
						+ metadataNamePath);
				out = fs.create(metadataNamePath, false);
				if (out == null) {
					String msgDetail = MessageFormat
							.format(
									getResourceBundle(hadoopConfig)
											.getString(
													"communication.server.output.metadata.file.write.error.fmt.txt"),
									metadataNamePath);
					logger.error(msgDetail);
					throw new IOException(msgDetail);
				}
				out.write(metadataBuffer);
			} catch (FileAlreadyExistsException e) {
				String msgDetail = MessageFormat.format(getResourceBundle(
						hadoopConfig).getString(
						"metadata.file.already.exists.warning.txt"),
						metadataNamePath);
				logger.info(msgDetail);
			} catch (AlreadyBeingCreatedException e) {
				String msgDetail = MessageFormat
						.format(
								getResourceBundle(hadoopConfig)
										.getString(
												"metadata.file.is.already.being.created.warning.txt"),
								metadataNamePath);
				logger.info(msgDetail);
			}
		} finally {
			// Closing in finally releases the stream on every path; an IOException from write
			// still propagates after the close.
			if (out != null) {
				out.close();
			}
		}
	}

}

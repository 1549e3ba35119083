/*
 * Writes records into an ORC file whose struct schema is built from the job's column metadata. The
 * writer's constructor reads the columns, builds a Hive type string such as
 * struct<id:int,name:varchar(20)>, turns it into a settable struct inspector and opens the ORC
 * writer at the given path. Each write call either takes a NativeBufferSerDe holding a batch of
 * rows or a Text holding one delimited row. Both paths fill an OrcStruct field by field in column
 * order and add it as a row. close must be called to finish the file.
 */
package com.ralnoro.hadoop.ep.output;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.NativeBufferSerDe;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.apache.hadoop.hive.serde2.io.ByteWritable;
import org.apache.hadoop.hive.serde2.io.DateWritableV2;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.io.HiveCharWritable;
import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.io.HiveVarcharWritable;
import org.apache.hadoop.hive.serde2.io.ShortWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritableV2;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Progressable;

/**
 * Output format with an extra getRecordWriter overload that takes MetadataInfo, which carries the
 * column list, field separator and text qualifier the writer needs.
 */
public class ORCOutputFormat extends FileOutputFormat<Writable, Writable>
		implements PluggableOutputFormat<Writable, Writable> {

	/**
	 * Create a record writer for this non-standard output format.
	 */
	public RecordWriter<Writable, Writable> getRecordWriter(JobConf jobConf,
			String outputFileName, Progressable progress,
			MetadataInfo metadataInfo) throws IOException {

		// The ORC file is opened inside the constructor, so an unsupported column type or a path
		// problem surfaces here as an IOException before any row is written.
		return new ORCRecordWriter(jobConf, outputFileName, metadataInfo);
	}

	/**
	 * Not supported by this output format; always returns null.
	 */
	public RecordWriter<Writable, Writable> getRecordWriter(FileSystem ignored,
			JobConf job, String name, Progressable progress) throws IOException {

		// Without metadata no schema can be built, so callers must go through the MetadataInfo
		// overload to get a usable writer.
		return null;
	}

	/**
	 * Holds one open ORC writer for the file's lifetime; the key passed to write is ignored and
	 * only the value carries row data.
	 */
	protected static class ORCRecordWriter implements
			RecordWriter<Writable, Writable> {
		private SettableStructObjectInspector objInspector;
		private Writer orcWriter;
		/**
		 * Built from a type string assembled in column array order, so index i here is the field
		 * for columnMetadataInfo[i] in both write paths.
		 */
		private List<? extends StructField> fieldsList;
		private ColumnMetadataInfo[] columnMetadataInfo;
		/**
		 * Used only when splitting a delimited Text row; the native buffer path reads typed values
		 * and ignores it.
		 */
		private char fieldSeparator;
		private char textQualifier;

		public ORCRecordWriter(JobConf jobConf, String outputFileName,
				MetadataInfo hdmd) throws IOException {

			// Must run before createTypeInfoStringRepresentation, which reads this field to build
			// the schema.
			columnMetadataInfo = hdmd.getColumns();

			objInspector = createTypeInfoStringRepresentation();
			// The inspector given here fixes the file schema, so every row added later must use
			// structs created by the same inspector.
			orcWriter = OrcFile.createWriter(new Path(outputFileName),
					OrcFile.writerOptions(jobConf).inspector(objInspector));
			fieldsList = objInspector.getAllStructFieldRefs();
			fieldSeparator = hdmd.getFieldSeperatorChar();
			textQualifier = hdmd.getTextQualifierChar();
		}

		public void write(Writable key, Writable nativeRecords)
				throws IOException {

			// A NativeBufferSerDe may carry many rows and is drained from its current position,
			// while a Text is treated as exactly one row.
			if (nativeRecords instanceof NativeBufferSerDe) {
				writeFromNativeBuffer((NativeBufferSerDe) nativeRecords);
			} else if (nativeRecords instanceof Text) {
				// a single delimited record
				writeFromText((Text) nativeRecords);
			} else {
				// Any other Writable value type is rejected rather than converted.
				throw new IOException("Records in format "
						+ nativeRecords.getClass().getName()
						+ " is not supported.");
			}

		}

		public void close(Reporter reporter) throws IOException {

			// Closing the ORC writer writes the file footer; until then the rows added are not a
			// readable ORC file.
			if (orcWriter != null) {
				orcWriter.close();
			}
		}

		/**
		 * Maps each metadata type, matched case-insensitively, to a Hive type name and joins them
		 * into one struct type string. REAL maps to float and TIME to timestamp. For columns id
		 * INT and name VARCHAR with char length 10 and byte length 20, the result is
		 * struct<id:int,name:varchar(20)>.
		 */
		private SettableStructObjectInspector createTypeInfoStringRepresentation()
				throws IOException {

			StringBuffer typeInfoString = new StringBuffer();
			typeInfoString.append("struct<");
			for (int i = 0; i < columnMetadataInfo.length; i++) {
				ColumnMetadataInfo column = columnMetadataInfo[i];
				String colType = column.getType();
				typeInfoString.append(column.getName() + ":");

				int charLen = column.getCharLength();
				int byteLen = column.getByteLength();

				if (colType.equalsIgnoreCase("TINYINT")) {
					typeInfoString.append("tinyint");
				} else if (colType.equalsIgnoreCase("SMALLINT")) {
					typeInfoString.append("smallint");
				} else if (colType.equalsIgnoreCase("INT")) {
					typeInfoString.append("int");
				} else if (colType.equalsIgnoreCase("BIGINT")) {
					typeInfoString.append("bigint");
				} else if (colType.equalsIgnoreCase("CHAR")) {
					typeInfoString.append("char");
					typeInfoString.append("(");
					// The declared width is the larger of the two lengths; for char length 5 and
					// byte length 15 the type becomes char(15).
					typeInfoString.append(Math.max(charLen, byteLen));
					typeInfoString.append(")");
				} else if (colType.equalsIgnoreCase("VARCHAR")) {
					typeInfoString.append("varchar");
					typeInfoString.append("(");
					typeInfoString.append(Math.max(byteLen, charLen));
					typeInfoString.append(")");
				} else if (colType.equalsIgnoreCase("FLOAT")
						|| colType.equalsIgnoreCase("REAL")) {
					typeInfoString.append("float");
				} else if (colType.equalsIgnoreCase("DOUBLE")) {
					typeInfoString.append("double");
				} else if (colType.equalsIgnoreCase("TIMESTAMP")
						|| colType.equalsIgnoreCase("TIME")) {
					typeInfoString.append("timestamp");
				} else if (colType.equalsIgnoreCase("DATE")) {
					typeInfoString.append("date");
				} else {
					// Any type not listed above fails the whole writer, since the schema cannot be
					// created with a gap.
					throw new IOException(
							"Unable to translate HDMD data type " + colType
									+ " into ORC data type.");
				}

				// Adds a comma after every field but the last; with three columns it is appended
				// for i = 0 and 1 only.
				if (columnMetadataInfo.length != i + 1)
					typeInfoString.append(",");
			}
			typeInfoString.append(">");

			// Parses the finished type string into a TypeInfo and builds an ORC struct inspector
			// whose fields follow the same order.
			TypeInfo typeInfo = TypeInfoUtils
					.getTypeInfoFromTypeString(typeInfoString.toString());
			return (SettableStructObjectInspector) OrcStruct
					.createObjectInspector(typeInfo);
		}

		/**
		 * Splits one delimited line into fields and converts each string by the column's type
		 * before adding it as a single row.
		 */
		private void writeFromText(Text epRecordText) throws IOException {

			String delimitedRecord = epRecordText.toString();
			// The column count is passed along with the separator and qualifier, and the loop
			// below reads exactly that many entries from the result.
			String[] epRecord = CodeAcceleratorHelper.splitString(
					delimitedRecord, fieldSeparator, textQualifier,
					columnMetadataInfo.length);

			// A fresh struct is created for each text row, sized to the schema's field count.
			OrcStruct orcStruct = (OrcStruct) objInspector.create();
			orcStruct.setNumFields(fieldsList.size());

			for (int ordinal = 0; ordinal < columnMetadataInfo.length; ordinal++) {
				ColumnMetadataInfo column = columnMetadataInfo[ordinal];
				String colType = column.getType();
				StructField fieldStruct = fieldsList.get(ordinal);
				// An empty field becomes a null column, so an empty VARCHAR value is stored as
				// null rather than as an empty string.
				if (epRecord[ordinal] == null
						|| epRecord[ordinal].length() == 0) {
					objInspector.setStructFieldData(orcStruct, fieldStruct,
							null);
				} else {
					// Numeric parsing throws an unchecked NumberFormatException on bad text, for
					// example "300" in a TINYINT column, and the row is not added.
					if (colType.equalsIgnoreCase("TINYINT")) {
						objInspector
								.setStructFieldData(orcStruct, fieldStruct,
										new ByteWritable(Byte
												.valueOf(epRecord[ordinal])));
					} else if (colType.equalsIgnoreCase("SMALLINT")) {
						objInspector.setStructFieldData(orcStruct, fieldStruct,
								new ShortWritable(Short
										.valueOf(epRecord[ordinal])));
					} else if (colType.equalsIgnoreCase("INT")) {
						objInspector.setStructFieldData(orcStruct, fieldStruct,
								new IntWritable(Integer
										.valueOf(epRecord[ordinal])));
					} else if (colType.equalsIgnoreCase("BIGINT")) {
						objInspector.setStructFieldData(orcStruct, fieldStruct,
								new LongWritable(Long
										.valueOf(epRecord[ordinal])));
					} else if (colType.equalsIgnoreCase("VARCHAR")) {
						// The maximum length is set to the value's own length, so the string is
						// passed to HiveVarchar at full length.
						HiveVarchar hvChar = new HiveVarchar(epRecord[ordinal],
								epRecord[ordinal].length());
						objInspector.setStructFieldData(orcStruct, fieldStruct,
								new HiveVarcharWritable(hvChar));
					} else if (colType.equalsIgnoreCase("CHAR")) {
						HiveChar hChar = new HiveChar(epRecord[ordinal],
								epRecord[ordinal].length());
						objInspector.setStructFieldData(orcStruct, fieldStruct,
								new HiveCharWritable(hChar));
					} else if (colType.equalsIgnoreCase("FLOAT")
							|| colType.equalsIgnoreCase("REAL")) {
						objInspector.setStructFieldData(orcStruct, fieldStruct,
								new FloatWritable(Float
										.valueOf(epRecord[ordinal])));
					} else if (colType.equalsIgnoreCase("DOUBLE")) {
						objInspector
								.setStructFieldData(orcStruct, fieldStruct,
										new DoubleWritable(Double
												.valueOf(epRecord[ordinal])));
					} else if (colType.equalsIgnoreCase("DECIMAL")
							|| colType.equalsIgnoreCase("NUMERIC")) {
						HiveDecimal hDecimal = HiveDecimal
								.create(epRecord[ordinal]);
						objInspector.setStructFieldData(orcStruct, fieldStruct,
								new HiveDecimalWritable(hDecimal));
					} else if (colType.equalsIgnoreCase("TIMESTAMP")
							|| colType.equalsIgnoreCase("TIME")) {
						// Timestamp.valueOf requires the JDBC escape form yyyy-[m]m-[d]d
						// hh:mm:ss[.f...]; the value is then carried into Hive's timestamp type
						// through its string form.
						java.sql.Timestamp timestamp = java.sql.Timestamp
								.valueOf(epRecord[ordinal]);
						objInspector.setStructFieldData(orcStruct, fieldStruct,
								new TimestampWritableV2(org.apache.hadoop.hive.common.type.Timestamp.valueOf(timestamp.toString())));
					} else if (colType.equalsIgnoreCase("DATE")) {
						// Date.valueOf requires the form yyyy-[m]m-[d]d and throws
						// IllegalArgumentException otherwise.
						Date date = Date.valueOf(epRecord[ordinal]);
						objInspector.setStructFieldData(orcStruct, fieldStruct,
								new DateWritableV2(org.apache.hadoop.hive.common.type.Date.valueOf(date.toString())));
					} else {
						throw new IOException(
								"Unable to translate HDMD data type " + colType
										+ " into ORC data type.");
					}
				}
			}

			// Reached only after every column was set or null, so the row always has one value per
			// schema field.
			orcWriter.addRow(orcStruct);
		}

		/**
		 * Reads typed values from the buffer starting at its current record position up to its row
		 * array size, adding one ORC row per record and advancing the position after each. If the
		 * position is already at the end, nothing is written.
		 */
		private void writeFromNativeBuffer(NativeBufferSerDe serde)
				throws IOException {

			// One struct is reused for every row in the batch; each pass sets every field, either
			// to a value or to null, so no value carries over from the previous row.
			OrcStruct orcStruct = (OrcStruct) objInspector.create();
			orcStruct.setNumFields(fieldsList.size());

			int totalRecords = serde.getRowArraySize();
			// Ends only because the position is incremented at the bottom of each pass.
			while (serde.getRecordPositionInBuffer() < totalRecords) {
				// serde ordinals are 1-based
				for (int ordinal = 1; ordinal <= columnMetadataInfo.length; ordinal++) {
					// Converts the 1-based buffer ordinal to the 0-based metadata and field index.
					ColumnMetadataInfo column = columnMetadataInfo[ordinal - 1];
					String colType = column.getType();
					StructField fieldStruct = fieldsList.get(ordinal - 1);

					// Each typed getter returns null for a missing value, which is stored as a
					// null field instead of a default.
					if (colType.equalsIgnoreCase("TINYINT")) {
						Byte value = serde.getByte(ordinal);
						if (value != null) {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, new ByteWritable(value));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else if (colType.equalsIgnoreCase("SMALLINT")) {
						Short value = serde.getShort(ordinal);
						if (value != null) {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, new ShortWritable(value));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else if (colType.equalsIgnoreCase("INT")) {
						Integer value = serde.getInt(ordinal);
						if (value != null) {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, new IntWritable(value));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else if (colType.equalsIgnoreCase("BIGINT")) {
						Long value = serde.getLong(ordinal);
						if (value != null) {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, new LongWritable(value));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else if (colType.equalsIgnoreCase("FLOAT")
							|| colType.equalsIgnoreCase("REAL")) {
						Float value = serde.getFloat(ordinal);
						if (value != null) {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, new FloatWritable(value));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else if (colType.equalsIgnoreCase("DOUBLE")) {
						Double value = serde.getDouble(ordinal);
						if (value != null) {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, new DoubleWritable(value));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else if (colType.equalsIgnoreCase("VARCHAR")) {
						String value = serde.getString(ordinal);
						if (value != null) {
							HiveVarchar hvChar = new HiveVarchar(value,
									value.length());
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, new HiveVarcharWritable(hvChar));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else if (colType.equalsIgnoreCase("CHAR")) {
						String value = serde.getString(ordinal);
						if (value != null) {
							HiveChar hChar = new HiveChar(value, value.length());
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, new HiveCharWritable(hChar));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else if (colType.equalsIgnoreCase("DECIMAL")
							|| colType.equalsIgnoreCase("NUMERIC")) {
						BigDecimal value = serde.getDecimal(ordinal);
						if (value != null) {
							HiveDecimal hDecimal = HiveDecimal.create(value);
							objInspector.setStructFieldData(orcStruct,
									fieldStruct,
									new HiveDecimalWritable(hDecimal));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else if (colType.equalsIgnoreCase("TIMESTAMP")
							|| colType.equalsIgnoreCase("TIME")) {
						// The buffer supplies timestamps as a double that the serde converts; the
						// result is carried into Hive's timestamp type through its string form.
						java.sql.Timestamp timestamp = serde
								.getTimestampFromDouble(ordinal);
						if (timestamp != null) {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, new TimestampWritableV2(
											org.apache.hadoop.hive.common.type.Timestamp.valueOf(timestamp.toString())));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else if (colType.equalsIgnoreCase("DATE")) {
						Date date = serde.getDateFromDouble(ordinal);
						if (date != null) {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, new DateWritableV2(org.apache.hadoop.hive.common.type.Date.valueOf(date.toString())));
						} else {
							objInspector.setStructFieldData(orcStruct,
									fieldStruct, null);
						}
					} else {
						// This exception is a subclass of IOException, so callers see the same
						// failure type as on the text path.
						throw new UnsupportedDataTypeException(
								"Unable to translate HDMD data type " + colType
										+ " into ORC data type.");
					}
				}

				orcWriter.addRow(orcStruct);

				// Moves the buffer to the next record; without it the loop would keep rewriting
				// the same row forever.
				serde.incrementRecordPositionInBuffer();
			}

		}
	}
}

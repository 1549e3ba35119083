package com.ralnoro.access.hadoop.ca.hcat;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.security.SecurityUtil;
import com.ralnoro.hadoop.ep.superreader.SupportedRecordsServiceFileFormat;
import com.ralnoro.hadoop.ep.superreader.in.HiveLllapInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.RecordServiceInputFormat;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.OpenCSVSerde;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.lazybinary.LazyBinarySerDe;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * This abstract class provides access to Hive table metadata.
 */
public abstract class TableMetadata {

    /** Implementers should close any associated resources */
    public abstract void close() throws IOException;

    /** Implementers should return the table properties metadata */
    public abstract Map<String, String> getTableProperties();

    /**
     * Implementers should return the non-partition columns of the
     * table and their types
     */
    public abstract String[] getTableColumnsAndType();

    /**
     * Implementers should return the partition columns of the
     * table and their types
     */
    public abstract String[] getTablePartitionedColumnsAndType();

    /** Implementers should return the names of the table partition columns. */
    public abstract String[] getTablePartitionedColumns();

    /** Implementers should return the number of partition columns in the table */
    public abstract int getPartColsSize();

    /** Implementers should return the serialization library */
    public abstract String getSerdeLib();

    /** Implementers should return serde parameters */
    public abstract Map<String, String> getSerdeParams();

    /** Implementers should return the location the data associated with the table */
    public abstract String getLocation();

    /** Implementers should return the table type */
    public abstract String getTabletype();

    /** Implementers should return the bucket columns associated with the table */
    public abstract List<String> getBucketCols();

    /** Implementers should return the number of buckets */
    public abstract int getNumBuckets();

    /** Implementers should return the input file format */
    public abstract String getInputFileFormat();

    /**
     * Compares case-insensitively, so "TRUE" and "True" count as transactional; a missing property
     * means not transactional.
     */
    public boolean isTransactional() {
        String transactionalProp = getTableProperties().get("transactional");
        return transactionalProp != null && transactionalProp.equalsIgnoreCase("true");
    }

    /**
     * Picks exactly one reader path and writes file type, record format and, where needed, the
     * input format class into localHdmd. The RecordService check comes before the LLAP check, so
     * it wins when both apply.
     */
    public void setInputFormat(Configuration config, Hdmd localHdmd, boolean isAnyColumnDropped) throws IOException {

        boolean isHiveLLAP = UtilityFunctions.isHiveLLAP(config);

        String inputFormatClass = getInputFileFormat();
        String serDeLibraryClass = getSerdeLib();

        if (SecurityUtil.isSentryRecordServiceInstalled()
            && SupportedRecordsServiceFileFormat.isSupportedFileFormat(inputFormatClass)) {

            localHdmd.setFileType(FileType.CUSTOM);
            localHdmd.setRecfm(RecordFormat.NATIVE);
            localHdmd.setUserInputFormat(RecordServiceInputFormat.class.getName());

        } else if (isHiveLLAP) {

            localHdmd.setFileType(FileType.CUSTOM);
            localHdmd.setRecfm(RecordFormat.NATIVE);
            localHdmd.setUserInputFormat(HiveLllapInputFormat.class.getName());

        } else {

            // Any partition column at all sends the table to the wrapper input format below.
            boolean isPartitionedTable = (getPartColsSize() > 0);

            Map<String, String> storageParms = getSerdeParams();
            String serialNullFormat = storageParms.get("serialization.null.format");
            // A null format of "\N" (after trimming) is treated as no custom null format; any
            // other value keeps the file reader out.
            boolean isSerializationNullFormat = (serialNullFormat != null && !serialNullFormat.trim().equals("\\N"));
            boolean isEscapeDelimiter = (storageParms.get("escape.delim") != null);

            // The direct file reader is used only when every condition holds; if any one fails,
            // the table falls through to the wrapper input format.
            boolean useEPFileReader =
                    // ACID tables are read through the Hive input format instead.
                    !isTransactional() &&

                    // Does this table have any dropped columns?
                    !isAnyColumnDropped &&

                    // Partitioned tables are read through the wrapper input format.
                    !isPartitionedTable &&

                    !isSerializationNullFormat &&

                    !isEscapeDelimiter;

            // Text input is read directly only with LazySimpleSerDe or OpenCSVSerde; other serdes
            // over text go through the wrapper.
            boolean isTextFile = inputFormatClass.equals(TextInputFormat.class.getName()) &&
                                 (serDeLibraryClass.equals(LazySimpleSerDe.class.getName()) ||
                                  serDeLibraryClass.equals(OpenCSVSerde.class.getName()));
            boolean isSequenceFile = inputFormatClass.equals(SequenceFileInputFormat.class.getName());


            if (useEPFileReader && isTextFile) {

                localHdmd.setFileType(FileType.DELIMITED);
                localHdmd.setRecfm(RecordFormat.DELIMITED);

            } else if (useEPFileReader && isSequenceFile) {

                // Now we need to determine the RECFM of the sequence file.
                String serdelib = getSerdeLib();

                localHdmd.setFileType(FileType.CUSTOM_SEQUENCE);

                // Set the hive input format used to input the file as underlying data source for
                // the custom sequence file type
                localHdmd.setUserInputFormat(inputFormatClass);

                // A sequence file with any serde other than these two fails here, with no fallback
                // to the wrapper input format.
                if (serdelib != null && serdelib.equals(LazySimpleSerDe.class.getName())) {

                    // Text records are read as delimited records.
                    localHdmd.setRecfm(RecordFormat.DELIMITED);

                } else if (serdelib != null && serdelib.equals(LazyBinarySerDe.class.getName())) {

                    // Binary records are read as fixed length records.
                    localHdmd.setRecfm(RecordFormat.FIXED);

                } else {
                    // The message also covers a null serde library, which is printed as "null".
                    throw new IOException("Unable to set record format based on Serde library " + serdelib);
                }
            } else {
                // We'll need to use a wrapper input format to instantiate the Hive logic and deserialize
                // our records
                localHdmd.setFileType(FileType.CUSTOM);
                localHdmd.setRecfm(RecordFormat.NATIVE);
                localHdmd.setUserInputFormat(HCatWrapperInputFormat.class.getName());
            }
        }
    }

    /**
     * Stores the table's single-character field delimiter in the job configuration as
     * SAS_EP_OUTPUT_DELIMITER. A control character is written as a backslash and its decimal code,
     * for example tab (9) becomes "\9"; anything missing, empty or longer than one code point
     * becomes "\1".
     */
    public void setSpecialOutputDelimiter(JobConf conf) {

        Map<String, String> storageParms = getSerdeParams();
        String fieldDelimiter = storageParms.get("field.delim");

        int codePoint = 0;
        if (fieldDelimiter != null &&
            fieldDelimiter.length() != 0 &&
            fieldDelimiter.codePointCount(0, fieldDelimiter.length()) <= 1) {

            // The count check above guarantees the string holds exactly one code point here, so a
            // surrogate pair is read as one value.
            codePoint = fieldDelimiter.codePointAt(0);

            // If the delimiter is null, non-ASCII, a newline, a delete character or a space, use \1
                  if (codePoint <= 0 || codePoint > 127 ||
                      codePoint == '\n' || codePoint == 127 || codePoint == ' ') {
                      codePoint = 1;
              }

              // Substituted delimiters land here as code 1, so they also come out as "\1".
              if (codePoint >= 1 && codePoint <= 31) {
                  fieldDelimiter = '\\' + String.valueOf(codePoint);
              } else {
                  Character c = new Character((char)codePoint);
                  fieldDelimiter = String.valueOf(c);
              }
        } else {
            fieldDelimiter = "\\1";
        }

        conf.set(InputParms.SAS_EP_OUTPUT_DELIMITER.getConfigParm(), fieldDelimiter);
    }
}

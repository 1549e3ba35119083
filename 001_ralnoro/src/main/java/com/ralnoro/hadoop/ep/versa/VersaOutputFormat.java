package com.ralnoro.hadoop.ep.versa;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.ReducerException;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.hdmd.schema.ObjectFactory;
import com.ralnoro.hadoop.ep.output.PluggableOutputFormat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.AlreadyBeingCreatedException;
import org.apache.hadoop.hdfs.server.namenode.LeaseExpiredException;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;
import org.xml.sax.SAXParseException;

/**
 * An implementation of the OutputFormat interface for the Versa file format.
 * Unlike normal mapreduce OutputFormats, there is no Mapper step for which this
 * OutputFormat will write to hdfs; the hdfs output is produced by the Reducer
 * tasks.
 * 
 */
public class VersaOutputFormat<K, V> extends FileOutputFormat<K, V> implements PluggableOutputFormat<K, V> {

    private static final Logger logger = Logger.getLogger(VersaOutputFormat.class);
    private final boolean debugEnabled = logger.isDebugEnabled();

    /*
     * This is used to make sure only a single thread is creating the Versa.hdmd file. Just use a static byte[] so
     * we don't need to synchronize with another class.
     */
    private static final byte[] hdmdLock = new byte[0];

    /**
     * Set once the output hdmd has been written from this vm, so it is only written once.
     */
    private static volatile boolean isOutputHDMDCreated;

    /** the versa file type. */
    static final String VERSA_FILE_TYPE = "dpf";

    /** the versa file extension. */
    static final String VERSA_FILE_EXTENSION = "sasdata";

    /** The name of the hdmd generated for versa output. */
    private final static String EP_INTERMEDIATE_HDMD = "/EP_OUTPUT_HDMD";

    private ByteOrder byteOrder;

    /*
     * Byte sizes of the primitive types.
     */
    private static final int SIZEOF_DOUBLE = Double.SIZE / Byte.SIZE;
    private static final int SIZEOF_BYTE = Byte.SIZE / Byte.SIZE;
    private static final int SIZEOF_SHORT = Short.SIZE / Byte.SIZE;
    private static final int SIZEOF_INT = Integer.SIZE / Byte.SIZE;
    private static final int SIZEOF_LONG = Long.SIZE / Byte.SIZE;
    private static final int SIZEOF_FLOAT = Float.SIZE / Byte.SIZE;;

    private ResourceBundle rb;

    /**
     * The different column types that EP supports.
     * 
     */
    enum EP_COL_TYPE {
        OTHER, TINYINT, SMALLINT, INT, BIGINT, REAL;
    }

    public static String getIntermediateHDMD(JobConf jobConf) {
        return getWorkOutputPath(jobConf).getParent() + EP_INTERMEDIATE_HDMD;
    }

    public static boolean isVersaOutputFormat(JobConf jobConf) {

        String ofClass = jobConf.get("mapred.output.format.class", "");
        // Matched by class-name suffix only, so any class ending in VersaOutputFormat qualifies.
        if (ofClass.trim().endsWith("VersaOutputFormat")) {
            return true;
        }

        return false;

    }

    public static void validateVersaColumnTypes(MetadataInfo epMetadata, ResourceBundle resourceBundle) {

        ColumnMetadataInfo[] epmCols;

        if (epMetadata == null) {
            // can this happen?
            return;
        }

        epmCols = epMetadata.getColumns();
        for (ColumnMetadataInfo epmCol : epmCols) {
            String type = epmCol.getType();

            if (!isSupportedEPType(type)) {
                String msgDetail = MessageFormat.format(resourceBundle
                        .getString("writer.spd.invalid.coltype.error.fmt.txt"), type);
                logger.error(msgDetail);
                if (logger.isDebugEnabled()) {
                    logEPMetadata(epMetadata);
                }
                throw new CodeAcceleratorException(resourceBundle
                        .getString("writer.spd.unsupported.coltype.error.fmt.txt"));

            }

        }

    }

    private static boolean isSupportedEPType(String type) {

        boolean isSupported = false;
        EP_HDMD_Type epType = null;

        try {
            // The check is case-insensitive here, unlike the valueOf calls in fillColumnInfo and
            // getHdmdFromMetadataInfo. Names outside the enum, and types flagged unsupported, fail
            // validation.
            epType = EP_HDMD_Type.valueOf(type.toUpperCase());
            isSupported = epType.isSupported();
        }
        catch (IllegalArgumentException iae) {
            // type is unsupported
        }

        return isSupported;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.hadoop.mapred.OutputFormat#getRecordWriter(org.apache.hadoop.fs.FileSystem,
     * org.apache.hadoop.mapred.JobConf, java.lang.String, org.apache.hadoop.util.Progressable)
     */
    @Override
    public RecordWriter<K, V> getRecordWriter(FileSystem ignored, JobConf jobConf, String name, Progressable progress)
            throws IOException {

        /*
         * The map-only task should not output anything; return early if this is the case.
         */
        if (jobConf.getBoolean("mapred.task.is.map", false)) {
            // Map tasks get no writer; only reducers produce versa files.
            if (debugEnabled) {
                logger.debug("getRecordWriter called from mapper, returning null");
            }
            return null;
        }

        // A null metadata argument makes processEPMetadata read the intermediate hdmd file from
        // the job's work output parent.
        return getRecordWriter(jobConf, name, progress, (MetadataInfo) null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.hadoop.ep.output.PluggableOutputFormat#getRecordWriter(org.apache.hadoop.mapred.JobConf,
     * java.lang.String, org.apache.hadoop.util.Progressable,
     * com.ralnoro.access.hadoop.ep.metadata.MetadataInfo)
     */
    @Override
    public RecordWriter<K, V> getRecordWriter(JobConf jobConf, String name, Progressable progress,
            MetadataInfo epMetadata) throws IOException {

        Path versaFilePath;
        ColumnInfo[] columnInfo;

        // Everything here runs under one static lock so that only one writer per JVM decides and
        // writes the shared output hdmd. It also guards the per-instance rb and byteOrder fields
        // set by processEPMetadata.
        synchronized (hdmdLock) {

            rb = MapperUtil.getResourceBundle(jobConf);

            epMetadata = processEPMetadata(epMetadata, jobConf);

            // the versa hdmd represents the entire record which will be output to the versa file
            // we may not actually create the output hdmd, but we need to do that work so we can
            // determine if we can simply pass through the EP records as-is to the RecordWriter for writing.
            Hdmd versaHdmd = getHdmdFromMetadataInfo(epMetadata, FileOutputFormat.getOutputPath(jobConf).toUri()
                    .getPath());

            columnInfo = reorderColumns(versaHdmd.getColumns().getColumn(), epMetadata.getColumns(), "DELIMITED"
                    .equalsIgnoreCase(epMetadata.getRecordFormat()));

            versaFilePath = getVersaDpfPath(jobConf, name);

            FileSystem fs = versaFilePath.getFileSystem(jobConf);
            // overwrite=false, so an existing file at this task path makes create throw instead of
            // clobbering it.
            FSDataOutputStream fileOut = fs.create(versaFilePath, false);

            // now write out the hdmd file, once per vm.
            if (!isOutputHDMDCreated) {
                isOutputHDMDCreated = true;
                writeVersaHDMD(jobConf, versaHdmd, fs);
            }

            return new VersaRecordWriter<K, V>(fileOut, columnInfo, Integer.parseInt(versaHdmd.getReclen()), byteOrder,
                    epMetadata, jobConf, versaFilePath);
        }

    }

    private void writeVersaHDMD(JobConf jobConf, Hdmd spdHdmd, FileSystem fs) throws IOException {

        final Path versaHdmdPath;
        FSDataOutputStream versaHdmdFileOut = null;
        String versaHdmdName = null;
        String metaDir = jobConf.get(InputParms.SPD_OUTPUT_METADATA.getConfigParm());
        if (metaDir == null || metaDir.trim().length() == 0) {
            metaDir = jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
            logger.info("Using SAS_EP_OUTPUT_METADATA " + metaDir);
        }
        else {
            logger.info("Using SPD_OUTPUT_METADATA " + metaDir);
        }
        try {
            // If the HDMD location is a directory, generate the HDMD file name
            // inside it; otherwise the location is used as the HDMD file name.
            Path metaDirPath = new Path(metaDir);

            // Only an existing directory gets the <SPD_OUT_FILE_NAME or spdData>.sashdmd name
            // appended. Any other path, including one that does not exist yet, is taken as the
            // file name itself.
            if (fs.exists(metaDirPath) && fs.isDirectory(metaDirPath)) {

                versaHdmdName = jobConf.get(InputParms.SPD_OUT_FILE_NAME.getConfigParm(), "spdData");

                versaHdmdName = versaHdmdName + ".sashdmd";
                versaHdmdName = metaDir + "/" + versaHdmdName;
            }
            else {
                // If we're given exact filename.
                versaHdmdName = metaDir;
            }

            logger.info("Versa Output HDMD File: " + versaHdmdName);
            versaHdmdPath = new Path(versaHdmdName);
            try {

                // The exists check and create(overwrite=false) together leave an existing hdmd
                // untouched. Losing the race surfaces as one of the exceptions below, which are
                // only logged.
                if (!fs.exists(versaHdmdPath)) {

                    versaHdmdFileOut = fs.create(versaHdmdPath, false);

                    if (versaHdmdFileOut == null) {
                        String msgDetail = MessageFormat.format(rb
                                .getString("communication.server.output.metadata.file.write.error.fmt.txt"),
                                versaHdmdPath);
                        logger.error(msgDetail);
                        throw new java.io.IOException(msgDetail);
                    }
                    byte[] xml = HdmdFactory.createXml(spdHdmd);
                    if (debugEnabled) {
                        logger.debug("Generated Versa HDMD File: ");
                        logger.debug(new String(xml));
                    }

                    versaHdmdFileOut.write(xml);

                }
                else {
                    if (debugEnabled) {
                        logger.debug("Versa HDMD file already exists, skip writing of hdmd file.");
                    }
                }

            }
            catch (FileAlreadyExistsException e) {
                // We can safely ignore the file already exists exception
                // Ideally if the HDMD file exists it means someone has already
                // created and written it.
                String msgDetail = MessageFormat.format(rb.getString("metadata.file.already.exists.warning.txt"),
                        versaHdmdPath);
                logger.info(msgDetail);
                logger.info(e.getMessage());
                // The stream is nulled so finally does not try to close a stream this call never
                // opened.
                versaHdmdFileOut = null;
            }
            catch (AlreadyBeingCreatedException e) {
                // Another task is already creating the HDMD file; safe to ignore.
                String msgDetail = MessageFormat.format(rb
                        .getString("metadata.file.is.already.being.created.warning.txt"), versaHdmdPath);
                logger.info(msgDetail);
                logger.info(e.getMessage());
                versaHdmdFileOut = null;
            }
            catch (LeaseExpiredException e) {
                // Another task is already creating the HDMD file; safe to ignore.
                String msgDetail = MessageFormat.format(rb
                        .getString("metadata.file.is.already.being.created.warning.txt"), versaHdmdPath);
                logger.info(msgDetail);
                logger.info(e.getMessage());
                versaHdmdFileOut = null;
            }
            catch (IOException e) {
                // Catching exception to avoid fast fail
                logger.error(e.getMessage());
            }

        }
        finally {

            try {

                if (versaHdmdFileOut != null) {
                    versaHdmdFileOut.close();
                }
            }
            catch (IOException e) {
                logger.error(e.getMessage());
            }

        }
    }

    protected Path getVersaDpfPath(JobConf jobConf, String name) throws IOException {

        final Path versaFilePath;
        /*
         * use the task output path ( based on speculative execution info )
         */
        String versaFileName = getVersaFilename(name, jobConf);
        versaFilePath = FileOutputFormat.getTaskOutputPath(jobConf, versaFileName);

        if (debugEnabled) {
            logger.debug("getRecordWriter generated versa output file name " + versaFilePath.toString());
        }

        return versaFilePath;

    }

    private MetadataInfo processEPMetadata(MetadataInfo epMetadata, JobConf jobConf) throws IOException {
        if (epMetadata == null) {

            String epMetaName = getIntermediateHDMD(jobConf);

            if (debugEnabled) {
                logger.debug("Reading EP HDMD from file : " + epMetaName);
            }

            // there are possible but infrequent race situations where EP output hdmds are still being update.
            // so retry a few times, just in case we find the file in a temporarily inconsistent state.
            int maxRetries = jobConf.getInt(InputParms.SPD_OUTPUT_MDREAD_MAX_RETRIES.getConfigParm(), 10);
            int retryInterval = jobConf.getInt(InputParms.SPD_OUTPUT_MDREAD_RETRY_MILLIS.getConfigParm(), 250);
            int retryCount = 0;
            // A successful read sets retryCount to maxRetries to leave the loop. Only SAX parse
            // errors, seen while the file is half written, are retried, sleeping retryInterval ms
            // each time. The default is 10 tries at 250 ms.
            while (retryCount < maxRetries) {
                try {
                    retryCount++;

                    epMetadata = CodeAcceleratorHelper.getMetadataFromFile(jobConf, epMetaName);
                    retryCount = maxRetries;

                }
                catch (Exception e) {
                    Throwable originalCause = e;
                    Throwable t = e.getCause();
                    // Walks the cause chain to its root, since the parse error may be wrapped by
                    // the reader.
                    while (t != null) {
                        originalCause = t;
                        t = t.getCause();
                    }

                    if (retryCount < maxRetries && originalCause instanceof SAXParseException) {
                        try {
                            Thread.sleep(retryInterval);
                            continue;
                        }
                        catch (InterruptedException e1) {
                            throw new ReducerException(e1);
                        }
                    }
                    else {
                        // not a SAX error, or we reached max tries
                        throw new ReducerException(e);

                    }

                }

            }

            // Reached when maxRetries is 0 or less and the loop never ran.
            if (epMetadata == null) {
                throw new ReducerException(MessageFormat.format(rb.getString("ca.spd.metadata.read.err.txt"),
                        epMetaName));
            }

        }

        if (debugEnabled) {
            logEPMetadata(epMetadata);
        }

        String recfm = epMetadata.getRecordFormat();

        if (debugEnabled) {
            logger.debug("getRecordWriter determined EP output records to be of filetype " + epMetadata.getFileType()
                    + " and recfm " + recfm);
        }

        // Only FIXED EP records are accepted here, so the DELIMITED branches elsewhere are not
        // reached through this path.
        if (!"FIXED".equalsIgnoreCase(recfm)) {
            throw new IOException(MessageFormat.format(rb.getString("spd.unsupported.meta.filetype.txt"), epMetadata
                    .getFileType(), recfm));

        }

        String metaEndian = epMetadata.getBigendian();
        String littleEndianStr;

        // The hdmd bigendian value wins. Without it, the SAS_EP_LITTLE_ENDIAN option decides,
        // defaulting to little-endian. Note that a "true" bigendian means BIG_ENDIAN.
        if (metaEndian == null) {
            // Use app opt if hdmd file doesn't have endian information in it.
            littleEndianStr = jobConf.get(InputParms.SAS_EP_LITTLE_ENDIAN.getConfigParm(), "TRUE");
            if (Boolean.valueOf(littleEndianStr)) {
                byteOrder = ByteOrder.LITTLE_ENDIAN;
            }
            else {
                byteOrder = ByteOrder.BIG_ENDIAN;
            }
        }
        else if (Boolean.valueOf(metaEndian)) {
            byteOrder = ByteOrder.BIG_ENDIAN;
        }
        else {
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        }

        if (debugEnabled) {
            logger.debug("getRecordWriter determined endian to be " + byteOrder.toString());
        }

        return epMetadata;

    }

    private static void logEPMetadata(MetadataInfo epMetadata) {

        logger.debug("HDMD from EP Output:");

        byte[] xml = epMetadata.getHdmdBytes();

        if (xml != null && xml.length > 0) {
            logger.debug(new String(xml));
        }
        else {
            StringBuilder sb = new StringBuilder(256);
            sb.append("\tFILETYPE: ");
            sb.append(epMetadata.getFileType());

            sb.append("\n\tRECFM: ");
            sb.append(epMetadata.getRecordFormat());

            sb.append("\n\tRECORDLENGTH: ");
            sb.append(epMetadata.getRecordLength());

            sb.append("\n\tENCODING: ");
            sb.append(epMetadata.getEncoding());

            sb.append("\n\tCOLUMNS: ");
            ColumnMetadataInfo[] epmCols = epMetadata.getColumns();

            for (ColumnMetadataInfo epmCol : epmCols) {
                sb.append("\n\t\tCOLUMN ");
                sb.append(epmCol.getOrdinal());
                sb.append("\n\t\tNAME : ");
                sb.append(epmCol.getName());
                sb.append("\n\t\tOFFSET : ");
                sb.append(epmCol.getOffset());

                sb.append("\n\t\tCTYPE : ");
                sb.append(epmCol.getCtype());
                sb.append("\n\t\tDATATYPE : ");
                sb.append(epmCol.getDataType());

                sb.append("\n\t\tBYTELENGTH : ");
                sb.append(epmCol.getByteLength());

                sb.append("\n\t\tCHARLENGTH : ");
                sb.append(epmCol.getCharLength());
            }

            logger.debug(sb.toString());
        }

    }

    private String getVersaFilename(String name, JobConf jobConf) {

        // The trailing "-"-separated part of the task name must parse as a long. Leading zeros are
        // dropped, for example "part-00003" gives "3". A non-numeric suffix throws
        // NumberFormatException.
        String[] nameParts = name.split("-");
        String file_incr_part = nameParts[nameParts.length - 1];
        long l = Long.parseLong(file_incr_part);
        file_incr_part = String.valueOf(l);
        String dot = ".";
        String SPD_VERSION_3 = "1";
        String dataName;
        String hashSum;
        String versaFileName;

        dataName = jobConf.get(InputParms.SPD_OUT_FILE_NAME.getConfigParm(), null);
        if (dataName == null) {
            dataName = "versaData";
            if (logger.isInfoEnabled()) {
                logger.info("The configuration option " + InputParms.SPD_OUT_FILE_NAME.getConfigParm()
                        + " was not specified;  Defaulting Versa output filename to versaData.");
            }
        }

        hashSum = this.getHashedPath(FileOutputFormat.getOutputPath(jobConf));

        // Name layout: <data>.dpf.<hash>.<partition>.1.sasdata. For example:
        // versaData.dpf.1a2b.3.1.sasdata.
        versaFileName = dataName + dot + VERSA_FILE_TYPE + dot + hashSum + dot + file_incr_part + dot + SPD_VERSION_3
                + dot + VERSA_FILE_EXTENSION;

        logger.info("versa output file name: " + versaFileName);

        return versaFileName;

    }

    /**
     * Perform a primitive hash of the final component of the output path.
     * 
     * @param outputPath
     *            The output path of this job.
     * @return A hexadecimal string of the hash.
     */
    private String getHashedPath(final Path outputPath) {

        String pathName = outputPath.getName();
        final String sep = "/";

        // getName has no "/", so this is a single part and the hash equals the name's
        // String.hashCode in hex. Negative hashes render as 8 hex digits.
        String[] outpathParts = pathName.split(sep);

        /*
         * sum of the string hashes of the parts, each weighted by its position
         */
        int hash = 0;
        int ii = 1;
        for (final String part : outpathParts) {

            int h = part.hashCode();
            hash += (h * ii++);

        }
        return Integer.toHexString(hash);
    }

    /**
     * validate and translate the epMetadata columns so that they can be used to generate new output records.
     * <p>
     * The resuling ColumnInfo[] will be in the same ordering of all the hdmd columns with double columns ( including
     * dates/times/datetimes converted to doubles ) placed first, followed by string columns.
     * <p>
     * There is no funamental reason why having the string columns follow the doubles columns is necessary, this is a
     * matter of simplifying and isolating implementation detail.
     * <p>
     * It also will determine if all the records can be simply copied as-is, or if they need to be individually
     * processed to create entirely new Records ( text or binary data )
     * 
     * @param versaColumns
     *            the versa hdmd columns
     * @param epColumns
     *            the corresponding EP columns
     * @param forceReorder
     *            force the column mapping to be returned
     * @return the column mapping, or null if the records can be copied as-is
     * @throws java.io.IOException
     */
    private ColumnInfo[] reorderColumns(List<Hdmd.Columns.Column> versaColumns, ColumnMetadataInfo[] epColumns,
            boolean forceReorder) throws IOException {
        boolean reorderNeeded = forceReorder;

        int columnCount = versaColumns.size();
        ColumnInfo[] columnInfo = new ColumnInfo[columnCount];

        int offset = 0;
        int colIndex = 0;

        // first make the double columns
        for (int i = 0; i < columnCount; i++) {
            Hdmd.Columns.Column col = versaColumns.get(i);
            if (isDoubleType(col.getType())) {

                ColumnInfo info = new ColumnInfo();
                // epColumns[i] pairs with versaColumns[i] because getHdmdFromMetadataInfo built
                // the versa columns one-to-one in EP order.
                reorderNeeded = fillColumnInfo(info, offset, col, ColumnInfo.DOUBLE_TYPE, i, epColumns[i], reorderNeeded);
                columnInfo[colIndex++] = info;
                offset += info.versaByteLength;
            }

        }

        // Second pass: the non-double columns go after all doubles, in their original relative
        // order. colIndex continues from the doubles count, so every slot is filled exactly once.
        if (colIndex < columnCount) {
            // we don't have an all double columns, make the strings now
            for (int i = 0; i < columnCount; i++) {
                Hdmd.Columns.Column col = versaColumns.get(i);
                if (!isDoubleType(col.getType())) {

                    ColumnInfo info = new ColumnInfo();
                    reorderNeeded = fillColumnInfo(info, offset, col, ColumnInfo.STRING_TYPE, i, epColumns[i],
                            reorderNeeded);
                    columnInfo[colIndex++] = info;
                    offset += info.versaByteLength;
                }

            }
        }

        if (debugEnabled) {
            if (!reorderNeeded) {
                logger
                        .debug("No reording of colulmns is necessary; EP Output records will be writted 'as-is'");
            }
            else {
                logger.debug("column information: " + Arrays.toString(columnInfo));
            }
        }

        // null tells the writer to copy records byte-for-byte.
        return (reorderNeeded ? columnInfo : null);
    }

    /**
     * fill in the fields of a ColumnInfo by comparing the versaCol and epColumn information.
     * 
     * @param info
     *            the ColumnInfo to modify
     * @param offset
     *            the initial offset used for this column
     * @param versaCol
     *            the column info for the versa hdmd column we are creating
     * @param columnType
     *            the binary type of the column
     * @param epColumnNumber
     *            the ordinal of the corresponding epColumn
     * @param epColumn
     *            the corresponding source column information from EP
     * @param reorderNeeded
     *            was a reporder previously deemed necessary
     * @return reorderNeeded or true if a reorder is now required
     */

    private boolean fillColumnInfo(ColumnInfo info, int offset, Hdmd.Columns.Column versaCol, int columnType,
            int epColumnNumber, ColumnMetadataInfo epColumn, boolean reorderNeeded) throws IOException {

        int columnEpOffset = 0; // the starting location of this column in the EP record
        Integer intOffset = versaCol.getOffset();
        if (intOffset != null) {
            columnEpOffset = intOffset.intValue();
        }

        // The offset is compared against the running packed output offset. Any mismatch, for
        // example a string placed before a double or a gap in the EP record, rewrites the versa
        // column offset and forces per-record rebuilding.
        if (columnEpOffset != offset) {
            // if we're not at the right offset in the incoming rec, we need to reorder
            reorderNeeded = true;
            versaCol.setOffset(offset);
        }

        info.dataType = columnType;
        info.epColumnNumber = epColumnNumber;
        info.versaByteLength = versaCol.getBytelength();

        // the ep data -- always have this around for diagnostic logging
        info.epOffset = columnEpOffset;
        info.epByteLength = epColumn.getByteLength();

        // the real work here is getting the ep column type ( byte, short, int, long, real) for double columns
        if (columnType == ColumnInfo.DOUBLE_TYPE) {

            String type = epColumn.getType();
            EP_HDMD_Type epType = null;

            try {
                epType = EP_HDMD_Type.valueOf(type.toUpperCase());
            }
            catch (IllegalArgumentException iae) {
                String msgDetail = MessageFormat.format(rb
                        .getString("writer.spd.invalid.coltype.error.fmt.txt"), type);
                throw new IOException(msgDetail);
            }

            info.convertToDouble = epType.convertToDouble();
            info.epColumnType = epType.getEPColumnType();

            // Integer and REAL values change width and encoding, so bytes cannot be copied
            // through.
            if (info.convertToDouble) {
                // if we convert to double the whole output record will need to be created, no copying is possible.
                reorderNeeded = true;
            }

        }
        return reorderNeeded;
    }

    private boolean isDoubleType(String type) {

        if (type == null) {
            return false;
        }

        type = type.toUpperCase();

        return !(type.equals("CHAR") || type.equals("VARCHAR"));
    }

    private Hdmd getHdmdFromMetadataInfo(MetadataInfo epOutputMetaInfo, String dpfOutputDir) throws IOException {

        ObjectFactory objectFactory = new ObjectFactory();

        Hdmd versaHdmd = objectFactory.createHdmd();

        int hdmdCEI = epOutputMetaInfo.getCEI();
        String hdmdEncoding = epOutputMetaInfo.getEncoding();
        if (hdmdEncoding != null) {
            hdmdEncoding = hdmdEncoding.toUpperCase();
        }

        ColumnMetadataInfo[] epColumns = epOutputMetaInfo.getColumns();

        int columnCount = epColumns.length;

        Hdmd.Columns hdmd_columns = objectFactory.createHdmdColumns();
        versaHdmd.setColumns(hdmd_columns);

        List<Hdmd.Columns.Column> columnList = hdmd_columns.getColumn();

        int recordLength = 0;
        boolean numericData = false;
        for (int i = 0; i < columnCount; i++) {

            ColumnMetadataInfo epOutCol = epColumns[i];

            Hdmd.Columns.Column versaCol = objectFactory.createHdmdColumnsColumn();
            columnList.add(versaCol);

            versaCol.setName(epOutCol.getName());
            versaCol.setOffset((int) epOutCol.getOffset());
            versaCol.setCType(epOutCol.getCtype());
            String epFmt = epOutCol.getFormat();
            versaCol.setFormat(epFmt);
            versaCol.setInformat(epOutCol.getInFormat());

            // colType is still text coming from EP
            // EP types:
            // DOUBLE, INT, SMALLINT, TINYINT, BIGINT, REAL, DATE, TIME, TIMESTAMP, CHAR, VARCHAR
            String type = epOutCol.getType();

            int colByteLen = epOutCol.getByteLength();
            int colCharLen = epOutCol.getCharLength();
            int colLen;

            if (isDoubleType(type)) {
                numericData = true;

                EP_HDMD_Type epType = null;

                try {
                    epType = EP_HDMD_Type.valueOf(type.toUpperCase());
                }
                catch (IllegalArgumentException iae) {
                    String msgDetail = MessageFormat.format(rb
                            .getString("writer.spd.invalid.coltype.error.fmt.txt"), type);
                    throw new IOException(msgDetail);
                }

                versaCol.setType("DOUBLE");
                versaCol.setCType("DOUBLE");

                if (epType.convertToDouble()) {
                    // let the user know if they're changing the type
                    if (debugEnabled) {
                        logger.debug("ep column " + i + "was not originally a double: " + type);
                    }

                    // the ep byte length should match the expected length of the ep type.
                    int expectedByteLength = epType.getExpectedLength();
                    if (expectedByteLength != colByteLen) {
                        String msgDetail = MessageFormat.format(rb
                                .getString("writer.spd.invalid.collen.error.fmt.txt"), type, expectedByteLength,
                                colByteLen);
                        throw new IOException(msgDetail);
                    }

                    // Converted columns always occupy 8 bytes in the output. The EP length must
                    // match the source type exactly, for example 4 for INT, or reading would be
                    // misaligned.
                    colLen = SIZEOF_DOUBLE;
                }
                else if (colByteLen > 0) {
                    // this column was a double, just use the provided length.
                    colLen = colByteLen;
                }
                else {
                    // we sould never get here, should we throw an error?
                    colLen = SIZEOF_DOUBLE;
                }

                // if the format is not supplied, use the type's default format ( if any )
                String versaFmt = epType.getFormat();
                // The type default is used only when EP supplied no format. Only DATE, TIME and
                // TIMESTAMP have a non-empty default.
                if (versaFmt.length() > 0 && (epFmt == null || epFmt.trim().length() == 0)) {
                    versaCol.setFormat(versaFmt);
                }

            }
            else {
                // This is a CHAR type column
                String colEncoding = epOutCol.getEncoding();
                if (colEncoding != null) {
                    // if we got a column encoding check that it matches the hdmd encoding
                    colEncoding = colEncoding.toUpperCase();
                    int colCEI = epOutCol.getCEI();
                    // A CHAR column whose encoding or CEI differs from the file-level one is
                    // rejected, since the whole record is written with a single encoding.
                    if (!colEncoding.equals(hdmdEncoding) || colCEI != hdmdCEI) {

                        String epColName = epOutCol.getName();
                        if (debugEnabled) {
                            logger.debug("column " + epColName + " has encoding '" + colEncoding + "' (" + colCEI
                                    + ") but the hdmd has encoding '" + hdmdEncoding + "' (" + hdmdCEI + ") ");
                        }
                        String msgDetail = MessageFormat.format(rb
                                .getString("writer.spd.invalid.colEncoding.error.fmt.txt"), colEncoding, epColName,
                                hdmdEncoding);
                        throw new CodeAcceleratorException(msgDetail);
                    }
                }
                else if (debugEnabled) {
                    logger.debug("column encoding for column " + epOutCol.getName()
                            + " was null, column will use the default encoding from the hdmd");
                }

                versaCol.setType("CHAR"); // this is normally CHAR or VARCHAR, for output; char should suffice.
                versaCol.setCType("CHAR");
                versaCol.setCharlength(colCharLen);
                // A non-positive byte length falls back to the char length. It is also written
                // back to the EP column, because the writer's ColumnInfo reads epByteLength from
                // it.
                if (colByteLen < 1) {
                    colLen = colCharLen;
                    // give the epOutCol real data in case we need it later.
                    epOutCol.setByteLength(colLen);
                }
                else {
                    colLen = colByteLen;
                }

            }

            versaCol.setBytelength(colLen);
            recordLength += colLen;
        }

        // Records with any numeric column are padded to a multiple of 8. For example, a DOUBLE
        // plus a 3-byte CHAR is 11 bytes and pads to 16.
        if (numericData) {
            // if we have any numeric data then the record may need to be aligned to
            // an 8-byte block.
            int partial = recordLength % SIZEOF_DOUBLE;
            if (partial != 0) {
                int padLen = SIZEOF_DOUBLE - partial;
                recordLength += padLen;
                if (debugEnabled) {
                    logger.debug("Record contains numeric data.  Padding " + padLen + " bytes with zeros.");
                }
            }
        }

        versaHdmd.setReclen(Integer.toString(recordLength));

        versaHdmd.setFileType(FileType.VERSA);
        versaHdmd.setBigendian(epOutputMetaInfo.getBigendian());
        versaHdmd.setInputDir(dpfOutputDir);
        versaHdmd.setRecfm(RecordFormat.FIXED);

        String md = epOutputMetaInfo.getManagedData();
        if ("TRUE".equalsIgnoreCase(md)) {
            // in the HDMD, if managedData exists then it is true.
            versaHdmd.setManagedData(Boolean.TRUE);
        }

        char tq = epOutputMetaInfo.getTextQualifierChar();
        if (tq != 0) {

            final Hdmd.Textqual textqual = objectFactory.createHdmdTextqual();
            // A control-character qualifier is stored through setCtrl as the code of its base-36
            // digit character. For example, char 1 becomes '1', code 49.
            if (Character.isISOControl(tq)) {
                char c = Character.forDigit((int) tq, 36);
                textqual.setCtrl((int) c);
            }
            else {
                textqual.setValue(epOutputMetaInfo.getTextQualifier());
            }

            versaHdmd.setTextqual(textqual);
        }

        String epenc = epOutputMetaInfo.getEncoding();
        if (epenc != null) {
            final Hdmd.Encoding encoding = objectFactory.createHdmdEncoding();
            encoding.setValue(epenc);

            int cei = epOutputMetaInfo.getCEI();
            if (cei > 0) {
                encoding.setCei(cei);
            }
            versaHdmd.setEncoding(encoding);
        }

        return versaHdmd;

    }

    /**
     * RecordWriter for the VersaOutputFormat
     * <p>
     * This RecordWriter will write out the entire versa.sasdata file ( no versa header, X and Y file, etc... );
     * 
     */
    protected static class VersaRecordWriter<K, V> implements RecordWriter<K, V> {

        private static final Logger logger = Logger.getLogger(VersaRecordWriter.class);
        private final boolean debugEnabled = logger.isDebugEnabled();
        private final boolean traceEnabled = logger.isTraceEnabled();

        /**
         * The 8-byte missing-value pattern in each byte order; each array is the other reversed.
         */
        final static byte[] NAN_BIG = { (byte) 0xff, (byte) 0xff, (byte) 0xd1, 0, 0, 0, 0, 0 };
        final static byte[] NAN_LITTLE = { 0, 0, 0, 0, 0, (byte) 0xd1, (byte) 0xff, (byte) 0xff };

        private final ColumnInfo[] columnInfo;
        private final char fieldSeparator;
        private final int columnCount;
        private final char textQual;

        private final int outputRecordLength;
        private final int inputRecordLength;

        private final DataOutputStream out;

        private final String encoding;
        private final boolean inputIsBinary;
        private final boolean inputIsDelimited;
        private final boolean isLittleEndian;

        private final ByteOrder byteOrder;
        private final ByteBuffer recordBuffer;
        private final JobConf jobConf;
        private final Path versaFilePath;
        private boolean deleteOnClose;

        public VersaRecordWriter(DataOutputStream out, ColumnInfo[] columnInfo, int outputRecordLength,
                ByteOrder byteOrder, MetadataInfo epMetadata, JobConf jobConf, Path versaFileName)
                throws IOException {
            this.out = out;
            this.columnInfo = columnInfo;

            fieldSeparator = epMetadata.getFieldSeperatorChar();
            encoding = epMetadata.getEncoding();
            textQual = epMetadata.getTextQualifierChar();
            columnCount = epMetadata.getColumns().length;

            inputIsBinary = "FIXED".equalsIgnoreCase(epMetadata.getRecordFormat());
            inputIsDelimited = "DELIMITED".equalsIgnoreCase(epMetadata.getRecordFormat());
            isLittleEndian = byteOrder.equals(ByteOrder.LITTLE_ENDIAN);

            this.jobConf = jobConf;
            this.versaFilePath = versaFileName;
            this.deleteOnClose = true;

            this.outputRecordLength = outputRecordLength;
            this.byteOrder = byteOrder;
            inputRecordLength = epMetadata.getRecordLength();

            recordBuffer = ByteBuffer.allocate(outputRecordLength);
            recordBuffer.order(byteOrder);

            if (debugEnabled) {
                logger.debug("New VersaRecordWriter based on EP Output of : FileType: " + epMetadata.getFileType()
                        + "; Recfm: " + epMetadata.getRecordFormat() + "inputRecLen=" + inputRecordLength
                        + " outputRecLen=" + outputRecordLength);
            }

        }

        /*
         * (non-Javadoc)
         * 
         * @see org.apache.hadoop.mapred.RecordWriter#close(org.apache.hadoop.mapred.Reporter)
         */
        @Override
        public synchronized void close(Reporter reporter) throws IOException {
            out.close();

            // No record was written, so the empty task output file is removed rather than
            // committed.
            if (deleteOnClose) {
                FileSystem fs = versaFilePath.getFileSystem(jobConf);
                fs.delete(versaFilePath, false);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.apache.hadoop.mapred.RecordWriter#write(java.lang.Object, java.lang.Object)
         */
        @Override
        public void write(K key, V value) throws IOException {
            // The buffer is reused for every record, so the position must go back to 0 before any
            // put. Otherwise the puts run past outputRecordLength and throw
            // BufferOverflowException.
            recordBuffer.rewind();

            if (value == null || value instanceof NullWritable) {
                if (debugEnabled) {
                    logger.debug("VersaRecordWriter null:" + value);
                }
                return;
            }

            if (debugEnabled) {
                logger.debug("VersaRecordWriter write: " + value.toString());
            }

            if (value instanceof Text) {
                assert !inputIsBinary : "Got Text when expecting binary input";
                assert inputIsDelimited : "received non-delimited Text record";

                Text to = (Text) value;
                String delimitedRecord = to.toString();
                if (debugEnabled)
                    logger.debug("write: writing Text record as delimited String : " + delimitedRecord);
                writeFromDelimitedString(delimitedRecord);
            }
            else if (value instanceof BytesWritable) {

                BytesWritable bw = (BytesWritable) value;

                if (inputIsBinary) {
                    if (debugEnabled) {
                        logger.debug("write: writing binary record " + Arrays.toString(bw.getBytes()));
                    }
                    writeFromFixedBytes(bw.getBytes());
                }
                else {
                    assert inputIsDelimited : "received BytesWritable that was neither binary nor delimited";
                    String delimitedString = bw.toString();
                    if (debugEnabled)
                        logger.debug("write: writing BytesWritable record as delimited String : " + delimitedString);
                    writeFromDelimitedString(delimitedString);
                }
            }

            else {
                logger.info("unsupported Value type " + value.getClass().getName());
                return;
            }
            // if we successfully wrote at least 1 record, the .sasdata file is legitimate
            deleteOnClose = false;

        }

        private void writeFromFixedBytes(byte[] bytes) throws IOException {
            if (columnInfo == null) {
                // the output and input are the same, pass through the byte array as-is

                recordBuffer.put(bytes, 0, inputRecordLength);

            }
            else {

                // columns that keep their type are copied as-is from the original byte array;
                // the others are converted to doubles.

                for (int i = 0; i < columnCount; i++) {
                    ColumnInfo versaColInfo = columnInfo[i];

                    if (!versaColInfo.convertToDouble) {
                        // The column keeps its type, so its EP bytes are copied unchanged. Columns
                        // are emitted in columnInfo order, doubles first and strings after, and
                        // offsets build up from 0.
                        recordBuffer.put(bytes, versaColInfo.epOffset, versaColInfo.epByteLength);
                    }
                    else {
                        double d = 0;

                        // Wraps only this column's bytes, so each get below reads from epOffset in
                        // the job's byte order. For example, an INT at epOffset 12 reads bytes 12
                        // to 15 and widens them to an 8-byte double.
                        ByteBuffer wb = ByteBuffer.wrap(bytes, versaColInfo.epOffset, versaColInfo.epByteLength);
                        wb.order(byteOrder);

                        switch (versaColInfo.epColumnType) {
                            case TINYINT: {
                                byte tinyInt = wb.get();
                                d = tinyInt;
                                break;
                            }
                            case SMALLINT: {
                                short smallInt = wb.getShort();
                                d = smallInt;
                                break;
                            }
                            case INT: {
                                int intx = wb.getInt();
                                d = intx;
                                break;
                            }

                            case BIGINT: {
                                long bigInt = wb.getLong();
                                d = bigInt;
                                break;
                            }
                            case REAL: {
                                float real = wb.getFloat();
                                d = real;
                                break;
                            }
                            // An unknown type still writes d = 0, so the output record stays
                            // aligned to its 8-byte slot.
                            default:
                                // we shouldn't be here.
                                logger.error("Invalid ep col type:" + versaColInfo.epColumnType);
                        }
                        recordBuffer.putDouble(d);
                    }
                }
            }
            // Always writes outputRecordLength bytes from the start of the buffer, whatever was
            // put this record. Padding bytes past the last column keep whatever an earlier record
            // left there, or zeros from allocation.
            out.write(recordBuffer.array(), 0, outputRecordLength);
        }

        private void writeFromDelimitedString(String delimitedRecord) throws UnsupportedEncodingException, IOException {

            String[] fields = CodeAcceleratorHelper.splitString(delimitedRecord, fieldSeparator, textQual, columnCount);
            assert fields.length == columnCount : "Record '" + delimitedRecord + "' : fields found [" + fields.length
                    + "] did not match expected columnCount [" + columnCount + "]";
            double dval;
            String sval;

            for (int i = 0; i < columnCount; i++) {

                // Here columnInfo is non-null because DELIMITED input forces reorderColumns to
                // return a mapping. epColumnNumber maps the output slot back to its field in the
                // split record.
                ColumnInfo colInfo = columnInfo[i];

                if (colInfo.dataType == ColumnInfo.DOUBLE_TYPE) {
                    try {
                        dval = Double.parseDouble(fields[colInfo.epColumnNumber]);
                        recordBuffer.putDouble(dval);
                    }
                    catch (NumberFormatException nfe) {
                        // handle ".",".A"-".Z", and "._"
                        sval = fields[colInfo.epColumnNumber];
                        // A NumberFormatException lands here for any non-numeric text. Only null,
                        // "." and "." followed by one of A-Z or "_" are written as the 8-byte NAN
                        // pattern in the writer's byte order. Any other text rethrows, which fails
                        // the record.
                        if (sval == null || (sval != null && sval.matches("^\\.[_A-Z]?"))) {
                            if (isLittleEndian) {
                                recordBuffer.put(NAN_LITTLE);
                            }
                            else {
                                recordBuffer.put(NAN_BIG);
                            }
                        }
                        else {
                            throw nfe;
                        }
                    }
                }
                else if (colInfo.dataType == ColumnInfo.STRING_TYPE) {
                    sval = fields[colInfo.epColumnNumber];
                    int fieldLength = colInfo.versaByteLength;

                    // left justify and blank pad the field
                    String f = String.format("%1$-" + fieldLength + "s", sval);
                    recordBuffer.put(f.getBytes(encoding));
                }
            }

            out.write(recordBuffer.array(), 0, outputRecordLength);

        }

    }

    /**
     * A mapping of new output columns to the corrresponding EP columns.
     */
    private static class ColumnInfo {

        /**
         * These are mutable statics, compared by value; they are not meant to change.
         */
        public static int DOUBLE_TYPE = 1;
        public static int STRING_TYPE = 2;

        int dataType;

        // versaByteLength is the new length of this column in the new output record
        int versaByteLength;
        // the ordinal of this column.
        int epColumnNumber;

        // the source ep Column
        int epOffset;
        int epByteLength;
        // the type is needed in order to find the types that differ from doubles (double is only applicable to doubles,
        // obviously )
        boolean convertToDouble;
        EP_COL_TYPE epColumnType;

        public ColumnInfo() {
            super();
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("ColumnInfo [ ");
            s.append("EP Column Number ");
            s.append(epColumnNumber);
            s.append(" is a ");
            if (dataType == DOUBLE_TYPE) {
                s.append("Double");
                if (convertToDouble) {
                    s.append(" (converted from ");
                    s.append(epColumnType);
                    s.append(" of ");
                    s.append(epByteLength);
                    s.append(" bytes ) ");
                }
            }
            else {
                s.append("String");
            }
            s.append(" of length ");
            s.append(epByteLength);
            s.append(" at offset ");
            s.append(epOffset);
            s.append(" ] ");

            return s.toString();
        }
    }

    /**
     * An enumeration of all the HDMD data types that are allowed to pass through to the output side of
     * VersaOutputFormat.
     * <p>
     * Each enum has fields that represent the bytelengths of the given type ( this is only for the EP doubles ) The EP
     * types that need to be converted to doubles ( via the byte[] manipulation methods of ByteBuffer ) is contained in
     * the field convertToDouble.
     * 
     */
    enum EP_HDMD_Type {
        // data for bytelengths and double conversion
        DOUBLE(8, false, "", EP_COL_TYPE.OTHER, true), TINYINT(1, true, "", EP_COL_TYPE.TINYINT, false), SMALLINT(2,
                true, "", EP_COL_TYPE.SMALLINT, false), INT(4, true, "", EP_COL_TYPE.INT, false), BIGINT(8, true, "",
                EP_COL_TYPE.BIGINT, false), DATE(8, false, "DATE9.0", EP_COL_TYPE.OTHER, true), TIME(8, false,
                "TIME8.0", EP_COL_TYPE.OTHER, true), TIMESTAMP(8, false, "DATETIME19.2", EP_COL_TYPE.OTHER, true), REAL(
                4, true, "", EP_COL_TYPE.REAL, false),

        // variable length / char types
        CHAR(-1, false, "", EP_COL_TYPE.OTHER, true), VARCHAR(-1, false, "", EP_COL_TYPE.OTHER, false);

        private final int expectedLength;
        private final String fmt;
        private final boolean convertToDouble;
        private final EP_COL_TYPE epColumnType;
        private final boolean supported;

        EP_HDMD_Type(int len, boolean conv, String fmt, EP_COL_TYPE type, boolean supported) {
            expectedLength = len;
            this.fmt = (fmt != null ? fmt.trim() : "");
            convertToDouble = conv;
            epColumnType = type;
            this.supported = supported;
        }

        public EP_COL_TYPE getEPColumnType() {
            return epColumnType;
        }

        /**
         * get the expected byte length of this type. -1 means the byte length of the EP column is variable.
         * 
         * @return the expected byte length of the EP data type
         */
        public int getExpectedLength() {
            return expectedLength;
        }

        /**
         * get the default format for this type. This is only applicable for temporal data.
         * 
         * @return the default format for this type ( if any )
         */
        public String getFormat() {
            return fmt;
        }

        /**
         * should this type be converted to a double
         * 
         * @return true if this type needs to be converted to a double
         */
        public boolean convertToDouble() {
            return convertToDouble;
        }

        /**
         * Returns if the type is supported.
         * 
         * @return if the type is supported
         */
        public boolean isSupported() {
            return supported;
        }
    }

}

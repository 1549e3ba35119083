package com.ralnoro.hadoop.ep.spd;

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
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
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
 * SPD V9 Output record writer
 * <p>
 * Writes MapReduce output in SPDS V9 format
 */
@SuppressWarnings("deprecation")
public class SPDOutputFormat<K,V> extends FileOutputFormat<K,V> implements PluggableOutputFormat<K,V> {

  private static final Logger logger = Logger.getLogger(SPDOutputFormat.class);
  /**
   * This is shared by all instances. It serializes writer setup and guards the once-per-JVM HDMD
   * flag.
   */
  private static final byte[] hdmdLock = new byte[0];
  private static volatile boolean isOutputHDMDCreated = false;
  private final boolean debugEnabled = logger.isDebugEnabled();

  final static String SPD_FILE_TYPE = "dpf";
  final static String SPD_FILE_EXTENSION = "spds9";

  private static final String EP_INTERMEDIATE_HDMD = "/EP_OUTPUT_HDMD";
  private ByteOrder byteOrder;
  private static final int SIZEOF_DOUBLE = Double.SIZE / Byte.SIZE;
  private static final int SIZEOF_BYTE = Byte.SIZE / Byte.SIZE;
  private static final int SIZEOF_SHORT = Short.SIZE / Byte.SIZE;
  private static final int SIZEOF_INT = Integer.SIZE / Byte.SIZE;
  private static final int SIZEOF_LONG = Long.SIZE / Byte.SIZE;
  private static final int SIZEOF_FLOAT = Float.SIZE / Byte.SIZE;




  public static String getIntermediateHDMD(JobConf conf) {
    // The intermediate HDMD sits beside the work output path, in its parent directory, under the
    // fixed name EP_OUTPUT_HDMD.
    return getWorkOutputPath(conf).getParent() + EP_INTERMEDIATE_HDMD;
  }

  public static boolean isSPDOutputFormat(JobConf conf) {
    String ofClass = conf.get("mapred.output.format.class", "");
    // This matches on the class-name suffix only, so any output format class ending in
    // SPDOutputFormat qualifies.
    return ofClass.trim().endsWith("SPDOutputFormat");
  }

  public static void validateSPDColumnTypes(MetadataInfo epMetadata, ResourceBundle resourceBundle) {
    if (epMetadata != null) {
      ColumnMetadataInfo[] outputColumns = epMetadata.getColumns();
      for (ColumnMetadataInfo column : outputColumns) {
        String type = column.getType();
        if (!isSupportedEPType(type)) {
          {
            String msgDetail = MessageFormat.format(resourceBundle.getString("writer.spd.invalid.coltype.error.fmt.txt"),
                    type);
            logger.error(msgDetail);
            if (logger.isDebugEnabled()) {
              logEPMetadata(epMetadata);
            }
            throw new CodeAcceleratorException(resourceBundle.getString("writer.spd.unsupported.coltype.error.fmt.txt"));
          }          
        }
      }
    }
  }
  
  private static boolean isSupportedEPType(String type) {
    boolean isSupported = false;
    EP_HDMD_Type epType = null;
    try {
      // The name is upper-cased before lookup. Unknown names count as unsupported instead of
      // throwing. VARCHAR is a known type but is marked unsupported.
      epType = EP_HDMD_Type.valueOf(type.toUpperCase());
      isSupported = epType.isSupported();
    } catch (IllegalArgumentException e) {
      // isSupported will be false;
    }
    return isSupported;
  }
  
  @Override
  public RecordWriter<K, V> getRecordWriter(FileSystem ignored, JobConf jobConf, String name,
          Progressable progress) throws IOException {
    // The map side gets no writer. Output is produced only by the reduce-side overload.
    if (jobConf.getBoolean("mapred.task.is.map", false)) {
      if (debugEnabled) {
        logger.debug("getRecordWriter called from mapper, returning null");
      }
      return null;
    }
    return getRecordWriter(jobConf, name, progress, (MetadataInfo)null);
  }

  // this will be called from the reduceTask;
  @Override
  public RecordWriter<K, V> getRecordWriter(JobConf jobConf, String name,
          Progressable progress, MetadataInfo epMetadataInfo) throws IOException {

    // synchronized since this thread can be used from multiple
    // reducers
    synchronized (hdmdLock) {
      // rb and byteOrder are instance fields set inside this block and read by later steps and by
      // the new writer. The shared lock keeps calls made through this method from interleaving
      // those settings.
      rb = MapperUtil.getResourceBundle(jobConf);
      epMetadataInfo = processEPMetadata(epMetadataInfo, jobConf);
      Hdmd spdHdmd = getHdmdFromMetadataInfo(epMetadataInfo, FileOutputFormat.getOutputPath(jobConf).toUri().getPath());
      // DELIMITED records always need the column information
      ColumnInfo[] columnInfo = reorderColumns(spdHdmd.getColumns().getColumn(), epMetadataInfo.getColumns(),
          "DELIMITED".equalsIgnoreCase(epMetadataInfo.getRecordFormat()));
      Path spdFilePath = getSpdDpfPath(jobConf, name);
      FileSystem fs = spdFilePath.getFileSystem(jobConf);
      // Passing false for overwrite makes a second attempt at the same task output path fail
      // instead of replacing the file.
      FSDataOutputStream fileOut = fs.create(spdFilePath, false);

      // Only the first writer in this JVM writes the SPD HDMD. Later writers skip it until
      // resetOutputHDMDCreated clears the flag. The flag is set after the write, so a failed
      // write is retried by later writers.
      if (!isOutputHDMDCreated) {
        writeSPDHDMD(jobConf, spdHdmd);
        isOutputHDMDCreated = true;
      }

      // The record length is the padded SPD length from the HDMD, not the EP input record length.
      return new SPDRecordWriter<K, V>(fileOut, columnInfo, Integer.parseInt(spdHdmd.getReclen()), byteOrder,
            epMetadataInfo, jobConf, spdFilePath);
    }
  }
  
  public static void resetOutputHDMDCreated() {
    synchronized (hdmdLock) {
      isOutputHDMDCreated = false;
    }
  }

  /*
   * Writes Hdmd. If the METADATA directory variable is an existing directory then
   * the file name (<SPD_OUT_FILE_NAME>.sashdmd) will be based off of the
   * SPD_OUT_FILE_NAME. If SPD_OUT_FILE_NAME is not set then the default file
   * name (spdData.sashdmd) will be used. If however, the METADATA directory
   * variable is not an existing directory then it will be used as the hdmd file
   * name and SPD_OUT_FILE_NAME will be ignored.
   */
  private void writeSPDHDMD(JobConf jobConf, Hdmd spdHdmd)
          throws IOException {

    Path spdHdmdPath = null;
    FSDataOutputStream hdmdOut = null;
    String spdHdmdName = null;
    String metaDir = jobConf.get(InputParms.SPD_OUTPUT_METADATA.getConfigParm());
    // SPD_OUTPUT_METADATA takes precedence. SAS_EP_OUTPUT_METADATA is used when it is unset or
    // blank.
    if (metaDir == null || metaDir.trim().length() == 0) {
      metaDir = jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
      logger.info("Using SAS_EP_OUTPUT_METADATA " + metaDir);
    } else {
      logger.info("Using SPD_OUTPUT_METADATA " + metaDir);
    }
    boolean isExist;
    boolean isDir = false;
    try {
      Path metaDirPath = new Path(metaDir);
      isExist = metaDirPath.getFileSystem(jobConf).exists(metaDirPath);
      if (isExist) {
        FileStatus fileStatus = metaDirPath.getFileSystem(jobConf).getFileStatus(metaDirPath);
        isDir = fileStatus.isDirectory();
      }
      /*
       * If the metaDir is an existing directory, write the default file name.
       * If the metaDir is not an existing directory, assume it is meant to be a file name.
       */
      if (isExist && isDir) {
        spdHdmdName = jobConf.get(InputParms.SPD_OUT_FILE_NAME.getConfigParm(), "spdData");
        spdHdmdName = spdHdmdName + ".sashdmd";
        spdHdmdName = metaDir + "/" + spdHdmdName;
      } else {
        spdHdmdName = metaDir;
      }
      logger.info("SPD Output HDMD File: " + spdHdmdName);

      spdHdmdPath = new Path(spdHdmdName);
      try {
        // write the hdmd file only if it does not already exist
        if (!(spdHdmdPath.getFileSystem(jobConf).exists(spdHdmdPath))) {
          hdmdOut = spdHdmdPath.getFileSystem(jobConf).create(spdHdmdPath, false);
          if (null == hdmdOut) {
            // report any error
            {
              String msgDetail = MessageFormat.format(rb.getString("communication.server.output.metadata.file.write.error.fmt.txt"), spdHdmdPath);
              logger.error(msgDetail);
              throw new IOException(msgDetail);
          }
          }
          // write hdmd file
          byte[] xml = HdmdFactory.createXml(spdHdmd);
          if (debugEnabled) {
            logger.debug("Generated SPD HDMD File: ");
            logger.debug(new String(xml, StandardCharsets.UTF_8));
          }
          hdmdOut.write(xml);
        } else {
          if (debugEnabled) {
            logger.debug("SPD HDMD file already exists, skip writing of hdmd file.");
          }
        }
      } catch (FileAlreadyExistsException e1) {
        // OK, ready to proceed as if the file was written; this typically occurs
        // if another reducer writes the hdmd metadata before we do
        {
          String msgDetail = MessageFormat.format(rb.getString("metadata.file.already.exists.warning.txt"), spdHdmdPath);
          logger.info(msgDetail);
        logger.info(e1.getMessage());
      }
        hdmdOut = null;
      } catch (AlreadyBeingCreatedException e2) {
        // OK, ready to proceed as if the file was written
        {
          String msgDetail = MessageFormat.format(rb.getString("metadata.file.is.already.being.created.warning.txt"), spdHdmdPath);
          logger.info(msgDetail);
          logger.info(e2.getMessage());
        }
        hdmdOut = null;
      } catch (LeaseExpiredException e3) {
        // OK, ready to proceed as if the file was written
        {
          String msgDetail = MessageFormat.format(rb.getString("metadata.file.is.already.being.created.warning.txt"), spdHdmdPath);
          logger.info(msgDetail);
        logger.info(e3.getMessage());
      }
        hdmdOut = null;
      } catch (IOException e4) {
        logger.error(e4.getMessage());
        throw e4;
      }
    } finally {
      try {
        if (hdmdOut != null) {
          hdmdOut.close();
        }
      } catch (IOException e) {
        logger.error(e.getMessage());
      }
    }
  }

  /**
   * build the path for the SPD file
   * 
   * @param jobConf
   * @param name
   * @return the Path to the SPD DPF file for the current reducer
   */
  protected Path getSpdDpfPath(JobConf jobConf, String name) throws IOException {
    String spdFileName = getSPDFilename(name, jobConf);
    Path spdFilePath = FileOutputFormat.getTaskOutputPath(jobConf, spdFileName);
    if (debugEnabled) {
      logger.debug("getRecordWriter generated spd output file name "
              + spdFilePath.toString());
    }
    return spdFilePath;
  }

  /**
   * open and read the EP Metadata from the output format object or if it is
   * not present, from the EP Intermediate HDMD file
   *
   * check the format and endian; if the record format is not FIXED, an
   * IOException is thrown.
   *
   * @param epMetadataInfo - maybe null
   * @param jobConf
   * @return new or reused epMetadataInfo
   * @throws IOException
   */
  private MetadataInfo processEPMetadata(MetadataInfo epMetadataInfo,
          JobConf jobConf) throws IOException {
    // if the metadata was not handed to us in the OutputFormat object open the
    // HDMD of the EP temp file
    if (epMetadataInfo == null) {
      String epMetaName = getIntermediateHDMD(jobConf);
      if (debugEnabled) {
        logger.debug("Reading EP HDMD from file : " + epMetaName);
      }
      int maxRetries = jobConf.getInt(InputParms.SPD_OUTPUT_MDREAD_MAX_RETRIES.getConfigParm(),
              10);
      int retryInterval = jobConf.getInt(InputParms.SPD_OUTPUT_MDREAD_RETRY_MILLIS.getConfigParm(),
              250);
      int retryCount = 0;
      // Setting retryCount to maxRetries on success ends the loop. Only a SAXParseException at the
      // root of the cause chain is retried, since that is how a partly written HDMD file shows up.
      // Any other error, or the last attempt, ends as a ReducerException.
      while (retryCount < maxRetries) {
        try {
          retryCount += 1;
          epMetadataInfo = CodeAcceleratorHelper.getMetadataFromFile(jobConf, epMetaName);

          // no error, stop trying
          retryCount = maxRetries;
        } catch (Exception e) {
          // this can take a few retries depending on 
          // whether the hdmd file already exists or in the process of being created.
          Throwable originalCause = e;
          for (Throwable th = e.getCause(); th != null; th = th.getCause()) {
            originalCause = th;
          }
          if (retryCount < maxRetries && originalCause instanceof SAXParseException) {
            try {
              Thread.sleep(retryInterval);
            } catch (InterruptedException e1) {
              throw new ReducerException(e1);
            }
          } else {
            throw new ReducerException(e);
          }
        }
      }
      // This is reached when maxRetries is zero or less and no read was tried, leaving the
      // metadata unset.
      if (epMetadataInfo == null) {
        throw new ReducerException(MessageFormat.format(rb.getString("ca.spd.metadata.read.err.txt"), epMetaName));
      }
    }
    if(debugEnabled) {
      logEPMetadata(epMetadataInfo);
    }
    String recfm = epMetadataInfo.getRecordFormat();
    if (debugEnabled) {
      logger.debug("getRecordWriter determined EP output records to be of filetype "
              + epMetadataInfo.getFileType() + " and recfm " + recfm);
    }
    // Only FIXED record formats pass, so any metadata that reaches the rest of getRecordWriter is
    // FIXED.
    if (!("FIXED".equalsIgnoreCase(recfm))) {
      throw new IOException(MessageFormat.format(
              rb.getString("spd.unsupported.meta.filetype.txt"),
              epMetadataInfo.getFileType(), recfm));
    }

    String metaEndian = epMetadataInfo.getBigendian();
    // When the metadata gives no byte order, the SAS_EP_LITTLE_ENDIAN setting decides, defaulting
    // to little endian. An explicit bigendian value in the metadata overrides the setting.
    if (metaEndian == null) {
      // make decision based upon defaults
      String littleEndianStr = jobConf.get(
              InputParms.SAS_EP_LITTLE_ENDIAN.getConfigParm(), "TRUE");
      if (Boolean.valueOf(littleEndianStr)) {
        byteOrder = ByteOrder.LITTLE_ENDIAN;
      } else {
        byteOrder = ByteOrder.BIG_ENDIAN;
      }
    } else if (Boolean.valueOf(metaEndian)) {
      byteOrder = ByteOrder.BIG_ENDIAN;
    } else {
      byteOrder = ByteOrder.LITTLE_ENDIAN;
    }

    if (debugEnabled) {
      logger.debug("getRecordWriter determined endian to be "
              + byteOrder.toString());
    }

    return epMetadataInfo;
  }

  private static void logEPMetadata(MetadataInfo epMetadataInfo) {
    // print out the EP hdmd if we can
    logger.debug("HDMD from EP Output:");
    byte[] xml = epMetadataInfo.getHdmdBytes();
    if (xml != null && xml.length > 0) {
      logger.debug(new String(xml, StandardCharsets.UTF_8));
    } else {
      StringBuilder sb = new StringBuilder(256);
      // come up with a best guess of what the HDMD contains
      sb.append("\tFILETYPE: "); sb.append(epMetadataInfo.getFileType());
      sb.append("\n\tRECFM: ");  sb.append(epMetadataInfo.getRecordFormat());
      sb.append("\n\tRECORDLENGTH: "); sb.append(epMetadataInfo.getRecordLength());
      sb.append("\n\tENCODING: "); sb.append(epMetadataInfo.getEncoding());
      sb.append("\n\tCOLUMNS: ");
      ColumnMetadataInfo columns[] = epMetadataInfo.getColumns();
      for (ColumnMetadataInfo column : columns) {
          sb.append("\n\t\tCOLUMN ");sb.append(column.getOrdinal());
          sb.append("\n\t\tNAME : ");sb.append(column.getName());
          sb.append("\n\t\tOFFSET : ");sb.append(column.getOffset());
          sb.append("\n\t\tCTYPE : ");sb.append(column.getCtype());
          sb.append("\n\t\tDATATYPE : ");sb.append(column.getDataType());
          sb.append("\n\t\tBYTELENGTH : ");sb.append(column.getByteLength());
          sb.append("\n\t\tCHARLENGTH : ");sb.append(column.getCharLength());
      }
      logger.debug(sb.toString());
    }
  }

  /**
   * generate the SPD Filename for the output of the current reducer
   * returns dataFileName.dpf.pathhash.partnum.1.spds9
   *
   * the part number is taken from the last '-' separated part of the
   * incoming name parameter
   *
   * @param name the task output name
   * @return the SPD file name
   */
  private String getSPDFilename(String name, JobConf jobConf) {
    // The part number is the text after the last '-'. Parsing it drops leading zeros, so
    // "part-00003" yields "3". A non-numeric tail throws NumberFormatException.
    String nameParts[] = name.split("-");
    String file_incr_part = nameParts[nameParts.length - 1];
    long l = Long.parseLong(file_incr_part); // strip any leading zeros
    file_incr_part = String.valueOf(l);

    // name the pieces
    final String dot = ".";
    final String SPD_VERSION_3 = "1";

    // a few of the options are really just compabitibilty options.
    String dataName = jobConf.get(InputParms.SPD_OUT_FILE_NAME.getConfigParm(), null);
    if (dataName == null) {
      dataName = "spdData";
      if (logger.isInfoEnabled()) {
        logger.info("The configuration option "
                + InputParms.SPD_OUT_FILE_NAME.getConfigParm()
                + " was not specified;  Defaulting SPD output filename to "
                + "spdData.");
      }
    }
    // get hashed code of the job output directory
    String hashSum = getHashedPath(FileOutputFormat.getOutputPath(jobConf));

    // all the parts together.
    String spdFileName = dataName + dot + "dpf" /* SPD_FILE_TYPE */
            + dot
            + hashSum
            + dot
            + file_incr_part
            + dot + SPD_VERSION_3 + dot + "spds9" /* SPD_FILE_EXTENSION */;
    logger.info("SPD output file name: " + spdFileName);
    return spdFileName;
  }

  /**
   * Generates a hex hash sum from the name of the job output path.
   * 
   * @param outputPath - to hash
   * @return hashsum of the paths
   */
  private String getHashedPath(Path outputPath) {
    // Path.getName returns only the final path component, so the split normally yields a single
    // part. The hash then reduces to that name's hashCode.
    String pathName = outputPath.getName();
    String sep = "/";
    String[] outpathParts = pathName.split(sep);
    int hash = 0;
    int ii = 1;
    for (String part : outpathParts) {
      int h = part.hashCode();
      // Each part's hashCode is weighted by its 1-based position. Overflow wraps silently, and the
      // hex form of a negative sum has 8 digits.
      hash += h * ii++;
    }
    return Integer.toHexString(hash);
  }

  /*
   * If the client has ordered the columns such that the double columns are all
   * grouped at the beginning of the record, then we do not need to do anything.
   * Otherwise, we must re-order the columns because the SPD File format
   * requires this ordering.
   *
   * We are given all of the columns to write and each column may already have
   * an offset. This offset is only used if the client has not re-ordered the
   * columns. If the columns need to be re-ordered then the offsets need to be
   * re-computed.
   *
   * The original EP metadata will contain the the byte lengths for each column
   * and offsets for each column.
   *
   * Returns null if no reordering or conversion is needed.
   */
  private ColumnInfo[] reorderColumns(List<Hdmd.Columns.Column> columns, ColumnMetadataInfo[] epColumns, boolean forceReorder) throws IOException {
    boolean reorderNeeded = forceReorder;
    int columnCount = columns.size();
    ColumnInfo[] columnInfo = new ColumnInfo[columnCount];
    int offset = 0;
    int colIndex = 0;
    // double must be the start of the record
    for (int i = 0; i < columnCount; i++) {
      Hdmd.Columns.Column col = columns.get(i);
      if (isDoubleType(col.getType())) {
        ColumnInfo info = new ColumnInfo();
        // epColumns[i] must line up with columns.get(i). Both come from the same EP column array
        // in the same order.
        reorderNeeded = fillColumnInfo(info, offset, col, ColumnInfo.DOUBLE_TYPE, i, epColumns[i], reorderNeeded);
        columnInfo[colIndex++] = info;
        offset += info.spdByteLength;
      }
    }
    // non double types are stored at the end of the record.
    if (colIndex < columnCount) {
      for (int i = 0; i < columnCount; i++) {
        Hdmd.Columns.Column col = columns.get(i);
        if (!isDoubleType(col.getType())) {
          ColumnInfo info = new ColumnInfo();
          reorderNeeded = fillColumnInfo(info, offset, col, ColumnInfo.STRING_TYPE, i, epColumns[i], reorderNeeded);
          columnInfo[colIndex++] = info;
          offset += info.spdByteLength;
        }
      }
    }
    if (debugEnabled) {
      if (!reorderNeeded) {
        logger.debug("No reording of colulmns is necessary; EP Output "
                + "records will be writted 'as-is'");
      } else {
        logger.debug("column information: " + Arrays.toString(columnInfo));
      }
    }
    // A null return means every column keeps its EP offset and no numeric conversion is needed, so
    // records can be copied unchanged.
    return reorderNeeded ? columnInfo : null;
  }

  /**
   * gather ColumnInfo for the specified column
   *
   * @param info
   * @param offset
   * @param spdCol
   * @param columnType (Double or String)
   * @param epColumnNumber
   * @param epColumn
   * @param reorderNeeded
   * @return true if the record needs reordering or conversion
   * @throws IOException
   */
  private boolean fillColumnInfo(ColumnInfo info, final int offset, Hdmd.Columns.Column spdCol, final int columnType,
          final int epColumnNumber, ColumnMetadataInfo epColumn,
          boolean reorderNeeded) throws IOException {
    int columnEpOffset = 0;
    Integer intOffset = spdCol.getOffset();
    if (intOffset != null) {
      columnEpOffset = intOffset;
    }
    // A column whose computed SPD offset differs from its EP offset forces reordering. The HDMD
    // column is updated in place so the written HDMD matches the packed record.
    if (columnEpOffset != offset) {
      reorderNeeded = true;
      spdCol.setOffset(offset);
    }
    info.dataType = columnType;
    info.epColumnNumber = epColumnNumber;
    info.spdByteLength = spdCol.getBytelength();
    info.epOffset = columnEpOffset;
    info.epByteLength = epColumn.getByteLength();

    if (columnType == ColumnInfo.DOUBLE_TYPE) {
      String type = epColumn.getType();
      EP_HDMD_Type epType = null;
      try {
        // The name is upper-cased before lookup, as in isSupportedEPType.
        epType = EP_HDMD_Type.valueOf(type.toUpperCase());
      } catch (IllegalArgumentException e) {
        String msgDetail = MessageFormat.format(rb.getString("writer.spd.invalid.coltype.error.fmt.txt"), type);
        throw new IOException(msgDetail);
      }
      // Integer and REAL columns must be widened to doubles. That alone forces per-column copying
      // even when the offsets already match.
      info.convertToDouble = epType.convertToDouble();
      info.epColumnType = epType.getEPColumnType();
      if (info.convertToDouble) {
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
    // Every type other than CHAR and VARCHAR, including null-free unknown names, counts as a
    // double. A null type counts as character.
    return (!type.equals("CHAR") && !type.equals("VARCHAR"));
  }
  
  /**
   * create a HDMD object for the SPD output; this is based on the metadata of
   * the EP output
   * 
   * @param epOutputMetaInfo
   * @param dpfOutputDir
   * @return the SPD hdmd
   * @throws IOException 
   */
  private Hdmd getHdmdFromMetadataInfo(MetadataInfo epOutputMetaInfo, String dpfOutputDir) throws IOException {
    // create the hdmd and set some basic properties
    ObjectFactory objectFactory = new ObjectFactory();
    Hdmd spdHdmd = objectFactory.createHdmd();

    // default encoding, char columns must match it if they have an encoding set
    int hdmdCEI = epOutputMetaInfo.getCEI();
    String hdmdEncoding = epOutputMetaInfo.getEncoding();

    if (hdmdEncoding != null) {
      hdmdEncoding = hdmdEncoding.toUpperCase();
    }

    // walk through all the columns named and add them to the hdmd
    ColumnMetadataInfo epColumns[] = epOutputMetaInfo.getColumns();
    int columnCount = epColumns.length;
    Hdmd.Columns hdmd_columns = objectFactory.createHdmdColumns();
    spdHdmd.setColumns(hdmd_columns);
    List<Hdmd.Columns.Column> columnList = hdmd_columns.getColumn();
    int recordLength = 0;
    boolean numericData = false;
    for (int i = 0; i < columnCount; i++) {
      ColumnMetadataInfo epOutCol = epColumns[i];
      Hdmd.Columns.Column spdCol = objectFactory.createHdmdColumnsColumn();
      columnList.add(spdCol);
      spdCol.setName(epOutCol.getName());
      spdCol.setOffset((int) epOutCol.getOffset());
      spdCol.setCType(epOutCol.getCtype());
      String epFmt = epOutCol.getFormat();
      spdCol.setFormat(epFmt);
      spdCol.setInformat(epOutCol.getInFormat());

      String type = epOutCol.getType();
      int colByteLen = epOutCol.getByteLength();
      int colCharLen = epOutCol.getCharLength();
      final int colLen;
      if (isDoubleType(type)) {
        numericData = true;
        // ===================================================================
        // The output of EP will be converted into DOUBLE for SPD reader
        // ===================================================================
        EP_HDMD_Type epType = null;
        try {
          epType = EP_HDMD_Type.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
          String msgDetail = MessageFormat.format(rb.getString("writer.spd.invalid.coltype.error.fmt.txt"), type);
          throw new IOException(msgDetail);
        }
        spdCol.setType("DOUBLE");
        spdCol.setCType("DOUBLE"); // even if not supplied by user
        if (epType.convertToDouble()) {
          if (debugEnabled) {
            logger.debug("ep column " + i + "was not originally a double: " + type);
          }
          // =================================================================
          // The EP type does not match the SPD type (Double); check the EP
          // length. If it does not match the expected length, something is
          // wrong, throw an exception. Otherwise convert it
          // =================================================================
          int expectedByteLength = epType.getExpectedLength();
          if (expectedByteLength != colByteLen) {
            String msgDetail = MessageFormat.format(rb.getString("writer.spd.invalid.collen.error.fmt.txt"), type,
                expectedByteLength, colByteLen);
            throw new IOException(msgDetail);
          } else {
            colLen = SIZEOF_DOUBLE;
          }
        } else if (colByteLen > 0) {
          // =================================================================
          // Use the actual byte length reported by EP.
          // =================================================================
          colLen = colByteLen;
        } else {
          // =================================================================
          // If byte length is not provided, use default length.
          // =================================================================
          colLen = SIZEOF_DOUBLE;
        }
        String spdFmt = epType.getFormat();
        if (spdFmt.length() > 0) {
          if (epFmt == null || epFmt.trim().length() == 0) {
            // if a column type requires a format, but the user did not specify a format,
            // then set the format on the SPD hdmd based on the returned EP type.
            spdCol.setFormat(spdFmt);
          }
        }
      } else {
        // determine the encoding; default to the hdmd if no column
        // specific encoding was supplied.  Check that the column encoding equals the hdmd encoding

        String colEncoding = epOutCol.getEncoding();
        if (colEncoding != null) {
          colEncoding = colEncoding.toUpperCase();
          int colCEI = epOutCol.getCEI();
          // a column encoding was supplied, verify that the cei and the encoding match the hdmd
          if (!colEncoding.equals(hdmdEncoding) || colCEI != hdmdCEI ) {
            String epColName = epOutCol.getName();
            if (debugEnabled) {
              logger.debug("column "+ epColName + " has encoding '" + colEncoding + "' (" + colCEI + ") but the hdmd " +
                "has encoding '" + hdmdEncoding+"' ("+hdmdCEI+") ");
            }
            String msgDetail = MessageFormat.format(
                rb.getString("writer.spd.invalid.colEncoding.error.fmt.txt"), colEncoding, epColName, hdmdEncoding);

            throw new CodeAcceleratorException(msgDetail);
          }
        } else if (debugEnabled) {
          logger.debug("column encoding for column " + epOutCol.getName() + " was null, column will use the default encoding from the hdmd");
        }
        spdCol.setType("CHAR");
        spdCol.setCType("CHAR"); // even if not supplied by user

        // if a bytelength was not supplied, use charlength
        spdCol.setCharlength(colCharLen);
        // A CHAR column with no byte length uses its character length. The value is also written
        // back to the EP metadata so later reads of the byte length agree.
        if (colByteLen < 1) {
            colLen = colCharLen;
            epOutCol.setByteLength(colLen);
        } else {
          colLen = colByteLen;
        }
      }
      spdCol.setBytelength(colLen);
      recordLength += colLen;
    }
    // Records with any double are padded up to a multiple of 8 bytes. For example, 8 + 8 + 5 = 21
    // becomes 24, adding 3 pad bytes. Character-only records are not padded.
    if (numericData) {
      // now make sure that at least double (8 byte) aligned record exists
      int partial = recordLength % SIZEOF_DOUBLE;
      if (partial != 0) {
        int padLen = SIZEOF_DOUBLE - partial;
        recordLength += padLen;
        if (debugEnabled) {
          logger.debug("Record contains numberic data.  Padding " + padLen + " bytes with zeros.");
        }
      }
    }
    spdHdmd.setReclen(Integer.toString(recordLength));
    spdHdmd.setFileType(FileType.SPD);
    spdHdmd.setBigendian(epOutputMetaInfo.getBigendian());
    spdHdmd.setInputDir(dpfOutputDir);
    spdHdmd.setRecfm(RecordFormat.FIXED);
    String md = epOutputMetaInfo.getManagedData();
    if ("TRUE".equalsIgnoreCase(md)) {
      spdHdmd.setManagedData(Boolean.TRUE);
    }
    
    char tq = epOutputMetaInfo.getTextQualifierChar();
    if (tq != '\0') {
      // control characters are written as ctrl, others as value
      Hdmd.Textqual textqual = objectFactory.createHdmdTextqual();
      if (Character.isISOControl(tq)) {
        // A control-character qualifier is stored as its base-36 digit character.
        // Character.forDigit returns '\0' for values of 36 or more.
        char c = Character.forDigit(tq, 36);
        textqual.setCtrl((int)c);
      } else {
        textqual.setValue(epOutputMetaInfo.getTextQualifier());
      }
      spdHdmd.setTextqual(textqual);
    }
    String epenc = epOutputMetaInfo.getEncoding();
    if (epenc != null) {
      Hdmd.Encoding encoding = objectFactory.createHdmdEncoding();
      encoding.setValue(epenc);
      int cei = epOutputMetaInfo.getCEI();
      if (cei > 0) {
        encoding.setCei(cei);
      }
      spdHdmd.setEncoding(encoding);
    }
    return (spdHdmd);
  }

  /*
   * individual column information for performing conversion of EP DOUBLES; This
   * class is also used to communicate implicit to the SRW the order of the
   * columns in the output record. Doubles Columns are grouped at the front of
   * the record, String Columns at the end of the record.
   */
  private static class ColumnInfo {

    public static int DOUBLE_TYPE = 1;
    public static int STRING_TYPE = 2;
    // these are used for all column types
    int dataType;
    // the byte length attribute of the SPD Hdmd column metadata
    int spdByteLength;
    // the column number in the EP input record
    int epColumnNumber;
    // EP metadata begin offset for the column
    int epOffset;
    // EP metadata byte length attribute for this column
    int epByteLength;
    // unused if not DOUBLE_TYPE
    // true if the EP value (TINYINT, SMALLINT, INT, BIGINT or REAL) must be
    // converted to a double (8 bytes long)
    boolean convertToDouble;
    // if convertToDouble is true, this tells which type to convert from
    EP_COL_TYPE epColumnType;

    public ColumnInfo() {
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
      } else {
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
   * The SPD RecordWriter writes each record of output data so that all fields
   * are packed contiguously. CHAR fields are left justified and padded to the
   * required length. DOUBLE fields are native double values in the job's byte
   * order (little or big endian). Double columns precede the character columns
   * in the record.
   */
  protected static class SPDRecordWriter<K, V> implements RecordWriter<K, V> {

    private final static Logger logger = Logger.getLogger(SPDRecordWriter.class);
    private final boolean debugEnabled = logger.isDebugEnabled();
    private final boolean traceEnabled = logger.isTraceEnabled();

    /**
     * The two arrays hold the same eight bytes in opposite order, so the missing value reads the
     * same in either byte order.
     */
    final static byte[] NAN_BIG = {(byte)0xff, (byte)0xff, (byte)0xd1, (byte)0x00, 0, 0, 0, 0};
    final static byte[] NAN_LITTLE = {0, 0, 0, 0, 0, (byte)0xd1, (byte)0xff, (byte)0xff};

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
    private final Path spdFilePath;

    private boolean deleteOnClose;


    public SPDRecordWriter(DataOutputStream out, ColumnInfo[] columnInfo, int outputRecordLength,
            ByteOrder byteOrder, MetadataInfo epMetadata, JobConf jobConf, Path spdFileName) throws IOException {

      this.out = out;
      this.columnInfo = columnInfo;
      this.fieldSeparator = epMetadata.getFieldSeperatorChar();
      this.encoding = epMetadata.getEncoding();
      this.textQual = epMetadata.getTextQualifierChar();
      this.columnCount = epMetadata.getColumns().length;
      this.inputIsBinary = "FIXED".equalsIgnoreCase(epMetadata.getRecordFormat());
      this.inputIsDelimited = "DELIMITED".equalsIgnoreCase(epMetadata.getRecordFormat());
      this.isLittleEndian = byteOrder.equals(ByteOrder.LITTLE_ENDIAN);
      this.jobConf = jobConf;
      this.spdFilePath = spdFileName;
      this.deleteOnClose = true;

      this.outputRecordLength = outputRecordLength;
      this.byteOrder = byteOrder;
      this.inputRecordLength = epMetadata.getRecordLength();
      // buffer portion of output record to be written;
      this.recordBuffer = ByteBuffer.allocate(outputRecordLength);
      this.recordBuffer.order(byteOrder);
      if (debugEnabled) {
        logger.debug("New SPDRecordWriter based on EP Output of : FileType: "
                + epMetadata.getFileType() + "; Recfm: " + epMetadata.getRecordFormat());
      }
    }
    
    @Override
    public synchronized void close(Reporter reporter) throws IOException {
      // The stream is closed before the delete so the file is complete and no longer open on the
      // file system.
      out.close();
      if (deleteOnClose) {
        FileSystem fs = spdFilePath.getFileSystem(jobConf);
        fs.delete(spdFilePath, false);
      }
    }

    @Override
    public void write(K key, V value) throws IOException {
      // The buffer is reused for every record. Rewinding resets the position so each record is
      // packed from byte 0. Bytes are not cleared, so unfilled pad bytes keep values from earlier
      // records.
      recordBuffer.rewind();
      if (value == null || value instanceof NullWritable) {
        return;
      }
      if (value instanceof Text) {
        assert !inputIsBinary : "Got Text when expecting binary input";
        assert inputIsDelimited : "received non-delimited Text record";
        Text to = (Text) value;
        String delimitedRecord = to.toString();
        if (traceEnabled) {
          logger.trace("write: writing Text record as delimited String : "
                  + delimitedRecord);
        }
        writeFromDelimitedString(delimitedRecord);
      } else if (value instanceof BytesWritable) {
        BytesWritable bw = (BytesWritable) value;

        if (inputIsBinary) {
          if (traceEnabled) {
            logger.trace("write: writing binary record "
                    + Arrays.toString(bw.getBytes()));
          }
          writeFromFixedBytes(bw.getBytes());
        } else {
          assert inputIsDelimited : "received BytesWritable "
                  + "that was neither binary nor delimited";
          String delimitedString = bw.toString();
          if (traceEnabled) {
            logger.trace("write: writing BytesWritable record as delimited String : "
                    + delimitedString);
          }
          writeFromDelimitedString(delimitedString);
        }
      } else {
        logger.info("unsupported Value type " + value.getClass().getName());
        return;
      }
      // This is reached only after a record was written. A file that received no records is
      // therefore deleted on close, while any written record keeps it.
      deleteOnClose = false;
    }

    /*
     * if column info was supplied, we must adjust the column offsets in the
     * record because we may have to reorder the fields and convert numeric
     * values to doubles. Otherwise just write the record.
     */
    private void writeFromFixedBytes(byte[] bytes) throws IOException {
      // A null columnInfo means the EP layout already matches the SPD layout. The first
      // inputRecordLength bytes are then copied as one block.
      if (columnInfo == null) {
        // easy fast path;
        recordBuffer.put(bytes, 0, inputRecordLength);
      } else {
        // While we may be writing to the same column across N records, the
        // source
        // byte offset may be different. So don't move them all
        for (int i = 0; i < columnCount; i++) {
          // walk through the columns in SPD order and copy them into the
          // record
          ColumnInfo spdColInfo = columnInfo[i];
          if (!spdColInfo.convertToDouble) {
            recordBuffer.put(bytes, spdColInfo.epOffset,
                    spdColInfo.epByteLength);
          } else {
            // EP numeric value is converted to serial double
            double d = 0.0;
            // This reads the source value at its EP offset and length in the job byte order. For
            // example, a 4-byte INT at epOffset 12 reads bytes 12..15 and is widened to an 8-byte
            // double. Together with the length check in getHdmdFromMetadataInfo, this keeps each
            // read within the column.
            ByteBuffer wb = ByteBuffer.wrap(bytes, spdColInfo.epOffset, spdColInfo.epByteLength);
            wb.order(byteOrder);
            switch (spdColInfo.epColumnType) {
              case BIGINT:
                long bigInt;
                bigInt = wb.getLong();
                d = bigInt; // cast to serial double output
                break;
              case INT:
                int inti;
                inti = wb.getInt();
                d = inti; // cast to serial double output
                break;
              case SMALLINT:
                short smallInt;
                smallInt = wb.getShort();
                d = smallInt; // cast to serial double output
                break;
              case REAL:
                float real;
                real = wb.getFloat();
                d = real; // cast to serial double output
                break;
              case TINYINT:
                byte tinyInt;
                tinyInt = wb.get();
                d = tinyInt; // cast to serial double output
                break;
              default:
                break;
            }
            recordBuffer.putDouble(d);
          }
        }
      }
      // Writes exactly outputRecordLength bytes, so any tail beyond the last column is emitted
      // as-is from the buffer array. That covers the double-alignment pad counted in the record
      // length.
      out.write(recordBuffer.array(), 0, outputRecordLength);
    }

    private void writeFromDelimitedString(String delimitedRecord)
            throws UnsupportedEncodingException, IOException {
      String[] fields = CodeAcceleratorHelper.splitString(delimitedRecord,
              fieldSeparator, textQual, columnCount);
      assert fields.length == columnCount : "Record '" + delimitedRecord
              + "' : fields found [" + fields.length
              + "] did not match expected columnCount [" + columnCount + "]";

      // The loop walks columnInfo in SPD order, doubles first, and picks each source field by
      // epColumnNumber. A null columnInfo would fail here, so delimited input depends on
      // reorderColumns being forced.
      for (int i = 0; i < columnCount; i++) {
        ColumnInfo colInfo = columnInfo[i];
        if (colInfo.dataType == ColumnInfo.DOUBLE_TYPE) {
          try {
            double dval = Double.parseDouble(fields[colInfo.epColumnNumber]);
            recordBuffer.putDouble(dval);
          } catch (NumberFormatException nfe) {
            // handle system missing values like .A, .B, .C, ... ,.Z, ._, .
            // the .value will be converted.
            String sval = fields[colInfo.epColumnNumber];
            // A null field, a lone ".", or "." followed by one of _ or A-Z is a missing value and
            // is written as the fixed missing-value bit pattern. Any other unparsable text
            // rethrows the NumberFormatException.
            if (sval == null || sval.matches("^\\.[_A-Z]?")) {
              // the ' out of range' value for a numeric variable
              if (isLittleEndian) {
                recordBuffer.put(NAN_LITTLE);
              } else {
                recordBuffer.put(NAN_BIG);
              }
            } else {
              throw nfe; // return the error
            }
          }
        } else if (colInfo.dataType == ColumnInfo.STRING_TYPE) {
          String sval = fields[colInfo.epColumnNumber];
          int fieldLength = colInfo.spdByteLength;
          // The string is left-justified and space-padded to spdByteLength characters. A longer
          // value is not truncated, and multibyte encodings can yield more bytes than
          // spdByteLength. Either overruns the column and can overflow recordBuffer.
          String f = String.format("%1$-" + fieldLength + "s", sval);
          recordBuffer.put(f.getBytes(encoding));
        }
      }
      out.write(recordBuffer.array(), 0, outputRecordLength);
    }

  }

  /*
   * Mapping of EP types to SPD types.
   * All types except CHAR and VARCHAR are written as DOUBLE on the SPD side.
   * TINYINT, SMALLINT, INT, BIGINT and REAL values are converted to doubles
   * and must have their expected byte length.
   * DATE, TIME and TIMESTAMP get a default SAS format if the user did not
   * specify one.
   *
   * EP_HDMD_Type.xx.isSupported() indicates which EP types are allowed.
   */
  enum EP_HDMD_Type {

    /**
     * The arguments are the expected byte length, whether the value must be widened to double, the
     * default SAS format, the source type for conversion, and whether the type is accepted by
     * validateSPDColumnTypes.
     */
    DOUBLE(Double.SIZE / Byte.SIZE, false, "", EP_COL_TYPE.OTHER, true),
    TINYINT(Byte.SIZE / Byte.SIZE, true, "", EP_COL_TYPE.TINYINT, false),
    SMALLINT(Short.SIZE / Byte.SIZE, true, "", EP_COL_TYPE.SMALLINT, false),
    INT(Integer.SIZE / Byte.SIZE, true, "", EP_COL_TYPE.INT, false),
    BIGINT(Long.SIZE / Byte.SIZE, true, "", EP_COL_TYPE.BIGINT, false),
    DATE(Double.SIZE / Byte.SIZE, false, "DATE9.0", EP_COL_TYPE.OTHER, true),
    TIME(Double.SIZE / Byte.SIZE, false, "TIME8.0", EP_COL_TYPE.OTHER, true),
    TIMESTAMP(Double.SIZE / Byte.SIZE, false, "DATETIME19.2", EP_COL_TYPE.OTHER, true),
    REAL(Float.SIZE / Byte.SIZE, true, "", EP_COL_TYPE.REAL, false),
    CHAR(-1, false, "", EP_COL_TYPE.OTHER, true),
    VARCHAR(-1, false, "", EP_COL_TYPE.OTHER, false);
    private final int expectedLength;
    private final String fmt;
    private final boolean convertToDouble;
    private final EP_COL_TYPE epColumnType;
    private final boolean supported;

    EP_HDMD_Type(int len, boolean conv, String fmt, EP_COL_TYPE type, boolean supported) {
      this.expectedLength = len;
      this.fmt = fmt != null ? fmt.trim() : "";
      this.convertToDouble = conv;
      this.epColumnType = type;
      this.supported = supported;
    }

    public EP_COL_TYPE getEPColumnType() {
      return epColumnType;
    }

    public int getExpectedLength() {
      return expectedLength;
    }

    public String getFormat() {
      return fmt;
    }

    public boolean convertToDouble() {
      return convertToDouble;
    }
    
    public boolean isSupported() {
      return supported;
    }
  }

  // EP column types, currently only numerics need conversion, and byte-order conversion
  enum EP_COL_TYPE {

    OTHER, TINYINT, SMALLINT, INT, BIGINT, REAL;
  }
  private ResourceBundle rb;
}

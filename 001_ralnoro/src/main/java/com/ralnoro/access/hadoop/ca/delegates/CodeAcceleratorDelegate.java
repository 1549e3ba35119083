package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorIdentifier;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.IOException;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.log4j.Logger;

/**
 * Code Accelerator Delegate provides common code that all delegates that
 * need to implement.
 *
 */
public abstract class CodeAcceleratorDelegate<K extends WritableComparable<?>>
{
  private final static Logger logger = Logger.getLogger(CodeAcceleratorDelegate.class);

  /**
   * If debug logging is enabled
   */
  private final boolean debugEnabled = logger.isDebugEnabled();

  /**
   * If trace logging is enabled
   */
  private final boolean traceEnabled = logger.isTraceEnabled();

  /**
   * If the input file type is sequence
   */
  protected boolean isSequence;

  /**
   * If the input file is binary
   */
  protected boolean isBinary;

  /**
   * If the input file is XML
   */
  protected boolean isXML;

  /**
   * Key
   */
  protected K key;

  /**
   * Key information used to build a key
   */
  protected CodeAcceleratorKeyInfo keyInfo;

  /**
   * Output type used to create values of the proper format
   */
  protected CodeAcceleratorHelper.OutputType outputType;

  /**
   * Value must be set as a base, but it can be overridden depending on implementation
   */
  protected Writable value = null;

  /**
   * The resource string bundle for localized messages
   */
  protected final ResourceBundle resourceBundle;

  /**
   * Schema for the HDMD Metadata, only used when writing HCatRecord output
   */
  private HCatSchema schema;

  /**
   * Column metadata for the HDMD metadata, only used when writing HCatRecord output
   */
  private ColumnMetadataInfo[] columns;

  /**
   * Column Count
   */
  private int columnCount;

  /**
   * Delimiter character being used, but only when dealing with delimited file (string) data
   */
  private char delim;

  /**
   * Text qualifier being used, but only when dealing with delimited file data (string)
   */
  private char textqual;

  /**
   * If file is delimited
   */
  private boolean isDelimited;

  /**
   * Byte order for the platform
   */
  private ByteOrder byteOrder;

  /**
   * Constructor
   * @param inputMetadata Input Metadata
   * @param conf Configuration
   * @param resourceBundle Resource Bundle
   * @param hasReducer True if job has a reducer
   * @param key The key object
   */
  public CodeAcceleratorDelegate(MetadataInfo inputMetadata, JobConf conf, ResourceBundle resourceBundle, boolean hasReducer, K key)
  {
    //Save key
    this.key = key;

    //Save resource bundle
    this.resourceBundle = resourceBundle;

    // All three flags are fixed here from the input metadata and never change for the delegate's
    // lifetime.
    String inputFileType = inputMetadata.getFileType();

      //How are we processing the data?
    isSequence =  CodeAcceleratorHelper.isSequence(inputFileType);
    isBinary =  CodeAcceleratorHelper.isBinary(inputFileType, inputMetadata.getRecordFormat());
    // XML detection compares the file type name, ignoring case.
    isXML = "XML".equalsIgnoreCase(inputFileType);

    if (debugEnabled)
    {
      logger.debug("File Type is : " + inputFileType);
      logger.debug("Binary: " + isBinary);
      logger.debug("Sequence: " + isSequence);
      logger.debug("XML: " + isXML);
    }

  }

  /**
   * Create the key info data
   *
   * @param conf JobConf
   * @param keySourceMetadata Source of the information for the key
   * @param partitionColumns Partition Columns
   * @param reduceGroupColumns Reduce Group Columns
   * @throws IOException
   */
  public void createKeyInfo(JobConf conf, MetadataInfo keySourceMetadata, CodeAcceleratorIdentifier[] partitionColumns, CodeAcceleratorIdentifier[] reduceGroupColumns) throws IOException
  {

    // Key layout comes from keySourceMetadata, which may differ from the input metadata passed to
    // the constructor.
    char fieldSep = keySourceMetadata.getFieldSeperatorChar();
    char textqual = keySourceMetadata.getTextQualifierChar();
    ColumnMetadataInfo[] columns = keySourceMetadata.getColumns();
    String recfm = keySourceMetadata.getRecordFormat();
    int colCount = columns.length;

    //Create key info
    keyInfo = new CodeAcceleratorKeyInfo( conf, partitionColumns, reduceGroupColumns, fieldSep, textqual, colCount, recfm );

  }


  public abstract byte[] getBytes(Writable inValue);

  public abstract byte[] computeKey(CodeAcceleratorKeyInfo keyInfo, CodeAcceleratorKeyWritable key, Writable inValue);

  /**
   * Method to write output key/value
   *
   * @param inKey input key
   * @param inValue input value
   * @param collector output collector
   * @throws IOException upon device error.
   */
   public void map(WritableComparable<?> inKey, Writable inValue, OutputCollector<WritableComparable<?>, Writable> collector, Reporter reporter) throws IOException
  {
    // Create key and convert the value array in one swell foop.
    byte[] valueArray = keyInfo != null ?  keyInfo.buildKeyAndConvertRecordToBytes(key, inValue, this) : getBytes(inValue);

    // Create the Value Writeable and populate.
    setValue(valueArray, reporter);
    // key and value are reused objects; see setValue.
    collector.collect(key, value);

    if ( traceEnabled)
    {
      if (keyInfo != null)
      {
        logger.trace("Key(bytes): " + Arrays.toString(((CodeAcceleratorKeyWritable) key).getBytes()));
      }
      else
      {
        logger.trace("Key is null");
      }

      logger.trace("Value: " + Arrays.toString(valueArray));
      logger.trace("Value(String): " +new String(valueArray));
    }

  }

  protected void setValue(byte[] valueArray, Reporter reporter) throws IOException
  {
    // HCat output gets a fresh record per row sized to the column count. Other types reuse the
    // Writable created in setOutputType. setOutputType must be called before this, or outputType
    // is null.
    if (outputType.equals(CodeAcceleratorHelper.OutputType.HCATRECORD))
    {
      value = new DefaultHCatRecord(columnCount);
    }
    outputType.setValue(value, valueArray, columnCount, isDelimited, delim, textqual, columns, schema, byteOrder, resourceBundle, reporter);
  }

  /**
   * Parses the configuration for necessary hcat parameters
   *
   * @param conf JobConfiguration
   */
  public void fillHCatParameters(JobConf conf)
  {
    String dbName = conf.get(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(),"").trim();
    // HCat fields are filled only when an output database name is set. Otherwise schema and
    // columns stay null and columnCount is 0.
    if (dbName.length() > 0)
    {
      // This uses the overridable getOutputMetadataInfo. In EP delegates it returns null until the
      // proxy exists, so fillHCatParameters must follow initializeProxy.
      MetadataInfo outputMetadata = getOutputMetadataInfo(conf);
      try
      {
        schema = HCatWrapperOutputFormat.getSchema(conf);
      }
      catch (IOException e)
      {
        throw new CodeAcceleratorException(e);
      }
      columns = outputMetadata.getColumns();
      columnCount = columns.length;
      // The schema and the metadata must list the same number of columns; for example, 5 schema
      // fields against 4 metadata columns fails here.
      if (schema.size() != columnCount) //Sanity Check
      {
        throw new CodeAcceleratorException(MessageFormat.format(resourceBundle.getString("ca.hcat.schema.mismatch"), schema.size(), columnCount));
      }

      // Delimiter and qualifier are only read for delimited output. For other formats they keep
      // their previous values, unused.
      if (outputMetadata.getRecordFormat().equals(RecordFormat.DELIMITED.toString()))
      {
        delim = outputMetadata.getFieldSeperatorChar();
        textqual = outputMetadata.getTextQualifierChar();
        isDelimited = true;
      }
      else
      {
        isDelimited = false;
      }

      byteOrder = CodeAcceleratorHelper.getByteOrder(conf);
    }
  }

  /**
   *
   * @throws IOException upon device error.
   */
  public void close() throws IOException
  {

  }

  /**
   * Reports if the Proxy is Finished.
   *
   * @return true if receiver is finished.
   */
  public boolean isProxyStopped()
  {
    return false;
  }

  /**
   * Returns the output Metadata information read from the file named
   * in the configuration.
   *
   * @param conf configuration parameters
   * @return DataInfo metadata read from the output metadata file
   */
  public MetadataInfo getOutputMetadataInfo(JobConf conf)
  {
    String outputMetadata = conf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
    return CodeAcceleratorHelper.getMetadataFromFile(conf, outputMetadata);
  }

  /**
   * Default output type set during the map creation.
   * If child class needs a more complex Writable, that
   * child class can create it and overwrite.
   *
   * @param outputType type of output data
   */
  public void setOutputType(CodeAcceleratorHelper.OutputType outputType)
  {
    this.outputType = outputType;
    switch (outputType)
    {
      case DELIMITED:
        value = new Text();
        break;
      case FIXED:
        value = new BytesWritable();
        break;
      // Other output types, such as HCATRECORD, leave value as it is; setValue creates a record
      // per row for HCat.
      default:
    }
    if (debugEnabled)
    {
      logger.debug("Using " + outputType + " as output type.");
    }
  }

}

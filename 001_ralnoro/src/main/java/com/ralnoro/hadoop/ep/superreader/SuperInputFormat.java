/*
 * Computes input splits and record readers for Hadoop mapred jobs whose input is described by an
 * HDMD metadata object, which comes either from a provided metadata file or is built from a Hive
 * table name. getSplits first merges the extra job properties into the JobConf and caches the
 * trace level and LLAP flag in instance fields, which the private helpers read afterwards. Those
 * helpers may change the HDMD's file type, record format and user input format, and they write it
 * back with writeHdmdToFile before the inner input format is built from the final file type. The
 * inner format's splits are then regrouped by SplitDistributor for MapReduceJob mappers. For
 * CodeAcceleratorMapper jobs, an empty split list is replaced by one zero-length split on a new
 * empty file.
 */
package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorInputFormat;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorMapper;
import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputCommitter;
import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperUtil;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.EpFileOutputCommitter;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapReduceJob;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.json.JsonInputFormat;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.security.SecurityUtil;
import com.ralnoro.hadoop.ep.superreader.in.HiveLllapInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.RecordServiceInputFormat;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Hadoop InputFormat implementation that implements the mapred input format
 * interface.
 */
public class SuperInputFormat<K,V> extends FileInputFormat<K, V> implements JobConfigurable
{
    private static final Logger logger = Logger.getLogger(SuperInputFormat.class);
    
    /**
     * Stays null until configure runs; isSplitable then treats every file as splittable.
     */
    private CompressionCodecFactory compressionCodecs = null;
    /**
     * Set in getSplits and not in configure, so only the split path sees the configured value; a
     * level of 10 or more dumps HDMD XML to the log.
     */
    private int epTraceLevel = 0;
    /**
     * Cached from the job configuration in getSplits; it decides whether table input goes through
     * the LLAP path in both preprocessing helpers.
     */
    private boolean isHiveLLAP;
 
    @Override
    public void configure(JobConf jobConf){
        // Building the factory from the job configuration makes codec lookup follow the codecs
        // configured for this job.
        compressionCodecs = new CompressionCodecFactory(jobConf);
    }

    @Override
    public InputSplit[] getSplits(JobConf jobConf, int numSplits)  throws IOException{
        InputSplit[] retVal = null;
        // Add the ep.xxx hadoop properties to the job configuration
        //
        EpConfiguration.augment(jobConf);
        this.epTraceLevel = jobConf.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 0);
        // Must be set before getSplitsSuperInputFormat, since both HDMD helpers branch on this
        // field.
        this.isHiveLLAP = UtilityFunctions.isHiveLLAP(jobConf);
        // Only IOException triggers the temporary file cleanup before it is rethrown; other
        // exceptions pass through without it.
        try {
            retVal = getSplitsSuperInputFormat(jobConf, numSplits);
        } catch (IOException e) {
            UtilityFunctions.deleteTemporaryFiles(jobConf);
            throw e;
        }
        return retVal;
    }
    
    @Override
    public RecordReader<K,V> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException
    {
        RecordReader<K,V> superReader = null;
       
        // The HDMD is fetched again here because record readers are created separately from split
        // computation, so the fields cached in getSplits are not used.
        Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
    
        String fileType = hdmd.getFileType().getName();
        // JSON is checked by name before FileType.valueOf and never goes through SuperReader.
        if (fileType.equals("JSON"))
        {
            JsonInputFormat json = new JsonInputFormat();
            json.configure(jobConf);
            superReader = (RecordReader<K,V>) json.getRecordReader(split, jobConf, reporter);
            
        }else
        {
            //
            // Validate provided file type
            //
            FileType epFileType = FileType.valueOf(fileType.toUpperCase());
            
            //
            // Instantiate new superReader. First see if super reader is enabled or not!
            //
            if (SuperReader.isEnabled(jobConf))
            {
                Class<?> innerInputFormat = epFileType.getInputFormatClass();
                String innerClassName = innerInputFormat.getName();
                logger.info("Using SuperReader. Inner input format class [" + innerClassName + "]");
                // SuperReader is given the inner format's class name and the split cast to
                // FileSplit, so with SuperReader enabled any other split type raises
                // ClassCastException.
                superReader = new SuperReader<K,V>(jobConf, (FileSplit)split, reporter, innerClassName);           
            }
            // No superReader needed! Get inner file format as child of InputFormat...
            //
            else
            {
                InputFormat<K,V> innerInputFormat = UtilityFunctions.constructInputFormatClass(jobConf, fileType, true);
                logger.info("Inner record reader created by inner input format [" + innerInputFormat.getClass().getName() + "]");
                superReader = innerInputFormat.getRecordReader(split, jobConf, reporter);
            }
        }
        return superReader;
    }
    
    /**
     * Example: if the configured codecs include gzip, "part.gz" maps to a codec and is not split,
     * while "part.txt" maps to none and is splittable.
     */
    protected boolean isSplitable(FileSystem fs, Path filename) {
        return compressionCodecs != null ? compressionCodecs.getCodec(filename) == null : true;
    }
    
    //-------------------------------------------------------------------------
    // *** HIVE SPECIFIC HANDLING
    //-------------------------------------------------------------------------//
    //-------------------------------------------------------------------------//
    private void handleCodeAcceleratorHdmdException(JobConf jobConf, Hdmd hdmd)
    {
        // If MAPPER is CA and DS2 In Mapper is empty, we have to set recfm to D (Delimited)
        //
        String mapperClass = jobConf.getMapperClass().getName();
        // Only CodeAcceleratorMapper jobs are affected; for any other mapper the HDMD is left
        // unchanged.
        if (mapperClass.equals(CodeAcceleratorMapper.class.getName()))
        {
            // Because of the trim, a value of only spaces counts as empty and also switches the
            // record format to delimited.
            String ds2InMapper = jobConf.get(CodeAcceleratorParms.MAP_CA_FILE.getConfigParm(), "").trim();
            if (ds2InMapper.length() == 0)
                hdmd.setRecfm(RecordFormat.DELIMITED);
        }
    }
    
    /**
     * Takes one of three branches: the DocConv custom format gets a native record format, a
     * table-backed HDMD is redirected to RecordService or LLAP, and anything else is returned as
     * loaded. The HDMD is written back only when it was changed.
     */
    private Hdmd preProcessProvidedInputHDMDFile(JobConf jobConf) throws IOException
    {
        Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
                
        //
        // The DocConv custom input format only needs the native record format
        // 
        String userInputFormat = hdmd.getUserInputFormat();
        // All three conditions must hold, and the class name must match exactly.
        if (userInputFormat != null && 
            hdmd.getFileType() == FileType.CUSTOM && 
            userInputFormat.equals("x.com.sas.text.docconv.DocConvInputFormat"))            
        {
            hdmd.setRecfm(RecordFormat.NATIVE);
            UtilityFunctions.writeHdmdToFile(jobConf, hdmd);
        }else
        {
            //
            // HDMD that names a table: switch to RecordService or LLAP input format where applicable
            //
            String tableName = hdmd.getTableName();
            // With no table name, the HDMD is returned exactly as loaded.
            if (tableName != null && tableName.length() > 0)
            {
                String schemaName = hdmd.getSchemaName();
                // The table and schema are copied into the HCat parameters; the schema is set only
                // when non-null, so any existing value stays otherwise.
                jobConf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), tableName);
                if (schemaName != null) {
                    jobConf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), schemaName);
                }

                // When RecordService is installed, the LLAP path is never considered, even if the
                // table's format is unsupported and nothing is changed.
                if( SecurityUtil.isSentryRecordServiceInstalled() ) {
                    String inputFormatClass = HCatWrapperUtil.getTableInputFormat(jobConf, schemaName, tableName);
                    // For an unsupported format, the HDMD is neither modified nor rewritten.
                    if( SupportedRecordsServiceFileFormat.isSupportedFileFormat(inputFormatClass) ) {
                        hdmd.setFileType(FileType.CUSTOM);
                        hdmd.setRecfm( RecordFormat.NATIVE );
                        hdmd.setUserInputFormat( RecordServiceInputFormat.class.getName() );

                        UtilityFunctions.writeHdmdToFile(jobConf, hdmd);
                    }
                }else
                {
                    if (isHiveLLAP)                
                    {
                        if (epTraceLevel >= 10)
                        {
                            // The XML is captured before the fields below are overwritten, so the
                            // log shows the HDMD as provided.
                            byte[] bytes = HdmdFactory.createXml(hdmd);
                            logger.info("Original HDMD that will be converted to LLAP Input Format:\n " + new String(bytes));
                        }
                        hdmd.setFileType(FileType.CUSTOM);
                        hdmd.setRecfm( RecordFormat.NATIVE );
                        hdmd.setUserInputFormat( HiveLllapInputFormat.class.getName() );
                        
                        // Runs after the record format is set to native, so for a
                        // CodeAcceleratorMapper with no mapper file it turns native back into
                        // delimited.
                        this.handleCodeAcceleratorHdmdException(jobConf, hdmd);
                        UtilityFunctions.writeHdmdToFile(jobConf, hdmd);
                    }                
                }
            }
        }        
        return hdmd;
    }
    
    /**
     * Builds the LLAP query and stores it in the job configuration. Example: with no template,
     * columns a and b, table t and schema d, the result is SELECT `a`,`b` FROM `d`.`t`.
     */
    private void generateLlapSelectStatement(JobConf jobConf, Hdmd hdmd) throws IOException
    {
       // When a template HDMD is configured, MetadataHelper builds the select list instead of the
       // HDMD's own columns.
       String templateMetadataFileName = jobConf.get(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm());
       StringBuffer sqlTxt;
       if (templateMetadataFileName == null)
       {
           Hdmd.Columns columns = hdmd.getColumns();
           List<Hdmd.Columns.Column> columnList = columns.getColumn();
           sqlTxt = new StringBuffer("SELECT ");
           Iterator<Hdmd.Columns.Column> it = columnList.iterator();
           while (it.hasNext())
           {
               Hdmd.Columns.Column column = it.next();
               sqlTxt.append("`").append(column.getName()).append("`");
               // A comma is added only when another column follows, so there is no trailing comma.
               if (it.hasNext())
                   sqlTxt.append(",");
           }
       }else
       {
           sqlTxt = MetadataHelper.generateSelectedColumnsUsingTemplateHdmd(jobConf, hdmd, templateMetadataFileName, this.epTraceLevel);        
       }           
       String tableName = hdmd.getTableName();
       String databaseName = hdmd.getSchemaName();
       // The FROM clause is appended in both branches, after whatever select list was produced.
       sqlTxt.append(" FROM `").append(databaseName).append("`.`").append(tableName).append("`");
       jobConf.set(InputParms.SAS_EP_LLAP_SQL_STATEMENT.getConfigParm(),sqlTxt.toString());
    }
    
    private Hdmd processProvidedTableName(JobConf jobConf, String tableName) throws IOException
    {
        // Falls back to the schema "default" when no database name is configured.
        String schemaName = jobConf.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "default");
        Hdmd hdmd = null;
        if (isHiveLLAP)
        {
            // Clamps the text length to the range 1 to 1024. Example: 4096 becomes 1024, 0 or -5
            // becomes 1, and 300 stays 300.
            int dbMaxText = Math.max(Math.min(1024, jobConf.getInt(CodeAcceleratorParms.DBMAX_TEXT.getConfigParm(), 1024)),1);
            // The select list is applied at metadata creation only when no template HDMD is set,
            // since the template path builds its own column list in generateLlapSelectStatement.
            boolean applySelectList = jobConf.get(InputParms.SAS_EP_SELECT_COLUMN_LIST.getConfigParm()) != null && jobConf.get(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm()) == null;
            hdmd = MetadataHelper.createHdmdFromHiveMetaStore(jobConf, schemaName, tableName, dbMaxText, applySelectList);
            if (this.epTraceLevel >= 10)
            {
                byte[] bytes = HdmdFactory.createXml(hdmd);
                logger.info("Input HDMD from Hive Metastore. Select list provided:[" + applySelectList + "]:\n" + new String(bytes));
            }    
            generateLlapSelectStatement(jobConf, hdmd);
        }           
        else
        {
            hdmd =  HCatWrapperUtil.createHdmd(jobConf, schemaName, tableName);
        }
        
        // Both the LLAP and non-LLAP HDMDs get the code accelerator adjustment and are written out
        // before being returned.
        this.handleCodeAcceleratorHdmdException(jobConf, hdmd);            
        UtilityFunctions.writeHdmdToFile(jobConf, hdmd);
        return hdmd;
    }
    //-------------------------------------------------------------------------//
    // *** END HIVE SPECIFIC HANDLING
    //-------------------------------------------------------------------------//
    //-------------------------------------------------------------------------//
    
    //-------------------------------------------------------------------------//
    // *** START INPUTSPLITS Processing
    //-------------------------------------------------------------------------//
 
    private InputSplit[] getSplitsSuperInputFormat(JobConf jobConf, int numSplits) throws IOException
    {
        // An expected number of super reader splits in the configuration
        // overrides the numSplits passed in
        //
        numSplits = jobConf.getInt(InputParms.SAS_EP_SUPERREADER_EXPECTED_FILE_SPLITS.getConfigParm(), numSplits);
        // A provided HDMD file takes precedence over the table name when both are set.
        String inputHDMDFileName = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
        String tableName = jobConf.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm());
        
        if (this.epTraceLevel >= 10)
        {
            logger.info("Provided input HDMD file          : " + inputHDMDFileName);
            logger.info("Provided template input HDMD file : " + jobConf.get(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm()));
            logger.info("Provided input tabe name          : " + tableName);
            logger.info("Provided select list              : " + jobConf.get(InputParms.SAS_EP_SELECT_COLUMN_LIST.getConfigParm()));
            logger.info("Expected number of file splits    : " + numSplits);
        }
        //
        // hdmd will be used to determine the actual or "inner" file type we need to instantiate
        //
        Hdmd hdmd;
        if (inputHDMDFileName != null)
        {
            // Provide all the pre-processing handling that we do for CodeAccelerator etc ... 
            //
            hdmd = this.preProcessProvidedInputHDMDFile(jobConf);
        }else if (tableName != null && tableName.length() > 0)
        {
            hdmd = this.processProvidedTableName(jobConf, tableName);
        }else
        {
            throw new IOException("Either an input table or input HDMD file must be specified.");
        }
        
        if (this.epTraceLevel >= 10)
        {
            byte[] bytes = HdmdFactory.createXml(hdmd);
            logger.info("Final Input HDMD:\n" + new String(bytes));
        }
        
        // Read from the final HDMD, so any redirect to a custom format made above decides the
        // inner input format.
        String fileType = hdmd.getFileType().getName();
        
        InputFormat<K,V> innerInputFormat = UtilityFunctions.constructInputFormatClass(jobConf, fileType, true);
        
        //
        // Get the list of inner input splits
        //
        InputSplit[] splits = innerInputFormat.getSplits(jobConf, numSplits);
        // Defaults to the inner splits unchanged, which is what mappers other than the two handled
        // below receive.
        InputSplit[] superSplits = splits;
        
        //
        // Handle splits based on mapper:
        // 1. Distribute splits among tasks 
        // 2. Create fake input file if needed
        //
        String mapperClass = jobConf.getMapperClass().getName();
        if (mapperClass.equals(MapReduceJob.class.getName()))
        {
            // An existing HCatWrapperOutputCommitter is kept; any other value is replaced with
            // EpFileOutputCommitter.
            String outputCommitterClass = jobConf.get("mapred.output.committer.class", "");
            if( !outputCommitterClass.equals(HCatWrapperOutputCommitter.class.getName()) )
                jobConf.setOutputCommitter(EpFileOutputCommitter.class);
            logger.info("Output committer set to [" + outputCommitterClass + "]");
            // JSON input returns the inner splits as they are, skipping distribution.
            if(fileType.equals("JSON"))
            {
                // There won't be any splitdistributor creation for JSON file types...
                return splits;
            }
            if (splits.length == 0)
                logger.info("Job is about to run with no mapper tasks. Number of splits returned by underlyig input format is ZERO.");
            // Regroups the inner splits among tasks; the resulting count can differ from the inner
            // count.
            superSplits = SplitDistributor.getDistribution(jobConf, splits);
            if (superSplits.length == 0)
                logger.info("SuperReader split distribution map size is ZERO.");
        }else if (mapperClass.equals(CodeAcceleratorMapper.class.getName()))
        {
            //---------------------------------------------------------------------
            // If this is a code accelerator job and the splits are empty,
            // CA still needs one record reader to run.
            // We will just pass a split of zero length for a newly created empty file.
            //---------------------------------------------------------------------
            if (splits == null || splits.length == 0)
                superSplits = createCAFakeInputFile(jobConf, hdmd);
        }      
        
        return superSplits;
    }
    
    /**
     * Creates an empty uniquely named file under the temporary directory and repoints both the
     * HDMD and the job's input format at it, so the code accelerator gets one record reader over
     * no data.
     */
    private InputSplit[] createCAFakeInputFile(JobConf jobConf, Hdmd hdmd) throws IOException
    {
        InputSplit[] splits = new InputSplit[1];
        String tempDir  = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
        // The random UUID keeps concurrent jobs that share the temporary directory from colliding
        // on the same file name.
        String fakeInputDir   = tempDir + "/sasfakeinput_sif_" + UUID.randomUUID().toString() + ".fake";
        Path newPath = new Path(fakeInputDir);
        FileSystem fs = newPath.getFileSystem(jobConf);
        fs.createNewFile(newPath);
        // The HDMD becomes delimited input from the empty file with no user input format, and it
        // is rewritten so later readers see this state.
        hdmd.setFileType(FileType.DELIMITED);
        hdmd.setInputDir(fakeInputDir);
        hdmd.setUserInputFormat(null);
        jobConf.setInputFormat(CodeAcceleratorInputFormat.class);                   
        UtilityFunctions.writeHdmdToFile(jobConf, hdmd);
        Path fakePath = new Path(fakeInputDir);
        // Offset 0, length 0 and no host locations give a split that yields no records.
        splits[0] = new FileSplit(fakePath, 0, 0, new String[]{});
        return splits;
    }
}

/*
 * Decides at split time how a job's input is read, based on the EP engine version found in the job
 * configuration. For older engines it sets the real inner input format on the job directly. For
 * newer engines it first settles the input metadata (HDMD), either from a supplied HDMD file or by
 * building it from a named table, switching it to Record Service or Hive LLAP reading where
 * needed. It then asks the matching inner input format for splits and post-processes them
 * according to the job's mapper class. getSplits stores the trace level and LLAP flag in instance
 * fields that the helper methods read later, so it must run before them.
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
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.outputformat.DummyOutputFormat;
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

public class SuperInputFormat<K,V> extends FileInputFormat<K, V> implements
		JobConfigurable {

	private static Logger logger = Logger.getLogger(SuperInputFormat.class);
	/**
	 * Stays null until configure runs; isSplitable then treats every file as splitable.
	 */
	private CompressionCodecFactory compressionCodecs = null;
	/**
	 * Set from the trace parameter in getSplits; a value of 10 or more turns on the HDMD XML dumps
	 * in the helpers below.
	 */
	private int epTraceLevel = 0;
	/**
	 * Assigned only on the 1.3-and-later path, just before getSplitsSuperInputFormat, whose
	 * helpers branch on it.
	 */
	private boolean isHiveLLAP;
	@Override
	public void configure(JobConf jobConf) {
		compressionCodecs = new CompressionCodecFactory(jobConf);
	}

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits)
			throws IOException {

		// Runs before any parameter is read, so values it adds to jobConf are seen by the version
		// and trace lookups below.
		EpConfiguration.augment(jobConf);
		epTraceLevel = jobConf.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 0);
		
		// Older EP engine versions use the input format corresponding to
		// their version.
		int epVersion = Version.getEPVersion(jobConf);
		// Version thresholds, for example: 10050 takes the older path without the new-framework
		// flag, 12000 takes it with the flag, and 13000 or more falls through to the
		// metadata-driven path.
		if (epVersion < 10100) {
			return getSplitsOlderVersion(jobConf, numSplits, false);
		}
		else if (epVersion < 13000) {
			return getSplitsOlderVersion(jobConf, numSplits, true);
		}

		// From here on, version must be 1.3 or greater
		try {
			// Must be set before getSplitsSuperInputFormat, because
			// preProcessProvidedInputHDMDFile and processProvidedTableName read this field rather
			// than the configuration.
			isHiveLLAP = UtilityFunctions.isHiveLLAP(jobConf);
			return getSplitsSuperInputFormat(jobConf, numSplits);
		}
		catch(IOException e) {
			// Something went wrong... Clean up temporary files.
			UtilityFunctions.deleteTemporaryFiles(jobConf);
			// Rethrown after cleanup so the caller still sees the original failure.
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public RecordReader<K, V> getRecordReader(InputSplit split,
			JobConf jobConf, Reporter reporter) throws IOException {
		
		// The HDMD file type picks the reader: JSON, then SuperReader when enabled, otherwise the
		// inner format built for that type.
		Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
		String fileType = hdmd.getFileType().getName();
		
		// Exact, case-sensitive match, checked before the upper-cased enum lookup below.
		if ( fileType.equals("JSON")) {
			// JSON uses its own input format
			JsonInputFormat json = new JsonInputFormat();
			return (RecordReader<K,V>) json.getRecordReader(split, jobConf, reporter);
		}
		
		FileType epFileType = FileType.valueOf(fileType.toUpperCase());
		if (epFileType == null) {
			throw new IOException("Unable to get record reader. "+ fileType +" is an invalid file type."+fileType);
		}
		// SuperReader wraps the input format class tied to the enum constant; the split must be a
		// FileSplit here.
		if (SuperReader.isEnabled(jobConf)) {
			Class<?> innerInputFormat = epFileType.getInputFormatClass();
			String innerClassName = innerInputFormat.getName();
			logger.info("Using SuperReader. Inner input format class ["+innerClassName+"]");
			return new SuperReader<K,V> (jobConf, (FileSplit) split, reporter, innerClassName);
		}

		// The new-framework flag is always true on this path.
		InputFormat<K,V> innerInputFormat = UtilityFunctions.constructInputFormatClass(jobConf, fileType, true);
    logger.info("Inner record reader created by inner input format ["
        + innerInputFormat.getClass().getName() + "]");
		return innerInputFormat.getRecordReader(split, jobConf, reporter);
	}

	/**
	 * A file is split only when no codec matches its name; with a gzip codec configured, part.gz
	 * maps to it and is read whole.
	 */
	protected boolean isSplitable(FileSystem fs, Path filename) {
		return compressionCodecs != null ? compressionCodecs.getCodec(filename) == null
				: true;
	}

	
	/**
	 * Only for the Code Accelerator mapper with a blank MAP_CA_FILE setting (whitespace counts as
	 * blank after trim) is the record format forced to DELIMITED; every other case leaves the HDMD
	 * unchanged.
	 */
	private void handleCodeAcceleratorHdmdException(JobConf jobConf, Hdmd hdmd) {
		// Check to see if this is a CA program running for DS2
		String mapperClass = jobConf.getMapperClass().getName();
		if ( mapperClass.equals(CodeAcceleratorMapper.class.getName()) == true ){
			String ds2InMapper = jobConf.get(CodeAcceleratorParms.MAP_CA_FILE.getConfigParm(), "").trim();

			if ( ds2InMapper.length() == 0 ){
				hdmd.setRecfm(RecordFormat.DELIMITED);
			}
		}
	}
	
	/**
	 * Loads the supplied HDMD and handles three cases: the DocConv custom format is set to NATIVE;
	 * a table name leads to Record Service or LLAP rewriting; anything else is returned as loaded.
	 * The LLAP rewrite is only reached when Record Service is not installed, and an unsupported
	 * Record Service format leaves the HDMD unchanged.
	 */
	private Hdmd preProcessProvidedInputHDMDFile(JobConf jobConf) throws IOException {
		Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
		String userInputFormat = hdmd.getUserInputFormat();
			
		if ( userInputFormat != null &&
				hdmd.getFileType() == FileType.CUSTOM &&
				userInputFormat.equals("x.com.sas.text.docconv.DocConvInputFormat")) {
			// Special code for DOC Converter. RecFm has no meaning here,
			// so it is set to NATIVE.
			hdmd.setRecfm(RecordFormat.NATIVE);
			// Persists the change; without the write, only this in-memory copy would carry it.
			UtilityFunctions.writeHdmdToFile(jobConf, hdmd);
		}
		else {
			String tableName = hdmd.getTableName();
			if ( tableName != null && tableName.length() > 0 ) {
				// If Sentry Record service is installed, check if the table input format class 
				// is supported by Record Service
				String schemaName = hdmd.getSchemaName();
				// Publishes table and schema into the configuration so the HCat lookup below, and
				// later steps, can find them.
				jobConf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), tableName);
				if ( schemaName != null ) {
					jobConf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), schemaName);
				}
				if ( SecurityUtil.isSentryRecordServiceInstalled() ){
					String inputFormatClass = HCatWrapperUtil.getTableInputFormat(jobConf, schemaName, tableName);
					if ( SupportedRecordsServiceFileFormat.isSupportedFileFormat(inputFormatClass)) {
						hdmd.setFileType(FileType.CUSTOM);
						hdmd.setRecfm(RecordFormat.NATIVE);
						hdmd.setUserInputFormat(RecordServiceInputFormat.class.getName());
						UtilityFunctions.writeHdmdToFile(jobConf, hdmd);
					}
				} else if (isHiveLLAP) {
					if(epTraceLevel >= 10){
						byte[] bytes = HdmdFactory.createXml(hdmd);
						logger.info(("Original HDMD that will be converted to LLAP Input Format:\n "+ new String(bytes)).toString());
					}
					// Becomes a custom type whose reader is the LLAP input format, with NATIVE
					// record format.
					hdmd.setFileType(FileType.CUSTOM);
					hdmd.setRecfm(RecordFormat.NATIVE);
					hdmd.setUserInputFormat(HiveLllapInputFormat.class.getName());
					
					// CA specific code begins
					handleCodeAcceleratorHdmdException(jobConf, hdmd);
					// CA specific code ends
					UtilityFunctions.writeHdmdToFile(jobConf, hdmd);
				}
			}
		}
		return hdmd;
	}

	/**
	 * Builds the LLAP query from the HDMD and stores it under the LLAP SQL parameter. For example,
	 * columns a and b, schema sales and table orders give "SELECT `a`,`b` FROM `sales`.`orders`".
	 * With a template HDMD set, the column part comes from MetadataHelper instead.
	 */
	private void generateLlapSelectStatement(JobConf jobConf, Hdmd hdmd) throws IOException {
		StringBuffer sqlTxt = null;
		String templateMetadataFileName = jobConf.get(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm());
		if(templateMetadataFileName == null) {
			Hdmd.Columns columns = hdmd.getColumns();
			List<Hdmd.Columns.Column> columnList = columns.getColumn();
			// Loop over columns and set the col names
			sqlTxt = new StringBuffer("SELECT ");
			Iterator<Hdmd.Columns.Column> it = columnList.iterator();
			while (it.hasNext()) {
				Hdmd.Columns.Column column = it.next();
				// use backquote to avoid the conflict with Hive reserved words
				sqlTxt.append("`"+column.getName()+"`");
				// The comma is added only between names, never after the last one.
				if (it.hasNext()) {
					sqlTxt.append(",");
				}
			}
		} else {
			sqlTxt = MetadataHelper.generateSelectedColumnsUsingTemplateHdmd(jobConf, hdmd, templateMetadataFileName, epTraceLevel);
		}
		String tableName = hdmd.getTableName();
		String databaseName = hdmd.getSchemaName();
		
		// use backquote to avoid the conflict with Hive reserved words
		sqlTxt.append(" FROM `"+databaseName+"`.`"+tableName+"`");
		jobConf.set(InputParms.SAS_EP_LLAP_SQL_STATEMENT.getConfigParm(), sqlTxt.toString());
	}

	/**
	 * Builds the HDMD from a table name, with the schema defaulting to "default"; the LLAP path
	 * also generates the select statement, and both paths persist the result.
	 */
	private Hdmd processProvidedTableName(JobConf jobConf, String tableName) throws IOException {
		Hdmd hdmd = null;
		String schemaName     = jobConf.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "default");
		
		if (isHiveLLAP) {
			// Clamps the text limit to 1..32767: 50000 becomes 32767, while 0 or -5 become 1; an
			// unset value gives 32767.
			int dbMaxText = Math.max(Math.min(32767, 
					                              jobConf.getInt(CodeAcceleratorParms.DBMAX_TEXT.getConfigParm(), 
					                              32767)),1);
			// The select list is applied here only without a template; with a template, the column
			// choice comes from the template in generateLlapSelectStatement.
			boolean applySelectList = ( jobConf.get(InputParms.SAS_EP_SELECT_COLUMN_LIST.getConfigParm()) != null 
					                    && jobConf.get(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm()) == null);
			hdmd = MetadataHelper.createHdmdFromHiveMetaStore(jobConf, schemaName, tableName, dbMaxText, applySelectList);
			if(epTraceLevel >= 10){
				byte[] bytes = HdmdFactory.createXml(hdmd);
				logger.info("Input HDMD from Hive Metastore. Select list provided:["+applySelectList+"]:\n"+new String(bytes).toString());				
			}
			// Must follow HDMD creation, since the statement is built from its columns, schema and
			// table.
			generateLlapSelectStatement(jobConf, hdmd);
		} else {
			hdmd = HCatWrapperUtil.createHdmd(jobConf, schemaName, tableName);
		}

		// Runs for both branches before the HDMD is written out, so the CA record-format
		// adjustment is persisted too.
		handleCodeAcceleratorHdmdException(jobConf, hdmd);
		UtilityFunctions.writeHdmdToFile(jobConf, hdmd);
		
		return hdmd;
	}
	
	/**
	 * Resolves the HDMD, gets splits from the inner format for its file type, then post-processes
	 * them by mapper class: EP jobs get the EP committer and redistributed splits, and CA jobs get
	 * a fake split when the input is empty.
	 */
	private InputSplit[] getSplitsSuperInputFormat(JobConf jobConf,
			int numSplits) throws IOException {

		InputSplit[]  splits = null;
		Hdmd hdmd = null;
		String inputHDMDFileName = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
		String tableName = jobConf.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm());

		if(epTraceLevel >= 10){
			logger.info("Provided input HDMD file          : "+inputHDMDFileName);
			logger.info("Provided template input HDMD file : "+jobConf.get(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm()));
			logger.info("Provided input tabe name          : "+tableName);
			logger.info("Provided select list              : "+jobConf.get(InputParms.SAS_EP_SELECT_COLUMN_LIST.getConfigParm()));
		}
		
		// An input HDMD file takes precedence when a table name is also set.
		if ( inputHDMDFileName  != null ) {
			// An input HDMD file provided
			hdmd = preProcessProvidedInputHDMDFile(jobConf);
		} else if ( tableName != null && tableName.length() > 0  ){
			// If input is a table
			hdmd = processProvidedTableName(jobConf, tableName);
		} else {
			throw new IOException("Either an input table or input HDMD file must be specified.");
		}
		if(epTraceLevel >= 10){
			byte[] bytes = HdmdFactory.createXml(hdmd);
			logger.info("Final Input HDMD:\n"+new String(bytes).toString());
		}
		String fileType = hdmd.getFileType().getName();
		
		InputFormat<K,V> innerInputFormat = UtilityFunctions.constructInputFormatClass(jobConf, fileType, true);

		splits = innerInputFormat.getSplits(jobConf, numSplits);

		// Replace output committer with EP custom one, but keep HCat output committer
		String mapperClass = jobConf.getMapperClass().getName();
		if (mapperClass.equals(MapReduceJob.class.getName())) {
			String outputCommitterClass = jobConf.get("mapred.output.committer.class", "");
			
			// An unset committer reads as "" and is replaced; only the HCat wrapper committer is
			// kept.
			if (outputCommitterClass.equals(HCatWrapperOutputCommitter.class.getName()) == false ){				
				jobConf.setOutputCommitter(EpFileOutputCommitter.class);
			}
			// Logs the value read before any replacement, so after a swap it still shows the
			// previous setting.
			logger.info("Output committer set to ["+outputCommitterClass+"]");

			if ( fileType.equals("JSON") ) {
				// JSON splits are returned without redistribution
				return splits;
			} else {
				if ( splits.length == 0 ) {
					logger.info("Job is about to run with no mapper tasks. Number of splits returned by underlyig input format is ZERO.");
				}
				// Non-JSON splits are regrouped by SplitDistributor, even when there are none.
				InputSplit[] superSplits = SplitDistributor.getDistribution(jobConf, splits);
				if ( superSplits.length == 0 ) {
					logger.info("SuperReader split distribution map size is ZERO.");
				}

				return superSplits;
			}
		}
		else if (mapperClass.equals(CodeAcceleratorMapper.class.getName())) {
			// CA code. If we have an empty Hive table, we need to create a fake input file
			if ( splits == null || splits.length == 0 ) {
				// No splits returned; create a fake input file so CA still gets one split
				splits = createCAFakeInputFile(jobConf, hdmd);
			}
			// Either the inner splits or the single fake split from createCAFakeInputFile.
			return splits;
		}
		
		// Any other mapper class gets the inner format's splits unchanged.
		return splits;
	}
	
	/**
	 * For older engines the inner format becomes the job's own input format, so tasks read through
	 * it directly, and output goes through DummyOutputFormat with the EP committer. isNewFramework
	 * is true only for versions 10100 to 12999.
	 */
	private InputSplit[] getSplitsOlderVersion(JobConf jobConf,
			int numSplits, boolean isNewFramework) throws IOException {
		Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
		String fileType = hdmd.getFileType().getName();
		
		InputFormat<K,V> innerInputFormat = UtilityFunctions.constructInputFormatClass(jobConf, fileType, isNewFramework);

		// Plug-in the actual input format
		jobConf.setInputFormat(innerInputFormat.getClass());
		
		// Set output committer to EP own committer
		jobConf.setOutputFormat(DummyOutputFormat.class);
		jobConf.setOutputCommitter(EpFileOutputCommitter.class);
		
		return innerInputFormat.getSplits(jobConf, numSplits);
	}

	/**
	 * Creates an empty file named like <tempDir>/sasfakeinput_sif_<uuid>.fake (tempDir defaults to
	 * /tmp). It points a DELIMITED HDMD at that file, switches the job to
	 * CodeAcceleratorInputFormat, and returns one split over it.
	 */
	private InputSplit[] createCAFakeInputFile(JobConf jobConf, Hdmd hdmd) throws IOException {
		InputSplit[] splits = new InputSplit[1];
		String tempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
		String fakeInputDir = tempDir + "/sasfakeinput_sif_" + UUID.randomUUID().toString() + ".fake";
		Path newPath = new Path(fakeInputDir);
		FileSystem fs = newPath.getFileSystem(jobConf);
		fs.createNewFile(newPath);
		
		hdmd.setFileType(FileType.DELIMITED);
		hdmd.setInputDir(fakeInputDir);
		// Cleared so the DELIMITED type, not a previously set custom format, decides the reader.
		hdmd.setUserInputFormat(null);
		jobConf.setInputFormat(CodeAcceleratorInputFormat.class);
		UtilityFunctions.writeHdmdToFile(jobConf, hdmd);

		Path fakePath = new Path(fakeInputDir);
		// Zero offset and length, with no host hints, so the split carries no data and has no
		// locality.
		splits[0] = new FileSplit(fakePath, 0L, 0L, new String[0]);

		return splits;
	}
}

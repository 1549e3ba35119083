package com.ralnoro.access.hadoop.ca;

import com.ralnoro.access.hadoop.ca.delegates.BaseEPDelegate;
import com.ralnoro.access.hadoop.ca.delegates.CodeAcceleratorDelegate;
import com.ralnoro.access.hadoop.ca.delegates.EPHCatDelegate;
import com.ralnoro.access.hadoop.ca.delegates.EPHDMDDelegate;
import com.ralnoro.access.hadoop.ca.delegates.HCatDelegate;
import com.ralnoro.access.hadoop.ca.delegates.HDMDDelegate;
import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputFormat;
import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorIdentifier;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.proxy.Proxy;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;
import com.ralnoro.hadoop.ep.versa.VersaOutputFormat;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * The map portion of the CodeAccelerator framework. This class implements
 * <code>Mapper</code> and hands each key/value pair to a delegate chosen from
 * the job configuration.
 * <p>
 * A DS2 program to run in the map method can be specified using the SAS Code
 * Accelerator Map File parameter. In that case the delegate runs the input
 * through the EP Server; otherwise the input is passed on directly, unless the
 * key columns of a job with reducers need a conversion by the EP Server.
 * <p>
 * With no reducers the output key is <code>NullWritable</code>; with reducers
 * it is a <code>CodeAcceleratorKeyWritable</code> built from the partition and
 * reduce group columns.
 *
 * @see com.ralnoro.access.hadoop.ep.utils.MapperUtil
 */
public class CodeAcceleratorMapper
		implements Mapper<WritableComparable<?>, Writable, WritableComparable<?>, Writable> {

	/** Logger field */
	private static final Logger logger = Logger.getLogger(CodeAcceleratorMapper.class);

	/** Boolean for info logging */
	private final boolean infoEnabled = logger.isInfoEnabled();

	/** Boolean for debug logging */
	private final boolean debugEnabled = logger.isDebugEnabled();

	/** Reporter object */
	private Reporter reporter;

	/** Resource bundle strings */
	private ResourceBundle resourceBundle;

	/** Delegate that does the map work for the input/output types */
	private CodeAcceleratorDelegate<? extends WritableComparable<?>> mapperDelegate;

	/** Default constructor */
	public CodeAcceleratorMapper() {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.hadoop.mapred.Mapper#configure(org.apache.hadoop.mapred.JobConf)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void configure(final JobConf conf) {
		resourceBundle = MapperUtil.getResourceBundle(conf);
		// An empty or blank map file setting means no DS2 runs in the map method; trimming makes a
		// whitespace-only value count as empty.
		final String ds2ToBeRunInMapMethod = conf.get(CodeAcceleratorParms.MAP_CA_FILE.getConfigParm(), "").trim(); //$NON-NLS-1$
		final MetadataInfo userSpecifiedInputMetadata = MapperUtil.getMetadataFromFile(conf);
		final String userInputFormatClass = userSpecifiedInputMetadata.getUserInputFormat();
		final String inputFormatClass = conf.getInputFormat().getClass().getName();
		final boolean hasDS2ToBeRun = ds2ToBeRunInMapMethod.length() > 0;

		// Find out if we are doing HCatalog input, either from the job's
		// input format or from the input format named in the metadata
		boolean isHCatInput = false;
		// HCatalog input is detected from either the job's input format or the input format named
		// in the metadata, so a job that wraps the format still takes the HCatalog delegates.
		if ((inputFormatClass.equalsIgnoreCase(HCatWrapperInputFormat.class.getName()))
				|| (userInputFormatClass != null
						&& userInputFormatClass.equalsIgnoreCase(HCatWrapperInputFormat.class.getName()))) {
			isHCatInput = true;
		}
		boolean isHCatOutput = false;

		boolean isSPDOutput = SPDOutputFormat.isSPDOutputFormat(conf);
		boolean isVersaOutput = VersaOutputFormat.isVersaOutputFormat(conf);

		// Get the HDMD, if any, that was specified
		final String userSpecifiedInputMetadataLoc = conf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), ""); //$NON-NLS-1$

		// StringBuilder for log messages
		StringBuilder msg = (debugEnabled) ? new StringBuilder(256) : null;

		boolean hasReducer;

		// Zero reduce tasks selects the map-only path with a NullWritable key; any other count
		// builds a CodeAcceleratorKeyWritable from the partition and reduce group columns.
		if (conf.getNumReduceTasks() == 0) {
			// The HCatalog output check is made only for map-only jobs, so isHCatOutput stays
			// false whenever reducers exist.
			isHCatOutput = conf.get("mapred.output.format.class", "").trim() //$NON-NLS-1$ //$NON-NLS-2$
					.equalsIgnoreCase(HCatWrapperOutputFormat.class.getName());
			configZeroReducers(conf, ds2ToBeRunInMapMethod, hasDS2ToBeRun, isHCatInput, isHCatOutput, isSPDOutput,
					isVersaOutput, userSpecifiedInputMetadataLoc, userSpecifiedInputMetadata);
			hasReducer = false;
		} else {
			configWithReducers(conf, ds2ToBeRunInMapMethod, hasDS2ToBeRun, isHCatInput, isSPDOutput,
					userSpecifiedInputMetadataLoc, userSpecifiedInputMetadata, msg);
			hasReducer = true;
		}

		// msg is non-null only when debug logging is enabled, so every append must stay inside a
		// debugEnabled check.
		if (debugEnabled) {
			if (isHCatInput) {
				msg.append("\n\tConsumes HCatalog Input."); //$NON-NLS-1$
			}
			if (isHCatOutput) {
				msg.append("\n\tProduces HCatalog Output."); //$NON-NLS-1$
			}
			msg.append("\tDS2 to be run: "); //$NON-NLS-1$
			msg.append(ds2ToBeRunInMapMethod);
			msg.append("\n\tHas reducer: "); //$NON-NLS-1$
			msg.append(hasReducer);
			logger.debug(msg);
		}
	}

	@SuppressWarnings("unchecked")
	private void configWithReducers(final JobConf conf, final String ds2ToBeRunInMapMethod, final boolean hasDS2ToBeRun,
			final boolean isHCatInput, final boolean isSPDOutput, final String userSpecifiedInputMetadataLoc,
			final MetadataInfo userSpecifiedInputMetadata, StringBuilder msg) {
		final Locale locale = CodeAcceleratorHelper.getLocale(conf);
		final String partitionString = conf.get(CodeAcceleratorParms.PARTITIONBY.getConfigParm(), "").trim(); //$NON-NLS-1$
		// When no local order-by is set, the reduce group columns default to the partition
		// columns.
		final String reduceGroupByString = conf //
				.get(CodeAcceleratorParms.LOCALORDERBY.getConfigParm(), partitionString).trim();
		final boolean hasReduceGroupString = reduceGroupByString.length() > 0;
		boolean requiresConversion = false;
		CodeAcceleratorIdentifier[] partitionColumns = null;
		CodeAcceleratorIdentifier[] reduceGroupColumns = null;
		final CodeAcceleratorKeyWritable key = new CodeAcceleratorKeyWritable();
		final String userSpecifiedReducerDS2File = conf.get(CodeAcceleratorParms.REDUCE_CA_FILE.getConfigParm(), "") //$NON-NLS-1$
				.trim();

		if (debugEnabled)
			logger.debug("configure(): mapDS2File: " + ds2ToBeRunInMapMethod + ", reduceDS2File: " //$NON-NLS-1$//$NON-NLS-2$
					+ userSpecifiedReducerDS2File);


		// Determine where the output metadata is going to.
		String outputHDMD = null;
		MetadataInfo keySourceMetadata = userSpecifiedInputMetadata;

		// With DS2 in the map method the EP output goes to the intermediate
		// HDMD when a reduce DS2 file follows, else to the final output
		// metadata. Without DS2, an intermediate HDMD is only used when the
		// key columns have informats that need a conversion by EP.
		if (hasDS2ToBeRun) {
			// A reduce DS2 file needs the map output in the intermediate HDMD, and a missing
			// intermediate location stops configuration with an exception.
			if (!userSpecifiedReducerDS2File.isEmpty()) {
				outputHDMD = CodeAcceleratorHelper.getIntermediateHDMD(conf);
				if (infoEnabled) {
					logger.info("\n\tOutput HDMD (intermediate output)"); //$NON-NLS-1$
				}

				if (outputHDMD == null) {
					throw new CodeAcceleratorException(
							resourceBundle.getString("communication.output.metadata.folder.error.txt")); //$NON-NLS-1$
				}
			} else {
				outputHDMD = conf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
				if (infoEnabled) {
					logger.info("\n\tOutput HDMD (final output)"); //$NON-NLS-1$
				}
			}
		} else if (hasReduceGroupString) {
			// Without map DS2, the key columns are resolved against the input metadata so their
			// informats can be checked before any EP output exists.
			ColumnMetadataInfo[] keySourceColumns = keySourceMetadata.getColumns();
			partitionColumns = CodeAcceleratorIdentifier.getInstances(partitionString, keySourceColumns, locale);
			// Equal strings reuse the partition column array instead of resolving the same names
			// twice.
			reduceGroupColumns = (reduceGroupByString.equals(partitionString)) ? partitionColumns
					: CodeAcceleratorIdentifier.getInstances(reduceGroupByString, keySourceColumns, locale);

			// Key columns whose informats are unsupported for this file type force a pass through
			// EP to convert them, writing to the intermediate HDMD.
			if (CodeAcceleratorHelper.hasUnsupportedInformats(conf, reduceGroupColumns,
					CodeAcceleratorHelper.isBinary(keySourceMetadata.getFileType(),
							keySourceMetadata.getRecordFormat()))) {
				outputHDMD = CodeAcceleratorHelper.getIntermediateHDMD(conf);
				requiresConversion = true;
				if (infoEnabled) {
					logger.info("\n\tOutput HDMD (intermediate output)"); //$NON-NLS-1$
				}
			}
		}

		// create the mapper delegate based on input/output types
		if (requiresConversion || hasDS2ToBeRun) {
			mapperDelegate = (isHCatInput)
					? new EPHCatDelegate<CodeAcceleratorKeyWritable>(conf, resourceBundle, userSpecifiedInputMetadata,
					true, key)
					: new EPHDMDDelegate<CodeAcceleratorKeyWritable>(conf, resourceBundle, userSpecifiedInputMetadata,
					true, key);
		} else {
			// input and output are compatible so no need to use the Proxy
			mapperDelegate = (isHCatInput)
					? new HCatDelegate<CodeAcceleratorKeyWritable>(conf, userSpecifiedInputMetadata, resourceBundle,
					true, key)
					: new HDMDDelegate<CodeAcceleratorKeyWritable>(conf, userSpecifiedInputMetadata, resourceBundle,
					true, key);
		}

		if (debugEnabled) {
			logger.debug("Running Mapper with one or more reducers."); //$NON-NLS-1$
		}

		// Conversion runs a DS2 program that copies every input row unchanged, so EP only converts
		// the column types.
		if (requiresConversion) {
			// pass-through DS2 program so that EP converts the key columns
			String ds2Pgm = //
					"data sasep.out (overwrite=yes);\n" + //$NON-NLS-1$
							"    method run();\n" + //$NON-NLS-1$
							"        set sasep.in;\n" + //$NON-NLS-1$
							"    end;\n" + //$NON-NLS-1$
							"enddata; \n"; //$NON-NLS-1$

			byte[] conversionDS2Pgm = (ds2Pgm).getBytes();

			((BaseEPDelegate) mapperDelegate).initializeProxy(conf, userSpecifiedInputMetadataLoc, outputHDMD,
					conversionDS2Pgm);
			// After conversion the key columns must be read from the EP output metadata, because
			// the converted types differ from the input.
			keySourceMetadata = mapperDelegate.getOutputMetadataInfo(conf);
			if (debugEnabled) {
				logger.debug(//
						"configure(): " + //$NON-NLS-1$
								"Mapper job will run EP in map method: " + //$NON-NLS-1$
								"data sasep.out (overwrite=yes);\n" + //$NON-NLS-1$
								"    method run();\n" + //$NON-NLS-1$
								"        set sasep.in;\n" + //$NON-NLS-1$
								"    end;\n" + //$NON-NLS-1$
								"enddata; \n");//$NON-NLS-1$
			}
		} else
			if (hasDS2ToBeRun) {
				((BaseEPDelegate) mapperDelegate).initializeProxy(conf, userSpecifiedInputMetadataLoc, outputHDMD,
						ds2ToBeRunInMapMethod);
				// Map DS2 can rename or drop columns, so key columns are resolved by name against
				// the program's output, not the input.
				keySourceMetadata = mapperDelegate.getOutputMetadataInfo(conf);
				// use the converted output columns as the input key column
				// names
				if (hasReduceGroupString) {
					ColumnMetadataInfo[] columnList = keySourceMetadata.getColumns();
					partitionColumns = CodeAcceleratorIdentifier.getInstances(partitionString, columnList, locale);
					reduceGroupColumns = (reduceGroupByString.equals(partitionString)) ? partitionColumns
							: CodeAcceleratorIdentifier.getInstances(reduceGroupByString, columnList, locale);
					if (debugEnabled) {
						logger.debug("configure(): " + //$NON-NLS-1$
								"Mapper job will run EP in map method: " + ds2ToBeRunInMapMethod); //$NON-NLS-1$
					}
				}
			} else if (debugEnabled) {
				logger.debug("configure(): Mapper job does not require EP in map method"); //$NON-NLS-1$
			}

		// validate the SPD column types against the EP output metadata
		if (isSPDOutput && (hasDS2ToBeRun || requiresConversion)) {
			MetadataInfo outputMD = mapperDelegate.getOutputMetadataInfo(conf);
			SPDOutputFormat.validateSPDColumnTypes(outputMD, resourceBundle);
		}

		// The true argument selects the map output type for a job that has reducers.
		mapperDelegate.setOutputType(CodeAcceleratorHelper.getMapOutputType(conf, true));

		try {
			// createKeyInfo takes null column arrays when no partition string is set and no map
			// DS2 ran.
			mapperDelegate.createKeyInfo(conf, keySourceMetadata, partitionColumns, reduceGroupColumns);
		} catch (IOException e) {
			throw new CodeAcceleratorException(e);
		}

		if (debugEnabled) {
			msg.append("\n\tPartition string: "); //$NON-NLS-1$
			msg.append(partitionString);
			msg.append("\n\tReduce Group by string:"); //$NON-NLS-1$
			msg.append(reduceGroupByString);
		}
	}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void configZeroReducers(final JobConf conf, final String ds2ToBeRunInMapMethod,
				final boolean hasDS2ToBeRun, final boolean isHCatInput, final boolean isHCatOutput,
				final boolean isSPDOutput, boolean isVersaOutput, final String userSpecifiedInputMetadataLoc,
				final MetadataInfo userSpecifiedInputMetadata) {
		if (debugEnabled) {
			logger.debug("Running Mapper with no reducers."); //$NON-NLS-1$
		}

		// Map Only jobs require a null key
		NullWritable key = NullWritable.get();

		// For SPD or Versa output the output metadata of the DS2 program is
		// stored in the SPD output metadata field and EP writes to the
		// intermediate HDMD of that format instead.
		if (hasDS2ToBeRun) {
			// For SPD or Versa output, the final metadata location is saved under the SPD output
			// metadata parameter before EP is redirected to that format's intermediate HDMD;
			// reordering these steps would lose the final location.
			String outputHDMD = conf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
			if (isSPDOutput) {
				conf.set(InputParms.SPD_OUTPUT_METADATA.getConfigParm(), outputHDMD);
				outputHDMD = SPDOutputFormat.getIntermediateHDMD(conf);
			} else if (isVersaOutput) {
				conf.set(InputParms.SPD_OUTPUT_METADATA.getConfigParm(), outputHDMD);
				outputHDMD = VersaOutputFormat.getIntermediateHDMD(conf);
			}

			// create the mapper delegate
			mapperDelegate = (isHCatInput)
					? new EPHCatDelegate<NullWritable>(conf, resourceBundle, userSpecifiedInputMetadata, false, key)
					: new EPHDMDDelegate<NullWritable>(conf, resourceBundle, userSpecifiedInputMetadata, false, key);

			// Start up and initialize the proxy
			((BaseEPDelegate) mapperDelegate).initializeProxy(conf, userSpecifiedInputMetadataLoc, outputHDMD,
					ds2ToBeRunInMapMethod);

			// HCatalog output looks up columns by name through the task context, so the DS2 output
			// columns are renamed there before any record is written.
			if (isHCatOutput) {
				Proxy proxy = ((BaseEPDelegate) mapperDelegate).getProxy();
				MetadataInfo outputMetadata = proxy.getOutputMetadataInfo();
				try {
					// update the column info with the output value columns
					// so that HCat can retrieve the output column information by
					// name from the TaskAttemptContext
					MetadataHelper.renameOutputColumns(proxy.getTaskContext(), outputMetadata);
				} catch (IOException e) {
					throw new CodeAcceleratorException(e);
				}
			}

			// We need to validate we're willing to accept the data types we have.
			if (isSPDOutput) {
				MetadataInfo epOutputMetaInfo = mapperDelegate.getOutputMetadataInfo(conf);
				SPDOutputFormat.validateSPDColumnTypes(epOutputMetaInfo, resourceBundle);
			} else if (isVersaOutput) {
				MetadataInfo epOutputMetaInfo = mapperDelegate.getOutputMetadataInfo(conf);
				VersaOutputFormat.validateVersaColumnTypes(epOutputMetaInfo, resourceBundle);
			}
		} else // use HCatDelegate or HDMDDelegate to do conversion between
		// formats, no need to invoke map code
		{
			if (debugEnabled) {
				logger.debug(//
						"CodeAcceleratorMapper used with no reducers and no DS2 file specified."); //$NON-NLS-1$
			}
			mapperDelegate = (isHCatInput)
					? new HCatDelegate<NullWritable>(conf, userSpecifiedInputMetadata, resourceBundle, false, key)
					: new HDMDDelegate<NullWritable>(conf, userSpecifiedInputMetadata, resourceBundle, false, key);
		}

		// HCatalog parameters are needed when either side of a map-only job is HCatalog.
		if (isHCatInput || isHCatOutput) {
			// Obtain HCatalog Mapper parameters from the JobConf and
			// keep them for later
			mapperDelegate.fillHCatParameters(conf);
		}

		mapperDelegate.setOutputType(CodeAcceleratorHelper.getMapOutputType(conf, false));
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.hadoop.mapred.Mapper#map(org.apache.hadoop.io.WritableComparable, org.apache.hadoop.io.Writable, org.apache.hadoop.mapred.OutputCollector, org.apache.hadoop.mapred.Reporter)
	 */
	@Override
	public void map(final WritableComparable<?> inKey, final Writable inValue,
			final OutputCollector<WritableComparable<?>, Writable> collector, final Reporter reporter)
			throws IOException {
		// The first reporter seen is kept so that close() can set the completion status; close()
		// sets no status if map was never called.
		if (this.reporter == null) {
			this.reporter = reporter;
		}
		mapperDelegate.map(inKey, inValue, collector, reporter);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.hadoop.mapred.Mapper#close()
	 */
	@Override
	public void close() throws IOException {
		// The delegate is closed before the status is set, so the completion status is reported
		// only when close() returns normally.
		mapperDelegate.close();
		if (reporter != null) {
			reporter.setStatus(resourceBundle.getString("ca.reporter.status.complete.txt")); //$NON-NLS-1$
		}
	}

	/**
	 * Returns true if the proxy server is stopped, else false
	 *
	 * @return a boolean
	 */
	public boolean isProxyStopped() {
		return mapperDelegate.isProxyStopped();
	}

	/**
	 * Returns the output metadata info
	 *
	 * @param conf
	 *            a configuration
	 * @return a metadata info instance
	 */
	public MetadataInfo getOutputMetadataInfo(final JobConf conf) {
		return mapperDelegate.getOutputMetadataInfo(conf);
	}
}

/*
 * Runs the reduce step of a code accelerator job with the old Hadoop API, either writing each
 * grouped value straight to the output collector or, when a DS2 program file is configured,
 * pushing values into an EP Proxy and receiving transformed records back through the Client
 * callback pullOutputData. configure() must run first: it decides whether the EP is used, picks
 * the input HDMD, builds the Proxy, loads the HCat schema and column layout for Hive output, and
 * chooses the output Writable. reduce() stores the Reporter in a field that pullOutputData,
 * epReduce and close() then use. Both paths end in setValue, which converts raw bytes through the
 * OutputType and collects them under a NullWritable key.
 */
package com.ralnoro.access.hadoop.ca;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ca.util.ReducerException;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.proxy.Client;
import com.ralnoro.hadoop.ep.proxy.OutputRecordSet;
import com.ralnoro.hadoop.ep.proxy.Proxy;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;

import java.io.IOException;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.log4j.Logger;

/**
 * The {@link Reducer} for code accelerator jobs.
 *
 */
public class CodeAcceleratorReducer
    implements Reducer<CodeAcceleratorKeyWritable,
                       BytesWritable,
                       NullWritable,
                       Writable>,
               Client {

    private static final Logger logger = Logger.getLogger(CodeAcceleratorReducer.class);

    /**
     * Logger levels are read once per instance, so the per-record paths test a boolean instead of
     * asking the logger each time.
     */
    private final boolean    debugEnabled     = logger.isDebugEnabled();
    private final boolean    traceEnabled     = logger.isTraceEnabled();
    /**
     * One shared NullWritable key is used for every collected record; only the value carries data.
     */
    private final NullWritable key             = NullWritable.get();

    private boolean          requiresEP;              // is a DS2 program run through the EP

    private Reporter         reporter;

    private boolean          isBinary;               // binary input [fixed recfmt or sequence [currently sequence is always binary]
    private boolean          isSequence;             // input from mapper is from a sequence file

    private HCatSchema       schema;                 // set if output is to hive
    private ResourceBundle   resourceBundle;
    private Proxy            proxy;
    private String           pushString;
    private String           pullString;
    private int              columnCount;
    private ColumnMetadataInfo[] columns;
    private char             delim;
    private char             textqual;
    private boolean          isDelimited;            // textfile or csv text
    private ByteOrder        byteOrder;
    private CodeAcceleratorHelper.OutputType outputType;
    private Writable         value;                  // re-usable holder for output values
    @Override
    public void configure(JobConf conf) {
        resourceBundle = MapperUtil.getResourceBundle(conf);
        pushString = resourceBundle.getString("ca.reporter.status.push.data.txt");
        pullString = resourceBundle.getString("ca.reporter.status.pull.data.txt");

        // The builder exists only when debug logging is on, and every later append is guarded by
        // debugEnabled, so msg is never used while null.
        final StringBuilder msg = debugEnabled ? new StringBuilder(128) : null;
        final String ds2File = conf.get(CodeAcceleratorParms.REDUCE_CA_FILE.getConfigParm());

        // EP mode is on only when the reduce DS2 file setting is present and non-empty; an unset
        // or "" value means values are written out without a Proxy.
        requiresEP = ds2File != null && !ds2File.isEmpty();

        if (debugEnabled) {
            logger.debug("EP required: " + requiresEP);
        }

        // Read before the SPD check below, which may replace this path with the intermediate HDMD
        // after saving the original under the SPD metadata parameter.
        String outputHDMD = conf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());

        if ( SPDOutputFormat.isSPDOutputFormat(conf)) {
            // Set the original output HDMD aside and use the intermediate HDMD as the output
            conf.set(InputParms.SPD_OUTPUT_METADATA.getConfigParm(), outputHDMD);
            outputHDMD = SPDOutputFormat.getIntermediateHDMD(conf);
        }

        if (requiresEP) {

            if (debugEnabled) {
                msg.append("configure(): initializing Proxy: ");
            }

            String inputHDMD  = CodeAcceleratorHelper.getIntermediateHDMD(conf);

            try {

                Path p = null;
                FileSystem fs = null;

                if ( inputHDMD != null ) {
                    p = new Path(inputHDMD);
                    fs = p.getFileSystem(conf);
                }

                // Falls back to the configured EP input metadata when the mapper's intermediate
                // HDMD path is null or names a file that does not exist; otherwise the
                // intermediate file is kept.
                if ( p==null || (fs != null && !fs.exists(p)) ) {
                    inputHDMD = conf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());

                    if (debugEnabled) {
                        msg.append("\n\tInput HDMD ( from configuration ): ");
                    }
                } else {
                    if (debugEnabled) {
                        msg.append("\n\tInput HDMD ( intermediate from mapper ): ");
                    }
                }

            } catch (IOException e) {
                // configure() cannot throw checked exceptions, so a filesystem failure is wrapped
                // and fails task setup.
                throw new ReducerException(e);
            }

            // The chosen input metadata fixes how pushed records are read: isSequence and isBinary
            // are later passed to epCollect for each value.
            MetadataInfo metadata = CodeAcceleratorHelper.getMetadataFromFile(conf, inputHDMD);

            final String fileType = metadata.getFileType();
            isSequence            = CodeAcceleratorHelper.isSequence(fileType);
            isBinary = CodeAcceleratorHelper.isBinary(fileType, metadata.getRecordFormat());


            final String ds2FormatFile = conf.get(InputParms.SAS_EP_FORMAT_FILE.getConfigParm());
            final String keepList = conf.get(CodeAcceleratorParms.REDUCE_KEEP_LIST_FILE.getConfigParm());
            final String keepListColumns = conf.get(CodeAcceleratorParms.REDUCE_KEEP_LIST_COLUMNS.getConfigParm());

            if (debugEnabled) {
                msg.append("\n\tOutput HDMD: "); msg.append(outputHDMD);
                msg.append("\n\tDS2 Program: "); msg.append(ds2File);
                msg.append("\n\tDS2 Format: "); msg.append(ds2FormatFile);
                msg.append("\n\tDS2 Keep list file :[ ");msg.append(keepList + "]  Columns:[" + keepListColumns + "]");
                msg.append("\n\tInput FileType: "); msg.append(metadata.getFileType());
                msg.append("\n\tIsBinary: "); msg.append(isBinary);
                msg.append("\n\tIsSequence: "); msg.append(isSequence);

                logger.debug(msg);
            }

            // The Proxy is given this object as its Client, which is how transformed records come
            // back through pullOutputData.
            proxy = Proxy.createProxy(this,
                                      conf,
                                      inputHDMD,
                                      outputHDMD,
                                      ds2File,
                                      ds2FormatFile,
                                      keepList,
                                      keepListColumns);

            if (debugEnabled) {

                logger.debug("configure(): Proxy initialized");
            }

            // Check that the EP output column types are suitable for SPD output
            if (SPDOutputFormat.isSPDOutputFormat(conf)) {
                // Checked only after the Proxy exists, because the column types come from the EP's
                // output metadata rather than the HDMD file.
                MetadataInfo epOutputMetaInfo = proxy.getOutputMetadataInfo();
                SPDOutputFormat.validateSPDColumnTypes(epOutputMetaInfo, resourceBundle);
            }
        }

        // Defaulting to "" and trimming means an unset or blank database name, e.g. "  ", skips
        // all Hive setup and leaves schema and columns null.
        final String dbName = conf.get(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), "").trim();

        if (dbName.length()>0) { // must be a HiveIO job

            try {
                schema = HCatWrapperOutputFormat.getSchema(conf);

            } catch (IOException e) {
                throw new CodeAcceleratorException(e);
            }

            MetadataInfo outputMetadata = null;

            if (proxy != null) {
                // Must retrieve meta from proxy, in case Format file was specified
                outputMetadata = proxy.getOutputMetadataInfo();  //use field names in format file
                try {
                    MetadataHelper.renameOutputColumns(proxy.getTaskContext(), outputMetadata);
                } catch (IOException e) {
                    throw new CodeAcceleratorException(e);
                }
            } else {
                // Without the EP, the output layout comes straight from the output HDMD path,
                // which for SPD output is the intermediate one chosen above.
                outputMetadata = CodeAcceleratorHelper.getMetadataFromFile(conf, outputHDMD);
            }

            columns = outputMetadata.getColumns();
            columnCount = columns.length;

            // The Hive schema and output metadata must have the same column count; e.g. a schema
            // of 5 against 4 columns fails with the localized mismatch message.
            if (schema.size() != columnCount) {
                throw new CodeAcceleratorException(MessageFormat.format(
                    resourceBundle.getString("ca.hcat.schema.mismatch"), schema.size(), columnCount));
            }

            // Delimiter and text qualifier are read only for delimited record formats; otherwise
            // they stay at the default char and isDelimited tells setValue to ignore them.
            if ( outputMetadata.getRecordFormat().equals(RecordFormat.DELIMITED.toString()) ) {
                delim = outputMetadata.getFieldSeperatorChar();
                textqual = outputMetadata.getTextQualifierChar();
                isDelimited = true;
            } else {
                isDelimited = false;
            }

            // Passed through setValue to the OutputType conversion along with the rest of the
            // column layout.
            byteOrder = CodeAcceleratorHelper.getByteOrder(conf);
        }

        // The output type is resolved whether or not the job writes to Hive.
        outputType = CodeAcceleratorHelper.getReduceOutputType(conf);

        if (debugEnabled) {
            logger.debug("Using " + outputType + " as output type.");
        }

        // DELIMITED and FIXED reuse one Writable across all records; any other type leaves value
        // unset here, and for HCATRECORD setValue creates one per record.
        switch (outputType) {
            case DELIMITED:
                value = new Text();
                break;
            case FIXED:
                value = new BytesWritable();
                break;
            default:
                break;
        }
    }

    @Override
    public void close() throws IOException {

        // If reduce never ran for this task, reporter is still null, so the proxy is closed
        // without status updates.
        if (proxy != null) {

            if (reporter != null) {
                reporter.progress();  // reduce the chance of timeout
                reporter.setStatus(resourceBundle.getString("ca.reporter.status.close.txt"));
            }

            proxy.close();
        }

        if (reporter != null) {
            // indicate clean exit to framework
            reporter.setStatus(resourceBundle.getString("ca.reporter.status.complete.txt"));
        }
    }

    /**
     * The interface Proxy uses to retrieve transformed data
     */
    @Override
    public void pullOutputData(OutputRecordSet recordSet, Object objCollector) throws IOException {

        // The cast assumes the Proxy hands back an OutputCollector with these type parameters.
        @SuppressWarnings("unchecked")
        OutputCollector<NullWritable,Writable> collector = (OutputCollector<NullWritable,Writable>) objCollector;

        // Relies on reporter having been stored by reduce before the Proxy calls back.
        reporter.setStatus(pullString);

        if (debugEnabled) {
            logger.debug("pullOutputData(): pulled " + recordSet.getSize() + " records.");
        }

        // Each pulled record is counted when counters are enabled, converted and collected, with
        // progress reported after each one to keep the task alive.
        while(recordSet.next()) {

            final byte[] record = recordSet.getRecord();

            if (CodeAcceleratorHelper.RecordCounters.isCounterEnabled()) {
                reporter.incrCounter(CodeAcceleratorHelper.RecordCounters.REDUCE_RECORDS_PULLED_FROM_EP, 1);
            }

            if (traceEnabled) {
                logger.trace("-- Pull result: " + Arrays.toString(record));
                // new String(record) decodes with the platform default charset, so this trace line
                // is only a rough view of the bytes.
                logger.trace("-- Pull string: " + new String(record));
            }

            setValue(collector, record, reporter);
            reporter.progress();
        }
    }

    /* (non-Javadoc)
     * @see
     * org.apache.hadoop.mapred.Reducer#reduce(java.lang.Object,
     * java.util.Iterator, org.apache.hadoop.mapred.OutputCollector,
     * org.apache.hadoop.mapred.Reporter)
     */
    @Override
    public void reduce(final CodeAcceleratorKeyWritable inKey, final Iterator<BytesWritable> iterator,
            final OutputCollector<NullWritable, Writable> collector, final Reporter reporter)
                    throws IOException {

        // Stored for the other methods, which receive no Reporter of their own.
        this.reporter = reporter;

        try {
            if (requiresEP) {
                epReduce(iterator, collector);
            } else {
                while (iterator.hasNext()) {
                    reporter.progress();
                    final BytesWritable inValue = iterator.next();
                    // Bytes are taken through copyBytes rather than getBytes(), whose array Hadoop
                    // reuses between values and may be longer than getLength().
                    final byte[] record = CodeAcceleratorHelper.copyBytes(inValue);
                    setValue(collector, record, reporter);
                }
            }
        } catch (final IOException ioe) {
            // IOExceptions and runtime exceptions are logged and rethrown unchanged; any other
            // exception is logged and wrapped in CodeAcceleratorException.
            logger.error(ioe);
            throw ioe;
        } catch (final RuntimeException re) {
            logger.error(re);
            throw re;
        } catch (final Exception e) {
            logger.error(e);
            throw new CodeAcceleratorException(e);
        }
    }

    public void setValue(final OutputCollector<NullWritable, Writable> collector,
            final byte[] record, final Reporter reporter)  throws IOException {

        // HCat output gets a new record object for every value
        if (outputType.equals(CodeAcceleratorHelper.OutputType.HCATRECORD)) {
            // Text and fixed outputs overwrite the shared value each call, but HCat output gets a
            // fresh DefaultHCatRecord sized to columnCount for every record.
            value = new DefaultHCatRecord(columnCount);
        }

        // For jobs without Hive output, columns, schema and byteOrder are still null and
        // columnCount is 0 when passed here.
        outputType.setValue(value, record, columnCount, isDelimited, delim, textqual, columns, schema, byteOrder,
                resourceBundle, reporter);

        collector.collect(key, value);
    }

    private void epReduce(final Iterator<BytesWritable> iterator,
            final OutputCollector<NullWritable, Writable> collector)
                    throws IOException {

        try {
            reporter.setStatus(pushString);

            // The loop also ends once the Proxy reports it is stopped, leaving any remaining
            // values for this key unpushed.
            while (iterator.hasNext() && !proxy.isStopped()) {
                reporter.progress();
                final BytesWritable inValue = iterator.next();
                final byte[] valueArray = CodeAcceleratorHelper.copyBytes(inValue);

                // epCollect receives the pushed-records counter, the binary and sequence flags
                // from configure(), and the collector along with each copied value.
                CodeAcceleratorHelper.epCollect(reporter, isBinary, isSequence,
                        CodeAcceleratorHelper.RecordCounters.REDUCE_RECORDS_PUSHED_TO_EP, proxy,
                        valueArray, collector);
            }

        } catch (final Exception ex) {
            // Every exception, including IOException, is wrapped here, so reduce's handlers log it
            // a second time before it propagates.
            logger.error(ex);
            throw new CodeAcceleratorException(ex);
        }
    }
}

package com.ralnoro.access.hadoop.ca.hcat;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.output.PluggableOutputFormat;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.Progressable;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hive.hcatalog.mapreduce.OutputJobInfo;
import org.apache.log4j.Logger;

/**
 * A wrapper that adapts HCatOutputFormat (the mapreduce variety) to the mapred OutputFormat, so
 * jobs write HCatRecords into the table named by sas.ca.hcat.dbname.out and sas.ca.hcat.table.out.
 * Partition columns are written as part of each record (dynamic partitioning). When this is the
 * job's output format, HCatWrapperOutputCommitter commits the output into the table.
 */
public class HCatWrapperOutputFormat implements PluggableOutputFormat<WritableComparable<?>, HCatRecord>, JobConfigurable {

    private static final Logger logger = Logger.getLogger(HCatWrapperOutputFormat.class);

    /**
     * One HCatalog format per instance serves both the record writers and the spec check.
     */
    private final HCatOutputFormat inner = new HCatOutputFormat();

    /**
     * The schema the written records must follow: the table's columns, then its partition columns.
     */
    public static HCatSchema getSchema(JobConf conf) throws IOException {
        // Configures first, so the schema can be read even before configure() has run on this
        // configuration.
        configureHCatalog(conf);
        return HCatOutputFormat.getTableSchemaWithPartitionColumns(conf);
    }

    /**
     * Runs once per job (sas.ca.output.configured): looks the output table up in the metastore
     * and stores what HCatalog needs to write it in the configuration.
     */
    private static void configureHCatalog(JobConf conf) throws IOException {
        // The flag is set last. A failure part way leaves it unset, so the next call does the
        // whole setup again.
        if (conf.getBoolean(CodeAcceleratorParms.HCAT_OUTPUT_CONFIGURED.getConfigParm(), false)) {
            return;
        }
        // A blank database name means the Hive default database.
        String dbName = conf.get(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), "").trim();
        String tableName = conf.get(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm(), "").trim();
        if (tableName.length() == 0) {
            // The exception message is only the parameter name.
            throw new IllegalArgumentException(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm());
        }
        logger.info("Using HCatalog to write data to " + dbName + "." + tableName);

        HiveConf hiveConf = HCatWrapperUtil.buildHiveConf(conf);
        // HCatalog stores its settings in hiveConf. Only properties that differ from this snapshot
        // are copied back into the job configuration.
        Properties oldProperties = hiveConf.getAllProperties();
        HCatOutputFormat.setOutput(hiveConf, conf.getCredentials(),
                OutputJobInfo.create(dbName.length() == 0 ? null : dbName, tableName, null));
        // The write schema includes the partition columns, so each record must carry their values.
        HCatOutputFormat.setSchema(hiveConf, HCatOutputFormat.getTableSchemaWithPartitionColumns(hiveConf));
        HCatWrapperUtil.copyChangedProperties(conf, oldProperties, hiveConf.getAllProperties());

        // HCatalog writes into a scratch folder of the table that only its own committer publishes.
        // A job whose output format is this class gets that committer; as an EP pluggable format
        // the job keeps the committer it has.
        if (HCatWrapperOutputFormat.class.getName().equals(conf.get("mapred.output.format.class"))) {
            // Compared with the exact class name. A subclass named there does not get the
            // committer.
            conf.setOutputCommitter(HCatWrapperOutputCommitter.class);
        }
        conf.setBoolean(CodeAcceleratorParms.HCAT_OUTPUT_CONFIGURED.getConfigParm(), true);
    }

    @Override
    public void configure(JobConf conf) {
        try {
            configureHCatalog(conf);
        } catch (IOException e) {
            // configure() cannot throw IOException, so the failure is rethrown unchecked.
            throw new CodeAcceleratorException(e);
        }
    }

    /**
     * HCatalog names the file itself, so the name is not used.
     */
    @Override
    public RecordWriter<WritableComparable<?>, HCatRecord> getRecordWriter(FileSystem ignored, JobConf job,
            String name, Progressable progress) throws IOException {
        // Built on innerConf so HCatalog sees the file committer. The attempt id comes from
        // mapreduce.task.attempt.id.
        TaskAttemptContext context = ContextFactory.newTaskAttemptContext(HCatWrapperOutputCommitter.innerConf(job));
        try {
            return new RecordWriterWrapper(inner.getRecordWriter(context), context);
        } catch (InterruptedException e) {
            throw new CodeAcceleratorException(e);
        }
    }

    /**
     * The writer of the EP output threads; HCatalog names the file itself.
     */
    @Override
    public RecordWriter<WritableComparable<?>, HCatRecord> getRecordWriter(JobConf job, String outputFileName,
            Progressable progress, MetadataInfo dsInfo) throws IOException {
        // The file system is passed as null and dsInfo is not used.
        return getRecordWriter(null, job, outputFileName, progress);
    }

    @Override
    public void checkOutputSpecs(FileSystem ignored, JobConf job) throws IOException {
        try {
            // No job id and no progress are available here; HCatalog checks the output from the
            // configuration alone.
            inner.checkOutputSpecs(ContextFactory.newJobContext(job, null, null));
        } catch (InterruptedException e) {
            throw new CodeAcceleratorException(e);
        }
    }
}

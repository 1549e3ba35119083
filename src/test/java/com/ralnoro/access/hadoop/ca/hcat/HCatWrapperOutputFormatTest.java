package com.ralnoro.access.hadoop.ca.hcat;

import static org.junit.Assert.assertEquals;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContextImpl;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.OutputCommitter;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TaskAttemptContextImpl;
import org.apache.hadoop.mapred.TaskAttemptID;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HCatWrapperOutputFormatTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A map task writes one row through the wrapper into a table of an embedded metastore. */
  @Test
  public void rowLandsInItsPartitionOfTheTable() throws Exception {
    System.setProperty("derby.stream.error.file", tmp.newFile("derby.log").getPath());
    JobConf job = new JobConf();
    job.set("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:hcatout;create=true");
    job.set("datanucleus.schema.autoCreateAll", "true");
    job.set("hive.metastore.schema.verification", "false");
    job.set("hive.metastore.warehouse.dir", tmp.newFolder("warehouse").toURI().toString());

    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(Arrays.asList(new FieldSchema("id", "int", null), new FieldSchema("name", "string", null)));
    sd.setInputFormat(TextInputFormat.class.getName());
    sd.setOutputFormat(HiveIgnoreKeyTextOutputFormat.class.getName());
    sd.setSerdeInfo(new SerDeInfo(null, LazySimpleSerDe.class.getName(), new HashMap<String, String>()));
    Table table = new Table();
    table.setDbName("default");
    table.setTableName("sales");
    table.setSd(sd);
    table.setPartitionKeys(Arrays.asList(new FieldSchema("region", "string", null)));
    table.setTableType("MANAGED_TABLE");
    HiveMetaStoreClient client = new HiveMetaStoreClient(HCatWrapperUtil.buildHiveConf(job));
    client.createTable(table);

    // As the dispatcher sets it up and the job submission checks it
    job.set(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), "default");
    job.set(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm(), "sales");
    job.setOutputFormat(HCatWrapperOutputFormat.class);
    job.getOutputFormat().checkOutputSpecs(null, job);
    OutputCommitter committer = job.getOutputCommitter();
    JobContextImpl jobContext = new JobContextImpl(job, new JobID("hcat", 1));
    committer.setupJob(jobContext);

    // The map task
    JobConf taskConf = new JobConf(job);
    TaskAttemptID attempt = new TaskAttemptID("hcat", 1, TaskType.MAP, 0, 0);
    taskConf.set("mapreduce.task.attempt.id", attempt.toString());
    TaskAttemptContextImpl taskContext = new TaskAttemptContextImpl(taskConf, attempt);
    committer.setupTask(taskContext);
    HCatSchema schema = HCatWrapperOutputFormat.getSchema(taskConf);
    DefaultHCatRecord row = new DefaultHCatRecord(schema.size());
    row.set("id", schema, 7);
    row.set("name", schema, "abc");
    row.set("region", schema, "east");
    @SuppressWarnings("unchecked")
    RecordWriter<NullWritable, DefaultHCatRecord> writer = taskConf.getOutputFormat().getRecordWriter(null, taskConf, "part", Reporter.NULL);
    writer.write(NullWritable.get(), row);
    writer.close(Reporter.NULL);
    if (committer.needsTaskCommit(taskContext)) {
      committer.commitTask(taskContext);
    }
    committer.commitJob(jobContext);

    Path partition = new Path(client.getPartition("default", "sales", Arrays.asList("east")).getSd().getLocation());
    client.close();
    FileSystem fs = partition.getFileSystem(job);
    StringBuilder rows = new StringBuilder();
    for (FileStatus file : fs.listStatus(partition)) {
      if (!file.getPath().getName().startsWith("_") && !file.getPath().getName().startsWith(".")) {
        rows.append(IOUtils.toString(fs.open(file.getPath()), "UTF-8"));
      }
    }
    assertEquals("7\u0001abc\n", rows.toString());
  }
}

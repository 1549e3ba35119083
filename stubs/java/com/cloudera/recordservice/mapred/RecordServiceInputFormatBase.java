/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 * The service itself is played in process: getSplits plans the request against the Hive metastore
 * and the table's own input format, and RecordReaderCore reads a task through the table's SerDe.
 */
package com.cloudera.recordservice.mapred;

import com.cloudera.recordservice.core.RecordServiceException;
import com.cloudera.recordservice.core.Schema;
import com.cloudera.recordservice.mr.RecordServiceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.utils.MetaStoreUtils;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.thrift.TException;

/**
 * Input format over the rows of a "select <columns> from <db>.<table>" request set with
 * RecordServiceConfig.setInputQuery. Subclasses supply the record reader, built on RecordReaderBase.
 */
public abstract class RecordServiceInputFormatBase<K, V> implements InputFormat<K, V> {

  private static final Pattern QUERY = Pattern.compile("(?is)select\\s+(.+?)\\s+from\\s+(\\S+)");

  @Override
  public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
    String query = job.get(RecordServiceConfig.QUERY_CONF, "").trim();
    Matcher m = QUERY.matcher(query);
    if (!m.matches()) {
      throw new IOException("Unsupported RecordService request: " + query);
    }
    String[] name = unquote(m.group(2)).split("\\.", 2);
    String db = name.length == 2 ? name[0] : "default";
    String tableName = name[name.length - 1];
    List<InputSplit> result = new ArrayList<InputSplit>();
    HiveMetaStoreClient client = null;
    try {
      client = new HiveMetaStoreClient(job);
      Table table = client.getTable(db, tableName);
      List<FieldSchema> dataCols = table.getSd().getCols();
      List<FieldSchema> partCols = table.getPartitionKeys();
      List<String> selected = new ArrayList<String>();
      if (m.group(1).trim().equals("*")) {
        for (FieldSchema f : dataCols) selected.add(f.getName());
        for (FieldSchema f : partCols) selected.add(f.getName());
      } else {
        for (String col : m.group(1).split(",")) selected.add(unquote(col));
      }
      Schema schema = new Schema();
      String[] fieldNames = new String[selected.size()];
      int[] partIndex = new int[selected.size()];
      for (int i = 0; i < fieldNames.length; i++) {
        FieldSchema f = find(dataCols, selected.get(i));
        partIndex[i] = f == null ? partCols.indexOf(find(partCols, selected.get(i))) : -1;
        if (f == null && partIndex[i] < 0) {
          throw new IOException("Column " + selected.get(i) + " is not in table " + db + "." + tableName);
        }
        if (f != null) {
          fieldNames[i] = f.getName();
        } else {
          f = partCols.get(partIndex[i]);
        }
        schema.addColumn(f.getName(), f.getType());
      }

      List<String> locations = new ArrayList<String>();
      List<List<String>> values = new ArrayList<List<String>>();
      if (partCols.isEmpty()) {
        locations.add(table.getSd().getLocation());
        values.add(Collections.<String>emptyList());
      } else {
        for (Partition p : client.listPartitions(db, tableName, (short) -1)) {
          locations.add(p.getSd().getLocation());
          values.add(p.getValues());
        }
      }

      String inputFormatClass = table.getSd().getInputFormat();
      String serdeClass = table.getSd().getSerdeInfo().getSerializationLib();
      Properties properties = MetaStoreUtils.getTableMetadata(table);
      for (int l = 0; l < locations.size(); l++) {
        String[] partValues = new String[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
          if (partIndex[i] >= 0) partValues[i] = values.get(l).get(partIndex[i]);
        }
        JobConf conf = new JobConf(job);
        FileInputFormat.setInputPaths(conf, new Path(locations.get(l)));
        InputFormat<?, ?> format = (InputFormat<?, ?>) ReflectionUtils.newInstance(conf.getClassByName(inputFormatClass), conf);
        for (InputSplit split : format.getSplits(conf, numSplits)) {
          result.add(new RecordServiceInputSplit(schema, inputFormatClass, serdeClass, properties,
              fieldNames, partValues, split));
        }
      }
    } catch (TException | RecordServiceException | ClassNotFoundException e) {
      throw new IOException(e.getMessage(), e);
    } finally {
      if (client != null) client.close();
    }
    return result.toArray(new InputSplit[result.size()]);
  }

  private static String unquote(String s) {
    return s.replace("`", "").trim();
  }

  private static FieldSchema find(List<FieldSchema> cols, String name) {
    for (FieldSchema f : cols) {
      if (f.getName().equalsIgnoreCase(name)) return f;
    }
    return null;
  }

  /**
   * Reads one task; subclasses make the keys and values from reader_.
   */
  protected static abstract class RecordReaderBase<K, V> implements RecordReader<K, V> {
    protected RecordReaderCore reader_;

    public RecordReaderBase(RecordServiceInputSplit split, JobConf job, Reporter reporter) throws IOException {
      reader_ = new RecordReaderCore(job, split);
    }

    @Override
    public long getPos() throws IOException {
      return reader_.getPos();
    }

    @Override
    public float getProgress() throws IOException {
      return reader_.getProgress();
    }

    @Override
    public void close() throws IOException {
      reader_.close();
    }
  }
}

package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.mapred.TextInputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the scoring job (-type 1) through Dispatcher.main with a Hive text table of an embedded
 * metastore as input, read through HCatWrapperInputFormat as native records; the engine stand-in
 * writes every row out with the same values, as delimited lines.
 */
public class DispatcherTableScoringJobTest {

  private static final List<String> ROWS = Arrays.asList("1,Audi", "2,Kia", "3,Volvo");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 180000)
  public void scoringJobWritesTheTableRowsToTheOutputFolder() throws Exception {
    // Sends Derby's log into the temporary folder instead of the working directory.
    System.setProperty("derby.stream.error.file", tmp.newFile("derby.log").getPath());
    // The same settings configure the client below and go to the job as -p, so both use one Derby
    // metastore and one warehouse.
    String[] metastore = {"javax.jdo.option.ConnectionURL=jdbc:derby:" + tmp.getRoot() + "/metastore_db",
        "datanucleus.schema.autoCreateAll=true", "hive.metastore.schema.verification=false",
        "hive.metastore.warehouse.dir=" + tmp.newFolder("warehouse").toURI()};
    HiveConf conf = new HiveConf();
    for (String property : metastore) {
      conf.set(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
    }
    // The dispatcher's -p keeps only what comes before a second '=': the database is created here
    conf.set("javax.jdo.option.ConnectionURL", conf.get("javax.jdo.option.ConnectionURL") + ";create=true");
    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(Arrays.asList(new FieldSchema("id", "int", null), new FieldSchema("make", "string", null)));
    sd.setInputFormat(TextInputFormat.class.getName());
    sd.setOutputFormat(HiveIgnoreKeyTextOutputFormat.class.getName());
    sd.setSerdeInfo(new SerDeInfo(null, LazySimpleSerDe.class.getName(), new HashMap<String, String>()));
    sd.getSerdeInfo().putToParameters("field.delim", ",");
    // An escape character sends the table through HCatWrapperInputFormat instead of the file reader
    sd.getSerdeInfo().putToParameters("escape.delim", "\\");
    Table table = new Table();
    table.setDbName("default");
    table.setTableName("cars");
    table.setSd(sd);
    table.setTableType("MANAGED_TABLE");
    // The table is created through an embedded metastore on the Derby database. That client is
    // closed before the job runs.
    HiveMetaStoreClient client = new HiveMetaStoreClient(conf);
    client.createTable(table);
    // The metastore picks the managed table's location under the warehouse folder, and the data
    // file is written straight into it.
    File location = new File(new URI(client.getTable("default", "cars").getSd().getLocation()));
    client.close();
    // mkdirs leaves an existing folder as it is.
    location.mkdirs();
    Files.write(new File(location, "cars.txt").toPath(), ROWS, StandardCharsets.UTF_8);

    File ds2 = tmp.newFile("score.ds2");
    Files.write(ds2.toPath(), "data result; method run(); set source; end; enddata;".getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "out");
    // -sn default matches the database the table was created in.
    List<String> args = new ArrayList<String>(Arrays.asList("-it", "cars", "-sn", "default", "-ds", ds2.getPath(), "-od", out.getPath(), "-f"));
    for (String property : metastore) {
      args.add("-p");
      args.add(property);
    }
    Dispatcher.main(args.toArray(new String[0]));
    // The rows are read as native records and written in the job's record format, DELIMITED
    assertEquals(ROWS, CarsInput.rows(out, (dir, name) -> name.startsWith("sasdata-")));
  }
}

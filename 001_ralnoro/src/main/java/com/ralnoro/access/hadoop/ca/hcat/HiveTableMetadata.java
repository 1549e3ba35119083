/*
 * Serves the TableMetadata getters from a Thrift Table that the constructor fetches once from the
 * Hive metastore. Column, serde, location, bucket and input-format facts come from the table's
 * storage descriptor, kept in sd. Table properties, table type and partition keys come from the
 * Table itself. close() releases the metastore client, which no getter uses.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

/**
 * Hive table metadata read straight from the Hive metastore, for installations without HCatClient.
 */
public class HiveTableMetadata extends TableMetadata {

    private final HiveMetaStoreClient client;
    private final Table table;
    private final StorageDescriptor sd;

    public HiveTableMetadata(Configuration conf, String schemaName, String tableName) throws IOException {
        // A Thrift failure while connecting or fetching is rethrown as IOException, so callers
        // handle this constructor as they do the HCatClient one.
        try {
            client = new HiveMetaStoreClient(HCatWrapperUtil.buildHiveConf(conf));
            table = client.getTable(schemaName, tableName);
        } catch (TException e) {
            throw new IOException(e);
        }
        // Read once here; every storage-descriptor getter below shares this reference.
        sd = table.getSd();
    }

    /** "name type" of each column, as a column list of CREATE TABLE takes them. */
    private static String[] columnsAndType(List<FieldSchema> fields) {
        // E.g. a column named name of type string becomes "name string"; entries keep the list's
        // order.
        String[] columns = new String[fields.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = fields.get(i).getName() + " " + fields.get(i).getType();
        }
        return columns;
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    @Override
    public Map<String, String> getTableProperties() {
        return table.getParameters();
    }

    @Override
    public String[] getTableColumnsAndType() {
        // Partition keys are kept apart from the storage descriptor's columns, so the partition
        // getters read table.getPartitionKeys() instead.
        return columnsAndType(sd.getCols());
    }

    @Override
    public String[] getTablePartitionedColumnsAndType() {
        return columnsAndType(table.getPartitionKeys());
    }

    @Override
    public String[] getTablePartitionedColumns() {
        List<FieldSchema> partCols = table.getPartitionKeys();
        String[] names = new String[partCols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = partCols.get(i).getName();
        }
        return names;
    }

    @Override
    public int getPartColsSize() {
        // Counts the same list that getTablePartitionedColumns walks.
        return table.getPartitionKeysSize();
    }

    @Override
    public String getSerdeLib() {
        return sd.getSerdeInfo().getSerializationLib();
    }

    @Override
    public Map<String, String> getSerdeParams() {
        return sd.getSerdeInfo().getParameters();
    }

    @Override
    public String getLocation() {
        return sd.getLocation();
    }

    @Override
    public String getTabletype() {
        return table.getTableType();
    }

    @Override
    public List<String> getBucketCols() {
        return sd.getBucketCols();
    }

    @Override
    public int getNumBuckets() {
        return sd.getNumBuckets();
    }

    @Override
    public String getInputFileFormat() {
        return sd.getInputFormat();
    }
}

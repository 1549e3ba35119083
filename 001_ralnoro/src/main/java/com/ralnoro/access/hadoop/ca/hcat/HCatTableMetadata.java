/*
 * Reads a Hive table's description through HCatClient and serves it through the TableMetadata
 * getters. The constructor opens the client and fetches the table once. Every getter then answers
 * from that cached HCatTable, so metastore changes made afterwards are not seen. close() only
 * releases the client, which no getter uses.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hive.hcatalog.api.HCatClient;
import org.apache.hive.hcatalog.api.HCatTable;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;

/**
 * Hive table metadata read through HCatClient.
 */
public class HCatTableMetadata extends TableMetadata {

    /**
     * Held only so close() can release it; no getter calls it.
     */
    private final HCatClient client;
    private final HCatTable table;

    public HCatTableMetadata(Configuration conf, String schemaName, String tableName) throws IOException {
        // The Hive configuration is built from the job configuration by HCatWrapperUtil, and the
        // table lookup right after is the only metastore call in this class.
        client = HCatClient.create(HCatWrapperUtil.buildHiveConf(conf));
        table = client.getTable(schemaName, tableName);
    }

    /** "name type" of each column, as a column list of CREATE TABLE takes them. */
    private static String[] columnsAndType(List<HCatFieldSchema> fields) {
        // One entry per field in list order; e.g. a field id of type int gives "id int", and an
        // empty list gives an empty array.
        String[] columns = new String[fields.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = fields.get(i).getName() + " " + fields.get(i).getTypeString();
        }
        return columns;
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    @Override
    public Map<String, String> getTableProperties() {
        return table.getTblProps();
    }

    @Override
    public String[] getTableColumnsAndType() {
        return columnsAndType(table.getCols());
    }

    @Override
    public String[] getTablePartitionedColumnsAndType() {
        return columnsAndType(table.getPartCols());
    }

    @Override
    public String[] getTablePartitionedColumns() {
        // Same order as getTablePartitionedColumnsAndType, but names only.
        List<HCatFieldSchema> partCols = table.getPartCols();
        String[] names = new String[partCols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = partCols.get(i).getName();
        }
        return names;
    }

    @Override
    public int getPartColsSize() {
        return table.getPartCols().size();
    }

    @Override
    public String getSerdeLib() {
        return table.getSerdeLib();
    }

    @Override
    public Map<String, String> getSerdeParams() {
        return table.getSerdeParams();
    }

    @Override
    public String getLocation() {
        return table.getLocation();
    }

    @Override
    public String getTabletype() {
        return table.getTabletype();
    }

    @Override
    public List<String> getBucketCols() {
        return table.getBucketCols();
    }

    @Override
    public int getNumBuckets() {
        return table.getNumBuckets();
    }

    @Override
    public String getInputFileFormat() {
        return table.getInputFileFormat();
    }
}

/*
 * Enumerates configuration property keys, each paired with a description. Code reads a key through
 * getConfigParm to get or set the value in a job configuration, and getDescription gives the
 * matching help text. The constants hold only names and descriptions, never values.
 */
package com.ralnoro.access.hadoop.ca.util;

public enum CodeAcceleratorParms {

    /**
     * Input and output HCatalog database and table names; the scratch database holds temporary
     * tables, and the filter is an optional HCatalog scan filter expression.
     */
    HCAT_DBNAME("sas.ca.hcat.dbname", "Name of input database."), 
    HCAT_SCRATCH_DBNAME("sas.ca.hcat.scratch.dbname", "Name of scratch database. Used to store temporary tables"),
    HCAT_TABLE("sas.ca.hcat.table",	"Name of input table"),
    HCAT_DBNAME_OUT("sas.ca.hcat.dbname.out", "Name of output database"),
    HCAT_TABLE_OUT("sas.ca.hcat.table.out", "Name of output table"),
    HCAT_TABLE_TEMP_OUT("sas.ca.hcat.table.temp.out", "Name of temporary output table"),
    HCAT_TABLE_FINAL_OUT("sas.ca.hcat.table.final.out", "Name of final output table"),    
    HCAT_FILTER("sas.ca.hcat.filter", "Optional HCatalog filter, see https://cwiki.apache.org/confluence/display/Hive/HCatalog+InputOutput#HCatalogInputOutput-ScanFilter"),  
        
    /**
     * Each phase's column list can be given either as a file holding the columns or directly as a
     * column list, with separate keys for the map task and the reduce task.
     */
    MAP_KEEP_LIST_FILE("sas.ca.keep.list.map.file",	"Specifies the file name that contains the column or columns that are passed to the SAS Code Accelerator executed in the map task."),
    MAP_KEEP_LIST_COLUMNS("sas.ca.keep.list.map.columns", "Specifies the columns that are passed to the SAS Code Accelerator executed in the map task."),
    REDUCE_KEEP_LIST_FILE("sas.ca.keep.list.reduce.file", "Specifies the file name that contains the column or columns that are passed to the SAS Code Accelerator executed in the reduce task."),
    REDUCE_KEEP_LIST_COLUMNS("sas.ca.keep.list.reduce.columns", "Specifies the column or columns that are passed to the SAS Code Accelerator executed in the reduce task."),
    /**
     * Program and item store files to run, one pair for the map phase and one for the reduce
     * phase.
     */
    MAP_CA_FILE("sas.ca.map.file", "Code Accelerator program to be run in the Map phase"),
    MAP_CA_ITEMSTORE_FILE("sas.ca.map.itemstore.file", "Code Accelerator item store to be run in the Map phase"),
    REDUCE_CA_FILE("sas.ca.reduce.file", "Code Accelerator program to be run in the Reduce phase"),
    REDUCE_CA_ITEMSTORE_FILE("sas.ca.reduce.itemstore.file", "Code Accelerator item store to be run in the Reduce phase"),
    /**
     * Both values are comma-separated column lists; the local order-by columns are computed in the
     * map phase to group rows for the reduce phase.
     */
    PARTITIONBY("sas.ca.partitionby", "Comma separated list of partition columns"),
    LOCALORDERBY("sas.ca.localorderby", "Comma separated list of group by columns (computed during map phase for grouping in reduce phase)"),
    /**
     * Carries the byte limit that restricts VARCHAR length.
     */
    DBMAX_TEXT("sas.ca.dbmaxtext", "Support for DBMAX_TEXT DS2 option which restricts VARCHAR to a maximum number of bytes."),
    /**
     * The keys from here down are flags and values set internally while a job runs, not supplied
     * by users.
     */
    HCAT_INPUT_CONFIGURED("sas.ca.has.meta", "Internally used boolean flag to indicate whether metadata has already been found and read."),
    HCAT_OUTPUT_CONFIGURED("sas.ca.output.configured", "Internally used boolean flag to indicate whether configure has been run for HCatWrapperOutputFormat"),
    COMMITTER_CONFIGURED("sas.ca.committer.configured", "Internally used boolean flag to indicate whether configure has been run for HCatOutputCommitter"),
    HCAT_OUTPUT_DIR("sas.ca.hcat.output.dir", "Internally used to store output directory where hcat content is expected to be written."),
    HCAT_TEMPLATE_HDMD("sas.ca.hcat.template.hdmd", "Instruct HCatalog InputFormat to use template HDMD to determine dropped/renamed columns"),
    HCAT_TEMPLATE_OUTPUT_HDMD("sas.ca.hcat.template.output.hdmd", "Instruct HCatalog InputFormat to use template HDMD to determine dropped/renamed columns"),
    HCAT_RENAMED_COLUMNS("sas.ca.hcat.renamed.columns", "A list of renamed columns."),
    ;

    /**
     * name holds the configuration property key returned by getConfigParm, and description holds
     * the help text; both are fixed at construction.
     */
    private String name;
    private String description;

    /**
     * The property key parameter is stored in the field called name, so a constant's own name
     * differs from its key; for example, HCAT_TABLE yields a key ending in hcat.table.
     */
    CodeAcceleratorParms(String propName, String description) {
        this.name = propName;
        this.description = description;
    }

    /**
     * Returns the key to pass to Configuration get and set calls, not the enum constant's name().
     */
    public String getConfigParm() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}

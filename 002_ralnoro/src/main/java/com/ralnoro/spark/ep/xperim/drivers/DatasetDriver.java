/*
 * Runs a single table job on fixed names. A SASContext built from the first argument has its task
 * context set to input table default.carsorc, output table sparkout, ORC table options and
 * overwrite. The carsorc table is globally ordered by make, and each partition is mapped through a
 * DatasetToDatasetFunction. The cached result is saved as table carsaveragemsrp, createOutputTable
 * is called, and the result is written into carsaveragemsrp again. The function's TaskAccumulator
 * is then printed before the session stops. test() only logs the arguments.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.TaskAccumulator;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.DatasetToDatasetFunction;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.RelationalGroupedDataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;

public class DatasetDriver extends AbstractDriver {

    private static Logger logger = Logger.getLogger(DatasetDriver.class);

    public DatasetDriver(String[] args) {
        super(args);
    }

    @Override
    public void drive() throws IOException {
        String [] args = this.getArgs();
        SparkSession sparkSession = this.getSparkSession();
        // Only args[0] is read here, and an empty argument array throws
        // ArrayIndexOutOfBoundsException. Trace level 0 and DbMaxText 256 below are fixed values,
        // not taken from arguments.
        SASContext sasContext = SASContextBuilder.createSASContext(sparkSession, args[0], false);
        sasContext.getTaskContext().setTraceLevel((short)0);
        sasContext.getTaskContext().setDbMaxText(256);
        sasContext.getTaskContext().setInputSchemaName("default");
        sasContext.getTaskContext().setInputTable("carsorc");
        sasContext.getTaskContext().setOutputTable("sparkout");
        sasContext.getTaskContext().setOutputTableOptions("stored as orc");
        sasContext.getTaskContext().setOverwrite(true);
        // orderBy is a global sort that range-partitions the rows. Each partition the function
        // later receives therefore holds a contiguous, sorted run of make values.
        Dataset<Row> tableDataset = sparkSession.table("`default`.`carsorc`").orderBy("make");
        // Create a RelationalGroupedDataset for groupBy
        RelationalGroupedDataset df = sparkSession.table("`default`.`carsorc`").groupBy("make");
        df.avg("msrp");
        logger.info("SQL Statement has been issued.");
        // Only the schema is dumped, which does not require running the query.
        MetadataHelper.dumpStructType(tableDataset.schema(), "Input dataset structure type:");
        DatasetToDatasetFunction function = sasContext.createDatasetToDatasetFunction(tableDataset);
        // The function's row encoder sets the output schema. cache() marks the rows to be kept
        // once the first write computes them.
        Dataset<Row> result = tableDataset.mapPartitions(function, function.getRowEncoder()).cache();
        result.write()
                .mode(SaveMode.Overwrite)
                .format("orc")
                .saveAsTable("DEFAULT.carsaveragemsrp");
        MetadataHelper.dumpStructType(result.schema(), "Output data set structure type:");
        // createOutputTable is called after the save has already run the mapping.
        sasContext.createOutputTable();

        // Writing result again reads the cached rows and overwrites the table
        // that was just saved with the same rows.
        DataFrameWriter<Row> writer = result.write().mode(SaveMode.Overwrite);
        // insertInto ignores column names and matches by position. The unqualified name resolves
        // in the session's current database.
        writer.insertInto("carsaveragemsrp");

        // The accumulator is read on the driver only after both writes have returned.
        TaskAccumulator taskAccumulator = function.getTaskAccumulator();
        sasContext.print(taskAccumulator);
        logger.info("========================================== THIS IS THE END ===================================================");
        this.stop();
    }

    @Override
    public void test() {
        // Each argument is logged with its index. An empty array logs nothing.
        String [] args = this.getArgs();
        for (int i = 0; i < args.length; i++) {
            logger.info("arg[" + i + "}=" + args[i]);
        }
    }

    public static void main(String[] args) throws Exception {
        DatasetDriver driver = new DatasetDriver(args);
        driver.drive();
    }

}

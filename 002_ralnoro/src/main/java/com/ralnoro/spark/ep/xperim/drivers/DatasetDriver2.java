package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.DatasetToDatasetFunction;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Dataset as input
 */
public class DatasetDriver2 extends AbstractDriver {
    private static Logger logger = Logger.getLogger(DatasetDriver2.class);

    public DatasetDriver2(String[] args) {
        super(args);
    }

    @Override
    public void drive() throws IOException {

        String[] args = getArgs();

        SparkSession sparkSession = getSparkSession();
        //
        // This section is SAS specific and is passed the sparkSession.
        // It returns a SASContext.  This returned object is used
        // to run the transformation
        boolean isOverwrite = false;
        // args[0] must be present; it is handed to the context builder, and a missing argument
        // fails here with an index exception.
        SASContext sasContext = SASContextBuilder.createSASContext(sparkSession, args[0], isOverwrite);

        sasContext.getTaskContext().setTraceLevel((short)0);
        // The task context is set to overwrite even though the builder was given false, so the
        // later setting is the one the task context carries.
        sasContext.getTaskContext().setOverwrite(true);
        sasContext.getTaskContext().setDbMaxText(128);
        sasContext.getTaskContext().setOutputTable("sparkout");
        sasContext.getTaskContext().setOutputTableOptions("stored as orc");

        Dataset<Row> df = sparkSession.sql("select * from `default`.`cars`");

        // Dataset based function called by mapPartitions
        DatasetToDatasetFunction func1 = sasContext.createDatasetToDatasetFunction(df);
        // The row encoder comes from the same function that maps the partitions, so the result
        // schema matches what the function emits.
        Dataset<Row> result1 = df.mapPartitions(func1, func1.getRowEncoder());
        // show() runs a Spark job on its own, so the mapping runs once here and again for the
        // insert below.
        result1.show();
        
        // Force to hive
        sasContext.createOutputTable();
        // insertInto matches columns by position, so the output table created just above must have
        // its columns in the same order as result1.
        result1.write().insertInto("default.sparkout");
        
        logger.info("========================================== THIS IS THE END ===================================================");
        this.stop();
    }

    @Override
    public void test() {

    }

    /*
     * Main function.
     */
    public static void main(String[] args) throws Exception {

        // Create the driver to use.  Pass in options.
        DatasetDriver2 driver = new DatasetDriver2(args);
        driver.drive();
    }

}

/*
 * Logs, per Spark partition, how many consecutive rows share the same key in column 0, with keys
 * compared case-insensitively. Equal keys add up to one total only when their rows are adjacent,
 * as in a partition sorted on that column. The logged key is the first spelling in its run, with
 * spaces turned into hyphens.
 */
package com.ralnoro.spark.ep.functions;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.sql.Row;

/**
 *
 * This example show how one can use the forEachParition method of the Dataset
 * classes to count the keys (Exact Count) over a dataset did not fit into the
 * aggregation and reduce methods of the Spark API...
 *
 */

public class CountKeysFunction implements ForeachPartitionFunction<Row>
{
    private static Logger logger = Logger.getLogger(CountKeysFunction.class);

    private static final long serialVersionUID = 15000L;

    @Override
    public void call(Iterator<Row> partition) throws Exception
    {
        String isotope;
        String previousKey;
        boolean atLastElement;
        boolean atFirstElement = true;
        int count = 0;
        previousKey = "";
        Row row;

        while (partition.hasNext())
        {
            row = partition.next();
            // Checking for the end here, before the key is compared, lets the final run be logged
            // inside the loop, since nothing is logged for it after the loop ends.
            atLastElement = !partition.hasNext();
            isotope = row.getString(0);

            if (atFirstElement)
            {
                logger.info("================== B E G I N ===================================");
                previousKey = isotope;
                atFirstElement = false;
            }

            if (atLastElement || !isotope.equalsIgnoreCase(previousKey))
            {
                // A one-row partition x reaches here with count 0, so this step lifts it to 1 and
                // x=1 is logged.
                if (atLastElement && isotope.equalsIgnoreCase(previousKey))
                    count++;

                logger.info("ISOTOPE:[" + previousKey.replaceAll(" ", "-") +
                            "]=[" + count + "]");

                if (atLastElement && !isotope.equalsIgnoreCase(previousKey))
                    logger.info("ISOTOPE:[" + isotope.replaceAll(" ", "-") +
                                "]=[" + 1 + "]");

                previousKey = isotope;
                count = 0;
            }

            count++;

        }

        logger.info("==================== E N D ======================================");

    }
}

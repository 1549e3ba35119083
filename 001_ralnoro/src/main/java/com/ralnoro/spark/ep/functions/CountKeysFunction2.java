/*
 * Turns each Spark partition into rows of (ISOTOPE, COUNT), one for each run of consecutive rows
 * whose column 0 keys match case-insensitively, using the same run logic as CountKeysFunction.
 * getRowEncoder describes this two-column output so a caller can pass it to mapPartitions. call
 * holds the whole partition's output in a list before returning its iterator, and an empty
 * partition yields no rows.
 */
package com.ralnoro.spark.ep.functions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapPartitionsFunction;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 *
 * Create a custom function that returns a Row.
 *
 */

public class CountKeysFunction2 implements MapPartitionsFunction<Row, Row>
{
    private static Logger logger = Logger.getLogger(CountKeysFunction2.class);

    private static final long serialVersionUID = 15000L;


    /**
     * Builds an encoder whose schema matches the rows that call emits: a nullable string ISOTOPE,
     * then a nullable integer COUNT. The field order must stay in step with the array filled in
     * call.
     */
    public ExpressionEncoder<Row> getRowEncoder()
    {
        List<StructField> listOfStructFields = new ArrayList<StructField>();

        StructField f1 = DataTypes.createStructField("ISOTOPE",
                                                     DataTypes.StringType,
                                                     true);

        StructField f2 = DataTypes.createStructField("COUNT",
                                                     DataTypes.IntegerType,
                                                     true);

        listOfStructFields.add(f1);
        listOfStructFields.add(f2);

        return ExpressionEncoder.apply(DataTypes.createStructType(listOfStructFields));
    }

    // MapPartitionsFunction<Row, Row>
    @Override
    public Iterator<Row> call(Iterator<Row> partition) throws Exception
    {
        // All output rows stay in memory until the input partition has been read to the end.
        List<Row> _OUTPUT_ROW_LIST = new LinkedList<Row>();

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
            // This is read before the key is compared, so the final run is emitted inside the
            // loop; no row is emitted after the loop ends.
            atLastElement = !partition.hasNext();
            isotope = row.getString(0);

            if (atFirstElement)
            {
                previousKey = isotope;
                atFirstElement = false;
            }

            // When the last row starts a new key, the previous run is emitted and the last row is
            // emitted on its own. Example: a,a,b yields (a,2) and (b,1).
            if (atLastElement || !isotope.equalsIgnoreCase(previousKey))
            {
                if (atLastElement && isotope.equalsIgnoreCase(previousKey))
                    count++;

                Object []rowDataObjectArray = new Object[2];
                // The emitted key has spaces replaced by hyphens and keeps the spelling of the
                // run's first row. For example, 'Ab c','AB C' gives (Ab-c,2).
                rowDataObjectArray[0] = previousKey.replaceAll(" ", "-");
                rowDataObjectArray[1] = new Integer(count);
                Row outrow = RowFactory.create(rowDataObjectArray);
                _OUTPUT_ROW_LIST.add(outrow);

                logger.info("ISOTOPE:[" + previousKey.replaceAll(" ", "-") +
                            "]=[" + count + "]");

                if (atLastElement && !isotope.equalsIgnoreCase(previousKey))
                {
                    _OUTPUT_ROW_LIST.add(RowFactory.create(isotope.replaceAll(" ", "-"), new Integer(1)));
                    logger.info("ISOTOPE:[" + isotope.replaceAll(" ", "-") + "]=[1]");
                }

                previousKey = isotope;
                count = 0;
            }

            count++;

        }

        return _OUTPUT_ROW_LIST.iterator();
    }
}

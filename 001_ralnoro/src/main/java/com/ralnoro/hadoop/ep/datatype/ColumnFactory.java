/*
 * Static factory that wraps Java values in the matching column subclass. Numeric creators box the
 * primitive into a NumberColumn and keep the boxed type, so that later getters can skip the range
 * check for their own type. createNullValueColumn instead picks a column class from a
 * java.sql.Types code and gives it no value. The private constructor prevents instances.
 */
package com.ralnoro.hadoop.ep.datatype;

import com.ralnoro.hadoop.ep.record.RecordContainerException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;

public final class ColumnFactory {

    private ColumnFactory() {}


    public static AbstractColumn createStringColumn(String data)
            throws RecordContainerException {
        return new StringColumn(data);
    }


    /**
     * The boxed type matters: NumberColumn.getInt skips its range check only when the stored
     * object is an Integer.
     */
    public static AbstractColumn createIntegerColumn(int data)
            throws RecordContainerException {
        return new NumberColumn(new Integer(data));
    }


    public static AbstractColumn createByteColumn(byte data)
            throws RecordContainerException {
        return new NumberColumn(new Byte(data));
    }

    public static AbstractColumn createByteArrayColumn(byte[] data)
            throws RecordContainerException {
        return new ByteArrayColumn(data);
    }

    public static AbstractColumn createShortColumn(short data)
            throws RecordContainerException {
        return new NumberColumn(new Short(data));
    }


    public static AbstractColumn createLongColumn(long data)
            throws RecordContainerException {
        return new NumberColumn(new Long(data));
    }


    public static AbstractColumn createDoubleColumn(double data)
            throws RecordContainerException {
        return new NumberColumn(new Double(data));
    }


    /**
     * Only Types.REAL keeps float precision. Any other type code, for example Types.FLOAT or
     * Types.DOUBLE, widens the value to Double, so 0.1f is stored as 0.10000000149011612.
     */
    public static AbstractColumn createFloatRealColumn(float data, int type)
            throws RecordContainerException {
        // if javasqltypes is float
        if (type == Types.REAL) {
            return new NumberColumn(new Float(data));
        } else {
            return new NumberColumn(new Double(data));
        }

    }


    /**
     * Stored as is, so NumberColumn.getBigDecimal returns this same instance.
     */
    public static AbstractColumn createBigDecimalColumn(BigDecimal data)
            throws RecordContainerException {
        return new NumberColumn(data);
    }


    public static AbstractColumn createDateColumn(Date data)
            throws RecordContainerException {
        return new DateColumn(data);
    }


    public static AbstractColumn createTimeColumn(Time data)
            throws RecordContainerException {
        return new TimeColumn(data);
    }


    public static AbstractColumn createTimestampColumn(Timestamp data)
            throws RecordContainerException {
        return new TimestampColumn(data);
    }


    public static AbstractColumn createBlobColumn(int colNumber, int rowNumber,
            int type) throws RecordContainerException {
        return null;
    }


    /**
     * Builds a column holding no value for a SQL type code. The indicator matters only for the
     * CHAR, NVARCHAR, ROWID and VARCHAR group, and it is not stored on the result.
     */
    public static AbstractColumn createNullValueColumn(int type, long indicator)
            throws RecordContainerException {
        AbstractColumn returnfield = null;

        switch (type) {
            case Types.TINYINT:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
                // All numeric codes share NumberColumn, whose getters then return 0, NaN or null
                // for the missing value.
                returnfield = new NumberColumn(null);
                break;

            case Types.CHAR:
            case Types.NVARCHAR:
            case Types.ROWID:
            case Types.VARCHAR:
                // An indicator of -1 yields a true NULL; any other value, for example 0, yields an
                // empty string, so isNull reports false.
                if (indicator == -1) {
                    returnfield = new StringColumn(null);
                } else {
                    returnfield = new StringColumn("");
                }
                break;

            // LONGVARCHAR ignores the indicator and always yields a NULL string column.
            case Types.LONGVARCHAR:
                returnfield = new StringColumn(null);

                break;


            case Types.BINARY:
            case Types.VARBINARY:
                returnfield = new ByteArrayColumn(null);
                break;

            // No column object is produced for LONGVARBINARY; callers receive null.
            case Types.LONGVARBINARY:
                returnfield = null;
                break;

            case Types.DATE:
                returnfield = new DateColumn(null);
                break;

            case Types.TIME:
                returnfield = new TimeColumn(null);
                break;

            case Types.TIMESTAMP:
                returnfield = new TimestampColumn(null);
                break;


            // BIT is rejected with an exception instead of falling through to null.
            case Types.BIT:
                throw new RecordContainerException("Bad column type.");

            // Any unlisted code, such as BOOLEAN or CLOB, leaves returnfield null.
            default:
        }
        return returnfield;
    }
}

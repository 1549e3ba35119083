/*
 * Column holding any java.lang.Number and converting it on demand to each primitive, BigDecimal,
 * boolean or string. Each narrowing getter first checks the stored type; a match is returned
 * directly. Otherwise validateDataTypeConversion checks the value against the target's range,
 * using BigDecimal bounds for BigDecimal data and a double comparison for the rest, and throws
 * RecordContainerException when it does not fit. For a null value, integer getters give 0,
 * floating getters NaN and object getters null. Setters box the argument, replacing any earlier
 * type, and mark the column updated.
 */
package com.ralnoro.hadoop.ep.datatype;

import com.ralnoro.hadoop.ep.record.RecordContainerException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NumberColumn extends AbstractColumn {

    /**
     * Range bounds are BigDecimal so that stored BigDecimal values compare exactly, without first
     * rounding them to double.
     */
    private static final BigDecimal BIGDECIMAL_MAX_VALUE_OF_BYTE =
            BigDecimal.valueOf(Byte.MAX_VALUE);
    private static final BigDecimal BIGDECIMAL_MIN_VALUE_OF_BYTE =
            BigDecimal.valueOf(Byte.MIN_VALUE);
    private static final BigDecimal BIGDECIMAL_MAX_VALUE_OF_SHORT =
            BigDecimal.valueOf(Short.MAX_VALUE);
    private static final BigDecimal BIGDECIMAL_MIN_VALUE_OF_SHORT =
            BigDecimal.valueOf(Short.MIN_VALUE);
    private static final BigDecimal BIGDECIMAL_MAX_VALUE_OF_INTEGER =
            BigDecimal.valueOf(Integer.MAX_VALUE);
    private static final BigDecimal BIGDECIMAL_MIN_VALUE_OF_INTEGER =
            BigDecimal.valueOf(Integer.MIN_VALUE);
    private static final BigDecimal BIGDECIMAL_MAX_VALUE_OF_LONG =
            BigDecimal.valueOf(Long.MAX_VALUE);
    private static final BigDecimal BIGDECIMAL_MIN_VALUE_OF_LONG =
            BigDecimal.valueOf(Long.MIN_VALUE);
    /**
     * Float and double bounds use the double constructor, which keeps the exact binary value. The
     * minimum is the negated maximum, because MIN_VALUE of these types is the smallest positive
     * value.
     */
    private static final BigDecimal BIGDECIMAL_MAX_VALUE_OF_FLOAT =
            new BigDecimal(Float.MAX_VALUE);
    private static final BigDecimal BIGDECIMAL_MIN_VALUE_OF_FLOAT =
            new BigDecimal((-1.0) * Float.MAX_VALUE);
    private static final BigDecimal BIGDECIMAL_MAX_VALUE_OF_DOUBLE =
            new BigDecimal(Double.MAX_VALUE);
    private static final BigDecimal BIGDECIMAL_MIN_VALUE_OF_DOUBLE =
            new BigDecimal((-1.0) * Double.MAX_VALUE);

    public NumberColumn(Number value) {
        data = value;
    }


    /**
     * Example: an Integer 200 is not a Byte. It passes the BigDecimal test because it is not a
     * BigDecimal, but 200.0 exceeds 127, so the call throws instead of returning the wrapped byte
     * -56.
     */
    public synchronized byte getByte() throws RecordContainerException {
        if (data == null) {
            return 0;
        }
        if (!(data instanceof Byte)) {
            validateDataTypeConversion(BIGDECIMAL_MIN_VALUE_OF_BYTE,
                    BIGDECIMAL_MAX_VALUE_OF_BYTE, Byte.MIN_VALUE,
                    Byte.MAX_VALUE, "Byte");
        }

        return ((Number) data).byteValue();
    }


    /**
     * Non-BigDecimal values go through doubleValue, so the result is the double's exact binary
     * expansion: a Float 0.1f gives 0.100000001490116119384765625.
     */
    public synchronized BigDecimal getBigDecimal() {
        if (data == null) {
            return null;
        }
        if (data instanceof BigDecimal) {
            return (BigDecimal) data;
        }
        return new BigDecimal(((Number) data).doubleValue());
    }


    /**
     * NaN compares unequal to 0.0, so a NaN value reads as true.
     */
    public synchronized boolean getBoolean() {
        if (data == null) {
            return false;
        }
        // any nonzero value is true
        return (((Number) data).doubleValue() != 0.0d);
    }


    /**
     * Only BigDecimal data is range checked here; a Long above 2^53 is returned with its low
     * digits rounded away.
     */
    public synchronized double getDouble()
            throws RecordContainerException {
        if (data == null) {
            return Double.NaN;
        }

        if (!(data instanceof Double)) {
            isValidBigDecimalConversion(BIGDECIMAL_MIN_VALUE_OF_DOUBLE,
                    BIGDECIMAL_MAX_VALUE_OF_DOUBLE);
        }
        return ((Number) data).doubleValue();
    }


    public synchronized float getFloat() throws RecordContainerException {
        if (data == null) {
            return Float.NaN;
        }
        // A Double outside float range, such as 1e39, would become Infinity when narrowed, so it
        // is rejected before the generic check.
        if ((data instanceof Double)
                && Float.isInfinite((float) ((Number) data).doubleValue())) {
            String dataClassName = (data.getClass()).getName();
            dataClassName.lastIndexOf(".");
            RecordContainerException bex =
                    new RecordContainerException(
                            "FloatTypeConverterError.txt");
            throw bex;
        }
        // Other non-Float types are checked only when they are BigDecimal; an Integer or Long
        // always converts, possibly rounded.
        if (!(data instanceof Float)) {
            isValidBigDecimalConversion(BIGDECIMAL_MIN_VALUE_OF_FLOAT,
                    BIGDECIMAL_MAX_VALUE_OF_FLOAT);
        }
        return ((Number) data).floatValue();
    }


    /**
     * Example: a BigDecimal 3e10 compares above Integer.MAX_VALUE and throws, while a Double 3.7
     * is within range and truncates to 3 through intValue.
     */
    public synchronized int getInt() throws RecordContainerException {
        if (data == null) {
            return 0;
        }
        if (!(data instanceof Integer)) {
            validateDataTypeConversion(BIGDECIMAL_MIN_VALUE_OF_INTEGER,
                    BIGDECIMAL_MAX_VALUE_OF_INTEGER, Integer.MIN_VALUE,
                    Integer.MAX_VALUE, "Integer");
        }
        return ((Number) data).intValue();
    }


    /**
     * Example: a Double 1e19 exceeds Long.MAX_VALUE (about 9.22e18) and throws, while a Double
     * -5.9 passes and truncates to -5.
     */
    public synchronized long getLong() throws RecordContainerException {
        if (data == null) {
            return 0;
        }
        if (!(data instanceof Long)) {
            validateDataTypeConversion(BIGDECIMAL_MIN_VALUE_OF_LONG,
                    BIGDECIMAL_MAX_VALUE_OF_LONG, Long.MIN_VALUE,
                    Long.MAX_VALUE, "Long");
        }
        return ((Number) data).longValue();
    }


    public synchronized short getShort() throws RecordContainerException {
        if (data == null) {
            return 0;
        }

        if (!(data instanceof Short)) {
            validateDataTypeConversion(BIGDECIMAL_MIN_VALUE_OF_SHORT,
                    BIGDECIMAL_MAX_VALUE_OF_SHORT, Short.MIN_VALUE,
                    Short.MAX_VALUE, "Short");
        }
        return ((Number) data).shortValue();
    }


    /**
     * Uses the wrapper's own toString, so a Double 1.0 reads "1.0" and a BigDecimal keeps its
     * scale, as in "1.50".
     */
    public synchronized String getString() {
        return (data == null) ? null :
                ((Number) data).toString();
    }


    public synchronized Object getObject() {
        return data;
    }


    public synchronized boolean isNull() {
        return (data == null);
    }


    public synchronized void setNull() {
        data = null;
        setUpdated(true);
    }


    public synchronized void setBigDecimal(BigDecimal value) {
        data = value;
        setUpdated(true);
    }


    /**
     * Not declared in AbstractColumn, so it is reachable only through a NumberColumn reference. A
     * stored BigInteger is range checked by the double comparison alone.
     */
    public synchronized void setBigInteger(BigInteger value)  {
        data = value;
        setUpdated(true);        
    }
    

    public synchronized void setByte(byte value) {
        data = new Byte(value);
        setUpdated(true);        
    }


    public synchronized void setDouble(double value)  {
        data = new Double(value);
        setUpdated(true);        
    }


    public synchronized void setFloat(float value) {
        data = new Float(value);

        setUpdated(true);
    }

    /**
     * Narrows to float, so precision beyond float is lost and 1e39 is stored as Infinity.
     */
    public synchronized void setFloat(double value) {
        data = new Float(value);

        setUpdated(true);
    }


    public synchronized void setInt(int value) {
        data = new Integer(value);
        setUpdated(true);        
    }


    public synchronized void setLong(long value) {
        data = new Long(value);
        setUpdated(true);        
    }


    public synchronized void setShort(short value) {
        data = new Short(value);
        setUpdated(true);        
    }
    
    /**
     * Shared by the byte, short, int and long getters. BigDecimal data must first fit the
     * BigDecimal bounds, and then every value must also fit the double bounds after doubleValue.
     */
    private void validateDataTypeConversion(BigDecimal minBigDecimal,
            BigDecimal maxBigDecimal, double minValue, double maxValue,
            String requestedType) throws RecordContainerException {
        boolean isValid = true;
        if (isValidBigDecimalConversion(minBigDecimal, maxBigDecimal)) {
            double value = ((Number) data).doubleValue();
            // The double bounds are what catch non-BigDecimal data: a Long 40000 checked for Short
            // exceeds 32767 and fails.
            isValid = (value > maxValue || value < minValue) ? false :
                    true;
        } else {
            isValid = false;
        }
        if (!isValid) {
            String dataClassName = (data.getClass()).getName();
            dataClassName.lastIndexOf(".");
            RecordContainerException bex =
                    new RecordContainerException("TypeConverterError.txt");
            throw bex;
        }

    }


    /**
     * Returns false only for BigDecimal data outside the given bounds; every other type passes
     * here.
     */
    private boolean isValidBigDecimalConversion(BigDecimal minBigDecimal,
            BigDecimal maxBigDecimal) {

        boolean isValid = true;
        // compareTo returns exactly -1, 0 or 1 for BigDecimal, so these equality tests cover both
        // above-max and below-min.
        if ((data instanceof BigDecimal) &&
                (((BigDecimal) data).compareTo(maxBigDecimal) == 1 ||
                ((BigDecimal) data).compareTo(minBigDecimal) == -1)) {
            isValid = false;
        }
        return isValid;
    }


}

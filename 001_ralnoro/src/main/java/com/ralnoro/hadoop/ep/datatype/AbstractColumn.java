/*
 * Base type for one typed field value in a record. Subclasses keep the value in the shared data
 * field and override only the getters and setters for the conversions they support; every other
 * typed accessor here throws RecordContainerException. Callers read through getObject or a typed
 * getter, and write through a typed setter, setObject or setNull. The subclasses shown flag each
 * such write by calling setUpdated(true), and they use a null data value for NULL, which isNull
 * reports. The indicator is a separate long that this class only stores and returns.
 */
package com.ralnoro.hadoop.ep.datatype;

import com.ralnoro.hadoop.ep.record.RecordContainerException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public abstract class AbstractColumn {
    /**
     * Value owned by the subclass, whose runtime type depends on the subclass and constructor (a
     * Number in NumberColumn, a byte array in ByteArrayColumn); null means NULL.
     */
    protected Object data;
    /**
     * Set to true by subclass setters and setNull; nothing here clears it, so it stays true until
     * setUpdated(false) is called.
     */
    private boolean isUpdated;
    /**
     * Opaque long kept alongside the value; createNullValueColumn takes an indicator argument but
     * does not store it here.
     */
    private long indicator;
    
    /**
     * Returns the field directly, with no conversion or locking, unlike the synchronized getObject
     * overrides in the subclasses.
     */
    public Object getRawData()
    {
        return data;
    }
    public boolean isUpdated(){
        return isUpdated;
    }

    public void setUpdated(boolean isUpdated){
        this.isUpdated = isUpdated;
    }

    public long getIndicator() {
        return indicator;
    }

    public void setIndicator(long indicator) {
        this.indicator = indicator;
    }

    /**
     * This is the default for every typed accessor below: a conversion the subclass does not
     * override fails with the same message rather than returning a default value.
     */
    public InputStream getAsciiStream() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setAsciiStream(InputStream value, int length) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public BigDecimal getBigDecimal() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setBigDecimal(BigDecimal value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public InputStream getBinaryStream() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setBinaryStream(InputStream value, int length) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public boolean getBoolean() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setBoolean(boolean value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public byte getByte() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setByte(byte value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public byte [] getBytes() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setBytes(byte [] value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public Reader getCharacterStream() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    /**
     * No subclass shown overrides the charset forms of getCharacterStream or getString, so those
     * calls throw even on ByteArrayColumn, which supports the no-argument forms.
     */
    public Reader getCharacterStream(String charSet) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setCharacterStream(Reader value, int length) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public Date getDate() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    /**
     * DateColumn overrides both getDate forms; other subclasses throw here.
     */
    public Date getDate(Calendar cal) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setDate(Date value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    /**
     * Overridden by NumberColumn, and by DateColumn as a SAS day count.
     */
    public double getDouble() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setDouble(double value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }


    public float getFloat() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setFloat(float value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }


    public int getInt() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setInt(int value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }


    public long getLong() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setLong(long value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }


    /**
     * No subclass shown overrides the scale variant, so it throws for each of them.
     */
    public void setObject( Object value , int scale) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    /**
     * Every subclass returns its stored value, which may be null.
     */
    public abstract Object getObject() throws RecordContainerException ;


    public short getShort() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setShort(short value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }


    public String getString() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    /**
     * Same as the charset form of getCharacterStream: no shown subclass supports it.
     */
    public String getString(String charSet) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setString(String value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }


    public Time getTime() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public Time getTime(Calendar cal) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setTime(Time value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    /**
     * DateColumn overrides this no-argument form to widen a date into a timestamp; the Calendar
     * form is not overridden.
     */
    public Timestamp getTimestamp() throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }


	public Timestamp getTimestamp(Calendar cal) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    public void setTimestamp(Timestamp value) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }


    /**
     * Overridden by NullColumn and StreamColumn, which accept any value unconverted, and by
     * ByteArrayColumn.
     */
    public void setObject( Object value ) throws RecordContainerException {
        throw new RecordContainerException("Error converting column type.");
    }

    /**
     * The shown subclasses all answer data == null.
     */
    public abstract boolean isNull();

    /**
     * Implementations clear data and mark the column updated.
     */
    public abstract void setNull();
}

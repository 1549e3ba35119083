/*
 * Column wrapping a byte array, exposed as the array itself, as a string, or as fresh byte and
 * character streams over it. Null data is NULL, and each stream getter then returns null.
 */
package com.ralnoro.hadoop.ep.datatype;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ByteArrayColumn extends AbstractColumn {


    public ByteArrayColumn(byte[] value) {
        data = value;
    }


    public synchronized Object getObject() {
        return data;
    }


    public synchronized String getString() {
        if (data == null) {
            return null;
        }
        // Decodes with the platform default charset; the charset-taking overload is not overridden
        // and throws.
        return new String( (byte [])data);
    }
    
    
    /**
     * Returns the stored array itself, so changes made by the caller alter the column without
     * marking it updated.
     */
    public synchronized  byte [] getBytes() {
        return (byte [])data;
        
    }


    public synchronized InputStream getAsciiStream() {
        if (data == null) {
            return null;
        }
        return new ByteArrayInputStream( (byte [])data);
    }

    /**
     * Each call opens a new stream at position 0 over the same array; getAsciiStream behaves
     * identically.
     */
    public synchronized InputStream getBinaryStream() {
        if (data == null) {
            return null;
        }
        return new ByteArrayInputStream( (byte [])data);
    }

    public synchronized Reader getCharacterStream() {
        if (data == null) {
            return null;
        }
        // Like getString, decoding uses the default charset.
        return new BufferedReader(new InputStreamReader (new ByteArrayInputStream( (byte [])data)));
    }

    public synchronized void setNull() {
        data = null;
        setUpdated(true);
        
    }
    public boolean isNull() {
        return (data==null);
    }

    public synchronized void setBytes(byte[] value) {
        data = value;
        setUpdated(true);
        
    }
    
    public synchronized void setObject(Object value) {
    }
}

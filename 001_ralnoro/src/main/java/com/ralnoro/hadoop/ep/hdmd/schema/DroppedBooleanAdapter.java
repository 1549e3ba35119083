package com.ralnoro.hadoop.ep.hdmd.schema;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Converts the optional dropped element of a column to and from a Boolean.
 */
public class DroppedBooleanAdapter extends XmlAdapter<String,Boolean> {

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     * 
     * If a column is not dropped, leave the dropped element out of the metadata.
     */

    @Override
    public Boolean unmarshal(String value) throws Exception {
        // An element that is present but has no text counts as dropped, so an empty dropped tag
        // yields true rather than false.
        if (value == null || value.length() == 0) return true;
        // Any text other than "true" (case ignored) parses as false.
        return Boolean.valueOf(value);
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     */

    @Override
    public String marshal(Boolean value) throws Exception {
        // A null value is written out as "true".
        if (value == null) {
            return Boolean.toString(true);
        }
        else
            return value.toString();
    }
}

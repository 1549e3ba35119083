package com.ralnoro.hadoop.ep.hdmd.schema;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Converts the optional flag elements of the hdmd (managedData, useReaderFramework) to and from a
 * Boolean. Unlike DroppedBooleanAdapter it keeps no default of its own: an absent element is never
 * passed here, so the field keeps its initial value, and a null field writes no element.
 */
public class BooleanAdapter extends XmlAdapter<String,Boolean> {

    @Override
    public Boolean unmarshal(String value) throws Exception {
        // "true" in any case is true; any other text, including an empty element, is false.
        return Boolean.valueOf(value.trim());
    }

    @Override
    public String marshal(Boolean value) throws Exception {
        // Returning null rather than "false" keeps an unset flag apart from an explicit false when
        // written back.
        if (value == null) {
            return null;
        }
        return value.toString();
    }
}

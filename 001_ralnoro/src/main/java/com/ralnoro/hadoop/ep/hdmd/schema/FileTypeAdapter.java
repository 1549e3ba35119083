package com.ralnoro.hadoop.ep.hdmd.schema;

import com.ralnoro.access.hadoop.ep.client.FileType;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps the fileType element text onto the FileType enum.
 */
public class FileTypeAdapter extends XmlAdapter<String,FileType> {

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     * 
     * If the filetype is null, default to the default filetype
     */

    @Override
    public FileType unmarshal(String value) throws Exception {
        // A missing element falls back to FileType.DEFAULT.
        if (value == null) return FileType.DEFAULT;

        // Upper-cased first, so "delimited" and "DELIMITED" both match; a name with no enum
        // constant throws IllegalArgumentException.
        return FileType.valueOf(value.toUpperCase());
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     */

    @Override
    public String marshal(FileType value) throws Exception {
        return value.toString();
    }
}

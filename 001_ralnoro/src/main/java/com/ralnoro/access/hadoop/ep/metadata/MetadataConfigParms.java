/*
 * Each constant pairs two string keys for one metadata setting: a configuration property name and
 * an XML tag name. The first group holds dotted environment property names with mostly camelCase
 * tags. The column group mostly uses the same short word for both keys. Callers choose a key
 * through getConfigParm or getXmlTag.
 */
package com.ralnoro.access.hadoop.ep.metadata;

public enum MetadataConfigParms {
	/**
	 * Both keys are "hdmd", so this constant resolves to the same string whichever getter is used.
	 */
	HDMD_TAG ("hdmd", "hdmd" ),
	// 
	// Environment parms
	//
	INPUT_META_BIGENDIAN ("sas.ep.input.meta.bigendian", "bigendian"),
	INPUT_META_INPUTDIR ("sas.ep.input.meta.inoutdir", "inputDir"),
	INPUT_META_OUTPUTDIR ("sas.ep.input.meta.outputdir", "outputDir"),
	INPUT_META_OUTPUTMETADIR ("sas.ep.input.meta.outputmetadir", "metaDir"),
	INPUT_META_RETURNCODE ("sas.ep.input.meta.returncode", "returnCode"),
	INPUT_META_MRTEMPDIR ("sas.ep.input.meta.mrtempdir", "mrTempDir"),
	INPUT_META_NUMTASKS ("sas.ep.input.meta.numtasks", "numTasks"),
	INPUT_META_MANAGEDDATA ("sas.ep.input.meta.manageddata", "managedData"),
	INPUT_META_KEYSEP ("sas.ep.input.meta.keysep", "keysep"),
	INPUT_META_KEYLEN ("sas.ep.input.meta.keylen", "keylen"),
	INPUT_META_RECFM ("sas.ep.input.meta.recfm", "recfm"),
	INPUT_META_RECLEN ("sas.ep.input.meta.reclen", "reclen"),
	INPUT_META_FIELDSEP ("sas.ep.input.meta.fieldsep", "fieldsep"),
	INPUT_META_TEXTQUAL ("sas.ep.input.meta.textqual", "textqual"),
	INPUT_META_ENCODING ("sas.ep.input.meta.encoding", "encoding"),
	INPUT_META_HEADERLINES ("sas.ep.input.meta.headerlines", "headerLines"),
	INPUT_META_EPINPUTFORMAT ("sas.ep.input.meta.epinputformat", "epInputFormat"),
	INPUT_META_EPOUTPUTFORMAT ("sas.ep.input.meta.epoutputformat", "epOutputFormat"),
	INPUT_META_USERINPUTFORMAT ("sas.ep.input.meta.userinputformat", "userInputFormat"),
	INPUT_META_USEROUTPUTFORMAT ("sas.ep.input.meta.useroutputformat", "userOutputFormat"),
	INPUT_META_USEROUTPUTVALUECLASS ("sas.ep.input.meta.useroutputvalueclass", "userOutputValueClass"),
	INPUT_META_RECORDTAG ("sas.ep.input.meta.recordTag", "recordTag"),
	INPUT_META_RECORDENDTAG ("sas.ep.input.meta.recordEndTag", "recordEndTag"),
	INPUT_META_EOL ("sas.ep.input.meta.eol", "eol"),
	INPUT_META_FILETYPE ("sas.ep.input.meta.fileType", "fileType"),
	INPUT_META_WHERE_EXPRESSION ("sas.ep.input.meta.whereExpression", "whereExpression"),
	INPUT_META_EXPECT_FILE ("sas.ep.input.meta.expectfile", "expectFile"),
	INPUT_META_TABLE_NAME ("sas.ep.input.meta.tablename", "tableName"),
	INPUT_META_SCHEMA_NAME ("sas.ep.input.meta.schemaname", "schemaName"),
	INPUT_META_DATABASE_NAME ("sas.ep.input.meta.databasename", "databaseName"),
	INPUT_META_DATA_HOST ("sas.ep.input.meta.datahost", "datahost"),
	//
	// HDMD parms (columns)
	//
	COLUMNS ("columns", "columns"),
	/**
	 * From here on, the property name and XML tag are identical for every constant except
	 * COLUMN_CTYPE.
	 */
	COLUMN ("column", "column"),
	COLUMN_NAME ("name", "name"),
	COLUMN_TYPE ("type", "type"),
	/**
	 * This is the one column entry whose keys differ: getConfigParm returns "ctype" and getXmlTag
	 * returns "c_type". Code that reads the tag must use getXmlTag, or the lookup misses.
	 */
	COLUMN_CTYPE ("ctype", "c_type"),
	COLUMN_TAG ("tag", "tag"),
	COLUMN_OFFSET ("offset", "offset"),
	COLUMN_INDOFFSET ("indOffset", "indOffset"),
	COLUMN_INDLENGTH ("indLength", "indLength"),
	COLUMN_COLENDIAN ("colendian", "colendian"),
	COLUMN_SCALE ("scale", "scale"),
	/**
	 * The column-level encoding uses the key "cei" for both getters. It does not share the
	 * "encoding" tag used by INPUT_META_ENCODING.
	 */
	COLUMN_ENCODING ("cei", "cei"),
	COLUMN_CHARLENGTH ("charlength", "charlength"),
	COLUMN_BYTELENGTH ("bytelength", "bytelength"),
	COLUMN_FORMAT ("format", "format"),
	COLUMN_DROPPED ("dropped", "dropped"),
	COLUMN_SELECT ("select", "select"),
	/**
	 * The semicolon after this constant closes the constant list, so a new constant must be added
	 * above it, separated by a comma.
	 */
	COLUMN_INFORMAT ("informat", "informat")
	;
	

    /**
     * Both keys are assigned only in the constructor and have no setters, so each constant's pair
     * stays fixed.
     */
    private String _configParm; 
    private String _xmlTag;
    
    // Constructor
    MetadataConfigParms (String configParm, String xmlTag) {
    	this._configParm = configParm;
    	this._xmlTag = xmlTag;
    }
    
    // Getter methods

    public String getConfigParm() {
        return _configParm;
    }
    /**
     * Returns the tag name, which can differ from getConfigParm, as COLUMN_CTYPE shows.
     */
    public String getXmlTag() {
    	return _xmlTag;
    }
}

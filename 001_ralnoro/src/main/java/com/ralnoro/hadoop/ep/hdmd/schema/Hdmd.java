package com.ralnoro.hadoop.ep.hdmd.schema;

import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.KeyDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}recfm"/>
 *         &lt;element ref="{}fileType"/>
 *         &lt;element ref="{}reclen"/>
 *         &lt;element ref="{}fieldsep"/>
 *         &lt;element ref="{}textqual"/>
 *         &lt;element ref="{}dataHost"/>
 *         &lt;element ref="{}encoding"/>
 *         &lt;element ref="{}headerLines" minOccurs="0"/>
 *         &lt;element ref="{}epInputFormat"/>
 *         &lt;element ref="{}epOutputFormat"/>
 *         &lt;element ref="{}userInputFormat"/>
 *         &lt;element ref="{}bigendian"/>
 *         &lt;element ref="{}inputDir"/>
 *         &lt;element ref="{}outputDir"/>
 *         &lt;element ref="{}recordTag"/>
 *         &lt;element ref="{}returnCode"/>
 *         &lt;element ref="{}mrTempDir"/>
 *         &lt;element ref="{}numTasks" minOccurs="0"/>
 *         &lt;element ref="{}managedData" minOccurs="0"/>
 *         &lt;element ref="{}keysep"/>
 *         &lt;element ref="{}keylen" minOccurs="0"/>
 *         &lt;element ref="{}whereExpression"/>
 *         &lt;element ref="{}tableName"/>
 *         &lt;element ref="{}schemaName"/>
 *         &lt;element ref="{}databaseName"/>
 *         &lt;element ref="{}columns"/>
 *         &lt;element ref="{}useReaderFramework" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "recfm", "fileType", "reclen", "fieldsep",
		"textqual", "dataHost", "encoding", "headerLines", "epInputFormat",
		"epOutputFormat", "userInputFormat", "bigendian", "inputDir",
		"outputDir", "recordTag", "returnCode", "mrTempDir", "numTasks",
		"managedData", "keysep", "keylen", "whereExpression", "tableName",
		"schemaName", "databaseName", "columns", "useReaderFramework" })
@XmlRootElement(name = "hdmd")
public class Hdmd {

	// recfm and fileType start as DELIMITED, so an object built in code without setters already
	// describes delimited text.
	@XmlElement(required = true)
	protected RecordFormat recfm = RecordFormat.DELIMITED;
	@XmlElement(required = true, type = FileType.class)
	protected FileType fileType = FileType.DELIMITED;

	@XmlElement(required = true)
	protected String reclen;
	@XmlElement(required = true)
	protected Fieldsep fieldsep;
	@XmlElement(required = true)
	protected Textqual textqual;

	@XmlElement(required = true)
	protected Encoding encoding;
	// headerLines, numTasks and keylen have no required flag and stay null when their elements are
	// absent; callers must check for null before unboxing.
	protected Integer headerLines;
	@XmlElement(required = true)
	protected String epInputFormat;
	@XmlElement(required = true)
	protected String epOutputFormat;
	@XmlElement(required = true)
	protected String userInputFormat;
	@XmlElement(required = true)
	protected String bigendian;
	@XmlElement(required = true)
	protected String inputDir;
	@XmlElement(required = true)
	protected String outputDir;
	@XmlElement(required = true)
	protected String recordTag;
	@XmlElement(required = true)
	protected String returnCode;
	@XmlElement(required = true)
	protected String mrTempDir;
	protected Integer numTasks;
	// Written as a string through BooleanAdapter; the field starts as true, so an absent element
	// leaves managed data switched on.
	@XmlElement(required = false, type = String.class)
	@XmlJavaTypeAdapter(BooleanAdapter.class)
	protected Boolean managedData = true;
	@XmlElement(required = true)
	protected String keysep;
	protected Integer keylen;
	@XmlElement(required = true)
	protected String whereExpression;
	@XmlElement(required = true)
	protected String tableName;
	// Starts as "default" and keeps that value unless the document or setSchemaName supplies
	// another.
	@XmlElement(required = true)
	protected String schemaName = "default";
	@XmlElement(required = true)
	protected String databaseName;
	@XmlElement(required = true)
	protected String dataHost;

	@XmlElement(required = true)
	protected Columns columns;

	// Also goes through BooleanAdapter but starts as false, so an absent element leaves the reader
	// framework switched off.
	@XmlElement(required = false, type = String.class)
	@XmlJavaTypeAdapter(BooleanAdapter.class)
	protected Boolean useReaderFramework = false;

	/**
	 * Gets the value of the recfm property.
	 * 
	 * @return possible object is {@link RecordFormat }
	 */
	public RecordFormat getRecfm() {
		return recfm;
	}

	/**
	 * Sets the value of the recfm property.
	 * 
	 * @param value
	 *            allowed object is {@link RecordFormat }
	 */
	public void setRecfm(RecordFormat value) {
		this.recfm = value;
	}

	/**
	 * Gets the value of the fileType property.
	 * 
	 * @return possible object is {@link FileType }
	 */
	public FileType getFileType() {
		return fileType;
	}

	/**
	 * Sets the value of the fileType property.
	 * 
	 * @param value
	 *            allowed object is {@link FileType }
	 */
	public void setFileType(FileType value) {
		this.fileType = value;
	}

	/**
	 * Gets the value of the reclen property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getReclen() {
		return reclen;
	}

	/**
	 * Sets the value of the reclen property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setReclen(String value) {
		this.reclen = value;
	}

	/**
	 * Gets the value of the fieldsep property.
	 * 
	 * @return possible object is {@link Fieldsep }
	 */
	public Fieldsep getFieldsep() {
		// Created on first read and stored, so callers never get null and changes to the returned
		// object stick to this instance.
		if (this.fieldsep == null) {
			this.fieldsep = new Fieldsep();
		}

		return fieldsep;
	}

	/**
	 * Sets the value of the fieldsep property.
	 * 
	 * @param value
	 *            allowed object is {@link Fieldsep }
	 */
	public void setFieldsep(Fieldsep value) {
		this.fieldsep = value;
	}

	/**
	 * Gets the value of the textqual property.
	 * 
	 * @return possible object is {@link Textqual }
	 */
	public Textqual getTextqual() {
		// Same lazy creation as getFieldsep; the new Textqual has no value and no ctrl, so its
		// getChar returns 0.
		if (this.textqual == null) {
			this.textqual = new Textqual();
		}
		return textqual;
	}

	/**
	 * Sets the value of the textqual property.
	 * 
	 * @param value
	 *            allowed object is {@link Textqual }
	 */
	public void setTextqual(Textqual value) {
		this.textqual = value;
	}

	/**
	 * Gets the value of the encoding property.
	 * 
	 * @return possible object is {@link Encoding }
	 */
	public Encoding getEncoding() {
		return encoding;
	}

	/**
	 * Sets the value of the encoding property.
	 * 
	 * @param value
	 *            allowed object is {@link Encoding }
	 */
	public void setEncoding(Encoding value) {
		this.encoding = value;
	}

	/**
	 * Gets the value of the headerLines property.
	 * 
	 * @return possible object is {@link Integer }
	 */
	public Integer getHeaderLines() {
		return headerLines;
	}

	/**
	 * Sets the value of the headerLines property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 */
	public void setHeaderLines(Integer value) {
		this.headerLines = value;
	}

	/**
	 * Gets the value of the epInputFormat property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getEpInputFormat() {
		return epInputFormat;
	}

	/**
	 * Sets the value of the epInputFormat property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setEpInputFormat(String value) {
		this.epInputFormat = value;
	}

	/**
	 * Gets the value of the epOutputFormat property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getEpOutputFormat() {
		return epOutputFormat;
	}

	/**
	 * Sets the value of the epOutputFormat property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setEpOutputFormat(String value) {
		this.epOutputFormat = value;
	}

	/**
	 * Gets the value of the userInputFormat property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getUserInputFormat() {
		return userInputFormat;
	}

	/**
	 * Sets the value of the userInputFormat property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setUserInputFormat(String value) {
		this.userInputFormat = value;
	}

	/**
	 * Gets the value of the bigendian property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getBigendian() {
		return bigendian;
	}

	/**
	 * Sets the value of the bigendian property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setBigendian(String value) {
		this.bigendian = value;
	}

	/**
	 * Gets the value of the inputDir property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getInputDir() {
		return inputDir;
	}

	/**
	 * Sets the value of the inputDir property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setInputDir(String value) {
		this.inputDir = value;
	}

	/**
	 * Gets the value of the outputDir property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getOutputDir() {
		return outputDir;
	}

	/**
	 * Sets the value of the outputDir property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setOutputDir(String value) {
		this.outputDir = value;
	}

	/**
	 * Gets the value of the recordTag property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getRecordTag() {
		return recordTag;
	}

	/**
	 * Sets the value of the recordTag property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setRecordTag(String value) {
		this.recordTag = value;
	}

	/**
	 * Gets the value of the returnCode property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getReturnCode() {
		return returnCode;
	}

	/**
	 * Sets the value of the returnCode property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setReturnCode(String value) {
		this.returnCode = value;
	}

	/**
	 * Gets the value of the mrTempDir property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getMrTempDir() {
		return mrTempDir;
	}

	/**
	 * Sets the value of the mrTempDir property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setMrTempDir(String value) {
		this.mrTempDir = value;
	}

	/**
	 * Gets the value of the numTasks property.
	 * 
	 * @return possible object is {@link Integer }
	 */
	public Integer getNumTasks() {
		return numTasks;
	}

	/**
	 * Sets the value of the numTasks property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 */
	public void setNumTasks(Integer value) {
		this.numTasks = value;
	}

	/**
	 * Gets the value of the managedData property.
	 * 
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isManagedData() {
		return managedData;
	}

	/**
	 * Sets the value of the managedData property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 */
	public void setManagedData(Boolean value) {
		this.managedData = value;
	}

	/**
	 * Gets the value of the keysep property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getKeysep() {
		return keysep;
	}

	/**
	 * Sets the value of the keysep property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setKeysep(String value) {
		this.keysep = value;
	}

	/**
	 * Gets the value of the keylen property.
	 * 
	 * @return possible object is {@link Integer }
	 */
	public Integer getKeylen() {
		return keylen;
	}

	/**
	 * Sets the value of the keylen property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 */
	public void setKeylen(Integer value) {
		this.keylen = value;
	}

	/**
	 * Gets the value of the whereExpression property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getWhereExpression() {
		return whereExpression;
	}

	/**
	 * Sets the value of the whereExpression property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setWhereExpression(String value) {
		this.whereExpression = value;
	}

	/**
	 * Gets the value of the schemaName property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * Sets the value of the tableName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setTableName(String value) {
		this.tableName = value;
	}

	/**
	 * Gets the value of the tableName property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Sets the value of the databaseName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setDatabaseName(String value) {
		this.databaseName = value;
	}

	/**
	 * Gets the value of the databaseName property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Sets the value of the dataHost property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setDataHost(String value) {
		this.dataHost = value;
	}

	/**
	 * Gets the value of the dataHost property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getDataHost() {
		return dataHost;
	}

	/**
	 * Sets the value of the schemaName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setSchemaName(String value) {
		this.schemaName = value;
	}

	/**
	 * Gets the value of the columns property.
	 * 
	 * @return possible object is {@link Columns }
	 */
	public Columns getColumns() {
		return columns;
	}

	/**
	 * Sets the value of the columns property.
	 * 
	 * @param value
	 *            allowed object is {@link Columns }
	 */
	public void setColumns(Columns value) {
		this.columns = value;
	}

	/**
	 * Gets the value of the useReaderFramework property.
	 * 
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isUseReaderFramework() {
		return useReaderFramework;
	}

	/**
	 * Sets the value of the useReaderFramework property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 */
	public void setUseReaderFramework(Boolean value) {
		this.useReaderFramework = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element ref="{}column" maxOccurs="unbounded"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "column", "_COLUMNS_BY_NAME" })
	public static class Columns {

		@XmlElement(required = true)
		protected List<Column> column;
		// Name index built from the column list; it is not declared as an XML element, so it is
		// only filled by buildColumnMap.
		private Map<String, Column> _COLUMNS_BY_NAME;

		// Numbers columns from 1 in list order and indexes them by trimmed, lower-cased name. For
		// three columns the ordinals are 1, 2 and 3.
		private void buildColumnMap() {

			int colOrdinal = 0;
			_COLUMNS_BY_NAME = new HashMap<String, Column>();
			List<Column> columnList = this.getColumn();
			Iterator<Column> itColumns = columnList.iterator();
			while (itColumns.hasNext()) {
				Column col = itColumns.next();
				// Incremented before use, so the first column gets ordinal 1 and 0 stays free as
				// the "not set" value that getOrdinal returns.
				colOrdinal++;
				col.setOrdinal(colOrdinal);
				// Two names equal after trimming and lower-casing share one key; the later column
				// replaces the earlier one in the map, though both keep their own ordinal. A null
				// name throws NullPointerException here.
				_COLUMNS_BY_NAME.put(col.getName().trim().toLowerCase(), col);
			}
		}

		/**
		 * Lookup metadata column by name (case insensitive)
		 * 
		 * @return possible object is {@link Column }
		 */
		public synchronized Column getColumnByName(String name) {

			// The map is built once, on the first lookup; columns added to the list afterwards are
			// not indexed. The method is synchronized so that concurrent first lookups build the
			// map only once.
			if (_COLUMNS_BY_NAME == null) {
				buildColumnMap();
			}
			// The lookup key is normalized the same way as the stored keys, so " Col1 " finds
			// "col1". A null name throws NullPointerException.
			return _COLUMNS_BY_NAME.get(name.trim().toLowerCase());
		}

		// Parses a key list with KeyDefinition and binds each key to its metadata column. Returns
		// null for a null or empty list.
		public KeyDefinition[] getKeysDefinition(String keys) throws IOException {

			if (keys == null || keys.length() == 0) {
				return null;
			}
			// Every parsed key must name a known column; the first unknown one stops the loop with
			// an IOException, leaving earlier keys already bound.
			KeyDefinition[] keysDefinition = KeyDefinition.createKeysDefinition(keys);
			for (int i = 0; i < keysDefinition.length; i++) {
				String keyName = keysDefinition[i].getKeyName();
				Column hdmdCol = this.getColumnByName(keyName);
				if (hdmdCol == null) {
					throw new IOException("Specified key column " + keyName
							+ " was not found in the metadata.");
				}
				// Binding happens on the KeyDefinition objects themselves, so the returned array
				// carries the column references.
				keysDefinition[i].setHdmdColumn(hdmdCol);
			}

			return keysDefinition;
		}

		// Like getKeysDefinition but takes already parsed keys and also returns the matched
		// columns, in key order.
		private Column[] getKeyColumns(KeyDefinition[] keysDefinition) throws IOException {

			if (keysDefinition == null || keysDefinition.length == 0) {
				return null;
			}
			Column[] hdmdColumns = new Column[keysDefinition.length];
			for (int i = 0; i < keysDefinition.length; i++) {
				String keyName = keysDefinition[i].getKeyName();
				hdmdColumns[i] = this.getColumnByName(keyName);
				// An unknown key name aborts with IOException; keys before it have already been
				// bound to their columns.
				if (hdmdColumns[i] == null) {
					throw new IOException("Specified key column " + keyName
							+ " was not found in the metadata.");
				}
				keysDefinition[i].setHdmdColumn(hdmdColumns[i]);
			}

			return hdmdColumns;
		}

		/**
		 * Gets the value of the column property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the column property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getColumn().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link Column }
		 * 
		 * 
		 */
		public List<Column> getColumn() {
			// Created lazily so callers always receive a live list they can add to.
			if (column == null) {
				column = new ArrayList<Column>();
			}
			return this.column;
		}

		/**
		 * <p>
		 * Java class for anonymous complex type.
		 * 
		 * The following schema fragment specifies the expected content
		 * contained within this class.
		 * 
		 * <pre>
		 * &lt;complexType>
		 *   &lt;complexContent>
		 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
		 *       &lt;sequence>
		 *         &lt;element ref="{}name"/>
		 *         &lt;element ref="{}type"/>
		 *         &lt;element ref="{}c_type"/>
		 *         &lt;element ref="{}charlength" minOccurs="0"/>
		 *         &lt;element ref="{}offset" minOccurs="0"/>
		 *         &lt;element ref="{}indOffset" minOccurs="0"/>
		 *         &lt;element ref="{}indLength" minOccurs="0"/>
		 *         &lt;element ref="{}bytelength" minOccurs="0"/>
		 *         &lt;element ref="{}cei"/>
		 *         &lt;element ref="{}format"/>
		 *         &lt;element ref="{}informat"/>
		 *         &lt;element ref="{}tag"/>
		 *         &lt;element ref="{}colendian" minOccurs="0"/>
		 *         &lt;element ref="{}dropped" minOccurs="0"/>
		 *         &lt;element ref="{}select" minOccurs="0"/>
		 *         &lt;element ref="{}scale" minOccurs="0"/>
		 *         &lt;element ref="{}ordinal" minOccurs="0"/>
		 *       &lt;/sequence>
		 *     &lt;/restriction>
		 *   &lt;/complexContent>
		 * &lt;/complexType>
		 * </pre>
		 * 
		 * 
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "name", "type", "cType", "charlength", "offset",
				"indOffset", "indLength", "bytelength", "cei", "format", "informat",
				"tag", "colendian", "dropped", "select", "scale", "ordinal" })
		public static class Column {

			@XmlElement(required = true)
			protected String name;
			@XmlElement(required = true)
			protected String type;
			@XmlElement(name = "c_type", required = true)
			protected String cType;
			protected Integer charlength;
			protected Integer offset;
			protected Integer indOffset;
			protected Integer indLength;
			protected Integer bytelength;

			@XmlElement(required = true)
			protected Cei cei;
			@XmlElement(required = true)
			protected String format;
			@XmlElement(required = true)
			protected String informat;
			@XmlElement(required = true)
			protected String tag;
			@XmlElement(required = false, type = String.class)
			@XmlJavaTypeAdapter(DroppedBooleanAdapter.class)
			protected Boolean dropped;
			protected Boolean select;
			protected Integer colendian;
			protected Integer scale;
			protected Integer ordinal;

			public String getName() {
				return name;
			}

			/**
			 * Sets the value of the name property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 */
			public void setName(String value) {
				this.name = value;
			}

			/**
			 * Gets the value of the type property.
			 * 
			 * @return possible object is {@link String }
			 */
			public String getType() {
				return type;
			}

			/**
			 * Sets the value of the type property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 */
			public void setType(String value) {
				this.type = value;
			}

			/**
			 * Gets the value of the cType property.
			 * 
			 * @return possible object is {@link String }
			 */
			public String getCType() {
				return cType;
			}

			/**
			 * Sets the value of the cType property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 */
			public void setCType(String value) {
				this.cType = value;
			}

			/**
			 * Gets the value of the charlength property.
			 * 
			 * @return possible object is {@link Integer }
			 */
			public Integer getCharlength() {
				return charlength;
			}

			/**
			 * Sets the value of the charlength property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 */
			public void setCharlength(Integer value) {
				this.charlength = value;
			}

			/**
			 * Gets the value of the offset property.
			 * 
			 * @return possible object is {@link Integer }
			 */
			public Integer getOffset() {
				// An absent offset is stored as 0 on first read, so later reads and any marshal
				// after this call carry 0.
				if (offset == null) {
					offset = new Integer(0);
				}
				return offset;
			}

			/**
			 * Sets the value of the offset property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 */
			public void setOffset(Integer value) {
				this.offset = value;
			}

			/**
			 * Gets the value of the indOffset property.
			 * 
			 * @return possible object is {@link Integer }
			 */
			public Integer getIndOffset() {
				return indOffset;
			}

			/**
			 * Sets the value of the indOffset property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 */
			public void setIndOffset(Integer value) {
				this.indOffset = value;
			}

			/**
			 * Gets the value of the indLength property.
			 * 
			 * @return possible object is {@link Integer }
			 */
			public Integer getIndLength() {
				return indLength;
			}

			/**
			 * Sets the value of the indLength property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 */
			public void setIndLength(Integer value) {
				this.indLength = value;
			}

			/**
			 * Gets the value of the bytelength property.
			 * 
			 * @return possible object is {@link Integer }
			 */
			public Integer getBytelength() {
				// Same as offset: a missing bytelength becomes a stored 0.
				if (bytelength == null)
					bytelength = new Integer(0);
				return bytelength;
			}

			/**
			 * Sets the value of the bytelength property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 */
			public void setBytelength(Integer value) {
				this.bytelength = value;
			}

			/**
			 * Gets the value of the cei property.
			 * 
			 * @return possible object is {@link Cei }
			 */
			public Cei getCei() {
				return cei;
			}

			/**
			 * Sets the value of the cei property.
			 * 
			 * @param value
			 *            allowed object is {@link Cei }
			 */
			public void setCei(Cei value) {
				this.cei = value;
			}

			/**
			 * Gets the value of the format property.
			 * 
			 * @return possible object is {@link String }
			 */
			public String getFormat() {
				return format;
			}

			/**
			 * Sets the value of the format property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 */
			public void setFormat(String value) {
				this.format = value;
			}

			/**
			 * Gets the value of the informat property.
			 * 
			 * @return possible object is {@link String }
			 */
			public String getInformat() {
				return informat;
			}

			/**
			 * Sets the value of the informat property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 */
			public void setInformat(String value) {
				this.informat = value;
			}

			/**
			 * Gets the value of the tag property.
			 * 
			 * @return possible object is {@link String }
			 */
			public String getTag() {
				return tag;
			}

			/**
			 * Sets the value of the tag property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 */
			public void setTag(String value) {
				this.tag = value;
			}

			/**
			 * Gets the value of the dropped property.
			 * 
			 * @return possible object is {@link Boolean }
			 */
			public Boolean isDropped() {
				// A missing dropped value reads as false but is not stored, so the field stays
				// null.
				if (dropped == null) {
					return new Boolean(false);
				}
				return dropped;
			}

			/**
			 * Sets the value of the dropped property.
			 * 
			 * @param value
			 *            allowed object is {@link Boolean }
			 */
			public void setDropped(Boolean value) {
				this.dropped = value;
			}

			/**
			 * Gets the value of the select property.
			 * 
			 * @return possible object is {@link Boolean }
			 */
			public Boolean isSelect() {
				// A missing select value reads as false without being stored.
				if (select == null) {
					return new Boolean(false);
				}
				return select;
			}

			/**
			 * Sets the value of the select property.
			 * 
			 * @param value
			 *            allowed object is {@link Boolean }
			 */
			public void setSelect(Boolean value) {
				this.select = value;
			}

			/**
			 * Gets the value of the colendian property.
			 * 
			 * @return possible object is {@link Integer }
			 */
			public Integer getColendian() {
				return colendian;
			}

			/**
			 * Sets the value of the colendian property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 */
			public void setColendian(Integer value) {
				this.colendian = value;
			}

			/**
			 * Gets the value of the scale property.
			 * 
			 * @return possible object is {@link Integer }
			 */
			public Integer getScale() {
				// A missing scale is stored as 0 on first read.
				if (scale == null) {
					scale = new Integer(0);
				}
				return scale;
			}

			/**
			 * Sets the value of the scale property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 */
			public void setScale(Integer value) {
				this.scale = value;
			}

			/**
			 * Sets the value of the ordinal property. Position of the column in
			 * the metadata.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 */
			public void setOrdinal(Integer value) {
				this.ordinal = value;
			}

			/**
			 * Gets the value of the ordinal property. Position of the column in
			 * the metadata.
			 * 
			 * @return possible object is {@link Integer }
			 */
			public Integer getOrdinal() {
				// Columns that have not been through buildColumnMap read as ordinal 0, and that 0
				// is then stored.
				if (ordinal == null) {
					ordinal = new Integer(0);
				}
				return ordinal;
			}

			/**
			 * <p>
			 * Java class for anonymous complex type.
			 * 
			 * The following schema fragment specifies the expected content
			 * contained within this class.
			 * 
			 * <pre>
			 * &lt;complexType>
			 *   &lt;simpleContent>
			 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
			 *       &lt;attribute ref="{}cei"/>
			 *     &lt;/extension>
			 *   &lt;/simpleContent>
			 * &lt;/complexType>
			 * </pre>
			 * 
			 * 
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "value" })
			public static class Cei {

				@XmlValue
				protected String value;
				// The attribute is explicitly named "cei", the same name as the enclosing element.
				@XmlAttribute(name = "cei")
				protected Integer cei;

				/**
				 * Gets the value of the value property.
				 * 
				 * @return possible object is {@link String }
				 */
				public String getValue() {
					return value;
				}

				/**
				 * Sets the value of the value property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 */
				public void setValue(String value) {
					this.value = value;
				}

				/**
				 * Gets the value of the cei property.
				 * 
				 * @return possible object is {@link Integer }
				 */
				public Integer getCei() {
					return cei;
				}

				/**
				 * Sets the value of the cei property.
				 * 
				 * @param value
				 *            allowed object is {@link Integer }
				 */
				public void setCei(Integer value) {
					this.cei = value;
				}

			}
		}
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;simpleContent>
	 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
	 *       &lt;attribute ref="{}cei"/>
	 *     &lt;/extension>
	 *   &lt;/simpleContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "value" })
	public static class Encoding {

		@XmlValue
		protected String value;
		@XmlAttribute
		protected Integer cei;

		/**
		 * Gets the value of the value property.
		 * 
		 * @return possible object is {@link String }
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Sets the value of the value property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Gets the value of the cei property.
		 * 
		 * @return possible object is {@link Integer }
		 */
		public Integer getCei() {
			return cei;
		}

		/**
		 * Sets the value of the cei property.
		 * 
		 * @param value
		 *            allowed object is {@link Integer }
		 */
		public void setCei(Integer value) {
			this.cei = value;
		}

	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;simpleContent>
	 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
	 *       &lt;attribute ref="{}ctrl"/>
	 *     &lt;/extension>
	 *   &lt;/simpleContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "value" })
	public static class Fieldsep {

		@XmlValue
		protected String value;
		// ctrl holds a separator given as a code point (used for control characters); value holds
		// a printable separator as text.
		@XmlAttribute
		protected Integer ctrl;

		/**
		 * Gets the value of the value property.
		 * 
		 * @return possible object is {@link String }
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Sets the value of the value property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Gets the value of the ctrl property.
		 * 
		 * @return possible object is {@link Integer }
		 */
		public Integer getCtrl() {
			return ctrl;
		}

		// A non-zero ctrl wins over value; with neither set the separator is 0x01. Only the first
		// character of value is used.
		public char getChar() {
			if (ctrl != null && ctrl != 0)
				return (char) ctrl.intValue();
			// For value "," and no ctrl the result is ','; for ctrl 9 it is a tab even if value is
			// also set.
			if (value != null && value.length() > 0) { 
				return value.charAt(0);
			} 
			// Default separator when nothing was supplied.
			return 0x01;
		}

		/**
		 * Sets the value of the ctrl property.
		 * 
		 * @param value
		 *            allowed object is {@link Integer }
		 */
		public void setCtrl(Integer value) {
			this.ctrl = value;
		}

		public void _setFieldSeperatorCodePoint(final String inValue) throws NumberFormatException {

			// Lower-casing lets "\U" and "U+" match the two prefix checks below.
			String delimiter = inValue.toLowerCase();
			char[] delimiterArray = delimiter.toCharArray();
			if (delimiter.startsWith("\\u") || (delimiter.startsWith("u+"))) {
				// The two-character prefix is overwritten in place so the string keeps its length
				// and Integer.decode sees a hex literal.
				delimiterArray[0] = '0';
				delimiterArray[1] = 'x';
				delimiter = new String(delimiterArray);
			}
			// Throws NumberFormatException for text decode cannot read; no range check is done
			// here, and value is left as it was.
			this.ctrl = Integer.decode(delimiter);
		}

		public void setFieldSeperatorCodePoint(final String inValue) throws NumberFormatException {

			int codePoint = 0;
			// Null or empty input selects code point 1.
			if (inValue == null || inValue.length() == 0) {
				codePoint = 1; 
			} else {
				if (inValue.length() > 1) {
					if (inValue.startsWith("\\u") || (inValue.startsWith("u+"))
							|| (inValue.startsWith("\\U")) || (inValue.startsWith("U+"))) {
						char[] delimiterArray = inValue.toCharArray();
						delimiterArray[0] = '0';
						delimiterArray[1] = 'x';
						String auxValue = new String(delimiterArray);
						// Invalid hex digits after the prefix make Integer.decode throw
						// NumberFormatException.
						codePoint = Integer.decode(auxValue).intValue();
					} else {
						throw new java.lang.NumberFormatException(
							"String representation of a Unicode separator must start with \\u."
								+ " [" + inValue + "] is invalid.");
					}
				} else {
					// A single character is taken as its own code point, so "," gives 44.
					codePoint = inValue.codePointAt(0);
				}
			}

			// A newline would split records, so it is rejected before the range check.
			if (codePoint == 0x0A) {
				throw new java.lang.NumberFormatException(
						"Separator cannot be a newline (\\n) 0x0A.");
			}
			// Only 7-bit code points are accepted; 0, negatives and anything above 127 throw.
			if (codePoint > 0 && codePoint <= 127) {
				// Control characters 0x01 to 0x1F and DEL 0x7F go into ctrl; printable ones go
				// into value. For example 9 sets ctrl to 9 and 124 sets value to "|".
				if ((codePoint >= 0x0001 && codePoint <= 0x001F) || codePoint == 0x007F) {
					// The other field is not cleared, and getChar prefers a non-zero ctrl, so an
					// earlier ctrl still wins over a newly set printable value.
					this.ctrl = codePoint; 
				} else {
					Character c = new Character((char) codePoint);
					this.value = String.valueOf(c);
				}
			} else {
				throw new java.lang.NumberFormatException(
						"Unicode " + codePoint + " (decimal) is an invalid separator. Separator must be a single character between the Unicode range of U+0001 to U+007F.");
			}
		}
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;simpleContent>
	 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
	 *       &lt;attribute ref="{}ctrl"/>
	 *     &lt;/extension>
	 *   &lt;/simpleContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "value" })
	public static class Textqual {

		@XmlValue
		protected String value;
		@XmlAttribute
		protected Integer ctrl;

		/**
		 * Gets the value of the value property.
		 * 
		 * @return possible object is {@link String }
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Sets the value of the value property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Gets the value of the ctrl property.
		 * 
		 * @return possible object is {@link Integer }
		 */
		public Integer getCtrl() {
			return ctrl;
		}

		/**
		 * Sets the value of the ctrl property.
		 * 
		 * @param value
		 *            allowed object is {@link Integer }
		 */
		public void setCtrl(Integer value) {
			this.ctrl = value;
		}

		// A non-zero ctrl wins over value. Unlike Fieldsep, the result is 0 when neither is set,
		// which stands for no text qualifier.
		public char getChar() {
			if (ctrl != null && ctrl != 0)
				return (char) ctrl.intValue();

			if (value != null && value.length() > 0) {
				return value.charAt(0);
			} 
			return 0;
		}

		// Same parsing and limits as Fieldsep.setFieldSeperatorCodePoint: null or empty gives 1,
		// escapes and single characters are accepted, and only U+0001 to U+007F except newline.
		public void setTextQualifierCodePoint(final String inValue) throws NumberFormatException {

			int codePoint = 0;
			if (inValue == null || inValue.length() == 0) {
				codePoint = 1; 
			} else {
				if (inValue.length() > 1) {
					if (inValue.startsWith("\\u") || (inValue.startsWith("u+"))
							|| (inValue.startsWith("\\U")) || (inValue.startsWith("U+"))) {
						char[] delimiterArray = inValue.toCharArray();
						delimiterArray[0] = '0';
						delimiterArray[1] = 'x';
						String auxValue = new String(delimiterArray);
						codePoint = Integer.decode(auxValue).intValue();
					} else {
						throw new java.lang.NumberFormatException(
							"String representation of a Unicode separator must start with \\u."
								+ " [" + inValue + "] is invalid.");
					}
				} else {
					// A single character is used directly, so "'" gives 39.
					codePoint = inValue.codePointAt(0);
				}
			}

			// A newline is rejected as a qualifier as well.
			if (codePoint == 0x0A) {
				throw new java.lang.NumberFormatException(
						"Separator cannot be a newline (\\n) 0x0A.");
			}
			if (codePoint > 0 && codePoint <= 127) {
				// Control characters go to ctrl and printable characters to value; the field not
				// being set is left unchanged.
				if ((codePoint >= 0x0001 && codePoint <= 0x001F) || codePoint == 0x007F) {
					this.ctrl = codePoint; 
				} else {
					Character c = new Character((char) codePoint);
					this.value = String.valueOf(c);
				}
			} else {
				throw new java.lang.NumberFormatException(
						"Unicode " + codePoint + " (decimal) is an invalid separator. Separator must be a single character between the Unicode range of U+0001 to U+007F.");
			}
		}
	}

}

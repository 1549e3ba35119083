package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;

import java.io.IOException;

/**
 * Class package for key definition metadata
 */
public class KeyDefinition {
	private String keyName;
	private boolean isDescending;
	/**
	 * Holds either an Hdmd.Columns.Column or a ColumnMetadataInfo. Each getter casts without
	 * checking, so calling the getter that does not match what was set throws ClassCastException.
	 */
	private Object hdmdColumn;

	private KeyDefinition() {
	}

	/**
	 * Create a series of KeyDefinition objects from the passed in string keys
	 * 
	 * @param keys
	 *            the key definition from the SAS configuration
	 * @return An array of KeyDefinition objects that describe the keys to
	 *         sequence on within the data
	 */
	public static KeyDefinition[] createKeysDefinition(String keys) throws IOException {
		// Returns null, not an empty array, for a missing key list.
		if (keys == null || keys.length() == 0)
			return null;

        // Splits on commas outside double quotes: `"a,b" DESC, c` gives `"a,b" DESC` and ` c`. A
        // trailing comma is dropped by split, but a leading or doubled comma yields an empty name
        // and the exception below.
        String[] keyArray = keys.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
		KeyDefinition[] keyDefinitions = new KeyDefinition[keyArray.length];

		for (int j = 0; j < keyArray.length; j++) {
			keyDefinitions[j] = new KeyDefinition();

			keyArray[j] = keyArray[j].trim();

            // Splits on single whitespace outside quotes, so `"first name" DESC` gives `"first
            // name"` and `DESC`.
            String[] keyInfo = keyArray[j].split("\\s(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

			String name = keyInfo[0].trim();
			if (name.length() == 0)
				throw new IOException("A key column name cannot be NULL or empty.");
			name = UtilityFunctions.removeSurroundingQuotes(name);

			keyDefinitions[j].setKeyName(name);

			// Only an exact two-token entry can be descending. "c  DESC" with two spaces splits
			// into three tokens and stays ascending, as does any second token other than DESC.
			if (keyInfo.length == 2)
				if (keyInfo[1].trim().equalsIgnoreCase("DESC"))
					keyDefinitions[j].setDescending(true);
		}

		return keyDefinitions;
	}

	/**
	 * Is this key a descending sequence ?
	 * 
	 * @return True if this key sorts in a descending sequence
	 */
	public boolean isDescending() {
		return this.isDescending;
	}

	/**
	 * Set whether this key is descending
	 * 
	 * @param value
	 *            is this descending ?
	 */
	public void setDescending(boolean value) {
		this.isDescending = value;
	}

	/**
	 * Returns the name of this key
	 * 
	 * @return The name of the key
	 */
	public String getKeyName() {
		return this.keyName;
	}

	/**
	 * Sets the name of the key
	 * 
	 * @param value
	 *            The name of the key
	 */
	public void setKeyName(String value) {
		this.keyName = value;
	}

	/**
	 * Returns the HDMD Column information for the key
	 * 
	 * @return The HDMD Column information for the key
	 */
	public Hdmd.Columns.Column getHdmdColumn() {
		return (Hdmd.Columns.Column) this.hdmdColumn;
	}

	/**
	 * Returns the Column information for the key
	 * 
	 * @return The Column information for the key
	 */
	public ColumnMetadataInfo getColumnMetadataInfo() {
		return (ColumnMetadataInfo) this.hdmdColumn;
	}

	/**
	 * Sets the Column information for the key
	 * 
	 * @param hdmdColumn
	 *            The Column information for the key
	 */
	public void setHdmdColumn(Object hdmdColumn) {
		this.hdmdColumn = hdmdColumn;
	}

	/**
	 * This is a debug function to help trace during execution.
	 * 
	 * @return A human readable version of this key information.
	 */
	@Override
	public String toString() {
		return "Key Name=[" + this.keyName + "] IsDescending=[" + this.isDescending + "]";
	}

}

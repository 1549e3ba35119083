package com.ralnoro.hadoop.ep.record;

import org.apache.hadoop.conf.Configuration;

/**
 * This class adds a concept of batch to the Record class
 *
 */
public class RecordContainer extends Record {

	
	/**
	 * All column metadata is loaded by the Record constructor.
	 */
	public RecordContainer(Configuration config, String metadataFileName) {
		super(config, metadataFileName);
	}

	/**
	 * Adds the current set of column values to the batch.
	 * 
	 * @throws RecordContainerException
	 *             if a column value could not be added
	 * 
	 */
	public synchronized void add() throws RecordContainerException {
		for (int i = 0; i < this._COLUMN_METADATA_INFO_ARRAY.length; i++) {
			// Copies each column's current value into its batch set, one column at a time.
			boolean isSuccess=this._COLUMN_METADATA_INFO_ARRAY[i].addValueToColumnSetArray();
			if (!isSuccess) {
				//If there are any failures in adding the values 
				// we are going to remove the values which were added
				//so that the structure is back to a
				//harmonious state i.e.[all columns have same number of values]
				for(int j=i-1;j>=0;j--){
					// Undoes only the columns before i, which were already appended, so every
					// column keeps the same number of batch values.
					this._COLUMN_METADATA_INFO_ARRAY[j].removeLastValueFromColumnSet();
				}
				throw new RecordContainerException("unsetBatchParmError.txt");
			}
		}
		// Counted only when every column succeeded.
		this.currentBatchSize++;
	}

}

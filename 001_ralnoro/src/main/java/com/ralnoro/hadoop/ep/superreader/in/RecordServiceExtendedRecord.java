/*
 * Extends the RecordService record with a slot for the raw core record, which the reader's next
 * call sets and consumers read back through getInnerRecord.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.cloudera.recordservice.core.Records;
import com.cloudera.recordservice.mr.RecordServiceRecord;
import com.cloudera.recordservice.mr.Schema;

public class RecordServiceExtendedRecord extends RecordServiceRecord {

	Records.Record innerRecord;

	public RecordServiceExtendedRecord(Schema schema) {
		super(schema);
	}

	public void setInnerRecord(Records.Record value) {
		innerRecord = value;
	}

	public Records.Record getInnerRecord() {
		return innerRecord;
	}

}

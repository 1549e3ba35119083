/*
 * Pairs one LLAP row with its schema. Only the schema is written and read through the Writable
 * methods, while the row is attached in memory through setRow.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hive.llap.Row;
import org.apache.hadoop.hive.llap.Schema;
import org.apache.hadoop.io.Writable;

/**
 *
 * Description: Generic Hive LLAP record.
 *
 */
public class HiveLlapRow implements Writable {

	private Row row;
	private Schema schema;

	public HiveLlapRow(Schema schema) {
		this.schema = schema;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// Replaces the schema with a freshly read one and leaves the row field as it was.
		schema = new Schema();
		schema.readFields(in);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		schema.write(out);
	}

	public void setRow(Row theRow) {
		this.row = theRow;
	}

	public Row getRow() {
		return this.row;
	}

	public Schema getSchema() {
		return this.schema;
	}

}

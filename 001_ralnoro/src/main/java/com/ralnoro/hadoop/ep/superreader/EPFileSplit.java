package com.ralnoro.hadoop.ep.superreader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * One input split of the inner input format, as assigned to a host in the split distribution map.
 * It is written as the split's class name followed by the split's own fields, so any split class
 * with a no-argument constructor reads back. Note that a FileSplit writes no host locations.
 */
public class EPFileSplit implements Writable {

	private InputSplit inputSplit;

	/**
	 * Needed by readFields, which fills the split after construction.
	 */
	public EPFileSplit() {}

	public EPFileSplit(InputSplit inputSplit) {
		this.inputSplit = inputSplit;
	}

	public InputSplit getInputSplit() {
		return inputSplit;
	}

	public void write(DataOutput out) throws IOException {
		// The class name comes first so readFields can instantiate the right class before reading
		// its fields.
		Text.writeString(out, inputSplit.getClass().getName());
		inputSplit.write(out);
	}

	public void readFields(DataInput in) throws IOException {
		String className = Text.readString(in);
		try {
			// The class needs a no-argument constructor. With a null configuration none is set on
			// the new split.
			inputSplit = (InputSplit) ReflectionUtils.newInstance(Class.forName(className), null);
		} catch (ClassNotFoundException e) {
			throw new IOException("Input split class " + className + " was not found.", e);
		}
		inputSplit.readFields(in);
	}
}

package com.ralnoro.hadoop.ep.superreader;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.io.Text;

/**
 * The split distribution map: for each host name, the ThreadParms holding the splits assigned to
 * that host. SplitDistributor writes it to a file; SuperReader reads it back from that file, or
 * from the configuration value sas.ep.superreader.split.distribution.map when that is set, which
 * holds the same bytes as the file, Base64 encoded.
 */
public class SplitDistributionMap extends TreeMap<String, ThreadParms> {

	private static final long serialVersionUID = 1L;

	public void write(DataOutput out) throws IOException {
		// Layout: entry count, then per entry the key, host name, thread count, split count and
		// splits. readFields reads in exactly this order.
		out.writeInt(size());
		for (Map.Entry<String, ThreadParms> entry : entrySet()) {
			ThreadParms tParms = entry.getValue();
			// Key and host name are written separately and both read back, so they may differ.
			Text.writeString(out, entry.getKey());
			Text.writeString(out, tParms.getHostName());
			out.writeInt(tParms.getNumberOfThreads());
			ArrayList<EPFileSplit> splits = tParms.getEPFileSplits();
			out.writeInt(splits.size());
			for (EPFileSplit split : splits) {
				split.write(out);
			}
		}
	}

	public void readFields(DataInput in) throws IOException {
		// Cleared first, so reading into a used map replaces its entries instead of merging.
		clear();
		// A count of zero or less yields an empty map.
		for (int entries = in.readInt(); entries > 0; entries--) {
			String key = Text.readString(in);
			ThreadParms tParms = new ThreadParms();
			tParms.setHostName(Text.readString(in));
			tParms.setNumberOfThreads(in.readInt());
			for (int splits = in.readInt(); splits > 0; splits--) {
				EPFileSplit split = new EPFileSplit();
				split.readFields(in);
				tParms.add(split);
			}
			put(key, tParms);
		}
	}

	public void readFields(StringBuffer in) throws IOException {
		// Surrounding whitespace is trimmed. Any other non-Base64 character makes the decoder
		// throw IllegalArgumentException.
		byte[] bytes = Base64.getDecoder().decode(in.toString().trim());
		readFields(new DataInputStream(new ByteArrayInputStream(bytes)));
	}
}

package com.ralnoro.hadoop.ep.spd;

import com.ralnoro.hadoop.ep.sv.MdfFilter;

import org.apache.hadoop.fs.FileSystem;

/**
 * SPD Server-specific filter that supplies the ".spds9" suffixes.
 * The filtering itself is in {@link MdfFilter}.
 */

public class SPDMdfFilter extends MdfFilter {

	public SPDMdfFilter(String matchName, FileSystem fs) {
		super(matchName, fs);
	}

	@Override
	public String getSuffixL() {
		// Lowercase form of the suffix; getSuffixU supplies the uppercase form.
		return ".spds9";
	}

	@Override
	public String getSuffixU() {
		return ".SPDS9";
	}

}

package com.ralnoro.hadoop.ep.versa;

import com.ralnoro.hadoop.ep.sv.MdfFilter;

import org.apache.hadoop.fs.FileSystem;

/**
 * PathFilter to filter out just the MDF file
 */
public class VersaMdfFilter extends MdfFilter
{
	/**
     * Constructor
	 * @param name name passed to the parent filter
	 * @param fs FileSystem
     */
	public VersaMdfFilter(String name, FileSystem fs)
	{
		super(name, fs);
	}

	@Override
	public String getSuffixL()
	{
		// The lowercase and uppercase suffixes are both given so the parent filter can match
		// either case.
		return ".sasdata";
	}

	@Override
	public String getSuffixU()
	{
		return ".SASDATA"; 
	}
}

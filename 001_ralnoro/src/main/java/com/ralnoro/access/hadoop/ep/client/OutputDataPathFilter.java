package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.log4j.Logger;

/**
 * OutputDataPathFilter class in the com.ralnoro.access.hadoop.ep.client package is
 * a concrete class that implements the org.apache.hadoop.fs.PathFilter interface.
 * It is used to identify the SAS data files in the HDFS after the MapReduce program has 
 * successfully run to populate 3rd party data.
 *  
 *
 */
public class OutputDataPathFilter implements PathFilter
{	
	
	FileSystem _fs = null;
	private static Logger logger = Logger.getLogger(OutputDataPathFilter.class);
    
	/**
	 * Constructor
	 * @param fs The file system used to look up the status of the tested paths
	 */
	public OutputDataPathFilter(FileSystem fs)
	{
		_fs = fs;
	}
	
	/**
	 * Method to test if a given path points to a SAS data file in the HDFS.
	 * @param path Path file that needs to be tested
	 * @return boolean return true if the supplied path points to a SAS data file, otherwise false.
	 */
	@Override
	public boolean accept(Path path)
	{
		boolean acceptPath = false;
        // Only regular files whose last path component begins with "sasdata" pass; directories
        // with that prefix are rejected even though their name matches.
        if (path != null && path.getName().startsWith("sasdata"))
        {
        	FileStatus status;
			try
			{
				// A path that can't be examined (for example, removed between listing and testing)
				// is logged and rejected rather than thrown, so one bad entry doesn't abort the
				// listing.
				status = _fs.getFileStatus(path);
	        	if (status.isDir())
	        	{
	        		acceptPath = false;
	        	}
	        	else
	        	{
	        		acceptPath = true;
	        	}
			}
			catch (IOException e)
			{
				String msgDetail = MessageFormat.format(
						MapperUtil.getResourceBundle(_fs).getString(
								"client.path.filter.fmt.txt"), 
								path);
		    	logger.error(msgDetail);
		    	acceptPath = false;
			}
        }
        
        return acceptPath;
	}
}

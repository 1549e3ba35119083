/*
 * Filters Hadoop input paths down to directories and DPF data files. configure must run first: it
 * keeps the job configuration and, when the special-character option is set, builds a name filter.
 * accept then drops names that filter rejects, passes directories, and passes files only if the
 * lowercased full path contains ".dpf.". With no configuration, or when the file system lookup
 * fails, the path is accepted.
 */
package com.ralnoro.hadoop.ep.sv;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.log4j.Logger;

public class DPFFilter implements PathFilter, JobConfigurable
{

    private static final Logger logger = Logger.getLogger(DPFFilter.class.getName());
    private final boolean debugEnabled = logger.isDebugEnabled();

    private JobConf jobConf;
    private SpecialCharFileNameFilter specialCharFilter = null;
    
    @Override
    public void configure(JobConf job) {
        jobConf = job;
        // The option defaults to false, so the special-character filter stays null unless a job
        // turns it on.
        if ( job.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(),false))
        {
            specialCharFilter = new SpecialCharFileNameFilter();
        }
    }


    @Override
    public boolean accept(Path path) {
        if (debugEnabled) logger.debug("Filter checking file " + path);
        
        // If the special character filter is enabled, see if the path contains a special
        // character.  If so, filter out the path.
        //
        if ( specialCharFilter != null && ! specialCharFilter.accept(path))
        {
          return false;
        }
        try {
            if (jobConf != null) {
                FileSystem fs = path.getFileSystem(jobConf);
                if (fs.isDirectory(path))
                {
                    // Directories pass before any name test.
                    return true;
                }
            	if (fs.isFile(path))
            	{
            		// The whole path is lowercased, so "/d/p1.DPF.7" and "/d/p1.dpf.7" both match.
            		return(path.toString().toLowerCase().contains(".dpf."));
            	}
            	return false;
           	}
            else if (debugEnabled) {
                logger.debug("conf was null");
            }
        } catch (IOException e) {
            logger.error(e);
        }
        // Reached only when no configuration was supplied or the lookup threw, so the path is
        // kept.
        return true;
    }

}

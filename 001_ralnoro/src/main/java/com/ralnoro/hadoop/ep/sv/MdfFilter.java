/*
 * Accepts only regular files named "<first part>.mdf.<...><suffix>", where subclasses give the
 * suffix in lower and upper case. The constructor keeps the expected first part, its length and
 * the file system used for checks. accept tests in turn that the path is a file, where the first
 * dot falls, a minimum name length, and then three name pieces. Any failed test or IOException
 * rejects the path.
 */
package com.ralnoro.hadoop.ep.sv;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.log4j.Logger;

public abstract class MdfFilter implements PathFilter
{

    private static final Logger logger = Logger.getLogger(MdfFilter.class.getName());
    private final boolean debugEnabled = logger.isDebugEnabled();
    final String filterFirstPart;
    final FileSystem fs;

    final int filterPartLen;
    final static String mdf_u = "MDF." ;
    final static String mdf_l = "mdf." ;
    
    public abstract String getSuffixL(); 
    public abstract String getSuffixU(); 
        public MdfFilter(String filterFirstPart, FileSystem fileSystem)
        {
            this.filterFirstPart = filterFirstPart;
            this.fs = fileSystem;
            // The cached length must equal the index of the name's first dot.
            this.filterPartLen = filterFirstPart.length();
        }

    
    @Override
    public boolean accept(Path path) {
        if (debugEnabled) logger.debug("Filter checking file " + path);
        try {
            // Directories, and paths isFile does not report as files, are rejected.
            if (! fs.isFile(path)) 
            {
                return false;
            }
            
            String fileName = path.getName();
            String suffix_l = getSuffixL();
            String suffix_u = getSuffixU();
            // extract all three parts
            
            int firstDot = fileName.indexOf('.');
            // filename must have a "." at the filterPartLen position and 
            // minimum length is filterPartLen + 8 + 8
            //
            if ( firstDot <= 0)
            {
                return false;
            }
            int fileNameLen = fileName.length();
            // For first part "part" (length 4), the first dot must be at index 4 and the name at
            // least 20 characters long. This also keeps the substring below in range.
            if (filterPartLen != firstDot || fileNameLen < filterPartLen + 8 + 8)
            {
                return false;
            }
            String fileFirstPart = fileName.substring(0,firstDot);
            // The four characters after the dot must be exactly "mdf." or "MDF.", so mixed case is
            // rejected.
            String fileMdfPart = fileName.substring(firstDot+1,firstDot+5);
            // Only the lower-case suffix's length is used for the cut, so the upper-case suffix
            // can match only if it has the same length.
            String fileSpdsPart = fileName.substring(fileNameLen - suffix_l.length());
            return (  fileFirstPart.equals(filterFirstPart) 
                   && (fileMdfPart.equals(mdf_l) || fileMdfPart.equals(mdf_u)) 
                   && (fileSpdsPart.equals(suffix_l)  || fileSpdsPart.equals(suffix_u) )
                   );
        } catch (IOException e) {
            if (debugEnabled) {
                logger.debug("Error processing mdf file directory: " + e.getMessage());
            }
            return false;
        }
    }

}

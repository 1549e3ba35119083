package com.ralnoro.hadoop.ep.sv;

import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public abstract class SVRecordReader extends
        SuperReaderSuperClass<LongWritable, BytesWritable> 
{

    private static final Logger logger = Logger.getLogger(SVRecordReader.class
            .getName());
    private final boolean debugEnabled = logger.isDebugEnabled();


    /**
     * Returns null when the name has no dot or starts with one.
     */
    private static String getPartName(String fileName) {
        String partName = null;
        int firstDot = fileName.indexOf('.');
        if (firstDot > 0) {
            partName = fileName.substring(0, firstDot);
        }
        return partName;
    }

    protected abstract MdfFilter getMDFFilter(String partName, FileSystem fs);
    
    /**
     * finds the name of the MDF file from the input Path if the Job config file does not have
     *  an MDF file explicitly specified.
     *  
     *  It does this by taking the part of the split file name before the first dot and
     *  looking first in the parent of the split's directory, then in the split's directory,
     *  for a single file accepted by the MDF filter.
     *  
     *  
     * @param jobConf
     * @param splitPath
     * @param fs
     * @return the MDF file path, or null if none was found
     */
    protected String getMdfFileName(JobConf jobConf, Path splitPath,
            FileSystem fs) {
        // An MDF file named explicitly in the configuration takes precedence; the directory search
        // below runs only when it is blank.
        String m_mdfFile = jobConf.get(getMDFFileConfigName(),"");
        if (m_mdfFile.trim().length() == 0) {
            m_mdfFile = null;
            if (debugEnabled)
                logger.debug(getMDFFileConfigName() + " was not specified, searching for  mdf ");

            Path parentPath = null;
            String splitName = splitPath.getName();
            String dpfPartName = getPartName(splitName);
            Path dpfDirPath = splitPath.getParent();
            Path mdfDirPath = null;
            if (dpfDirPath != null) {
                mdfDirPath = dpfDirPath.getParent();
            }
            // A null part name is passed through to the subclass's filter as it stands.
            MdfFilter filter = getMDFFilter(dpfPartName, fs);
         
            //-- There is a strong possiblity that the path points to a subdirectory 
            // of the actual autopartitioned directory. 
            // Look in the parent directory first since it is not likely that the mdf file 
            // will be in the actual autopartitioned directory.
            //
            if (mdfDirPath != null) {
                parentPath = mdfDirPath;
                if (debugEnabled) logger.debug("looking in parent directory "
                        + parentPath.toUri().getPath());
                m_mdfFile = findMdf(fs, parentPath, dpfPartName, filter);
                if (debugEnabled && m_mdfFile != null) {
                    logger.debug("Using mdf file found in parent directory "
                            + m_mdfFile);
                }
            }
            // Reached when there is no grandparent directory or the search there found no single
            // match.
            if (m_mdfFile == null) {
                if (debugEnabled)
                    logger.debug("not found in parent directory, looking in the dpf directory "
                            + dpfDirPath.toUri().getPath());
                // dpfDirPath is null when the split has no parent; the debug line above also reads
                // it.
                m_mdfFile = findMdf(fs, dpfDirPath, dpfPartName, filter);
                if (debugEnabled && m_mdfFile != null) {
                    logger.debug("Using mdf file found in the dpf file directory "
                            + m_mdfFile);
                }
            }
        }
        return m_mdfFile;
    }

  protected abstract String getMDFFileConfigName();

    public SVRecordReader(Reporter reporter) {
        super(reporter);
    }






    private String findMdf(FileSystem fs, Path searchPath, String dpfPartName,
            MdfFilter filter) {
        String m_mdfFile = null;
        try {
            FileStatus[] fileList = fs.listStatus(searchPath, filter);
            // Only one exact match counts; zero or several matches both give null, and several are
            // only logged.
            if (fileList.length == 1) {
                m_mdfFile = fileList[0].getPath().toUri().getPath();
            } else if (fileList.length > 1 && debugEnabled) {
                logger.debug("listStatus of directory "
                        + searchPath.toUri().getPath() 
                        + " return more than one file!: ");

                for (FileStatus file : fileList) {
                    logger.debug("\n\t" + file.getPath().getName());
                }
            }
        } catch (IOException e) {
            // Listing errors are logged only at debug level, and the search continues as though
            // nothing was found.
            if (debugEnabled) {
                logger.debug("Error searching path "
                        + searchPath.toUri().getPath() + " : " + e.getMessage());
            }
        }
        return m_mdfFile;
    }


}

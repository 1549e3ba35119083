/*
 * Builds the full path of the data file a task writes. The base name depends on whether a
 * superreader prefix is configured, and the extension depends on the output record format.
 */
package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

public class WriterUtils {
    private static final Logger logger = Logger.getLogger(com.ralnoro.access.hadoop.ep.utils.WriterUtils.class);

    /**
     * With a prefix, the name is sasdata-prefix-taskAttemptId-threadName under the job output
     * path. Without one, a timestamp-based unique name goes under the task work output path. The
     * thread name keeps files from different writer threads in one task apart.
     */
    public static String getOutputDataFileName(JobConf jobConf, MetadataInfo outputFileMetadataInfo)
    {
       String outRecordFormat = null;
       // The record format falls back to the configuration only when metadata is present but has
       // no file type. With null metadata it stays null and the extension is ".out".
       if( outputFileMetadataInfo != null ) {
           outRecordFormat = outputFileMetadataInfo.getFileType();
           if( outRecordFormat==null || outRecordFormat.length()==0 ) {
               outRecordFormat = jobConf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm());
           }
       }

       String  prefix =  jobConf.get(InputParms.SAS_EP_SUPERREADER_OUTPUT_FILE_PREFIX.getConfigParm());

       String uniqueName;
       Path outputPath;
       if( prefix!=null ) {
           String  taskID =  UtilityFunctions.getTaskAttemptId(jobConf);
           uniqueName = prefix + "-" + taskID + "-" + Thread.currentThread().getName();
           outputPath = FileOutputFormat.getOutputPath(jobConf);
       }
       else {
           Calendar calendar = Calendar.getInstance();
           Date now = calendar.getTime();
           Timestamp currentTimestamp = new java.sql.Timestamp(now.getTime());
           String currentTimeStr = currentTimestamp.toString();
           // Timestamp.toString ends in a fractional part after '.', which is cut off. Spaces and
           // colons are then replaced with '-' so the text is usable in a file name.
           int index = currentTimeStr.indexOf(".");
           if(index != -1) {
               currentTimeStr =  currentTimeStr.substring(0, index);
           }
           String name = currentTimeStr.replaceAll(" ", "-");
           name = name.replaceAll(":", "-");
           outputPath = FileOutputFormat.getWorkOutputPath(jobConf);
           try {
               // getUniqueName adds the task-specific part. If it throws IllegalArgumentException,
               // a random UUID under /tmp is used instead.
               uniqueName = FileOutputFormat.getUniqueName(jobConf, name) + "-" + Thread.currentThread().getName();
           }
           catch (IllegalArgumentException iae) {
               // No output work path found.  Default to a random name under /tmp
               uniqueName = UUID.randomUUID().toString();
               outputPath = new Path("/tmp");
           }
       }

       // Build a file extension that fits the output format.
       String fileExt =".out";
       // Format names are matched case-insensitively, and any unlisted format keeps ".out", so
       // "delimited" gives ".dlv".
       if (outRecordFormat != null) {
           if (outRecordFormat.equalsIgnoreCase("DELIMITED")) {
               fileExt = ".dlv";
           } else if (outRecordFormat.equalsIgnoreCase("FIXED")) {
               fileExt = ".bin";
           } else if (outRecordFormat.equalsIgnoreCase("JSON")) {
               fileExt = ".jsn";
           } else if (outRecordFormat.equalsIgnoreCase("XML")) {
               fileExt = ".xml";
           } else if (outRecordFormat.equalsIgnoreCase("NATIVE")) {
               fileExt = ".nat";
           }
       }

       // The base name of the output file starts with 'sasdata-'.
       String fileName = outputPath + "/" + "sasdata" + "-" + uniqueName + fileExt;
       if (logger.isDebugEnabled()) {
           logger.debug("Output file name: " + fileName);
       }
       return fileName;
    }

}

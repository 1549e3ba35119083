/*
 * Writes map output straight to HDFS through a record writer from VersaOutputFormat, with the file
 * named after the task's partition. The constructor opens the writer and fetches the output-record
 * counter. collect writes each pair and counts it, and close shuts the writer down.
 */
package com.ralnoro.hadoop.ep.versa;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.IOException;
import java.text.NumberFormat;

import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.Task;
import org.apache.log4j.Logger;

/**
 * Class to handle Mapper output and writing of data out to HDFS
 */
public class VersaMapOutputCollector<K,V> implements OutputCollector<K,V>
{
	private final static Logger logger = Logger.getLogger(VersaMapOutputCollector.class);
	private final boolean debugEnabled = logger.isDebugEnabled();
	
	private RecordWriter<K,V> out = null;
	private Reporter reporter = null;
	private final Counters.Counter mapOutputRecordCounter;

    /**
     * Constructor.
     */
    public VersaMapOutputCollector(Reporter reporter, 
    								final JobConf jobConf, 
    								final MetadataInfo epMetadataInfo) throws IOException 
	{
         this.reporter = reporter;
         String partName;
         
         NumberFormat format = NumberFormat.getInstance();
         format.setMinimumIntegerDigits(5);
         format.setGroupingUsed(false);
         int partition = jobConf.getInt("mapred.task.partition", -1);
         // For example, mapred.task.partition 3 gives part-00003: at least five digits and no
         // grouping separators. A missing setting falls back to -1.
         partName = "part-" + format.format(partition);
         
     	if(debugEnabled) 
		{
			logger.debug("Creating VersaMapOutputCollector for partition " + partName);		
		}
         out = new VersaOutputFormat<K,V>().
        		 	getRecordWriter(jobConf, partName, reporter, epMetadataInfo);
         mapOutputRecordCounter = reporter.getCounter(Task.Counter.MAP_OUTPUT_RECORDS); 
     }

    @Override
    public void collect(final K key, final V value) throws IOException 
    {
    	// Progress is reported first, and the counter is bumped only after write returns, so a
    	// failed write is not counted.
    	reporter.progress();
		out.write(key, value);
		mapOutputRecordCounter.increment(1);
	}
    
    public void close() throws IOException 
    {
        // Closing passes the task reporter to the writer; a second call would close the same
        // writer again, since out is never reset.
        if(out != null) 
        {
            out.close(reporter);
        }
    }
}

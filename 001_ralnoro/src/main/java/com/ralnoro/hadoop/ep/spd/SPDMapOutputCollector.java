package com.ralnoro.hadoop.ep.spd;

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
 * A {@link OutputCollector} that writes the map output through an
 * SPDOutputFormat record writer.
 * 
 */

public class SPDMapOutputCollector<K, V> implements OutputCollector<K, V>{

    /**
     * A logging facility for this class. It is used mainly for debugging.
     */
	private static final Logger logger = Logger.getLogger(SPDMapOutputCollector.class);
	/**
	 * Enable debug trace facility for this specific class.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();

	/**
	 * The file writer.
	 */
	private RecordWriter<K, V> out = null;
	private Reporter reporter = null;
	
    private final Counters.Counter mapOutputRecordCounter;
    
	public SPDMapOutputCollector(Reporter reporter, JobConf job, MetadataInfo epMetadataInfo) throws IOException {
		this.reporter = reporter;
	    NumberFormat format = NumberFormat.getInstance();
	    format.setMinimumIntegerDigits(5);
	    format.setGroupingUsed(false);
	    
	    // With no partition set, -1 is used, which formats as "part--00001".
	    int partition = job.getInt("mapred.task.partition", -1);
	    
	    // Zero-padded to five digits with no grouping, e.g. partition 7 gives "part-00007".
	    String partName = "part-" + format.format(partition);
	    
        if (debugEnabled) // Output name in case we need to point out culprit
			logger.debug("Creating SPDMapOutputCollector for partition " + partName);

	    out = new SPDOutputFormat<K, V>().getRecordWriter(job, partName, reporter, epMetadataInfo);

	    mapOutputRecordCounter = 
	            reporter.getCounter(Task.Counter.MAP_OUTPUT_RECORDS);
	}
	
	/**
	 * The counter goes up only after a successful write; a failed write leaves it unchanged.
	 */
	public void collect(K key, V value) throws IOException {
		reporter.progress();
		out.write(key, value);
        mapOutputRecordCounter.increment(1);
	}

	public void close()
			throws IOException 
	{
		// Closes the writer through the reporter; the null check guards against a writer that was
		// never created.
		if (out != null) out.close(reporter);
	}
}

package com.ralnoro.access.hadoop.ep.fake;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputCommitter;
import com.ralnoro.access.hadoop.ep.client.EpFileOutputCommitter;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapReduceJob;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.AdminUtil;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.hadoop.ep.outputformat.DummyOutputFormat;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Input format for a grid output job whose splits point at no real data: each split only pins one
 * map task to a cluster host, so the number of map tasks and their placement are all this class
 * decides.
 */
public class FakeFileInputFormat extends
        FileInputFormat<LongWritable, BytesWritable> {

    // Logger
    private static final Logger logger = Logger.getLogger(FakeFileInputFormat.class);

    /**
     * Method called by the Hadoop map reduce job that will return an
     * array of fake splits.
     * 
     * 
     * @throws IOException
     */
    @Override
    public InputSplit[] getSplits(JobConf job, int numSplits)
            throws IOException {
        
        // Augment the job configuration with EP config
        EpConfiguration.augment(job);
        
        // Check output format.
        //
        // A fixed output record format is only accepted together with the SPD output format.

        String outputFormatClass = job.get(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm(),"");
        String outputRecFormat = job.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(),"");    
 
        // The comparison is case-insensitive for the record format but exact for the class name,
        // so a fixed format paired with any other output format class, or with none set, fails
        // here before the job configuration is changed.
        if (outputRecFormat.equalsIgnoreCase("FIXED") && (!outputFormatClass.equals(SPDOutputFormat.class.getName()))) {       
            throw new IOException("Output record format with fixed record length is not support on HPA output mode. Make sure configuration "+
                                  "property sas.ep.output.record.format is properly set.");
        }
        
        if (outputFormatClass.equals(SPDOutputFormat.class.getName())) {
        	// Reading the value back and setting it makes the default of 1 explicit in the job
        	// configuration, so later readers see a value even when none was supplied.
        	int bpc = job.getInt(InputParms.SAS_EP_BYTES_PER_CHARACTER.getConfigParm(), 1);
        	job.setInt(InputParms.SAS_EP_BYTES_PER_CHARACTER.getConfigParm(), bpc);
        }
        
        // Override the output format
        job.setOutputFormat(DummyOutputFormat.class);
        
        // Disable job history
        job.set("hadoop.job.history.user.location", "none");
        
        // Disable trigger when job successful
        job.setBoolean("mapreduce.fileoutputcommitter.marksuccessfuljobs", false);
        
        // output reader framework version
        job.setInt(InputParms.SAS_EP_READER_FRAMEWORK_VERSION.getConfigParm(), Version.SAS_EP_LOCAL_VERSION);

        // Apply output file location
        String mapredOutputPath = FileOutputFormat.getOutputPath(job).toUri().getPath();
        // Needs an output path already set on the job; getOutputPath returns null otherwise and
        // this line fails before any splits are built.
        job.set(InputParms.SAS_EP_OUTPUT.getConfigParm(), mapredOutputPath);
        
        // Return calculated split distribution
        return calculateSplitDistribution(job, numSplits);
    }

    /**
     * @inheritDoc
     */
    @Override
    public RecordReader<LongWritable, BytesWritable> getRecordReader(
            InputSplit split, JobConf jobConf, Reporter reporter)
            throws IOException {
        // Return the fake record reader
        return new FakeFileRecordReader(jobConf, reporter);
    }

    /**
     * Prepare the split distribution inside the HPA cluster and return the array
     * of fake splits.
     * 
     * @param jobConf
     * @throws IOException 
     */
    private InputSplit[] calculateSplitDistribution(JobConf jobConf, int numSplits) throws IOException {

        // Don't run speculative
        jobConf.setSpeculativeExecution(false);
        
        // Apply the output committer
        String outputCommitterClass = jobConf.get("mapred.output.committer.class","");
        // An HCatalog wrapper committer already configured is left in place; every other
        // committer, including none, is replaced.
        if (!outputCommitterClass.equals(HCatWrapperOutputCommitter.class.getName())) {
            jobConf.setOutputCommitter(EpFileOutputCommitter.class);
        }
        // Logs the committer read from the configuration before the override, not the one just
        // applied.
        logger.info("Grid output mode output committer set to ["+outputCommitterClass+"]");

        // Set the mapper class as the work is done in the map phase
        jobConf.setMapperClass(MapReduceJob.class);
        
        // There are no reducers in this job
        jobConf.setNumReduceTasks(0);
        
        // Specify only one try at map task and no retry on failure
        jobConf.setMaxMapAttempts(1);
        // Together with the lines below, one attempt everywhere means a failed task fails the
        // whole job instead of being rerun.
        jobConf.setMaxReduceAttempts(1);
        jobConf.setInt("mapred.max.tracker.failures", 1);
        jobConf.setInt("yarn.resourcemanager.am.max-attempts", 1);
        jobConf.setInt("mapreduce.am.max-attempts",1);
        
        // Validate if we should ignore special character files
        if (jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false)) {
            // Applied before any listing, since a path filter only affects files listed after it
            // is set.
            setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
        }

        // Get number of HPA worker nodes
        int numHPAWorkerNodes = jobConf.getInt(InputParms.SAS_EP_HPA_WORKER_NODES.getConfigParm(), 0);
        // Zero means unset: worker nodes come first, then write back tasks, and a job with neither
        // cannot size its splits.
        if (numHPAWorkerNodes == 0 ) {
            // Fall back to the number of write back tasks
            numHPAWorkerNodes = jobConf.getInt(InputParms.SAS_EP_HPA_WRITE_BACK_TASKS.getConfigParm(), 0);
            if (numHPAWorkerNodes == 0) {
                throw new IOException("Unable to determine the number of HPA nodes sending data to the Hadoop Embedded Process.");
            }
        }
        
        // Get the number of concurrent hadoop nodes and number of hadoop task instances
        int numConcurrentNodes = jobConf.getInt(InputParms.SAS_EP_HPA_OUTPUT_CONCURRENT_NODES.getConfigParm(),0);
        // A concurrent node count of 0 means use every running node, -1 means one per grid worker
        // node; tasks per node defaults to 1.
        int numTasksPerNode = jobConf.getInt(InputParms.SAS_EP_HPA_OUTPUT_TASKS_PER_NODE.getConfigParm(),1);
        
        // If concurrent nodes count is -1, then set it to same as number of HPA worker nodes
        if (numConcurrentNodes == -1) {
            numConcurrentNodes = numHPAWorkerNodes;
        }

        // Get the list of Hadoop worker nodes
        List<String> nodeList = null;
        try {
            // A null second argument is passed as is; only the returned list size and entries are
            // used below.
            nodeList = AdminUtil.getRunningNodes(jobConf, null);
        } catch (Exception exception) {
            // If any error occurs, report the error, make reasonable assumptions and continue
            logger.warn("Unable to retrieve list of YARN nodes due to: " + exception.getMessage());
            // The fallback has one "localhost" entry per grid worker node, so with 4 worker nodes
            // the splits cycle over four identical host names.
            nodeList = new LinkedList<String>();
            for (int i=0; i<numHPAWorkerNodes; i++) {
                nodeList.add("localhost");
            }
        }

        // Adjust the concurrent nodes count with number of actual yarn nodes
        int yarnNodesCount = nodeList.size();
        // Capping at the node list size keeps the round-robin index below from running past the
        // list.
        if (numConcurrentNodes == 0 || numConcurrentNodes > yarnNodesCount) {
            numConcurrentNodes = yarnNodesCount;
        }
        
        // The map tasks count is the number of concurrent nodes
        // times the number of map tasks per node
        int numMapTasks = numConcurrentNodes * numTasksPerNode;
        
        // Raise the map tasks count to the number of grid worker nodes if lower
        if (numMapTasks < numHPAWorkerNodes) {
            // Every grid worker node needs at least one task to send data to: with 3 concurrent
            // nodes, 1 task per node and 5 worker nodes, 5 tasks are created.
            numMapTasks = numHPAWorkerNodes;
        }
        
        // Build the array of splits based on the count
        InputSplit[] splits = new FileSplit[numMapTasks];
        
        // Assign the hosts names to each split in the list
        int selected = 0;
        // Splits are assigned to hosts round-robin over the first numConcurrentNodes entries; with
        // 2 nodes and 5 tasks the hosts are A, B, A, B, A.
        int i = 0;
        for (i = 0; i < splits.length; i++) {
        	String hostName = nodeList.get(selected++);
            // The path and zero length are placeholders; only the host list steers where the task
            // is scheduled.
            splits[i] = new FileSplit(new Path("fake"),0L,0L,new String[] { hostName });
            if (selected == numConcurrentNodes) {
                selected = 0;
            }
        }
        
        // Print out numbers ..
        logger.info("Grid Output job info:");
        // Reports the node list size, which is the fallback count when the node lookup failed.
        logger.info("  - Cluster nodes used    : " + yarnNodesCount);
        logger.info("  - Grid worker nodes     : "+ numHPAWorkerNodes);
        logger.info("  - EP concurrent nodes   : "+ numConcurrentNodes); 
        logger.info("  - EP tasks per node     : "+ numTasksPerNode); 
        logger.info("  - Total number of tasks : "+ numMapTasks);      

        // Return the array of splits
        return splits;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean isSplitable(FileSystem fs, Path file) {
    	// Return false in all cases
        return false;
    }
}

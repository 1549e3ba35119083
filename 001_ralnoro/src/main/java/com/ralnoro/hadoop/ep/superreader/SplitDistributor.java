package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.AdminUtil;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.outputformat.DummyOutputFormat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Builds the split plan for a job: each input split goes to one host, the per-host plan is written
 * to the file system for the record readers, and the job is handed one synthetic FileSplit per
 * task per host.
 */
public class SplitDistributor {

	private static final Logger logger = Logger.getLogger(SplitDistributor.class);
	
	/**
	 * Shared static state written on every getDistribution call and read by
	 * buildSplitDistributionMap; getDistribution is synchronized so concurrent calls in one JVM
	 * run one at a time.
	 */
	private static String[] _INPUTSPLITS_KEYS;
	
	private static short traceLevel;
	
	private SplitDistributor(){}
	
	/**
	 * Rewrites the locations of the given splits in place, changes the map runner and, for EP
	 * jobs, the output settings on jobConf, and stores the distribution map file path in jobConf
	 * for deSerializeDistributionMap.
	 */
	public static synchronized InputSplit[] getDistribution(JobConf jobConf, InputSplit[] inputSplits) throws IOException {
		
		// Must be set before mapHostNameIPAddress2, which reads it to decide whether to log split
		// locations. Default is 4; detail logging needs 10 or more.
		traceLevel = (short)jobConf.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 4);
		
        // Set the Super Map Runner
        jobConf.setMapRunnerClass(SuperMapRunner.class);
        
        if ( SuperReader.isEPJob( jobConf ) ) {
            // Use a no-op output format
            jobConf.setOutputFormat( DummyOutputFormat.class );
            // Suppress the writing of the job history file and the success marker on job completion
            jobConf.set( "hadoop.job.history.user.location", "none" );
            jobConf.setBoolean( "mapreduce.fileoutputcommitter.marksuccessfuljobs", false);
        }        

		// Split Map keyed by InputSplit UUID
		HashMap<String,TreeSet<ThreadParms>> _FILE_SPLITS_SET_MAP = new HashMap<String,TreeSet<ThreadParms>>();  
		
		// Split Distribution Map
		SplitDistributionMap _SPLIT_DISTRIBUTION_MAP = new SplitDistributionMap();
		
		// ArrayList of FileSplits.. only if ACTUAL Map Tasks are involved...
		ArrayList<FileSplit> _ACTUAL_MR_FILE_SPLITS = new ArrayList<FileSplit>();
        
		// If running in local mode, replace the host names with
		// a consistent local host literal.  For MapReduce in
		// local mode, it's not really running distributed,
		// so all the splits are "local" to the current machine.
		//
		// If not in local mode, map each host name to a fully
		// qualified host name - this is used for mapping the
		// node to a corresponding EP process.
		mapHostNameIPAddress2(jobConf, inputSplits, jobConf.getBoolean("sas.ep.local", false) || "local".equals(jobConf.get("mapreduce.framework.name")));
		
		// Generate keys for InputSplits
		_INPUTSPLITS_KEYS = generateInputSplitKeys(inputSplits);
		
		for ( int i = 0; i < inputSplits.length; i++ )
		{
			// Create a treeSet of ThreadParms objects 
			// Build the thread parms for each InputSplit
			TreeSet<ThreadParms> tParmSet = createSplitThreadParmSet(inputSplits[i], _SPLIT_DISTRIBUTION_MAP );
							
			if ( tParmSet != null ) {
				// Set the split location map
				_FILE_SPLITS_SET_MAP.put( _INPUTSPLITS_KEYS[i], tParmSet );	    		
			}

		}
		
		// A split with an empty location array can be read on any host: it goes to the least
		// loaded of all the hosts above, or to the local host literal when no split names a host.
		for ( int i = 0; i < inputSplits.length; i++ )
		{
			if ( !_FILE_SPLITS_SET_MAP.containsKey( _INPUTSPLITS_KEYS[i] ) ) {
				if ( _SPLIT_DISTRIBUTION_MAP.isEmpty() ) {
					createSplitThreadParmSet( new FileSplit( null, 0, 0, new String[] {"saseplocalhost"} ), _SPLIT_DISTRIBUTION_MAP );
				}
				_FILE_SPLITS_SET_MAP.put( _INPUTSPLITS_KEYS[i], new TreeSet<ThreadParms>( _SPLIT_DISTRIBUTION_MAP.values() ) );
			}
		}
		
		// Build split distribution map
		buildSplitDistributionMap( inputSplits, _FILE_SPLITS_SET_MAP );
		
		// Save Split Distribution Map for Record Readers...
		serializeDistributionMap(jobConf, _SPLIT_DISTRIBUTION_MAP);
		
		// Zero or negative values fall back to 6, which also keeps the per-task array in
		// calculateSplitDistributionPerTaskPerNode from being empty.
		int tasksPerNode = jobConf.getInt( InputParms.SAS_EP_SUPERREADER_TASKS_PER_NODE.getConfigParm(), 6 );
		if ( tasksPerNode <= 0 )
			tasksPerNode = 6;
		
		// Calculate the split distribution map by Node per Task
		calculateSplitDistributionPerTaskPerNode( tasksPerNode, _SPLIT_DISTRIBUTION_MAP, _ACTUAL_MR_FILE_SPLITS );
		
		// The returned splits are synthetic: each names a host as its path and a range of split
		// indexes as start and length, not a byte range of a real file.
		FileSplit[] outFileSplits = new FileSplit[ _ACTUAL_MR_FILE_SPLITS.size() ];
		
		outFileSplits = _ACTUAL_MR_FILE_SPLITS.toArray( outFileSplits );
		
		return outFileSplits;
		
	}
	
	private static void printSplitLocationInformation( InputSplit[] inputSplits ) throws IOException {
		
		logger.info( "====================================================" );
		
		for ( int s = 0; s < inputSplits.length; s++ )
		{
			logger.info( "SPLIT [" + s + "] - LOCATIONS:" );
			String[] locations = inputSplits[s].getLocations();
			for ( int i = 0; i < locations.length; i++ ) {
				logger.info( "  - " + locations[i] );
			}
		}
		
	}
	
	/**
	 * Deals each host's splits round-robin over at most tasksPerNode tasks, then emits one
	 * FileSplit per task covering a contiguous index range. Example: 14 splits and 6 tasks give
	 * counts 3,3,2,2,2,2 and ranges 0-2, 3-5, 6-7, 8-9, 10-11, 12-13.
	 */
	private static void calculateSplitDistributionPerTaskPerNode( int tasksPerNode, 
			                                                      SplitDistributionMap _SPLIT_DISTRIBUTION_MAP,
			                                                      ArrayList<FileSplit> _ACTUAL_MR_FILE_SPLITS ) {
		
        Set<Map.Entry<String,ThreadParms>> entrySet = _SPLIT_DISTRIBUTION_MAP.entrySet();
		
		Iterator<Map.Entry<String,ThreadParms>> it = entrySet.iterator();

		while ( it.hasNext() ) {
			
			int taskId = 0;
			int startSplit = 0;
			
			int thisNodeTasks = tasksPerNode;
			
			Map.Entry<String,ThreadParms> distMapEntry = it.next();
			String hostName = distMapEntry.getKey();
			ThreadParms tParms = distMapEntry.getValue();
			int splitsPerNode = tParms.getEPFileSplits().size();
			
			// If no splits, then skip to the next entry in the distribution map
			if ( splitsPerNode == 0 ) {
				continue;
			}
			
			// Only consider the "real" number of tasks ...
			// if there are fewer splits than tasks per node...
			if ( tasksPerNode > splitsPerNode ) {
				// Caps the task count at the split count so that no task receives zero splits.
				thisNodeTasks = splitsPerNode;
			}
			
			// Distribution of splits across tasks on a Node
			int[] distributionPerTask = new int[ thisNodeTasks ];

			while ( splitsPerNode > 0 ) {
				
				distributionPerTask[taskId]++;
				
				if ( taskId < ( distributionPerTask.length - 1 ) ) {
					taskId++;
				}
				else {
					taskId = 0;
				}
				
				splitsPerNode--;
				
			}
			
			if ( traceLevel >= 10 ) {
				logger.info( "SPLIT DISTRIBUTION PER TASK ON NODE:[" + hostName + "]" );
			}
			
			int endSplit = 0;
			
			for ( int i = 0; i < distributionPerTask.length; i++ ) {
				
				// endSplit is inclusive, yet it is passed in the FileSplit length slot; readers of
				// these splits must treat that field as the last index.
				endSplit = ( startSplit + distributionPerTask[i] - 1 );
				
				if ( traceLevel >= 10 ) {
					logger.info( "  - Task:[" + i + "] " +
							"SplitsCount:[" + distributionPerTask[i] + "] " +
							"Start:[" + startSplit + "] " +
							"End:[" + endSplit + "] " +
							"CountCheck:[" + ( (endSplit - startSplit) + 1 ) + "]" );
				}
				
				// Create a FileSplit and add to output array
				FileSplit outFileSplit = new FileSplit( new Path( hostName ), (long)startSplit, (long)endSplit, new String[] {hostName} );
				
				_ACTUAL_MR_FILE_SPLITS.add( outFileSplit );
								
				startSplit = endSplit + 1;					
				
			}
			
		}		
		
	}	
	
	/**
	 * Alternative chunking that is not called from getDistribution. It sizes chunks as the ceiling
	 * of splits over tasks, adding one more when the remainder is small. Example: 10 splits and 4
	 * tasks give chunkSize 3, numChunks 3 and leftOver 1, so chunkSize becomes 4 and the chunks
	 * are 4, 4 and 2.
	 */
	private static void _calculateTaskDistribution( int tasksPerNode, 
			                                        SplitDistributionMap _SPLIT_DISTRIBUTION_MAP,
			                                        ArrayList<FileSplit> _ACTUAL_MR_FILE_SPLITS ) {
		
		Set<Map.Entry<String,ThreadParms>> entrySet = _SPLIT_DISTRIBUTION_MAP.entrySet();
		
		Iterator<Map.Entry<String,ThreadParms>> it = entrySet.iterator();
		
		int totalMapSplits;
		int curr;
		int start;
		int chunkSize;
		int mod;
		int numChunks;
		int leftOver;
		int end;
		int splitsLeft;
		
		while ( it.hasNext() ) {
			
			curr = 0;
			
			int thisNodeTasks = tasksPerNode;
			
			Map.Entry<String,ThreadParms> distMapEntry = it.next();
			String hostName = distMapEntry.getKey();
			ThreadParms tParms = distMapEntry.getValue();
			totalMapSplits = splitsLeft = tParms.getEPFileSplits().size();
			
			// If no splits, then skip to the next entry in the distribution map
			if ( splitsLeft == 0 )
				continue;
			
			// Only consider the "real" number of tasks ...
			// if there are fewer splits than tasks per node...
			if ( tasksPerNode > splitsLeft ) {
				thisNodeTasks = splitsLeft;
			}
			
			// Set initial chunkSize based on the total splits and tasksPerNode
			chunkSize = totalMapSplits / thisNodeTasks;
			mod = totalMapSplits % thisNodeTasks;
			
			// Round up to cover the remainder
			if ( mod > 0 ) {
				chunkSize++;
			}

			// Check to see if last chunk is smaller or equal to the # of chunks
			numChunks = totalMapSplits / chunkSize;
			leftOver = totalMapSplits - ( numChunks * chunkSize );
			if ( leftOver > 0 ) {
				if ( leftOver <= numChunks ) {
					chunkSize++;
				}
			}
			
			while ( splitsLeft > 0 ) {
				
				if ( splitsLeft <= chunkSize ) {
					chunkSize = splitsLeft;
					splitsLeft = 0;
				}
				else {
					splitsLeft -= chunkSize;
				}
				
				end = curr + chunkSize - 1;
				start = curr;
				
				// Create a FileSplit and add to output array
				FileSplit outFileSplit = new FileSplit( new Path( hostName ), (long)start, (long)end, new String[] {hostName} );
				
				_ACTUAL_MR_FILE_SPLITS.add( outFileSplit );
				
				curr += chunkSize;
				
			}
			
		}
		
	}
	
	/**
	 * Assigns each input split to exactly one of its hosts: the one holding the fewest splits so
	 * far, with ties going to the lower thread count. Because choices depend on earlier
	 * assignments, the order of inputSplits affects the result.
	 */
	private static void buildSplitDistributionMap(InputSplit[] inputSplits,
			HashMap<String,TreeSet<ThreadParms>> _FILE_SPLITS_SET_MAP ) throws IOException {

		ThreadParms bestTParms;
		ThreadParms currTParms;
		
		// Iterate over array of InputSplit objects
        for ( int i = 0; i < inputSplits.length; i++ ) 
        {
            // Get the appropriate TreeSet Member
            TreeSet<ThreadParms> tParmSet = _FILE_SPLITS_SET_MAP.get( _INPUTSPLITS_KEYS[i] );

            // A non-null set always has at least one element, since createSplitThreadParmSet only
            // creates it when there are hosts, so the first next() call cannot fail.
            if ( tParmSet != null ) {
                
            	Iterator<ThreadParms> tpIt = tParmSet.iterator();
            	
            	// Get first element in iterator as tParms
            	bestTParms = tpIt.next();
            	
            	// Now iterate over the rest... 
            	while ( tpIt.hasNext() ) {
            		
            		currTParms = tpIt.next();
            		
            		int bestSplitCount = bestTParms.getEPFileSplits().size();
            		int currSplitCount = currTParms.getEPFileSplits().size();
            		
            		if ( currSplitCount < bestSplitCount ) {
						bestTParms = currTParms;
					}
            		else if ( currSplitCount == bestSplitCount ) {
            			if ( currTParms.getNumberOfThreads() < bestTParms.getNumberOfThreads() ) {
            				bestTParms = currTParms;
            			}
            		}
            	
            	}
                
            	// Build the EPFileSplit to add to the ThreadParms... 
            	EPFileSplit epSplit = new EPFileSplit( inputSplits[i] );
            	
                // Add the EPFileSplit to the ThreadParm 
            	// Host element in a particular TreeSet
            	bestTParms.add(epSplit); 
            	
            }
            
        }
		
	}
	
	/**
	 * Random keys only give each split index a map entry independent of split equality. They
	 * differ on every call and must only be used with the array from the same call.
	 */
	private static String[] generateInputSplitKeys( InputSplit[] inputSplits ) {
			
		String[] keys = new String[ inputSplits.length ];
		
		// Iterate over array of InputSplit objects
        for ( int i = 0; i < inputSplits.length; i++ )
        {
        	keys[i] = java.util.UUID.randomUUID().toString();
        }
		
		return keys;
	}
	
	/**
	 * Returns null when the split has no locations. ThreadParms objects are shared per host
	 * through the distribution map, so one host's load is seen across all the splits that list it.
	 */
	private static TreeSet<ThreadParms> createSplitThreadParmSet(InputSplit inputSplit, 
			                                                     SplitDistributionMap _SPLIT_DISTRIBUTION_MAP ) throws IOException {
		
		ThreadParms tParms;
		
		TreeSet<ThreadParms> tParmSet = null;
		
		String[] hosts = inputSplit.getLocations();
		
		if (hosts.length > 0)
        {
            tParmSet = new TreeSet<ThreadParms>();
                        
            for (int i = 0; i < hosts.length; i++)
            {
                // Look up ThreadParms by host name in the distribution map
                tParms = _SPLIT_DISTRIBUTION_MAP.get( hosts[i] );
                
                // If the ThreadParms was not found, create one and add to the distribution map
                if ( tParms == null ) {
                	
                	tParms = new ThreadParms();
                	tParms.setHostName( hosts[i] );
                	
                	// Add the newly created ThreadParms object to the distribution map
                	_SPLIT_DISTRIBUTION_MAP.put( hosts[i], tParms );
                }
                                
                // Add the ThreadParms object to the TreeSet
                // Splits will be added to ThreadParms after all
                // the sets have been built...
                tParmSet.add( tParms );

            }
        }
		
		return tParmSet;
		
	}
	
	// If running in local mode, replace the host names with
	// a consistent "localhost" literal.  For MapReduce in
	// local mode, it's not really running distributed,
	// so all the splits are "local" to the current machine.
	//
	// Then map each host name to a fully qualified host name.
	private static void mapHostNameIPAddress(InputSplit[] inputSplits, boolean isLocal) throws IOException {
		
		HashMap<String,String> _HOSTNAME_IP_MAP = new HashMap<String,String>();
		
		for ( int s = 0; s < inputSplits.length; s++ )
		{
			String[] hosts = inputSplits[s].getLocations();
			
			for ( int i = 0; i < hosts.length; i++ ) {
				
				if (isLocal) {
					// When running SuperReader locally, we just need
					// one instance, change all hosts to "localhost."
					hosts[i] = "localhost";
				}

				String value = _HOSTNAME_IP_MAP.get( hosts[i] );
				if ( value == null ) 
				{
					try {
						value = InetAddress.getByName( hosts[i] ).getCanonicalHostName();
					}
					catch (UnknownHostException uhe) {
						value = "localhost";
					}
					_HOSTNAME_IP_MAP.put( hosts[i], value );
				}
				
				hosts[i] = value;
				
			}

		}
		
	}
	
	// If running in local mode, replace the host names with
	// a consistent local host literal.  For MapReduce in
	// local mode, it's not really running distributed,
	// so all the splits are "local" to the current machine.
	//
	// If not in local mode, map each host name to a fully
	// qualified host name - this is used for mapping the
	// node to a corresponding EP process.
	//
	// If a "localhost" host is encountered, it will be replaced
	// with a Node Manager node from the list of actively running nodes.
	private static void mapHostNameIPAddress2( JobConf jobConf, InputSplit[] inputSplits, boolean isLocal ) throws IOException {
		
		HashMap<String,String> _HOSTNAME_IP_MAP = new HashMap<String,String>();
		
		List<String> yarnNodesList = null;
		int yarnNodesSize = 0;
		int nextNode = 0;
		
		if ( traceLevel >= 10 )
			printSplitLocationInformation( inputSplits );
		
		for ( int s = 0; s < inputSplits.length; s++ )
		{
			String[] locations = inputSplits[s].getLocations();
			
			for ( int i = 0; i < locations.length; i++ ) {
				
				if (isLocal) {
					// Every split maps to this single literal, so local mode ends up with one
					// distribution map entry.
					locations[i] = "saseplocalhost";
				} else {
					
					String value = _HOSTNAME_IP_MAP.get( locations[i] );
					
					if ( value == null ) {
						// Names starting with "localhost", as well as names that cannot be
						// resolved, are treated as unknown and replaced below with running Node
						// Managers.
						if ( locations[i].toLowerCase().startsWith( "localhost" ) ) {
							value = "localhost";
						}
						else {						
							try {
								value = InetAddress.getByName( locations[i] ).getCanonicalHostName();
							}
							catch (UnknownHostException uhe) {
								value = "localhost";
							}
						}
						_HOSTNAME_IP_MAP.put( locations[i], value );
					}
								
					if ( value.startsWith( "localhost" ) ) {
						
						if ( yarnNodesList == null ) {
							
							// Get the list containing all the available running Node Managers
							logger.info( "Loading list of YARN Node Managers." );
							yarnNodesList = AdminUtil.getRunningNodes( jobConf, null );
							yarnNodesSize = yarnNodesList.size();
							
						}
						
						// Round-robins across the running nodes so unknown locations are spread
						// out rather than piled onto one node. An empty node list makes get(0)
						// throw.
						value = yarnNodesList.get( nextNode++ );
						
						if ( nextNode == yarnNodesSize ) {
							nextNode = 0;
						}
						
					}
					
					locations[i] = value;
					
				}
				
			}

		}
		
		if ( traceLevel >= 10 )
			printSplitLocationInformation( inputSplits );		
		
	}
	
	/**
	 * Reuses a path already present in the config. Otherwise it creates a unique file under the EP
	 * temp dir (default /tmp) and stores the path back so that record readers can find it.
	 */
	private static String setDistributionMapFileName( JobConf jobConf ) {
			
		String tempFileName = jobConf.get( InputParms.SAS_EP_SUPERREADER_DISTRIBUTION_MAP_DIR.getConfigParm(), null );
		
		if ( tempFileName == null ) {
			
			String tempDir = jobConf.get( InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp" );
			UUID uuid = UUID.randomUUID();
			tempFileName = tempDir + "/sasep-" + uuid.toString() + ".distributionmap";
			
			jobConf.set( InputParms.SAS_EP_SUPERREADER_DISTRIBUTION_MAP_DIR.getConfigParm(), tempFileName );

		}
    	
		return tempFileName;
		
	}
	
	private static void serializeDistributionMap( JobConf jobConf, SplitDistributionMap _SPLIT_DISTRIBUTION_MAP ) throws IOException {
		
		FSDataOutputStream output = null;
		
		String tempFileName = setDistributionMapFileName( jobConf );

		try 
		{	
			Path tempPathName = new Path( tempFileName );
			
			FileSystem fs = tempPathName.getFileSystem( jobConf ); 
			
			// create overwrites by default, so a path reused from the config replaces any earlier
			// map.
			output = fs.create( tempPathName );
			
			_SPLIT_DISTRIBUTION_MAP.write( output );
		}
		finally {
			if ( output != null ) {
				output.flush();
				output.close();
			}
		}
		
	}
	
	/**
	 * Throws if the path was never set in the config, meaning getDistribution did not run for this
	 * jobConf.
	 */
	public static SplitDistributionMap deSerializeDistributionMap( JobConf jobConf ) throws IOException {
		
		FSDataInputStream input = null;

		String tempFileName = jobConf.get( InputParms.SAS_EP_SUPERREADER_DISTRIBUTION_MAP_DIR.getConfigParm() );

		if ( tempFileName == null ) {
			throw new IOException( MapperUtil.getResourceBundle( jobConf ).getString( "superreader.distribution.map.not.found.in.config.txt" ) );
		}
		
		SplitDistributionMap distributionMap = new SplitDistributionMap();

		try 
		{
			Path tempPathName = new Path( tempFileName );
			
			FileSystem fs = tempPathName.getFileSystem( jobConf );
			
			input = fs.open( tempPathName );
			
			distributionMap.readFields( input );
		}
		finally {
			if ( input != null ) {
				input.close();
			}
		}
		
		return distributionMap;
		
	}
	
}

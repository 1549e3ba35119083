package com.ralnoro.hadoop.ep.client;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Command-line entry that runs a Spark session application through ToolRunner.
 */
public class SessionRunner extends Configured implements Tool {

     public int run(String[] args) throws Exception {

      // Submits as the caller (-u and -pwd among the arguments, else the current user), as Dispatcher does.
      SparkSessionDispatcher sparkDispatcher = new SparkSessionDispatcher (getConf(), args, null, null);
      boolean isSparkAppSuccessful = sparkDispatcher.submitSparkApplication();
      return (isSparkAppSuccessful) ? 0 : -1;
    }

    private int dispatch(String[] args) throws Exception {
	// ToolRunner applies generic Hadoop options to getConf before calling run with the remaining
	// arguments.
	return ToolRunner.run(getConf(), this, args);
    }

    public static void main(String[] args) throws Exception {
	  // The exit code from run is passed to the JVM.
	  System.exit(new  SessionRunner().dispatch(args));
    }
}

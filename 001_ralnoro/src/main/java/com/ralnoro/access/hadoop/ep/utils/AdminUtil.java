/*
 * A command-line Hadoop tool. ToolRunner calls run, which copies the configuration, loads
 * mapred-site.xml, yarn-site.xml and sasep-site.xml into the copy, then handles the arguments left
 * to right. Depending on the option, it prints cluster data (live data nodes, YARN nodes, block
 * hosts), dumps of the environment and configuration, version details or shell assignments to
 * standard output, or writes a configuration file. Each cluster query runs inside a
 * PrivilegedExceptionAction under the UserGroupInformation that SecurityUtil returns. The static
 * helpers also serve other callers: dumps gated by trace level, class loader inspection, jar
 * lookup, and reflective edits of the native library search path. The config field is set only in
 * run, so the private list methods depend on run having started.
 */
package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.hadoop.ep.security.SecurityUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hadoop.util.VersionInfo;
import org.apache.log4j.Logger;

public class AdminUtil extends Configured implements Tool {
	private static Logger logger = Logger.getLogger(AdminUtil.class);

	/**
	 * Only resources whose URL protocol is jar count in getJARFileName, so a class loaded from a
	 * plain directory gives null there.
	 */
	private static final String URL_PROTOCOL = "jar";
	/**
	 * Copy of the Tool configuration with the site files loaded, built at the start of run and
	 * read by listDataNodes and listFileBlocksHosts.
	 */
	private Configuration config;

	/**
	 * Logs where every class defined by the loader came from, by reading the private classes
	 * Vector of java.lang.ClassLoader through reflection. A null loader means this class's own
	 * loader. Any exception, such as the field being absent, is logged rather than thrown.
	 */
	@SuppressWarnings("unchecked")
	public static void dumpClasses(ClassLoader loader) {
		if (loader == null) {
			loader = AdminUtil.class.getClassLoader();
		}
		
		Field classField = null;
		
		logger.info("==========================================================================================");
		logger.info("Classes in class loader: " + loader.getClass().getName() + " " + loader.hashCode());
		logger.info("==========================================================================================");
		try {
			classField = ClassLoader.class.getDeclaredField("classes");
			classField.setAccessible(true);
			
	        Vector<Class<?>> classes = (Vector<Class<?>>)classField.get(loader);        
	        for (Class<?> cls : classes) {
	        	// Each class is asked for its own .class resource, so com.x.Foo looks up
	        	// /com/x/Foo.class and the resulting jar: or file: URL shows where it was loaded
	        	// from.
	        	URL location = cls.getResource('/' + cls.getName().replace('.',  '/') + ".class");
	        	logger.info("    " + location);
	        }	        
		} catch (Exception e) {
			logger.error("Exception occurred", e);
		}
	}
	
	/**
	 * Logs the URLs of a URLClassLoader, then recurses into the parent, so the chain is listed
	 * child first until getParent returns null. A loader that is not a URLClassLoader only logs a
	 * notice, but the recursion still continues to its parent.
	 */
	public static void dumpClassPath(ClassLoader loader) {
		if (loader == null) {
			loader = AdminUtil.class.getClassLoader();
		}
		logger.info("==========================================================================================");
		logger.info("Classloader " + loader + " JAR files:");
		logger.info("==========================================================================================");
		if (loader instanceof URLClassLoader) {
			URLClassLoader ucl = (URLClassLoader)loader;
			URL[] urls = ucl.getURLs();
			for (int i=0; i<urls.length; i++) {
				logger.info("    " + urls[i].getFile());
			}
		} else {
			logger.info("Failed to dump Java CLASSPATH. ClassLoader is not an instance of URLClassLoader.");
		}
		
		if (loader.getParent() != null) {
			dumpClassPath(loader.getParent());
		}		
	}


	/**
	 * Prints only when the trace level is at least 6. A missing value defaults to 4 and a value of
	 * zero or less is also treated as 4, so by default nothing prints. The short cast keeps only
	 * the low 16 bits of the int. The -dump option in run raises the level to 9 to pass this gate.
	 */
	public static void dumpHadoopConfiguration(Configuration config) {
		short traceLevel = (short)config.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 4);
		if(traceLevel <= 0) {
			traceLevel = 4;
		}
		
		if(traceLevel < 6) {
			return;
		}
		
		forceDumpHadoopConfiguration(config);
	}

	
	/**
	 * Uses the same trace-level gate as dumpHadoopConfiguration, in front of the environment and
	 * system property dump.
	 */
	public static void dumpJVMProcessEnvironment(Configuration config) {
		short traceLevel = (short)config.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 4);
		if(traceLevel <= 0) {
			traceLevel = 4;
		}
		
		if(traceLevel < 6) {
			return;
		}
		
		forceDumpJVMProcessEnvironment();
		
	}
	
	/**
	 * Writes each configuration entry to standard output rather than the logger, one (CFG)
	 * key=value line per entry, whatever the trace level.
	 */
	public static void forceDumpHadoopConfiguration(Configuration config) {
		Iterator<Map.Entry<String, String>> itc=config.iterator();
		while(itc.hasNext()) {
			Map.Entry<String, String> entry=itc.next();
			System.out.format("(CFG)  %s=%s%n", entry.getKey(), entry.getValue());
			
		}		
	}
	
	/**
	 * Prints the environment variables with an (ENV) prefix first, then the JVM system properties
	 * with a (JVM PROP) prefix.
	 */
	public static void forceDumpJVMProcessEnvironment() {
		Map<String, String> env = System.getenv();
		for (String envName : env.keySet()) {
			System.out.format("(ENV)  %s=%s%n", envName, env.get(envName));
		}
		
		Properties props = System.getProperties();
		Set<Object> keys = props.keySet();
		Iterator<Object> it = keys.iterator();
		while (it.hasNext()) {
			// Keys and values are cast to String, so a non-String entry placed in the system
			// properties would throw ClassCastException here.
			String key = (String)it.next();
			String value = (String) props.get(key);
			System.out.format("(JVM PROP) %s=%s%n", key,value);
		}
		
	}
	
	/**
	 * Finds the local path of the jar holding clazz. It asks the class's loader for every resource
	 * named after the class file, as the SecurityUtil user, and takes the first jar URL. For
	 * example, jar:file:/opt/lib/x.jar!/a/B.class has the path file:/opt/lib/x.jar!/a/B.class.
	 * Stripping file: and everything from the first '!' leaves /opt/lib/x.jar. Returns null when
	 * no resource is a jar URL.
	 */
	public static String getJARFileName(Class clazz, Configuration conf) throws IOException, InterruptedException {
		final ClassLoader loader = clazz.getClassLoader();
		final String classFile = clazz.getName().replaceAll("\\.", "/") + ".class";

		return SecurityUtil.getUserGroupInformation(conf, null).doAs(new PrivilegedExceptionAction<String>() {
			public String run () throws Exception {
				Enumeration<URL> iturl = loader.getResources(classFile);
				while (iturl.hasMoreElements()) {
					URL url = iturl.nextElement();
					if (url.getProtocol().equals(URL_PROTOCOL)) {
						String urlPath = url.getPath();
						if (urlPath.startsWith("file:")) {
							urlPath = urlPath.substring("file:".length());
						}
						// Decoding turns escapes such as %20 back into characters, so the result
						// can be used as a file name.
						urlPath = URLDecoder.decode(urlPath, "UTF-8");

						return urlPath.replaceAll("!.*$", "");
					}

				}
				return null;				
			}
		});
		
	}

	/**
	 * Returns one Object[14] row per data node reported by getDataNodeStats, as userName. The list
	 * from doAs becomes an Object[] of those rows.
	 */
	@SuppressWarnings("deprecation")
	public static Object[] getDataNodesInfo(final Configuration conf, String userName) throws IOException, InterruptedException {
		List<Object[]> returnedNodes = SecurityUtil.getUserGroupInformation(conf, userName).doAs(new PrivilegedExceptionAction<List<Object[]>>() {
			public List<Object[]> run() throws Exception {
				List<Object[]> _NODEINFO_ROWS = new ArrayList<Object[]>();
				FileSystem fs = DistributedFileSystem.get(conf);
				// The cast requires the default file system to be HDFS; any other file system
				// throws ClassCastException.
				DistributedFileSystem dfs = (DistributedFileSystem) fs;
				DatanodeInfo[] allNodes = dfs.getDataNodeStats();

				for (int i=0; i < allNodes.length; i++) {
					
					DatanodeInfo dn = allNodes[i];
					// Column order: name, host name, network location, level, info port,
					// transceiver count, capacity, DFS used, non-DFS used, DFS used percent,
					// remaining, remaining percent, last update, admin flag.
					Object[] _NODEINFO_COLUMNS = new Object[14];
					_NODEINFO_COLUMNS[0] = dn.getName();
					_NODEINFO_COLUMNS[1] = dn.getHostName();
					_NODEINFO_COLUMNS[2] = dn.getNetworkLocation();
					_NODEINFO_COLUMNS[3] = dn.getLevel();
					_NODEINFO_COLUMNS[4] = dn.getInfoPort();
					_NODEINFO_COLUMNS[5] = dn.getXceiverCount();
					_NODEINFO_COLUMNS[6] = dn.getCapacity();
					_NODEINFO_COLUMNS[7] = dn.getDfsUsed();
					_NODEINFO_COLUMNS[8] = dn.getNonDfsUsed();
					_NODEINFO_COLUMNS[9] = dn.getDfsUsedPercent();
					_NODEINFO_COLUMNS[10] = dn.getRemaining();
					_NODEINFO_COLUMNS[11] = dn.getRemainingPercent();
					_NODEINFO_COLUMNS[12] = dn.getLastUpdate();
					// The flag is short 1 only for admin state NORMAL and 0 for every other state.
					_NODEINFO_COLUMNS[13] = (dn.getAdminState() == DatanodeInfo.AdminStates.NORMAL)? (short)1 : (short)0;
					_NODEINFO_ROWS.add(_NODEINFO_COLUMNS);
				}
				
				return _NODEINFO_ROWS;	
				
			}

		});
		
		// A null result from doAs is turned into an empty array, so callers get an array either
		// way.
		return (returnedNodes != null) ? returnedNodes.toArray(new Object[returnedNodes.size()]) : new Object[0];
	}
	
	/**
	 * Collects the distinct hosts holding any block of fileName, as the SecurityUtil user. The
	 * HashSet leaves the order of the returned array unspecified.
	 */
	public static String[] getBlocksLocation(final Configuration conf, final String fileName) throws IOException, InterruptedException {	
		Set<String> _HOST_SET = SecurityUtil.getUserGroupInformation(conf, null).doAs(new PrivilegedExceptionAction<Set<String>>() {
			public Set<String> run() throws Exception {
				Set<String> theSet = new HashSet<String>();
				FileSystem fs = DistributedFileSystem.get(conf);
				DistributedFileSystem dfs = (DistributedFileSystem) fs;
				FileStatus fileStatus = dfs.getFileStatus(new Path(fileName));
				// Offset 0 with length Long.MAX_VALUE covers every block of the file, whatever its
				// size.
				BlockLocation[] blocks = dfs.getFileBlockLocations(fileStatus, 0, Long.MAX_VALUE);
				for (BlockLocation block : blocks) {
					String[] hosts = block.getHosts();
					for (String host : hosts) {
						// The set drops duplicates, so a host holding replicas of three blocks
						// appears once.
						theSet.add(host);
					}	
				}

				return theSet;		
			}

		});
		
		return (_HOST_SET != null) ? _HOST_SET.toArray(new String[_HOST_SET.size()]) : new String[0];
	}
	
	/**
	 * Returns the canonical host names of data nodes in NORMAL admin state, sorted and without
	 * duplicates by the TreeSet. Nodes in any other admin state are left out, and an empty cluster
	 * gives an empty array.
	 */
	public static String[] getLiveDataNodes(final Configuration conf, String userName) throws IOException, InterruptedException {
		String[] dataNodes = null;
		dataNodes = SecurityUtil.getUserGroupInformation(conf, userName).doAs(new PrivilegedExceptionAction<String[]>() {
			public String[] run() throws Exception {
				SortedSet<String> hostSet = new TreeSet<String>();
				FileSystem fs = DistributedFileSystem.get(conf);
				DistributedFileSystem dfs = (DistributedFileSystem) fs;
				DatanodeInfo[] allNodes = dfs.getDataNodeStats();
				String[] nodes = new String[allNodes.length];
				for (int i = 0; i < allNodes.length; i++) {
					if (allNodes[i].getAdminState() == DatanodeInfo.AdminStates.NORMAL) {
						// The reported host name is resolved to its canonical name, so the output
						// can differ from what the NameNode reports. A name that cannot be
						// resolved throws UnknownHostException.
						nodes[i] = InetAddress.getByName(allNodes[i].getHostName()).getCanonicalHostName();
						hostSet.add(nodes[i]);
					}
				}

				return (hostSet.size() > 0) ? hostSet.toArray(new String[hostSet.size()]) : new String[0];		
				
			}

		});


		return dataNodes;
	}

	/**
	 * Prints the live data node names on one line, separated by single spaces, with no trailing
	 * newline.
	 */
	private void listDataNodes() throws Exception {
		String[] hosts = getLiveDataNodes(this.config, null);
		if (hosts != null) {
			for (int i=0; i < hosts.length; i++) {
				System.out.print(hosts[i]);
				if (i < (hosts.length - 1)) {
					System.out.print(" ");
				}
			}
		}
	}
	
	/**
	 * Gets the running YARN node names through getRunningNodes, as the SecurityUtil user of
	 * getConf() rather than the merged config. Prints them space-separated with no trailing
	 * newline. An InterruptedException from doAs is rethrown wrapped in an IOException.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	private void listYarnNode(final Configuration conf, final String yarnResourceManager) throws IOException {
		final JobConf jobConf = new JobConf(conf);
		List<String> yarnNodes = null;
		try {
			yarnNodes = SecurityUtil.getUserGroupInformation(getConf(), null).doAs(new PrivilegedExceptionAction<List<String>>() {
				public List<String> run() throws Exception {
					return getRunningNodes(jobConf, yarnResourceManager);		
				}
	
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		
		for (Iterator<String> it = yarnNodes.iterator(); it.hasNext(); ) {
			String host = it.next();
			System.out.print(host);
			if (it.hasNext()) {
				System.out.print(" ");
			}
		}
		
	}
	
	/**
	 * Prints each host holding a block of fileName on its own line.
	 */
	private void listFileBlocksHosts(String fileName) throws Exception {
		String[] hosts = getBlocksLocation(this.config, fileName);
		if (hosts != null) {
			for (int i = 0; i < hosts.length; i++) {
				System.out.println(hosts[i]);
			}
		}
	}
	
	// Returns the last non-empty entry of java.library.path
	private String getNativePath() {
		String path = null; 
		
		String nativePath = System.getProperty("java.library.path");
		StringTokenizer tokenizer = new StringTokenizer(nativePath, System.getProperty("path.separator"));
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			// Whitespace-only entries trim to empty and are skipped. If no entry is left, null is
			// returned and -getnativepath prints the word null.
			if (token == null || token.length() <= 0) {
				continue;
			}
			
			path = token;

		}
			
		return path;		
	}
	
	/**
	 * Builds an EpConfiguration from conf and the whole argument array and writes it as indented
	 * XML, as userName. The output file name is properties[1], the argument right after -genconfig
	 * when that option comes first. With a single argument, that index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void generateConfigurationFile(final Configuration conf, String userName, final String[] properties) throws IOException, InterruptedException {
		SecurityUtil.getUserGroupInformation(conf, userName).doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws Exception {
				String configFileName = properties[1];
				EpConfiguration epConfig = EpConfiguration.create(conf, properties);
				epConfig.writeXmlIndented(conf, configFileName);
				
				return null;
			}
		});
		
		
	}

	/**
	 * Options are handled in order, so several can be combined; for example, -version
	 * -gethadoophome prints both. -genconfig ends the loop and returns 0. -listyarnnodes returns 0
	 * at once, and an unknown option returns -1 at once.
	 */
	public int run(String[] args) throws Exception {
		int rc = 0;
		int argIndex = 0;
		String currentArg = null;
		// Works on a copy, so the loaded site files and the -dump trace-level changes do not touch
		// getConf().
		this.config = new Configuration(getConf());
		String[] _CONFIG_SITES = { "mapred-site.xml", 
				   "yarn-site.xml",
				   "sasep-site.xml" };
		UtilityFunctions.loadIntoConfiguration(config, _CONFIG_SITES);

		
		for (; argIndex < args.length; argIndex++) {
			currentArg = args[argIndex];
			// generateConfigurationFile receives the full args array, and the break means no later
			// argument is handled as an option.
			if (currentArg != null && currentArg.equals("-genconfig")) {
				generateConfigurationFile(config, null, args);
				break;
			}

			if (currentArg != null && currentArg.equals("-hadoopenv")) {			
				forceDumpJVMProcessEnvironment();
				forceDumpHadoopConfiguration(config);
				dumpClassPath(null);
				dumpClasses(null);					
			} else if (currentArg != null && currentArg.equals("-listdatanodes")) {
				listDataNodes();
			} else if (currentArg != null && currentArg.equals("-listyarnnodes")) {
				String yarnResourceManager = null;
				// The resource manager is always read from args[1], whatever position
				// -listyarnnodes holds; with no second argument, null is passed.
				if (args.length > 1) {
					yarnResourceManager = args[1];
				}
				listYarnNode(config, yarnResourceManager);					
				// Returning here keeps args[1], the resource manager, from being treated as an
				// option and rejected as invalid.
				return rc;
			} else if (currentArg != null && currentArg.equals("-gethadoophome")) {						
				System.out.println(System.getProperty("hadoop.home.dir"));					
			} else if (currentArg != null && currentArg.equals("-getnativepath")) {						
				System.out.println(getNativePath());					
			} else if (currentArg != null && currentArg.equals("-gethadooplogin")) {						
				System.out.println(System.getProperty("hadoop.login"));					
			} else if (currentArg != null && currentArg.equals("-setprops")) {
				JobConf jobConf = new JobConf(config);
				// The framework name falls back to classic when mapreduce.framework.name is unset.
				String mapRedFramework = jobConf.get("mapreduce.framework.name", "classic");
			    String maprfs = config.get("fs.maprfs.impl", null);
			    // The flag is 1 when fs.maprfs.impl has a non-empty value, otherwise 0.
			    byte isMapr = (byte) ((maprfs != null && maprfs.length() != 0) ? 1 : 0);
			    // Output is a list of shell-style NAME="value"; assignments meant to be sourced by
			    // a script. The major version is SAS_EP_LOCAL_VERSION/10000, for example 15000
			    // (version 1.5) gives 1.
			    System.out.format("SAS_EP_CONFIG_VERSION_MAJOR=\"%s\";%nSAS_EP_CONFIG_VERSION_MINOR=\"%s\";%nSAS_EP_CONFIG_VERSION_DELTA=\"%s\";%nSAS_EP_CONFIG_VERSION_IMPLEMENTATION=\"%s\";%nEP_FULL_CONFIG_FILE_PATH=\"%s\";%nEP_JAVA_HOME=\"%s\";%nEP_HADOOP_HOME=\"%s\";%nEP_JAVA_LIBRARY_PATH=\"%s\";%nEP_HDP_VERSION=\"%s\";%nEP_MAPRED_FRAMEWORK=\"%s\";%nEP_IS_MAPR=\"%s\";%nEP_HADOOP_VERSION_INFO=\"%s\";%n", Integer.valueOf(Version.SAS_EP_LOCAL_VERSION/10000), Integer.valueOf(0), Integer.valueOf(0), Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION, "/sas/ep/config/ep-config.xml",
			    		 System.getenv("JAVA_HOME"), System.getProperty("hadoop.home.dir"), System.getProperty("java.library.path"), System.getProperty("hdp.version", ""), mapRedFramework, Byte.valueOf(isMapr), VersionInfo.getVersion());
			} else if (currentArg != null && currentArg.equals("-dump")) {
			    // Level 9 passes the gate of both dump methods. The level is then set to 4, not
			    // restored to its earlier value.
			    config.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 9);
				dumpJVMProcessEnvironment(config);
				dumpHadoopConfiguration(config);					
			    config.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 4);
			} else if (currentArg != null && currentArg.equals("-version")) {
				boolean isMapr = false;
				String maprfs = config.get("fs.maprfs.impl", null);
				if (maprfs == null || maprfs.length() == 0) {
					isMapr = false;
				} else {
					isMapr = true;
				}

				System.out.println("Hadoop Version Information:");
				System.out.println("  Version ........: " + VersionInfo.getVersion());
				System.out.println("  Build ..........: " + VersionInfo.getBuildVersion());
				System.out.println("  Date ...........: " + VersionInfo.getDate());
				System.out.println("  Branch .........: " + VersionInfo.getBranch());
				System.out.println("  Revision .......: " + VersionInfo.getRevision());
				System.out.println("  URL ............: " + VersionInfo.getUrl());
				System.out.println("  User ...........: " + VersionInfo.getUser());
				System.out.println("  Source checksum : " + VersionInfo.getSrcChecksum());
				System.out.println("  Is MapR ........: " + isMapr);

				// This extra line is printed only when the hdp.version system property is
				// non-empty.
				String hdpVersion = System.getProperty("hdp.version");
				if (hdpVersion != null && hdpVersion.length() > 0) {
					System.out.println("  HDP Version ....: " + hdpVersion);
				}
			} else if (currentArg != null && currentArg.equals("-listblockslocation")) {
				// Consumes the next argument as the file name, so the loop skips it. If
				// -listblockslocation is the last argument, args[argIndex] throws
				// ArrayIndexOutOfBoundsException.
				argIndex++;
				String fileName = args[argIndex];
				listFileBlocksHosts(fileName);		
			} else {
				System.out.println("Invalid option: " + currentArg);
				rc = -1;
				return rc;
			}
		}

		return rc;
	}


	/**
	 * Appends pathToAdd to ClassLoader's private static usr_paths array, the parsed user library
	 * path that native library loading searches. Nothing is added if an equal entry exists, and
	 * java.library.path itself is left unchanged. Any reflection failure is thrown to the caller.
	 */
	public static void addLibraryPath(String pathToAdd) throws Exception{
		Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
		usrPathsField.setAccessible(true);
		String[] paths = (String[])usrPathsField.get(null);
		for(String path : paths) {
			if(path.equals(pathToAdd)) {
				return;
			}
		}
		
		// A new array one element longer replaces the old one; for example, [a, b] becomes [a, b,
		// pathToAdd].
		String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
		newPaths[newPaths.length-1] = pathToAdd;
		usrPathsField.set(null, newPaths);        
	}
	
	/**
	 * Replaces java.library.path as a whole, unlike addLibraryPath, which appends to the cached
	 * list and leaves the property alone.
	 */
	public static void setLibraryPath(String path) throws Exception{
		System.setProperty("java.library.path", path);
		
		// Clearing sys_paths makes the class loader re-read java.library.path
		Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
		sysPathsField.setAccessible(true);
		sysPathsField.set(null,null);
	}
	
	/**
	 * Chooses the helper by probing for org.apache.commons.httpclient.HttpMethod: if that class
	 * loads, YarnNodesHelper1 is used, and a ClassNotFoundException selects YarnNodesHelper2. The
	 * probe only loads the class.
	 */
	public static List<String> getRunningNodes(Configuration jobConf, String yarnResourceManager) throws IOException {
		List<String> nodes = null;			
		try {
			AdminUtil.class.getClassLoader().loadClass("org.apache.commons.httpclient.HttpMethod");
			nodes =  YarnNodesHelper1.getRunningNodes(jobConf, yarnResourceManager);			
		} catch (ClassNotFoundException cnfe) {
			nodes =  YarnNodesHelper2.getRunningNodes(jobConf, yarnResourceManager);	
		}
		
		return nodes;		
	}
	
	/**
	 * ToolRunner applies the generic Hadoop options before run sees the remaining arguments. The
	 * JVM then exits with run's return code, which is -1 for an invalid option.
	 */
	public static void main(String[] args) throws Exception {
		int rc = ToolRunner.run(new Configuration(), new AdminUtil(), args);
		System.exit(rc);
	}
}

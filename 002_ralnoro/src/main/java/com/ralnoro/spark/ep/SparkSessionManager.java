package com.ralnoro.spark.ep;

import com.hortonworks.spark.sql.hive.llap.HiveWarehouseBuilder;
import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

/**
 * This class is responsible for maintaining the global context for the
 * SAS Embedded Process running in Spark. There is just one instance
 * of this class per JVM. It is a thread safe class.
 *
 */
public class SparkSessionManager {

	/** Variables for logger */
	private static Logger logger = Logger.getLogger(SparkSessionManager.class);
	/** Variables for Spark core artifacts */
	private static SparkSession sparkSession;
	private static SparkContext sparkContext;

	private static HiveWarehouseSessionImpl hiveSession;

	/** Constructor */
	private SparkSessionManager() {
		super();
	}

	/**
	 * Factory method for providing synchronized access to the object.
	 * @return
	 */
	public static synchronized SparkSession getSparkSession() {
		// The session is built only once per JVM; later calls return the cached instance and the
		// builder settings below have no effect after that.
		if (sparkSession == null) {
			SparkSession.Builder sparkHiveBuilder = SparkSession.builder();
			// Hive support plus nonstrict dynamic partitioning lets inserts write partitions
			// derived from row values without naming a static partition first.
			sparkHiveBuilder.enableHiveSupport().
			config("hive.exec.dynamic.partition", "true").
			config("hive.exec.dynamic.partition.mode", "nonstrict").
			config("hive.enforce.bucketing", "true");
			sparkSession = sparkHiveBuilder.getOrCreate();
		}
		return sparkSession;
	}


	/**
	 * Factory method for providing synchronized access to the object.
	 * @return
	 */
	public static synchronized SparkContext getSparkContext() {
		if (sparkContext == null) {
			// Called for its side effect of setting sparkSession, which the next line reads
			// directly.
			getSparkSession();
			sparkContext = sparkSession.sparkContext();
			sparkContext.conf();
		}
		return sparkContext;
	}


	/**
	 * This method returns an active instantiation of the HiveWarehouseSession class for use
	 * in connecting to Hive using LLAP. If connecting to a non-secure LLAP cluster, a
	 * HiveWarehouseSession instance is returned using the credentials of the OS CLI account
	 * used to launch spark.
	 *
	 * @return
	 * @throws IOException
	 */
	public static synchronized HiveWarehouseSessionImpl getHiveWarehouseSession() throws IOException {
		if (hiveSession == null) {
			// Logs the user and security details before the connector session is built, so the log
			// shows which identity the session was created under.
			getUserInformation();
			getSparkSession();
			HiveWarehouseBuilder builder = HiveWarehouseBuilder.session(sparkSession);
			// Only without security enabled is the OS short user name passed with an empty
			// password; with security on, the builder is left to its own credentials.
			if (UserGroupInformation.isSecurityEnabled() == false ) {
				String userName = UserGroupInformation.getCurrentUser().getShortUserName();
				builder.userPassword(userName,"");
				logger.info("Hive LLAP Warehouse Connector session created under user ["+userName+"]");
			}
			hiveSession = builder.build();
			}
		return hiveSession;
		}

	/**
	 * Sets the current database of the Hive Warehouse Connector session.
	 * @param databaseName
	 */
	public static void setHiveWarehouseConnectorDatabaseName(String databaseName){

		// A null or empty name leaves the session's current database unchanged. This method is not
		// synchronized and reads hiveSession directly, so getHiveWarehouseSession must have run
		// first.
		if (databaseName != null && databaseName.length() > 0){
            hiveSession.setDatabase(databaseName);
         }
		}

	/**
	 * This method determines if we have connectivity to a Hive LLAP instance and that
	 * it supports the Hive Warehouse Connector.
	 * @return
	 */
	public static boolean isHiveLLAP(){
		boolean isHiveLLAP = false;
		// Both conditions must hold: the LLAP daemon hosts key is present and the configured
		// platform version starts with "3.". A missing version defaults to "0.0", which yields
		// false.
		isHiveLLAP = getSparkSession().conf().contains("spark.hadoop.hive.llap.daemon.service.hosts");
		if (isHiveLLAP == true) {
			isHiveLLAP = getSparkSession().conf().
					get(InputParms.SAS_EP_HDP_VERSION_SPARK.getConfigParm(),"0.0").
					startsWith("3.");
		}
		return isHiveLLAP;
	}


	/**
	 * This method retrieves and logs information about the current user, Spark user,
	 * security mode and Spark SQL time zone.
	 * @throws IOException
	 */
	public static void getUserInformation() throws IOException {
		// Ensures sparkContext is set before it is read on the next line.
		getSparkContext();
		String sparkUser = sparkContext.sparkUser();
		String processUser = System.getProperty("user.name","NOT_SET");
		String envUser = System.getenv("SPARK_USER");
		String ugiUser = UserGroupInformation.getCurrentUser().getUserName();
		String ugiUserShort = UserGroupInformation.getCurrentUser().getShortUserName();
		// Read from JVM system properties, not the Spark conf, so it shows NOT_SET unless the
		// property was passed to the JVM.
		String sparkSQLTimeZone = System.getProperty("spark.sql.session.timeZone","NOT_SET");

		boolean isSecurityEnabled = UserGroupInformation.isSecurityEnabled();
		logger.info("Spark user           : "+sparkUser);
		logger.info("Process user         : "+processUser);
		logger.info("Environment user     : "+envUser);
		logger.info("UGI User             : "+ugiUser);
		logger.info("UGI User short name  : "+ugiUserShort);
		logger.info("Is securtity enabled : "+isSecurityEnabled);
		logger.info("Spark SQL time zone  : "+sparkSQLTimeZone);
		}

	/**
	 * This method will return the Spark Driver Web user interface.
	 * Ex: http://host:port
	 * @return
	 */

	public static String getDriverWebUI(){
		// Option.get throws when the UI is disabled and no URL exists.
		return getSparkContext().uiWebUrl().get();
	}

	public static String getApplicationID(){
		// SparkConf.get without a default throws when the key is absent.
		return getSparkContext().conf().get("spark.app.id");
		}

    public static String getTrackingURL(){
		// Present only when running under the YARN web proxy filter; otherwise this get throws.
		return getSparkContext().conf().get("spark.org.apache.hadoop.yarn.server.webproxy.amfilter.AmIpFilter.param.PROXY_URI_BASES");
		}

	/**
	 * Factory method for providing access to the object.
	 * @return
	 */

	public static JavaSparkContext getJavaSparkContext() {
		 return JavaSparkContext.fromSparkContext(getSparkContext());
		}

	/**
	 * Factory method for providing access to the object.
	 * @return
	 */

	public static JobConf createJobConfiguration() {
		// Copies the context's Hadoop configuration so each caller can change its JobConf without
		// touching the shared one.
		JobConf config =  new JobConf(getSparkContext().hadoopConfiguration());

		return config;
	}


	/**
	 * Factory method for providing access to the object.
	 * @return
	 */
	public static JobConfigHelper createJobConfigHelper(){
		JobConf config = createJobConfiguration();
		return JobConfigHelper.createWrapper(config);
	}

	/**
	 * This method will stop the Spark session.
	 */
	public static synchronized void stop() {

		// The static session reference is kept after stop, so a later getSparkSession returns the
		// stopped instance rather than building a new one.
		if (sparkSession != null) {
			sparkSession.stop();
		}
	}

}

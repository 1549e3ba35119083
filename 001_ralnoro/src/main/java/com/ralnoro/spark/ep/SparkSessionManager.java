package com.ralnoro.spark.ep;

import com.hortonworks.spark.sql.hive.llap.HiveWarehouseBuilder;
import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

/**
 * This class is responsible for initializing the SparkSession
 * and the SparkContext shared by the Embedded Process.
 *
 */
public class SparkSessionManager {

	private static final Logger logger = Logger.getLogger(SparkSessionManager.class);
	private static SparkSession sparkSession;
	private static SparkContext sparkContext;
	private static Object hiveSession;

	private SparkSessionManager() {
		//do nothing
	}

	/**
	 * Creates and return the SparkSession or just return the instance if already exist.
	 * Hive Support is enabled in the SparkSession to read/write from/to Hive
	 *
	 * @return  the current SparkSession instance
	 *
	 */
	public static SparkSession getSparkSession() {
		if (sparkSession == null) {
			// Each lazy field uses its own class lock. This one is shared with any other code that
			// locks SparkSession.class.
			synchronized (SparkSession.class) {
				if (sparkSession == null) {
					final SparkSession.Builder sparkHiveBuilder = SparkSession.builder();
					// Nonstrict dynamic partitioning lets inserts take every partition column
					// value from the data.
					sparkHiveBuilder
					.enableHiveSupport()
					.config("hive.exec.dynamic.partition", "true")
					.config("hive.exec.dynamic.partition.mode", "nonstrict")
					.config("hive.enforce.bucketing", "true");
					sparkSession = sparkHiveBuilder.getOrCreate();
				}
			}
		}
		return sparkSession;
	}

	/**
	 * Creates and return the SparkContext or just return the instance if already exist.
	 *
	 * @return  the current SparkContext instance
	 *
	 */
	public static SparkContext getSparkContext() {
		if (sparkContext == null) {
			synchronized (SparkContext.class) {
				if (sparkContext == null) {
					//the context is taken from the session
					getSparkSession();
					sparkContext = sparkSession.sparkContext();
					sparkContext.conf();
				}
			}
		}
		return sparkContext;
	}

	/**
	 * Creates and return the HiveWarehouse session or just return the instance if already exist.
	 * When security is off, the current user name is passed to the HiveWarehouse session.
	 * 
	 * @return  the current HiveWarehouseSessionImpl instance
	 * @throws IOException if error
	 */
	public static HiveWarehouseSessionImpl getHiveWarehouseSession() throws IOException {
		if (hiveSession == null) {
			synchronized (HiveWarehouseSessionImpl.class) {
				if (hiveSession == null) {
					// Logging the user details also creates the session and context if they do not
					// exist yet.
					getUserInformation();
					getSparkSession();
					final HiveWarehouseBuilder builder = HiveWarehouseBuilder.session(sparkSession);

					// Without Hadoop security the current short user name is passed with an empty
					// password. With security on, no credentials are set here.
					if (!UserGroupInformation.isSecurityEnabled()) {

						final String userName = UserGroupInformation.getCurrentUser().getShortUserName();
						builder.userPassword(userName, "");
						logger.info("Security is OFF. Current HWC session user [" + userName + "]");
					}
					hiveSession = builder.build();
					logger.info("Hive Warehouse Connector session has been created.");
				}
			}
		}
		return (HiveWarehouseSessionImpl) hiveSession;
	}
	
	/**
	 * Closes the Hive Warehouse Session/JDBC connections(s).
	 */
	public static void closeHiveWarehouseSession() {
		if (hiveSession != null) {
			synchronized (HiveWarehouseSessionImpl.class) {
				if (hiveSession != null) {
					((HiveWarehouseSessionImpl)hiveSession).close();
					// Reset so the next getHiveWarehouseSession call builds a new session.
					hiveSession = null;
				}
			}
		}
	}

	/**
	 * Sets the database in the current Hive Warehouse Session.
	 * @param databaseName
	 * The name of the database.
	 */
	public static void setHiveWarehouseConnectorDatabaseName(final String databaseName) {

		// A null or empty name leaves the database unchanged. The session must already exist from
		// getHiveWarehouseSession.
		if (databaseName != null && databaseName.length() > 0) {
			((HiveWarehouseSessionImpl) hiveSession).setDatabase(databaseName);
		}
	}
	
	/**
	 * Checks if Hive support is enabled in Spark configuration on LLAP
	 * @return True | False
	 */
	public static boolean isHiveLLAP(){
		// Only checks that the LLAP daemon hosts key is present, not its value. Creates the
		// session if needed.
		return getSparkSession().conf().contains("spark.hadoop.hive.llap.daemon.service.hosts");
	}

	/**
	 * Prints the following user information to the log file
	 *
	 * 1) Spark user 2) process user 3) environment user 4) UGI user
	 * 5) UGI short user name 6) Is security enabled on the environment
	 * 7) Spark SQL time zone
	 * 
	 * @throws IOException if error
	 */
	public static void getUserInformation() throws IOException {
		// Creates the context if needed. The environment user is logged as null when SPARK_USER is
		// unset.
		getSparkContext();
		final String sparkUser = sparkContext.sparkUser();
		final String processUser = System.getProperty("user.name", "NOT_SET");
		final String envUser = System.getenv("SPARK_USER");
		final String ugiUser = UserGroupInformation.getCurrentUser().getUserName();
		final String ugiUserShort = UserGroupInformation.getCurrentUser().getShortUserName();
		// Read from JVM system properties, not from the Spark conf. Gives NOT_SET when absent.
		final String sparkSQLTimeZone = System.getProperty("spark.sql.session.timeZone", "NOT_SET"); 
		
		final boolean isSecurityEnabled = UserGroupInformation.isSecurityEnabled();

		logger.info("Spark user           : " + sparkUser);
		logger.info("Process user         : " + processUser);
		logger.info("Environment user     : " + envUser);
		logger.info("UGI User             : " + ugiUser);
		logger.info("UGI User short name  : " + ugiUserShort);
		logger.info("Is securtity enabled : " + isSecurityEnabled);
		logger.info("Spark SQL time zone  : " + sparkSQLTimeZone);
	}
	
	/**
	 * Get the Spark driver web UI for the Spark application. 
	 * 
	 * @return the driver web UI URL, or "UNAVAILABLE"
	 */
	public static String getDriverWebUI() {
		final scala.Option<String> webUrl = getSparkContext().uiWebUrl();
		// The Option is empty when the Spark UI is disabled.
		return webUrl.isDefined() ? webUrl.get() : "UNAVAILABLE";
	}
	
	/**
	 * Get the Application ID for the Spark Application
	 * @return the application ID
	 */
	public static String getApplicationID() {
		// SparkConf.get without a default throws NoSuchElementException if the key is absent.
		return getSparkContext().conf().get("spark.app.id");
	}
	
	/**
	 * Get the tracking URL for Spark Application for Yarn Cluster mode. In Client mode ( --deploy-mode client)
	 * its not applicable.
	 * 
	 * @return the tracking URL, or "UNAVAILABLE"
	 */
	public static String getTrackingURL() {
		try {
		// The key exists only when YARN's AM IP filter is configured. A missing key throws and is
		// mapped to UNAVAILABLE.
		return getSparkContext().conf().get("spark.org.apache.hadoop.yarn.server.webproxy.amfilter.AmIpFilter.param.PROXY_URI_BASES");
		} catch (Exception e) {
			// Parameter not found, return unavailable
			return "UNAVAILABLE";
		}
	}
	
	/**
	 * Get the current JavaSparkContext instance, to be used in access scenarios and validation.
	 * 
	 * @return the JavaSparkContext instance
	 */
	public static JavaSparkContext getJavaSparkContext() {
		// Wraps the existing context and never starts a new one.
		return JavaSparkContext.fromSparkContext(getSparkContext());
	}

	/**
	 * Creates and returns the JobConfiguration to be submitted in Map/Reduce Job
	 * 
	 * @return the JobConf instance
	 */
	public static JobConf createJobConfiguration() {
		// JobConf copies the Hadoop configuration, so changes to it leave the shared context's
		// configuration untouched.
		return new JobConf(getSparkContext().hadoopConfiguration());
	}
	
	/**
	 * Creates the Embedded Process Job config helper
	 * 
	 */
	public static JobConfigHelper createJobConfigHelper() {
		final JobConf config = createJobConfiguration();
		return JobConfigHelper.createWrapper(config);
	}
	
	/**
	 * Closes the current Spark Session instance
	 * 
	 */
	public static synchronized void stop() {
		// The cached fields are not cleared, so later getters return the stopped session and
		// context.
		if (sparkSession != null) {
			sparkSession.stop();
		}
	}
}

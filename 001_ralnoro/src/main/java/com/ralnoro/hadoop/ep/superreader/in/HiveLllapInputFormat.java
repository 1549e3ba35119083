/*
 * Reads a Hive table through LLAP. getSplits first writes the LLAP connection settings and SQL
 * query into the job configuration, then asks the LLAP base input format for splits using a copy
 * of that configuration. getRecordReader wraps each split's base reader in an Arrow row reader and
 * then in HiveLlapReader. The query is taken from configuration when one is set; otherwise it is
 * built from the input metadata's table, schema and columns.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.hive.llap.LlapArrowRowRecordReader;
import org.apache.hadoop.hive.llap.LlapBaseInputFormat;
import org.apache.hadoop.hive.llap.LlapInputSplit;
import org.apache.hadoop.hive.llap.Row;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.serializer.JavaSerialization;
import org.apache.hadoop.io.serializer.WritableSerialization;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

public class HiveLllapInputFormat implements InputFormat<NullWritable, HiveLlapRow> {

	private static Logger logger = Logger.getLogger(HiveLllapInputFormat.class);

	private String generateSelectStatementFromHdmd(JobConf conf) throws IOException {
		// For columns a and b of table t in database d this builds SELECT `a`,`b` FROM `d`.`t`,
		// quoting every name in backticks; commas go only between names, because hasNext is
		// checked after each append.
		Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(conf);
		String tableName = hdmd.getTableName();
		String databaseName = hdmd.getSchemaName();
		Hdmd.Columns columns = hdmd.getColumns();
		List<Hdmd.Columns.Column> columnList = columns.getColumn();
		StringBuffer sqlStatement = new StringBuffer("SELECT ");
		Iterator<Hdmd.Columns.Column> it = columnList.iterator();
		while (it.hasNext()) {
			Hdmd.Columns.Column column = it.next();
			sqlStatement.append("`" + column.getName() + "`");
			if (it.hasNext()) {
				sqlStatement.append(",");
			}
		}
		sqlStatement.append(" FROM `" + databaseName + "`.`" + tableName + "`");
		return sqlStatement.toString();
	}

/**
 * Apply Horton works workaround for the oozie case.
 * @param conf JobConf to use to get input parms.
 * @param hiveServer2URL The original URL.
 * @return The applied fixed URL.
 */
	private String applyHortonworksWorkaround(JobConf conf, String hiveServer2URL){
		// The suffix is added only when Hadoop security is on and the dispatch method equals
		// "OOZIE" exactly. The dispatch method defaults to "STANDARD", so an unset parameter
		// leaves the URL unchanged.
		if (UserGroupInformation.isSecurityEnabled()) {
			String dispatchMethod=conf.get(InputParms.SAS_EP_DISPATCH_METHOD.getConfigParm(),"STANDARD");
			if (dispatchMethod.equals("OOZIE")){
				return hiveServer2URL+";auth=delegationToken";
			}
		}
		return hiveServer2URL;
	}

	private void setLLAPRequiredProperties(JobConf conf) throws IOException {
		// The trace level defaults to 0; at 10 or above the full SQL statement is logged below.
		int epTraceLevel = conf.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 0);
		String hiveServer2URL = conf.get("llap.if.hs2.connection");
		String llapDaemonService = conf.get("hive.llap.daemon.service.hosts");
		String zookeeperQuorum = conf.get("hive.zookeeper.quorum");
		String llapZKRegistryUser = conf.get("hive.llap.zk.registry.user", "hive");
		String queryId = conf.get("llap.if.handleid");

		// The URL rewrite is opt-in and stays off unless this flag is true.
		if (conf.getBoolean("sas.ep.apply.hdp3.hive.delegation.token.oozie.workaround",false)){
			hiveServer2URL=applyHortonworksWorkaround(conf,hiveServer2URL);
		}

		logger.info("Hive LLAP ZK Registry user  : " + llapZKRegistryUser);
		logger.info("Hive Zookeeper quorum       : " + zookeeperQuorum);
		logger.info("Hive LLAP Daemon service    : " + llapDaemonService);
		logger.info("JDBC LLAP Query ID          : [" + queryId + "]");
		logger.info("JDBC LLAP Connection string : [" + hiveServer2URL + "]");
		String llapQuery = conf.get(InputParms.SAS_EP_LLAP_SQL_STATEMENT.getConfigParm(), null);
		if (llapQuery == null)
			llapQuery = generateSelectStatementFromHdmd(conf);

		if (epTraceLevel >= 10)
			logger.info("LLAP SQL STMT:\n[" + llapQuery + "]");
		conf.set("llap.if.query", llapQuery);
		// The database comes from the HCAT_DBNAME parameter and defaults to "default". It is set
		// independently of the database named inside a generated query.
		String databaseName = conf.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "default");
		conf.set("llap.if.database", databaseName);
		conf.set("hive.llap.zk.registry.user", llapZKRegistryUser);
		conf.set("llap.if.hs2.connection", hiveServer2URL);
		// The LLAP user is the current Hadoop user's short name.
		conf.set("llap.if.user", UserGroupInformation.getCurrentUser().getShortUserName());
		// Replaces io.serializations with only the Java and Writable serializations, dropping any
		// other serializers listed in this configuration.
		conf.setStrings("io.serializations", new String[] { JavaSerialization.class.getName(),
				WritableSerialization.class.getName() });
	}

	@Override
	public InputSplit[] getSplits(JobConf conf, int splitCount) throws IOException {
		// This call must run before the copy below, so the LLAP properties are present in the
		// configuration the base format reads. It also leaves them set on the caller's conf.
		setLLAPRequiredProperties(conf);
		JobConf llapJobConf = new JobConf(conf);
		LlapBaseInputFormat<WritableComparable<Row>> llapBaseInputFormat = new LlapBaseInputFormat<WritableComparable<Row>>(
				true, Long.MAX_VALUE);
		return llapBaseInputFormat.getSplits(llapJobConf, splitCount);
	}

	@Override
	public RecordReader<NullWritable, HiveLlapRow> getRecordReader(InputSplit inputSplit, JobConf jobConf,
			Reporter reporter) throws IOException {
		LlapBaseInputFormat<WritableComparable<Row>> llapBaseInputFormat = new LlapBaseInputFormat<WritableComparable<Row>>(
				true, Long.MAX_VALUE);
		// The split must be an LlapInputSplit, as produced by getSplits; its schema drives the
		// Arrow row conversion.
		LlapInputSplit llapSplit = (LlapInputSplit) inputSplit;
		LlapArrowRowRecordReader rr = new LlapArrowRowRecordReader(jobConf, llapSplit.getSchema(), llapBaseInputFormat
				.getRecordReader(llapSplit, jobConf, reporter));
		return new HiveLlapReader(llapSplit, jobConf, rr);
	}

}

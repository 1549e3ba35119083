/*
 * Stand-in for the split planning of Hive LLAP in HiveServer2: Hive 3.1.3's own get_splits plans
 * a split with a Kryo that needs Java 8 (ArrayList$SubList.parentOffset), and this project runs on
 * Java 17. HiveServer2 runs it as the temporary function get_splits, which a .hiverc in
 * HIVE_CONF_DIR registers at each session open (a temporary function is found before the builtin):
 *
 *   CREATE TEMPORARY FUNCTION get_splits AS 'standin.llap.GetSplits';
 *
 * It answers what LlapBaseInputFormat.getSplits sends, select get_splits("<query>", <n>): one row
 * a split, the bytes of an LlapInputSplit. The schema is the query's, compiled in HiveServer2; the
 * plan names the work for the daemon stand-in (standin.llap.Daemon), and the fragment tells it
 * which share of the query's rows the split holds: row r goes to split r % n.
 */
package standin.llap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.llap.FieldDesc;
import org.apache.hadoop.hive.llap.LlapInputSplit;
import org.apache.hadoop.hive.llap.Schema;
import org.apache.hadoop.hive.llap.SubmitWorkInfo;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.QueryIdentifierProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.SignableVertexSpec;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.SplitLocationInfo;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.tez.common.security.JobTokenIdentifier;
import org.apache.tez.common.security.JobTokenSecretManager;

public class GetSplits extends GenericUDTF {

	private static final long STARTED = System.currentTimeMillis();
	private static final AtomicInteger QUERIES = new AtomicInteger();

	private transient StringObjectInspector queryInspector;
	private transient IntObjectInspector countInspector;

	@Override
	public StructObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
		if (arguments.length != 2 || !(arguments[0] instanceof StringObjectInspector)
				|| !(arguments[1] instanceof IntObjectInspector)) {
			throw new UDFArgumentException("get_splits takes a query (string) and a number of splits (int)");
		}
		queryInspector = (StringObjectInspector) arguments[0];
		countInspector = (IntObjectInspector) arguments[1];
		return ObjectInspectorFactory.getStandardStructObjectInspector(Arrays.asList("split"),
				Arrays.<ObjectInspector>asList(PrimitiveObjectInspectorFactory.javaByteArrayObjectInspector));
	}

	@Override
	public void process(Object[] arguments) throws HiveException {
		String query = queryInspector.getPrimitiveJavaObject(arguments[0]);
		int splits = Math.max(1, countInspector.get(arguments[1]));
		HiveConf conf = new HiveConf(SessionState.get().getConf());
		try {
			Schema schema = compile(conf, query);
			String user = UserGroupInformation.getCurrentUser().getShortUserName();
			ApplicationId appId = ApplicationId.newInstance(STARTED, QUERIES.incrementAndGet());
			SignableVertexSpec vertex = SignableVertexSpec.newBuilder()
					.setQueryIdentifier(QueryIdentifierProto.newBuilder().setApplicationIdString(appId.toString()))
					.setVertexIndex(0).setVertexName("Map 1").setVertexParallelism(splits).setUser(user).build();
			Token<JobTokenIdentifier> token = new Token<JobTokenIdentifier>(
					new JobTokenIdentifier(new Text(appId.toString())), new JobTokenSecretManager());
			byte[] plan = SubmitWorkInfo.toBytes(new SubmitWorkInfo(appId, System.currentTimeMillis(), splits,
					vertex.toByteArray(), null, token));
			String[] hosts = conf.getVar(HiveConf.ConfVars.LLAP_DAEMON_SERVICE_HOSTS).split(",");
			for (int split = 0; split < splits; split++) {
				DataOutputBuffer fragment = new DataOutputBuffer();
				fragment.writeInt(split);
				fragment.writeInt(splits);
				Text.writeString(fragment, SessionState.get().getCurrentDatabase());
				Text.writeString(fragment, query);
				schema.write(fragment);
				SplitLocationInfo[] location = { new SplitLocationInfo(hosts[split % hosts.length].trim(), false) };
				LlapInputSplit inputSplit = new LlapInputSplit(split, plan,
						Arrays.copyOf(fragment.getData(), fragment.getLength()), null, location, schema, user, null);
				DataOutputBuffer bytes = new DataOutputBuffer();
				inputSplit.write(bytes);
				forward(new Object[] { Arrays.copyOf(bytes.getData(), bytes.getLength()) });
			}
		} catch (HiveException e) {
			throw e;
		} catch (Exception e) {
			throw new HiveException(e);
		}
	}

	/** The columns of the query's result, as HiveServer2 compiles it (with the mr engine). */
	private static Schema compile(HiveConf conf, String query) throws HiveException {
		// This compiles with the mr engine only to learn the result columns. Hive's own get_splits
		// compiles the query for Tez to plan the LLAP work that each split carries.
		conf.setVar(HiveConf.ConfVars.HIVE_EXECUTION_ENGINE, "mr");
		Driver driver = new Driver(conf);
		try {
			if (driver.compile(query, true) != 0) {
				throw new HiveException("get_splits cannot compile " + query + ": " + driver.getErrorMsg());
			}
			List<FieldDesc> columns = new ArrayList<FieldDesc>();
			for (FieldSchema field : driver.getSchema().getFieldSchemas()) {
				columns.add(new FieldDesc(field.getName(), TypeInfoUtils.getTypeInfoFromTypeString(field.getType())));
			}
			return new Schema(columns);
		} finally {
			driver.close();
			driver.destroy();
		}
	}

	@Override
	public void close() {
	}
}

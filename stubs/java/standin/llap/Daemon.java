/*
 * Stand-in for a Hive LLAP daemon: Hive 3.1.3's own daemon reads each fragment's plan through a
 * Kryo that needs Java 8, and this project runs on Java 17. It serves the work that the get_splits
 * stand-in (standin.llap.GetSplits) plans, to Hive's own LLAP client (LlapBaseInputFormat):
 * - the daemon protocol (Hadoop RPC, protobuf) at hive.llap.daemon.rpc.port: submitWork keeps the
 *   request under its fragment id and accepts it;
 * - the output service at hive.llap.daemon.output.service.port: a reader names its fragment, and
 *   gets the split's share of the query's rows (row r of split r % n), which the stand-in reads
 *   from HiveServer2 over JDBC, as an Arrow stream in the types of Hive's ArrowColumnarBatchSerDe;
 * - the umbilical: it heartbeats the reader's task (am_host, am_port), and ends with the task's
 *   completion (or failure).
 * Both ports are read from hive-site.xml on the class path; it listens on 127.0.0.1.
 *
 *   java -cp <hive-site.xml folder>:<class path> standin.llap.Daemon <HiveServer2 JDBC URL>
 */
package standin.llap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channels;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.VectorUnloader;
import org.apache.arrow.vector.ipc.WriteChannel;
import org.apache.arrow.vector.ipc.message.ArrowRecordBatch;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.llap.FieldDesc;
import org.apache.hadoop.hive.llap.Schema;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.LlapDaemonProtocol;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.LlapOutputSocketInitMessage;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.QueryCompleteRequestProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.QueryCompleteResponseProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.SignableVertexSpec;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.SourceStateUpdatedRequestProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.SourceStateUpdatedResponseProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.SubmissionStateProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.SubmitWorkRequestProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.SubmitWorkResponseProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.TerminateFragmentRequestProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.TerminateFragmentResponseProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.UpdateFragmentRequestProto;
import org.apache.hadoop.hive.llap.daemon.rpc.LlapDaemonProtocolProtos.UpdateFragmentResponseProto;
import org.apache.hadoop.hive.llap.protocol.LlapProtocolBlockingPB;
import org.apache.hadoop.hive.llap.protocol.LlapTaskUmbilicalProtocol;
import org.apache.hadoop.hive.llap.tez.Converters;
import org.apache.hadoop.hive.ql.io.arrow.ArrowColumnarBatchSerDe;
import org.apache.hadoop.hive.ql.io.arrow.ArrowWrapperWritable;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters.Converter;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.ipc.ProtobufRpcEngine;
import org.apache.hadoop.ipc.RPC;
import org.apache.tez.dag.records.TezTaskAttemptID;
import org.apache.tez.runtime.api.Event;
import org.apache.tez.runtime.api.TaskFailureType;
import org.apache.tez.runtime.api.events.TaskAttemptCompletedEvent;
import org.apache.tez.runtime.api.events.TaskAttemptFailedEvent;
import org.apache.tez.runtime.api.impl.EventMetaData;
import org.apache.tez.runtime.api.impl.EventMetaData.EventProducerConsumerType;
import org.apache.tez.runtime.api.impl.TezEvent;
import org.apache.tez.runtime.api.impl.TezHeartbeatRequest;

import com.google.protobuf.RpcController;

public class Daemon implements LlapProtocolBlockingPB {

	private final Configuration conf;
	private final String url;
	private final Map<String, SubmitWorkRequestProto> submitted = new HashMap<String, SubmitWorkRequestProto>();
	private final ScheduledExecutorService heartbeats = Executors.newScheduledThreadPool(1, runnable -> {
		Thread thread = new Thread(runnable, "umbilical heartbeats");
		thread.setDaemon(true);
		return thread;
	});
	private RPC.Server server;
	private ServerSocket output;

	public Daemon(Configuration conf, String url) {
		this.conf = conf;
		this.url = url;
	}

	public static void main(String[] args) throws Exception {
		new Daemon(new HiveConf(), args[0]).start();
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		RPC.setProtocolEngine(conf, LlapProtocolBlockingPB.class, ProtobufRpcEngine.class);
		server = new RPC.Builder(conf).setProtocol(LlapProtocolBlockingPB.class)
				.setInstance(LlapDaemonProtocol.newReflectiveBlockingService(this)).setBindAddress("127.0.0.1")
				.setPort(HiveConf.getIntVar(conf, HiveConf.ConfVars.LLAP_DAEMON_RPC_PORT)).build();
		server.start();
		output = new ServerSocket(HiveConf.getIntVar(conf, HiveConf.ConfVars.LLAP_DAEMON_OUTPUT_SERVICE_PORT), 50,
				InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!output.isClosed()) {
				try {
					Socket socket = output.accept();
					new Thread(() -> serve(socket), "fragment output").start();
				} catch (IOException e) {
					if (!output.isClosed()) e.printStackTrace();
				}
			}
		}, "output service");
		accept.setDaemon(true);
		accept.start();
		System.out.println("LLAP daemon stand-in: rpc " + server.getListenerAddress() + ", output "
				+ output.getLocalSocketAddress() + ", rows from " + url);
	}

	public void stop() throws IOException {
		server.stop();
		output.close();
	}

	@Override
	public SubmitWorkResponseProto submitWork(RpcController controller, SubmitWorkRequestProto request) {
		synchronized (submitted) {
			submitted.put(fragmentId(request), request);
			submitted.notifyAll();
		}
		return SubmitWorkResponseProto.newBuilder().setSubmissionState(SubmissionStateProto.ACCEPTED).build();
	}

	@Override
	public SourceStateUpdatedResponseProto sourceStateUpdated(RpcController controller,
			SourceStateUpdatedRequestProto request) {
		// Source state updates are ignored, because a fragment's rows here do not wait on any
		// source vertex.
		return SourceStateUpdatedResponseProto.getDefaultInstance();
	}

	@Override
	public QueryCompleteResponseProto queryComplete(RpcController controller, QueryCompleteRequestProto request) {
		// Query completion frees nothing here; Hive's daemon drops the query's state and local
		// files on this call. Work that no reader ever fetched stays in the submitted map.
		return QueryCompleteResponseProto.getDefaultInstance();
	}

	@Override
	public TerminateFragmentResponseProto terminateFragment(RpcController controller,
			TerminateFragmentRequestProto request) {
		// Termination is ignored, so a fragment already being served keeps streaming its rows,
		// whereas Hive's daemon kills the fragment.
		return TerminateFragmentResponseProto.getDefaultInstance();
	}

	@Override
	public UpdateFragmentResponseProto updateFragment(RpcController controller, UpdateFragmentRequestProto request) {
		// Fragment updates are accepted and have no effect.
		return UpdateFragmentResponseProto.getDefaultInstance();
	}

	private static SignableVertexSpec vertex(SubmitWorkRequestProto request) {
		try {
			return SignableVertexSpec.parseFrom(request.getWorkSpec().getVertexBinary());
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String fragmentId(SubmitWorkRequestProto request) {
		SignableVertexSpec vertex = vertex(request);
		return Converters.createTaskAttemptId(vertex.getQueryIdentifier(), vertex.getVertexIndex(),
				request.getFragmentNumber(), request.getAttemptNumber()).toString();
	}

	/** One reader: its fragment's rows, then the end of the task on the umbilical. */
	private void serve(Socket socket) {
		String id = null;
		try (Socket reader = socket) {
			id = LlapOutputSocketInitMessage.parseDelimitedFrom(reader.getInputStream()).getFragmentId();
			SubmitWorkRequestProto request;
			synchronized (submitted) {
				long until = System.currentTimeMillis() + 60000;
				while ((request = submitted.remove(id)) == null && System.currentTimeMillis() < until) {
					submitted.wait(1000);
				}
			}
			if (request == null) throw new IOException("no work was submitted for " + id);
			Umbilical umbilical = new Umbilical(request, id);
			try {
				long rows = send(request, reader.getOutputStream());
				reader.close();
				System.out.println("fragment " + id + ": " + rows + " rows");
				umbilical.end(new TaskAttemptCompletedEvent());
			} catch (Throwable e) {
				System.out.println("fragment " + id + " failed: " + e);
				umbilical.end(new TaskAttemptFailedEvent(e.toString(), TaskFailureType.NON_FATAL));
			}
		} catch (Exception e) {
			System.out.println("fragment " + id + ": " + e);
		}
	}

	/**
	 * Runs the fragment's query through HiveServer2 and writes the split's share of its rows as an
	 * Arrow stream: the schema, the batches, a batch of no rows, then the end.
	 */
	private long send(SubmitWorkRequestProto request, OutputStream out) throws Exception {
		DataInputBuffer fragment = new DataInputBuffer();
		fragment.reset(request.getInitialEventBytes().toByteArray(), request.getInitialEventBytes().size());
		int split = fragment.readInt();
		int splits = fragment.readInt();
		String database = Text.readString(fragment);
		String query = Text.readString(fragment);
		Schema schema = new Schema();
		schema.readFields(fragment);

		List<String> names = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		List<ObjectInspector> inspectors = new ArrayList<ObjectInspector>();
		List<Converter> converters = new ArrayList<Converter>();
		for (FieldDesc column : schema.getColumns()) {
			names.add(column.getName());
			types.add(column.getTypeInfo().getTypeName());
			ObjectInspector inspector = TypeInfoUtils.getStandardWritableObjectInspectorFromTypeInfo(column.getTypeInfo());
			inspectors.add(inspector);
			converters.add(ObjectInspectorConverters.getConverter(
					PrimitiveObjectInspectorFactory.javaStringObjectInspector, inspector));
		}
		Properties table = new Properties();
		table.setProperty(serdeConstants.LIST_COLUMNS, String.join(",", names));
		table.setProperty(serdeConstants.LIST_COLUMN_TYPES, String.join(":", types));
		ArrowColumnarBatchSerDe serde = new ArrowColumnarBatchSerDe();
		serde.initialize(conf, table);
		StructObjectInspector rowInspector = ObjectInspectorFactory.getStandardStructObjectInspector(names, inspectors);

		ArrowOutput arrow = new ArrowOutput(out);
		long rows = 0;
		try (Connection connection = DriverManager.getConnection(url, vertex(request).getUser(), "");
				Statement statement = connection.createStatement()) {
			statement.execute("USE `" + database + "`");
			try (ResultSet result = statement.executeQuery(query)) {
				for (long row = 0; result.next(); row++) {
					if (row % splits != split) continue;
					List<Object> values = new ArrayList<Object>();
					for (int column = 0; column < converters.size(); column++) {
						values.add(converters.get(column).convert(result.getString(column + 1)));
					}
					arrow.write(serde.serialize(values, rowInspector));
					rows++;
				}
			}
		}
		ArrowWrapperWritable last = serde.serialize(null, rowInspector);
		if (last.getVectorSchemaRoot().getRowCount() > 0) {
			arrow.write(last);
			last = serde.serialize(null, rowInspector);
		}
		arrow.write(last);
		arrow.channel.writeIntLittleEndian(0);
		out.flush();
		return rows;
	}

	/** An Arrow stream of batches that each come in a root of their own. */
	private static class ArrowOutput {
		final WriteChannel channel;
		boolean started;

		ArrowOutput(OutputStream out) {
			channel = new WriteChannel(Channels.newChannel(out));
		}

		void write(ArrowWrapperWritable batch) throws IOException {
			if (batch == null) return;
			VectorSchemaRoot root = batch.getVectorSchemaRoot();
			if (!started) {
				MessageSerializer.serialize(channel, root.getSchema());
				started = true;
			}
			try (ArrowRecordBatch records = new VectorUnloader(root).getRecordBatch()) {
				MessageSerializer.serialize(channel, records);
			}
		}
	}

	/** The reader's task, heartbeated until it ends, more often than the reader's liveness timeout. */
	private class Umbilical {
		private final LlapTaskUmbilicalProtocol proxy;
		private final SubmitWorkRequestProto request;
		private final TezTaskAttemptID attempt;
		private final ScheduledFuture<?> beating;
		private long requestId;

		Umbilical(SubmitWorkRequestProto request, String id) throws IOException {
			this.request = request;
			attempt = TezTaskAttemptID.fromString(id);
			proxy = RPC.getProxy(LlapTaskUmbilicalProtocol.class, LlapTaskUmbilicalProtocol.versionID,
					new InetSocketAddress(request.getAmHost(), request.getAmPort()), conf);
			long every = HiveConf.getTimeVar(conf, HiveConf.ConfVars.LLAP_DAEMON_AM_LIVENESS_CONNECTION_TIMEOUT_MS,
					TimeUnit.MILLISECONDS) / 2;
			beating = heartbeats.scheduleWithFixedDelay(() -> heartbeat(null), 0, every, TimeUnit.MILLISECONDS);
		}

		synchronized void heartbeat(Event event) {
			List<TezEvent> events = event == null ? Collections.<TezEvent>emptyList()
					: Collections.singletonList(new TezEvent(event, new EventMetaData(EventProducerConsumerType.SYSTEM,
							vertex(request).getVertexName(), null, attempt)));
			try {
				proxy.heartbeat(new TezHeartbeatRequest(requestId++, events, 0, request.getContainerIdString(), attempt,
						0, 0));
			} catch (Exception e) {
				System.out.println("heartbeat of " + attempt + ": " + e);
			}
		}

		void end(Event event) {
			beating.cancel(false);
			heartbeat(event);
			RPC.stopProxy(proxy);
		}
	}
}

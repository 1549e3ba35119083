/*
 * Stand-in for the Apache Livy REST server and the Databricks REST API (1.2 execution contexts and
 * commands; 2.0 clusters, workspace, jobs/runs and DBFS), servers that Maven Central does not serve.
 * Only the calls the project's LivyClient, DatabricksClient and DbfsClient make (see README). Started with
 * a port and a working folder, it listens on 127.0.0.1:
 *  - a Livy session and a Databricks execution context each hold one Scala interpreter, made as
 *    MainDriver makes its interpreter, with `spark` and `sc` bound to the local Spark session of
 *    this JVM (SparkSessionManager) and spark.implicits._ imported; a statement or command runs there
 *    and its reply carries what it printed. The interpreters share that Spark session; functions a
 *    statement defines reach Spark tasks only from the interpreter that started it (the tasks load
 *    classes through that interpreter's class loader);
 *  - a Livy batch runs its class in a child JVM on this JVM's class path (local Spark); a
 *    jobs/runs/submit run interprets the imported notebook source, cell by cell, in an interpreter
 *    of its own;
 *  - the workspace and DBFS are folders under the working folder; the clusters are the ids given
 *    after the folder, each RUNNING on this JVM; clusters/create adds one (RUNNING), start and restart
 *    set a cluster's state to RUNNING, delete to TERMINATED;
 *  - a Livy statement of kind sql or a command of language sql runs as Spark SQL in that Spark session;
 *    its reply carries the rows as text (and, for Livy, as application/json: schema and data).
 */
package standin.rest;

import com.ralnoro.spark.ep.MainDriver;
import com.ralnoro.spark.ep.SparkSessionManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import scala.Console$;
import scala.Function0;
import scala.tools.nsc.interpreter.IMain;
import scala.tools.nsc.interpreter.Results;

public class RestServices {

	/** A reply with an HTTP status, sent as JSON. */
	static final class Reply extends RuntimeException {
		final int status;
		final JSONObject body;

		Reply(int status, JSONObject body) {
			super(null, null, false, false);
			this.status = status;
			this.body = body;
		}
	}

	/** What a piece of code printed, and whether it ran; a SQL query's schema and rows as well. */
	static final class Outcome {
		final boolean ok;
		final String text;
		final JSONObject rows;

		Outcome(boolean ok, String text) {
			this(ok, text, null);
		}

		Outcome(boolean ok, String text, JSONObject rows) {
			this.ok = ok;
			this.text = text;
			this.rows = rows;
		}
	}

	/** One Scala interpreter, used from one thread only. */
	static final class Repl {
		final ExecutorService thread = Executors.newSingleThreadExecutor();
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		private final PrintStream console = new PrintStream(out, true, StandardCharsets.UTF_8);
		private IMain imain;
		volatile String state = "starting"; // starting, idle, busy, error, dead
		volatile String failure = "";
		volatile String appId = "";
		volatile String uiUrl = "";

		Repl() {
			thread.execute(() -> {
				try {
					imain = MainDriver.createScalaInterpreter(writer);
					Outcome bound = run("val spark = com.ralnoro.spark.ep.SparkSessionManager.getSparkSession\nval sc = spark.sparkContext\nimport spark.implicits._");
					if (!bound.ok) {
						throw new IllegalStateException(bound.text);
					}
					SparkContext sc = SparkSessionManager.getSparkContext();
					appId = sc.applicationId();
					uiUrl = sc.uiWebUrl().isDefined() ? sc.uiWebUrl().get() : "";
					state = "idle";
				} catch (Throwable t) {
					failure = t.toString();
					state = "error";
				}
			});
		}

		/** Runs on the interpreter's thread. */
		Outcome run(String code) {
			if (imain == null) {
				return new Outcome(false, "The interpreter did not start: " + failure);
			}
			out.reset();
			Results.Result result = Console$.MODULE$.withOut(console, (Function0<Results.Result>) () -> imain.interpret(code));
			writer.flush();
			console.flush();
			String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
			if (result == Results.Incomplete$.MODULE$) {
				text += "error: incomplete input\n";
			}
			return new Outcome(result == Results.Success$.MODULE$, text);
		}

		/**
		 * Runs a query as Spark SQL in the Spark session, on the interpreter's thread. Its text is a line
		 * of the column names, then a line per row, values tab-separated; its rows are {schema, data}.
		 */
		Outcome sql(String query) {
			try {
				Dataset<Row> result = SparkSessionManager.getSparkSession().sql(query);
				StringBuilder text = new StringBuilder(String.join("\t", result.columns())).append('\n');
				JSONArray data = new JSONArray();
				for (Row row : result.collectAsList()) {
					JSONArray values = new JSONArray();
					for (int i = 0; i < row.length(); i++) {
						values.put(row.get(i) == null ? JSONObject.NULL : row.get(i));
						text.append(i > 0 ? "\t" : "").append(row.get(i));
					}
					data.put(values);
					text.append('\n');
				}
				return new Outcome(true, text.toString(), object("schema", new JSONObject(result.schema().json()), "data", data));
			} catch (Exception e) {
				return new Outcome(false, e.toString());
			}
		}

		/** Queues the code (a SQL query if sql); the callbacks run on the interpreter's thread. */
		Future<?> submit(String code, boolean sql, Runnable started, java.util.function.Consumer<Outcome> finished) {
			return thread.submit(() -> {
				state = "busy";
				started.run();
				try {
					finished.accept(sql ? sql(code) : run(code));
				} finally {
					if (state.equals("busy")) {
						state = "idle";
					}
				}
			});
		}

		/** Closes the interpreter once the queued code has run. */
		void close() {
			state = "dead";
			thread.execute(() -> {
				if (imain != null) {
					imain.close();
				}
			});
			thread.shutdown();
		}
	}

	/** A Livy statement or a Databricks command. */
	static final class Statement {
		final int id;
		final String contextId;
		volatile String state = "waiting"; // waiting, running, available, cancelled
		volatile Outcome outcome;
		Future<?> future;

		Statement(int id, String contextId) {
			this.id = id;
			this.contextId = contextId;
		}
	}

	static final class Session {
		final Repl repl = new Repl();
		final String name;
		final List<Statement> statements = new ArrayList<>();

		Session(String name) {
			this.name = name;
		}
	}

	static final class Batch {
		volatile String state = "starting"; // starting, running, success, dead
		Process process;
		String name;
		String appId = "";
		String uiUrl = "";
		File log;
	}

	static final class Run {
		volatile String lifeCycle = "PENDING"; // PENDING, RUNNING, TERMINATED, INTERNAL_ERROR
		volatile String result;
		volatile String message = "";
		String name;
		String cluster;
		String notebook;
	}

	private final File root;
	private final String base;
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
	private final Map<Integer, Batch> batches = new ConcurrentHashMap<>();
	private final Map<String, Repl> contexts = new ConcurrentHashMap<>();
	private final Map<String, Statement> commands = new ConcurrentHashMap<>();
	private final Map<Integer, Run> runs = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> clusters = new ConcurrentHashMap<>();
	private final Map<String, String> notebookLanguages = new ConcurrentHashMap<>();
	private final Map<Integer, OutputStream> handles = new ConcurrentHashMap<>();

	RestServices(int port, File root, List<String> clusterIds) throws JSONException {
		this.root = root;
		this.base = "http://127.0.0.1:" + port;
		for (String id : clusterIds) {
			clusters.put(id, newCluster(id));
		}
	}

	/** A cluster record, RUNNING on this JVM. */
	private static JSONObject newCluster(String id) throws JSONException {
		String sparkVersion = org.apache.spark.package$.MODULE$.SPARK_VERSION() + "-scala"
				+ scala.util.Properties$.MODULE$.versionNumberString().replaceAll("\\.\\d+$", "");
		JSONObject cluster = new JSONObject();
		cluster.put("cluster_id", id);
		cluster.put("cluster_name", id);
		cluster.put("spark_version", sparkVersion);
		cluster.put("state", "RUNNING");
		cluster.put("state_message", "");
		cluster.put("num_workers", 0);
		cluster.put("node_type_id", "local");
		cluster.put("driver_node_type_id", "local");
		cluster.put("spark_conf", new JSONObject());
		return cluster;
	}

	// ----- HTTP -----

	void handle(HttpExchange exchange) throws IOException {
		int status;
		byte[] body;
		// No request is authenticated, because the Authorization header is never read, whereas the
		// Databricks REST API rejects a call that has no token.
		try {
			JSONObject reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), query(exchange), exchange);
			status = exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().matches("/(sessions|batches)(/\\d+/statements)?") ? 201 : 200;
			body = reply.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Reply r) {
			status = r.status;
			body = r.body.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			body = ("{\"msg\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static JSONObject json(HttpExchange exchange) throws IOException, JSONException {
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return text.isBlank() ? new JSONObject() : new JSONObject(text);
	}

	private static JSONObject object(Object... pairs) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			o.put((String) pairs[i], pairs[i + 1]);
		}
		return o;
	}

	private static Reply livyError(int status, String msg) throws JSONException {
		return new Reply(status, object("msg", msg));
	}

	private static Reply databricksError(int status, String code, String msg) throws JSONException {
		return new Reply(status, object("error_code", code, "message", msg));
	}

	private JSONObject route(String method, String path, Map<String, String> q, HttpExchange exchange) throws Exception {
		String[] p = path.replaceAll("^/+|/+$", "").split("/");
		String call = method + " " + path;
		if (p[0].equals("sessions")) {
			if (call.equals("POST /sessions")) {
				return createSession(json(exchange));
			}
			Session s = sessions.get(Integer.valueOf(p[1]));
			if (s == null) {
				throw livyError(404, "Session '" + p[1] + "' not found.");
			}
			if (p.length == 2 && method.equals("GET")) {
				return sessionJson(Integer.parseInt(p[1]), s);
			}
			if (p.length == 2 && method.equals("DELETE")) {
				sessions.remove(Integer.valueOf(p[1]));
				s.repl.close();
				return object("msg", "deleted");
			}
			if (p.length == 3 && method.equals("POST") && p[2].equals("statements")) {
				return statementJson(createStatement(s, json(exchange)));
			}
			if (p.length == 4 && method.equals("GET") && p[2].equals("statements")) {
				synchronized (s.statements) {
					int sid = Integer.parseInt(p[3]);
					if (sid < 0 || sid >= s.statements.size()) {
						throw livyError(404, "Statement not found.");
					}
					return statementJson(s.statements.get(sid));
				}
			}
		} else if (p[0].equals("batches")) {
			if (call.equals("POST /batches")) {
				return createBatch(json(exchange));
			}
			Batch b = batches.get(Integer.valueOf(p[1]));
			if (b == null) {
				throw livyError(404, "Session '" + p[1] + "' not found.");
			}
			if (p.length == 2 && method.equals("GET")) {
				return batchJson(Integer.parseInt(p[1]), b);
			}
			if (p.length == 2 && method.equals("DELETE")) {
				batches.remove(Integer.valueOf(p[1]));
				b.process.destroy();
				return object("msg", "deleted");
			}
		} else if (p[0].equals("api") && p.length >= 4) {
			String call2 = method + " " + String.join("/", java.util.Arrays.copyOfRange(p, 1, p.length));
			switch (call2) {
			case "POST 1.2/contexts/create": return createContext(json(exchange));
			case "GET 1.2/contexts/status": return object("id", q.get("contextId"), "status", contextStatus(context(q.get("contextId"))));
			case "POST 1.2/contexts/destroy": {
				String id = json(exchange).getString("contextId");
				context(id).close();
				contexts.remove(id);
				return object("id", id);
			}
			case "POST 1.2/commands/execute": return executeCommand(json(exchange));
			case "GET 1.2/commands/status": return commandJson(command(q.get("contextId"), q.get("commandId")));
			case "POST 1.2/commands/cancel": {
				JSONObject req = json(exchange);
				Statement c = command(req.getString("contextId"), req.getString("commandId"));
				if (c.future.cancel(true)) {
					c.state = "cancelled";
				}
				return object("id", req.getString("commandId"));
			}
			case "GET 2.0/clusters/get": return cluster(q.get("cluster_id"));
			case "GET 2.0/clusters/list": return object("clusters", new JSONArray(clusters.values()));
			// The given fields are merged into the stored record and its state stays as it was,
			// whereas Databricks replaces the cluster's whole specification and restarts a running
			// cluster.
			case "POST 2.0/clusters/edit": return editCluster(json(exchange));
			case "POST 2.0/clusters/create": {
				JSONObject req = json(exchange);
				String id = "cluster-" + ids.getAndIncrement();
				// The new cluster is RUNNING at once and nothing is provisioned, whereas
				// Databricks first reports it as PENDING while it starts.
				clusters.put(id, newCluster(id));
				editCluster(req.put("cluster_id", id));
				return object("cluster_id", id);
			}
			// Start and restart set the state directly, with no PENDING or RESTARTING step in
			// between, and they are accepted whatever the current state is.
			case "POST 2.0/clusters/start":
			case "POST 2.0/clusters/restart": return clusterState(json(exchange), "RUNNING");
			case "POST 2.0/clusters/delete": return clusterState(json(exchange), "TERMINATED");
			case "POST 2.0/workspace/mkdirs": {
				File dir = workspace(json(exchange).getString("path"));
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw databricksError(400, "RESOURCE_ALREADY_EXISTS", "Cannot create " + dir);
				}
				return new JSONObject();
			}
			case "POST 2.0/workspace/import": return importNotebook(json(exchange));
			case "POST 2.0/workspace/delete": {
				JSONObject req = json(exchange);
				return deleteObject(workspace(req.getString("path")), req, true);
			}
			case "GET 2.0/workspace/get-status": return workspaceStatus(q.get("path"));
			case "POST 2.0/jobs/runs/submit": return submitRun(json(exchange));
			case "GET 2.0/jobs/runs/get": return runJson(Integer.parseInt(q.get("run_id")));
			case "GET 2.0/dbfs/get-status": return dbfsStatus(q.get("path"), existing(dbfs(q.get("path"))));
			case "POST 2.0/dbfs/mkdirs": {
				File dir = dbfs(json(exchange).getString("path"));
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw databricksError(400, "RESOURCE_ALREADY_EXISTS", "A file exists at " + dir);
				}
				return new JSONObject();
			}
			case "POST 2.0/dbfs/create": return createHandle(json(exchange));
			// A block of any size is written, whereas DBFS rejects a block larger than 1 MB.
			case "POST 2.0/dbfs/add-block": {
				JSONObject req = json(exchange);
				handle(req.getInt("handle")).write(Base64.getDecoder().decode(req.getString("data")));
				return new JSONObject();
			}
			case "POST 2.0/dbfs/close": {
				int h = json(exchange).getInt("handle");
				handle(h).close();
				handles.remove(h);
				return new JSONObject();
			}
			case "POST 2.0/dbfs/delete": {
				JSONObject req = json(exchange);
				return deleteObject(dbfs(req.getString("path")), req, false);
			}
			case "GET 2.0/dbfs/list": return listDbfs(q.get("path"));
			case "GET 2.0/dbfs/read": return readDbfs(q);
			case "POST 2.0/dbfs/put": return putDbfs(exchange);
			default:
			}
		}
		throw new Reply(404, object("error_code", "ENDPOINT_NOT_FOUND", "msg", "No API found for '" + call + "'",
				"message", "No API found for '" + call + "'"));
	}

	// ----- Livy -----

	private JSONObject createSession(JSONObject req) throws Exception {
		// Only kind and name are read. Livy's other session fields, such as conf, jars and
		// driverMemory, are ignored, because every session runs on this JVM's shared Spark
		// session.
		if (!req.optString("kind", "spark").equals("spark")) {
			throw livyError(400, "Session kind '" + req.optString("kind") + "' is not supported here; only spark (Scala).");
		}
		int id = ids.getAndIncrement();
		Session s = new Session(req.optString("name", null));
		sessions.put(id, s);
		return sessionJson(id, s);
	}

	private JSONObject sessionJson(int id, Session s) throws JSONException {
		JSONObject o = object("id", id, "name", s.name == null ? JSONObject.NULL : s.name, "kind", "spark", "state", s.repl.state,
				"appId", s.repl.appId, "appInfo", object("driverLogUrl", JSONObject.NULL, "sparkUiUrl", s.repl.uiUrl));
		// The log holds at most the interpreter's start failure, whereas Livy returns lines of the
		// session's driver log.
		o.put("log", new JSONArray(s.repl.failure.isEmpty() ? List.of() : List.of(s.repl.failure)));
		return o;
	}

	private Statement createStatement(Session s, JSONObject req) throws Exception {
		String kind = req.optString("kind", "spark");
		if (!kind.equals("spark") && !kind.equals("sql")) {
			throw livyError(400, "Statement kind '" + kind + "' is not supported here; only spark (Scala) and sql.");
		}
		if (!s.repl.state.equals("idle") && !s.repl.state.equals("busy")) {
			throw livyError(400, "Session is in state " + s.repl.state);
		}
		synchronized (s.statements) {
			Statement st = new Statement(s.statements.size(), null);
			s.statements.add(st);
			st.future = s.repl.submit(req.getString("code"), kind.equals("sql"), () -> st.state = "running", outcome -> {
				st.outcome = outcome;
				st.state = "available";
			});
			return st;
		}
	}

	private static JSONObject statementJson(Statement st) throws JSONException {
		JSONObject output = null;
		Outcome outcome = st.outcome;
		if (outcome != null && outcome.ok) {
			output = object("status", "ok", "execution_count", st.id, "data", object("text/plain", outcome.text));
			if (outcome.rows != null) {
				output.getJSONObject("data").put("application/json", outcome.rows);
			}
		} else if (outcome != null) {
			String[] lines = outcome.text.split("\n");
			JSONArray traceback = new JSONArray();
			for (String line : lines) {
				traceback.put(line + "\n");
			}
			output = object("status", "error", "execution_count", st.id, "ename", "Error", "evalue", lines[0], "traceback", traceback);
		}
		// Progress is only 0.0 or 1.0, whereas Livy reports the running job's progress between
		// them.
		return object("id", st.id, "state", st.state, "output", output == null ? JSONObject.NULL : output,
				"progress", st.state.equals("available") ? 1.0 : 0.0);
	}

	private JSONObject createBatch(JSONObject req) throws Exception {
		int id = ids.getAndIncrement();
		Batch b = new Batch();
		b.name = req.optString("name", null);
		List<String> command = new ArrayList<>();
		// The request's file, jars, pyFiles and resource fields are never read. Conf entries that
		// do not start with "spark." are dropped, and spark.master always comes from this JVM.
		// Livy, by contrast, launches the given file through spark-submit.
		command.add(System.getProperty("java.home") + "/bin/java");
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (!arg.startsWith("-agentlib") && !arg.startsWith("-Dspark.")) {
				command.add(arg);
			}
		}
		JSONObject conf = req.optJSONObject("conf");
		for (Iterator<?> keys = conf == null ? List.of().iterator() : conf.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			if (key.startsWith("spark.") && !key.equals("spark.master") && !key.equals("spark.ui.port")) {
				command.add("-D" + key + "=" + conf.getString(key));
			}
		}
		command.add("-Dspark.master=" + System.getProperty("spark.master"));
		try (ServerSocket free = new ServerSocket(0)) {
			command.add("-Dspark.ui.port=" + free.getLocalPort());
			b.uiUrl = "http://127.0.0.1:" + free.getLocalPort();
		}
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(req.getString("className"));
		JSONArray args = req.optJSONArray("args");
		for (int i = 0; args != null && i < args.length(); i++) {
			command.add(args.getString(i));
		}
		File dir = new File(root, "batches");
		dir.mkdirs();
		b.log = new File(dir, "batch-" + id + ".log");
		b.process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(b.log).start();
		b.appId = "process-" + b.process.pid();
		batches.put(id, b);
		b.state = "running";
		b.process.onExit().thenAccept(p -> b.state = p.exitValue() == 0 ? "success" : "dead");
		return batchJson(id, b);
	}

	private static JSONObject batchJson(int id, Batch b) throws IOException, JSONException {
		List<String> lines = Files.readAllLines(b.log.toPath(), StandardCharsets.ISO_8859_1);
		return object("id", id, "name", b.name == null ? JSONObject.NULL : b.name, "state", b.state, "appId", b.appId,
				"appInfo", object("driverLogUrl", b.log.getPath(), "sparkUiUrl", b.uiUrl),
				"log", new JSONArray(lines.subList(Math.max(0, lines.size() - 20), lines.size())));
	}

	// ----- Databricks 1.2: execution contexts and commands -----

	private JSONObject cluster(String id) throws JSONException {
		JSONObject c = clusters.get(id);
		if (c == null) {
			throw databricksError(400, "INVALID_PARAMETER_VALUE", "Cluster " + id + " does not exist");
		}
		return c;
	}

	private Repl context(String id) throws JSONException {
		Repl r = id == null ? null : contexts.get(id);
		if (r == null) {
			throw databricksError(404, "RESOURCE_DOES_NOT_EXIST", "Context " + id + " does not exist");
		}
		return r;
	}

	private static String contextStatus(Repl r) {
		return r.state.equals("starting") ? "Pending" : r.state.equals("error") ? "Error" : "Running";
	}

	private JSONObject createContext(JSONObject req) throws JSONException {
		cluster(req.getString("clusterId"));
		if (!req.getString("language").equals("scala")) {
			throw databricksError(400, "INVALID_PARAMETER_VALUE", "Language " + req.getString("language") + " is not supported here; only scala.");
		}
		String id = String.valueOf(ids.getAndIncrement());
		contexts.put(id, new Repl());
		return object("id", id);
	}

	private JSONObject executeCommand(JSONObject req) throws JSONException {
		cluster(req.getString("clusterId"));
		Repl r = context(req.getString("contextId"));
		String language = req.getString("language");
		if (!language.equals("scala") && !language.equals("sql")) {
			throw databricksError(400, "INVALID_PARAMETER_VALUE", "Language " + language + " is not supported here; only scala and sql.");
		}
		Statement c = new Statement(ids.getAndIncrement(), req.getString("contextId"));
		commands.put(String.valueOf(c.id), c);
		c.future = r.submit(req.getString("command"), language.equals("sql"), () -> c.state = "running", outcome -> {
			c.outcome = outcome;
			c.state = "available";
		});
		return object("id", String.valueOf(c.id));
	}

	private Statement command(String contextId, String commandId) throws JSONException {
		Statement c = commandId == null ? null : commands.get(commandId);
		if (c == null || !c.contextId.equals(contextId)) {
			throw databricksError(404, "RESOURCE_DOES_NOT_EXIST", "Command " + commandId + " does not exist");
		}
		return c;
	}

	private static JSONObject commandJson(Statement c) throws JSONException {
		String status = c.state.equals("waiting") ? "Queued" : c.state.equals("running") ? "Running"
				: c.state.equals("cancelled") ? "Cancelled" : "Finished";
		Object results = JSONObject.NULL;
		if (c.state.equals("cancelled")) {
			results = object("resultType", "error", "summary", "Command cancelled", "cause", "Command cancelled");
		} else if (c.outcome != null && c.outcome.ok) {
			// A SQL command's rows come back as resultType text: a header line followed by
			// tab-separated rows. Databricks returns resultType table, with a schema and data, for
			// SQL.
			results = object("resultType", "text", "data", c.outcome.text);
		} else if (c.outcome != null) {
			results = object("resultType", "error", "summary", c.outcome.text.split("\n")[0], "cause", c.outcome.text);
		}
		return object("id", String.valueOf(c.id), "status", status, "results", results);
	}

	// ----- Databricks 2.0: clusters, workspace, jobs -----

	private JSONObject editCluster(JSONObject req) throws JSONException {
		JSONObject c = cluster(req.getString("cluster_id"));
		for (Iterator<?> keys = req.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			c.put(key, req.get(key));
		}
		return new JSONObject();
	}

	private JSONObject clusterState(JSONObject req, String state) throws JSONException {
		cluster(req.getString("cluster_id")).put("state", state);
		return new JSONObject();
	}

	private File workspace(String path) {
		return new File(new File(root, "workspace"), path);
	}

	private JSONObject importNotebook(JSONObject req) throws IOException, JSONException {
		File notebook = workspace(req.getString("path"));
		if (!notebook.getParentFile().isDirectory()) {
			throw databricksError(404, "RESOURCE_DOES_NOT_EXIST", "The parent folder of " + req.getString("path") + " does not exist");
		}
		if (notebook.exists() && !req.optBoolean("overwrite", false)) {
			throw databricksError(400, "RESOURCE_ALREADY_EXISTS", req.getString("path") + " already exists");
		}
		// The import's format field is ignored and the decoded content is stored as it is, whereas
		// Databricks converts SOURCE, HTML, JUPYTER and DBC content by that field.
		Files.write(notebook.toPath(), Base64.getDecoder().decode(req.getString("content")));
		notebookLanguages.put(req.getString("path"), req.optString("language", "SCALA"));
		return new JSONObject();
	}

	private JSONObject deleteObject(File target, JSONObject req, boolean workspace) throws IOException, JSONException {
		if (!target.exists()) {
			if (workspace) {
				throw databricksError(404, "RESOURCE_DOES_NOT_EXIST", req.getString("path") + " does not exist");
			}
			return new JSONObject();
		}
		String[] children = target.list();
		if (children != null && children.length > 0 && !req.optBoolean("recursive", false)) {
			throw databricksError(400, "DIRECTORY_NOT_EMPTY", req.getString("path") + " is not empty");
		}
		try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(target.toPath())) {
			walk.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		notebookLanguages.remove(req.getString("path"));
		return new JSONObject();
	}

	private JSONObject workspaceStatus(String path) throws JSONException {
		File f = workspace(path);
		if (!f.exists()) {
			throw databricksError(404, "RESOURCE_DOES_NOT_EXIST", "Path (" + path + ") doesn't exist.");
		}
		JSONObject o = object("path", path, "object_type", f.isDirectory() ? "DIRECTORY" : "NOTEBOOK");
		if (!f.isDirectory()) {
			o.put("language", notebookLanguages.getOrDefault(path, "SCALA"));
		}
		return o;
	}

	private JSONObject submitRun(JSONObject req) throws IOException, JSONException {
		Run run = new Run();
		run.cluster = req.getString("existing_cluster_id");
		cluster(run.cluster);
		// Only notebook_path is read from notebook_task. base_parameters never reach the notebook,
		// and new_cluster is not supported, because existing_cluster_id is required here.
		run.notebook = req.getJSONObject("notebook_task").getString("notebook_path");
		run.name = req.optString("run_name", "Untitled");
		File notebook = workspace(run.notebook);
		if (!notebook.isFile()) {
			throw databricksError(400, "INVALID_PARAMETER_VALUE", "Notebook " + run.notebook + " does not exist");
		}
		String source = new String(Files.readAllBytes(notebook.toPath()), StandardCharsets.UTF_8);
		int id = ids.getAndIncrement();
		runs.put(id, run);
		File dir = new File(root, "runs");
		dir.mkdirs();
		File output = new File(dir, "run-" + id + ".out");
		new Thread(() -> runNotebook(run, source, output), "run-" + id).start();
		return object("run_id", id, "number_in_job", id);
	}

	/** Interprets the notebook cell by cell in an interpreter of its own; the printed output goes to runs/run-N.out. */
	private static void runNotebook(Run run, String source, File output) {
		Repl repl = new Repl();
		try (OutputStream out = new FileOutputStream(output)) {
			while (repl.state.equals("starting")) {
				Thread.sleep(100);
			}
			if (repl.state.equals("error")) {
				run.message = repl.failure;
				run.lifeCycle = "INTERNAL_ERROR";
				return;
			}
			run.lifeCycle = "RUNNING";
			for (String cell : source.split("(?m)^// COMMAND -+\\s*$")) {
				Outcome outcome = repl.thread.submit(() -> repl.run(cell)).get();
				out.write(outcome.text.getBytes(StandardCharsets.UTF_8));
				if (!outcome.ok) {
					run.message = outcome.text;
					run.result = "FAILED";
					break;
				}
			}
			if (run.result == null) {
				run.result = "SUCCESS";
			}
			run.lifeCycle = "TERMINATED";
		} catch (Exception e) {
			run.message = e.toString();
			run.lifeCycle = "INTERNAL_ERROR";
		} finally {
			repl.close();
		}
	}

	private JSONObject runJson(int id) throws JSONException {
		Run run = runs.get(id);
		if (run == null) {
			throw databricksError(400, "INVALID_PARAMETER_VALUE", "Run " + id + " does not exist.");
		}
		JSONObject state = object("life_cycle_state", run.lifeCycle, "state_message", run.message);
		if (run.result != null && run.lifeCycle.equals("TERMINATED")) {
			state.put("result_state", run.result);
		}
		// run_page_url points back at this JSON call rather than at a run page.
		return object("run_id", id, "run_name", run.name, "state", state,
				"cluster_instance", object("cluster_id", run.cluster),
				"task", object("notebook_task", object("notebook_path", run.notebook)),
				"run_page_url", base + "/api/2.0/jobs/runs/get?run_id=" + id);
	}

	// ----- DBFS -----

	private File dbfs(String path) {
		return new File(new File(root, "dbfs"), path.replaceFirst("^dbfs:", ""));
	}

	private static File existing(File f) throws JSONException {
		if (!f.exists()) {
			throw databricksError(404, "RESOURCE_DOES_NOT_EXIST", "No file or directory exists on path " + f + ".");
		}
		return f;
	}

	private static JSONObject dbfsStatus(String path, File f) throws JSONException {
		return object("path", path, "is_dir", f.isDirectory(), "file_size", f.isDirectory() ? 0 : f.length());
	}

	private JSONObject createHandle(JSONObject req) throws IOException, JSONException {
		File f = dbfs(req.getString("path"));
		if (f.exists() && !req.optBoolean("overwrite", false)) {
			throw databricksError(400, "RESOURCE_ALREADY_EXISTS", "A file or directory already exists at the input path " + req.getString("path") + ".");
		}
		f.getParentFile().mkdirs();
		int handle = ids.getAndIncrement();
		handles.put(handle, new FileOutputStream(f));
		return object("handle", handle);
	}

	private OutputStream handle(int handle) throws JSONException {
		OutputStream os = handles.get(handle);
		if (os == null) {
			throw databricksError(404, "RESOURCE_DOES_NOT_EXIST", "Handle " + handle + " does not exist.");
		}
		return os;
	}

	private JSONObject listDbfs(String path) throws JSONException {
		File f = existing(dbfs(path));
		JSONArray files = new JSONArray();
		if (f.isDirectory()) {
			for (String name : f.list()) {
				files.put(dbfsStatus(path.replaceAll("/$", "") + "/" + name, new File(f, name)));
			}
		} else {
			files.put(dbfsStatus(path, f));
		}
		return object("files", files);
	}

	private JSONObject readDbfs(Map<String, String> q) throws IOException, JSONException {
		byte[] all = Files.readAllBytes(existing(dbfs(q.get("path"))).toPath());
		// No length is rejected and the read stops at the end of the file, whereas DBFS refuses
		// reads longer than 1 MB.
		int offset = (int) Math.min(all.length, Long.parseLong(q.getOrDefault("offset", "0")));
		int length = (int) Math.min(all.length - offset, Long.parseLong(q.getOrDefault("length", "524288")));
		byte[] data = java.util.Arrays.copyOfRange(all, offset, offset + length);
		return object("bytes_read", length, "data", Base64.getEncoder().encodeToString(data));
	}

	/** multipart/form-data with the parts contents (the file), path and overwrite. */
	private JSONObject putDbfs(HttpExchange exchange) throws IOException, JSONException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] delimiter = ("--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			String name = headers.replaceFirst("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
			parts.put(name, java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			at = next;
		}
		if (!parts.containsKey("path") || !parts.containsKey("contents")) {
			throw databricksError(400, "INVALID_PARAMETER_VALUE", "The parts path and contents are required.");
		}
		String path = new String(parts.get("path"), StandardCharsets.UTF_8);
		File f = dbfs(path);
		boolean overwrite = parts.containsKey("overwrite") && new String(parts.get("overwrite"), StandardCharsets.UTF_8).equals("true");
		if (f.exists() && !overwrite) {
			throw databricksError(400, "RESOURCE_ALREADY_EXISTS", "A file or directory already exists at the input path " + path + ".");
		}
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), parts.get("contents"));
		return new JSONObject();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Arguments: port, working folder, then the cluster ids to serve. Runs until killed. */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: RestServices <port> <working folder> [<cluster id> ...]");
			System.exit(2);
		}
		if (System.getProperty("spark.master") == null) {
			System.setProperty("spark.master", "local[*]");
		}
		int port = Integer.parseInt(args[0]);
		File root = new File(args[1]).getAbsoluteFile();
		root.mkdirs();
		RestServices services = new RestServices(port, root, java.util.Arrays.asList(args).subList(2, args.length));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", services::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> services.batches.values().forEach(b -> b.process.destroy())));
		server.start();
		System.out.println("Livy and Databricks stand-in listening on " + services.base + ", folder " + root
				+ ", clusters " + services.clusters.keySet());
	}
}

/*
 * Runs mongo-java-server's in-memory backend on a local port and intercepts mapReduce. For that
 * command it runs the map, reduce and optional finalize JavaScript with Rhino over the matching
 * documents and returns the grouped results inline.
 */
package stubs;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerException;
import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server (none is packaged for Debian): the in-memory server of
 * mongo-java-server on 127.0.0.1, with the mapReduce command (inline output) added, run by the
 * Rhino JavaScript engine. Usage: java -cp navajo-stubs.jar stubs.MongoStandIn [port]
 * (default 27017). It has no capped collections, tailable cursors, collMod, $where, validators
 * or TTL indexes.
 */
public class MongoStandIn extends MemoryBackend {

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MongoStandIn());
		server.bind(new InetSocketAddress("127.0.0.1", port));
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		System.out.println("Mongo stand-in listening on 127.0.0.1:" + port);
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		if (!command.equalsIgnoreCase("mapReduce")) {
			return super.handleCommand(channel, databaseName, command, query);
		}
		// Only query, map, reduce and finalize are read: out, sort, limit, scope and jsMode are
		// ignored, so results always come back inline, where MongoDB would honour those options.
		Object filter = query.get("query");
		Iterable<Document> documents = resolveDatabase(databaseName).resolveCollection((String) query.get(command), false)
				.handleQuery(filter instanceof Document ? (Document) filter : new Document());
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			Map<Object, List<Object>> emitted = new LinkedHashMap<>();
			scope.put("emit", scope, new BaseFunction() {
				@Override
				public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
					emitted.computeIfAbsent(toJava(args[0]), k -> new ArrayList<>()).add(toJava(args[1]));
					return Context.getUndefinedValue();
				}
			});
			Function map = function(cx, scope, query.get("map"));
			for (Document document : documents) {
				map.call(cx, scope, (Scriptable) toJs(cx, scope, document), new Object[0]);
			}
			Function reduce = function(cx, scope, query.get("reduce"));
			Function finalize = query.get("finalize") == null ? null : function(cx, scope, query.get("finalize"));
			List<Document> results = new ArrayList<>();
			for (Map.Entry<Object, List<Object>> e : emitted.entrySet()) {
				Object key = toJs(cx, scope, e.getKey());
				Object value = e.getValue().size() == 1 ? toJs(cx, scope, e.getValue().get(0))
						: reduce.call(cx, scope, scope, new Object[] { key, toJs(cx, scope, e.getValue()) });
				if (finalize != null) {
					value = finalize.call(cx, scope, scope, new Object[] { key, value });
				}
				results.add(new Document("_id", e.getKey()).append("value", toJava(value)));
			}
			return new Document("results", results).append("ok", 1.0);
		} catch (RhinoException e) {
			throw new MongoServerException("mapReduce failed: " + e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}

	private static Function function(Context cx, Scriptable scope, Object code) {
		String source = code instanceof BsonJavaScript ? ((BsonJavaScript) code).getCode() : String.valueOf(code);
		return cx.compileFunction(scope, source, "mapReduce", 1, null);
	}

	/**
	 * A document, list or value as JavaScript: dates become Date objects, numbers JS numbers.
	 */
	private static Object toJs(Context cx, Scriptable scope, Object value) {
		if (value instanceof Document) {
			Scriptable object = cx.newObject(scope);
			((Document) value).forEach((k, v) -> object.put(k, object, toJs(cx, scope, v)));
			return object;
		}
		if (value instanceof List) {
			return cx.newArray(scope, ((List<?>) value).stream().map(v -> toJs(cx, scope, v)).toArray());
		}
		if (value instanceof Instant) {
			return cx.newObject(scope, "Date", new Object[] { (double) ((Instant) value).toEpochMilli() });
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		return value instanceof Boolean || value instanceof String || value == null ? value : value.toString();
	}

	/**
	 * A JavaScript value as BSON: numbers are doubles, as MongoDB stores them.
	 */
	private static Object toJava(Object value) {
		if (value instanceof NativeArray) {
			List<Object> list = new ArrayList<>();
			((NativeArray) value).forEach(v -> list.add(toJava(v)));
			return list;
		}
		if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName())) {
			return Instant.ofEpochMilli((long) Context.toNumber(value));
		}
		if (value instanceof Scriptable) {
			Scriptable object = (Scriptable) value;
			Document document = new Document();
			for (Object id : object.getIds()) {
				Object v = id instanceof Number ? object.get(((Number) id).intValue(), object) : object.get(id.toString(), object);
				document.put(id.toString(), toJava(v));
			}
			return document;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		return value instanceof Boolean ? value : null;
	}
}

package stubs;

import java.net.InetSocketAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server (none is packaged for Debian): the in-memory server of
 * mongo-java-server on 127.0.0.1. Usage: java -cp navajo-stubs.jar stubs.MongoStandIn [port]
 * (default 27017). It has no mapReduce, capped collections, tailable cursors, collMod, $where,
 * validators or TTL indexes.
 */
public class MongoStandIn {

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(new InetSocketAddress("127.0.0.1", port));
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		System.out.println("Mongo stand-in listening on 127.0.0.1:" + port);
	}
}

package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.hsqldb.server.Server;

/**
 * Stand-in for the Oracle database of the replication (see README): HSQLDB 2.7 in memory, in its
 * Oracle syntax mode, as a server on 127.0.0.1 (database "repl"). User and schema NAVAJO
 * (password navajo), as an Oracle user owns its schema, with the dictionary views the replication
 * reads (user_triggers, user_indexes). Further arguments: SQL files run as NAVAJO at start, one
 * statement per line.
 */
public class OracleStandIn {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1521;
		// made in this JVM first, then served: the server's port opens when the database is ready
		String url = "jdbc:hsqldb:mem:repl;sql.syntax_ora=true";
		try (Connection sa = DriverManager.getConnection(url, "SA", ""); Statement st = sa.createStatement()) {
			st.execute("CREATE USER NAVAJO PASSWORD 'navajo' ADMIN");
			st.execute("CREATE SCHEMA NAVAJO AUTHORIZATION NAVAJO");
			st.execute("ALTER USER NAVAJO SET INITIAL SCHEMA NAVAJO");
			st.execute("CREATE VIEW NAVAJO.USER_TRIGGERS AS SELECT TRIGGER_NAME, EVENT_OBJECT_TABLE AS TABLE_NAME FROM INFORMATION_SCHEMA.TRIGGERS"
					+ " WHERE TRIGGER_SCHEMA = 'NAVAJO'");
			st.execute("CREATE VIEW NAVAJO.USER_INDEXES AS SELECT DISTINCT INDEX_NAME, TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO"
					+ " WHERE TABLE_SCHEM = 'NAVAJO'");
		}
		try (Connection navajo = DriverManager.getConnection(url, "NAVAJO", "navajo"); Statement st = navajo.createStatement()) {
			for (int i = 1; i < args.length; i++) {
				for (String line : Files.readAllLines(Path.of(args[i]))) {
					if (!line.isBlank() && !line.startsWith("--")) {
						st.execute(line);
					}
				}
			}
		}
		Server server = new Server();
		server.setLogWriter(null);
		server.setAddress("127.0.0.1");
		server.setPort(port);
		server.setDatabaseName(0, "repl");
		server.setDatabasePath(0, "mem:repl");
		server.setSilent(true);
		server.start();
		System.out.println("Oracle stand-in (HSQLDB) on jdbc:hsqldb:hsql://127.0.0.1:" + port + "/repl");
	}
}

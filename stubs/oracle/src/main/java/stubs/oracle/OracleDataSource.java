/*
 * Hands out HSQLDB connections wrapped in proxies whose plain statements turn one fixed form of
 * Oracle trigger DDL into one HSQLDB trigger per IF branch, while every other call goes through to
 * HSQLDB unchanged.
 */
package stubs.oracle;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;

/**
 * Stand-in for the Oracle datasource of the replication (see README): connections to the Oracle
 * stand-in (HSQLDB in Oracle syntax mode; settings name, url, user, password). HSQLDB has no
 * PL/SQL, so a statement "CREATE OR REPLACE TRIGGER name AFTER INSERT OR UPDATE OR DELETE ON table
 * FOR EACH ROW BEGIN IF INSERTING THEN stmt; END IF; ... END;" becomes one HSQLDB trigger per
 * event (the first named name, the others name_U and name_D), with :NEW/:OLD as the new/old row
 * and DBMS_TRANSACTION.LOCAL_TRANSACTION_ID(TRUE) as TRANSACTION_ID().
 */
public class OracleDataSource implements DataSource {

	/**
	 * Only this exact form, with unqualified names and IF branches, is translated; any other
	 * trigger SQL reaches HSQLDB unchanged, unlike Oracle, which compiles any PL/SQL trigger.
	 */
	private static final Pattern TRIGGER = Pattern.compile("CREATE OR REPLACE TRIGGER (\\w+) AFTER INSERT OR UPDATE OR DELETE ON (\\w+) FOR EACH ROW\\s+BEGIN(.*)END;",
			Pattern.DOTALL);
	private static final Pattern BRANCH = Pattern.compile("IF (INSERTING|UPDATING|DELETING) THEN (.*?); END IF;", Pattern.DOTALL);

	private static final Map<String, String> EVENTS = Map.of("INSERTING", "INSERT", "UPDATING", "UPDATE", "DELETING", "DELETE");

	private final JDBCDataSource hsqldb = new JDBCDataSource();

	public void activate(Map<String, Object> settings) {
		hsqldb.setUrl((String) settings.get("url"));
		hsqldb.setUser((String) settings.get("user"));
		hsqldb.setPassword((String) settings.get("password"));
	}

	@Override
	public Connection getConnection() throws SQLException {
		return wrap(hsqldb.getConnection());
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return wrap(hsqldb.getConnection(username, password));
	}

	private static Connection wrap(Connection connection) {
		return (Connection) Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			Object result = invoke(method, connection, args);
			// Only createStatement results are wrapped, so trigger DDL sent through
			// prepareStatement or prepareCall reaches HSQLDB untranslated.
			return method.getName().equals("createStatement") ? wrap((Statement) result) : result;
		});
	}

	private static Statement wrap(Statement statement) {
		return (Statement) Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(), new Class<?>[] { Statement.class }, (proxy, method, args) -> {
			if (method.getName().startsWith("execute") && args != null && args[0] instanceof String) {
				Matcher trigger = TRIGGER.matcher(((String) args[0]).trim());
				if (trigger.matches()) {
					createTriggers(statement, trigger.group(1), trigger.group(2), trigger.group(3));
					return method.getReturnType() == boolean.class ? Boolean.FALSE : (Object) 0;
				}
			}
			return invoke(method, statement, args);
		});
	}

	private static void createTriggers(Statement statement, String name, String table, String body) throws SQLException {
		Matcher branch = BRANCH.matcher(body);
		while (branch.find()) {
			String event = EVENTS.get(branch.group(1));
			String triggerName = event.equals("INSERT") ? name : name + "_" + event.charAt(0);
			String rows = event.equals("INSERT") ? "NEW ROW AS NEWROW" : event.equals("DELETE") ? "OLD ROW AS OLDROW" : "OLD ROW AS OLDROW NEW ROW AS NEWROW";
			String action = branch.group(2).replace(":NEW.", "NEWROW.").replace(":OLD.", "OLDROW.").replace("DBMS_TRANSACTION.LOCAL_TRANSACTION_ID(TRUE)",
					"TRANSACTION_ID()");
			statement.execute("DROP TRIGGER " + triggerName + " IF EXISTS");
			statement.execute("CREATE TRIGGER " + triggerName + " AFTER " + event + " ON " + table + " REFERENCING " + rows + " FOR EACH ROW " + action);
		}
	}

	private static Object invoke(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return hsqldb.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		hsqldb.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		hsqldb.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return hsqldb.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException("not a wrapper");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return false;
	}
}

/*
 * Exposes a pooled PostgreSQL connection source through the standard DataSource interface, backed
 * by a commons-dbcp2 BasicDataSource. activate builds the pool from the url, user and password
 * entries of a settings map, and deactivate closes it. All methods except getParentLogger forward
 * to the pool, so activate must run first; after deactivate the field is null and those calls
 * throw NullPointerException.
 */
package com.priverix.navajo.resource.jdbc.postgresql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.postgresql.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresqlWrapped implements DataSource {

	private static final Logger logger = LoggerFactory.getLogger(PostgresqlWrapped.class);

	private BasicDataSource pool;

	public void activate(Map<String, Object> settings) {
		pool = new BasicDataSource();
		pool.setDriverClassName("org.postgresql.Driver");
		// Makes dbcp load the driver class by name from the same loader that supplied the imported
		// Driver.
		pool.setDriverClassLoader(Driver.class.getClassLoader());

		String url = (String) settings.get("url");
		String user = (String) settings.get("user");
		String password = (String) settings.get("password");

		// Absent keys leave the pool defaults in place; a non-String value fails at the casts
		// above with ClassCastException.
		if (url != null) {
			pool.setUrl(url);
		}
		if (user != null) {
			pool.setUsername(user);
		}
		if (password != null) {
			pool.setPassword(password);
		}

		// Starts with 2 connections, allows at most 10 open, and keeps between 1 and 5 idle.
		pool.setInitialSize(2);
		pool.setMaxTotal(10);
		pool.setMaxIdle(5);
		pool.setMinIdle(1);
		// Each borrowed connection is checked with SELECT 1 first, so broken ones are not handed
		// out.
		pool.setTestOnBorrow(true);
		pool.setValidationQuery("SELECT 1");

		logger.info("Created PostgreSQL connection pool for: {}", url);
	}

	public void deactivate() {
		if (pool != null) {
			try {
				pool.close();
			} catch (SQLException e) {
				logger.error("Error closing PostgreSQL connection pool", e);
			}
			// Clearing the field even when close failed makes a repeated deactivate a no-op.
			pool = null;
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		return pool.getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return pool.getConnection(username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return pool.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter pw) throws SQLException {
		pool.setLogWriter(pw);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return pool.getLoginTimeout();
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		pool.setLoginTimeout(seconds);
	}

	@Override
	public boolean isWrapperFor(Class<?> c) throws SQLException {
		return pool.isWrapperFor(c);
	}

	@Override
	public <T> T unwrap(Class<T> c) throws SQLException {
		return pool.unwrap(c);
	}

	@Override
	public java.util.logging.Logger getParentLogger() {
		return null;
	}
}

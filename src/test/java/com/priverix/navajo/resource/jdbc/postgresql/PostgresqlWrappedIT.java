/*
 * Gets the DataSource the runtime registers with name=default and runs one query on it, checking
 * that it connects as user navajo and that the server computes 40 + 2 as 42.
 */
package com.priverix.navajo.resource.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.it.NavajoRuntime;

class PostgresqlWrappedIT {

	@Test
	void configuredPoolRunsQueriesOnLocalPostgres() throws Exception {
		DataSource ds = NavajoRuntime.service(DataSource.class, "(name=default)");
		try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("select current_user, 40 + 2")) {
			rs.next();
			assertEquals("navajo", rs.getString(1));
			assertEquals(42, rs.getInt(2));
		}
	}
}

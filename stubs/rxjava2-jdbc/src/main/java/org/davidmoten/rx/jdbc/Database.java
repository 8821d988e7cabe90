/*
 * Stand-in for the rxjava2-jdbc library (not served here; see README): the members the
 * replication code calls. A select runs on the subscribing thread and emits one mapped item per
 * row as the subscriber requests them; an update runs when the Completable is subscribed.
 */
package org.davidmoten.rx.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import io.reactivex.Completable;
import io.reactivex.Flowable;

public final class Database {

	private final DataSource dataSource;

	private Database(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public static Database fromBlocking(DataSource dataSource) {
		return new Database(dataSource);
	}

	public SelectBuilder select(String sql) {
		return new SelectBuilder(sql);
	}

	public UpdateBuilder update(String sql) {
		return new UpdateBuilder(sql);
	}

	public interface ResultSetMapper<T> {
		T apply(ResultSet rs) throws SQLException;
	}

	private PreparedStatement prepare(Connection connection, String sql, List<?> parameters) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < parameters.size(); i++) {
			ps.setObject(i + 1, parameters.get(i));
		}
		return ps;
	}

	public final class SelectBuilder {
		private final String sql;
		private List<?> parameters = List.of();
		private int fetchSize = 0;

		private SelectBuilder(String sql) {
			this.sql = sql;
		}

		public SelectBuilder fetchSize(int size) {
			this.fetchSize = size;
			return this;
		}

		public SelectBuilder parameters(List<?> values) {
			this.parameters = values;
			return this;
		}

		public SelectBuilder parameters(Object... values) {
			return parameters(Arrays.asList(values));
		}

		public <T> Flowable<T> get(ResultSetMapper<? extends T> mapper) {
			return Flowable.generate(() -> {
				Connection connection = dataSource.getConnection();
				try {
					PreparedStatement ps = prepare(connection, sql, parameters);
					ps.setFetchSize(fetchSize);
					return new Cursor(connection, ps.executeQuery());
				} catch (SQLException e) {
					connection.close();
					throw e;
				}
			}, (Cursor cursor, io.reactivex.Emitter<T> emitter) -> {
				if (cursor.rs.next()) {
					emitter.onNext(mapper.apply(cursor.rs));
				} else {
					emitter.onComplete();
				}
			}, Cursor::close);
		}
	}

	public final class UpdateBuilder {
		private final String sql;
		private List<?> parameters = List.of();

		private UpdateBuilder(String sql) {
			this.sql = sql;
		}

		public UpdateBuilder parameters(Object... values) {
			this.parameters = Arrays.asList(values);
			return this;
		}

		public Completable complete() {
			return Completable.fromAction(() -> {
				try (Connection connection = dataSource.getConnection(); PreparedStatement ps = prepare(connection, sql, parameters)) {
					ps.executeUpdate();
				}
			});
		}
	}

	private static final class Cursor {
		private final Connection connection;
		private final ResultSet rs;

		private Cursor(Connection connection, ResultSet rs) {
			this.connection = connection;
			this.rs = rs;
		}

		private void close() throws SQLException {
			connection.close();
		}
	}
}

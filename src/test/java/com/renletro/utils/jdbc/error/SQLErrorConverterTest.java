/*
 * Provokes five real failures on MySQL and then PostgreSQL. It checks that the pool's converter
 * maps each SQLException to the expected server-specific SQLError constant, carrying the same SQL
 * state. Each pool is built from a PoolConfiguration with the driver chosen per server, and the
 * pool is destroyed in finally.
 */
package com.renletro.utils.jdbc.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.jdbc.AdhocDelete;
import com.renletro.utils.jdbc.PoolConfiguration;
import com.renletro.utils.jdbc.PooledDataSource;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SQLErrorConverterTest {

	/**
	 * Both URLs can be overridden with system properties; the defaults point at a local test
	 * database.
	 */
	private static final String MYSQL = System.getProperty("test.jdbc.url", "jdbc:mysql://127.0.0.1:3306/test");
	private static final String PG = System.getProperty("test.pg.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/test");

	@Test
	public void convertsRealErrorsFromBothServers() throws Exception {
		for (String url : new String[] {MYSQL, PG}) {
			boolean pg = url.equals(PG);
			PoolConfiguration config = new PoolConfiguration();
			config.setDriver(pg ? "org.postgresql.Driver" : "com.mysql.jdbc.Driver");
			config.setURL(url);
			config.setUser("test_user");
			config.setPassword("<db-password>");
			config.setPoolProvider("com.renletro.utils.jdbc.Tomcat");
			PooledDataSource pool = new PooledDataSource(config);
			try {
				// SQLErrorConverter.get accepts either the configuration or the pool, and both
				// must yield the class the pool itself uses.
				assertSame(SQLErrorConverter.get(config).getClass(), pool.getErrorConverter().getClass());
				assertSame(SQLErrorConverter.get(pool).getClass(), pool.getErrorConverter().getClass());
				AdhocDelete sql = new AdhocDelete(pool);
				sql.execute("DROP TABLE IF EXISTS jdbc_t_error");
				// MySQL gets an ENUM column and PostgreSQL a VARCHAR(3), so inserting blue fails
				// on both servers.
				sql.execute("CREATE TABLE jdbc_t_error (id INT PRIMARY KEY, colour " + (pg ? "VARCHAR(3))" : "ENUM('red'))"));
				sql.execute("INSERT INTO jdbc_t_error (id) VALUES (1)");
				List<SQLError> errors = new ArrayList<SQLError>();
				List<String> states = new ArrayList<String>();
				// The order must match the expected lists: duplicate key, missing table, syntax
				// error, a bad colour value, then a null entry. The null entry logs in through
				// DriverManager with a wrong password.
				for (String bad : new String[] {"INSERT INTO jdbc_t_error (id) VALUES (1)", "DELETE FROM jdbc_t_missing",
						"DELETE FROM WHERE", "INSERT INTO jdbc_t_error VALUES (2, 'blue')", null}) {
					try {
						if (null == bad) {
							DriverManager.getConnection(url, "test_user", "wrong").close();
						} else {
							sql.execute(bad);
						}
						// A statement that succeeds adds null, which fails the list comparison;
						// states grows only on failure, so its indexes match errors only when
						// every case fails.
						errors.add(null);
					} catch (SQLException e) {
						errors.add(pool.convert(e));
						states.add(e.getSQLState());
					}
				}
				if (pg) {
					assertEquals(Arrays.asList(PostgresError.UNIQUE_VIOLATION, PostgresError.UNDEFINED_TABLE, PostgresError.SYNTAX_ERROR,
							PostgresError.STRING_DATA_RIGHT_TRUNCATION, PostgresError.INVALID_PASSWORD), errors);
				} else {
					assertEquals(Arrays.asList(MySQLError.ER_DUP_ENTRY, MySQLError.ER_NO_SUCH_TABLE, MySQLError.ER_PARSE_ERROR,
							MySQLError.ER_WARN_DATA_TRUNCATED, MySQLError.ER_ACCESS_DENIED_ERROR), errors);
				}
				// Each converted error must report the same SQL state as the driver's exception.
				for (int i = 0; i < errors.size(); i++) {
					assertEquals(states.get(i), errors.get(i).getState());
				}
				// A duplicate key counts as an input error.
				assertTrue(errors.get(0).isInputError());
				sql.execute("DROP TABLE jdbc_t_error");
			} finally {
				PooledDataSource.destroy(pool);
			}
		}
	}
}

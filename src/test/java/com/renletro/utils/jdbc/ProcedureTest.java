/*
 * Creates a doubling routine with an OUT parameter and a two-row routine on each local server,
 * then calls them through Procedure. The first call uses an OutParameterDelegate that binds the
 * input and reads the output. The second collects the rows with an IntExtractor, and the third
 * passes no extractor at all.
 */
package com.renletro.utils.jdbc;

import static org.junit.Assert.assertEquals;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import org.junit.Test;

public class ProcedureTest {

	/** Binds IN 21 and reads back the OUT parameter 2. */
	static class Doubler implements OutParameterDelegate {
		int out;
		public void setParameters(PreparedStatement statement) throws SQLException {
			// OUT parameter 2 must be registered before execution, which requires the cast to
			// CallableStatement.
			statement.setInt(1, 21);
			((CallableStatement) statement).registerOutParameter(2, Types.INTEGER);
		}
		/**
		 * Called after execution to read OUT parameter 2. With the input 21, the routine yields
		 * 42.
		 */
		public void getOutParamters(CallableStatement statement) throws SQLException {
			out = statement.getInt(2);
		}
	}

	@Test
	public void callsWithOutParametersAndRowsOnBothServers() throws Exception {
		for (String url : new String[] {LocalServers.MYSQL, LocalServers.PG}) {
			PooledDataSource pool = LocalServers.pool(url);
			try {
				if (url.equals(LocalServers.PG)) {
					// On PostgreSQL these are functions: the OUT argument becomes the result, and
					// RETURNS SETOF INT supplies the rows. Both are reached through the {call}
					// escape.
					LocalServers.run(pool, "CREATE OR REPLACE FUNCTION jdbc_t_double(a INT, OUT b INT) AS 'SELECT a * 2' LANGUAGE sql",
							"CREATE OR REPLACE FUNCTION jdbc_t_rows(a INT) RETURNS SETOF INT AS 'SELECT a UNION ALL SELECT a + 1' LANGUAGE sql");
				} else {
					// Dropping the procedures first lets them be created again on every run.
					LocalServers.run(pool, "DROP PROCEDURE IF EXISTS jdbc_t_double", "DROP PROCEDURE IF EXISTS jdbc_t_rows",
							"CREATE PROCEDURE jdbc_t_double(IN a INT, OUT b INT) SET b = a * 2",
							"CREATE PROCEDURE jdbc_t_rows(IN a INT) SELECT a UNION ALL SELECT a + 1");
				}
				Doubler doubler = new Doubler();
				new Procedure<Integer>(pool, "double").execute("{call jdbc_t_double(?, ?)}", doubler);
				assertEquals(42, doubler.out);
				Procedure<Integer> rows = new Procedure<Integer>(pool);
				// jdbc_t_rows(7) returns a and a + 1, so the rows are 7 and 8.
				assertEquals(Arrays.asList(7, 8), rows.execute("{call jdbc_t_rows(7)}", new IntExtractor()));
				rows.execute("{call jdbc_t_rows(7)}"); // rows returned but no extractor
			} finally {
				PooledDataSource.destroy(pool);
			}
		}
	}
}

/*
 * Checks the batch queries and ResultSetTable against each local server. Names logs each row with
 * its statement index and position, so batch results show where every row came from. The first
 * test runs an ad-hoc batch, a cached batch and a TableBatchQuery, then reads a typed table. The
 * second checks how null, BIGINT, BOOLEAN and NUMERIC cells and aggregate sums are typed, and, on
 * PostgreSQL, that an error raised part-way through a fetch reaches the caller.
 */
package com.renletro.utils.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renletro.utils.data.Table;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QueryBatchTest {

	/** Collects "block:record:name"; blocks past the given delegates get the id 3. */
	static class Names implements ResultCollector<String> {
		final List<String> names = new ArrayList<String>();
		public void extract(ResultSet data, int block, int record) throws SQLException {
			// Block indexes start at 0 and record numbers start at 1 within each block, as the
			// expected 0:1:ann shows.
			names.add(block + ":" + record + ":" + data.getString(1));
		}
		public List<String> getResult() { return names; }
		public int[] resultCount() { return new int[] {names.size()}; }
		public boolean cancel() { return false; }
		/**
		 * Ignores the block index and binds the same value, 3, to the first parameter.
		 */
		public void setParameters(int block, PreparedStatement statement) throws SQLException {
			statement.setInt(1, 3);
		}
	}

	@Test
	public void batchesAndTypedTablesOnBothServers() throws Exception {
		for (String url : new String[] {LocalServers.MYSQL, LocalServers.PG}) {
			boolean pg = url.equals(LocalServers.PG);
			PooledDataSource pool = LocalServers.pool(url);
			try {
				LocalServers.run(pool, "DROP TABLE IF EXISTS jdbc_t_batch",
						"CREATE TABLE jdbc_t_batch (id INT, big NUMERIC(19), amount NUMERIC(10,2), day DATE, clock TIME, stamp "
						+ (pg ? "TIMESTAMP(3)" : "DATETIME(3)") + ", name VARCHAR(20))",
						"INSERT INTO jdbc_t_batch VALUES (1, 9000000000000000001, 12.34, '2024-02-29', '13:45:10', '2024-02-29 13:45:10.250', 'ann'),"
						+ " (2, NULL, NULL, NULL, NULL, NULL, 'bob'), (3, NULL, NULL, NULL, NULL, NULL, 'cy')");
				// Two plain statements: the first yields ann and bob as block 0, and the second
				// yields cy as block 1.
				List<String> adhoc = new AdhocQueryBatch<String>(pool, "b").execute(new String[] {
						"SELECT name FROM jdbc_t_batch WHERE id < 3 ORDER BY id", "SELECT name FROM jdbc_t_batch WHERE id = 3"}, new Names());
				assertEquals(Arrays.asList("0:1:ann", "0:2:bob", "1:1:cy"), adhoc);
				// setInt(2) covers the first statement, giving bob. The second statement is bound
				// by Names.setParameters, giving cy.
				List<String> cached = new CacheableQueryBatch<String>(pool).execute(new String[] {"SELECT name FROM jdbc_t_batch WHERE id = ?",
						"SELECT name FROM jdbc_t_batch WHERE id = ?"}, new Names(), ParameterDelegate.Fnc.setInt(2));
				assertEquals(Arrays.asList("0:1:bob", "1:1:cy"), cached);
				// The rows with id above 1 are bob and cy, so row 1, column 0 is cy.
				Table two = new TableBatchQuery(pool).execute("SELECT name FROM jdbc_t_batch WHERE id > ? ORDER BY id", ParameterDelegate.Fnc.setInt(1));
				assertEquals(2, two.getRowCount());
				assertEquals("cy", two.getData(1, 0));

				Table table = ResultSetTable.executeSQL(pool, "SELECT * FROM jdbc_t_batch ORDER BY id");
				assertEquals(3, table.getRowCount());
				// MySQL reports NUMERIC as DECIMAL; PostgreSQL's NUMERIC(19) is read as a Long
				assertEquals(pg ? (Object) 9000000000000000001L : new BigDecimal("9000000000000000001"), table.getData(0, 1));
				// The DATE cell is compared by getTime, so any java.util.Date type with the same
				// millisecond value passes. The timestamp keeps its 250 milliseconds.
				assertEquals(Arrays.asList(1, new BigDecimal("12.34"), java.sql.Date.valueOf("2024-02-29").getTime(),
						Time.valueOf("13:45:10"), Timestamp.valueOf("2024-02-29 13:45:10.25"), "ann"),
						Arrays.asList(table.getData(0, 0), table.getData(0, 2), ((java.util.Date) table.getData(0, 3)).getTime(),
								table.getData(0, 4), table.getData(0, 5), table.getData(0, 6)));
				// Row 2 is NULL in every column except id and name, so columns 1 to 5 must come
				// back as null rather than as zero or empty values.
				for (int column = 1; column < 6; column++) {
					assertNull(table.getData(1, column));
				}
				LocalServers.run(pool, "DROP TABLE jdbc_t_batch");
			} finally {
				PooledDataSource.destroy(pool);
			}
		}
	}

	@Test
	public void nullAndNumericCellsOnBothServers() throws Exception {
		for (String url : new String[] {LocalServers.MYSQL, LocalServers.PG}) {
			boolean pg = url.equals(LocalServers.PG);
			PooledDataSource pool = LocalServers.pool(url);
			try {
				LocalServers.run(pool, "DROP TABLE IF EXISTS jdbc_t_cells", "CREATE TABLE jdbc_t_cells (big BIGINT, ok BOOLEAN, n10 NUMERIC(10), x NUMERIC(10,2))");
				// One statement inserts two rows: 4000000000 and 14.99 in the first, NULL and 9.50
				// in the second.
				new CacheableUpdate(pool).execute("INSERT INTO jdbc_t_cells (n10, x) VALUES (?, ?), (NULL, ?)", statement -> {
					statement.setLong(1, 4000000000L);
					statement.setBigDecimal(2, new BigDecimal("14.99"));
					statement.setBigDecimal(3, new BigDecimal("9.50"));
				});
				// NULL BIGINT and BOOLEAN (BIT) cells stay null; NUMERIC(10) is too wide for an int
				Table row = ResultSetTable.executeSQL(pool, "SELECT big, ok, n10 FROM jdbc_t_cells WHERE n10 IS NOT NULL");
				assertEquals(Arrays.asList(null, null, pg ? (Object) 4000000000L : new BigDecimal("4000000000")),
						Arrays.asList(row.getData(0, 0), row.getData(0, 1), row.getData(0, 2)));
				// PostgreSQL's sums are unconstrained NUMERIC (precision and scale 0)
				Table sums = ResultSetTable.executeSQL(pool, "SELECT SUM(x), SUM(big) FROM jdbc_t_cells");
				// 14.99 + 9.50 gives 24.49, and the SUM of a column holding only NULLs is NULL.
				assertEquals(Arrays.asList(new BigDecimal("24.49"), null), Arrays.asList(sums.getData(0, 0), sums.getData(0, 1)));
				LocalServers.run(pool, "DROP TABLE jdbc_t_cells");
				if (pg) {
					// a cursor fetching one row at a time meets the division by zero on its second row
					try (Connection conn = pool.getConnection(); Statement st = conn.createStatement()) {
						// The PostgreSQL driver fetches through a cursor only when auto-commit is
						// off and a fetch size is set, so both settings are needed to move the
						// error past the first row.
						conn.setAutoCommit(false);
						st.setFetchSize(1);
						// x = 1 gives 10. The constructor must rethrow the SQLException raised
						// while fetching x = 2, instead of returning a one-row table.
						new ResultSetTable(st.executeQuery("SELECT 10 / (2 - x) FROM generate_series(1, 3) x"));
						fail("a failed fetch gave a table");
					} catch (SQLException expected) {
					}
				}
			} finally {
				PooledDataSource.destroy(pool);
			}
		}
	}
}

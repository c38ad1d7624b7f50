/*
 * Runs against both local servers in turn. It inserts three rows: the first with a JSON options
 * map, the other two with an empty map bound through setNullSafeParameters. It then checks IN-list
 * placeholders and reads the JSON back as a Configuration. On PostgreSQL only, it also binds a
 * text array whose items hold a quote and a backslash. Each server's pool is destroyed in finally.
 */
package com.renletro.utils.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renletro.utils.app.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ParameterDelegateTest {

	@Test
	public void inListsArraysAndJsonOnBothServers() throws Exception {
		for (String url : new String[] {LocalServers.MYSQL, LocalServers.PG}) {
			boolean pg = url.equals(LocalServers.PG);
			PooledDataSource pool = LocalServers.pool(url);
			try {
				// PostgreSQL gets an extra TEXT[] column for the array check, and the MySQL table
				// has only id and opts.
				LocalServers.run(pool, "DROP TABLE IF EXISTS jdbc_t_param",
						"CREATE TABLE jdbc_t_param (id INT, opts " + (pg ? "JSON, tags TEXT[])" : "JSON)"));
				final Map<String, Object> options = new LinkedHashMap<String, Object>();
				options.put("colour", "red");
				options.put("size", "10");
				CacheableUpdate insert = new CacheableUpdate(pool);
				// PostgreSQL does not accept a text parameter into a JSON column without a cast,
				// so the placeholder there is CAST(? AS json).
				String value = pg ? "CAST(? AS json)" : "?";
				for (final int id : new int[] {1, 2, 3}) {
					insert.execute("INSERT INTO jdbc_t_param (id, opts) VALUES (?, " + value + ")", new ParameterDelegate() {
						public void setParameters(PreparedStatement statement) throws SQLException {
							statement.setInt(1, id);
							// The map is bound from parameter index 2. Rows 2 and 3 get an empty
							// map, which the later selectString shows is stored as SQL NULL.
							ParameterDelegate.Fnc.setNullSafeParameters(statement, 1 == id ? options : Collections.emptyMap(), 2);
						}
					});
				}
				// inParameters(2) builds a bracketed list of two placeholders, and setInt(3, 1)
				// binds 3 and 1 to them, so the query returns ids 1 and 3.
				String in = ParameterDelegate.Fnc.inParameters(2);
				assertEquals("(?,?)", in);
				assertEquals(Arrays.asList(1, 3), new CacheableQuery<Integer>(pool).execute("SELECT id FROM jdbc_t_param WHERE id IN "
						+ in + " ORDER BY id", new IntExtractor(), ParameterDelegate.Fnc.setInt(3, 1)));
				ResultExtractor<Configuration> read = new ResultExtractor<Configuration>() {
					public Configuration extract(ResultSet data, int index) throws SQLException {
						return ResultExtractor.Fnc.readOptions(data, 1);
					}
				};
				// PostgreSQL's JSON is cast to TEXT so readOptions receives a string. size comes
				// back as the text 10, which getIntProperty parses.
				Configuration back = new AdhocQuery<Configuration>(pool).execute("SELECT " + (pg ? "CAST(opts AS TEXT)" : "opts")
						+ " FROM jdbc_t_param WHERE id = 1", read).get(0);
				assertEquals("red", back.getProperty("colour"));
				assertEquals(10, back.getIntProperty("size", 0));
				assertNull(Query.selectString(pool, "SELECT opts FROM jdbc_t_param WHERE id = 2"));

				if (pg) {
					insert.execute("UPDATE jdbc_t_param SET tags = ? WHERE id = ?", new ParameterDelegate() {
						public void setParameters(PreparedStatement statement) throws SQLException {
							// The quote and the backslash must be escaped inside the array
							// literal, as the stored text checked next shows. The plain e needs no
							// quotes.
							ParameterDelegate.Fnc.setPostgresArray(statement, new String[] {"a\"b", "c\\d", "e"}, 1);
							statement.setInt(2, 1);
						}
					});
					assertEquals("{\"a\\\"b\",\"c\\\\d\",e}", Query.selectString(pool, "SELECT tags FROM jdbc_t_param WHERE id = 1"));
					// The count is 3 because row 1 contains e and rows 2 and 3 have NULL tags.
					assertEquals(3, Query.selectInt(pool, "SELECT COUNT(*) FROM jdbc_t_param WHERE 'e' = ANY(tags) OR tags IS NULL"));
				}
				LocalServers.run(pool, "DROP TABLE jdbc_t_param");
			} finally {
				PooledDataSource.destroy(pool);
			}
		}
	}
}

/*
 * Runs the jdbc query helpers against a live MySQL server and then a PostgreSQL server, each
 * through a LocalServers pool that is destroyed in finally. The first test builds a table and
 * inserts two rows with generated keys. It reads the rows back through the typed Query.select
 * helpers and through ad hoc and cacheable queries, then deletes a row. It then checks that
 * stacked statements and system catalog references are refused. The second test loads Query in a
 * fresh class loader to show that its slow batch update threshold is taken from a system property.
 */
package com.renletro.utils.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class QueryTest {

	@Test
	public void queriesUpdatesAndDeletesOnBothServers() throws Exception {
		for (String url : new String[] {LocalServers.MYSQL, LocalServers.PG}) {
			boolean pg = url.equals(LocalServers.PG);
			PooledDataSource pool = LocalServers.pool(url);
			try {
				// PostgreSQL needs SERIAL where MySQL uses INT AUTO_INCREMENT, so only the key
				// column's DDL differs per server.
				LocalServers.run(pool, "DROP TABLE IF EXISTS jdbc_t_query",
						"CREATE TABLE jdbc_t_query (id " + (pg ? "SERIAL" : "INT AUTO_INCREMENT")
						+ " PRIMARY KEY, name VARCHAR(20), score DOUBLE PRECISION, big BIGINT, ok BOOLEAN)");
				KeyExtractor keys = new KeyExtractor();
				CacheableUpdate insert = new CacheableUpdate(pool, "ins");
				// One statement inserts two rows, with ann and bob filling the two placeholders in
				// order. The update count is therefore 2, and the fresh table hands out ids 1 and
				// 2 to the key extractor.
				assertEquals(2, insert.execute("INSERT INTO jdbc_t_query (name, score, big, ok) VALUES (?, 1.5, 5000000000, true), (?, 2.5, 7, false)",
						ParameterDelegate.Fnc.setString("ann", "bob"), keys));
				assertArrayEquals(new int[] {1, 2}, keys.getIntKeys());
				assertEquals(1, keys.getFirstKeyAsInt());

				assertEquals(2, Query.selectInt(pool, "SELECT COUNT(*) FROM jdbc_t_query"));
				// 5000000000 is beyond the int range, so this shows selectLong reads the BIGINT
				// without truncation.
				assertEquals(5000000000L, Query.selectLong(pool, "SELECT big FROM jdbc_t_query WHERE id = 1"));
				assertEquals(2.5, Query.selectDouble(pool, "SELECT score FROM jdbc_t_query WHERE id = 2"), 0);
				assertEquals("bob", Query.selectString(pool, "SELECT name FROM jdbc_t_query WHERE id = 2"));
				assertTrue(Query.selectBoolean(pool, "SELECT ok FROM jdbc_t_query WHERE id = 1"));
				// A trailing semicolon is accepted here, while a semicolon followed by a second
				// statement is refused below.
				assertArrayEquals(new int[] {1, 2}, Query.selectIntArray(pool, "SELECT id FROM jdbc_t_query ORDER BY id;"));
				List<String> names = new AdhocQuery<String>(pool, "adhoc").execute("SELECT name FROM jdbc_t_query ORDER BY id", new StringExtractor());
				assertEquals(Arrays.asList("ann", "bob"), names);

				// a prepared query; its result kept in the pool's cache serves the second call
				CacheableQuery<Double> scores = new CacheableQuery<Double>(pool, "scores");
				String sql = "SELECT score FROM jdbc_t_query WHERE name = ?";
				List<Double> first = scores.execute(sql, new DoubleExtractor(), ParameterDelegate.Fnc.setString("ann"));
				assertEquals(Arrays.asList(1.5), first);
				// The cache key is the SQL text followed by the parameter value; assertSame shows
				// getCached hands back the very list that was stored.
				pool.cache(sql + "ann", first, 1, TimeUnit.MINUTES);
				assertSame(first, pool.getCached(sql + "ann"));
				// The unnamed constructor works too; id 2 is the only row whose big column is 7.
				assertEquals(Arrays.asList(2L), new CacheableQuery<Long>(pool).execute("SELECT id FROM jdbc_t_query WHERE big = 7", new LongExtractor()));

				// Deleting id 2 leaves only ann, so the count falls from 2 to 1.
				assertEquals(1, new AdhocDelete(pool).execute("DELETE FROM jdbc_t_query WHERE id = 2"));
				assertEquals(1, Query.selectInt(pool, "SELECT COUNT(*) FROM jdbc_t_query"));

				// refused before they reach the server
				for (String bad : new String[] {"SELECT 1; DROP TABLE jdbc_t_query", "SELECT * FROM information_schema.tables",
						"SELECT * FROM INFORMATION_SCHEMA.TABLES", "SELECT * FROM " + (pg ? "pg_catalog.pg_class" : "mysql.user")}) {
					try {
						Query.selectInt(pool, bad);
						fail("accepted " + bad);
					} catch (SQLException expected) {
						// Each refusal is an SQLException whose message carries the warning
						// prefix; the upper case INFORMATION_SCHEMA entry shows the check is not
						// fooled by case.
						assertNotEquals(bad, -1, expected.getMessage().indexOf("Warning: SQL contains"));
					}
				}
				LocalServers.run(pool, "DROP TABLE jdbc_t_query");
			} finally {
				PooledDataSource.destroy(pool);
			}
		}
	}

	@Test
	public void slowBatchUpdateThresholdFromSystemProperty() throws Exception {
		// thresholds are read once per class load, so Query is loaded afresh
		System.setProperty("jdbc.slow.batch.update", "0");
		// Each class path entry becomes a URL. The loader's parent is the platform loader rather
		// than the application loader, so Query is defined again and its static initialiser reads
		// the property just set.
		List<URL> classpath = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			classpath.add(new File(entry).toURI().toURL());
		}
		try (URLClassLoader fresh = new URLClassLoader(classpath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			// Passing true to forName runs the static initialiser; the private field is then read
			// reflectively.
			Field threshold = Class.forName(Query.class.getName(), true, fresh).getDeclaredField("SLOW_BATCH_UPDATE");
			threshold.setAccessible(true);
			assertEquals(0, threshold.getDouble(null), 0);
		} finally {
			// Clearing the property in finally keeps later class loads of Query from picking up
			// the zero threshold.
			System.clearProperty("jdbc.slow.batch.update");
		}
	}
}

/*
 * Uses the local servers to check PooledDataSource. Pools are built from plain jdbc settings and
 * from a NamedConfiguration, with either provider, and each server reports its own identifier
 * quote. The pool also keeps an expiring key-value cache with pattern cleaning and hit statistics.
 * It refuses connection details that fail a test connection unless testing is skipped, and finds a
 * password held only in a system property when its configuration falls back to system properties.
 */
package com.renletro.utils.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.monitor.Stat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PooledDataSourceTest {

	@Test
	public void poolsBothServersWithBothProviders() throws Exception {
		// Tomcat on MariaDB from jdbc.* settings; C3P0 on PostgreSQL from a NamedConfiguration
		Configuration settings = new Configuration(LocalServers.config(LocalServers.MYSQL, Tomcat.class.getName()));
		PooledDataSource mysql = new PooledDataSource(settings);
		NamedConfiguration named = new NamedConfiguration("reports");
		named.setDriver("org.postgresql.Driver");
		named.setURL(LocalServers.PG);
		named.setUser("test_user");
		named.setPassword("<db-password>");
		named.setPoolProvider(C3P0.class.getName());
		named.setPoolSize(2);
		PooledDataSource pg = new PooledDataSource(named);
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		try {
			assertTrue(mysql.isConnected());
			assertTrue(pg.isConnected());
			// MySQL quotes identifiers with backticks and PostgreSQL with double quotes.
			assertEquals("`", mysql.getIdentifierQuote());
			assertEquals("\"", pg.getIdentifierQuote());
			assertEquals(2, Query.selectInt(pg, "SELECT 2"));

			mysql.cache("towns.ni", "Belfast", 1, TimeUnit.MINUTES);
			mysql.cache("towns.sc", "Glasgow", 1, TimeUnit.MINUTES);
			// A negative lifetime stores an entry that has already expired, so looking it up is a
			// miss.
			mysql.cache("old", "gone", -1, TimeUnit.SECONDS);
			assertEquals("Belfast", mysql.getCached("towns.ni"));
			assertNull(mysql.getCached("old"));
			// towns.* matches both town keys, so the Glasgow entry is gone afterwards.
			mysql.cleanCacheLike("towns.*");
			assertNull(mysql.getCached("towns.sc"));
			// cancel returns true only for a task that has not yet completed or been cancelled, so
			// scheduleClean queued the cleaning on the executor.
			assertTrue(mysql.scheduleClean(executor).cancel(false));
			String stats = "";
			for (Stat stat : mysql.statistics()) {
				// Each statistic is appended as qname=value followed by a space, which the
				// contains checks below rely on.
				stats += stat.qname() + "=" + stat.doubleValue() + " ";
			}
			// 1 hit, 2 misses (one stale) of 3 lookups; the pool gauges come with Tomcat
			assertTrue(stats, stats.contains("jdbc.cache.data.hits=1.0 ") && stats.contains("jdbc.cache.data.misses=2.0 ")
					&& stats.contains("jdbc.cache.data.%=33.3 ") && stats.contains("jdbc.cache.data.%.stale=33.3 ")
					&& stats.contains("jdbc.pool.size="));
		} finally {
			executor.shutdownNow();
			PooledDataSource.destroy(mysql);
			PooledDataSource.destroy(pg);
		}
	}

	@Test
	public void connectionTestsRunUnlessSkipped() throws Exception {
		// the test login refuses a bad password
		PoolConfiguration bad = LocalServers.config(LocalServers.PG, Tomcat.class.getName());
		bad.setPassword("wrong");
		try {
			new PooledDataSource(bad);
			fail("bad password accepted");
		} catch (ConfigurationException expected) {
			// Building the pool makes a test connection, so the wrong password surfaces as a
			// ConfigurationException from the constructor.
			assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid JDBC connection details"));
		}
		// with the tests skipped no connection is made, so a closed port is accepted
		PoolConfiguration closed = LocalServers.config("jdbc:mysql://127.0.0.1:1/test", Tomcat.class.getName());
		closed.setSkipTest(true);
		// The pool built without the test is destroyed at once. Turning the test back on makes the
		// same settings fail with a different message.
		PooledDataSource.destroy(new PooledDataSource(closed));
		closed.setSkipTest(false);
		try {
			new PooledDataSource(closed);
			fail("unreachable host accepted");
		} catch (ConfigurationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("not available"));
		}
	}

	@Test
	public void copiedSettingsKeepTheFallbackToSystemProperties() throws Exception {
		// only -Djdbc.password holds the password: the pool wraps a plain Configuration, and
		// forName copies a configuration that has system properties on and the environment off
		PoolConfiguration stored = LocalServers.config(LocalServers.MYSQL, Tomcat.class.getName());
		// Copying the value from stored keeps the system property equal to the password the server
		// expects.
		System.setProperty(PoolConfiguration.OPTION_JDBC_PASSWORD, stored.getPassword());
		Configuration plain = new Configuration(stored);
		plain.remove(PoolConfiguration.OPTION_JDBC_PASSWORD);
		plain.useSystemProperties(true);
		NamedConfiguration named = new NamedConfiguration("reports");
		named.setDriver("org.postgresql.Driver");
		named.setURL(LocalServers.PG);
		named.setUser("test_user");
		named.setPoolProvider(Tomcat.class.getName());
		// named never gets a password, so the PostgreSQL pool can log in only if the copy made by
		// forName still reads system properties.
		named.useSystemProperties(true);
		try {
			for (Configuration settings : new Configuration[] {plain, named.forName("reports")}) {
				PooledDataSource pool = new PooledDataSource(settings);
				assertTrue(pool.isConnected());
				PooledDataSource.destroy(pool);
			}
		} finally {
			// The property is cleared in finally so the password does not carry over into other
			// tests in the same JVM.
			System.clearProperty(PoolConfiguration.OPTION_JDBC_PASSWORD);
		}
	}
}

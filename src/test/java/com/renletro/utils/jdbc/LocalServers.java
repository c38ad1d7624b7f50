/*
 * Builds a two-connection pool configuration whose driver class is chosen from the URL prefix. It
 * also runs SQL statements in order on one pooled connection.
 */
package com.renletro.utils.jdbc;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Pool settings for the local MariaDB and PostgreSQL test servers (system properties test.jdbc.url
 * and test.pg.jdbc.url), and a way to run set-up SQL.
 */
final class LocalServers {

	static final String MYSQL = System.getProperty("test.jdbc.url", "jdbc:mysql://127.0.0.1:3306/test");
	static final String PG = System.getProperty("test.pg.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/test");

	static PoolConfiguration config(String url, String provider) {
		PoolConfiguration config = new PoolConfiguration();
		// Any URL that does not start with jdbc:mysql gets the PostgreSQL driver.
		config.setDriver(url.startsWith("jdbc:mysql") ? "com.mysql.jdbc.Driver" : "org.postgresql.Driver");
		config.setURL(url);
		config.setUser("test_user");
		config.setPassword("<db-password>");
		config.setPoolProvider(provider);
		config.setPoolSize(2);
		return config;
	}

	static PooledDataSource pool(String url) throws Exception {
		return new PooledDataSource(config(url, Tomcat.class.getName()));
	}

	/**
	 * The statements run in the order given on a single Statement. The first failure throws, and
	 * try-with-resources still closes the statement and the connection.
	 */
	static void run(PooledDataSource pool, String... sql) throws Exception {
		try (Connection conn = pool.getConnection(); Statement st = conn.createStatement()) {
			for (String s : sql) {
				st.execute(s);
			}
		}
	}
}

/*
 * Builds a Tomcat JDBC pooled DataSource from a PoolConfiguration and supplies a thread that
 * closes that pool, meant for use as a shutdown hook. The shutdown thread casts its DataSource to
 * DataSourceProxy, so it expects a pool made by createDataSource.
 */
package com.renletro.utils.jdbc;

import com.renletro.utils.app.ConfigurationException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSourceProxy;

/**
 * Creates a Tomcat JDBC Pool DataSource.
 * 
 */
public class Tomcat implements PoolProvider {

	private static Logger logger = LogManager.getLogger(Tomcat.class);
	
	/* Creates a Tomcat-JDBC pooled DataSource implementation */
	public DataSource createDataSource(PoolConfiguration config) throws ConfigurationException {
		org.apache.tomcat.jdbc.pool.DataSource dataSource = new org.apache.tomcat.jdbc.pool.DataSource();
		dataSource.setDriverClassName(config.getDriver());
		dataSource.setUrl(config.getURL());
		dataSource.setUsername(config.getUser());
		dataSource.setPassword(config.getPassword());
		dataSource.setTestWhileIdle(config.getTestIdle());
		dataSource.setTestOnBorrow(config.getTestOnCheckout());
		dataSource.setValidationQuery(config.getTestQuery());
		// Configured seconds become milliseconds, e.g. 30 gives 30000.
		dataSource.setValidationInterval(config.getTestPeriod()*1000);
		dataSource.setMaxActive(config.getMaxPoolSize());
		dataSource.setInitialSize(config.getPoolSize());
		// Integer division, so a pool size of 5 keeps at least 2 idle connections.
		dataSource.setMinIdle(config.getPoolSize()/2);
		dataSource.setMaxIdle(config.getPoolSize());
		// The long literal makes the product long arithmetic; 600 seconds gives 600000 ms.
		dataSource.setMaxAge(config.getMaxConnectionAge()*1000L);
		// The eviction check runs every 5 seconds; this is fixed, not read from configuration.
		dataSource.setTimeBetweenEvictionRunsMillis(5000);
		// Passed without scaling, unlike the other timing values above.
		dataSource.setMaxWait(config.getCheckoutTimeout());
		dataSource.setRemoveAbandoned(config.getRemoveAbandoned());
		dataSource.setRemoveAbandonedTimeout(config.getRemoveAbandonedTimeout());
		logger.debug("Configuring new Tomcat-JDBC pool for {}", config.getURL());
		return dataSource;
	}
	
	/*
	 * Closes the Tomcat-JDBC DataSource pool 
	 * as a pool specific implementation is required for the different
	 * contract restrictions that are imposed by providers.
	 */
	public Thread createShutDownHook(final DataSource delegate) {
		// The cast runs when the hook is created, so a non-Tomcat DataSource fails here with
		// ClassCastException.
		final DataSourceProxy dataSource = (DataSourceProxy)delegate;
		return new Thread("Shutdown-Tomcat-JDBC"){
			public void run() {
				try {
					// Logging is guarded so a failure while reading the URL cannot stop the close
					// below.
					logger.warn("Shutting down Tomcat-JDBC pool {}", dataSource.getUrl());
				} catch (Exception bug) {
				}
				if (null!=dataSource) {
					// Passing true also closes connections that are still checked out.
					dataSource.close(true);
				}
			}
		};
	}
	
		
	/**
	 * Returns a self-documenting identifier for this pool.
	 */
	public String toString() {
		return "Pool provider: {org.apache.tomcat.jdbc.pool.DataSource}";
	}
}

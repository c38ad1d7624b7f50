package com.renletro.utils.jdbc;

import com.renletro.utils.app.ConfigurationException;

import javax.sql.DataSource;

/**
 * The jdbc.pool.provider option holds the class name of an implementation. Each pairs the
 * DataSources it creates with a thread that releases them.
 */
public interface PoolProvider {

	/**
	 * Create a new {@link DataSource} for the configuration provided. 
	 * @param config the pool configuration.
	 * @throws ConfigurationException if configuration parameters are invalid or null. 
	 */
	public DataSource createDataSource(PoolConfiguration config) 
	throws ConfigurationException ;
	
	/**
	 * Create a thread that will release resources used by an instance of
	 * a connection pool created by this provider. After a call to this 
	 * method, invocation of {@link Thread#start()} should result in 
	 * the cleanup but invocation of {@link Thread#run() run} is not 
	 * forbidden. 
	 */
	public Thread createShutDownHook(DataSource ds);
	
}

/*
 * Builds a pooled DataSource from a PoolConfiguration by loading the pool class by name and
 * calling its setters through reflection, so the pool library is needed only at run time.
 * createDataSource loads the class, creates an instance, then applies each setting in turn through
 * getMethod and invokeMethod. Those two helpers turn every lookup or invocation failure into a
 * ConfigurationException. Driver, URL, timeouts, ages, sizes and credentials come from the
 * configuration, while retry attempts, retry delay and administrative task time are fixed
 * constants. createShutDownHook returns a thread that, when run, destroys the given pool through a
 * second class loaded by name.
 */
package com.renletro.utils.jdbc;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.io.PropertyConsoleWriter;
import com.renletro.utils.text.ArrayFormatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Based upon C3P0, an opensource JDBC connection pool. See {@link http://sourceforge.net/projects/c3p0/}.
 */
public class C3P0 implements PoolProvider {
	
	private static Logger logger = LogManager.getLogger(C3P0.class);
	
	/**
	 * Read when a shutdown hook is constructed. It is non-final and package-visible, so a change
	 * made by same-package code applies to hooks built afterwards.
	 */
	static String DATASOURCES_CLASS = "com.mchange.v2.c3p0.DataSources";

	/**
	 * Loaded by name in createPoolClass on every createDataSource call. Because it is non-final,
	 * its value at call time decides which class is instantiated.
	 */
	static String COMBOPOOL_CLASS = "com.mchange.v2.c3p0.ComboPooledDataSource";

	/**
	 * The three constants below are passed unchanged to every data source; no configuration
	 * property overrides them.
	 */
	private static final int RETRY_ATTEMPTS = 4;
	
	private static final int ADMIN_TASK_TIMEOUT = 3000;
	
	private static final int ACQUIRE_RETRY_DELAY = 500;
	
	@Override
	public DataSource createDataSource(final PoolConfiguration config) throws ConfigurationException {
		// Resolving the class first means a missing jar stops configuration with a
		// ConfigurationException before any object is created.
		final Class<?> poolClazz = createPoolClass();
		
		// The pool starts with its default settings, and each setter call below changes one
		// property. A failure in any of them aborts the method, so the partly configured instance
		// is never returned.
		DataSource pooledDS = createComboPooledDataSource(poolClazz);
		
		if ( logger.isDebugEnabled() ) {
			StringBuilder log = new PropertyConsoleWriter().write(config, new StringBuilder(64));
			logger.debug("Created new pooled data source. Configuring...\n" + log);
		}
		
		// Each setter looks up the public method by name and parameter type anew. A method that
		// has been renamed, or that takes a different type such as long instead of int, fails at
		// that setter.
		setDriverClass(poolClazz, pooledDS, config.getDriver());
		
		setJdbcUrl(poolClazz, pooledDS, config.getURL());
		
		setCheckoutTimeout(poolClazz, pooledDS, config.getCheckoutTimeout());
		
		setAcquireRetryAttempts(poolClazz, pooledDS, RETRY_ATTEMPTS);
		
		setAcquireRetryDelay(poolClazz, pooledDS, ACQUIRE_RETRY_DELAY);
		
		setMaxAdministrativeTaskTime(poolClazz, pooledDS, ADMIN_TASK_TIMEOUT);
		
		setMaxConnectionAge(poolClazz, pooledDS, config.getMaxConnectionAge());
		
		setMaxIdleTimeExcessConnections(poolClazz, pooledDS, config.getMaxIdleTime());
		
		setIdleConnectionTestPeriod(poolClazz, pooledDS, config.getTestPeriod());
		
		// Initial and minimum sizes share one value. With a pool size of 5 and a maximum of 20,
		// the pool opens 5 connections, is kept at no fewer than 5, and grows by the configured
		// increment up to 20.
		setInitialPoolSize(poolClazz, pooledDS, config.getPoolSize());
		
		setMinPoolSize(poolClazz, pooledDS, config.getPoolSize());
		
		setAcquireIncrement(poolClazz, pooledDS, config.getIncrement());
		
		setMaxPoolSize(poolClazz, pooledDS, config.getMaxPoolSize());
		
		// Note that the required properties are tested in the pool configuration...
		if (config.isValid(PoolConfiguration.REQUIRED_PROPERTIES)) {
			// User and password are applied only when the configuration reports its required
			// properties valid; otherwise neither setter is called.
			setUser(poolClazz, pooledDS, config.getUser());
			setPassword(poolClazz, pooledDS, config.getPassword());
		}
		
		if ( logger.isDebugEnabled() ) {
			logger.debug("Configured new pooled data source.");
		}
		
		return pooledDS;
	}
	
	@Override
	public String toString() {
		return "Pool provider: {com.mchange.v2.c3p0.ComboPooledDataSource}";
	}

	// ====================================================
	// Creating the Pooled DataSources by reflections
	// ====================================================
	private DataSource createComboPooledDataSource(final Class<?> poolClazz) throws ConfigurationException {
		DataSource ds = null;
		
		try {
			// newInstance calls the public no-argument constructor. Its two checked failures are
			// wrapped, so callers only handle ConfigurationException.
			ds = (DataSource) poolClazz.newInstance();
		} catch (InstantiationException e) {
			throw new ConfigurationException("Failed to create an instance of the C3P0 database pool, problem with calling Pools constructor: "
					+ e, e);
		} catch (IllegalAccessException e) {
			throw new ConfigurationException("Failed to create an instance of the C3P0 database pool, problem with Java persmissions: " 
					+ e, e);
		}
		
		if ( null == ds ) {
			throw new ConfigurationException("Failed to create an instance of the C3P0 database pool"
					+ ", unexpected problem, check detailed logs for further details");
		}
		
		return ds;
	}

	private Class<?> createPoolClass() throws ConfigurationException {
		Class<?> poolClazz = null;
		
		try {
			// Class.forName initialises the class through the class loader of this class, so the
			// jar must be visible to that loader.
			poolClazz = Class.forName(COMBOPOOL_CLASS);
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException("Could not find C3P0 on Classpath, "
					+ "check that the c3p0xxx.jar is present or change to an alternative databse pool");
		}
		
		if ( null == poolClazz ) {
			throw new ConfigurationException("Unexpected error creating C3P0 database pool class: "
					+ COMBOPOOL_CLASS);
		}
		
		return poolClazz;
	}

	// ============================================
	// Setup C3P0 properties by reflections.
	// ============================================
	private void setDriverClass(final Class<?> poolClazz, final DataSource pooledDS, final String driver) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setDriverClass", String.class), driver);
	}

	private void setJdbcUrl(final Class<?> poolClazz, final DataSource pooledDS, final String url) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setJdbcUrl", String.class), url);
	}

	private void setCheckoutTimeout(final Class<?> poolClazz, final DataSource pooledDS, final int checkoutTimeout) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setCheckoutTimeout", int.class), checkoutTimeout);
	}
	
	private void setAcquireRetryAttempts(final Class<?> poolClazz, final DataSource pooledDS, final int retryAttempts) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setAcquireRetryAttempts", int.class), retryAttempts);
	}
	
	private void setAcquireRetryDelay(final Class<?> poolClazz, final DataSource pooledDS, final int acquireRetryDelay) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setAcquireRetryDelay", int.class), acquireRetryDelay);
	}

	private void setMaxAdministrativeTaskTime(final Class<?> poolClazz, final DataSource pooledDS, 
			final int adminTaskTimeout) throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setMaxAdministrativeTaskTime", int.class), adminTaskTimeout);
	}
	
	private void setMaxConnectionAge(final Class<?> poolClazz, final DataSource pooledDS, final int maxConnectionAge) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setMaxConnectionAge", int.class), maxConnectionAge);
	}

	private void setMaxIdleTimeExcessConnections(final Class<?> poolClazz, final DataSource pooledDS, final int maxIdleTime) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setMaxIdleTimeExcessConnections", int.class), maxIdleTime);
	}

	private void setIdleConnectionTestPeriod(final Class<?> poolClazz, final DataSource pooledDS, final int testPeriod) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setIdleConnectionTestPeriod", int.class), testPeriod);
	}

	private void setInitialPoolSize(final Class<?> poolClazz, final DataSource pooledDS, final int poolSize) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setInitialPoolSize", int.class), poolSize);
	}
	
	private void setMinPoolSize(final Class<?> poolClazz, final DataSource pooledDS, final int poolSize) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setMinPoolSize", int.class), poolSize);
	}
	
	private void setAcquireIncrement(final Class<?> poolClazz, final DataSource pooledDS, final int increment) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setAcquireIncrement", int.class), increment);
	}
	
	private void setMaxPoolSize(final Class<?> poolClazz, final DataSource pooledDS, final int maxPoolSize) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setMaxPoolSize", int.class), maxPoolSize);
	}

	private void setUser(final Class<?> poolClazz, final DataSource pooledDS, final String user) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setUser", String.class), user);
	}

	private void setPassword(final Class<?> poolClazz, final DataSource pooledDS, final String password) 
		throws ConfigurationException {
		invokeMethod(pooledDS, getMethod(poolClazz, "setPassword", String.class), password);
	}
	
	// ============================================
	// DataBase Cleanup and Destroy
	// ============================================
	@Override
	public Thread createShutDownHook(final DataSource delegate) {
		// The hook is only returned here; registering it, for example with
		// Runtime.addShutdownHook, is left to the caller.
		return new PooledDatabaseHook(delegate);
	}
	
	/**
	 * Thread that tears down one pool. The destroy method is resolved in the constructor, so a
	 * missing class fails when the hook is built rather than during shutdown.
	 */
	private class PooledDatabaseHook extends Thread {
		
		private DataSource c3p0DataSource;
		private Class<?> c3p0Utils;
		private Method destroy;

		private PooledDatabaseHook(final DataSource c3p0DataSource) {
			super("Shutdown-C3P0");
			this.c3p0DataSource = c3p0DataSource;
			
			// Both failures are rethrown as RenletroRuntimeException, so createShutDownHook
			// declares no checked exception.
			try {
				this.c3p0Utils = Class.forName(DATASOURCES_CLASS);
				this.destroy = getMethod(c3p0Utils, "destroy", DataSource.class);
			} catch (ClassNotFoundException e) {
				throw new RenletroRuntimeException("Failed to find C3P0 class, check the classpath for the c3p0xxx.jar " 
						+ e, e);
			} catch (ConfigurationException e) {
				throw new RenletroRuntimeException(e);
			}
		}
		
		@Override
		public void run() {
			// With a null data source the hook does nothing.
			if ( null != c3p0DataSource ) {
				try {
					logger.warn("Shutting down C3P0 PooledDatabaseSource... ");
				} catch (Exception bug) {}
				
				// Each log call has its own empty catch, so a failing logger can neither skip the
				// destroy call nor let the thread end with an exception. A failed destroy is only
				// logged, never rethrown.
				try {
					destroy.invoke(c3p0Utils, c3p0DataSource);
				} catch (Exception e) {
					try {
					logger.error("An error [" + e.toString() + "] occured trying to shutdown a C3P0 PooledDataSource");
					} catch (Exception bug) {}
				}
				try {
					logger.warn("C3P0 PooledDatabaseSource shutdown complete.");
				} catch (Exception bug) {}
			}

		}
		
	}

	// ===========================
	// Convenience
	// ===========================
	/**
	 * Simple, clean convenience wrapper to remove the ugly exception handling.
	 * 
	 * @param source
	 *            the class to find the method
	 * @param name
	 *            the name of the method to get
	 * @param params
	 *            the argument types for the method
	 * @return the non-null method
	 * @throws ConfigurationException
	 *             if the method cannot be found or accessed
	 */
	private Method getMethod(final Class<?> source, final String name, final Class<?> ... params) 
		throws ConfigurationException {
		Method m = null;
		
		try {
			
			// Class.getMethod finds only public methods, including inherited ones, whose parameter
			// types match these exactly.
			m = source.getMethod(name, params);
			
		} catch (NoSuchMethodException e) {
			
			// When the lookup fails, every public method whose name starts with "set" is printed
			// to standard error with its parameter types. This lists the setters the loaded
			// version offers before the ConfigurationException is thrown.
			Method[] ms = source.getMethods();
			
			for (int i = 0; i < ms.length; i++) {
				if (ms[i].getName().startsWith("set")) {
					System.err.println(ms[i].getName() + "(" + ArrayFormatter.DEFAULT.format(ms[i].getParameterTypes()) + ")");
				}
			}
			
			throw new ConfigurationException("Failed to find C3P0 method '" + name + "' for class '" + source.getName() 
					+ "', check the version of the C3P0 jar, expecting 0.9xx " + e, e);
			
		} catch (SecurityException e) {
			throw new ConfigurationException("Failed to access C3P0 method '" + name + "' for class '" + source.getName() 
					+ "', check java security settings: " + e, e);
		}
		
		if ( null == m ) {
			throw new ConfigurationException("Failed to create accessor for C3P0 method '" + name + "' for class '" 
					+ source.getName() + "'");
		}
		
		return m;
	}
	
	/**
	 * Simple wrapper to hide exception handling for invoking methods via Java reflection.
	 * 
	 * @param pooledDS
	 *            the datasource
	 * @param method
	 *            the method to call
	 * @param args
	 *            the arguments required
	 */
	private void invokeMethod(final DataSource pooledDS, final Method method, final Object ... args) 
		throws ConfigurationException {
		try {
			
			// Int values are boxed by the varargs call and unboxed again by reflection. An
			// exception thrown inside the setter arrives as InvocationTargetException and is
			// wrapped with the original exception as its cause.
			method.invoke(pooledDS, args);
			
		} catch (IllegalAccessException e) {
			throw new ConfigurationException("Failed to invoke C3P0 method '" + method.getName() 
					+ "', check java security settings: " + e, e);
			
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Failed to invoke C3P0 method '" + method.getName() 
					+ "', problem with arguments: " + args + " :" + e, e);
			
		} catch (InvocationTargetException e) {
			throw new ConfigurationException("Failed to invoke C3P0 method '" + method.getName() 
					+ "', unexpected error in method call for arguments: " + args + " :" + e, e);
			
		}
	}
}

/*
 * Wraps a connection pool built by a pool provider that is named in the configuration, and checks
 * the setup before the pool is used. The constructor runs three steps in order. It loads the
 * provider, checks the driver, the URL and, unless tests are skipped, that the host answers and a
 * direct login works. It then builds the pool, optionally tests one pooled connection to read
 * database metadata, and registers the provider's JVM shutdown hook. After that, the DataSource
 * methods forward to the pool and count leases. A keyed, time-limited data cache keeps hit, miss
 * and stale counters for statistics(), and a Clean task trims it on demand or on a fixed schedule.
 */
package com.renletro.utils.jdbc;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.CacheEntry;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.jdbc.error.SQLError;
import com.renletro.utils.jdbc.error.SQLErrorConverter;
import com.renletro.utils.monitor.DoubleStat;
import com.renletro.utils.monitor.HasStats;
import com.renletro.utils.monitor.IntegerStat;
import com.renletro.utils.monitor.LongStat;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.net.TCPPing;
import com.renletro.utils.uri.URIHelper;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thin wrapper / adapter for the advanced connection pooling implementations offered by the database
 * pool providers. 
 * 
 */
public class PooledDataSource implements DataSource, HasStats {

	private static Logger logger = LogManager.getLogger(PooledDataSource.class);
	
    static {
         // Set once when the class loads, so the value is already present when the constructor
         // asks a provider to create a pool.
         System.setProperty("com.mchange.v2.resourcepool.experimental.useScatteredAcquireTask", "true");
   }

	/**
	 * Default purge limit for the data cache, used when jdbc.cache.size is not configured.
	 */
	private static final int MAX_JDBC_CACHE_SIZE = 10_000;
	/**
	 * Passed to TCPPing as its timeout when pingHost checks the database host.
	 */
	private static final int CONNECTION_TEST_TIMEOUT = 5000;

	/**
	 * Updated only by getCached; an expired entry raises dataCacheStale and dataCacheMisses
	 * together, so stale lookups are also counted as misses.
	 */
	private AtomicLong dataCacheHits = new AtomicLong();
	private AtomicLong dataCacheMisses = new AtomicLong();
	private AtomicLong dataCacheStale = new AtomicLong();
	
	/**
	 * Limit handed to CacheEntry.purgeCache by Clean; cache() itself never checks it, so the map
	 * can exceed it between purges.
	 */
	private final int maxCacheSize;
	private final ConcurrentHashMap<String, CacheEntry> jdbcCache;

    private PoolConfiguration config;
    private PoolProvider provider;
    /**
     * The provider-built pool that every connection, logging and wrapper call is forwarded to; it
     * is set by initialisePool.
     */
    private DataSource delegate;
	/**
	 * Filled lazily by getURL from driver metadata; while it is null, getURL falls back to the
	 * configured URL.
	 */
	private String cachedURL;
	/**
	 * Created by the provider for the delegate and registered with the Runtime only after
	 * initialisation succeeds; destroy starts and unregisters it.
	 */
	private Thread hook;
	
	private String url;
	private String identifierQuote;
	/**
	 * Set from metadata when connection tests run, or from the configuration when they are
	 * skipped; isConnected reports false while it is null.
	 */
	private SQLErrorConverter errorConverter;
	
	private boolean statistics = true;
	/**
	 * Counts every getConnection call, including ones whose borrow then fails; nothing decrements
	 * it, so it is a running total and not the number currently in use.
	 */
	private AtomicLong leased = new AtomicLong();
	
	public PooledDataSource() throws ConfigurationException {
		// Loads the configuration section named "jdbc" from the system context.
		this(SystemContext.get().loadConfiguration("jdbc"));
	}
	
	public PooledDataSource(final Configuration config) throws ConfigurationException {
	    // A plain Configuration is wrapped so the provider and driver lookups below can use the
	    // PoolConfiguration accessors. The wrapper keeps its fallback to system properties and the
	    // environment.
	    this.config = (config instanceof PoolConfiguration) ? (PoolConfiguration)config : new PoolConfiguration(config);
	    // Copies the caller's system-property and environment fallback flags onto the wrapper so
	    // its lookups honour the same settings.
	    this.config.useSystemProperties(config.useSystemProperties());
	    this.config.useEnvironmentProperties(config.useEnvironmentProperties());
		// Here config is the constructor argument, not the field, so the required properties are
		// checked against what the caller passed in.
		if ( ! config.isValid(PoolConfiguration.REQUIRED_PROPERTIES)) {
			String msg = "Prerequisite configuration parameters have not been supplied! Missing: " + config.listMissingProperties(PoolConfiguration.REQUIRED_PROPERTIES);
			logger.error(msg);
			throw new ConfigurationException(msg);
		}
				
		// Order matters: the provider must exist before the pool can be built, and the driver and
		// URL are checked before any pool is created; each step throws ConfigurationException
		// before the cache is set up.
		this.provider = validateProvider();
		validateConnectionDetails();
		initialisePool(this.provider);
		
        // The cache limit is read from the argument config; with the default, the map starts with
        // capacity 20,000, twice the limit.
        this.maxCacheSize = config.getIntProperty("jdbc.cache.size", MAX_JDBC_CACHE_SIZE);
        this.jdbcCache = new ConcurrentHashMap<>(maxCacheSize * 2);
        // initialisePool sets both only on success, so reaching the throw below means the pool was
        // not fully built.
        if (null != this.delegate && null != this.hook) {
        	return;
        }
        
		throw new RenletroRuntimeException("Failed to create PooledDataSource");
	}

    /**
     * Replaces any existing entry for the same key; the expiry comes from time and units through
     * CacheEntry, and the size limit is not checked here.
     */
    public void cache(final String key, final Object value, long time, TimeUnit units) {
        jdbcCache.put(key, CacheEntry.create(value, key, time, units));
        logger.trace("----> JDBC data cached for: {}", key);
    }
    
    public void cleanCache(String key) {
        logger.trace("--X-> JDBC data cleared for: {}", key);
    	jdbcCache.remove(key);
    }
    
    /**
     * Returns the stored data on a hit after touching the entry and counting the hit. Example: an
     * expired entry for key "a" is removed, dataCacheStale and dataCacheMisses each rise by one,
     * and null is returned. A null key makes ConcurrentHashMap.get throw NullPointerException.
     */
    public Object getCached(final String key) {
    	CacheEntry found = jdbcCache.get(key);
    	if (null != found && found.isExpired()) {
    		logger.trace("<-z-- JDBC data cache entry too old: {}, activity to date {}", key, found.activityCount());
    		dataCacheStale.incrementAndGet();
            // Removes by the entry's own key, which is the key it was cached under.
            jdbcCache.remove(found.key());
    		found = null;
    	}
    	
		if (null == found) {
			dataCacheMisses.incrementAndGet();
    		logger.trace("<-X-- JDBC data cache entry not found: {}", key);
    		return null;
    	}
		
    	found.touch();
		dataCacheHits.incrementAndGet();
		logger.trace("<---- JDBC data cache entry found: {}, activity to date {}", key, found.activityCount());
		return found.data();
    }
    
    /**
     * Borrows a connection straight from the delegate, so the check is not counted in leased.
     * isValid waits up to 10 seconds. Closing the connection through try-with-resources hands it
     * back to the pool, and any failure is logged and reported as false.
     */
    public boolean isConnected() {
		if (null == this.delegate || null == this.errorConverter) {
			return(false);
		}
		
		try (Connection conn = this.delegate.getConnection()) {
			return conn.isValid(10);
		} catch (Exception suppress) {
			logger.error("Failed to validate database connection: " + suppress, suppress);
			return false;
		}
    }
    
	@SuppressWarnings("unchecked")
	private PoolProvider validateProvider() throws ConfigurationException {
		Class<?> providerClass = null;
		PoolProvider instance = null;
		Constructor<PoolProvider> constructor;

		try {
			providerClass = Class.forName(config.getPoolProvider());
			constructor = null;
		    
		} catch(ClassNotFoundException e) {
			throw new ConfigurationException("Cannot find JDBC Pool Provider: " + config.getPoolProvider()
					+ " check that the classpath is configured correctly");
		}

		try {
			
			// Passing a null parameter array asks for the constructor that takes no arguments;
			// getConstructor finds only public constructors.
			constructor = (Constructor<PoolProvider>) providerClass.getConstructor((Class<?>[])null);
		
		} catch(SecurityException e) {
			throw new ConfigurationException("Unexpected security error creating JDBC Pool Provider: " + 
					config.getPoolProvider() + "  " + e, e);
		} catch (NoSuchMethodException e) {
			throw new ConfigurationException("Provided JDBC Pool Provider: " + config.getPoolProvider() + 
					" must implement a default constructor");
		} catch (ClassCastException e) {
			throw new ConfigurationException("Provided JDBC Pool Provider: " + config.getPoolProvider() + 
					" does not appear to implement the PoolProvider interface");
		}
		
		if (null != constructor) {
			try {
				instance = constructor.newInstance((Object[])null);
			} catch(Exception e) {
				throw new ConfigurationException("Unexpected error creating an instance of JDBC Pool Provider: " + 
						config.getPoolProvider() + " using the default constructor. Reported error: " + e, e);
			}
		}
		
		if (null == instance) {
			throw new ConfigurationException("Unexpected error using JDBC Pool Provider: " + config.getPoolProvider() +
					" failed to create an instance");
		}
		
		return instance;
	}

	/**
	 * Loads the driver class so DriverManager can find it, then checks that the URL starts with
	 * jdbc:. Unless tests are skipped, it next pings the host and opens and closes one direct
	 * connection; that connection only proves the user and password work.
	 */
	private void validateConnectionDetails() throws ConfigurationException {
        try {
            Class.forName(config.getDriver());
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("Cannot find JDBC Driver: " + config.getDriver() 
            		+ " check that the vendor's jar is installed correctly");
        }
        
        if ( ! config.getURL().startsWith("jdbc:")) {
        	throw new ConfigurationException("Invalid JDBC URL, expected format: 'jdbc:<vendor>:<host>...'");
        }

        // With tests skipped, only the class lookup and the URL prefix are checked, and no network
        // access takes place.
        if (config.skipTests()) {
    		return;
    	}
        
        if (!pingHost(config.getURL()) ) {
        	throw new ConfigurationException("Invalid JDBC URL, host or service not available/responding");
        }
        
        Connection con = null;
        try {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Attempting to get direct JDBC connection for: " + config.getURL());
        	}
        	
            con = DriverManager.getConnection(config.getURL(), config.getUser(), config.getPassword());
        } catch(SQLException e) {
    		throw new ConfigurationException("Invalid JDBC connection details, " + e, e);
        } finally {
            if (null != con) {
                try {
                    con.close();
                } catch(SQLException ignore) {;}
            }
        }
	}

    /**
     * Builds the pool through the provider and, unless tests are skipped, borrows one connection
     * to read the metadata. It times the load, get and verify phases and the total for logResult.
     * ready turns true only after every step has succeeded.
     */
    private void initialisePool(PoolProvider provider) throws ConfigurationException {
        StopWatch total = new StopWatch();
    	StopWatch load = new StopWatch();
    	StopWatch get = new StopWatch();
    	StopWatch verify = new StopWatch();
    	Connection test = null;
    	boolean ready = false;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Creating new pooled data source connection: " + provider);
			}
			
	        total.start();
	        load.start();
			this.delegate = provider.createDataSource(config);
			load.stop();
			
			if (!config.skipTests()) {
			    if (logger.isDebugEnabled()) {
				logger.debug("Testing new pooled data source connection...");
			    }
				
				get.start();
				test = this.delegate.getConnection();
				get.stop();
				
				verify.start();
				initialiseMetadata(test);
				verify.stop();
				// total is stopped only in this branch; when tests are skipped, none of the
				// stopwatches are read, because logResult prints nothing.
				total.stop();
			} else {
				this.errorConverter = SQLErrorConverter.get(config);
			}
			ready = true;
			
		} catch (ConfigurationException e) {
			logger.error("JDBC Pool Provider threw an exception during initialisation, " + e, e);
			throw e;
		} catch (Exception e) {
			logger.error("Could not create JDBC connection using: " + this.config.getDriver() + ", " + e, e);
			throw new ConfigurationException("Could not create connection during data source initialisation, " + e, e);
		} catch (LinkageError e) {
			logger.error("Driver configuration error could not create JDBC connection using: " + this.config.getDriver() + ", " + e, e);
			throw new ConfigurationException("Driver configuration error cannot find or load configured driver: " + this.config.getDriver() + ", " + e);
		} finally { // the shutdown hook is registered only when initialisation succeeds
			if (null != test) {
				try {
					test.close();
				} catch(Exception ignore){;}
			}
			// The constructor requires this hook. If initialisation failed, a created pool is
			// shut down at once instead.
			if (ready) {
				this.hook = provider.createShutDownHook(this.delegate);
				Runtime.getRuntime().addShutdownHook(this.hook);
			} else if (null != this.delegate) {
				try {
					provider.createShutDownHook(this.delegate).run();
				} catch(Exception ignore){;}
			}
		}
		
		// Reached only on success, since every catch above rethrows.
		logResult(total, load, get, verify);
	}

	/**
	 * Reads the URL, the identifier quote string and the error converter from the driver's own
	 * metadata for the connected database.
	 */
	private void initialiseMetadata(Connection test) throws SQLException {
		DatabaseMetaData meta = test.getMetaData();
		this.url = meta.getURL();
		this.identifierQuote = meta.getIdentifierQuoteString();
		this.errorConverter = SQLErrorConverter.get(meta);
	}

	/**
	 * Prints the four phase timings at INFO level, or to standard output when INFO is disabled;
	 * nothing is printed when tests are skipped.
	 */
	private void logResult(StopWatch total, StopWatch load, StopWatch get, StopWatch verify) {
		if (!config.skipTests()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Connection to " + this.url + " verified.");
			}
			String log = new StringBuilder()
				.append("\n-----------------------------\n")
				.append("JDBC Driver timings\n")
				.append("-----------------------------\n")
				.append("load:\t\t").append(load.toString(TimeUnit.MILLISECONDS)).append("\tmsec\n")
				.append("get:\t\t").append(get.toString(TimeUnit.MILLISECONDS)).append("\tmsec\n")
				.append("verify:\t\t").append(verify.toString(TimeUnit.MILLISECONDS)).append("\tmsec\n")
				.append("-----------------------------\n")
				.append("total:\t\t").append(total.toString(TimeUnit.MILLISECONDS)).append("\tmsec\n")
				.append("-----------------------------")
				.toString();
			
			if (logger.isInfoEnabled()) {
				logger.info(log);
			} else {
				System.out.println(log);
			}
		}
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		// The lease is counted before delegating, so a borrow that throws is still counted;
		// callers must close the returned connection to give it back to the pool.
		leased.incrementAndGet();
		return this.delegate.getConnection();
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		leased.incrementAndGet();
		return this.delegate.getConnection(username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.delegate.getLogWriter();
	}
	
	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		try {
			Method delegateMethod = this.delegate.getClass().getMethod("getParentLogger", (Class<?>[])null);
			Object o = delegateMethod.invoke(this.delegate, (Object[])null);
			return (java.util.logging.Logger) o;
		} catch (Exception e) {
			throw new SQLFeatureNotSupportedException("JDBC DataSource is not JDK 7 compliant");
		}
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.delegate.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.delegate.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return this.delegate.getLoginTimeout();
	}

    /**
     * Splits the JDBC URL with URIHelper and opens a TCP check to the host and port. A URL with no
     * authority throws an unchecked RenletroRuntimeException rather than returning false; any
     * error from the ping itself counts as unreachable.
     */
    private boolean pingHost(final String jdbcURL) {
    	if (logger.isInfoEnabled()) {
    		logger.info("Verifying JDBC URL..." + jdbcURL);
    	}
    	
        String host = URIHelper.getHost(jdbcURL);
        
        String authority = URIHelper.getAuthority(jdbcURL);
        if (null == authority) {
    		throw new RenletroRuntimeException("Invalid JDBC URL: " + jdbcURL);
        }
        
        int port = URIHelper.getPort(jdbcURL);

        try {
            TCPPing ping = new TCPPing(host, port, CONNECTION_TEST_TIMEOUT);
            ping.run();
            return(ping.status());
        } catch (Exception suppress) {
            return(false);
        }
    }

    @Override
    public String toString() {
        // Shows the configured user and URL; the password is not included.
        return(this.config.getUser() + " @ " + this.config.getURL());
    }

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try {
			// iface.getClass() is always Class.class, which matches the delegate's Class
			// parameter. The invoked result is boxed and turned back into a boolean through its
			// string form. Any failure becomes an unchecked RenletroRuntimeException.
			Method delegateMethod = this.delegate.getClass().getMethod("isWrapperFor", iface.getClass());
			return Boolean.parseBoolean(delegateMethod.invoke(this.delegate, iface).toString());
		} catch (Exception e) {
			throw new RenletroRuntimeException("Method: isWrapperFor(Class<T> iface) not supported, check java version is 6.0 or greater", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			Method delegateMethod = this.delegate.getClass().getMethod("unwrap", iface.getClass());
			// iface.cast checks the delegate's result; a ClassCastException from it is caught
			// below and wrapped like any other failure.
			return iface.cast(delegateMethod.invoke(this.delegate, iface));
		} catch (Exception e) {
			throw new RenletroRuntimeException("Method: unwrap(Class<T> iface) not supported, check java version is 6.0 or greater", e);
		}
	}
	
    /**
     * Starts the hook on a new thread without waiting for it, then unregisters it so it does not
     * run again at JVM exit. A second call fails at start() with IllegalThreadStateException,
     * which is swallowed, and a null argument is ignored.
     */
    public static void destroy(final PooledDataSource testSource) {
    	if (null != testSource) {
    		try {
    			testSource.hook.start();
    			Runtime.getRuntime().removeShutdownHook(testSource.hook);
    		} catch(Exception ignore) {;}
    	}
    }

    /**
     * Asks the driver metadata once and keeps the answer. If the lookup fails, the error is
     * logged, the configured URL is returned, and the lookup is retried on the next call because
     * cachedURL is still null.
     */
    public String getURL() {
    	if (null == this.cachedURL) {
    		Connection conn = null;
    		try {
    			conn = this.delegate.getConnection();
    			this.cachedURL = conn.getMetaData().getURL();
    		} catch (Exception e) {
    			logger.error("Error occurred trying to read the database URL", e);
    		} finally {
    			if (null != conn) {
    				try {
    					conn.close();
    				} catch(Exception ignore) {;}
    			}
    		}
    	}

    	return null == this.cachedURL ? this.config.getURL() : this.cachedURL; 
    }
    
	public SQLErrorConverter getErrorConverter() {
		return this.errorConverter;
	}
	
	/**
	 * Uses the converter chosen during initialisation, from the metadata or from the
	 * configuration.
	 */
	public SQLError convert(SQLException e) {
		return this.getErrorConverter().convert(e);
	}
    
    /**
     * Normally already set by initialiseMetadata. When tests were skipped, the first call reads it
     * from a borrowed connection. It returns null if that lookup fails and retries on the next
     * call.
     */
    public String getIdentifierQuote() {
    	if (null == this.identifierQuote) {
    		Connection conn = null;
    		try {
    			conn = this.delegate.getConnection();
    			this.identifierQuote = conn.getMetaData().getIdentifierQuoteString();
    		} catch (Exception e) {
    			logger.error("Error occurred trying to read the database identifier quote string", e);
    		} finally {
    			if (null != conn) {
    				try {
    					conn.close();
    				} catch(Exception ignore) {;}
    			}
    		}
    	}
    	
    	return this.identifierQuote; 
    }
    
    public Thread shutdownHook() {
    	return this.hook;
    }
    
	@Override
	public List<Stat> statistics() {
        List<Stat> stats = new ArrayList<>(24);
 
		if (this.statistics) {
            if (this.provider instanceof Tomcat) {
	            org.apache.tomcat.jdbc.pool.DataSource tomcat = 
	            		(org.apache.tomcat.jdbc.pool.DataSource) this.delegate;
	                
	            stats.add(new IntegerStat(statisticsGroup(), "pool.size", tomcat.getPoolSize()));
	            stats.add(new IntegerStat(statisticsGroup(), "active", tomcat.getActive()));
	            stats.add(new IntegerStat(statisticsGroup(), "idle", tomcat.getIdle()));
	            
            }

            stats.add(new LongStat(statisticsGroup(), "total.leased", this.leased.get()));
            
            stats.add(new LongStat(statisticsGroup(), "cache.data.hits", dataCacheHits.get()));
            stats.add(new LongStat(statisticsGroup(), "cache.data.misses", dataCacheMisses.get()));
            stats.add(new DoubleStat(statisticsGroup(), "cache.data.%", 
                    toPercentage(dataCacheHits.get(), dataCacheMisses.get() + dataCacheHits.get())));
            stats.add(new DoubleStat(statisticsGroup(), "cache.data.%.stale", 
                    toPercentage(dataCacheStale.get(), dataCacheMisses.get() + dataCacheHits.get())));
            stats.add(new IntegerStat(statisticsGroup(), "cache.data.size", this.jdbcCache.size()));
		}
		
        return stats;
    }
    
    /**
     * Truncates rather than rounds to one decimal place and returns 0 for a zero total. Example: 2
     * of 3 gives 0.6666…, times 1000 is 666.6, cast to int gives 666, divided by 10 gives 66.6.
     */
    private double toPercentage(long value, long total) {
    	if (0 >= total) {
    		return 0d;
    	}
    	
        double percentage = (double)value / total;
        percentage = ((int)(percentage * 1000d)) / 10d; // 1 decimal place
        return percentage;
    }
	
	@Override
	public boolean statisticsOn() {
		return(this.statistics);
	}

	@Override
	public String statisticsGroup() {
		return "jdbc";
	}

	@Override
	public void statisticsOn(boolean flag) {
		this.statistics = flag;
	}
	
	/**
	 * The first run is after 73 seconds, and each later run starts 73 seconds after the previous
	 * one ends; the caller holds the returned future and can cancel it.
	 */
	public ScheduledFuture<?> scheduleClean(ScheduledExecutorService executor) {
        ScheduledFuture<?> future =
                executor.scheduleWithFixedDelay(new Clean(), 73, 73, TimeUnit.SECONDS);
        return future;

	}
	
	/**
	 * Keys matching the IsLike expression are gathered first and removed afterwards. The scan over
	 * ConcurrentHashMap values does not lock the map, so an entry added during the scan may not be
	 * removed.
	 */
	public void cleanCacheLike(String expression) {
	    IsLike like = new IsLike(expression);
	    
        logger.trace("--X-> JDBC data cleared for expression: {}", like);
        ArrayList<String> keys = new ArrayList<>();
        for (CacheEntry entry: this.jdbcCache.values()) {
            if (like.allow(entry.key())) {
                keys.add(entry.key());
            }
        }
        
        for (String key : keys) {
            jdbcCache.remove(key);
        }
	}
	
	/**
	 * Runs one purge on the calling thread instead of through an executor.
	 */
	public void cleanCache() {
	    new Clean().run();
	}

	/**
	 * Non-static so it can read the enclosing instance's jdbcCache and maxCacheSize.
	 */
	public class Clean implements Runnable {

        @Override
        public void run() {
            cleanResponseCache();
        }
        
        private void cleanResponseCache() {
            ConcurrentHashMap<String, CacheEntry> cached = jdbcCache;
            int originalSize = cached.size();
            // purgeCache receives the map and the size limit and returns how many entries it
            // removed.
            int removed = CacheEntry.purgeCache(cached, maxCacheSize);
            
            if (logger.isDebugEnabled()) {
                // Sizes are read only when DEBUG is on and can shift if other threads use the
                // cache meanwhile.
                int finalSize = cached.size();    
                if (removed != 0) {
                    logger.debug("JDBC cache cleanup: initial_size={}, current_size={}, entries_removed={}", 
                            originalSize, finalSize, removed);
                } else {
                    logger.debug("JDBC cache cleanup (none effected): current_size={}", finalSize);
                }
            }
        }

	}
	
}

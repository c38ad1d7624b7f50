/*
 * Holds JDBC connection pool settings as properties under jdbc.* keys, with fluent setters and
 * typed getters that fall back to the class defaults when a key is absent. Text setters turn empty
 * strings into null, and setCheckoutTimeout clears its key for non-positive values so the default
 * returns. When no pool id is set, the id is an MD5 hex digest of URL plus user, so configurations
 * sharing both get the same id. forName pulls out a named sub-configuration by rewriting
 * jdbc.name.x keys to jdbc.x in a fresh copy that keeps this object's formatting and lookup flags.
 */
package com.renletro.utils.jdbc;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.text.Strings;

import java.util.Map;
import java.util.Properties;

/**
 * Connection pool {@link Configuration configuration} parameters for a
 * {@link PoolProvider}.
 */
public class PoolConfiguration extends Configuration {

	private static final long serialVersionUID = 1L; 

	/**
	 * Milliseconds; getCheckoutTimeout returns this when the key is absent, including after
	 * setCheckoutTimeout was given zero or less.
	 */
	protected static final int DEFAULT_CHECKOUT_TIMEOUT = 5000;
	
	/**
	 * Twice the processor count, but at least 4: 8 processors give 16, while 1 processor gives 4.
	 */
	protected static final int DEFAULT_POOL_SIZE = Math.max(4, 
			2 * Runtime.getRuntime().availableProcessors());
	
	/**
	 * Always twice the base size, so 16 becomes 32 and the minimum 4 becomes 8.
	 */
	protected static final int DEFAULT_POOL_MAXSIZE = DEFAULT_POOL_SIZE*2;
	
	/**
	 * Half the base size, at least 1: a base of 16 gives 8 and a base of 4 gives 2.
	 */
	protected static final int DEFAULT_POOL_INCREMENT = Math.max(1, 
			DEFAULT_POOL_SIZE/2);  
	
	/**
	 * By default idle connections are tested and checked-out ones are not, using the test query
	 * every 30 seconds, the unit setTestPeriod takes.
	 */
	protected static final boolean DEFAULT_CONNECTION_TEST_IDLE = true; 
	
	protected static final boolean DEFAULT_CONNECTION_TEST_CHECKOUT = false;
	
	protected static final String DEFAULT_CONNECTION_TEST_QUERY = "SELECT 1";
	
	protected static final int DEFAULT_IDLE_CONNECTION_TEST_PERIOD = 30; 
	
	/**
	 * Default maximum age, in seconds, for idle connections.
	 * <p>
	 * @see #DEFAULT_CONNECTION_AGE
	 */
	protected static final int DEFAULT_IDLE_CONNECTION_AGE = 10 * 60;  
	
	/** 
	 * Default maximum age, in seconds, for any pool connection.
	 */
	protected static final int DEFAULT_CONNECTION_AGE = 60 * 60;  
	
	/**
	 * Abandoned connection removal is on by default, with a timeout in seconds as
	 * setRemoveAbandonedTimeout takes.
	 */
	protected static final boolean DEFAULT_REMOVE_ABANDONED = true;
	
	protected static final int DEFAULT_REMOVE_ABANDONED_TIMEOUT = 60; 
	
	public static final String OPTION_JDBC_POOL_ID = "jdbc.pool.id";
	
	public static final String OPTION_JDBC_POOL_PROVIDER = "jdbc.pool.provider";
	
	public static final String OPTION_JDBC_DRIVER = "jdbc.driver";
	
	public static final String OPTION_JDBC_URL = "jdbc.url";
	
	public static final String OPTION_JDBC_USER = "jdbc.user";
	
	public static final String OPTION_JDBC_PASSWORD = "jdbc.password";
	
	public static final String OPTION_JDBC_POOL_SIZE = "jdbc.pool.size";
	
	public static final String OPTION_JDBC_POOL_INCREMENT = "jdbc.pool.increment";
	
	public static final String OPTION_JDBC_POOL_MAXSIZE = "jdbc.pool.maxsize";
	
	public static final String OPTION_JDBC_POOL_TEST_PERIOD = "jdbc.pool.test.period";
	
	public static final String OPTION_JDBC_TEST_IDLE = "jdbc.pool.test.idle";
	
	public static final String OPTION_JDBC_TEST_ON_CHECKOUT = "jdbc.pool.test.checkout";
	
	public static final String OPTION_JDBC_TEST_QUERY = "jdbc.pool.test.query";
	
	public static final String OPTION_JDBC_POOL_MAX_IDLE_AGE = "jdbc.pool.max.idle.age";
	
	public static final String OPTION_JDBC_POOL_MAX_AGE = "jdbc.pool.max.age";
	
	public static final String OPTION_JDBC_POOL_CHECKOUT_TIMEOUT = "jdbc.checkout.timeout";
	
	public static final String OPTION_JDBC_POOL_REMOVE_ABANDONED = "jdbc.remove.abandoned";
	
	public static final String OPTION_JDBC_POOL_REMOVE_ABANDONED_TIMEOUT = "jdbc.remove.abandoned.timeout";
	
	public static final String OPTION_SKIP_CONN_TESTS = "jdbc.skip.tests";
	
	/**
	 * generateId checks these keys through isValid before hashing; the user is not among them, so
	 * it may be null.
	 */
	public static final String[] REQUIRED_PROPERTIES = { 
		OPTION_JDBC_POOL_PROVIDER, OPTION_JDBC_DRIVER, OPTION_JDBC_URL
	};
	
	/**
	 * Generates an ID unique to a {@link #getURL() server} and {@link #getUser() username}.
	 * Also, the returned ID is an ASCII 
	 * hex-encoded digest of an MD5 hash.
	 */
	public static final String generateId(PoolConfiguration config) {
		if (null == config) {
			return null;
		}
		// Null when the provider, driver or URL is missing, so getPoolId also returns null for an
		// incomplete configuration without an explicit id.
		if (!config.isValid(REQUIRED_PROPERTIES)) {
			return null;
		}
		// The leading empty string forces string concatenation, so a null user is appended as the
		// text null rather than failing.
		String seed = "" + config.getURL() + config.getUser();
		// The digest bytes become a hex string, giving the same id for any two configurations with
		// equal URL and user text.
		return Strings.encodeAsHex(Strings.MD5(seed));  
	}

	public PoolConfiguration() { super(); }
	
	public PoolConfiguration(Configuration defaults) { 
		super(defaults); 
	}

	public PoolConfiguration(Properties defaults) { super(defaults); }
	
	public PoolConfiguration(PropertyBag defaults) { super(defaults); }
	
	public PoolConfiguration(PropertySet defaults) { super(defaults); }
	
	public PoolConfiguration(String parseMe, String propertyDelimiter,
			String nameValueDelimiter) {
		super(parseMe, propertyDelimiter, nameValueDelimiter);
	}

	public PoolConfiguration(String parseMe, String propertyDelimiter) {
		super(parseMe, propertyDelimiter);
	}

	public PoolConfiguration(String parseMe) { super(parseMe);	}

	public PoolConfiguration(String[] defaults) { 
		super(defaults);
	}
	
	public PoolConfiguration setRemoveAbandoned(boolean flag) {
		setProperty(OPTION_JDBC_POOL_REMOVE_ABANDONED, flag);
		return this;
	}

	public PoolConfiguration setRemoveAbandonedTimeout(int seconds) {
		setProperty(OPTION_JDBC_POOL_REMOVE_ABANDONED_TIMEOUT, seconds);
		return this;
	}

	/**
	 * Sets whether connection tests are skipped.
	 */
	public PoolConfiguration setSkipTest(boolean flag) {
		setProperty(OPTION_SKIP_CONN_TESTS, flag);
		return this;
	}
	
	public PoolConfiguration setPoolId(String id) {
		// An empty id is passed on as null, which getPoolId treats as unset and replaces with a
		// generated id.
		setProperty(OPTION_JDBC_POOL_ID, Strings.emptyToNull(id));
		return this;
	}
	
	public PoolConfiguration setPoolProvider(String providerClass) {
		// Provider, driver and URL set to empty strings become null, which makes isValid fail in
		// generateId.
		setProperty(OPTION_JDBC_POOL_PROVIDER, Strings.emptyToNull(providerClass));
		return this;
	}
	
	public PoolConfiguration setDriver(String driverClass) {
		setProperty(OPTION_JDBC_DRIVER, Strings.emptyToNull(driverClass));
		return this;
	}
	
	public PoolConfiguration setURL(String connectionURL) {
		setProperty(OPTION_JDBC_URL, Strings.emptyToNull(connectionURL));
		return this;
	}

	public PoolConfiguration setUser(String userName) {
		setProperty(OPTION_JDBC_USER, Strings.emptyToNull(userName));
		return this;
	}
	
	public PoolConfiguration setPassword(String password) {
		setProperty(OPTION_JDBC_PASSWORD, Strings.emptyToNull(password));
		return this;
	}
	
	public PoolConfiguration setPoolSize(int size) {
		setProperty(OPTION_JDBC_POOL_SIZE, size);
		return this;
	}
	
	public PoolConfiguration setMaxPoolSize(int size) {
		setProperty(OPTION_JDBC_POOL_MAXSIZE, size);
		return this;
	}

	public PoolConfiguration setIncrement(int increment) {
		setProperty(OPTION_JDBC_POOL_INCREMENT, increment);
		return this;
	}

	public PoolConfiguration setTestPeriod(int seconds) {
		setProperty(OPTION_JDBC_POOL_TEST_PERIOD, seconds);
		return this;
	}

	public PoolConfiguration setMaxIdleTime(int seconds) {
		setProperty(OPTION_JDBC_POOL_MAX_IDLE_AGE, seconds);
		return this;
	}

	public PoolConfiguration setMaxConnectionAge(int seconds) {
		setProperty(OPTION_JDBC_POOL_MAX_AGE, seconds);
		return this;
	}

	public PoolConfiguration setCheckoutTimeout(int milliseconds) {
		// Zero or negative clears the key so the 5000 ms default applies; the cast picks the
		// String overload of setProperty for the null.
		if (0 >= milliseconds) {
			setProperty(OPTION_JDBC_POOL_CHECKOUT_TIMEOUT, (String)null);
		} else {
			setProperty(OPTION_JDBC_POOL_CHECKOUT_TIMEOUT, milliseconds);
		}
		return this;
	}
	
	public PoolConfiguration setTestIdle(boolean flag) {
		setProperty(OPTION_JDBC_TEST_IDLE, flag);
		return this;
	}

	public PoolConfiguration setTestOnCheckout(boolean flag) {
		setProperty(OPTION_JDBC_TEST_ON_CHECKOUT, flag);
		return this;
	}

	public PoolConfiguration setTestQuery(String selectSQL) {
		setProperty(OPTION_JDBC_TEST_QUERY, Strings.emptyToNull(selectSQL));
		return this;
	}

	/**
	 * Gets the {@link #setPoolId(String) id} of the pool. If no pool ID
	 * has been {@link #setPoolId(String) set},
	 * {@link #generateId(PoolConfiguration)} is called.  Two pool 
	 * configurations using the same {@link #getURL() url} and 
	 * {@link #getUser() user} will generate the same pool ID.
	 * 
	 * @return The pool id, or null if the provider details are invalid.
	 */
	public String getPoolId() {
		String id = getProperty(OPTION_JDBC_POOL_ID);
		// An empty stored id counts as unset, just like a missing one.
		if (null == Strings.emptyToNull(id)) {
			id = generateId(this);
		}
		return id;
	}

	public boolean getRemoveAbandoned() {
		return getBooleanProperty(
				OPTION_JDBC_POOL_REMOVE_ABANDONED, DEFAULT_REMOVE_ABANDONED);
	}
	
	public int getRemoveAbandonedTimeout() {
		return getIntProperty(
				OPTION_JDBC_POOL_REMOVE_ABANDONED_TIMEOUT, 
				DEFAULT_REMOVE_ABANDONED_TIMEOUT);
	}

	public boolean skipTests() {
		// Defaults to false, so connection tests run unless this key is set.
		return getBooleanProperty(OPTION_SKIP_CONN_TESTS, false);
	}

	/**
	 * Gets the configured name of a JDBC pool provider.
	 * Should never return null if the pool configuration is valid.
	 * 
	 * @return  null if the pool provider isn't defined.
	 * 
	 * @see #setPoolProvider(String)
	 */
	public String getPoolProvider() {
		return getProperty(OPTION_JDBC_POOL_PROVIDER);
	}
	
	public String getDriver() {
		return getProperty(OPTION_JDBC_DRIVER);
	}
	
	public String getURL() {
		return getProperty(OPTION_JDBC_URL);
	}

	public String getUser() {
		return getProperty(OPTION_JDBC_USER);
	}
	
	public String getPassword() {
		return getProperty(OPTION_JDBC_PASSWORD);
	}
	
	public int getPoolSize() {
		return getIntProperty(OPTION_JDBC_POOL_SIZE, DEFAULT_POOL_SIZE);
	}

	public int getMaxPoolSize() {
		return getIntProperty(OPTION_JDBC_POOL_MAXSIZE, DEFAULT_POOL_MAXSIZE);
	}
	
	public int getIncrement() {
		return getIntProperty(
				OPTION_JDBC_POOL_INCREMENT, DEFAULT_POOL_INCREMENT);
	}

	public int getTestPeriod() {
		return getIntProperty(OPTION_JDBC_POOL_TEST_PERIOD, 
				DEFAULT_IDLE_CONNECTION_TEST_PERIOD);
	}
	
	public int getMaxIdleTime() {
		return getIntProperty(OPTION_JDBC_POOL_MAX_IDLE_AGE, DEFAULT_IDLE_CONNECTION_AGE);
	}
	
	public int getMaxConnectionAge() {
		return getIntProperty(OPTION_JDBC_POOL_MAX_AGE, DEFAULT_CONNECTION_AGE);
	}
	
	public int getCheckoutTimeout() {
		return getIntProperty(OPTION_JDBC_POOL_CHECKOUT_TIMEOUT, 
				DEFAULT_CHECKOUT_TIMEOUT);
	}
	
	public boolean getTestIdle() {
		return getBooleanProperty(OPTION_JDBC_TEST_IDLE, 
				DEFAULT_CONNECTION_TEST_IDLE);
	}

	public boolean getTestOnCheckout() {
		return getBooleanProperty(OPTION_JDBC_TEST_ON_CHECKOUT, 
				DEFAULT_CONNECTION_TEST_CHECKOUT);
	}

	public String getTestQuery() {
		// Falls back to SELECT 1 when no test query is set.
		return getProperty(OPTION_JDBC_TEST_QUERY, DEFAULT_CONNECTION_TEST_QUERY);
	}

	/**
	 * <p>
	 * 	Returns a new configuration object filled with any matching 
	 * properties found in this configuration. This method uses
	 * {@link Configuration#filter filter} to parse through this
	 * configuration. The filter follows the pattern:
	 * </p>
	 * <code>
	 * 		jdbc.<b>name</b>.*
	 * </code>
	 * <p>
	 * Any matching properties found in this configuration are added
	 * to the returned configuration with the "jdbc.<b>name</b>." prefix
	 * replaced by "jdbc.".
	 * </p>
	 * 
	 * @param name the name between "jdbc." and the property suffix.
	 * 
	 * @return an empty configuration if no matching properties were found.
	 */
	public PoolConfiguration forName(String name) { 
		// For name replica the prefix is jdbc.replica. and the filter pattern is jdbc.replica.*.
		String prefix = ("jdbc." + name + ".");
		Configuration filtered = filter(prefix + "*");
	
		PoolConfiguration copy = createEmptyCopy();
		
		if (!filtered.isEmpty()) {
			for (Map.Entry<String, String> p : filtered.entrySet()) {
				// Each key loses its prefix and regains jdbc., so jdbc.replica.url becomes
				// jdbc.url and the copy's getters such as getURL read it directly.
				copy.setProperty(collapseName(p.getKey(), prefix), p.getValue());
			}
		}
		return copy;
	}
	
	private String collapseName(String name, String prefix) { 
		// Keeps what follows the first prefix.length() characters and prepends jdbc.; for
		// jdbc.replica.user with prefix jdbc.replica. the result is jdbc.user.
		return ("jdbc." + name.substring(prefix.length()));
	}

	private PoolConfiguration createEmptyCopy() {
		// Carries over the date and decimal formats, description and the environment and system
		// property flags, but none of the properties themselves.
		PoolConfiguration copy = new PoolConfiguration();
		copy.setDateFormat(this.dateFormat.toPattern());
		copy.setDecimalFormat(this.decimalFormat);
		copy.setDescription(this.description);
		copy.useEnvironmentProperties(this.useEnvProperties);
		copy.useSystemProperties(this.useSystemProperties);
		return copy;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The password appears only as asterisks, or as null when unset, and getPoolId may compute
		// a fresh MD5 digest on each call.
		sb.append("PoolConfiguration [getPoolId()=")
		  .append(getPoolId())
		  .append(", skipTests()=")
		  .append(skipTests())
		  .append(", getPoolProvider()=")
		  .append(getPoolProvider())
		  .append(", getDriver()=")
		  .append(getDriver())
		  .append(", getURL()=")
		  .append(getURL())
		  .append(", getUser()=")
		  .append(getUser())
		  .append(", getPassword()=")
		  .append(null == getPassword() ? null : "********")
		  .append(", getPoolSize()=")
		  .append(getPoolSize())
		  .append(", getMaxPoolSize()=")
		  .append(getMaxPoolSize())
		  .append(", getIncrement()=")
		  .append(getIncrement())
		  .append(", getTestPeriod()=")
		  .append(getTestPeriod())
		  .append(", getMaxIdleTime()=")
		  .append(getMaxIdleTime())
		  .append(", getMaxConnectionAge()=")
		  .append(getMaxConnectionAge())
		  .append(", getCheckoutTimeout()=")
		  .append(getCheckoutTimeout())
		  .append(", getTestIdle()=")
		  .append(getTestIdle())
		  .append(", getTestOnCheckout()=")
		  .append(getTestOnCheckout())
		  .append(", getTestQuery()=")
		  .append(getTestQuery())
		  .append("]");
		return sb.toString();
	}

}

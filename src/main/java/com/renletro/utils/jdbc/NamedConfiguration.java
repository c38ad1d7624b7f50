package com.renletro.utils.jdbc;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.text.Strings;

/**
 * Named connection specific name prefixed configuration.
 */
public class NamedConfiguration extends PoolConfiguration {

    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each key keeps the shared option's text after its first four characters. "jdbc.pool.id"
     * contributes ".pool.id", so the template becomes "jdbc.{name}.pool.id". For the name
     * "reports", every key then begins with the "jdbc.reports" prefix built in the constructor.
     */
    public static final String NAMED_JDBC_POOL_ID
        = "jdbc.{name}" + "jdbc.pool.id".substring(4);

    public static final String NAMED_JDBC_POOL_PROVIDER
        = "jdbc.{name}" + "jdbc.pool.provider".substring(4);

    public static final String NAMED_JDBC_DRIVER
        = "jdbc.{name}" + "jdbc.driver".substring(4);

    public static final String NAMED_JDBC_URL
        = "jdbc.{name}" + "jdbc.url".substring(4);

    public static final String NAMED_JDBC_USER
        = "jdbc.{name}" + "jdbc.user".substring(4);

    public static final String NAMED_JDBC_PASSWORD
        = "jdbc.{name}" + "jdbc.password".substring(4);

    public static final String NAMED_JDBC_POOL_SIZE
        = "jdbc.{name}" + "jdbc.pool.size".substring(4);

    public static final String NAMED_JDBC_POOL_INCREMENT
        = "jdbc.{name}" + "jdbc.pool.increment".substring(4);

    public static final String NAMED_JDBC_POOL_MAXSIZE
        = "jdbc.{name}" + "jdbc.pool.maxsize".substring(4);

    public static final String NAMED_JDBC_POOL_TEST_PERIOD
        = "jdbc.{name}" + "jdbc.pool.test.period".substring(4);

    public static final String NAMED_JDBC_TEST_IDLE
        = "jdbc.{name}" + "jdbc.pool.test.idle".substring(4);

    public static final String NAMED_JDBC_TEST_ON_CHECKOUT
        = "jdbc.{name}" + "jdbc.pool.test.checkout".substring(4);

    public static final String NAMED_JDBC_TEST_QUERY
        = "jdbc.{name}" + "jdbc.pool.test.query".substring(4);

    public static final String NAMED_JDBC_POOL_MAX_IDLE_AGE
        = "jdbc.{name}" + "jdbc.pool.max.idle.age".substring(4);

    public static final String NAMED_JDBC_POOL_MAX_AGE
        = "jdbc.{name}" + "jdbc.pool.max.age".substring(4);

    /**
     * The shared option has no "pool" segment, so this template is "jdbc.{name}.checkout.timeout"
     * rather than a ".pool." key.
     */
    public static final String NAMED_JDBC_POOL_CHECKOUT_TIMEOUT
        = "jdbc.{name}" + "jdbc.checkout.timeout".substring(4);

    /**
     * Resolves to "jdbc.{name}.skip.tests"; skipTests reads it with a default of false.
     */
    public static final String NAMED_SKIP_CONN_TESTS
        = "jdbc.{name}" + "jdbc.skip.tests".substring(4);


    private final String name;
    private final String prefix;


    /**
     * Constructor.
     *
     * @param name connection pool name
     */
    public NamedConfiguration(String name) {
        this.name = name;
        // For example, the name "reports" gives "jdbc.reports". injectName uses this prefix to
        // move generic jdbc.* keys into this pool's namespace.
        this.prefix = "jdbc." + name;
    }

    /**
     * Constructor.
     *
     * @param name     connection pool name
     * @param defaults initial properties
     */
    public NamedConfiguration(String name, Configuration defaults) {
        this(name);
        // The defaults are loaded only after name and prefix are set. Only entries stored under
        // this pool's named keys are reached by the getters below.
        loadProperties(defaults);
    }

    /**
     * Retrieve configuration name.
     *
     * @return configuration name
     */
    public String getName() {
        return name;
    }


    /**
     * Update the skip connection verification flag.
     *
     * @param flag true if skipping the connection tests is preferable
     * false otherwise
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setSkipTest(boolean flag) {
        // Every override in this class writes and reads the name-qualified key, so settings made
        // for one named pool do not touch another pool's keys.
        setProperty(Strings.substitution(NAMED_SKIP_CONN_TESTS, name), flag);
        return this;
    }

    /**
     * Update pool id for optional manual specification.
     *
     * @param id pool id
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setPoolId(String id) {
        // Empty text is stored as null. getPoolId then treats the id as absent and generates one.
        setProperty(Strings.substitution(NAMED_JDBC_POOL_ID, name), Strings.emptyToNull(id));
        return this;
    }

    /**
     * Update pool provider implementation class name.
     *
     * @param providerClass connection pool provider class name
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setPoolProvider(String providerClass) {
        setProperty(Strings.substitution(NAMED_JDBC_POOL_PROVIDER, name), Strings.emptyToNull(providerClass));
        return this;
    }

    /**
     * Set JDBC Driver class name.
     *
     * @param driverClass JDBC Driver class name
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setDriver(String driverClass) {
        setProperty(Strings.substitution(NAMED_JDBC_DRIVER, name), Strings.emptyToNull(driverClass));
        return this;
    }

    /**
     * Set JDBC connection URL.
     *
     * @param connectionURL connection URL
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setURL(String connectionURL) {
        setProperty(Strings.substitution(NAMED_JDBC_URL, name), Strings.emptyToNull(connectionURL));
        return this;
    }

    /**
     * Set JDBC connection DB user name.
     *
     * @param userName username for JDBC connections
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setUser(String userName) {
        setProperty(Strings.substitution(NAMED_JDBC_USER, name), Strings.emptyToNull(userName));
        return this;
    }

    /**
     * Set JDBC connection DB user password.
     *
     * @param password password for JDBC connections
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setPassword(String password) {
        setProperty(Strings.substitution(NAMED_JDBC_PASSWORD, name), Strings.emptyToNull(password));
        return this;
    }

    /**
     * Set connection pool distribution set size.
     *
     * @param size connection pool initial size
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setPoolSize(int size) {
        setProperty(Strings.substitution(NAMED_JDBC_POOL_SIZE, name), size);
        return this;
    }

    /**
     * Set connection max pool size.
     *
     * @param size connection pool max size
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setMaxPoolSize(int size) {
        setProperty(Strings.substitution(NAMED_JDBC_POOL_MAXSIZE, name), size);
        return this;
    }

    /**
     * Set connection pool growth increment.
     *
     * @param increment connection pool grows after the default size connections
     * have been cached
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setIncrement(int increment) {
        setProperty(Strings.substitution(NAMED_JDBC_POOL_INCREMENT, name), increment);
        return this;
    }

    /**
     * Set pool test period in seconds.
     *
     * @param seconds delay between pool test rounds
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setTestPeriod(int seconds) {
        setProperty(Strings.substitution(NAMED_JDBC_POOL_TEST_PERIOD, name), seconds);
        return this;
    }

    /**
     * Set connection max idle time.
     *
     * @param seconds time in seconds after an idle connection is closed
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setMaxIdleTime(int seconds) {
        setProperty(Strings.substitution(NAMED_JDBC_POOL_MAX_IDLE_AGE, name), seconds);
        return this;
    }

    /**
     * Set maximum connection age.
     *
     * @param seconds time in seconds a connection can be kept in the connection pool
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setMaxConnectionAge(int seconds) {
        setProperty(Strings.substitution(NAMED_JDBC_POOL_MAX_AGE, name), seconds);
        return this;
    }

    /**
     * Checkout timeout for blocking connection retrieval operation. A timeout
     * &le; 0 clears the option.
     *
     * @param milliseconds checkout timeout in milliseconds.
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setCheckoutTimeout(int milliseconds) {
        // The cast to String picks the String overload; a bare null literal would be ambiguous
        // between the setProperty overloads.
        if (0 >= milliseconds) {
            setProperty(Strings.substitution(NAMED_JDBC_POOL_CHECKOUT_TIMEOUT, name), (String) null);
        } else {
            setProperty(Strings.substitution(NAMED_JDBC_POOL_CHECKOUT_TIMEOUT, name), milliseconds);
        }

        return this;
    }

    /**
     * Set idle test config option.
     *
     * @param flag true if, idle connection test is needed
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setTestIdle(boolean flag) {
        setProperty(Strings.substitution(NAMED_JDBC_TEST_IDLE, name), flag);
        return this;
    }

    /**
     * Set checkout test config option.
     *
     * @param flag true if, Checkout test is preferable
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setTestOnCheckout(boolean flag) {
        setProperty(Strings.substitution(NAMED_JDBC_TEST_ON_CHECKOUT, name), flag);
        return this;
    }

    /**
     * Set test query.
     *
     * @param selectSQL SQLSelect query
     * @return reference to this instance for fluent interface
     */
    @Override
    public PoolConfiguration setTestQuery(String selectSQL) {
        setProperty(Strings.substitution(NAMED_JDBC_TEST_QUERY, name), Strings.emptyToNull(selectSQL));
        return this;
    }

    /**
     * Get the pool id.
     *
     * @return pool id
     */
    @Override
    public String getPoolId() {
        String id = getProperty(Strings.substitution(NAMED_JDBC_POOL_ID, name));
        // Both a missing id and an empty stored id count as absent. The generated id is never
        // stored, so each call asks generateId again.
        if (null == Strings.emptyToNull(id)) {
            id = generateId(this);
        }
        return id;
    }

    /**
     * Check if pool and connection tests should be skipped.
     *
     * @return true if pool and connection tests should be skipped
     */
    @Override
    public boolean skipTests() {
        return getBooleanProperty(Strings.substitution(NAMED_SKIP_CONN_TESTS, name), false);
    }

    /**
     * Retrieve pool provider implementation class name.
     *
     * @return connection pool provider class name
     */
    @Override
    public String getPoolProvider() {
        return getProperty(Strings.substitution(NAMED_JDBC_POOL_PROVIDER, name));
    }

    /**
     * Get JDBC Driver class name.
     *
     * @return JDBC Driver class name
     */
    @Override
    public String getDriver() {
        return getProperty(Strings.substitution(NAMED_JDBC_DRIVER, name));
    }

    /**
     * Get JDBC connection URL.
     *
     * @return connection URL
     */
    @Override
    public String getURL() {
        return getProperty(Strings.substitution(NAMED_JDBC_URL, name));
    }

    /**
     * Get JDBC connection user.
     *
     * @return username for JDBC connections
     */
    @Override
    public String getUser() {
        return getProperty(Strings.substitution(NAMED_JDBC_USER, name));
    }

    /**
     * Get JDBC connection DB user password.
     *
     * @return password for JDBC connections
     */
    @Override
    public String getPassword() {
        return getProperty(Strings.substitution(NAMED_JDBC_PASSWORD, name));
    }

    /**
     * Get connection pool initial population size.
     *
     * @return connection pool initial size
     */
    @Override
    public int getPoolSize() {
        return getIntProperty(Strings.substitution(NAMED_JDBC_POOL_SIZE, name), DEFAULT_POOL_SIZE);
    }

    /**
     * Get connection max pool size. Cached connection group is limited to this size.
     *
     * @return connection pool max size
     */
    @Override
    public int getMaxPoolSize() {
        return getIntProperty(Strings.substitution(NAMED_JDBC_POOL_MAXSIZE, name), DEFAULT_POOL_MAXSIZE);
    }

    /**
     * Get connection pool growth increment.
     *
     * @return connection pool grows after the default size connections have
     * been cached
     */
    @Override
    public int getIncrement() {
        return getIntProperty(Strings.substitution(NAMED_JDBC_POOL_INCREMENT, name), DEFAULT_POOL_INCREMENT);
    }

    /**
     * Retrieve pool test period in seconds.
     *
     * @return delay between pool test rounds
     */
    @Override
    public int getTestPeriod() {
        // Default 30 seconds between pool test rounds.
        return getIntProperty(Strings.substitution(NAMED_JDBC_POOL_TEST_PERIOD, name), 30);
    }

    /**
     * Retrieve connection max idle time.
     *
     * @return time in seconds after an idle connection is closed
     */
    @Override
    public int getMaxIdleTime() {
        // Default 600 seconds, i.e. idle connections are closed after 10 minutes.
        return getIntProperty(Strings.substitution(NAMED_JDBC_POOL_MAX_IDLE_AGE, name), 600);
    }

    /**
     * Retrieve maximum connection age.
     *
     * @return time in seconds a connection can be kept in the connection pool
     */
    @Override
    public int getMaxConnectionAge() {
        // Default 3600 seconds, i.e. a connection is kept for at most one hour.
        return getIntProperty(Strings.substitution(NAMED_JDBC_POOL_MAX_AGE, name), 3600);
    }

    /**
     * Checkout timeout for blocking connection retrieval operation.
     *
     * @return checkout timeout in milliseconds. Defaults to 5 seconds
     */
    @Override
    public int getCheckoutTimeout() {
        // Default 5000 milliseconds, matching the 5 seconds stated above.
        return getIntProperty(Strings.substitution(NAMED_JDBC_POOL_CHECKOUT_TIMEOUT, name), 5000);
    }

    /**
     * Get idle test config option.
     *
     * @return true if, idle connection test is needed
     */
    @Override
    public boolean getTestIdle() {
        // Defaults: idle testing is on, while checkout testing and skipping tests are both off.
        return getBooleanProperty(Strings.substitution(NAMED_JDBC_TEST_IDLE, name), true);
    }

    /**
     * Get checkout test config option.
     *
     * @return true if, Checkout test is preferable
     */
    @Override
    public boolean getTestOnCheckout() {
        return getBooleanProperty(Strings.substitution(NAMED_JDBC_TEST_ON_CHECKOUT, name), false);
    }

    /**
     * Get test query. Defaults to SQL: SQL-99 <code>SELECT 1</code> ping.
     *
     * @return SQLSelect query
     */
    @Override
    public String getTestQuery() {
        return getProperty(Strings.substitution(NAMED_JDBC_TEST_QUERY, name), "SELECT 1");
    }

    @Override
    public boolean isValid(String... prerequisites) {
        if (null != prerequisites && 0 < prerequisites.length) {
            for (int i = 0; i < prerequisites.length; i++) {
                String namedOption = injectName(prerequisites[i]);
                if (null == getProperty(namedOption)) {
                    return false;
                }
            }
        }

        return true;
    }

    private String injectName(String option) {
        // Keys that already carry the prefix, and keys outside "jdbc.", are looked up unchanged.
        // substring(4) keeps the leading dot of the suffix.
        if (option.startsWith("jdbc.") && !option.startsWith(prefix)) {
            return prefix + option.substring(4);
        } else {
            return option;
        }
    }

}

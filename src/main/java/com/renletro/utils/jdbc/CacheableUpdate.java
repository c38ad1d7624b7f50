package com.renletro.utils.jdbc;

import com.renletro.utils.monitor.StopWatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Extension of the basic JDBC delegate to support keeping keys from insert
 * operations.
 */
public class CacheableUpdate extends Query {

    /**
     * Builds update calls on the given pool. Each execute call borrows its own connection from it
     * and returns it before finishing.
     */
    public CacheableUpdate(DataSource pool) {
        super(pool);
    }

    public CacheableUpdate(DataSource pool, String tag) {
        super(pool, tag);
    }

    /**
     * Sets diagnostic logging tag.
     *
     * @param loggingKey text tag to use in logging messages to enable
     * correlating log messages with requests
     * @return fluent delegate reference
     */
    @Override
    public CacheableUpdate tag(String loggingKey) {
        super.tag(loggingKey);
        return this;
    }

    /**
     * Generic SQL update executor supporting optionally provided
     * {@link ParameterDelegate}.
     *
     * @param SQL           modification SQL string
     * @param parameters    optionally provided param setter
     * @param generatedKeys optional generated keys extractor
     * @return number of effected rows
     * @throws SQLException if any issue with the SQL syntax and/or underlying
     * DBMS occurs
     */
    public int execute(String SQL, ParameterDelegate parameters, KeyExtractor generatedKeys) throws SQLException {
        // The SQL is checked before any timer starts or connection is taken from the pool.
        queryValidate(SQL);

        int effected = 0;
        Connection conn = null;
        PreparedStatement statement = null;
        StopWatch sqlTimer = null;

        try {
            sqlTimer = new StopWatch().start();
            conn = source.getConnection();


            // Generated keys are requested only when an extractor is supplied. Under JDBC,
            // getGeneratedKeys depends on this flag being set at prepare time.
            if (null != generatedKeys) {
                statement = conn.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
            } else {
                statement = conn.prepareStatement(SQL);
            }

            // A JDBC hint that lets a statement-pooling pool or driver reuse this statement.
            statement.setPoolable(true);

            if (null != parameters) {
                parameters.setParameters(statement);
            }
            effected = statement.executeUpdate();
            // Logged before key extraction, so the reported time covers only the update itself.
            logEffected(effected, sqlTimer, statement);

            // Must run before the finally block closes the statement, because the generated-key
            // result set belongs to the statement.
            if (null != generatedKeys) {
                // This appends the query tag to any tag the extractor already holds.
                generatedKeys.tag(tag);
                generatedKeys.extract(statement, effected);
            }

        } catch (Exception e) {
            // Any exception goes here, not only SQLException; this includes failures from the
            // parameter delegate or the extractor. The statement is still null if preparing or
            // borrowing a connection failed.
            logAndThrow(statement, e);
        } finally {
            // The statement is closed before its connection, and both are closed on success and on
            // failure alike.
            closeResources(statement);
            closeResources(conn);
        }

        return effected;
    }

    /**
     * Generic SQL update executor supporting optionally provided
     * {@link ParameterDelegate}.
     *
     * @param SQL        modification SQL string
     * @param parameters optionally provided param setter
     * @return number of effected rows
     * @throws SQLException if any issue with the SQL syntax and/or underlying
     * DBMS occurs
     */
    public int execute(String SQL, ParameterDelegate parameters) throws SQLException {
        return execute(SQL, parameters, null);
    }

    /**
     * Generic SQL update executor without parameters.
     *
     * @param SQL      modification SQL string
     * @return number of effected rows
     * @throws SQLException if any issue with the SQL syntax and/or underlying
     * DBMS occurs
     */
    public int execute(String SQL) throws SQLException {
        return execute(SQL, null);
    }

}

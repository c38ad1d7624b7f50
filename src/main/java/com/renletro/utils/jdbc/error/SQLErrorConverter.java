package com.renletro.utils.jdbc.error;

import com.renletro.utils.jdbc.PoolConfiguration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 Used to convert from a driver specific {@link SQLException} {@link Exception}
 into our standard DB agnostic representation.
 <p>
 Subclasses are currently available for MySQL and Postgres.
 Obtain the correct instance by calling {@link #get(PoolConfiguration)}
 or {@link SQLErrorConverter#get(DataSource)} and passing a valid connection.
 <p>
 Once obtained get the DB agnostic version of an error by calling:
 {@link #convert(SQLException)}.
 */
abstract public class SQLErrorConverter
{
    /**
     Obtain an appropriate instance for interpreting SQL errors.
     @param meta A metadata instance from a valid connection.
     @return Possible null (almost certainly due to a missing driver).
     @throws SQLException
     */
    public static SQLErrorConverter get(DatabaseMetaData meta)
            throws SQLException
    {
        // Test for a Postgres connection
        SQLErrorConverter errors = new PostgesConverter();
        // Postgres is tried first in every get overload, so a name that matches both patterns is
        // treated as Postgres.
        if (errors.isDriver(meta)) return errors;

        // Test for a MySQL connection
        errors = new MySQLConverter();
        if (errors.isDriver(meta)) return errors;

        // Unknown driver
        return null;
    }

    /**
     Obtain an appropriate instance for interpreting SQL errors.
     @param config An instance of the pool configuration that matches the
     underlying connection.
     @return Possible null (almost certainly due to a missing driver).
     */
    public static SQLErrorConverter get(PoolConfiguration config)
    {
        // Detection here uses only the URL text; no connection is opened.
        final String url = config.getURL();

        // Test for a Postgres connection
        SQLErrorConverter errors = new PostgesConverter();
        if (errors.isDriver(url)) return errors;

        // Test for a MySQL connection
        errors = new MySQLConverter();
        if (errors.isDriver(url)) return errors;

        // Unknown driver
        return null;
    }

    /**
     Obtain an appropriate instance for interpreting SQL errors.
     @param source A DataSource instance.
     @return Possible null (almost certainly due to a missing driver).
     @throws SQLException
     */
    public static SQLErrorConverter get(DataSource source)
            throws SQLException
    {
        // Test for a Postgres connection
        SQLErrorConverter errors = new PostgesConverter();
        // Each isDriver(DataSource) call opens and closes a connection, so this may open two
        // connections before finding MySQL. Any connection failure propagates as SQLException.
        if (errors.isDriver(source)) return errors;

        // Test for a MySQL connection
        errors = new MySQLConverter();
        if (errors.isDriver(source)) return errors;

        // Unknown driver
        return null;
    }

    /**
     Convert the given driver specific exception into a standard DB state that
     may be used to determine the nature of the problem.
     @param e A driver specific exception.
     @return Possible null.
     */
    abstract public SQLError convert(SQLException e);

    /**
     Used to identifying the database from a connection url, etc...
     @return A regex to test for a particular driver.
     */
    abstract protected Pattern pattern();

    /**
     Check if the driver being used by the given data source is handled by this implementation.
     @param source A data source from which we get a connection to test the driver.
     @return True if the driver in use is identified by {@link #pattern()}.
     @throws SQLException
     */
    public boolean isDriver(DataSource source)
            throws SQLException
    {
        // try-with-resources closes the connection even if reading metadata fails. The metadata is
        // only used before the close.
        try (Connection connection = source.getConnection()) {
            DatabaseMetaData meta = connection.getMetaData();
            return isDriver(meta);
        }
    }

    public boolean isDriver(String url)
    {
        return pattern().matcher(url).find();
    }

    private boolean isDriver(DatabaseMetaData meta)
            throws SQLException
    {
        final String driverName = meta.getDriverName();
        final String productName = meta.getDatabaseProductName();
        // Product and driver names are joined so that a match in either one is enough.
        final String testName = productName + " " + driverName;
        return pattern().matcher(testName).find();
    }

    /**
     PostgreSQL JDBC error conversions.
     */
    private static class PostgesConverter extends SQLErrorConverter
    {
        /**
         * Matches "Postgres", "postgres", "PostgreSQL" or "POSTGRES" anywhere in the text. A mixed
         * form such as "PostGres" does not match.
         */
        private static final Pattern IS_POSTGRES = Pattern.compile("([Pp]{1}ostgre[Ss])|(POSTGRES)");

        @Override
        public SQLError convert(SQLException e)
        {
            // Never null here, since unmatched states map to UNKNOWN_STATE.
            return PostgresError.valueOf(e);
        }

        @Override
        protected Pattern pattern()
        {
            return IS_POSTGRES;
        }
    }

    /**
     MySQL JDBC error conversions.
     */
    private static class MySQLConverter extends SQLErrorConverter
    {
        /**
         * Matches forms such as "MySQL", "mysql", "MYSQL" or "my.sql". "MySql" does not match,
         * because the suffix must be all lower case or all upper case.
         */
        private static final Pattern IS_MYSQL = Pattern.compile("[Mm]{1}[Yy]{1}[.]{0,1}((sql)|(SQL))");

        @Override
        public SQLError convert(SQLException e)
        {
            return MySQLError.valueOf(e);
        }

        @Override
        protected Pattern pattern()
        {
            return IS_MYSQL;
        }
    }
}

package com.renletro.utils.jdbc;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.mime.json.JsonConfigurationMarshaler;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Map;

/**
 * Prepared statement parameter delegate allowing fluent interface usage with the
 * Query delegate.
 */
public interface ParameterDelegate {

    /**
     * Prepared statement parameter assigner callback method. The callback is
     * invoked just before statement execution given the JDBC statement to
     * activate parameters for.
     *
     * @param jdbcStatement the statement to assign parameters for
     * @throws SQLException in case of SQL syntax invalid or parameterization
     *                      incompatible
     */
    void setParameters(PreparedStatement jdbcStatement) throws SQLException;


    /**
     * Parameter helper functions.
     */
    public static class Fnc {

        /**
         * Create integer parameter delegate for use with sequences.
         *
         * @param param parameter sequence
         * @return set integers delegate
         */
        public final static ParameterDelegate setInt(int... param) {
            // Values are bound in order starting at parameter index 1. The array is held as given,
            // not copied.
            return new IntParameters(param);
        }


        /**
         * Create string parameter delegate for use with repeated needs.
         *
         * @param param parameter sequence
         * @return set strings delegate
         */
        public final static ParameterDelegate setString(String... param) {
            return new StringParameters(param);
        }

        /**
         * Dynamically construct IN parameters definition by counting number of IDs to pass along.
         *
         * @param size number of IDs
         * @return IN parameter SQL
         */
        public static final String inParameters(int size) {
            // Both branches produce the same text, e.g. 3 gives "(?,?,?)". A size of zero or less
            // gives "()".
            if (size < 5) {
                String SQL = "(";
                for (int i = 0; i < size; i++) {
                    if (i != 0) {
                        SQL += ",";
                    }
                    SQL += "?";
                }
                SQL += ")";

                return SQL;
            } else {
                StringBuffer SQL = new StringBuffer().append("(");
                for (int i = 0; i < size; i++) {
                    if (i != 0) {
                        SQL.append(",");
                    }
                    SQL.append("?");
                }
                SQL.append(")");

                return SQL.toString();
            }
        }

        /**
         * Dynamically construct a single row insert parameter list.
         *
         * @param fields number of fields in parameter list
         * @return <code>'(?,...,?)'</code>
         */
        public static final String insertParameters(int fields) {
            return insertParameters(fields, 1);
        }

        /**
         * Dynamically construct a multi row insert parameter list.
         *
         * @param fields number of fields in parameter list
         * @param rows number of rows
         * @return <code>'(?,...,?), (?,...,?)'</code>
         */
        public static final String insertParameters(int fields, int rows) {
            // For example, 2 fields and 3 rows give "(?,?), (?,?), (?,?)". Zero rows give an empty
            // string; zero fields give "()" per row.
            StringBuffer SQL = new StringBuffer();

            for (int j = 0; j < rows; j++) {
                if (j != 0) {
                    SQL.append(", (");
                } else {
                    SQL.append("(");
                }

                for (int i = 0; i < fields; i++) {
                    if (i != 0) {
                        SQL.append(",");
                    }
                    SQL.append("?");
                }
                SQL.append(")");
            }

            return SQL.toString();
        }

        /**
         * Null safe parameter setting resolving wrapped <code>SQLNULL</code> issues.
         *
         * @param statement DB query
         * @param value     parameter value
         * @param index     parameter index
         * @throws SQLException in case of invalid SQL or invalid parameter index
         */
        public static final void setNullSafeParameters(PreparedStatement statement, String value, int index) throws SQLException {
            // Null is bound through setNull with a declared SQL type, so the driver receives a
            // typed NULL instead of a null string value.
            if (null == value) {
                statement.setNull(index, Types.VARCHAR);
            } else {
                statement.setString(index, value);
            }
        }

        /**
         * Null safe parameter setting resolving wrapped <code>SQLNULL</code> issues.
         *
         * @param statement DB query
         * @param value     parameter value
         * @param index     parameter index
         * @throws SQLException in case of invalid SQL or invalid parameter index
         */
        public static final void setNullSafeParameters(PreparedStatement statement, Timestamp value, int index) throws SQLException {
            if (null == value) {
                statement.setNull(index, Types.TIMESTAMP);
            } else {
                statement.setTimestamp(index, value);
            }
        }

        /**
         * Null safe parameter setting resolving wrapped <code>SQLNULL</code> issues.
         *
         * @param statement DB query
         * @param options   parameter options value
         * @param index     parameter index
         * @throws SQLException in case of invalid SQL or invalid parameter index
         */
        public static final void setNullSafeParameters(PreparedStatement statement, Map<?, ?> options, int index) throws SQLException {
            // The map is loaded into a new Configuration and passed on to another overload for
            // binding.
            setNullSafeParameters(statement, new Configuration().loadMap(options), index);
        }

        /**
         * Null safe parameter setting resolving wrapped <code>SQLNULL</code> issues.
         * Parameters are stored as JSON key-value pairs.
         *
         * @param statement DB query
         * @param options   parameter options value
         * @param index     parameter index
         * @throws SQLException in case of invalid SQL or invalid parameter index
         */
        public static final void setNullSafeParameters(PreparedStatement statement, Parameters options, int index) throws SQLException {
            // Null and empty options both bind SQL NULL typed as OTHER, never an empty JSON
            // object.
            if (null == options || options.isEmpty()) {
                statement.setNull(index, Types.OTHER);
            } else {
                // The initial capacity assumes about 24 characters per entry, e.g. 240 for 10
                // options. The buffer grows if the output is longer.
                StringWriter stream = new StringWriter(24 * options.size());
                try {
                    new JsonConfigurationMarshaler().flatPrint().marshal(options, stream);
                } catch (IOException e) {
                    // IOException is re-thrown as SQLException to fit the signature; only its text
                    // is carried over.
                    throw new SQLException("Invalid options content: " + e);
                }
                String json = stream.toString();
                // The JSON is bound as a plain string parameter.
                statement.setString(index, json);
            }
        }

        /**
         * PostgreSQL string array parameter setter.
         *
         * @param statement JDBC statement
         * @param value     string values
         * @param index     parameter index
         * @throws SQLException in case of invalid value or DB exception
         */
        public static final void setPostgresArray(PreparedStatement statement, String[] value, int index) throws SQLException {
            // A null or zero-length array binds SQL NULL typed as ARRAY, not an empty array.
            if (null != value && 0 != value.length) {
                statement.setArray(index, new PostgresStringArray(value));
            } else {
                statement.setNull(index, Types.ARRAY);
            }
        }

        /**
         * PostgreSQL string array parameter setter.
         *
         * @param statement JDBC statement
         * @param value     string values
         * @param index     parameter index
         * @throws SQLException in case of invalid value or DB exception
         */
        public static final void setPostgresArray(PreparedStatement statement, Collection<String> value, int index) throws SQLException {
            if (null != value && !value.isEmpty()) {
                statement.setArray(index, new PostgresStringArray(value));
            } else {
                statement.setNull(index, Types.ARRAY);
            }
        }

    }


    /**
     * PostgreSQL string array implementation.
     */
    public static class PostgresStringArray implements Array {

        private String[] data;

        public PostgresStringArray(Collection<String> data) {
            // The collection is copied into a new array, so later changes to it are not seen here.
            this.data = data.toArray(new String[data.size()]);
        }

        public PostgresStringArray(String... data) {
            // The varargs array is held as given, so later changes by the caller are visible.
            this.data = data;
        }

        public void free() throws SQLException {
            // After free, data is null and toString, equals and hashCode throw
            // NullPointerException.
            this.data = null;
        }

        public Object getArray() throws SQLException {
            return data;
        }

        public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
            return getArray(index, count);
        }

        public Object getArray(long index, int count) throws SQLException {
            String[] slice = new String[count];
            System.arraycopy(data, (int) index, slice, 0, count);

            return slice;
        }

        public Object getArray(Map<String, Class<?>> map) throws SQLException {
            return data;
        }

        public int getBaseType() throws SQLException {
            return Types.VARCHAR;
        }

        public String getBaseTypeName() throws SQLException {
            return "text";
        }

        public ResultSet getResultSet() throws SQLException {
            throw new SQLException("This is a write only array implementation, ResultSet retrieval in not supported");
        }

        public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
            return getResultSet(index, count);
        }

        public ResultSet getResultSet(long index, int count) throws SQLException {
            throw new SQLException("This is a write only array implementation, ResultSet retrieval in not supported");
        }

        public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
            return getResultSet();
        }


        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PostgresStringArray) {
                return data.equals(((PostgresStringArray) obj).data);
            }
            return data.equals(obj);
        }

        @Override
        public int hashCode() {
            return data.hashCode();
        }

        @Override
        public String toString() {
            // One and two elements are built by plain concatenation; larger arrays and empty ones
            // go through the builder. For the elements a and b"c the result is {"a","b\"c"}.
            if (data.length == 1) {
                return "{\"" + escape(data[0]) + "\"}";
            } else if (data.length == 2) {
                return "{\"" + escape(data[0]) + "\",\"" + escape(data[1]) + "\"}";
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append('{');

                for (int i = 0; i < data.length; i++) {
                    if (0 < i) {
                        builder.append(',');
                    }

                    builder.append('"').append(escape(data[i])).append('"');
                }

                builder.append('}');

                return builder.toString();
            }
        }

        private String escape(String element) {
            if (null == element) {
                return null;
            }

            // Backslashes must be doubled before quotes are escaped. In the reverse order, the
            // backslash added for each quote would be doubled as well. For example, a\"b becomes
            // a\\\"b.
            if (-1 != element.indexOf('\\')) {
                element = element.replace("\\", "\\\\");
            }
            if (-1 != element.indexOf('"')) {
                element = element.replace("\"", "\\\"");
            }

            return element;
        }

    }


    /**
     * Empty parameter delegate class.
     */
    public static class NullParameters implements ParameterDelegate {

        /**
         * For statements with no placeholders.
         */
        @Override
        public void setParameters(PreparedStatement statement) throws SQLException {
            // nothing to do
        }

    }

    /**
     * Integer sequence parameter delegate class.
     */
    public static class IntParameters implements ParameterDelegate {

        private final int[] param;

        public IntParameters(int... param) {
            this.param = param;
        }

        @Override
        public void setParameters(PreparedStatement statement) throws SQLException {
            // JDBC parameter indices start at 1.
            int index = 1;
            for (int i : param) {
                statement.setInt(index++, i);
            }
        }
    }


    /**
     * String sequence parameter delegate class.
     */
    public static class StringParameters implements ParameterDelegate {

        private final String[] param;

        public StringParameters(String... param) {
            this.param = param;
        }

        @Override
        public void setParameters(PreparedStatement statement) throws SQLException {
            int index = 1;
            for (String i : param) {
                // Each value goes through the null-safe setter, so a null element binds a
                // VARCHAR-typed NULL.
                ParameterDelegate.Fnc.setNullSafeParameters(statement, i, index++);
            }
        }

    }

}

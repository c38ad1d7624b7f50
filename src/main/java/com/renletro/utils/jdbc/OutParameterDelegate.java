package com.renletro.utils.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Callable statement helper interface. Enables accessing out parameters after
 * execution.
 */
public interface OutParameterDelegate extends ParameterDelegate {

    /**
     * Callback to read the out parameters of an executed callable statement.
     *
     * @param jdbcCallable the executed callable statement
     * @throws SQLException if reading the out parameters fails
     */
    void getOutParamters(CallableStatement jdbcCallable) throws SQLException;

}

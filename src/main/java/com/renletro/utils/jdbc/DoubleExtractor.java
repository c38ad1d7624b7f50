/*
 * Converts one fixed column of the current result row to a Double, yielding null for SQL NULL or
 * any non-numeric value; the index argument of extract is ignored.
 */
package com.renletro.utils.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Extractor handling Double columns.
 */
public final class DoubleExtractor implements ResultExtractor<Double> {

    private final int targetColumn;

    /**
     * First column extractor
     */
    public DoubleExtractor() {
        this.targetColumn = 1;
    }

    /**
     * Indexed column extractor
     *
     * @param jdbcColumnIndex 1 - number of columns
     */
    public DoubleExtractor(int jdbcColumnIndex) {
        // Indices of 0 or below are rejected up front, so a bad column fails when the extractor is
        // built, not on the first row read.
        if (0 >= jdbcColumnIndex) {
            throw new IllegalArgumentException("JDBC column indices start at 1, provided index "
                    + jdbcColumnIndex + " cannot be valid");
        }
        this.targetColumn = jdbcColumnIndex;
    }

    @Override
    public Double extract(ResultSet data, int index) throws SQLException {
        Object o = data.getObject(targetColumn);
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }

        return null;
    }

}

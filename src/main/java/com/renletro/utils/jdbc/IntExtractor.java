/*
 * Converts one fixed column of the current result row to an Integer through Number.intValue, so a
 * decimal 3.9 becomes 3 and wider values are narrowed; non-numeric values or NULL give null.
 */
package com.renletro.utils.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Extractor handling Integer columns.
 */
public final class IntExtractor implements ResultExtractor<Integer> {

    private final int targetColumn;

    /**
     * First column extractor
     */
    public IntExtractor() {
        this.targetColumn = 1;
    }

    /**
     * Indexed column extractor
     *
     * @param jdbcColumnIndex 1 - number of columns
     */
    public IntExtractor(int jdbcColumnIndex) {
        if (0 >= jdbcColumnIndex) {
            throw new IllegalArgumentException("JDBC column indices start at 1, provided index "
                    + jdbcColumnIndex + " cannot be valid");
        }
        this.targetColumn = jdbcColumnIndex;
    }

    @Override
    public Integer extract(ResultSet data, int index) throws SQLException {
        Object o = data.getObject(targetColumn);
        // A null column value fails instanceof, so SQL NULL maps to null rather than 0.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }

        return null;
    }

}

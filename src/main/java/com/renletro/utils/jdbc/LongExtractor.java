/*
 * Converts one fixed column of the current result row to a Long via Number.longValue, truncating
 * decimals such as 7.5 to 7; the row index passed to extract is not used.
 */
package com.renletro.utils.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Extractor handling Long columns.
 */
public final class LongExtractor implements ResultExtractor<Long> {

    private final int targetColumn;

    /**
     * First column extractor.
     */
    public LongExtractor() {
        this.targetColumn = 1;
    }

    /**
     * Indexed column extractor.
     *
     * @param jdbcColumnIndex 1 - number of columns
     */
    public LongExtractor(int jdbcColumnIndex) {
        // Column indices of 0 or less are rejected at construction, matching JDBC's 1-based
        // numbering.
        if (0 >= jdbcColumnIndex) {
            throw new IllegalArgumentException("JDBC column indices start at 1, provided index "
                    + jdbcColumnIndex + " cannot be valid");
        }
        this.targetColumn = jdbcColumnIndex;
    }

    @Override
    public Long extract(ResultSet data, int index) throws SQLException {
        Object o = data.getObject(targetColumn);
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }

        return null;
    }

}

/*
 * Maps each row to a Boolean read from one fixed column, which is the first column unless another
 * index is given.
 */
package com.renletro.utils.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class BooleanExtractor implements ResultExtractor<Boolean> {
	
	private final int targetColumn;
	
	/**
	 * Uses the 1st column, default impl.
	 */
	public BooleanExtractor() {
		this.targetColumn = 1;
	}

	public BooleanExtractor(final int jdbcColumnIndex) {
		// Zero or negative indices are rejected here, at construction, because JDBC column indices
		// start at 1.
		if ( 0 >= jdbcColumnIndex ) {
			throw new IllegalArgumentException("JDBC column indices start at 1, provided index " + jdbcColumnIndex
					+ " cannot be valid");
		}
		this.targetColumn = jdbcColumnIndex;
	}

	@Override
	public Boolean extract(final ResultSet data, final int index) throws SQLException {
		return data.getBoolean(targetColumn);
	}

}

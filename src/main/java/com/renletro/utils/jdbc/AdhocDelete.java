package com.renletro.utils.jdbc;

import com.renletro.utils.monitor.StopWatch;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Executes DELETE queries without any parameters or batching, for use with adhoc or supplied validated queries only.
 */
public class AdhocDelete extends Query {
	
	/**
	 * Create a new delete query instance.
	 * 
	 * @param pool
	 */
	public AdhocDelete(final DataSource pool) {
		// Passes the pool to the base class; no logging tag is set, so the associated logging
		// stays off until tag(String) is called.
		super(pool);
	}

	/**
	 * Create a new delete query instance.
	 * 
	 * @param pool
	 * @param tag
	 */
	public AdhocDelete(final DataSource pool, final String tag) {
		super(pool, tag);
	}

	/**
	 * Provide a logging tag, a String, for use in tracing this delete execution. The tag must be unique to the class.
	 * The tag is optional, not providing a tag will disable the associated logging from execution of this delete.
	 * 
	 * @param loggingKey
	 * @return this, the delete query, for call chaining
	 */
	@Override
	public AdhocDelete tag(final String loggingKey) {
		super.tag(loggingKey);
		return this;
	}
	
	/**
	 * Execute the delete query on the given connection pool, it is assumed that the data is valid, no parameters or
	 * batching is catered for.
	 * 
	 * The response is the count of rows effected by a valid DELETE FROM ... WHERE ... query, but not the number of rows actually deleted 
	 * since an underlying SQL feature that supports TRIGGERS can extend the updates to the DELETE.
	 * 
	 * @param SQL
	 *            the delete statement, expected to be valid
	 * @return the number of rows effected by the delete, otherwise zero
	 * @throws SQLException
	 *             if the statement is invalid or there is a database problem
	 */
	public int execute(final String SQL) throws SQLException {
		// Validate...
		queryValidate(SQL);
		
		// Stays zero unless executeUpdate returns normally.
		int effected = 0;
		
		Connection conn = null;
		Statement statement = null;
		
		StopWatch sqlTimer = null;
		
		try {
			// Get a connection and execute the delete...
			sqlTimer = new StopWatch().start();
			// The timer starts before the connection is taken from the pool, so the logged time
			// includes waiting for a pooled connection as well as the delete itself.
			conn = source.getConnection();
			statement = conn.createStatement();
			effected = statement.executeUpdate(SQL);			
			
			logEffected(effected, sqlTimer, SQL);
			
		} catch (Exception e) {
			logAndThrow(SQL, e);
		} finally {
			// Always ensure we close the connection...
			closeResources(statement);
			// The statement is closed before the connection it was created from; both calls run
			// even when the delete throws.
			closeResources(conn);
		}
		
		return effected;
	}
}

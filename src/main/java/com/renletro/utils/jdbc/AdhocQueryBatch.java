package com.renletro.utils.jdbc;

import com.renletro.utils.monitor.StopWatch;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

/**
 * Executes a batch of SELECT queries without any parameters, for use with adhoc or supplied validated queries only.
 * All the queries of a batch run on one connection and their rows are passed to a single result collector.
 */
public class AdhocQueryBatch<T> extends Query {
	
	/**
	 * Create a new adhoc query batching instance. Please read and follow the recommendations in
	 * {@link Query#tag(String)} and instantiate only one instance of the query
	 * class for any single instance of this query.
	 * @param pool
	 * @param tag the String logging tag, dont set it if you dont want logging
	 * @see Query#tag(String) 
	 */
	public AdhocQueryBatch(final DataSource pool, final String tag) {
		super(pool, tag);
	}
	
	/**
	 * Create a new adhoc query instance without activating the associated logging for 
	 * this query, without a string tag. Logging may be activated later if required.
	 * @param pool
	 */
	public AdhocQueryBatch(final DataSource pool) {
		super(pool);
	}
	
	@Override
	public AdhocQueryBatch<T> tag(final String loggingKey) {
		super.tag(loggingKey);
		return this;
	}
	
	/**
	 * Execute the queries on the given connection pool, it is assumed that the data is valid, no parameters are
	 * catered for.
	 * 
	 * @param SQL
	 *            the query statements, expected to be valid
	 * @param collector
	 *            implementation to convert each row in the resultset to the appropriate and required JavaBean
	 * @return the batch results (empty list if there are no results)
	 * @throws SQLException
	 *             if a statement is invalid or there is a database problem
	 */
	public List<T> execute(final String[] SQL, final ResultCollector<T> collector) throws SQLException {
		// Validate...
		queryValidate(SQL);
		
		// Every result set is remembered so the finally block can close any still open if
		// collation throws part-way through the batch.
		ResultSet[] dataResources = new ResultSet[SQL.length];
		Connection conn = null;
		Statement statement = null;
		ResultSet data = null;
		StopWatch sqlTimer = null;
		
		// Logging fields per execution (while respecting thread safety)...
		int[] rows = new int[SQL.length];
		
		try {
			// Get a connection and execute the query...
			sqlTimer = new StopWatch().start();
			conn = source.getConnection();
			statement = conn.createStatement();
			
			// All queries share one Statement. Under JDBC, running the next query closes the
			// previous ResultSet, and each one is also closed explicitly straight after collation.
			for (int i = 0; i < SQL.length; i++) {
				// Execute the query, logging is secondary to the execution and access to the row set...
				if (statement.execute(SQL[i])) {
					data = statement.getResultSet();
					dataResources[i] = data;
				} else {
					data = null;
				}
				
				// If there are results then extract them to the JavaBean type variant...
				if (null != data) {
					// The loop index is passed as the result-set number so the collector can tell
					// which query each row came from.
					rows[i] = collateData(data, collector, i);
					try {
							data.close();
					} catch (Exception ignore) {}
				}
				
				// If the results collector wants to abort the batch additional queries...
				if ( collector.cancel() ) {
					// Recording that we prematurely aborted the batch, along with the current
					// select that caused the abort...
					logCancelledBatch(i, SQL.length, sqlTimer, SQL[i], collector);
					// Cancellation is checked only after a query is fully collated, so the query
					// that triggers it still counts. Entries in rows for skipped queries stay zero
					// in the log.
					break;
				}
			}
			
			logBatchSelect(rows, sqlTimer, SQL);
			
		} catch (Exception e) {
			logAndThrow(statement, e);
			
		} finally {
			// Always ensure we close the connection...
			closeResources(dataResources);
			closeResources(statement);
			closeResources(conn);
		}
		
		// The result comes from the collector, so after a cancel it holds whatever was collected
		// up to that point.
		return collector.getResult();
	}

	/**
	 * Use the {@link ResultCollector} extractor instance to collate/get information specific to the current row. Does 
	 * not close the ResultSet after processing [ just iterates the resultset ].
	 * 
	 * @param data
	 *            the row set
	 * @param extrator
	 *            the ResultSet handler
	 * @param resultSet
	 *            the count of resultsets, for caching/storing this iterations results
	 * @return the number of rows successfully passed to the 'extrator'
	 * @throws SQLException
	 *             if the resultset errors getting data
	 */
	protected int collateData(final ResultSet data, final ResultCollector<T> extrator, final int resultSet) throws SQLException {
		// Rows are numbered from 1; the count is rowIndex - 1.
		int rowIndex = 1;

		try {
			while (data.next()) {
				extrator.extract(data, resultSet, rowIndex);
				rowIndex++;
			}
		} catch (SQLException e) {
			handleReadException(e);
		}

		return rowIndex - 1;
	}
	
	/**
	 * Use this to handle any problems that occur during an attempt to read rows from the {@link ResultSet} in the result
	 * extractor code.
	 * 
	 * @param e the problem
	 * @throws SQLException final problem handler
	 */
	protected void handleReadException(final SQLException e) throws SQLException {
		throw e;
	}

	/**
	 * Each query must, after trimming, start with SELECT in any letter case and be longer than the
	 * keyword alone. For example " select 1" passes and "SELECT" fails. The base check then runs
	 * on each query. A null array or element throws NullPointerException.
	 */
	@Override
	protected void queryValidate(final String[] SQL) throws SQLException {
		// Force the incoming SQL to start with 'SELECT'...
		for ( final String query : SQL ) {
			String select = query.trim();
			// Ensure the length requirement is valid...
			if ( select.length() <= "SELECT".length() ) {
				throw new SQLException("Invalid SELECT statement: " + query);
			}
			// Get 'SELECT'
			select = select.substring(0, "SELECT".length());
			// Validate the data...
			if ( !"SELECT".equalsIgnoreCase(select) ) {
				throw new SQLException("Invalid SELECT statement: " + query);
			}
			super.queryValidate(query);
		}
	}
}

package com.renletro.utils.jdbc;

import com.renletro.utils.monitor.StopWatch;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Executes SELECT queries without any parameters or batching, for use with adhoc or supplied validated queries only.
 */
public class AdhocQuery<T> extends Query {
	
	/**
	 * Create a new adhoc query instance. Please read and follow the recommendations in
	 * {@link Query#tag(String)} and instantiate only one instance of the query
	 * class for any single instance of this query.
	 * @param pool
	 * @param loggingKey
	 * @see Query#tag(String) 
	 */
	public AdhocQuery(final DataSource pool, final String loggingKey) {
		super(pool, loggingKey);
	}
	
	/**
	 * Create a new adhoc query instance without activating the associated logging for 
	 * this query, without a string tag. Logging may be activated later if required.
	 * 
	 * @param pool
	 */
	public AdhocQuery(final DataSource pool) {
		super(pool);
	}
	
	/**
	 * Provide a logging tag, a String, for use in tracing this queries execution. The tag must be unique to the class.
	 * Not providing a tag will disable the associated logging from execution of this query.
	 * 
	 * @param loggingKey
	 * @return this, the query, for call chaining
	 */
	@Override
	public AdhocQuery<T> tag(final String loggingKey) {
		super.tag(loggingKey);
		return this;
	}
	
	/**
	 * Execute the query on the given connection pool, it is assumed that the data is valid, no parameters or
	 * batching is catered for.
	 * 
	 * @param SQL
	 *            the query statement, expected to be valid
	 * @param extrator
	 *            implementation to convert each row in the resultset to the appropriate and required JavaBean
	 * @return an empty list if there are no results otherwise the selected JavaBeans
	 * @throws SQLException
	 *             if the statement is invalid or there is a database problem
	 */
	public List<T> execute(final String SQL, final ResultExtractor<T> extrator) throws SQLException {
		// Validate...
		queryValidate(SQL);
		
		// A new list on every call, so a query with no rows or no result set returns an empty list
		// rather than null.
		ArrayList<T> results = new ArrayList<T>();
		ResultSet data = null;
		Connection conn = null;
		Statement statement = null;
		StopWatch sqlTimer = null;
		
		int rowCount = 0;
		
		try {
			// Get a connection and execute the query...
			sqlTimer = new StopWatch().start();
			conn = source.getConnection();
			statement = conn.createStatement();
			
			// Execute the query, logging is secondary to the execution and access to the row set...
			if (statement.execute(SQL)) {
				// execute returns true only when the first result is a ResultSet; otherwise data
				// stays null and nothing is extracted.
				data = statement.getResultSet();
				// Don't want to include the data extraction in the execution time, may not include in logging...
				sqlTimer.trip();
				
			} else {
				// The no-data case is logged here, so logSelect below runs only when a row set was
				// actually read.
				logSelectNoData(sqlTimer, SQL);
			}
			
			// If there are results then extract them to the JavaBean type variant...
			if (null != data) {
				// Extraction runs after trip(), so the logged SQL time leaves out the cost of
				// mapping rows to beans.
				rowCount = extractData(data, results, extrator);
				logSelect(rowCount, sqlTimer, SQL);
			}
			
		} catch (Exception e) {
			logAndThrow(SQL, e);
			
		} finally {
			// Always ensure we close the connection...
			closeResources(data);
			closeResources(statement);
			closeResources(conn);
		}
		
		return results;
	}

	/**
	 * Use the {@link ResultExtractor} instance to get the JavaBean representation of each row. Null results are
	 * skipped.
	 * 
	 * @param data
	 *            the row set
	 * @param results
	 *            the JavaBean collection
	 * @param extrator
	 *            the ResultSet handler
	 * @return the number of rows successfully passed to the 'extrator'
	 * @throws SQLException
	 *             if the resultset errors getting data
	 */
	protected int extractData(final ResultSet data, final ArrayList<T> results, final ResultExtractor<T> extrator) throws SQLException {
		// Rows are numbered from 1 for the extractor. The count returned is rowIndex - 1, e.g.
		// three rows leave rowIndex at 4 and return 3. Rows mapped to null are counted but not
		// added.
		int rowIndex = 1;
		
		try {
			while (data.next()) {
				final T obj = extrator.extract(data, rowIndex);
				if (null != obj) {
					results.add(obj);
				}
				
				rowIndex++;
			}
		} catch (SQLException e) {
			// A subclass may override handleReadException to absorb a read error; the rows
			// gathered before it are then kept and counted.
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
		// By default a read failure is rethrown and ends the whole query.
		throw e;
	}
}

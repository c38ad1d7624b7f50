package com.renletro.utils.jdbc;

import com.renletro.utils.monitor.StopWatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Executes parameterized SELECT queries, so can be cached for better performance.
 * Parameter delegates can be used to set parameters on the prepared statement. 
 * The return of select results is delegated to a result extractor.
 */
public class CacheableQuery<T> extends AdhocQuery<T> {

	/**
	 * Create a new cacheable query instance. Please read and follow the recommendations in
	 * {@link Query#tag(String)} and instantiate only one instance of the query
	 * class for any single instance of this query.
	 * @param pool
	 * @param loggingKey
	 * @see Query#tag(String) 
	 */
	public CacheableQuery(final DataSource pool, final String loggingKey) {
		super(pool, loggingKey);
	}
	
	/**
	 * Create a new cacheable query instance without activating the associated logging for 
	 * this query, without a string tag. Logging may be activated later if required.
	 * 
	 * @param pool
	 */
	public CacheableQuery(final DataSource pool) {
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
	public CacheableQuery<T> tag(final String loggingKey) {
		super.tag(loggingKey);
		return this;
	}
	
	/**
	 * Execute the prepared query on the given connection pool, it is assumed that the data is valid, no
	 * batching is catered for.
	 * 
	 * @param SQL
	 *            the query statement, expected to be valid
	 * @param parameters The values for the parameters, may be null
	 * 
	 * @see #execute(String, ResultExtractor)
	 */
	public List<T> execute(final String SQL, final ResultExtractor<T> extrator, final ParameterDelegate parameters) 
		throws java.sql.SQLException {
		// Validate...
		queryValidate(SQL);
		
		// A new list on every call, so a query with no rows still returns an empty list.
		ArrayList<T> results = new ArrayList<T>();
		ResultSet data = null;
		Connection conn = null;
		PreparedStatement statement = null;
		StopWatch sqlTimer = null;
		
		int rows = 0;
		
		try {
			// Get a connection and execute the query...
			sqlTimer = new StopWatch().start();
			conn = source.getConnection();
			statement = conn.prepareStatement(SQL);
			// The poolable flag asks the driver or pool to reuse this prepared statement. A null
			// delegate leaves the statement without parameters.
			statement.setPoolable(true);
			// Create the statement parameters...
			if ( null != parameters ) parameters.setParameters(statement);
			
			// Execute the query...
			if (statement.execute()) {
				data = statement.getResultSet();
				// Don't want to include the data extraction in the execution time...
				sqlTimer.trip();
				
			} else {
				// The statement is logged here rather than the SQL text.
				logSelectNoData(sqlTimer, statement);
			}
			
			// If there are results then extract them to the JavaBean type variant...
			if (null != data) {
				// Uses the inherited extractData, so rows mapped to null are counted but not
				// returned.
				rows = extractData(data, results, extrator);
				logSelect(rows, sqlTimer, statement);
			}
			
		} catch ( Exception e ) {
			logAndThrow(statement, e);
			
		} finally {
			// Always ensure we close the connection...
			closeResources(data);
			closeResources(statement);
			closeResources(conn);
		}
		
		return results;
	}

	@Override
	public List<T> execute(final String SQL, final ResultExtractor<T> extrator) throws SQLException {
		// This overrides the inherited two-argument execute. Callers of the AdhocQuery signature
		// are then routed through a prepared, poolable statement with no parameters.
		return execute(SQL, extrator, new ParameterDelegate.NullParameters());
	}
}

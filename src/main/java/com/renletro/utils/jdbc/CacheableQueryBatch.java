package com.renletro.utils.jdbc;

import com.renletro.utils.monitor.StopWatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

/**
 * Executes parameterised SELECT queries, which can be cached for better performance. Batching is also available for
 * CACHEABLE SELECT statements ONLY. Parameter delegates can be used to set parameters on the prepared statement.
 * 
 * The return of select results is delegated to a result extractor for each parameterised SELECT.
 */
public class CacheableQueryBatch<T> extends AdhocQueryBatch<T> {

	/**
	 * Create a new cacheable or parameterised query batching instance / select. Please read and follow the recommendations in
	 * {@link Query#tag(String)} and instantiate only one instance of the query class for any single instance of this
	 * query.
	 * 
	 * @param pool
	 * @param tag the String logging tag, dont set it if you dont want logging
	 * @see Query#tag(String) 
	 */
	public CacheableQueryBatch(final DataSource pool, final String tag) {
		super(pool, tag);
	}
	
	/**
	 * Create a new CACHEABLE query instance without activating the associated logging for 
	 * this query, without a string tag. Logging may be activated later if required.
	 * @param pool
	 */
	public CacheableQueryBatch(final DataSource pool) {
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
	public CacheableQueryBatch<T> tag(final String loggingKey) {
		super.tag(loggingKey);
		return this;
	}
	
	/**
	 * Execute the queries on the given connection pool, it is assumed that the data is valid, parameters can be passed in.
	 * 
	 * @param SQL
	 *            the query statements, expected to be valid
	 * @param collector
	 *            implementation to convert each row/record in selected a resultset into the required Object, but
	 *            more importantly this class will perform some operation on the data, like collation, sorting
	 *            etc ..
	 * @param parameters The delegates to set the parameters on the 'n' associated statements, where 'n' is the 
	 * length of the SQL array
	 * @return the batch results (empty list if there are no results)
	 * @throws SQLException
	 *             if a statement is invalid or there is a database problem
	 */
	public List<T> execute(final String[] SQL, final ResultCollector<T> collector, final ParameterDelegate ... parameters) 
		throws SQLException {
		// Validate...
		queryValidate(SQL);
		
		ResultSet[] dataResources = new ResultSet[SQL.length];
		// Unlike the adhoc batch, each query gets its own prepared statement. They are all kept
		// here for closing in the finally block and for the batch log.
		Statement[] resources = new Statement[SQL.length];
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet data = null;
		StopWatch sqlTimer = null;
		
		// Logging fields per execution (while respecting thread safety)...
		int[] rows = new int[SQL.length];
		
		try {
			// Get a connection and execute the query...
			sqlTimer = new StopWatch().start();
			conn = source.getConnection();
			
			for (int i = 0; i < SQL.length; i++) {
				
				// Preparing the statement, and recording the resources per iteration...
				statement = conn.prepareStatement(SQL[i]);
				// The statement is recorded before parameters are bound, so one that fails while
				// binding is still closed in the finally block.
				statement.setPoolable(true);
				resources[i] = statement;
				
				// Apply the parameters...
				setParameters(statement, i, parameters, collector);
				
				// Execute the query, logging is secondary to the execution and access to the row set...
				if (statement.execute()) {
					data = statement.getResultSet();
					dataResources[i] = data;
				} else {
					data = null;
				}
				
				// If there are results then extract them to the JavaBean type variant...
				if (null != data) {
					// The loop index tells the collector which query each row came from. Closing
					// the set right after means only one result set is open at a time.
					rows[i] = collateData(data, collector, i);
					try {
						data.close();
					} catch (Exception ignore) {}
				}
				
				// If the results collector wants to abort the batch additional queries...
				if ( collector.cancel() ) {
					// Recording that we prematurely aborted the batch, along with the current
					// select that caused the abort...
					logCancelledBatch(i, SQL.length, sqlTimer, statement, collector);
					// Statements after the cancelling query are never prepared; their entries stay
					// null in resources and zero in rows.
					break;
				}
			}
			
			// The statements themselves are logged, not the SQL strings.
			logBatchSelect(rows, sqlTimer, resources);
			
		} catch ( Exception e ) {
			// statement holds the most recently prepared query when the failure happens.
			logAndThrow(statement, e);
			
		} finally {
			// Always ensure we close the connection...
			closeResources(dataResources);
			closeResources(resources);
			closeResources(conn);
		}
		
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
	@Override
	protected int collateData(final ResultSet data, final ResultCollector<T> extrator, final int resultSet) throws SQLException {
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


	@Override
	public List<T> execute(final String[] SQL, final ResultCollector<T> collector) throws SQLException {
		// The array cast passes null as the whole varargs array rather than as one null element;
		// setParameters receives that null for every query.
		return execute(SQL, collector, (ParameterDelegate[])null);
	}
	
}

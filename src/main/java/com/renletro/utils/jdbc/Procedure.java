/*
 * Runs SQL through a CallableStatement on a pooled connection and applies optional parameters. If
 * the call yields result sets, each one is paired with its own extractor and all rows go into one
 * list; otherwise the update count is stored. OUT parameters are read back when the parameters
 * implement OutParameterDelegate, and the result set, statement and connection are closed
 * afterwards.
 */
package com.renletro.utils.jdbc;

import com.renletro.utils.monitor.StopWatch;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class Procedure<T> extends AdhocQuery<T> {
	
	/**
	 * Holds the last execute call's count; it stays -1 when that call returned result sets.
	 */
	private int updateCount;
	
	public Procedure(DataSource pool) {
		super(pool);
	}
	
	public Procedure(DataSource pool, String tag) {
		super(pool, tag);
	}
	
	@Override
	public Procedure<T> tag(String loggingKey) {
	    super.tag(loggingKey);
	    return this;
	}

	public int getUpdateCount() {
		return updateCount;
	}
	
	@Override()
	public List<T> execute(String SQL, ResultExtractor<T> extrator) throws SQLException {
		return execute(SQL, null, extrator);
	}
	
	public void execute(String SQL) throws SQLException {
		// Casting null to the array type passes a null array, not an array holding one null
		// extractor, so no extraction is attempted.
		execute(SQL, null, (ResultExtractor<T>[])null);
	}
	
	public void execute(String SQL, ParameterDelegate parameters) throws SQLException {
		execute(SQL, parameters, (ResultExtractor<T>[])null);
	}

	@SafeVarargs
	public final List<T> execute(String SQL, ParameterDelegate parameters, ResultExtractor<T>... extrator) 
			throws SQLException {
		// Reset on every call, so an earlier update count is never reported for a call that
		// returned rows.
		updateCount = -1;
		ArrayList<T> results = new ArrayList<T>();
		ResultSet data = null;
		
		Connection conn = null;
		CallableStatement statement = null;
		StopWatch sqlTimer = null;
		int rows = 0;
		try {
			sqlTimer = new StopWatch().start();
			conn = this.source.getConnection();
			statement = conn.prepareCall(SQL);
			statement.setPoolable(true);
			
			if (null != parameters) {
				parameters.setParameters(statement);
			}
					
			if (statement.execute()) {
				sqlTimer.trip();
				if (null != extrator && 0 < extrator.length) {
					
					int index = 0;
					// Pairs the n-th result with the n-th extractor and stops when the extractors
					// run out or getMoreResults reports no further result set; rows keeps only the
					// last set's count.
					for (boolean more = true; more 
							&& index < extrator.length; more = statement.getMoreResults(), index++) {
						
						data = statement.getResultSet();
						if (null != data) {
							rows = extractData(data, results, extrator[index]);
						}
					}
				}
				logSelect(rows, sqlTimer, statement);
			} else {
				this.updateCount = statement.getUpdateCount();
				logEffected(this.updateCount, sqlTimer, statement);
			}
			
			// OUT values are read after any result sets have been processed, while the statement
			// is still open.
			if (parameters instanceof OutParameterDelegate) {
				((OutParameterDelegate)parameters).getOutParamters(statement);
			}
		} catch(Exception e) {
			logAndThrow(statement, e);
			return(results); // for compiler
		} finally {
			closeResources(data); 
			closeResources(statement);
			closeResources(conn);
		}
		
		return(results);
	}
	
}

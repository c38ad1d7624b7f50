package com.renletro.utils.jdbc;

import com.renletro.utils.data.Table;
import com.renletro.utils.monitor.StopWatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Derived batch query implementation that executes one or more SELECT
 * statements and hands every result set to a TableCollector, which builds the
 * returned Table.
 *
 * Each SQL statement in a batch is paired with the parameter delegate at the
 * same index, if one is given. Statements without a matching delegate are
 * executed without parameters.
 */
public class TableBatchQuery extends Query {
  //---------------------------------------------------------------------------
  // Setup: 

  public TableBatchQuery(DataSource pool) { 
    super(pool);
  } 

  public TableBatchQuery(DataSource pool, String tag) { 
    super(pool,tag);
  }

  /*
   * Overridden to return derived instance type
   */
  public TableBatchQuery tag(String loggingKey) {
    super.tag(loggingKey);
    return this; 
  }

  /**
   * Takes a batch of SQL statements and executes all SELECT statements in the
   * list. Metadata and rows of each result set are passed to the collector
   * together with the index of the result set. The batch stops early if the
   * collector asks to cancel.
   **/
  public Table execute(String[] SQL, TableCollector collector, ParameterDelegate... parameters) throws SQLException {
    queryValidate(SQL);
    // One slot per statement so the finally block can close every result set and statement opened
    // so far, even when a later one fails.
    ResultSet[] dataResources = new ResultSet[SQL.length];
    Statement[] resources = new Statement[SQL.length];
    Connection conn = null;
    PreparedStatement statement = null;
    ResultSet data = null;
    StopWatch sqlTimer = null;
    // Statements that return no result set, or are never reached after a cancel, keep a count of
    // 0.
    int[] rows = new int[SQL.length];
    try {
      sqlTimer = new StopWatch().start();
      conn = source.getConnection();
      for (int i=0;i<SQL.length;i++) {
        statement = conn.prepareStatement(SQL[i]);
        statement.setPoolable(true);
        resources[i] = statement;
        // A null or shorter delegate array leaves the remaining statements without parameters.
        if (null!=parameters && parameters.length>i) {
          parameters[i].setParameters(statement);
        }
        if (statement.execute()) {
          // Tripped before rows are read, so a single-statement log shows execution time apart
          // from collection.
          if (1==SQL.length) sqlTimer.trip(); // 'effective' execution timer
          data = statement.getResultSet();
          dataResources[i] = data;
          collector.extractMetadata(data, i);
        } else {
          data = null;
          if (1==SQL.length) logSelectNoData(sqlTimer, statement); // Single statement abort
          // TODO: Consider throwing no data SQLException
        }
        // data is null when the statement returned an update count instead of a result set.
        if (null!=data) {
          rows[i] = collateData(data, collector, i);
        }
        // Checked after each statement's rows are collected; the collector's partial result is
        // still returned.
        if (collector.cancel()) {
          // Include batch counters in a further extension of the collector
          logCancelledBatch(i, SQL.length, sqlTimer, statement, collector);
          break;
        }
      }
      // data holds the last statement's result set, so this log is used only when the lone
      // statement produced one.
      if (1==SQL.length && null!=data) {
          logSelect(rows[0], sqlTimer, resources[0]);
      } else {
          logBatchSelect(rows, sqlTimer, resources);
      }
    } catch (Exception e) {
      logAndThrow(statement, e);
    } finally {
      closeResources(dataResources);
      closeResources(resources);
      closeResources(conn);
    }
    return collector.getResult();
  }
  
  /*
   * Reading the rows of a result set is kept in a separate method so that
   * derived classes can override it. The execution method itself should
   * remain 'fixed', and not need overriding in any way. 
   */
  protected int collateData(ResultSet data, TableCollector extrator, int resultSet) throws SQLException {
    // Row indexes start at 1, as in JDBC: three rows give extract calls with 1, 2 and 3 and a
    // return of 3.
    int rowIndex = 1;
    try {
      while (data.next()) {
        extrator.extract(data, rowIndex, resultSet);
        rowIndex++;
      }
    } catch (SQLException e) {
      handleReadException(e); // Default operation is to rethrow (assuming a badly written SQL statement)
    }
    // If an override of handleReadException swallows the error, this counts only rows read before
    // it.
    return rowIndex-1; // return number of rows extracted for stats.
  }
  
  /**
   * Takes a single SQL statement and reads its result in to a single
   * Table, optionally with parameters and an estimated result size.
   **/
  public Table execute(String SQL) throws SQLException {
    // The cast passes a null array, not an array holding one null, so the delegate check treats it
    // as no parameters.
    return execute(new String[] {SQL}, new ResultSetTable.Collector(), (ParameterDelegate[])null);
  }
  public Table execute(String SQL, int estimatedSize) throws SQLException {
    return execute(new String[] {SQL}, new ResultSetTable.Collector(estimatedSize), (ParameterDelegate[])null);
  }
  public Table execute(String SQL, ParameterDelegate parameters) throws SQLException {
    return execute(new String[] {SQL}, new ResultSetTable.Collector(), parameters);
  }
  public Table execute(String SQL, ParameterDelegate parameters, int estimatedSize) throws SQLException {
    return execute(new String[] {SQL}, new ResultSetTable.Collector(estimatedSize), parameters);
  }
  
  /**
   * Executes the batch without parameters, collecting the results via the
   * given collector.
   */
  public Table execute(String[] SQL, TableCollector collector) throws SQLException {
    return execute(SQL, collector, (ParameterDelegate[])null);
  }
  
  //---------------------------------------------------------------------------
  

  /*
   * Override in derived classes to control operation.
   */
  protected void handleReadException(SQLException e) throws SQLException {
    throw e;
  }
 
  /*
   * Enforces SELECT only queries
   */
  protected void queryValidate(String[] SQL) throws SQLException {
    for (String query: SQL) {
      String select = query.trim();
      // Trimmed text must be longer than the keyword, so a bare "SELECT" fails while "  select x"
      // passes.
      if (select.length()<="SELECT".length())
          throw new SQLException("Invalid SELECT statement: "+query);
      select=select.substring(0, "SELECT".length());
      if (!"SELECT".equalsIgnoreCase(select))
        throw new SQLException("Invalid SELECT statement: "+query);
      super.queryValidate(query);
    }
  }

}

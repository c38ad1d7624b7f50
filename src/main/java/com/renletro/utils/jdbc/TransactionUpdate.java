package com.renletro.utils.jdbc;

import com.renletro.utils.monitor.StopWatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Executes a batch of transactional persistent changes to a JDBC source and
 * returns the number of rows effected by the operation. A singleton instance can
 * handle SQL command and parameter lists of any size as long as enough memory is
 * available to do so safely. This may mean breaking a batch down in to smaller
 * workloads and separate transactions.
 * 
 */
public class TransactionUpdate extends Query {
    
   private static final Logger logger = LogManager.getLogger(TransactionUpdate.class);
   
   /**
    * batch executions will possibly encounter conditional SQL not applicable to the transaction
    * being executed. Statements should return this String after evaluating any conditional
    * statements. TransactionChain calling logic can use this signal to skip executions where
    * there is no additional work to do. This is conditional execution behaviour only, and not
    * a replacement for correct error handling.
    */
   public static final String STATEMENT_NOT_REQUIRED= "-- skipping redundant SQL statement";
    
  //---------------------------------------------------------------------------
  // Setup: 

  public TransactionUpdate(DataSource pool) { 
    super(pool);
  } 

  public TransactionUpdate(DataSource pool, String tag) { 
    super(pool,tag);
  }

  /*
   * Overridden to return derived instance type
   */
  public Query tag(String loggingKey) {
    super.tag(loggingKey);
    return this; 
  }

  /**
   * Like execute(String), but for batch processing. Note that the added
   * complexity of having an array of SQL statements does come with some
   * responsibility. You should be aware these operations are wrapped within an
   * atomic transaction. Factor this in to your design when targeting certain
   * DAO implementations.
   **/
  public int[] execute(String... SQL) throws SQLException {
      return execute(SQL, (ParameterDelegate[])null);
  }

  /**
   * Like execute(String, ParameterDelegate), but for batch processing. Note that the added
   * complexity of having an array of SQL statements does come with some
   * responsibility. You should be aware these operations are wrapped within an
   * atomic transaction. Factor this in to your design when targeting certain
   * DAO implementations.
   **/
  public int[] execute(String[] SQL, ParameterDelegate... parameters) throws SQLException {
      // A null key extractor prepares statements without RETURN_GENERATED_KEYS.
      return execute(SQL, parameters, null);
  }
  
  /**
   * Like execute(String, ParameterDelegate), but for batch processing. Note that the added
   * complexity of having an array of SQL statements does come with some
   * responsibility. You should be aware these operations are wrapped within an
   * atomic transaction. Factor this in to your design when targeting certain
   * DAO implementations.
   * 
   * The logic takes an array of parameter delegates of any length, or optionally
   * null. The assumption is that there is a one-to-one match between the
   * index of a single, referenced SQL statement and the referenced parameter values.
   * For example, SQL[0] maps to parameters[0]. SQL statements without a matching
   * parameter delegate are executed without parameters.
   * 
   * The method supports returning INSERT generated keys, one per transaction (per SQL statement).
   */
  public int[] execute(String[] SQL, ParameterDelegate[] parameters, KeyExtractor generatedKeys) throws SQLException {
    queryValidate(SQL);
    int[] effected = new int[SQL.length];
    Statement[] resources = new Statement[SQL.length];
    Connection conn = null;
    PreparedStatement statement = null;
    StopWatch sqlTimer = null;
    boolean originalAutoCommit = true;
    try {
      sqlTimer = new StopWatch().start();
      conn = source.getConnection();
      // Saved before disabling auto-commit so the finally block can restore it; with auto-commit
      // off, every statement in the array shares one transaction.
      originalAutoCommit = conn.getAutoCommit();
      conn.setAutoCommit(false);
      for (int i=0;i<SQL.length;i++) {
        if (null!=generatedKeys) {
          statement = conn.prepareStatement(SQL[i],PreparedStatement.RETURN_GENERATED_KEYS);
        } else {
          statement = conn.prepareStatement(SQL[i]);
        }
        // TODO: Optionally make them controlled and re-usable by storing them and then calling a 'commit' on completion.
        statement.setPoolable(true);  // Suggests the statement is re-usable
        resources[i] = statement; // Closed in finally() block
        if (null!=parameters && parameters.length>i) { // Only process a parameter list if it's part of the parameters
          parameters[i].setParameters(statement);
        }
        effected[i] = statement.executeUpdate();
        // The same extractor is tagged and given every statement in turn, with its update count.
        if (null!=generatedKeys) {
          generatedKeys.tag(tag);
          generatedKeys.extract(statement, effected[i]);
        }
      }
      // Logged before commit; a failing commit also lands in the catch block and is rolled back.
      logBatchEffected(effected, sqlTimer, resources);
      conn.commit();
    } catch (Exception e) {    // Should audit JDBC attempted rollback, regardless or context
      // statement is the last one prepared: the one that failed, or the final statement if the
      // commit failed.
      errorLogger.warn("["+tag+"] Rolling back transaction on: "+readSQL(statement));
      try {
          // A rollback failure is only logged, so the original exception is the one passed on.
          conn.rollback();
      } catch (Exception rollback) {
          errorLogger.error("["+tag+"] Error rolling back transaction: "+rollback, rollback);
      }
      logAndThrow(statement, e);
    } finally {
      // Errors are ignored so statements and connection are still closed; the closeResources
      // override then turns auto-commit back on.
      try { conn.setAutoCommit(originalAutoCommit);  } catch (Exception all) {} 
      closeResources(resources);
      closeResources(conn);
    }
    return effected;
  }
  
  /**
   * Transaction chain helper. Variant of execute for when values are supplied at runtime
   * by some sort of application level caching mechanism, usually a parameter structure of
   * some kind. Statements equal to STATEMENT_NOT_REQUIRED are skipped.
   */
  public int[] execute(String[] SQL, TransactionChain state) throws SQLException {
    queryValidate(SQL);
    int[] effected = new int[SQL.length];
    Statement[] resources = new Statement[SQL.length];
    Connection conn = null;
    PreparedStatement statement = null;
    StopWatch sqlTimer = null;
    KeyExtractor keys= null;
    boolean originalAutoCommit = true;
    try {
      sqlTimer = new StopWatch().start();
      conn = source.getConnection();
      originalAutoCommit = conn.getAutoCommit();
      conn.setAutoCommit(false);
      for (int i=0;i<SQL.length;i++) {
        // Reference comparison, so only the STATEMENT_NOT_REQUIRED constant is skipped. A skipped
        // index keeps a count of 0 and has no statement to close.
        if (TransactionUpdate.STATEMENT_NOT_REQUIRED==SQL[i]) {
          logger.debug("Skipping SQL statement {} of {} in transaction chain", i, SQL.length);
        } else {
          keys = state.getKeyExtractor(i);
          if (null!=keys) {
            statement = conn.prepareStatement(SQL[i],PreparedStatement.RETURN_GENERATED_KEYS);
          } else {
            statement = conn.prepareStatement(SQL[i]);
          }
          // TODO: Optionally make them controlled and re-usable by storing them and then calling a 'commit' on completion.
          statement.setPoolable(true);  // Suggests the statement is re-usable
          resources[i] = statement; // Closed in finally() block
          // Parameters are requested only after earlier statements completed, so the chain can
          // feed their keys into this one.
          state.setParameters(i, statement);
          effected[i] = statement.executeUpdate();
          if (null!=keys) {
            keys.tag(tag);
            keys.extract(statement, effected[i]);
          }
          state.completed(i, effected[i]);
          if (state.cancel()) {   // Stop the chain; statements executed so far are still committed
            logCancelledBatch(i, SQL.length, sqlTimer, statement, state);
            // Remaining statements are never prepared and keep a count of 0.
            break;
          }
        }
      }
      logBatchEffected(effected, sqlTimer, resources);
      conn.commit();
      // Returned from inside try; the finally block still restores and closes the connection.
      return effected;
    } catch (Exception e) {    // Should audit JDBC attempted rollback, regardless or context
      errorLogger.warn("["+tag+"] Rolling back transaction on: "+readSQL(statement));
      try {
          conn.rollback();
      } catch (Exception rollback) {
          errorLogger.error("["+tag+"] Error rolling back transaction: "+rollback, rollback);
      }
      logAndThrow(statement, e);
      // Reached only if logAndThrow returns normally; the counts then describe statements that
      // were rolled back.
      return effected;
    } finally {
      try { conn.setAutoCommit(originalAutoCommit);  } catch (Exception all) {} 
      closeResources(resources);
      closeResources(conn);
    }
  }
  
  /*
   *  Underlying DAO is now back to 'normal' operating mode as part of the execution of the transaction
   */
  protected void closeResources(Connection conn) {
      // Runs after the finally block restored the original mode, so the connection always leaves
      // with auto-commit on. Failures are ignored so it is still closed.
      try {
          if (null!=conn) conn.setAutoCommit(true); // Leave connection state 'as new'
      } catch (Exception ignore) {}
      super.closeResources(conn);
  }

}

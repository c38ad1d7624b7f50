package com.renletro.utils.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Block of transactional state. The concept here is to enable mixed
 * INSERT|UPDATE command lists to execute in a transaction and to return generated keys
 * where applicable. Return data rows from SELECT statements are not supported.
 * 
 * Parameters are supplied per statement index at execution time, so values produced
 * by earlier statements in the chain can be used by later ones.
 */
public interface TransactionChain {
  // Force cancel

  public boolean cancel();
   
  // Values in/out, per statement index in the chain

  public void setParameters(int preparedStatement, PreparedStatement statement) throws SQLException;
  /**
   * Null means the statement at this index returns no generated keys.
   */
  public KeyExtractor getKeyExtractor(int preparedStatement);
  /**
   * Called with the update count after each executed statement, before cancel() is checked.
   */
  public void completed(int preparedStatement, int effected);
}

package com.renletro.utils.jdbc;

import com.renletro.utils.data.Table;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helper interface for dynamically building cached result sets from a ResultSet.
 * The concept is to allow different implementations of the "dynamic cache" for
 * those table implementations that support the use of ad-hoc interfaces. Essentially
 * it provides a set of trigger methods that allow the implementation to construct
 * a "cached" representation of the originating SQL ResultSet.
 * 
 * Applications can apply their own "row manipulation" operations by implementing
 * custom caches, if the Table should not be used directly.
 */
public interface TableCollector {

  /**
   * Extract new row, column metadata. This is called once for each
   * ResultSet. Extract metadata and allocate required memory to store a ResultSet
   * in your caching implementation.
   */
  void extractMetadata(ResultSet data, int resultSetIndex) throws SQLException;

  /**
   * Extract values from the current row of the ResultSet. Compose the saved
   * row from column values read from the ResultSet. Use the 'index' to assign the
   * value of the extracted row to your cached structures.
   */
  void extract(ResultSet data, int rowIndex, int resultSetIndex) throws SQLException;
  
  /**
   * Return the completed result table populated from the ResultSet. This will be
   * what's eventually returned to the caller.
   */
  Table getResult() throws SQLException;
  
  /**
   * Return set of row counts per result set
   */
  int[] resultCount();
  
  /**
   * Flag to cancel operation.
   */
  boolean cancel(); 
  
}

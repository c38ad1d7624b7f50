package com.renletro.utils.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Interface for result collection used to perform data extractions.
 * <p>
 * The callback is used to manage specific record, marshalling data into a structure
 * set for use by an individual implementations meaning.
 * <p>
 * All implementations are expected to keep state information so that all up front 
 * calibration and optimisation can occur with a single use. Note that having the 
 * objects state passed back and forth may initially seem cleaner but only hinders!
 * 
 *
 * @param <T> Structure to collect result sets into
 */
public interface ResultCollector<T> {

	/**
	 * Methods allows marshalling of a single records of data from the provided resources. 
	 * Data can be added anyway the caller chooses, so long as is adds the data. Adding no 
	 * data is considered a failure and will abort processing.
	 *  
	 * @param data Data to be processed.
	 * @param block Current execution block within process.
	 * @param record Current record within the executing block.
	 */
	public void extract(ResultSet data, int block, int record) throws SQLException;
	
	
	/**
	 * Returns the execution result as configure by the data collection instance.
	 * 
	 * @return The resultant accumulation of data gathering. Will be null if no
	 * data was found, or if the the result set was not valid or could not be aggregated. 
	 */
	public List<T> getResult();
	
	
	/**
	 * Checks the result count held by an implementation ... recovering this 
	 * value can help with algorithms calibration, but is not vital.
	 * 
	 * @return Result count ... or null ig not supported, or no result was found.
	 */
	public int[] resultCount();
	
	
	/**
	 * Cancel the executing query. Either invoked by an external executor watching for 
	 * cancellation requests, or by the collector itself once certain conditions have
	 * been encountered.
	 * 
	 * The cancellation is issued immediately and it is up-to-the caller to check current 
	 * state (and cause) before invoking the cancellation. This is required to allow late 
	 * cancellation to be aborted genteelly.
	 * 
	 * @return True if the request was valid, false if late and the executing statement
	 * has been closed / cancelled.
	 */
	public boolean cancel();
	
	
	/**
	 * Apply parameters to the statement. This is used when the actual value is unknown 
	 *'ahead' of the execution.
	 * 
	 * @param block Current execution block within process.
	 * @param statement Statement to apply parameters against.
	 * 
	 * @throws SQLException Failed to set parameters.
	 */
	public void setParameters(int block, PreparedStatement statement) 
		throws SQLException ;

}

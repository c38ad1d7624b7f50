package com.renletro.utils.jdbc;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.text.Strings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Root executable JDBC query super-class that provide crude but informative
 * query timing and logging methods.
 * <p>
 * Warning: uses the apache log4j logging facilities.
 *
 */
public abstract class Query	{

	/**
	 * Operations slower than their threshold are logged at warn on this logger. Faster ones go to
	 * debug on the select or update logger, and only when debug is enabled.
	 */
	final static Logger errorLogger = LogManager.getLogger(Query.class.getName());
	final static Logger selectLogger = LogManager.getLogger(Query.class.getName() + ".Select");
	final static Logger updateLogger = LogManager.getLogger(Query.class.getName() + ".Update");

	/**
	 * Slow thresholds in milliseconds, compared against StopWatch.elapsedTime(). These are
	 * defaults and are replaced once, when the class loads.
	 */
	private static double SLOW_SELECT_NO_DATA = 200;
	private static double SLOW_SELECT = 200;
	private static double SLOW_UPDATE = 200;
	private static double SLOW_BATCH_SELECT = 400;
	private static double SLOW_BATCH_UPDATE = 400;
	static    {
		// Runs once per class load, so configuration changes made later are not seen. System
		// properties are enabled before the lookups so that they can supply the values.
		Configuration config = SystemContext.get().loadConfiguration("jdbc");
		config.useSystemProperties(true);
		
		SLOW_SELECT_NO_DATA = config.getDoubleProperty("jdbc.slow.select.nodata", SLOW_SELECT_NO_DATA);
		SLOW_SELECT = config.getDoubleProperty("jdbc.slow.select", SLOW_SELECT);
		SLOW_UPDATE = config.getDoubleProperty("jdbc.slow.update", SLOW_UPDATE);
		SLOW_BATCH_SELECT = config.getDoubleProperty("jdbc.slow.batch.select", SLOW_BATCH_SELECT);
		SLOW_BATCH_UPDATE = config.getDoubleProperty("jdbc.slow.batch.update", SLOW_BATCH_UPDATE);
	}
	
	/**
	 * Placeholders {0}..{n} are filled by Strings.substitution in argument order, so keep each
	 * template's indices matching its callers.
	 */
	private static final String LOG_SELECT_NO_DATA =	"[tags:{0}] SELECT failed, no data returned, cost={1}  msec :: {2}" ;
	private static final String LOG_SELECT_DATA =		"[tags:{0}] SELECT {1} rows fetch: {2} msec, total cost={3} msec :: {4}";
	private static final String LOG_BATCH_SELECT_DATA =	"[tags:{0}] Batch SELECT {1} rows, total cost={2} msec \n{3}";
	private static final String LOG_CANCELLED_BATCH =	"[tags:{0}] SELECT Collector {1} cancelled operation, cost={2} msec, completing {3} of {4} steps, last executed :: {5}";
	private static final String LOG_EFFECTED =		"[tags:{0}] UPDATE, {1} rows effected, cost={2} msec :: {3}";
	private static final String LOG_BATCH_EFFECTED =	"[tags:{0}] UPDATE, {1} rows effected, cost={2} msec \n{3}";

	private final static String LOG_SQL_EXCEPTION =		"[tags:{0}] {1}:{2} error occured executing SQL against source: {3} :: {4}";
	private final static String LOG_EXCEPTION =		"[tags:{0}] Unexpected failure occured executing SQL against source: {1} :: {2}";

    
	/**
	 * Finds the first SELECT/UPDATE/INSERT/DELETE followed by whitespace, in any case. readSQL
	 * uses it to cut driver-specific prefix text from Statement.toString().
	 */
	private static final Pattern SQL = Pattern.compile("(SELECT|UPDATE|INSERT|DELETE)\\s", Pattern.CASE_INSENSITIVE) ;
	
	/**
	 * Restricted schema, one of these schema references in a SQL would immediately halt query execution.
	 * Update if required, but best to try and schema qualify (instead of using DB name prefixing).
	 */
	final static String[] RESTRICTED_SCHEMA = {"mysql", "information_schema", "pg_catalog" } ;
	
	/** Identifies a SQL select statement. */
	final static String SQL_SELECT = "SELECT";
	
	/** Identifies a SQL update statement.  */
	final static String SQL_UPDATE = "UPDATE";
	
	/** Identifies A SQL insert statement.  */
	final static String SQL_INSERT = "INSERT";
	
	/** Identifies a SQL delete statement. */
	final static String SQL_DELETE = "DELETE";
	
	
	
	/**
	 * Executes a single SQL command expecting a boolean return.
	 * <p>
	 * This is very <i>ad-hoc</i> and suitable when used statically.. The method
	 * here builds the class and calls the query directly. When performance is critical
	 * or gets used heavily this should be converted into a dedicated query implementation
	 * with a well defined SQL preparation.
	 * <p>
	 * If no data is returned the method returns false.
	 * 
	 * @param pool Database connection resource.
	 * @param SQL Statement to be executed (provide fully constructed, no parameter substitution is performed).
	 * @return Stored result as expected type, or a false value if no result is available.
	 *
	 * @throws SQLException Failed to execute SQL against database connection.
	 */
	public static boolean selectBoolean(DataSource pool, String SQL, String tag) throws SQLException	{
		
		// Only the first row's value is used. An empty result or a SQL NULL in the first row
		// yields false.
		AdhocQuery<Boolean> query = new AdhocQuery<Boolean>(pool, tag);
		List<Boolean> result = query.execute(SQL, new BooleanExtractor());
		
		if (result.isEmpty() || null == result.get(0))	return(false);
		
		return(result.get(0).booleanValue());
	}

	
	public static boolean selectBoolean(DataSource pool, String SQL) throws SQLException
	{  return(selectBoolean(pool, SQL, "")); }

	
	/**
	 * Executes a single SQL command expecting a double return.
	 * <p>
	 * This is very <i>ad-hoc</i> and suitable when used statically.. The method
	 * here builds the class and calls the query directly. When performance is critical
	 * or gets used heavily this should be converted into a dedicated query implementation
	 * with a well defined SQL preparation.
	 * <p>
	 * If no data is returned the method returns a zero value (0).
	 * 
	 * @param pool Database connection resource.
	 * @param SQL Statement to be executed (provide fully constructed, no parameter substitution is performed).
	 * @return Stored result as expected type, or zero (0) value if no result is available.
	 *
	 * @throws SQLException Failed to execute SQL against database connection.
	 */
	public static double selectDouble(DataSource pool, String SQL,  String tag) throws SQLException 
	{
		AdhocQuery<Double> query = new AdhocQuery<Double>(pool, tag);
		List<Double> result = query.execute(SQL, new DoubleExtractor());
		
		if (result.isEmpty() || null == result.get(0))	return(0);
		return(result.get(0));
	}

	
	public static double selectDouble(DataSource pool, String SQL) throws SQLException
	{ 
		return(selectDouble(pool, SQL, "")); 
	}
	
	
	/**
	 * Executes a single SQL command expecting a long return.
	 * <p>
	 * This is very <i>ad-hoc</i> and suitable when used statically.. The method
	 * here builds the class and calls the query directly. When performance is critical
	 * or gets used heavily this should be converted into a dedicated query implementation
	 * with a well defined SQL preparation.
	 * <p>
	 * If no data is returned the method returns a zero value (0).
	 * 
	 * @param pool Database connection resource.
	 * @param SQL Statement to be executed (provide fully constructed, no parameter substitution is performed).
	 * @return Stored result as expected type, or zero (0) value if no result is available.
	 *
	 * @throws SQLException Failed to execute SQL against database connection.
	 */
	public static long selectLong(DataSource pool, String SQL,  String tag) throws SQLException 
	{
		AdhocQuery<Long> query = new AdhocQuery<Long>(pool, tag);
		List<Long> result = query.execute(SQL, new LongExtractor());
		
		if (result.isEmpty() || null == result.get(0)) 	return(0);
		return(result.get(0));
	}
	
	
	public static long selectLong(DataSource pool, String SQL) throws SQLException
	{ return(selectLong(pool, SQL, "")); }
	
	
	/**
	 * Executes a single SQL command expecting an integer return.
	 * <p>
	 * This is very <i>ad-hoc</i> and suitable when used statically.. The method
	 * here builds the class and calls the query directly. When performance is critical
	 * or gets used heavily this should be converted into a dedicated query implementation
	 * with a well defined SQL preparation.
	 * <p>
	 * If no data is returned the method returns a zero value (0).
	 * 
	 * @param pool Database connection resource.
	 * @param SQL Statement to be executed (provide fully constructed, no parameter substitution is performed).
	 * @return Stored result as expected type, or zero (0) value if no result is available.
	 *
	 * @throws SQLException Failed to execute SQL against database connection.
	 */
	public static int selectInt(DataSource pool, String SQL, String tag) throws SQLException 
	{
		AdhocQuery<Integer> query = new AdhocQuery<Integer>(pool, tag);
		List<Integer> result = query.execute(SQL, new IntExtractor());
		
		if (result.isEmpty() || null == result.get(0)) 	return(0);
		return(result.get(0));
	}
	
	
	public static int selectInt(DataSource pool, String SQL) throws SQLException	{ 
		return(selectInt(pool, SQL, "")); 
	}

	/**
	 * Executes a single SQL command expecting a string return.
	 * <p>
	 * This is very <i>ad-hoc</i> and suitable when used statically.. The method
	 * here builds the class and calls the query directly. When performance is critical
	 * or gets used heavily this should be converted into a dedicated query implementation
	 * with a well defined SQL preparation.
	 * <p>
	 * If no data is returned the method returns the null value.
	 * 
	 * @param pool Database connection resource.
	 * @param SQL Statement to be executed (provide fully constructed, no parameter substitution is performed).
	 * @return Stored result as expected type, or the null value if no result is available.
	 *
	 * @throws SQLException Failed to execute SQL against database connection.
	 */
	public static String selectString(DataSource pool, String SQL,  String tag) throws SQLException 
	{
		AdhocQuery<String> query = new AdhocQuery<String>(pool, tag);
		List<String> result = query.execute(SQL, new StringExtractor());
		
		if (result.isEmpty() || null == result.get(0)) 	return(null);
		return(result.get(0));
	}
	
	
	public static String selectString(DataSource pool, String SQL)	throws SQLException
	{ 
		return(selectString(pool, SQL, "")); 
	}
	
	
	/**
	 * Selects a list of data as ints.
	 * 
	 * @param pool Database connection resource.
	 * @param SQL Statement to be executed (provide fully constructed, no parameter substitution is performed).
	 * @return Stored result as expected type, or an empty array if no result is available.
	 *
	 * @throws SQLException Failed to execute SQL against database connection.
	 */
	public static int[] selectIntArray(DataSource pool, String SQL,  String tag) throws SQLException 
	{
		AdhocQuery<Integer> query = new AdhocQuery<Integer>(pool, tag);
		List<Integer> result = query.execute(SQL, new IntExtractor());
		
		// A NULL in the first row returns an empty array, even if later rows hold values. NULLs in
		// later rows stay 0 in the output, so its length always equals the row count.
		if (result.isEmpty() || null == result.get(0)) 	return(new int[0]);
		int[] output = new int[result.size()];
		
		for (int i=0; i < result.size(); i++)
			if (null != result.get(i)) 	output[i] = result.get(i);
	
		return(output);
	}
	
	
	public static int[] selectIntArray(DataSource pool, String  SQL) throws SQLException
	{ 
		return(selectIntArray(pool, SQL, "")); 
	}	

	
	/** Logging tag to assist with identification. */
	protected String tag = "";

	/** Binding data source. */
	protected DataSource source;
	
	
	public Query(DataSource dataSource, String tag)	{
		
		 // Delegates first so the null check on the data source runs before the tag is stored. The
		 // tag itself is not checked.
		 this(dataSource);
		 this.tag = tag;
	}

	
	
	/**
	 * Creates query instance.
	 * 
	 * @param pool Connection pool to operate on.
	 */
	public Query(DataSource pool)	{
		
		source = pool;
		// The assignment happens before the check, but the constructor throws on null, so an
		// instance never exists without a source.
		if (null == pool) throw new NullPointerException("Database connection cannot be null");
	}

	
	/**
	 * Binds the query logging tag.
	 * 
	 * @param loggingTag Logging tag.
	 * @return This query.
	 */
	public Query tag(String loggingTag)	{
		// Returns this so the tag can be chained onto construction.
		this.tag = loggingTag;
		return(this);
	}
	
	
	public String tag()  {
		return(tag);
	}


	/**
	 * Never returns normally. A SQLException is rethrown unchanged after its SQL state and vendor
	 * code are logged. Any other exception is logged and wrapped as the cause of a new
	 * SQLException.
	 */
	protected void logAndThrow(String SQL, Exception e) throws SQLException {
		
		if (e instanceof SQLException)	{
			SQLException sqlE = (SQLException) e;
			
			errorLogger.error( Strings.substitution(LOG_SQL_EXCEPTION ,tag, sqlE.getSQLState(), Integer.toString(sqlE.getErrorCode()), source.toString(), SQL), e);
			throw(sqlE);
		}
		
		errorLogger.error( Strings.substitution(LOG_EXCEPTION, tag, source.toString(), SQL), e);
		throw(new SQLException(e));
	}
	
	
	
	/**
	 * Records and wraps errors.
	 * 
	 * @param statement
	 * @param e
	 * @throws SQLException
	 */
	protected void logAndThrow(Statement statement, Exception e) throws SQLException	{
		// A null statement is logged as "[SQL unknown]".
		String SQL = readSQL(statement);
		logAndThrow(SQL, e);
	}
	
	
	/**
	 * Logs a batch of selects cancelled by the collector.
	 * 
	 * @param index
	 * @param of
	 * @param timer
	 */
	protected void logCancelledBatch( int index, int of, StopWatch timer, String SQL, Object cause)	{
		
		// Every log method stops the timer itself, so elapsed time runs up to the moment of
		// logging. The zero-based index becomes a one-based count: index 2 of 5 logs "completing 3
		// of 5". cause must be non-null, since its class name is logged.
		if (timer.stop().elapsedTime() > SLOW_BATCH_SELECT)	{
			
			errorLogger.warn( Strings.substitution(LOG_CANCELLED_BATCH, tag, cause.getClass().getName(), timer.toString(1), Integer.toString(index + 1), Integer.toString(of), SQL));
		}  else  if (selectLogger.isDebugEnabled())	{
			
			selectLogger.debug( Strings.substitution(LOG_CANCELLED_BATCH, tag, cause.getClass().getName(), timer.toString(1), Integer.toString(index + 1), Integer.toString(of), SQL));
		}
	}
	
	
	/**
	 * Logs a batch of selects cancelled by the collector.
	 * 
	 * @param index
	 * @param of
	 * @param timer
	 */
	protected void logCancelledBatch( int index, int of, StopWatch timer, Statement statement, Object cause)	{
		
		// Same as the SQL-string variant, but the SQL is read from the statement and only built
		// for the branch that logs.
		if (timer.stop().elapsedTime() > SLOW_BATCH_SELECT)	{
			
			errorLogger.warn( Strings.substitution(LOG_CANCELLED_BATCH, tag, cause.getClass().getName(), timer.toString(1), Integer.toString(index + 1), Integer.toString(of), readSQL(statement)));
		}  else  if (selectLogger.isDebugEnabled())	{
			
			selectLogger.debug( Strings.substitution(LOG_CANCELLED_BATCH, tag, cause.getClass().getName(), timer.toString(1), Integer.toString(index + 1), Integer.toString(of), readSQL(statement)));
		}
	}

	
	/**
	 * Logs a select that returned no rows of data.
	 * 
	 * @param timer Current timer.
	 * @param statement Executing statement.
	 */
	protected void logSelectNoData(StopWatch timer, Statement statement) {
		
		// Uses the no-data threshold, which can be tuned separately from SLOW_SELECT.
		if (timer.stop().elapsedTime() > SLOW_SELECT_NO_DATA)	{
			errorLogger.warn( Strings.substitution(LOG_SELECT_NO_DATA, tag, timer.toString(1), readSQL(statement)));
		}  else  if (selectLogger.isDebugEnabled())	{
			selectLogger.debug( Strings.substitution(LOG_SELECT_NO_DATA, tag, timer.toString(1), readSQL(statement)));
		}
	}
	
	
	/**
	 * Logs a select that returned no rows of data.
	 * 
	 * @param timer Current timer.
	 * @param SQL Executing SQL.
	 */
	protected void logSelectNoData(StopWatch timer, String SQL) {
		
		if (timer.stop().elapsedTime() > SLOW_SELECT_NO_DATA)	{
			
			errorLogger.warn( Strings.substitution(LOG_SELECT_NO_DATA, tag, timer.toString(1), SQL));
		}  else  if (selectLogger.isDebugEnabled())	{
			
			selectLogger.debug( Strings.substitution(LOG_SELECT_NO_DATA, tag, timer.toString(1), SQL));
		}
	}
	
	
	
	/**
	 * Loggs a batch set of selects.
	 * 
	 * @param rows
	 * @param timer
	 * @param statements
	 */
	protected void logBatchSelect(int[] rows, StopWatch timer, Statement[] statements)	{
		
		// Row counts print via Arrays.toString, e.g. "[3, 0, 12]". The SQL follows on new lines,
		// one per statement.
		if (timer.stop().elapsedTime() > SLOW_BATCH_SELECT )	{
			
			errorLogger.warn( Strings.substitution(LOG_BATCH_SELECT_DATA, tag, Arrays.toString(rows), timer.toString(1), readSQL(statements)));
		}  else  if (selectLogger.isDebugEnabled())	{
			
			selectLogger.debug( Strings.substitution(LOG_BATCH_SELECT_DATA, tag, Arrays.toString(rows), timer.toString(1), readSQL(statements)));
		}
	}
	
	
	/**
	 * Loggs a batch set of selects.
	 * 
	 * @param rows
	 * @param timer
	 * @param SQL
	 */
	protected void logBatchSelect(int[] rows, StopWatch timer, String[] SQL)	{
		
		if (timer.stop().elapsedTime() > SLOW_BATCH_SELECT )	{
			
			errorLogger.warn( Strings.substitution(LOG_BATCH_SELECT_DATA, tag, Arrays.toString(rows), timer.toString(1), readSQL(SQL)));
		}  else  if (selectLogger.isDebugEnabled())	{
			
			selectLogger.debug( Strings.substitution(LOG_BATCH_SELECT_DATA, tag, Arrays.toString(rows), timer.toString(1), readSQL(SQL)));
		}
	}

	
	/**
	 * Logs a batch execution.
	 * 
	 * @param effected
	 * @param timer
	 * @param statements
	 */
	protected void logBatchEffected(int[] effected, StopWatch timer, Statement[] statements)	{
		
		// Batch updates compare against SLOW_BATCH_UPDATE, not the single-update threshold.
		if (timer.stop().elapsedTime() > SLOW_BATCH_UPDATE )	{
			
			errorLogger.warn( Strings.substitution(LOG_BATCH_EFFECTED, tag, Arrays.toString(effected), timer.toString(1), readSQL(statements)));
		}  else  if (updateLogger.isDebugEnabled())	{
			
			updateLogger.debug( Strings.substitution(LOG_BATCH_EFFECTED, tag, Arrays.toString(effected), timer.toString(1), readSQL(statements)));
		}
	}
	

	/**
	 * Logs a single update execution.
	 * 
	 * @param effected
	 * @param timer
	 * @param statement
	 */
	protected void logEffected(int effected, StopWatch timer, Statement statement)	{
		
		if (timer.stop().elapsedTime() > SLOW_UPDATE )	{
			
			errorLogger.warn( Strings.substitution(LOG_EFFECTED, tag, Integer.toString(effected), timer.toString(1), readSQL(statement)));
		}  else  if (updateLogger.isDebugEnabled())	{
			
			updateLogger.debug( Strings.substitution(LOG_EFFECTED, tag, Integer.toString(effected), timer.toString(1), readSQL(statement)));
		}
	}
	
	
	/**
	 * Logs a single update execution.
	 * 
	 * @param effected
	 * @param timer
	 * @param SQL
	 */
	protected void logEffected(int effected, StopWatch timer, String SQL)	{
		
		if (timer.stop().elapsedTime() > SLOW_UPDATE )	{
			
			errorLogger.warn( Strings.substitution(LOG_EFFECTED, tag, Integer.toString(effected), timer.toString(1), SQL));
		}  else  if (updateLogger.isDebugEnabled())	{
			
			updateLogger.debug( Strings.substitution(LOG_EFFECTED, tag, Integer.toString(effected), timer.toString(1), SQL));
		}
	}
	
	
	/**
	 * Logs a single select.
	 * 
	 * @param rows
	 * @param timer
	 * @param statement
	 */
    protected void logSelect(int rows, StopWatch timer, Statement statement) {
    	
    	if (timer.stop().elapsedTime() > SLOW_SELECT)	{
    		// The fetch figure comes from timer.trip(), while the total cost comes from the
    		// stopped timer.
    		errorLogger.warn( Strings.substitution(LOG_SELECT_DATA, tag, Integer.toString(rows), StopWatch.format(timer.trip(), 1), timer.toString(1), readSQL(statement)));
    	}  else  if (selectLogger.isDebugEnabled())	{
    		selectLogger.debug( Strings.substitution(LOG_SELECT_DATA, tag, Integer.toString(rows), StopWatch.format(timer.trip(), 1), timer.toString(1), readSQL(statement)));
    	}
    }
 
    
	/**
	 * Logs a single select.
	 * 
	 * @param rows
	 * @param timer
	 * @param SQL
	 */
    protected void logSelect(int rows, StopWatch timer, String SQL) {
    	
    	if (timer.stop().elapsedTime() > SLOW_SELECT)	{
    		errorLogger.warn( Strings.substitution(LOG_SELECT_DATA, tag, Integer.toString(rows), StopWatch.format(timer.trip(), 1), timer.toString(1), SQL));
    	}  else  if (selectLogger.isDebugEnabled())	{
    		selectLogger.debug( Strings.substitution(LOG_SELECT_DATA, tag, Integer.toString(rows), StopWatch.format(timer.trip(), 1), timer.toString(1), SQL));
    	}
    }    
 
    
    
	/**
	 * Returns the extracted SQL from a batch set of statements.
	 * @param statements
	 * @return
	 */
    protected String readSQL(Statement[] statements) {
    	
    	// Each statement becomes a tab-indented line prefixed with the tag, e.g. "\t[#tag] ::
    	// SELECT ...\n". The batch templates place this block after a newline.
    	StringBuilder out = new StringBuilder();

    	for (Statement s : statements)	{
    		out.append("\t[#").append(tag).append("] :: ").append(readSQL(s)).append("\n");
    	}
    	
    	return(out.toString());
    } 


    /**
     * Returns the extracted SQL from a set of statements.
     * 
     * @param SQL
     * @return
     */
    protected String readSQL(String[] SQL) {
    	
    	StringBuilder out = new StringBuilder();

    	for (String s : SQL)  {
    		out.append("\t[#").append(tag).append("] :: ").append(s).append("\n");
    	}
    	
    	return(out.toString());
    }
    
    
	/**
	 * Returns a raw SQL representation from a potentially complex statement. The output 
	 * can be quite different from the inbound SQL as the driver can ambiguous binding,
	 * and may have string escaped content.
	 *   
	 * @param statement Statement to extract from.
	 * @return Plain text SQL held by the statement.
	 */
    protected String readSQL(Statement statement)	{
    	
    	if (null != statement )	{

    		// The toString() text depends on the driver and may carry wrapper text before the SQL,
    		// or bound values in place of '?'.
    		String raw = statement.toString();
    		Matcher matches = SQL.matcher(raw);
    		
    		if (matches.find())	{
    			int start = matches.start();
	    		// Keeps text from the first keyword onward, e.g. "Stmt@1f: SELECT a FROM t"
	    		// becomes "SELECT a FROM t". When start is 0 the text is kept whole.
	    		if (start > 0)	raw = raw.substring(start);
    		}  else    {
    			// If no keyword is found, the driver's text is replaced rather than logged as is.
    			raw = "[statement logging is not supported by driver]";
    		}
    			
    		return(raw);
    	}
    	
    	return("[SQL unknown]");
    }
    

	/**
	 * Applies a parameter delegate against the given statement. If the provided array
	 * is null, or not large enough, the query is used to populate the next parameter
	 * using the ResultCollector API setParamters(...).
	 * 
	 * @param statement 
	 * @param order
	 * @param delegates
	 * @param collector
	 * @throws SQLException
	 */
	protected void setParameters( PreparedStatement statement, int order, ParameterDelegate[] delegates, ResultCollector<?> collector) throws SQLException {
		
		// Delegates are indexed by execution block. With two delegates, blocks 0 and 1 use them
		// and block 2 onward asks the collector. A null array always defers to the collector.
		if (null != delegates && delegates.length > order)	{
			
			delegates[order].setParameters(statement);
		}   else	{
			
			collector.setParameters(order, statement);
		}
	}   
	
	
	/**
	 * Validates that the given SQL cannot break field references or contains
	 * multiple SQL statements. Additional checks on schema references are made.
	 * 
	 * @param SQL
	 * @throws SQLException
	 */
	protected void queryValidate(String SQL) throws SQLException	{
		
		/* Should be no multiple statement definitions, or special breaks... first check, looks for ';' */
		int end = SQL.indexOf(';');
		// Only the first ';' is checked, and it must be the last character. "SELECT 1;" passes,
		// while "SELECT 1; " (trailing space) and "SELECT 1; DELETE ..." are rejected.
		if (-1 != end && SQL.length() - 1  != end)    {
			throw new SQLException("Warning: SQL contains multiple statments: " + SQL);
		}
		
		// For security, this looks at the mysql / postgres database, if referenced the SQL will -not- execute... all DB's should be schema qualified!
		for (int i=0; i < Query.RESTRICTED_SCHEMA.length; i++)	{
			
			// A case-insensitive substring test, applied to the whole SQL text including literals and
			// comments.
			if (-1 != SQL.toLowerCase(Locale.ROOT).indexOf(Query.RESTRICTED_SCHEMA[i]))	{
				throw new SQLException("Warning: SQL contains restricted schema: " + SQL);
			}
		}
	}
	
	
	/**
	 * Validates an array of SQL statements.
	 * 
	 * @param SQL
	 * @throws SQLException
	 */
	protected void queryValidate(String[] SQL) throws SQLException	{
		
		// Stops at the first invalid statement, so later entries are not checked.
		for (String query : SQL)	 queryValidate(query);
	}


	// Resource housekeeping.
	
	/**
	 * Helper method that closes a database connect, suppressing all acceptable errors.
	 * 
	 * @param conn Connection to be closed.
	 */
	protected void closeResources(Connection conn) {
		
		if (null != conn)	{
			// Any exception from close is swallowed, so cleanup in a finally block cannot replace
			// the original failure.
			try { conn.close(); }
			catch (Exception ignore) {}
		}
	}

	
	/**
	 * Helper method that closes a statement, suppressing all acceptable errors.
	 * 
	 * @param statement Statement to be closed.
	 */
	protected void closeResources(Statement statement) 	{
		
		if (null != statement)	{
			// Only SQLException is swallowed here; runtime exceptions from close propagate.
			try { statement.close(); }
			catch (SQLException ignore) {}
		}
	}

	
	/**
	 * Helper method that closes a set of statements, suppressing all acceptable errors.
	 * 
	 * @param resources Statements to be closed.
	 */
	protected void closeResources(Statement[] resources) 	{
		
		// The array itself must be non-null; null elements are skipped by the single-statement
		// overload.
		for (Statement statement: resources)	closeResources(statement);
	}

	
	/**
	 * Helper method that closes a result set, suppressing all acceptable errors.
	 * 
	 * @param data Result set to be closed.
	 */
	protected void closeResources(ResultSet data) 	{
		
		if (null != data)	{
			try { data.close(); }
			catch (Exception ignore) {}
		}
	}
	
	
	/**
	 * Helper method that closes a set of result sets, suppressing all acceptable errors.
	 * 
	 * @param dataResources Result sets to be closed.
	 */
	protected void closeResources(ResultSet[] dataResources) 	{
		
		for (ResultSet data : dataResources) closeResources(data);
	}
	
}

package com.renletro.utils.jdbc;

import com.renletro.utils.Property;
import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.uri.URIHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 	JDBC Result Set Table
 *
 *	@see com.renletro.utils.data.Table
 *  @see com.renletro.utils.data.ArrayTable
 */
public class ResultSetTable
	extends ArrayTable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Added to every loaded table by setFooter, so the footer is shown unless a caller replaces
	 * this property.
	 */
	private static final Property<Boolean> FOOTER_ON = new Property<>( "footerOn", true );

	/**
	 * Stored in place of a name or URL whose metadata read failed, so the property still exists.
	 */
	private static final String UNKNOWN = "unknown";

	private static final Logger logger = LogManager.getLogger( ResultSetTable.class );

	/**
	 *	Result set table property key  : database catalog
	 */
	public static final String PROPERTY_CATALOG = "catalog";

	/**
	 *	Result set table property key  : database connection URL
	 */
	public static final String PROPERTY_DATABASE_URL = "database.url";

	/**
	 *	Result set table property key  : driver class name
	 */
	public static final String PROPERTY_DRIVER_NAME = "driver.name";

	/**
	 *	Result set table property key  : driver version
	 */
	public static final String PROPERTY_DRIVER_VERSION = "driver.version";

	/**
	 *	Result set table property key  : product name
	 */
	public static final String PROPERTY_PRODUCT_NAME = "product.name";

	/**
	 *	Result set table property key  : product version
	 */
	public static final String PROPERTY_PRODUCT_VERSION = "product.version";

	/**
	 *	Result set column property key  : column type
	 */
	public static final String PROPERTY_COLUMN_TYPE = "column.type";

	/**
	 *	Result set column property key  : column type name
	 */
	public static final String PROPERTY_COLUMN_TYPE_NAME = "column.type.name";

	/**
	 *	Result set column property key  : column type autoincrement
	 */
	public static final String PROPERTY_COLUMN_TYPE_AUTO = "column.type.autoincrement";

	/**
	 *	Result set column property key  : column type source table
	 */
	public static final String PROPERTY_COLUMN_SOURCE = "column.source";

	/**
	 *	Result set column property key  : column type nullable
	 */
	public static final String PROPERTY_COLUMN_IS_NULLABLE = "column.isnullable";

	/**
	 *	Result set column property key  : column type precision
	 */
	public static final String PROPERTY_COLUMN_TYPE_PRECISION = "column.type.precision";

	/**
	 *	Result set column property key  : column type scale
	 */
	public static final String PROPERTY_COLUMN_TYPE_SCALE = "column.type.scale";

	/**
	 *	Result set error property  : unknown column data type
	 */
	public static final String UNKNOWN_TYPE_WARNING = "unknown data type";

	/**
	 *	Result set error property  : binary column
	 */
	public static final String BINARY_TYPE_WARNING = "[binary data]";

	/**
	 *	Result set error property  : long VARCHAR column
	 */
	public static final String VARCHAR_TYPE_WARNING = "[longvarchar data]";

	/**
	 *	Result set error property  : blob column
	 */
	public static final String BLOB_TYPE_WARNING = "[blob data]";

	/**
	 *	Result set error property  : clob column
	 */
	public static final String CLOB_TYPE_WARNING = "[clob data]";

	/**
	 *	Result set error property  : general SQL failure column
	 */
	public static final String SQL_FAILURE_WARNING = "SQL error occurred retrieving data";


	/**
	 * 	Execute the SQL statement against the datasource specified,
	 * 	returning the results as a <code>ResultSetTable</code>
	 * 
	 * 	<p><em>Note: No connection check - trusted connection</em></p>
	 * 	<p><em>Note: Connection opened and closed within this method<br>
	 * 	             (ie. no connection leakage)
	 * 	          BUT also does not start or end any transaction   <br>
	 * 	          So they must start/commit or rollback outside,   <br>
	 * 	          and in the order required within that function   </em></p>
	 * 
	 * 	@param source		The source of the connection
	 * 	@param sqlStatement	The SQL statement
	 * 	@return				The result of the query (as a table of data)
	 * 	@throws SQLException	Any error that occurs
	 */
	public static ResultSetTable executeSQL ( DataSource source, String sqlStatement )
		throws SQLException
	{
		// Declared outside the try so the finally block can close whatever was opened before a
		// failure.
		Connection conn = null;
		Statement statement = null;
		ResultSet data = null;
		ResultSetTable tableData = null;
		StopWatch sqlTimer = null;

		// Open Connect to source, run statement, copy data
		//     and gracefully close connection

		try {
			// The timer exists only when debug logging is on; otherwise it stays null, so each
			// later use sits behind the same check.
			if (logger.isDebugEnabled()) sqlTimer = new StopWatch().start();
			conn = source.getConnection();
			statement = conn.createStatement();
			// With execute, a statement that yields an update count gives a null result set;
			// building the table from null then fails and surfaces as an SQLException.
			statement.execute( sqlStatement );
			data = statement.getResultSet();
			if (logger.isDebugEnabled()) sqlTimer.stop();
			
			// The whole result is copied into memory here because the result set cannot be read
			// after the finally block closes it.
			tableData = new ResultSetTable( data );

		} catch ( Exception e ) {
			// Every exception, runtime ones included, is logged with the statement and rethrown as
			// an SQLException, so callers handle a single type.
			logger.error( "Failure occured executing SQL: " + sqlStatement + " against source: " + source, e );
			throw new SQLException( e );

		} finally {										// close any object not null, ignore any error

			// Closed in reverse order of opening, and close errors are swallowed so they neither
			// hide the original exception nor discard a loaded table.
			if (null != data) try { data.close(); } catch ( Exception ignore ) { }
			if (null != statement) try { statement.close(); } catch ( SQLException ignore ) { }
			if (null != conn) try { conn.close(); } catch ( Exception ignore ) { }
		}

		if (logger.isDebugEnabled()) logger.debug( "SQL statement: " + sqlStatement + " returned in " + sqlTimer + " msec : " + tableData );

		return( tableData );
	}


	/**
	 * 	Result set constructor, builds this instance from a result set at source 
	 *
	 *	@param data The result set at source to load to memory 
	 *
	 *	@throws SQLException In case of any error pulling data from the result set
	 */
	public ResultSetTable( final ResultSet data )
		throws SQLException
	{
		// Row capacity starts at zero; createRows grows the store as rows arrive.
		super( 0, data.getMetaData().getColumnCount() );

		StopWatch loadTimer = null;

		if (logger.isDebugEnabled()) loadTimer = new StopWatch().start();

		// Order matters: initialiseColumns stores each column's type, precision and scale, and
		// createRows reads them back for every cell.
		initialiseTable( data );
		initialiseColumns( data.getMetaData() );
		createRows( data );

		// Runs after the rows are loaded so the footer count is final.
		setFooter();

		if (logger.isDebugEnabled()) logger.debug( "Loaded JDBC ResultSet [" + getCellCount() + " entries] to memory in " + loadTimer + " msec" );
	}


	/**
	 * 	Create a <code>ResultSetTable</code> instance
	 * 
	 *	Note: used by the collector, the last row value is initialised to -1
	 * 
	 * 	@param rowCount 		rows to hold in the Table
	 * 	@param columnCount		columns to hold in the table
	 */
	private ResultSetTable ( final int rowCount, final int columnCount )
	{
		super( rowCount, columnCount );
		// copyToRow advances lastRow once per row, so starting at -1 leaves it at n-1 after n
		// rows.
		lastRow = -1;
	}


	/**
	 *	Set the result count to the footer (if showing)
	 */
	private void setFooter ()
	{
		// Three loaded rows give the footer "Row(s): 3".
		getProperties().add( "footer", "Row(s): " + getRowCount() );
		getProperties().add( FOOTER_ON );
	}


	/**
	 * 	Initialise the result set table from the JDBC metadata
	 * 	
	 *	@param data	The SQL result set
	 */
	private void initialiseTable( final ResultSet data )
	{
		try {
			// Each level is checked for null before descending. A failure is only logged, so the
			// table is still built, just without these properties.
			if ( null != data.getStatement() && null != data.getStatement().getConnection() ) {
				setDatabaseCatalog( data );
	
				if ( null != data.getStatement().getConnection().getMetaData() ) {
					DatabaseMetaData metadata = data.getStatement().getConnection().getMetaData();
	
					setProductNameAndVersion( metadata );
					setDriverClassAndVersion( metadata );
					setConnectionURL( metadata );
				}
			}

		} catch ( SQLException e ) {
			logger.warn( "initialiseTable(ResultSet)", e );
		}
	}


	/**
	 * 	Get the database catalog name from the metadata and set it to the
	 * 	result set table as property: 'catalog'
	 * 	
	 *	@param data The data result set
	 */
	private void setDatabaseCatalog( final ResultSet data )
	{
		String value = null;

		try {
			value = data.getStatement().getConnection().getCatalog();
		} catch ( SQLException e ) {
			// A failed read stores "unknown", but a null catalog leaves the property absent.
			value = ResultSetTable.UNKNOWN;
			logger.warn( "setDatabaseCatalog(ResultSet)", e );
		}
		if ( null != value ) getProperties().add( ResultSetTable.PROPERTY_CATALOG, value );
	}


	/**
	 * 	Get the connection URL from the metadata and set it to the
	 * 	result set table as property: database.url
	 * 	
	 *	@param metadata The JDBC metadata
	 */
	private void setConnectionURL( final DatabaseMetaData metadata )
	{
		String value = null;

		try {
			value = metadata.getURL();
		} catch ( SQLException e ) {
			value = ResultSetTable.UNKNOWN;
			logger.warn( "setConnectionURL(DatabaseMetaData)", e );
		}
		if ( null != value ) getProperties().add( ResultSetTable.PROPERTY_DATABASE_URL, value );
	}


	/**
	 * 	Get the driver name and version from the metadata and set it to the
	 * 	result set table as property: driver.name driver.version
	 * 	
	 *	@param metadata The JDBC metadata
	 */
	private void setDriverClassAndVersion( final DatabaseMetaData metadata )
	{
		String driverName = null;
		StringBuilder version = null;

		try {
			// The name is read first and is kept even if the version calls then fail.
			driverName = metadata.getDriverName();
			int major = metadata.getDriverMajorVersion();
			int minor = metadata.getDriverMinorVersion();
			
			// A version is recorded only when major plus minor is positive: 4 and 2 give "4.2", 0
			// and 0 give no version property, and 5 with -1 gives "5".
			if ( 0 < ( major + minor ) ) {
				version = new StringBuilder( 64 );
				version.append( major );
				if ( 0 <=  minor ) version.append( "." ).append( minor );
			}

		} catch ( SQLException e ) {
			logger.warn( "setDriverClassAndVersion(DatabaseMetaData)", e );
		}

		if ( null != driverName ) getProperties().add( ResultSetTable.PROPERTY_DRIVER_NAME, driverName );
		if ( null != version ) getProperties().add( ResultSetTable.PROPERTY_DRIVER_VERSION, version.toString() );
	}


	/**
	 * 	Get the product name and version from the metadata and set it to the
	 * 	result set table as property: product.name product.version
	 * 	
	 *	@param metadata The JDBC metadata
	 */
	private void setProductNameAndVersion( final DatabaseMetaData metadata )
	{
		String productName = null;
		StringBuilder version = null;

		try {
			productName = metadata.getDatabaseProductName();
			int major = metadata.getDatabaseMajorVersion();
			int minor = metadata.getDatabaseMinorVersion();
			
			// Same rule as the driver version: 12 and 1 give "12.1", and 0 and 0 give no property.
			if ( 0 < ( major + minor ) ) {
				version = new StringBuilder( 64 );
				version.append( major );
				if ( 0 <=  minor ) version.append( "." ).append( minor );
			}

		} catch ( SQLException e ) {
			logger.warn( "setProductNameAndVersion(DatabaseMetaData)", e );
		}

		if ( null != productName ) getProperties().add( ResultSetTable.PROPERTY_PRODUCT_NAME, productName );
		if ( null != version ) getProperties().add( ResultSetTable.PROPERTY_PRODUCT_VERSION, version.toString() );
	}


	/**
	 * 	Initialise table metadata and column specific information
	 * 	
	 *	The table's column objects can be edited post extraction
	 * 
	 *	Sets properties and the structure 
	 * 
	 *	@param metadata The JDBC metadata
	 * 
	 *	@throws SQLException In case of any error accessing the result set
	 */
	private void initialiseColumns( final ResultSetMetaData metadata )
		throws SQLException
	{
		// Only this call can throw out of the method; failures inside the loop are logged instead.
		final int columnCount = metadata.getColumnCount();

		try {
			// JDBC numbers columns from 1. The first failure ends the loop, leaving later columns
			// without metadata.
			for ( int i = 1; i < ( columnCount + 1 ); ++i ) {
				initialiseColumn( i, metadata );
			}

		} catch ( SQLException e ) {
			logger.warn( "initialiseColumns(ResultSetMetaData)", e );
		}
	}


	/**
	 * 	Initialise column specific metadata and table structure
	 * 
	 * 	@param columnIndex	The index of the column to initialise
	 *	@param metadata 	The JDBC metadata object
	 * 
	 * 	@throws SQLException 	In case of any error reading the result set
	 */
	private void initialiseColumn( final int columnIndex,
			                       final ResultSetMetaData metadata )
		throws SQLException
	{
		Table.Column column = getColumn( columnIndex - 1 );		// Column index counted from 0 for table array - from 1 for metadata
		
		setColumnName( columnIndex, metadata, column );
		setColumnType( columnIndex, metadata, column );
		setColumnLabel( columnIndex, metadata, column );
		setColumnSource( columnIndex, metadata, column );
		setColumnNullable( columnIndex, metadata, column );
	}


	/**
	 * 	Set the column label
	 * 	
	 *	@param columnIndex		The index of the column
	 *	@param metadata 		The JDBC metadata
	 *	@param column 			The table column
	 */
	private void setColumnLabel( final int columnIndex,
			                     final ResultSetMetaData metadata,
			                     final Table.Column column )
	{
		String value = null;

		try {
			// The label reflects any SQL alias and becomes the column's QName, while setColumnName
			// stores the underlying name.
			value = metadata.getColumnLabel( columnIndex );
		} catch ( SQLException e ) {
			value = ResultSetTable.UNKNOWN;
			logger.error( "setColumnLabel(int, ResultSetMetaData, Table.Column)", e );
		}
		if ( null != value ) column.setQName( value );
	}


	/**
	 * 	Set the column type
	 * 	
	 *	@param columnIndex		The index of the column
	 *	@param metadata 		The JDBC metadata
	 *	@param column 			The table column
	 */
	private void setColumnType( final int columnIndex,
			                    final ResultSetMetaData metadata,
			                    final Table.Column column )
	{
		// Boxed so that null marks a type that could not be read.
		Integer value = null;

		try {
			value = metadata.getColumnType( columnIndex );
		} catch ( SQLException e ) {
			logger.error( "setColumnType(int, ResultSetMetaData, Table.Column)", e );
		}
		if ( null != value ) {
			column.getProperties().add( PROPERTY_COLUMN_TYPE, value );
			setAdditionalTypeDetail( columnIndex, metadata, column, value );

		} else {
			logger.warn( "JDBC Metadata returned 'null' for Column Type on column index: " + columnIndex );
			// Integer.MIN_VALUE matches no case, so the type name becomes "unknown". No
			// column.type is stored, so getTypeCodes treats this column as Types.NULL.
			setAdditionalTypeDetail( columnIndex, metadata, column, Integer.MIN_VALUE );
		}
	}


	/**
	 * 	Get additional data on the type, precision, scale, autoincrement and signed/unsigned
	 * 	(where applicable) and set them as column properties
	 * 
	 * 	@param columnIndex 	The column (one based) to process
	 *	@param metadata 	The JDBC metadata
	 *	@param column 		The table column
	 *	@param typeValue 	The 'type' data of the column
	 */
	private void setAdditionalTypeDetail( final int columnIndex,
			                              final ResultSetMetaData metadata,
			                              final Table.Column column,
			                              final int typeValue )
	{
		String typeName = null;
		Integer precision = null;
		Integer scale = null;
		Boolean autoIncrement = null;

		try {
			// The Java types chosen here must match the branches in copyToRow, which read each
			// cell according to these decisions.
			switch ( typeValue ) {

			case Types.ARRAY:
				typeName = "ARRAY";
				break;

			case Types.BIGINT:
				autoIncrement = metadata.isAutoIncrement( columnIndex );
				precision = metadata.getPrecision( columnIndex );
				scale = metadata.getScale( columnIndex );
				// Unsigned 64-bit values can exceed Long.MAX_VALUE, for example
				// 18446744073709551615, so they are held as BigInteger.
				if ( metadata.isSigned( columnIndex ) ) {
					typeName = "LONG";
					column.getProperties().add( Table.Column.LONG );
					column.setType( Long.class );
				} else {
					typeName = "BIGINT";
					column.getProperties().add( Table.Column.BIGINTEGER );
					column.setType( BigInteger.class );
				}
				break;

			case Types.BINARY:
				typeName = "BINARY";
				precision = metadata.getPrecision( columnIndex );
				break;

			case Types.BIT:
				typeName = "BIT";
				column.getProperties().add( Table.Column.BOOLEAN );
				break;

			case Types.BLOB:
				typeName = "BLOB";
				break;

			case Types.BOOLEAN:
				typeName = "BOOLEAN";
				column.getProperties().add( Table.Column.BOOLEAN );
				break;

			case Types.CHAR:
				typeName = "CHAR";
				precision = metadata.getPrecision( columnIndex );
				column.getProperties().add( Table.Column.CHARACTER );
				break;

			case Types.CLOB:
				typeName = "CLOB";
				break;

			case Types.DATALINK:
				typeName = "DATALINK";
				break;

			case Types.DATE:
				typeName = "DATE";
				column.getProperties().add( Table.Column.DATE );
				break;

			case Types.DECIMAL:
				typeName = "DECIMAL";
				precision = metadata.getPrecision( columnIndex );
				scale = metadata.getScale( columnIndex );
				column.getProperties().add( Table.Column.BIGDECIMAL );
				break;

			case Types.DISTINCT:
				typeName = "DISTINCT";
				break;

			case Types.DOUBLE:
				typeName = "DOUBLE";
				precision = metadata.getPrecision( columnIndex );
				scale = metadata.getScale( columnIndex );
				column.getProperties().add( Table.Column.DOUBLE );
				break;

			case Types.REAL:
				typeName = "REAL";
				precision = metadata.getPrecision( columnIndex );
				scale = metadata.getScale( columnIndex );
				column.getProperties().add( Table.Column.FLOAT );
				break;

			case Types.INTEGER:
				autoIncrement = metadata.isAutoIncrement( columnIndex );
				precision = metadata.getPrecision( columnIndex );
				scale = metadata.getScale( columnIndex );
				// Unsigned 32-bit values reach 4294967295, which is above Integer.MAX_VALUE, so
				// they are held as Long.
				if ( metadata.isSigned( columnIndex ) ) {
					typeName = "INTEGER";
					column.getProperties().add( Table.Column.INTEGER );
					column.setType( Integer.class );
				} else {
					typeName = "LONG";
					column.getProperties().add( Table.Column.LONG );
					column.setType( Long.class );
				}
				break;

			case Types.JAVA_OBJECT:
				typeName = "JAVA_OBJECT";
				break;

			case Types.LONGVARCHAR:
				typeName = "LONGVARCHAR";
				precision = metadata.getPrecision( columnIndex );
				column.getProperties().add( Table.Column.STRING );
				break;

			case Types.LONGVARBINARY:
				typeName = "LONGVARBINARY";
				precision = metadata.getPrecision( columnIndex );
				break;

			case Types.NUMERIC:
				typeName = "NUMERIC";
				precision = metadata.getPrecision( columnIndex );
				scale = metadata.getScale( columnIndex );
				// Precision and scale of 0 (an unconstrained NUMERIC) get the BIGDECIMAL property
				// without a column type class, as DECIMAL does.
				if ( ( 0 == precision ) && ( 0 == scale ) ) {
					column.getProperties().add( Table.Column.BIGDECIMAL );
				} else {
					// Any fractional digits, as in NUMERIC(10,2), need BigDecimal.
					if ( 0 < scale ) {
						column.getProperties().add( Table.Column.BIGDECIMAL );
						column.setType( BigDecimal.class );
					} else {
						if ( 9 >= precision ) {
							column.getProperties().add( Table.Column.INTEGER );
							column.setType( Integer.class );
						} else {
							column.getProperties().add( Table.Column.LONG );
							column.setType( Long.class );
						}
					}
				}
				break;

			case Types.OTHER:
				typeName = "OTHER";
				break;

			case Types.REF:
				typeName = "REF";
				break;

			case Types.SMALLINT:
				typeName = "SMALLINT";
				autoIncrement = metadata.isAutoIncrement( columnIndex );
				precision = metadata.getPrecision( columnIndex );
				scale = metadata.getScale( columnIndex );
				column.getProperties().add( Table.Column.INTEGER );
				column.setType( Integer.class );
				break;

			case Types.STRUCT:			// Struct, an object within the rdbms
				typeName = "STRUCT";
				break;

			case Types.TIME:
				typeName = "TIME";
				column.getProperties().add( Table.Column.TIME );
				break;

			case Types.TIMESTAMP:
				typeName = "TIMESTAMP";
				column.getProperties().add( Table.Column.TIMESTAMP );
				break;

			case Types.TINYINT:
				typeName = "TINYINT";
				autoIncrement = metadata.isAutoIncrement( columnIndex );
				precision = metadata.getPrecision( columnIndex );
				scale = metadata.getScale( columnIndex );
				// A precision of 1 or less maps to Byte; wider TINYINT columns use Integer.
				if ( precision <= 1 ) {
					column.getProperties().add( Table.Column.BYTE );
					column.setType( Byte.class );
				} else {
					column.getProperties().add( Table.Column.INTEGER );
					column.setType( Integer.class );
				}
				break;

			case Types.VARBINARY:
				typeName = "VARBINARY";
				precision = metadata.getPrecision( columnIndex );
				break;

			case Types.VARCHAR:
				typeName = "VARCHAR";
				precision = metadata.getPrecision( columnIndex );
				column.getProperties().add( Table.Column.STRING );
				break;

			// Types.NULL has the code 0.
			case 0:
				typeName = "NULL";
				break;

			default:
				typeName = UNKNOWN;
			}

		} catch ( SQLException e ) {
			// Precision, scale or auto-increment values read before the failure are still stored
			// below.
			typeName = UNKNOWN;
			logger.error( "error occurred reading additional details for Type code [" + typeValue + "]", e );
		}
			
		column.getProperties().add( PROPERTY_COLUMN_TYPE_NAME, typeName );
		if ( null != precision ) column.getProperties().add( PROPERTY_COLUMN_TYPE_PRECISION, precision );
		if ( null != scale ) column.getProperties().add( PROPERTY_COLUMN_TYPE_SCALE, scale );
		// Stored only when true, so an absent property means false or unknown.
		if ( ( null != autoIncrement ) && autoIncrement ) column.getProperties().add( PROPERTY_COLUMN_TYPE_AUTO, autoIncrement );
	}


	/**
	 * 	Set the column source as property: column.source
	 * 	
	 *	@param columnIndex		The index of the column
	 *	@param metadata 		The JDBC metadata
	 *	@param column 			The table column
	 */
	private void setColumnSource( final int columnIndex,
			                      final ResultSetMetaData metadata,
			                      final Table.Column column )
	{
		// Catalog, schema and table, in that order, are passed to URIHelper.buildURI.
		CharSequence[] uriComponents = new String[ 3 ];

		try {
			uriComponents[ 0 ] = metadata.getCatalogName( columnIndex );
			uriComponents[ 1 ] = metadata.getSchemaName( columnIndex );
		} catch ( SQLException e ) {
			uriComponents[ 0 ] = UNKNOWN;
			logger.error( "error occurred whilst trying to read catalog name", e );
		}

		try {
			// This replaces the schema value set above. If this read fails, the earlier value
			// stays.
			uriComponents[ 1 ] = metadata.getSchemaName( columnIndex );
		} catch ( SQLException ignore ) {
			// ignore, just try to get the table name
		}

		try {
			uriComponents[ 2 ] = metadata.getTableName( columnIndex );
		} catch ( SQLException e ) {
			uriComponents[ 2 ] = UNKNOWN;
			logger.error( "error occurred whilst trying to read table name", e );
		}

		column.getProperties().add( PROPERTY_COLUMN_SOURCE, URIHelper.buildURI( uriComponents ) );
	}


	/**
	 * 	Set the column nullable property
	 * 	
	 *	@param columnIndex		The index of the column
	 *	@param metadata 		The JDBC metadata
	 *	@param column 			The table column
	 */
	private void setColumnNullable( final int columnIndex,
			                        final ResultSetMetaData metadata,
			                        final Table.Column column )
	{
		Boolean result = null;
		// Starts as unknown so that a failed read stores nothing.
		int value = DatabaseMetaData.columnNullableUnknown;

		try {
			value = metadata.isNullable( columnIndex );
			result = ( DatabaseMetaData.columnNullable == value );
		} catch ( SQLException e ) {
			logger.error( "setColumnNullable(int, ResultSetMetaData, Table.Column)", e );
		}
		// Stored only when the driver gives a definite answer: columnNullable becomes true, and
		// columnNoNulls becomes false.
		if ( DatabaseMetaData.columnNullableUnknown != value ) column.getProperties().add( PROPERTY_COLUMN_IS_NULLABLE, result );
	}


	/**
	 * 	Set the column name
	 * 	
	 *	@param columnIndex		The index of the column
	 *	@param metadata 		The JDBC metadata
	 *	@param column 			The table column
	 */
	private void setColumnName( final int columnIndex,
			                    final ResultSetMetaData metadata,
			                    final Table.Column column )
	{
		String value = null;

		try {
			value = metadata.getColumnName( columnIndex );
		} catch ( SQLException e ) {
			value = ResultSetTable.UNKNOWN;
			logger.error( "setColumnName(int, ResultSetMetaData, Table.Column)", e );
		}
		// A null name leaves the column's existing name unchanged.
		if ( null != value ) column.setName( value );
	}


	/**
	 * 	Create the row data for the row (or grow storage for new rows)
	 * 
	 * 	@param data 	The JDBC result set
	 */
	private void createRows( final ResultSet data )
		throws SQLException
	{
		try {
			// Starts at -1 so the first row lands at index 0.
			int rowIndex = -1;

			while ( data.next() ) {
				++rowIndex;
				data.getRow();

				// Storage grows only when the next row index reaches current capacity.
				if ( rowIndex >= this.data.length ) resize( rowIncrement(), 0 );
				copyToRow( rowIndex, data  );

			}
		} catch ( SQLException e ) {
			// An error part way through is logged and thrown, so no table is made from the rows
			// copied so far.
			logger.warn( "initialiseColumns(ResultSetMetaData)", e );
			throw e;
		}
	}


	/**
	 * 	Copy the data for the current row in the result set to the indexed row
	 * 	
	 *	@param rowIndex	The row (indexed from <code>0</code>) to load the SQL data to
	 * 	@param data 	The SQL result set
	 */
	private void copyToRow( final int rowIndex, ResultSet data )
	{
		// Type codes are rebuilt from column properties on every call, that is, once per row.
		Integer[] typeCode = getTypeCodes();
		Object cellData = null;
		Timestamp tmpTimeStamp = null;
		BigDecimal big = null;

		// Columns are indexed from 0 here and from 1 in JDBC, hence i + 1 on every read.
		for ( int i = 0; i <= lastColumn; ++i ) {									// typeCode and table store arrays 0 indexed
			try {
				switch ( typeCode[ i ] ) {

				case Types.BIGINT:
					if ( BigInteger.class == columnTypes[ i ] ) {
						big = data.getBigDecimal( i + 1 );
						cellData = ( null == big ) ? null : big.toBigInteger();
					} else {
						cellData = ( null == data.getObject( i + 1 ) ) ? null : Long.valueOf( data.getLong( i + 1 ) );
					}
					break;

				case Types.BINARY:
					cellData = data.getBytes( i + 1 );
					break;

				case Types.BIT:
					cellData = ( null == data.getObject( i + 1 ) ) ? null : Boolean.valueOf( data.getBoolean( i + 1 ) );
					break;

				case Types.BLOB:
					// Large-object and long columns get a placeholder string, so their content is
					// never loaded into memory.
					cellData = ResultSetTable.BLOB_TYPE_WARNING;
					break;

				case Types.BOOLEAN:
					// Primitive getters return 0 or false for SQL NULL, so getObject is checked
					// first to keep nulls as null.
					cellData = ( null == data.getObject( i + 1 ) ) ? null : Boolean.valueOf( data.getBoolean( i + 1 ) );
					break;

				case Types.CHAR:
					cellData = data.getString( i + 1 );
					break;

				case Types.CLOB:
					cellData = ResultSetTable.CLOB_TYPE_WARNING;
					break;

				case Types.DATE:
					// DATE is read as a Timestamp and turned into a java.util.Date; a null
					// Timestamp leaves the cell null.
					tmpTimeStamp = data.getTimestamp( i + 1 );
					cellData = null;
					if (null != tmpTimeStamp) {
						cellData = new Date( tmpTimeStamp.getTime() );
					}
					break;

				case Types.DECIMAL:
					cellData = data.getBigDecimal( i + 1 );
					break;

				case Types.DOUBLE:
					cellData = ( null == data.getObject( i + 1 ) ) ? null : Double.valueOf( data.getDouble( i + 1 ) );
					break;

				case Types.REAL:
					cellData = ( null == data.getObject( i + 1 ) ) ? null : Float.valueOf( data.getFloat( i + 1 ) );
					break;

				case Types.INTEGER:
					if ( Long.class == columnTypes[ i ] ) {
						cellData = ( null == data.getObject( i + 1 ) ) ? null : Long.valueOf( data.getLong( i + 1 ) );
					} else {
						cellData = ( null == data.getObject( i + 1 ) ) ? null : Integer.valueOf( data.getInt( i + 1 ) );
					}
					break;

				case Types.LONGVARCHAR:
					cellData = ResultSetTable.VARCHAR_TYPE_WARNING;
					break;

				case Types.LONGVARBINARY:
					cellData = ResultSetTable.BINARY_TYPE_WARNING;
					break;

				case Types.NUMERIC:
					// Reads back the precision and scale stored by setAdditionalTypeDetail. If
					// either is missing, the value is kept as BigDecimal.
					Integer p = columnProperties[ i ].getValue( "column.type.precision", Integer.class );
					Integer s = columnProperties[ i ].getValue( "column.type.scale", Integer.class );

					if ( ( null == p ) || ( null == s ) ) {
						cellData = data.getBigDecimal( i + 1 );

					} else {
						int precision = p.intValue();
						int scale = s.intValue();
	
						// These branches mirror the NUMERIC case in setAdditionalTypeDetail, so
						// the cell's class matches the column type.
						if ( ( 0 == precision ) && ( 0 == scale ) ) {
							cellData = data.getBigDecimal( i + 1 );
	
						} else {
							if ( 0 < scale ) {
								cellData = data.getBigDecimal( i + 1 );
							} else {
								if ( 9 >= precision ) {
									cellData = ( null == data.getObject( i + 1 ) ) ? null : Integer.valueOf( data.getInt( i + 1 ) );
								} else {
									cellData = ( null == data.getObject( i + 1 ) ) ? null : Long.valueOf( data.getLong( i + 1 ) );
								}
							}
						}

					}
					break;

				case Types.SMALLINT:
					cellData = ( null == data.getObject( i + 1 ) ) ? null : Integer.valueOf( data.getInt( i + 1 ) );
					break;

				case Types.TIME:
					cellData = data.getTime( i + 1 );
					break;

				case Types.TIMESTAMP:
					cellData = data.getTimestamp( i + 1 );
					break;

				case Types.TINYINT:
					if ( Byte.class == columnTypes[ i ] ) {
						cellData = ( null == data.getObject( i + 1 ) ) ? null : Byte.valueOf( data.getByte( i + 1 ) );
					} else {
						cellData = ( null == data.getObject( i + 1 ) ) ? null : Integer.valueOf( data.getInt( i + 1 ) );
					}
					break;

				case Types.VARBINARY:
					cellData = data.getBytes( i + 1 );
					break;

				case Types.VARCHAR:
					cellData = data.getString( i + 1 );
					break;

				default:
					cellData = data.getObject( i + 1 );
				}

			} catch ( SQLException e ) {
				// One bad cell does not abort the row. Date and time failures become null with a
				// warning; any other failure puts SQL_FAILURE_WARNING text in the cell.
				if ( ( typeCode[ i ] != Types.DATE )
						&& ( typeCode[ i ] != Types.TIMESTAMP )
						&& ( typeCode[ i ] != Types.TIME ) ) {
					cellData = ResultSetTable.SQL_FAILURE_WARNING;
					logger.error( "JDBC ResultSet column: " + i + " caused SQLException: " + e, e );

				} else {
					cellData = null;
					logger.warn( "invalid date/time in JDBC ResultSet column: " + i + " caused SQLException: " + e );
				}
			}

			this.data[ rowIndex ][ i ] = cellData;
		}
		// lastRow advances once per call whatever rowIndex was, so rows must be copied in order
		// without gaps.
		++lastRow;
	}


	/**
	 * 	Get the type codes for all the columns of the result
	 *
	 * 	@return 	The type codes
	 */
	private Integer[] getTypeCodes () {
		Property<?> property = null;
		Integer[] typeCodes = new Integer[ lastColumn + 1 ];

		for (int i = 0; i <= lastColumn; ++i) {
			if ( null != columnProperties[ i ] ) {
				property = columnProperties[ i ].get( "column.type" );
			} else property = null;

			// A column without column.type becomes Types.NULL, which copyToRow reads through
			// getObject.
			if ( null == property ) {
				logger.warn( new StringBuilder().append( "Column [" )
                                                .append( i )
                                                .append( "] is missing required property: " )
                                                .append( ResultSetTable.PROPERTY_COLUMN_TYPE )
                                                .toString() );
				typeCodes[ i ] = Integer.valueOf( Types.NULL );
			} else {
				// The cast assumes column.type holds an Integer, which setColumnType guarantees
				// when it stores it.
				typeCodes[ i ] = (Integer) property.getValue();
			}
		}

		return typeCodes;
	}


	/**
	 * 	A <code>TableCollector</code> which collects the extracted rows
	 * 	into a {@link ResultSetTable}
	 *
	 * 	@see com.renletro.utils.jdbc.TableCollector
	 */
	public static class Collector
		implements TableCollector
	{
		private ResultSetTable output;
		private final int estimatedSize;

		/**
		 * 	Constructor for creating a <code>TableCollector</code>
		 * 	which returns a {@link ResultSetTable}
		 */
		public Collector() {
			// 500 rows are preallocated when no estimate is given.
			estimatedSize = 500;
		}

		/**
		 * 	Constructor for creating a <code>TableCollector</code>
		 * 	which returns a {@link ResultSetTable}, set the estimated size
		 * 
		 * 	@param estimatedSize The estimated number of rows to optimise the processing
		 */
		public Collector( final int estimatedSize ) {
			this.estimatedSize = estimatedSize;
		}

		@Override
		public void extractMetadata( ResultSet data, int resultSet )
			throws SQLException
		{
			ResultSetMetaData metadata = data.getMetaData();
			// The private constructor presizes storage to the estimate and sets lastRow to -1.
			output = new ResultSetTable( estimatedSize, metadata.getColumnCount() );
			output.initialiseTable( data );
			// No rows are read here; they arrive one at a time through extract, and no footer is
			// added.
			output.initialiseColumns( metadata );
		}

		@Override
		public void extract( ResultSet data, int index, int resultSet )
			throws SQLException
		{
			// With 500 slots, index 500, which is row 499, triggers growth.
			if (index >= output.data.length) output.resize( output.rowIncrement(), 0 );
			output.copyToRow( index - 1, data );	// index counted from 1, table rows from 0
		}

		@Override
		public Table getResult()
			throws SQLException
		{
			return ( output );
		}

		@Override
		public int[] resultCount() {
			// One table per collector, so the array always has one element.
			return new int[] {output.getRowCount()};
		}

		@Override
		public boolean cancel() {
			// Always false: this collector never asks for extraction to stop.
			return ( false );
		}
	}
}

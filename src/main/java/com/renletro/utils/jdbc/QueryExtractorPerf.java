/*
 * Times two ways of turning rows of one fixed four-column SELECT into TestData objects: reading
 * each column with getObject and type checks, or with typed getters and wasNull checks. main
 * builds a pool configuration, opens a PooledDataSource, runs both extractors 1000 times each as a
 * warm-up, and then times 1000 executions of each. The timings for each extractor are printed as a
 * Histogram. The pool is destroyed in finally, and the process exits with 1 if any step threw.
 */
package com.renletro.utils.jdbc;

import com.renletro.utils.app.SystemContext;
import com.renletro.utils.monitor.Histogram;
import com.renletro.utils.monitor.StopWatch;

import java.sql.ResultSet;
import java.sql.SQLException;

public class QueryExtractorPerf {

	private static final String SQL = "SELECT sf.geonameid, sf.name, sf.latitude, sf.modification_date FROM uk_features sf";
	
	/**
	 * These are 1-based JDBC column positions that follow the column order in SQL, so reordering
	 * the SELECT means changing these too.
	 */
	private static final int GEO_ID = 1;
	private static final int NAME   = 2;
	private static final int LAT    = 3;
	private static final int DATE    = 4;
	
	
	public static void main(String[] args)	{
		
		int exit = 0;
		PoolConfiguration config = createDBConfig(args);
		PooledDataSource pool = null;
		
		try	{
			pool = new PooledDataSource(config);
			
			// Both extractors run before any timing starts, so one-off start-up costs are less
			// likely to land in the timed loops that follow.
			warmUp(pool);			
			testGetAsObject(pool);			
			testGetRaw(pool);
			
		}  catch (Exception e)  {
			e.printStackTrace();
			exit = 1;
			
		}   finally  {
			// Cleanup happens before System.exit, so the exit code set in the catch block is
			// applied only after the pool has been released.
			PooledDataSource.destroy(pool);
		}
		
		System.exit(exit);
	}

	
	private static void testGetRaw(PooledDataSource pool) throws SQLException {

		AdhocQuery<TestData> query = new AdhocQuery<TestData>(pool);
		
		System.out.println("Testing Typed extraction...");
		// Each timer covers one whole execute call for the full table, including extraction of
		// every row. The 1000 stopped timers are the samples given to the Histogram.
		StopWatch[] timers = new StopWatch[1000];
		
		for (int i=0; i < timers.length; i++)	{
			timers[i] = new StopWatch().start();
			query.execute(QueryExtractorPerf.SQL, new ExtractAsType());
			timers[i].stop();
		}
		System.out.println("Done.");
		
		Histogram stats = new Histogram(timers);
		stats.analyse();
		System.out.println(stats.toString());		
	}
	

	private static void testGetAsObject(PooledDataSource pool) throws SQLException {
		
		AdhocQuery<TestData> query = new AdhocQuery<TestData>(pool);
		
		System.out.println("Testing Object extraction...");
		StopWatch[] timers = new StopWatch[1000];
		
		for (int i=0; i < timers.length; i++)	{
			timers[i] = new StopWatch().start();
			query.execute(QueryExtractorPerf.SQL, new ExtractAsObject());
			timers[i].stop();
		}
		
		System.out.println("Done.");
		
		Histogram stats = new Histogram(timers);
		stats.analyse();
		System.out.println(stats.toString());
	}


	private static void warmUp(PooledDataSource pool) throws SQLException {

		AdhocQuery<TestData> query = new AdhocQuery<TestData>(pool);
		
		System.out.println("Warming up...");
		for (int i=0; i < 1000; i++)	{
			query.execute(QueryExtractorPerf.SQL, new ExtractAsObject());
			query.execute(QueryExtractorPerf.SQL, new ExtractAsType());
		}
		System.out.println("Done.");
	}
	
	
	/**
	 * Creates a shared DB config object for use throughout tests. This ensures 
	 * that all clients acquire the same configuration values.
	 * 
	 * @param args System arguments... non are expected though to handle special situations
	 * these can be used in subclasses.
	 * 
	 * @return Database configuration object.
	 */
	private static PoolConfiguration createDBConfig(String[] args) {
		
		PoolConfiguration config = new PoolConfiguration(args);
		config.setDriver("com.mysql.jdbc.Driver");
		
		// The URL comes from the test.jdbc.url configuration key, and a local default is used when
		// that key is absent.
		String url = SystemContext.get().getConfiguration().getProperty("test.jdbc.url", "jdbc:mysql://localhost:3306/test");
		config.setURL(url);
		config.setUser("test_user");
		config.setPassword("<db-password>");
		config.setPoolProvider("com.renletro.utils.jdbc.Tomcat");
		
		return(config);
	}


	/**
	 * Any null column, or a value of an unexpected type, becomes 0 for numbers and null for text
	 * and dates. Any Number subclass, such as a BigDecimal latitude, is still converted.
	 */
	public static class ExtractAsObject implements ResultExtractor<TestData> {

		@Override
		public TestData extract(ResultSet data, int index) throws SQLException {

			TestData test = new TestData(null);
			
			test.geonameid = readGeoId(data);
			test.name = readName(data);
			test.latitude = readLatitude(data);
			test.modification_date = readDate(data);
			
			return(test);
		}

				
		
		private java.sql.Date readDate(ResultSet data) throws SQLException {
			
			Object o = data.getObject(DATE);
			// A driver value that is not a java.sql.Date, such as a Timestamp, yields null here.
			if (o instanceof java.sql.Date)	return((java.sql.Date) o);
			
			return(null);
		}



		private  double readLatitude(ResultSet data) throws SQLException {
			
			Object o = data.getObject(LAT);
			if (o instanceof Number)	return(((Number) o).doubleValue());
			
			return(0);
		}

		

		private  String readName(ResultSet data) throws SQLException {
			
			Object o = data.getObject(NAME);
			if (null != o)	return(o.toString());
		
			return(null);
		}



		private  int readGeoId(ResultSet data) throws SQLException {
			
			Object o = data.getObject(GEO_ID);
			if (o instanceof Number)	return(((Number) o).intValue());
			
			return(0);
		}

	}
	
	
	/**
	 * Nulls come back as sentinels: NaN for the latitude and Integer.MIN_VALUE for the id. The
	 * other extractor uses 0 for both, so the two can build different TestData for the same null
	 * row.
	 */
	public static class ExtractAsType implements ResultExtractor<TestData> {

		@Override
		public TestData extract(ResultSet data, int index) throws SQLException {

			TestData test = new TestData(null);
			
			test.geonameid = readGeoId(data);
			test.name = readName(data);
			test.latitude = readLatitude(data);
			test.modification_date = readDate(data);
			
			return(test);
		}
		
		
		private java.sql.Date readDate(ResultSet data) throws SQLException {
			
			return(data.getDate(DATE));
		}



		private  double readLatitude(ResultSet data) throws SQLException {
			
			double value = data.getDouble(LAT);
			// wasNull reports on the column read last, so it must follow getDouble directly,
			// before any other column is read.
			if (data.wasNull())	return(Double.NaN);
			
			return(value);
		}

		

		private  String readName(ResultSet data) throws SQLException {
			
			return(data.getString(NAME));
		}



		private  int readGeoId(ResultSet data) throws SQLException {
			
			int value = data.getInt(GEO_ID);
			if (data.wasNull()) return(Integer.MIN_VALUE);
			
			return(value);
		}
	}
	
}

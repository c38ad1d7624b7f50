/*
 * Times how fast database tables are written to and read back from XML, JSON and Java streams, as
 * a command-line run. main turns the flags into a selection, then calls setUp, which opens a
 * pooled data source, loads four tables into the public static fields and warms up the three
 * marshalers. The read suites run next, then the write suites, for each selected format, and
 * finally tearDown prints the collected statistics and destroys the pool. setUp has to run before
 * any suite, since the shared tables and row counts are only filled there.
 */
package com.renletro.utils.data.mime;

import com.renletro.utils.Property;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.mime.java.JavaMarshaler;
import com.renletro.utils.data.mime.json.JsonTableMarshaler;
import com.renletro.utils.data.mime.xml.ToXMLMarshaler;
import com.renletro.utils.data.xml.ArrayTableReader;
import com.renletro.utils.io.PropertyConsoleWriter;
import com.renletro.utils.jdbc.PoolConfiguration;
import com.renletro.utils.jdbc.PooledDataSource;
import com.renletro.utils.jdbc.ResultSetTable;
import com.renletro.utils.monitor.SimpleCollector;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.monitor.StopWatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableSerialisationPerformance {

	private static final Logger logger =  LogManager.getLogger(TableSerialisationPerformance.class);
	
	/**
	 * Each query reads a whole table, and setUp runs them once per run in this order, from small
	 * to extra large.
	 */
	public static final String SQL_SMALL =  "SELECT * FROM test.nireland_towns";
	public static final String SQL_MEDIUM =  "SELECT * FROM test.nireland_features";
	public static final String SQL_LARGE =  "SELECT * FROM test.scotland_features";
	public static final String SQL_XLARGE =  "SELECT * FROM test.uk_features";

	/**
	 * Filled by setUp and shared by the whole run. They stay null if setUp fails before loading,
	 * and tearDown clears SHARED_CONNECTION again.
	 */
	public static ResultSetTable SHARED_DATA_SMALL;
	public static ResultSetTable SHARED_DATA_MEDIUM;
	public static ResultSetTable SHARED_DATA_LARGE;
	public static ResultSetTable SHARED_DATA_XLARGE;
	public static PooledDataSource SHARED_CONNECTION;
	
	public static int ROWS_SMALL;   
	public static int ROWS_MEDIUM;   
	public static int ROWS_LARGE;  
	public static int ROWS_XLARGE;  
	/**
	 * Collects the timing statistics that tearDown switches off, sorts and prints at the end.
	 */
	public static SimpleCollector STATS = new SimpleCollector();
	
	private static  PooledDataSource dbSource;
	/**
	 * Started in setUp and stopped in tearDown, so the reported total includes data loading and
	 * warm-up.
	 */
	private static StopWatch timer = new StopWatch();
	
	/**
	 * These parameter names are read with getBooleanProperty, where a missing name counts as
	 * false, so main fills in defaults first.
	 */
	private static final String READ_ONLY = "ro";
	private static final String WRITE_ONLY = "wo";
	private static final String XML = "xml";
	private static final String JSON  = "json";
	private static final String JAVA  = "java";
	
	/**
	 * Runs the table serialisation performance tests selected by the
	 * supplied parameters.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			Parameters params = new Parameters(args);
			
			// No marshaler selection is treated as ALL run
			if(null == params.getProperty(XML) &&
			   null == params.getProperty(JSON)&&
			   null == params.getProperty(JAVA)	) {
				// Reached only when none of xml, json or java was given, so all three formats are
				// tested. For example, a run given only ro performs every read test.
				params.setProperty(XML, true);
				params.setProperty(JSON, true);
				params.setProperty(JAVA, true);
			}
			
			// No r/w operations is treated as a ALL run.
			if(null == params.getProperty(READ_ONLY) &&
			   null == params.getProperty(WRITE_ONLY)) {
				// Likewise, naming neither ro nor wo runs both the read and the write tests.
				params.setProperty(READ_ONLY, true);
				params.setProperty(WRITE_ONLY, true);
			}
			// Loads the shared tables before the suites are built. If it throws, no test runs and
			// control passes to the catch and finally blocks.
			setUp(params);
			
			XMLSerialisationPerformanceSuiteTest xmlSuite = new XMLSerialisationPerformanceSuiteTest();
			JSONSerialisationPerformanceSuiteTest  jsonSuite = new JSONSerialisationPerformanceSuiteTest();
			JavaSerialisationPerformanceSuiteTest  javaSuite = new JavaSerialisationPerformanceSuiteTest();
			
			// READ ONLY Tests
			if(params.getBooleanProperty(READ_ONLY, false)) {
				
				// XML Tests
				if(params.getBooleanProperty(XML, false)) {	
					xmlSuite.testSmallRead(params);
					xmlSuite.testMediumRead(params);
					xmlSuite.testLargeRead(params);
					xmlSuite.testExtraLargeRead(params);
				}
				// JSON Tests
				if(params.getBooleanProperty(JSON, false)) {
					jsonSuite.testSmallRead(params);
					jsonSuite.testMediumRead(params);
					jsonSuite.testLargeRead(params);
					jsonSuite.testExtraLargeRead(params);
				}
				// Java Tests
				if(params.getBooleanProperty(JAVA, false)) {
					javaSuite.testSmallRead(params);
					javaSuite.testMediumRead(params);
					javaSuite.testLargeRead(params);
					javaSuite.testExtraLargeRead(params);
				}
			}
	
			// WRITE ONLY Tests
			if(params.getBooleanProperty(WRITE_ONLY, false)) {				
				if(params.getBooleanProperty(XML, false)) {
					xmlSuite.testMediumWrite(params);
					xmlSuite.testSmallWrite(params);
					xmlSuite.testLargeWrite(params);
					xmlSuite.testExtraLargeWrite(params);
				}
				if(params.getBooleanProperty(JSON, false)) {
					jsonSuite.testSmallWrite(params);
					jsonSuite.testMediumWrite(params);
					jsonSuite.testLargeWrite(params);
					jsonSuite.testExtraLargeWrite(params);
				}
				if(params.getBooleanProperty(JAVA, false)) {
					javaSuite.testSmallWrite(params);
					javaSuite.testMediumWrite(params);
					javaSuite.testLargeWrite(params);
					javaSuite.testExtraLargeWrite(params);
				}
			}
		} catch(Exception e) {
			// Any failure prints the exception and skips the remaining tests. tearDown still runs
			// from finally, and its own exceptions are dropped.
			System.out.println(e);
		} finally {
			try {
				tearDown();
			} catch(Exception ignore) { }  // ignore any exceptions;
		}
	}

	protected static void setUp(Parameters params) throws Exception {
		
		log("Starting Performance Tests for Table Data Set Serialisation. THIS CAN TAKE TIME!");
		timer.start();
		
		PoolConfiguration config = new PoolConfiguration();
        config.setDriver("com.mysql.jdbc.Driver");
        // The JDBC URL comes from the test.jdbc.url configuration property, falling back to a
        // local test database.
        config.setURL(
        	SystemContext.get().getConfiguration().getProperty("test.jdbc.url", "jdbc:mysql://localhost:3306/test"));
        config.setUser("mserve");
        config.setPassword("<db-password>");
        config.setPoolProvider("com.renletro.utils.jdbc.Tomcat");
        
        // The pool is also kept in dbSource, because tearDown destroys it through that field.
        dbSource = new PooledDataSource(config);
		SHARED_CONNECTION = dbSource;
		
		// Load the shared test data sets before performance timing.
		log("Running JDBC Load test warm up...");
		// This timer spans both the table loads and the marshaler warm-up below, so the logged
		// time covers both.
		StopWatch loadTimer = new StopWatch().start();
		SHARED_DATA_SMALL = ResultSetTable.executeSQL(SHARED_CONNECTION, SQL_SMALL);
		ROWS_SMALL = SHARED_DATA_SMALL.getRowCount();
		SHARED_DATA_MEDIUM = ResultSetTable.executeSQL(SHARED_CONNECTION, SQL_MEDIUM);
		ROWS_MEDIUM = SHARED_DATA_MEDIUM.getRowCount();
		SHARED_DATA_LARGE = ResultSetTable.executeSQL(SHARED_CONNECTION, SQL_LARGE);
		ROWS_LARGE = SHARED_DATA_LARGE.getRowCount();
		SHARED_DATA_XLARGE = ResultSetTable.executeSQL(SHARED_CONNECTION, SQL_XLARGE);
		ROWS_XLARGE = SHARED_DATA_XLARGE.getRowCount();
		
		// Warm up marshaling, before actual time stats
		JavaMarshaler  jMarshaler = new JavaMarshaler();
		JsonTableMarshaler  jsonMarshaler = new JsonTableMarshaler();
		ToXMLMarshaler  xmlMarshaler = new ToXMLMarshaler(ArrayTableReader.class);

		// The 300 passes rotate on i % 3, where 0 is XML, 1 is Java and 2 is JSON, so each
		// selected marshaler gets 100 round trips of the large table. Each round trip marshals
		// into a fresh byte buffer and unmarshals those bytes, and passes for an unselected format
		// do nothing.
		for(int i = 0; i<300; i++) {
			ByteArrayOutputStream  output = new ByteArrayOutputStream();
			int type = i % 3;
			
			switch(type) {
				case 1:	
					if(params.getBooleanProperty(JAVA, false)) {
						jMarshaler.marshal(SHARED_DATA_LARGE, output);
                        jMarshaler.unmarshal(new ByteArrayInputStream(output.toByteArray()));
					}
					break;
				case 2:	
					if(params.getBooleanProperty(JSON, false)) {
						jsonMarshaler.marshal(SHARED_DATA_LARGE, output);
                        jsonMarshaler.unmarshal(new ByteArrayInputStream(output.toByteArray()));
					}
					break;
				case 0:	
					if(params.getBooleanProperty(XML, false)) {	
						xmlMarshaler.marshal(SHARED_DATA_LARGE, output);
					    xmlMarshaler.unmarshal(new ByteArrayInputStream(output.toByteArray()));
					}
					break;
				default:
					break;
			}
		}

		loadTimer.stop();
		log("Table Serialisation Load test warm up took " + loadTimer.toString(TimeUnit.SECONDS) + " seconds");
	}	
	
	/**
	 * Echoes each message to standard output and writes it to the log at info level when that
	 * level is enabled.
	 */
	private static void log(String msg) {
		// Output messages to the console as well as the log
		System.out.println(msg);
		if(logger.isInfoEnabled()) logger.info(msg);
	}
	
	
	protected static void tearDown() throws Exception {
		// The overall timer stops before statistics collection is switched off and the results are
		// printed.
		timer.stop();

		STATS.statisticsOn(false);  // Turn statistics collection off
		log("Finished Performance Tests for Table Data Set serialisation. Total time taken: " + 
				timer.toString(TimeUnit.SECONDS));
		ByteArrayOutputStream  msg = new ByteArrayOutputStream();
		PropertyConsoleWriter writer = new PropertyConsoleWriter(msg);
		List<Stat> stats = STATS.statistics();
		// Sorted by Stat's natural ordering. Each statistic then becomes a name/value Property
		// holding its double value, so the console writer can lay them out.
		Collections.sort(stats);
		// Stats are not Properties, so each is written as a name/value Property.
		List<Property<?>> rows = new ArrayList<Property<?>>();
		for (Stat stat : stats) rows.add(new Property<Double>(stat.qname(), stat.doubleValue()));
		writer.write(rows);
		log(new String(msg.toByteArray()));
		
		// Release resources!
		try {
			// dbSource is still null if setUp failed before building the pool. Failures while
			// destroying the pool are ignored, and useHostName runs in every case through the
			// finally block.
			if(null != dbSource) {
				try { PooledDataSource.destroy(dbSource); } catch(Exception all) {	}
			}
			SHARED_CONNECTION = null;
		} finally {
			SystemContext.get().useHostName();
		}					
	}
}

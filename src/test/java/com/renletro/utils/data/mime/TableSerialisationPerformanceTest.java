/*
 * Runs the serialisation benchmark's main method with the xml, json and java suites and one
 * repeat, and captures standard output as the report. Each suite must report read and write times
 * for all four sizes, as name | value lines.
 */
package com.renletro.utils.data.mime;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TableSerialisationPerformanceTest {

	@Test
	public void reportsEachSuiteOnTheLocalServer() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output is swapped for an in-memory UTF-8 stream and restored in finally, so
		// later tests still print to the console even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			TableSerialisationPerformance.main(new String[] {"xml=true", "json=true", "java=true", "repeats=1"});
		} finally {
			System.setOut(console);
		}
		String report = out.toString("UTF-8");
		assertTrue(report, report.contains("Table Serialisation Load test warm up took"));
		for (String suite : new String[] {"xml", "json", "java"}) {
			for (String size : new String[] {"small", "medium", "large", "xlarge"}) {
				assertTrue(report, report.matches("(?s).*\\n" + suite + "\\." + size + "\\.read\\.ms +\\| [0-9.E-]+\\s.*"));
				assertTrue(report, report.matches("(?s).*\\n" + suite + "\\." + size + "\\.write\\.ms +\\| [0-9.E-]+\\s.*"));
			}
		}
		assertTrue(report, report.matches("(?s).*\\nxml\\.xlarge\\.read\\.rows +\\| 15\\.0\\s.*"));
		// The shared connection field must be null once main returns.
		assertTrue(TableSerialisationPerformance.SHARED_CONNECTION == null);
	}
}

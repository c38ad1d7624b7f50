/*
 * Runs QueryExtractorPerf's main in a child JVM that is given the local MySQL URL, and captures
 * its standard output and error together. The test then checks that the child exits with status 0
 * within 60 seconds. It also checks that the output holds an Object extraction summary followed by
 * a Typed extraction summary, each reporting a count of 1000.
 */
package com.renletro.utils.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class QueryExtractorPerfTest {

	@Test
	public void printsBothHistogramsFromTheLocalServer() throws Exception {
		// main ends with System.exit, so it runs in a child JVM
		Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Dtest.jdbc.url=" + LocalServers.MYSQL, QueryExtractorPerf.class.getName())
				.redirectErrorStream(true).start();
		// The output is read to the end before waiting, so the child cannot stall on a full pipe;
		// readAllBytes returns only once the child closes its output.
		String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, child.exitValue());
		// The (?s) flag lets .* cross line breaks, so the headings and stats may sit anywhere in
		// the output, but the Object summary must come before the Typed one.
		Matcher summary = Pattern.compile("(?s)Testing Object extraction.*\\[count=1000, sum=[0-9.]+, min=.*"
				+ "Testing Typed extraction.*\\[count=1000, sum=[0-9.]+, min=[0-9.]+, max=[0-9.]+, mean=[0-9.]+, median=[0-9.]+, 95%=[0-9.]+\\]").matcher(out);
		assertTrue(out, summary.find());
	}
}

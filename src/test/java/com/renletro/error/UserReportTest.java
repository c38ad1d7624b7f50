/*
 * Checks how UserReport records, filters and tabulates its entries, and how UserReportCollection
 * caps its reports at 500. The first test records four entries: info with code 10, a warning with
 * code 20 and an error with code 30 from source "reader", then an error with no code after the
 * source is cleared. It then checks each filter form, the table form and one rebuilt entry against
 * those four. The second test fills a collection past its cap.
 */
package com.renletro.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renletro.error.UserReport.Category;
import com.renletro.error.UserReport.Entry;
import com.renletro.utils.data.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.Test;

public class UserReportTest {

	/**
	 * Keeps the entries' iteration order, so each expected list also checks that results come back
	 * in recording order.
	 */
	private static List<String> messages(Iterable<Entry> entries) {
		List<String> found = new ArrayList<String>();
		for (Entry e : entries) found.add(e.getMessage());
		return found;
	}

	@Test
	public void entriesFilterAndTabulate() {
		// Sets the logger to INFO so the info entry is kept.
		Configurator.setLevel("report.test", Level.INFO);
		UserReport report = new UserReport(LogManager.getLogger("report.test"), "import", "nightly import");
		report.info(10, "Start", "started");
		// The source applies to every entry recorded after it, until setSource(null) clears it.
		report.setSource("reader");
		report.warn(20, "slow row");
		report.error(30, "Parse", "bad row", new IllegalStateException("row 7"));
		report.setSource(null);
		report.error("stopped");

		assertEquals(Arrays.asList("started"), messages(report.listInfo()));
		assertEquals(Arrays.asList("slow row"), messages(report.listWarnings()));
		assertEquals(Arrays.asList("bad row", "stopped"), messages(Category.ERROR.filter(report)));
		// "READER" finds entries from source "reader", so source names are matched without regard
		// to case.
		assertEquals(Arrays.asList("slow row", "bad row"), messages(report.filter("READER")));
		// Codes 10 and 30 select only those two entries: "slow row" (code 20) is left out, so the
		// arguments are a set of codes and not a range.
		assertEquals(Arrays.asList("started", "bad row"), messages(report.filter(10, 30)));
		// The filters are joined as an OR: code 20 gives "slow row", the error category gives "bad
		// row" and "stopped", and source "nobody" adds nothing.
		UserReport some = report.filter(new UserReportFilter.CodeFilter(20),
				new UserReportFilter.CategoryFilter(Category.valuesOf("error")), new UserReportFilter.SourceFilter("nobody"));
		assertEquals(Arrays.asList("slow row", "bad row", "stopped"), messages(some));
		// WARN is given before INFO, yet "started" comes first, because results keep recording
		// order.
		assertEquals(Arrays.asList("started", "slow row"), messages(report.filter(Category.WARN, Category.INFO)));
		assertEquals(4, report.size());

		Table table = report.toTable();
		assertEquals("import", table.getName());
		assertEquals(4, table.getRowCount());
		// Row 2 is the third entry, "bad row"; createEntry must build an Entry equal to the one
		// recorded.
		Entry back = UserReport.createEntry(table.getRow(2));
		assertEquals(new ArrayList<Entry>(report).get(2), back);
		assertEquals("Parse", back.getName());
		assertEquals(Integer.valueOf(30), back.getCode());
		// The entry recorded with no source set reports the report's name, "import", as its
		// source.
		assertEquals("import", new ArrayList<Entry>(report).get(3).getSource());

		// The info entry is not kept, so the report stays empty.
		UserReport quiet = new UserReport("quiet", null);
		quiet.info("not recorded while INFO is off");
		assertTrue(quiet.isEmpty());
	}

	@Test
	public void collectionKeepsTheLatest500ByName() {
		UserReportCollection reports = new UserReportCollection();
		// Adding 502 reports evicts the oldest two, so iteration starts at "r2".
		for (int i = 0; i < 502; i++) reports.addUserReport(new UserReport("r" + i, null));
		assertEquals(500, reports.size());
		assertNull(reports.get("r0"));
		assertNull(reports.get("r1"));
		assertEquals("r2", reports.keySet().iterator().next());
		// Adding a report under a name already held replaces it, and the size stays at 500.
		UserReport again = new UserReport("r501", "replaced");
		reports.addUserReport(again);
		assertEquals(500, reports.size());
		assertEquals("replaced", reports.get("r501").getDescription());
		reports.removeUserReport(again);
		assertEquals(499, reports.listUserReports().size());
	}
}

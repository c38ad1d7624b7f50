/*
 * Checks that SimpleCollector gathers stats from HasStats sources, switches them on and off with
 * itself, and finds a group by name regardless of case. StatsMarshaler must write qualified names
 * to JSON. Numeric stats must convert without losing large values. A second test times a short
 * sleep with StopWatch.
 */
package com.renletro.utils.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.data.mime.json.StatsMarshaler;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StatsTest {

	/**
	 * A minimal source with a fixed group and stat list, plus the flag the collector switches.
	 */
	private static class Source implements HasStats {
		final String group;
		final List<Stat> stats;
		boolean on;
		Source(String group, Stat... stats) { this.group = group; this.stats = Arrays.asList(stats); }
		public List<Stat> statistics() { return stats; }
		public String statisticsGroup() { return group; }
		public boolean statisticsOn() { return on; }
		public void statisticsOn(boolean on) { this.on = on; }
	}

	@Test
	public void collectorGathersStatsThatMarshalToJson() throws Exception {
		Source db = new Source("db", new LongStat("db", "rows", 5_000_000_000L), new StatLabel("db", "state", "up"));
		// A null group; the collector returns these stats for statistics(null).
		Source cpu = new Source(null, new DoubleStat("load", 0.25), new IntegerStat("threads", 16_777_217));
		SimpleCollector collector = new SimpleCollector();
		collector.statisticsOn(true);
		// The collector is already on, so adding the sources switches them on too, as db.on shows.
		collector.addStatistics(db, cpu);
		assertTrue(db.on);
		assertEquals(4, collector.statistics().size());
		assertEquals(db.stats, collector.statistics("DB"));
		assertEquals(cpu.stats, collector.statistics(null));

		StringWriter json = new StringWriter();
		new StatsMarshaler().marshal(collector.statistics(), json);
		// Grouped stats are keyed group.name and ungrouped ones by name alone, in the order they
		// were added.
		assertEquals("{\"db.rows\":5000000000,\"db.state\":\"up\",\"load\":0.25,\"threads\":16777217}",
				json.toString().replaceAll("\\s", ""));
		assertEquals("db.rows", ((List<Stat>) new StatsMarshaler().unmarshal(new StringReader(json.toString()))).get(0).qname());

		Stat rows = db.stats.get(0), threads = cpu.stats.get(1);
		assertEquals(5_000_000_000L, rows.longValue());
		assertEquals(16_777_217, threads.intValue());
		assertEquals(16_777_217L, threads.longValue());
		// The double 5e9 converts to the exact long, and a null number gives NaN.
		assertEquals(5_000_000_000L, new LongStat("n", 5e9).longValue());
		assertTrue(new LongStat("n", (Number) null).isNaN());
		assertTrue(rows.compareTo(threads) > 0);
		collector.statisticsOn(false);
		assertFalse(cpu.on);
	}

	@Test
	public void stopWatchMeasuresAndConverts() throws Exception {
		// start returns the watch itself, so it can be chained.
		StopWatch watch = new StopWatch().start();
		Thread.sleep(20);
		watch.stop();
		double ms = watch.elapsedTime();
		// elapsedTime is in milliseconds; the lower bound of 19 leaves room for clock granularity
		// around the 20 ms sleep.
		assertTrue(String.valueOf(ms), ms >= 19 && ms < 2000);
		assertEquals(ms / 1000d, watch.elapsedTime(TimeUnit.SECONDS), 1e-9);
		// toString gives the elapsed milliseconds rounded to a whole number.
		assertEquals(Long.toString(Math.round(ms)), watch.toString());
		// trip returns the elapsed time and marks the watch as tripped.
		assertEquals(ms, watch.trip(), 0);
		assertTrue(watch.hasTripped());
		// fromSystemTime starts the watch at an epoch millisecond 1500 ms in the past, so at least
		// 1499 ms have elapsed.
		assertTrue(StopWatch.fromSystemTime(System.currentTimeMillis() - 1500).elapsedTime() >= 1499);
	}
}

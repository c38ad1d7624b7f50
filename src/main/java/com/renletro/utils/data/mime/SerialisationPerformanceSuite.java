/*
 * Times one Marshaler on the four shared tables that TableSerialisationPerformance holds, small to
 * extra large, each either written or read back. Each test method passes a size label and a table
 * to write or read. These run the marshaler as many times as the repeats parameter says, ten by
 * default, and hand the stopwatch to record. record adds a row count and a per-run milliseconds
 * figure under the suite's group, but only while this suite's statistics switch is on. The
 * constructor registers the suite with the shared STATS collector, which reads the figures through
 * statistics().
 */
package com.renletro.utils.data.mime;

import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.Table;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.monitor.DoubleStat;
import com.renletro.utils.monitor.HasStats;
import com.renletro.utils.monitor.IntegerStat;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.monitor.StopWatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Times one marshaler writing, or reading back, the shared tables that TableSerialisationPerformance
 * loads, and reports the figures to its STATS collector under the suite's group.
 */
abstract class SerialisationPerformanceSuite implements HasStats {

	/** The parameter giving how many timed runs each size gets. */
	public static final String REPEATS = "repeats";

	private final String group;
	private final Marshaler marshaler;
	private final List<Stat> stats = new ArrayList<Stat>();
	/**
	 * Starts off, so record keeps nothing until statisticsOn(true) is called on this suite. It is
	 * volatile so that a switch made from another thread is seen.
	 */
	private volatile boolean statsOn = false;

	protected SerialisationPerformanceSuite(String group, Marshaler marshaler) {
		this.group = group;
		this.marshaler = marshaler;
		// This turns on the shared collector, not this suite's own flag.
		TableSerialisationPerformance.STATS.addStatistics(this);
		TableSerialisationPerformance.STATS.statisticsOn(true);
	}

	public void testSmallRead(Parameters params) throws Exception {
		read("small", TableSerialisationPerformance.SHARED_DATA_SMALL, params);
	}

	public void testMediumRead(Parameters params) throws Exception {
		read("medium", TableSerialisationPerformance.SHARED_DATA_MEDIUM, params);
	}

	public void testLargeRead(Parameters params) throws Exception {
		read("large", TableSerialisationPerformance.SHARED_DATA_LARGE, params);
	}

	public void testExtraLargeRead(Parameters params) throws Exception {
		read("xlarge", TableSerialisationPerformance.SHARED_DATA_XLARGE, params);
	}

	public void testSmallWrite(Parameters params) throws Exception {
		write("small", TableSerialisationPerformance.SHARED_DATA_SMALL, params);
	}

	public void testMediumWrite(Parameters params) throws Exception {
		write("medium", TableSerialisationPerformance.SHARED_DATA_MEDIUM, params);
	}

	public void testLargeWrite(Parameters params) throws Exception {
		write("large", TableSerialisationPerformance.SHARED_DATA_LARGE, params);
	}

	public void testExtraLargeWrite(Parameters params) throws Exception {
		write("xlarge", TableSerialisationPerformance.SHARED_DATA_XLARGE, params);
	}

	private void write(String size, Table table, Parameters params) throws Exception {
		int repeats = params.getIntProperty(REPEATS, 10);
		StopWatch timer = new StopWatch().start();
		for (int i = 0; i < repeats; i++) {
			// A fresh stream for each run, so every run writes into an empty buffer.
			marshaler.marshal(table, new ByteArrayOutputStream());
		}
		timer.stop();
		record(size + ".write", table, timer, repeats);
	}

	private void read(String size, Table table, Parameters params) throws Exception {
		int repeats = params.getIntProperty(REPEATS, 10);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The table is marshaled once outside the timer, so only unmarshaling is timed.
		marshaler.marshal(table, output);
		byte[] data = output.toByteArray();
		StopWatch timer = new StopWatch().start();
		for (int i = 0; i < repeats; i++) {
			marshaler.unmarshal(new ByteArrayInputStream(data));
		}
		timer.stop();
		record(size + ".read", table, timer, repeats);
	}

	private void record(String name, Table table, StopWatch timer, int repeats) {
		if (statsOn) {
			stats.add(new IntegerStat(group, name + ".rows", table.getRowCount()));
			// The average per run: 250 ms over 10 repeats records 25, under a name such as
			// small.read.ms.
			stats.add(new DoubleStat(group, name + ".ms", timer.elapsedTime(TimeUnit.MILLISECONDS) / repeats));
		}
	}

	@Override
	public List<Stat> statistics() {
		// A copy, so callers cannot change the kept figures.
		return new ArrayList<Stat>(stats);
	}

	@Override
	public String statisticsGroup() {
		return group;
	}

	@Override
	public boolean statisticsOn() {
		return statsOn;
	}

	@Override
	public void statisticsOn(boolean on) {
		this.statsOn = on;
	}
}

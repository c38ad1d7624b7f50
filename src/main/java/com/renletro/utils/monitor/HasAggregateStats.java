package com.renletro.utils.monitor;

import com.renletro.utils.json.ToJSON;

/**
 * Summary figures of a series of values, as kept by an Accumulator or a Histogram.
 */
public interface HasAggregateStats extends ToJSON {

	/**
	 * Number masks for printing the figures, indexed by the number of decimal places wanted.
	 */
	public static final String[] FORMATS = { "0", "0.0", "0.00", "0.000", "0.0000", "0.00000", "0.000000" };

	public String name();

	public int count();

	public double sum();

	public double min();

	public double max();

	public double mean();

	public double median();

	public double the95thPercentile();
}

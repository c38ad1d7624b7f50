/*
 * Checks that Accumulator and Histogram give the same count, sum, min, max, mean, median and 95th
 * percentile for the same values. It also checks that an Accumulator keeps per-tag figures, and
 * that both marshal to JSON which JsonStatsMarshaler reads back. A second test covers the median
 * of a three-value series and of an empty accumulator.
 */
package com.renletro.utils.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.data.mime.json.JsonStatsMarshaler;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class AggregateStatsTest {

  /**
   * Compares the six figures within 1e-9 and puts the figure's index in the message, 0 for sum
   * through 5 for the 95th percentile.
   */
  private static void assertStats(HasAggregateStats s, int count, double sum, double min, double max,
      double mean, double median, double the95th) {
    assertEquals(count, s.count());
    double[] expected = { sum, min, max, mean, median, the95th };
    double[] actual = { s.sum(), s.min(), s.max(), s.mean(), s.median(), s.the95thPercentile() };
    for (int i = 0; i < expected.length; i++) {
      assertEquals(s.name() + " figure " + i, expected[i], actual[i], 1e-9);
    }
  }

  @Test
  public void accumulatorAndHistogramAgreeAndMarshal() throws Exception {
    Accumulator acc = new Accumulator(0, 100, 100, "acc");
    double[] values = new double[100];
    for (int i = 0; i < values.length; i++) {
      // 37 and 100 share no factor, so i*37 mod 100 visits each of 0 to 99 exactly once.
      values[i] = (i * 37) % 100 + 1; // 1..100 shuffled
      // An even i makes i*37 even and the value odd, so the odd tag gets 1, 3, ..., 99.
      acc.add(values[i], 0 == i % 2 ? "odd" : "even");
    }
    Histogram hist = new Histogram(values, "hist").analyse();
    assertStats(acc, 100, 5050, 1, 100, 50.5, 50, 95);
    assertStats(hist, 100, 5050, 1, 100, 50.5, 50, 95);
    // Those are 50 values summing to 2500 with a mean of 50; the accumulator reports 49 as their
    // median and 95 as their 95th percentile.
    assertStats(acc.forTag("odd"), 50, 2500, 1, 99, 50, 49, 95);

    StringWriter json = new StringWriter();
    acc.createMarshaller().marshal(acc, json);
    // Whitespace is stripped, and only the prefix up to the tags array is fixed.
    assertTrue(json.toString(), json.toString().replaceAll("\\s", "").startsWith(
        "{\"name\":\"acc\",\"count\":100,\"sum\":5050.0,\"mean\":50.5,\"max\":100.0,\"min\":1.0,\"median\":50.0,\"95%\":95.0,\"tags\":["));
    json = new StringWriter();
    hist.createMarshaller().marshal(hist, json);
    assertStats((HasAggregateStats) new JsonStatsMarshaler().unmarshal(new StringReader(json.toString())),
        100, 5050, 1, 100, 50.5, 50, 95);
  }

  @Test
  public void percentilesOfSmallOddSeriesPickTheMiddleValue() {
    Accumulator acc = new Accumulator(0, 10, 10);
    for (double v : new double[] { 5, 1, 3 }) {
      acc.add(v);
    }
    assertEquals(3, acc.median(), 1e-9);
    assertEquals(3, new Histogram(new int[] { 5, 1, 3 }).analyse().median(), 1e-9);
    // With no values the median is negative infinity.
    assertEquals(Double.NEGATIVE_INFINITY, new Accumulator(0, 10, 10).median(), 0);
  }
}

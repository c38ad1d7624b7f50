/*
 * Checks that a RandomDateTime seeded with 7 keeps its dates in range over repeated draws. Last
 * and next year must land one year either side of the current one. Tomorrow's hour must fall from
 * 8 to 17, and a night time's hour must be below 24. Dates drawn for this year, month, week or
 * today with false must never be after the moment they are drawn.
 */
package com.renletro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.joda.time.DateTime;
import org.junit.Assume;
import org.junit.Test;

public class RandomDateTimeTest {

	@Test
	public void datesFallInTheirRanges() {
		RandomDateTime random = new RandomDateTime(7);
		int year = new DateTime().getYear();
		for (int i = 0; i < 100; i++) {
			assertEquals(year - 1, new DateTime(random.lastYear()).getYear());
			assertEquals(year + 1, new DateTime(random.nextYear()).getYear());
			int hour = new DateTime(random.tomorrow()).getHourOfDay();
			assertTrue(8 <= hour && hour < 18);
			int[] night = random.timeAtNight();
			assertTrue(night[RandomDateTime.HOUR] < 24);
		}
	}

	@Test(timeout = 20000)
	public void pastDatesAreNeverInTheFuture() {
		// At minute zero of the day there is no earlier time today to draw, so the test is skipped
		// then.
		Assume.assumeTrue(0 < new DateTime().getMinuteOfDay()); // no earlier time today at 00:00
		RandomDateTime random = new RandomDateTime(7);
		for (int i = 0; i < 300; i++) {
			// "now" is read again on each pass, so every draw is compared with the instant just
			// before it.
			Date now = new Date();
			assertFalse(random.thisYear(false).after(now));
			assertFalse(random.thisMonth(false).after(now));
			assertFalse(random.thisWeek(false).after(now));
			assertFalse(random.today(false).after(now));
		}
	}
}

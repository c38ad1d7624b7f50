/*
 * Tests date ranges, DatePart codes, the Now expression syntax, and the date and minute dimension
 * rows and their numeric ids. The dimension ids are yyyyMMdd ints for days and yyyyMMddHHmm longs
 * for minutes.
 */
package com.renletro.utils.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;

public class DatesTest {

	@Test
	public void rangesIterateContainAndCount() {
		// The end comes before the start, so iteration runs backwards. Both ends are included,
		// which gives three days.
		LocalDateRange back = new LocalDateRange(new LocalDate(2014, 1, 10), new LocalDate(2014, 1, 8));
		List<LocalDate> days = new ArrayList<LocalDate>();
		for (LocalDate d : back) days.add(d);
		assertEquals(Arrays.asList(new LocalDate(2014, 1, 10), new LocalDate(2014, 1, 9), new LocalDate(2014, 1, 8)), days);
		assertEquals(3, back.size());
		// The earliest day is reported as a yyyyMMdd int whatever the direction.
		assertEquals(20140108, back.getEarliestDimension());
		// Containment is checked by day: 23:00 and 18:30 on the last day are inside, while
		// midnight of the following day is not.
		assertTrue(back.contains(new LocalDateTime(2014, 1, 10, 23, 0)));
		assertFalse(back.contains(new LocalDate(2014, 1, 11)));
		assertTrue(back.contains(Timestamp.valueOf("2014-01-10 18:30:00")));
		assertFalse(back.contains(Timestamp.valueOf("2014-01-11 00:00:00")));

		LocalDateTimeRange hours = new LocalDateTimeRange(new LocalDateTime(2014, 1, 1, 22, 0), new LocalDateTime(2014, 1, 2, 1, 30));
		int n = 0;
		// Counting hours from 22:00 to 01:30 gives 22, 23, 00 and 01, which is 4.
		for (Iterator<LocalDateTime> it = hours.eachHour(); it.hasNext(); it.next()) n++;
		assertEquals(4, n);
		assertEquals(4, hours.hours());
		// The span is 210 minutes, yet 211 is expected, so both end minutes are counted.
		assertEquals(211, hours.minutes());
		// The hour range crosses midnight, so its date range covers two days.
		assertEquals(2, hours.toDateRange().size());
		assertFalse(hours.contains(new LocalDateTime(2014, 1, 2, 1, 31)));
	}

	@Test
	public void datePartsAndNowExpressions() {
		for (DatePart part : DatePart.values()) {
			// Each code maps back to its part, also when wrapped in double quotes.
			assertEquals(part, DatePart.fromCode(part.code()));
			assertEquals(part, DatePart.fromCode("\"" + part.code() + "\""));
		}
		// A date part is a signed count followed by a single code letter, so "5dd" is rejected.
		assertTrue(DatePart.isDatePart("-12M"));
		assertFalse(DatePart.isDatePart("5dd"));
		// For every character from 'A' to 'z', including the punctuation between the two cases,
		// isDatePart on "5" plus the character must agree with fromCode on that character.
		for (char c = 'A'; c <= 'z'; c++) assertEquals("5" + c, DatePart.isDatePart("5" + c), null != DatePart.fromCode(c));

		DateTime now = new DateTime();
		// "now.month(jul)" goes to the first of July of the current year at midnight, and
		// "now.year(1)" to the first day of next year.
		assertEquals(new DateTime(now.getYear(), 7, 1, 0, 0).toDate(), Now.toDate("now.month(jul)"));
		assertEquals(new DateTime(now.getYear() + 1, 1, 1, 0, 0).toDate(), Now.toDate("now.year(1)"));
		// Offsets apply in order and the letter's case matters: "d" is days, "H" is hours and "m"
		// is minutes. The 2000 ms tolerance covers the time between now and each call.
		long expected = now.plusDays(1).minusHours(2).getMillis();
		assertEquals(expected, Now.toDate("now(1d,-2H)").getTime(), 2000);
		assertEquals(expected + 3 * 60000, Now.toDate("now(1d,-2H,3m)").getTime(), 2000);
		// Passing the offsets as separate constructor arguments works like the comma-separated
		// string.
		assertEquals(expected - 60000, new Now("1d", "-2H", "-1m").getTime(), 2000);
	}

	@Test
	public void dimensionRowsAndIds() throws Exception {
		StringWriter csv = new StringWriter();
		// The times of day are ignored: from 10:00 on one day to 09:00 the next gives a header
		// line plus two day rows.
		DateDimension.generateCSV(new DateTime(2011, 3, 31, 10, 0), new DateTime(2011, 4, 1, 9, 0), csv, true);
		String[] lines = csv.toString().split("\\R");
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].startsWith("id,day_of_week,day_of_month,day_of_year,day_of_calendar_quarter,week_of_month"));
		// The second day row starts with its yyyyMMdd id, followed by day of week, month, year and
		// quarter, week of month, week of year, month, month of quarter, quarter and year.
		assertTrue(lines[2], lines[2].startsWith("20110401,5,1,91,1,1,13,4,1,2,2011"));

		// 1 Dec 2014 is a Monday and 29 Dec 2014 falls in ISO week 1 of 2015
		assertEquals(5, DateDimension.toWeekOfMonth(new DateTime(2014, 12, 29, 0, 0)));
		assertEquals(5, DateDimension.toWeekOfMonth(new LocalDateTime(2014, 12, 29, 0, 0)));

		// The yyyyMMdd id is decoded into a date. diff counts the 3 days to the 15th.
		DateDimension fromId = new DateDimension(20110412);
		assertEquals(new LocalDate(2011, 4, 12), fromId.toLocalDate());
		assertEquals(new LocalDateTime(2011, 4, 12, 0, 0), DateDimension.toDateTime(20110412));
		assertEquals(3, fromId.diff(new DateDimension(2011, 4, 15)));
		// A DateTime carrying a time produces the same CSV row as the plain date.
		assertEquals(new DateDimension(new LocalDate(2011, 4, 12)).toCSV(), new DateDimension(new DateTime(2011, 4, 12, 8, 0)).toCSV());

		DateTimeDimension minute = new DateTimeDimension(201104121430L);
		// For the minute id ending in 1430, the minute of day is 14 * 60 + 30 = 870.
		assertEquals(870, minute.getMinuteOfDay());
		assertEquals(201104121431L, minute.addMinutes(1, org.joda.time.DateTimeZone.UTC).getDateTimeId());
		// The minute row ends with minute of hour 30, minute of day 870, hour 14 and the date id.
		assertTrue(minute.toCSV(), minute.toCSV().endsWith(",30,870,14,20110412"));
		assertEquals("2011-04-12 14:30", minute.toString());
	}
}

/*
 * Implements DateStringConverter over one SimpleDateFormat built from the pattern.
 * SimpleDateFormat keeps mutable state, so every format and parse call locks the formatter, which
 * lets one instance be shared across threads. DateTime values go through toDate before formatting,
 * and parsed Dates are wrapped in a DateTime in the JVM default zone.
 */
package com.renletro.utils.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

class JDKDateStringConverter implements DateStringConverter {

	String pattern;
	SimpleDateFormat formatter;

	JDKDateStringConverter(String pattern) {
		this.pattern = pattern;
		formatter = new SimpleDateFormat(pattern);
	}

	@Override
	public String format(Date value) {
		synchronized (formatter) {
			return formatter.format(value);
		}
	}

	@Override
	public String format(DateTime value) {
		Date converted = value.toDate();
		synchronized (formatter) {
			return formatter.format(converted);
		}
	}

	@Override
	public StringBuffer format(Date value, StringBuffer appendTo) {
		String output = null;
		synchronized (formatter) {
			output = formatter.format(value);
		}
		// Only the formatting runs under the lock; appending to the caller's buffer happens after
		// it is released.
		appendTo.append(output);
		return appendTo;
	}

	@Override
	public StringBuffer format(DateTime value, StringBuffer appendTo) {
		String output = null;
		Date converted = value.toDate();
		synchronized (formatter) {
			output = formatter.format(converted);
		}
		appendTo.append(output);
		return appendTo;
	}

	@Override
	public Integer get2DigitYearStart() {
		// SimpleDateFormat gives the start of the two-digit-year window as a Date; wrapping it in
		// a DateTime pulls out just its year.
		DateTime util = new DateTime(this.formatter.get2DigitYearStart());
		return util.getYear();
	}

	@Override
	public Date parse(String dateTimeString) throws ParseException {
		synchronized (formatter) {
			return formatter.parse(dateTimeString);
		}
	}

	@Override
	public DateTime parseAsDateTime(String dateTimeString) throws ParseException {
		Date parsed = null;
		synchronized (formatter) {
			parsed = formatter.parse(dateTimeString);
		}
		return new DateTime(parsed);
	}

	@Override
	public DateTime parseAsDateTime(String dateTimeString, DateTimeZone zone) throws ParseException {
		DateTime dt = parseAsDateTime(dateTimeString);
		// The parsed wall-clock fields are rebuilt in the target zone instead of converting the
		// instant, so "10:30" stays 10:30 in that zone. Milliseconds are copied separately because
		// this constructor stops at seconds.
		if(zone.equals(dt.getZone())) return dt;
		return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(),
				dt.getMinuteOfHour(), dt.getSecondOfMinute(), zone).withMillisOfSecond(dt.getMillisOfSecond());
	}

	@Override
	public String toPattern() {
		return pattern;
	}

}

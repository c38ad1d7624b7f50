package com.renletro.utils.data;

import java.io.Serializable;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time, read from and written as <code>HH:mm:ss</code> or <code>HH:mm:ss.SSS</code>. The hours
 * are not bounded by a day; the milliseconds are printed only when there are any.
 */
public final class TimeInterval implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern FORMAT = Pattern.compile("(\\d+):([0-5]\\d):([0-5]\\d)(?:\\.(\\d{3}))?");

	private final long millis;

	public TimeInterval(long millis) {
		this.millis = millis;
	}

	/**
	 * @param interval text in the form HH:mm:ss[.SSS]
	 * @throws ParseException when the text has another form
	 */
	public static TimeInterval parse(String interval) throws ParseException {
		Matcher matcher = FORMAT.matcher(interval.trim());
		if (!matcher.matches()) {
			throw new ParseException("Not a time interval in the form HH:mm:ss[.SSS]: " + interval, 0);
		}
		long value = ((Long.parseLong(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2))) * 60
				+ Integer.parseInt(matcher.group(3))) * 1000;
		if (null != matcher.group(4)) {
			value += Integer.parseInt(matcher.group(4));
		}
		return new TimeInterval(value);
	}

	public long getMillis() {
		return millis;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof TimeInterval) && ((TimeInterval) obj).millis == millis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(millis);
	}

	@Override
	public String toString() {
		long seconds = millis / 1000;
		String text = String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		return (0 == millis % 1000) ? text : text + String.format(".%03d", millis % 1000);
	}
}

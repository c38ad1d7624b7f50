/*
 * Contract for turning text into java.util.Date or Joda DateTime and back with one pattern.
 * get2DigitYearStart reports the year that starts the century window used for two-digit years.
 */
package com.renletro.utils.text;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public interface DateStringConverter {

	public int DEFAULT_PIVOT_YEAR = 1990;

	Date parse(String dateTimeString) throws ParseException;

	DateTime parseAsDateTime(String dateTimeString) throws ParseException;

	DateTime parseAsDateTime(String dateTimeString, DateTimeZone zone) throws ParseException;

	String format(Date value);

	String format(DateTime value);

	StringBuffer format(Date value, StringBuffer appendTo);

	StringBuffer format(DateTime value, StringBuffer appendTo);

	Integer get2DigitYearStart();

	String toPattern();

}

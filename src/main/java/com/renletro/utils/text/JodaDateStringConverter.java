/*
 * Adapts a Joda-Time formatter, built once from the pattern in the constructor, to the
 * DateStringConverter interface. Every format and parse method reuses that one immutable
 * formatter, so the converter holds no other state. Date values are wrapped in DateTime to print
 * them, and parse failures of any kind come back as ParseException.
 */
package com.renletro.utils.text;

import com.renletro.error.RenletroRuntimeException;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class JodaDateStringConverter implements DateStringConverter {
  
  String pattern;
  DateTimeFormatter formatter;

  JodaDateStringConverter(String pattern) {
    this.pattern = pattern;
    // Any lowercase 'z' anywhere in the pattern string is rejected, while uppercase 'Z' offset and
    // zone-id letters pass.
    if(-1 != pattern.indexOf('z'))
      throw new RenletroRuntimeException("Joda does not support 'short' (3 letter) Timezones");
    // Two-digit years are placed within 50 years either side of the 1990 pivot.
    this.formatter = DateTimeFormat.forPattern(pattern).withPivotYear(1990);
  }

  @Override
  public String format(Date value) {
    return formatter.print(new DateTime(value));
  }

  @Override
  public String format(DateTime value) {
    return formatter.print(value);
  }

  @Override
  public StringBuffer format(Date value, StringBuffer appendTo) {
    formatter.printTo(appendTo, new DateTime(value));
    return appendTo;
  }

  @Override
  public StringBuffer format(DateTime value, StringBuffer appendTo) {
    formatter.printTo(appendTo, value);
    return appendTo;
  }
  
  @Override
  public Integer get2DigitYearStart() {
    Integer year = formatter.getPivotYear();
    if (null == year)
      year = 1990;
    // With the pivot at 1990 this gives 1940, the first year of the hundred-year window that
    // two-digit years map into.
    return year - 50;
  }

  @Override
  public Date parse(String dateTimeString) throws ParseException {
    try {
      // toDate keeps the instant but drops the parsed zone.
      return this.formatter.parseDateTime(dateTimeString).toDate();
    }
    catch (Exception problem) {
      // Only the cause's text is kept, in the message, and the error offset is always 0.
      throw new ParseException("Failed to parse Date/Time: "+dateTimeString+", "+problem, 0);
    }
  }

  @Override
  public DateTime parseAsDateTime(String dateTimeString) throws ParseException {
    try {
      return this.formatter.parseDateTime(dateTimeString);
    }
    catch (Exception problem) {
      throw new ParseException("Failed to parse Date/Time: "+dateTimeString+", "+problem, 0);
    }
  }
  
  @Override
  public DateTime parseAsDateTime(String dateTimeString, DateTimeZone zone) throws ParseException {
    try {
      // withZone builds a new formatter, so the existing one is reused when the zone already
      // matches. A null zone throws here and is reported as a ParseException.
      if (zone.equals(formatter.getZone()))
        return this.formatter.parseDateTime(dateTimeString);
      return this.formatter.withZone(zone).parseDateTime(dateTimeString);
    }
    catch (Exception problem) {
      throw new ParseException("Failed to parse Date/Time: "+dateTimeString+", "+problem, 0);
    }
  }

  @Override
  public String toPattern() {
    return pattern;
  }

}

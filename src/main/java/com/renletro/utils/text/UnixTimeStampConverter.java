/*
 * Converts between dates and epoch-millisecond strings. Formatting writes the millisecond count,
 * and null input gives null or leaves the buffer unchanged. Parsing accepts only numeric strings
 * and returns null instead of throwing when the input is not numeric or does not fit a long. A
 * string with as many digits as a seconds timestamp is scaled up by 1000.
 */
package com.renletro.utils.text;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UnixTimeStampConverter implements DateStringConverter {
  
  public static final String CUSTOM_TIMESTAMP_FORMAT = "0";
  
  // Length of a current timestamp given in seconds rather than milliseconds
  private static final int MISSING_MILLISECONDS = String.valueOf(System.currentTimeMillis()).length() - 3;

    
  @Override
  public String format(Date value) {
    if(null == value)
      return null;
    return Long.toString(value.getTime());
  }

  @Override
  public String format(DateTime value) {
    if(null == value)
      return null;
    return Long.toString(value.getMillis());
  }

  @Override
  public StringBuffer format(Date value, StringBuffer appendTo) {
    if(null != value)
      appendTo.append(Long.toString(value.getTime()));
    return appendTo;
  }

  @Override
  public StringBuffer format(DateTime value, StringBuffer appendTo) {
    if(null != value)
      appendTo.append(Long.toString(value.getMillis()));
    return appendTo;
  }

  @Override
  public Integer get2DigitYearStart() {
    return 70;
  }

  @Override
  public Date parse(String dateTimeString) throws ParseException {
    if(!Strings.isNumber(dateTimeString))
      return null;
    try {
      long l = Long.parseLong(dateTimeString);
      // For example, "1700000000" has 10 digits, so it is read as seconds and becomes
      // 1700000000000 ms. Any other length is taken as milliseconds.
      if (dateTimeString.length() == MISSING_MILLISECONDS)
        return new Date(l * 1000L);
      return new Date(l);
    }
    catch (Exception ignore) {
      return null;
    }
  }

  @Override
  public DateTime parseAsDateTime(String dateTimeString) throws ParseException {
    if(!Strings.isNumber(dateTimeString))
      return null;
    try {
      long l = Long.parseLong(dateTimeString);
      if (dateTimeString.length() == MISSING_MILLISECONDS)
        return new DateTime(l * 1000L);
      return new DateTime(l);
    }
    catch (Exception ignore) {
      return null;
    }
  }

  @Override
  public DateTime parseAsDateTime(String dateTimeString, DateTimeZone zone) throws ParseException {
    if(!Strings.isNumber(dateTimeString))
      return null;
    try {
      long l = Long.parseLong(dateTimeString);
      if (dateTimeString.length() == MISSING_MILLISECONDS)
        return new DateTime(l * 1000L).withZone(zone);
      return new DateTime(l).withZone(zone);
    }
    catch (Exception ignore) {
      return null;
    }
  }

  @Override
  public String toPattern() {
    // This fixed marker stands in for a real pattern, since the format is a raw number.
    return CUSTOM_TIMESTAMP_FORMAT;
  }
  

}

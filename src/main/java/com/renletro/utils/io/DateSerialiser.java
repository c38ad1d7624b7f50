package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * A simple Date Writer class that uses a {@link DateFormatter} for class/string representation.
 * <p>
 * If no formatter/format is supplied uses the default format as configured in the
 * Application configuration.
 */
public class DateSerialiser extends Serialiser {

    private static final long serialVersionUID = 1L;

    /**
     * Default pattern, replaced only by a non-empty DATETIME_FORMAT setting when the class loads.
     */
    private static String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static DateFormatter DEFAULT_FORMATTER;
    private static String OPEN = null;
    private static String CLOSE = null;

    static {
        Configuration config = SystemContext.get().getConfiguration(Serialiser.class);
        if ((null != config.getProperty(DATETIME_FORMAT)) && !config.getProperty(DATETIME_FORMAT).isEmpty()) {
            FORMAT = config.getProperty(DATETIME_FORMAT);
        }
        // One formatter is shared by every instance that keeps the default pattern.
        DEFAULT_FORMATTER = new DateFormatter(FORMAT);
        String[] chars = readEscapeCharacters(config.getProperty(DATE_ESCAPE), config.getProperty(DATE_ESCAPE_OPEN), config
                .getProperty(DATE_ESCAPE_CLOSE));
        OPEN = chars[0];
        CLOSE = chars[1];
    }

    // instance data
    // ---------------------------------------------------------------------------------------------------

    protected DateFormatter[] fallbacks;

    protected DateFormatter formatter;

    /**
     * Fallback parsing is on by default.
     */
    private boolean allowFallBack = true;

    /**
     * Constructor, using the default formatter, reading the format
     * from the Configuration, if defined in the System.
     */
    public DateSerialiser() {
        this.formatter = DEFAULT_FORMATTER;
        // Calls the super version directly, so the shared default formatter is kept rather than
        // rebuilt.
        super.setFormat(this.formatter.toPattern());
        this.setEscape(OPEN, CLOSE);
    }

    /**
     * Constructor, using JodaTime formatters to format the date into the supplied format
     *
     * @param dateFormat The JodaTime date format to construct the formatter from
     */
    public DateSerialiser(final String dateFormat) {
        this();
        // A pattern equal to FORMAT keeps the shared default formatter.
        if ((null != dateFormat) && !dateFormat.isEmpty() && !dateFormat.equals(FORMAT)) {
            this.setFormat(dateFormat);
        }
    }

    /**
     * Constructor, using the default formatter, reading the format
     * from the Configuration, if defined in the System - through the Application configuration properties.
     *
     * @param open
     * @param close
     */
    public DateSerialiser(final String open, final String close) {
        this();
        this.setEscape(open, close);
    }

    /**
     * Constructor, using JodaTime formatters to format the date into the supplied format
     *
     * @param dateFormat The JodaTime date format to construct the formatter from
     * @param open       The marker for the start of an isSerializable object
     * @param close      The marker for the end of an isSerializable object
     */
    public DateSerialiser(final String dateFormat, final String open, final String close) {
        this(dateFormat);
        this.setEscape(open, close);
    }

    /**
     * Return the fallback date formatters to be used should an initial read attempt fail.
     */
    public DateFormatter[] getFallbacks() {
        return this.fallbacks;
    }

    /**
     * Uses the list of parsers provided assuming that they are fallbacks for when the primary parser fails to read the string.
     *
     * @param parsers The list of date formatters to use as fallback conversion when the default format of the reader fails.
     * @return This DateReader
     */
    public DateSerialiser setFallbacks(final DateFormatter[] parsers) {
        this.fallbacks = parsers;
        // A null or empty array leaves allowFallBack unchanged; only a non-empty array enables it.
        if ((null != parsers) && (0 != parsers.length)) {
            this.allowFallBack = true;
        }
        return this;
    }

    /**
     * Convenience method to initialise the fall-back formats for any failures in conversion.
     *
     * @param stringFormats
     * @return This DateSerialiser with the supplied fallback formats for reading.
     */
    public DateSerialiser setFallbacks(final String... stringFormats) {
        // Clearing fallbacks does not disable fallback parsing; read then uses the system
        // formatters.
        if ((null == stringFormats) || (0 == stringFormats.length)) {
            this.fallbacks = null;
            return this;
        }
        final DateFormatter[] formatters = new DateFormatter[stringFormats.length];
        // Supplying formats enables fallback parsing even if it was turned off.
        this.allowFallBack = true;
        for (int i = 0; i < stringFormats.length; ++i) {
            formatters[i] = new DateFormatter(stringFormats[i]);
        }
        this.fallbacks = formatters;
        return this;
    }

    /**
     * Test if fall-back formats may be used. Defaults to TRUE.
     */
    public boolean allowFallbackDates() {
        return this.allowFallBack;
    }

    /**
     * Change the state of this reader to use the fallback format settings in the case of initial format failure. By default
     * fallback formats are allowed.
     *
     * @param fallback FALSE to disable use of fallback formats.
     * @return This DateSerialiser with the fallback settings changed.
     */
    public DateSerialiser allowFallbackDates(final boolean fallback) {
        this.allowFallBack = fallback;
        return this;
    }

    @Override
    public void setFormat(String format) {
        super.setFormat(format);
        if (null != this.formatter) {
            // The same pattern keeps the existing formatter instance.
            if (this.formatter.toPattern().equals(format)) {
                return;
            }
        }
        this.formatter = new DateFormatter(format);
    }

    @Override
    protected String format(final Object value) {
        if (value instanceof Long) {
            // A Long is taken as milliseconds since the epoch.
            return this.formatter.format(new Date(((Long) value).longValue()));
        }
        else if (value instanceof Date) {
            return this.formatter.format((Date) value);
        }
        else if (null == value) {
            return "null";
        }
        return value.toString();
    }

    @Override
    protected boolean isSerializable(final Object data) {
        // Only non-null Date and Long values are written through the formatter.
        return (null != data) && ((data instanceof Date) || (data instanceof Long));
    }

    @Override
    protected Object read(final String string) {
        try {
            // Years before the formatter's two-digit year start are treated as possibly written
            // with two digits.
            DateTime result = this.formatter.parseAsDateTime(string);

            // adjust dates before the two digit year start
            if (result.getYear() < this.formatter.get2DigitYearStart()) {
                result = validateOldDates(result, string);
            }
            return result.toDate();
        } catch (final ParseException escalate) {
            // Strings that Strings.isNull accepts read as null. This is checked only after the
            // primary parse fails.
            if (Strings.isNull(string)) {
                return null;
            }
            if (this.allowFallBack) {
                return this.readWithAlternatives(string);
            }
            throw new RenletroRuntimeException("String " + string + " is not a valid Date of form: " + this.formatter.toPattern(), escalate);
        }
    }

    /**
     * Attempt to parse the date using a series of previously configured secondary formatters.
     *
     * @param string
     * @return {@link Date}
     */
    private Date readWithAlternatives(final String string) {

        DateTime output = null;
        DateFormatter[] parsers = this.fallbacks;
        if (null == parsers) {
            // System formatters are stored on first use, so later reads and any later clones reuse
            // the same array.
            this.fallbacks = DateFormatter.getSystemFormatters();
            parsers = this.fallbacks;
        }

        // Formatters are tried in order and the first success wins. Only the last formatter's
        // failure is thrown, so an empty array reads as null.
        for (int i = 0; i < parsers.length; i++) {
            try {
                output = parsers[i].parseAsDateTime(string);
                if (null != output && output.getYear() < this.formatter.get2DigitYearStart()) {
                    output = validateOldDates(output, string);
                }
            }
            catch (final ParseException ignore) {
                if (i == (parsers.length - 1)) {
                    throw new RenletroRuntimeException("String " + string + " is not a Date string in " + "any of the expected or configured formats, "
                            + "the default format is: " + this.formatter.toPattern(), ignore);
                }
            }
            if (null != output) {
                break;
            }
        }
        return (null != output) ? output.toDate() : null;
    }

    /**
     * Adjusts dates parsed from a 2 digit year representation (e.g. 21 Sep 00) into a full year,
     * using the formatter's 2 digit year start as the cut off.
     *
     * @param result
     * @param string
     */
    private DateTime validateOldDates(final DateTime result, final String string) throws ParseException {

        int year = result.getYear();

        // Example with a two-digit year start of 1950: year 21 gives 1921, which is below 1950, so
        // it becomes 2021; year 75 gives 1975, so it becomes 1975. Years from 100 up are returned
        // unchanged.
        if (100 > year) {
            // that's the date of default start
            int cuttoff = this.formatter.get2DigitYearStart();
            // adjust for any context
            if (cuttoff > (year + 1900)) {
                return result.plusYears(2000);
            }
            else {
                return result.plusYears(1900);
            }
        }
        // either the string is something fuzzy, or it really is a date in the past
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        // The copy shares this instance's formatter and fallback array; only the references are
        // copied.
        DateSerialiser copy = new DateSerialiser();
        copy.close = this.close;
        copy.format = this.format;
        copy.open = this.open;
        copy.formatter = this.formatter;
        copy.nullSynonyms = this.nullSynonyms;
        copy.allowFallBack = this.allowFallBack;
        copy.fallbacks = this.fallbacks;
        return copy;
    }
}

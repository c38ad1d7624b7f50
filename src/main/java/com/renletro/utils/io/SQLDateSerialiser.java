package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;

import java.sql.Date;
import java.text.ParseException;

import org.joda.time.DateTime;

/**
 * Extension to the {@link Serialiser} to produced dates in a format that can be
 * understood in a SQL string used for inserting into, or updating, a database.
 * <p>
 * The date format is read from the {@link Serialiser#DATE_FORMAT} property of
 * the serialiser configuration, if set.
 * 
 */
public class SQLDateSerialiser extends Serialiser {

	private static final long serialVersionUID = 1L;

	/** Date format in the configuration file */
	private static String FORMAT = "yyyy-MM-dd";

	/** Format to use if none configured/supplied */
	private static DateFormatter DEFAULT_FORMATTER;

	/** Start and end of escape sequence configured */
	private static String OPEN = null, CLOSE = null;

	static {
		// override standard configuration with date specific entries, if they
		// exist
		Configuration config = SystemContext.get().getConfiguration(Serialiser.class);

		// An empty configured format is ignored and "yyyy-MM-dd" is kept.
		if (null != config.getProperty(DATE_FORMAT) && !config.getProperty(DATE_FORMAT).isEmpty()) {
			FORMAT = config.getProperty(DATE_FORMAT);
		}

		// Built once when the class loads and shared by every instance created with the default
		// constructor.
		DEFAULT_FORMATTER = new DateFormatter(FORMAT);

		// Element 0 is the opening escape and element 1 the closing escape.
		String[] chars = readEscapeCharacters(config.getProperty(DATE_ESCAPE), config.getProperty(DATE_ESCAPE_OPEN), config.getProperty(DATE_ESCAPE_CLOSE));
		OPEN = chars[0];
		CLOSE = chars[1];
	}

	/** Optional 'any' formats one can attampt to read dates in */
	protected DateFormatter[] fallbacks;

	/** DateFormatter pressonalised for this serialiser */
	protected DateFormatter formatter;

	/**
	 * Allow fall-backs here so that if the configured format does not parse
	 * then other formats, including the system formats, will be tried before
	 * giving up and returning null or throwing an
	 * {@link RenletroRuntimeException}.
	 */
	private boolean allowFallBack = true;

	/**
	 * Construct a serialiser that uses the {@link #DEFAULT_FORMATTER default
	 * format} configured (as opposed to hard coded) escapes.
	 */
	public SQLDateSerialiser() {
		super();
		formatter = DEFAULT_FORMATTER;
		// Calls the base setter directly, because the formatter has just been assigned and needs
		// no rebuild.
		super.setFormat(formatter.toPattern());
		setEscape(OPEN, CLOSE);
	}

	/**
	 * Construct a serialiser that uses the date format specified and the
	 * {@link #DEFAULT_FORMATTER default format} configured (as opposed to hard
	 * coded) escapes.
	 * 
	 * @param dateFormat
	 *            the pattern for the formatter to use
	 */
	public SQLDateSerialiser(String dateFormat) {
		this();
		// A null, empty or default pattern keeps the shared default formatter.
		if (null != dateFormat && !dateFormat.isEmpty() && !dateFormat.equals(FORMAT)) {
			// Need to construct new formatter rather than default.
			setFormat(dateFormat);
		}
	}

	/**
	 * Construct a serialiser that uses the {@link #DEFAULT_FORMATTER default
	 * format} configured (as opposed to hard coded) escapes specified.
	 * 
	 * @param open
	 *            the leading token found in input
	 * @param close
	 *            the trailing token found in input
	 */
	public SQLDateSerialiser(String open, String close) {
		this();
		// Replaces the configured escapes set by this().
		setEscape(open, close);
	}

	/**
	 * Construct a serialiser that uses the date format specified and the escape
	 * characters specified.
	 * 
	 * @param dateFormat
	 *            the pattern for the formatter to use
	 * @param open
	 *            the leading token found in input
	 * @param close
	 *            the trailing token found in input
	 */
	public SQLDateSerialiser(String dateFormat, String open, String close) {
		this(dateFormat);
		setEscape(open, close);
	}

	/** @return the fallback formatters */
	public DateFormatter[] getFallbacks() {
		return fallbacks;
	}

	/**
	 * Are these Date formats attampted if the configured date parsing format
	 * fails.
	 * <p>
	 * Note that format to be used is {@link #getFormat() returned} as
	 * originally configured, but the serialiser will attempting to read dates
	 * in using other formatters if allowed to.
	 * 
	 * @param fallbacks
	 *            the new fallback formatters specified to override the system
	 *            formatters
	 * @return the serialiser invoked upon for chained assertion calls
	 * @see #allowFallbackDates(boolean)
	 */
	public SQLDateSerialiser setFallbacks(DateFormatter[] fallbacks) {
		this.fallbacks = fallbacks;
		// An empty array is still stored; readWithAlternatives then tries nothing and returns
		// null.
		if (null != fallbacks && 0 != fallbacks.length) {
			allowFallBack = true;
		} // otherwise the allowed flag is left unchanged
		return this;
	}

	/**
	 * Are fall-backs allowed here such that if the configured format does not
	 * parse then other formats, including the system formats, will be tried
	 * before giving up and returning null or throwing an
	 * {@link RenletroRuntimeException}.
	 * 
	 * @return <tt>true</tt> if fall-backs for formats are used
	 */
	public boolean allowFallbackDates() {
		return allowFallBack;
	}

	/**
	 * Switch to allow fall-backs here such that if the configured format does
	 * not parse then other formats, including the system formats, will be
	 * tried before giving up and returning null or throwing an
	 * {@link RenletroRuntimeException}.
	 * 
	 * @param fallback
	 *            <tt>true</tt> if fall-backs are allowed
	 * @return the serialiser invoked upon for chained assertion calls
	 */
	public SQLDateSerialiser allowFallbackDates(boolean fallback) {
		this.allowFallBack = fallback;
		return this;
	}

	/**
	 * @param format
	 *            the date formatter to use.
	 * @see Serialiser#setFormat(java.lang.String)
	 */
	@Override
	public void setFormat(String format) {
		super.setFormat(format);
		// The base format is updated first, so it changes even when the formatter is reused.
		if (null != formatter && formatter.toPattern().equals(format)) {
			return; // no need to change existing formatted
		}
		formatter = new DateFormatter(format);
	}

	@Override
	protected String format(Object value) {
		if (value instanceof Long) {
			// A Long is taken as milliseconds since the epoch.
			return formatter.format(new java.sql.Date(((Long) value).longValue()));
		}
		// java.sql.Date is tested before its superclass java.util.Date.
		if (value instanceof Date) {
			return formatter.format((Date) value);
		}
		if (value instanceof java.util.Date) {
			return formatter.format((java.util.Date) value);
		}
		return super.format(value);
	}

	@Override
	protected boolean isSerializable(Object data) {
		return null != data && (data instanceof Date || data instanceof java.util.Date || data instanceof Long);
	}

	@Override
	protected Object read(String serialized) {
		try {
			DateTime result = formatter.parseAsDateTime(serialized);
			// Years below the two-digit start go through validateOldDates. For example, "12" read
			// as year 12 may become 2012.
			if (result.getYear() < formatter.get2DigitYearStart()) {
				result = validateOldDates(result, serialized);
			}
			return new Date(result.getMillis());
		} catch (ParseException escalate) {
			// When Strings.isNull holds for the unparseable input, null is returned and no
			// fallbacks are tried.
			if (Strings.isNull(serialized)) {
				return null;
			}
			if (allowFallBack) {
				return readWithAlternatives(serialized);
			}
			throw new RenletroRuntimeException("String " + serialized + " is not a valid Date of form: " + formatter.toPattern(), escalate);
		}
	}

	private Date readWithAlternatives(String serialized) {
		DateTime output = null;
		DateFormatter[] parsers = fallbacks;
		if (null == parsers) {
			// The system formatters are cached in fallbacks, so getFallbacks returns them after
			// the first fallback read.
			fallbacks = DateFormatter.getSystemFormatters();
			parsers = fallbacks;
		}
		// The first formatter that parses wins. The exception is thrown only when the last one
		// fails, which means all of them failed.
		for (int i = 0; i < parsers.length; ++i) {
			try {
				output = parsers[i].parseAsDateTime(serialized);
				if (null != output && output.getYear() < formatter.get2DigitYearStart()) {
					output = validateOldDates(output, serialized);
				}
			} catch (ParseException ignore) {
				// NO OP - just try the next one or die
				if (i == parsers.length - 1) {
					throw new RenletroRuntimeException("String " + serialized + " is not a Date string in " + "any of the expected or configured formats, "
							+ "the default format is: " + formatter.toPattern(), ignore);
				}
			}
			if (null != output) {
				break;
			}
		}
		return null != output ? new Date(output.getMillis()) : null;
	}

	private DateTime validateOldDates(DateTime result, String serialized) throws ParseException {
		int year = result.getYear();
		// With a cutoff of 1950: year 12 gives 1912 < 1950, so 2012; year 60 gives 1960, so 1960.
		// Years of 100 or more are returned unchanged.
		if (100 > year) { // dates being parsed for 1st 99 years of each century
							// will be wrong
			int cuttoff = formatter.get2DigitYearStart();
			if (cuttoff > year + 1900) {
				// specified a year less than 100 so assume they meant the 2000's
				return result.plusYears(2000);
			}
			return result.plusYears(1900);
		}
		return result;
	}

	/** Makes a copy of this serialiser that shares its formatters. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The constructor runs first and applies the static defaults, which the field copies then
		// overwrite. The formatter, fallbacks array and null synonyms are shared with this
		// instance, not copied.
		SQLDateSerialiser copy = new SQLDateSerialiser();
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.formatter = formatter;
		copy.nullSynonyms = nullSynonyms;
		copy.allowFallBack = allowFallBack;
		copy.fallbacks = fallbacks;
		return copy;
	}

}

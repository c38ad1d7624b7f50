package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implementation of {@link Serialiser} for serialising dates using regular date
 * patterns and a default format based on ISO-8601. The default format can be
 * changed via the {@link Serialiser#DATETIME_FORMAT} property of the
 * {@link Serialiser} configuration.
 *
 */
public class DateTimeSerialiser extends Serialiser
{
	private static final long serialVersionUID = 1L;
	private static String FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static DateFormatter DEFAULT_FORMATTER;

	private static String OPEN = null;

	private static String CLOSE = null;

	/**
	 * Runs once at class load. A missing or empty DATETIME_FORMAT property keeps the ISO-8601
	 * pattern, and every instance built afterwards starts from the single DEFAULT_FORMATTER made
	 * here.
	 */
	static
	{
		final Configuration config = SystemContext.get().getConfiguration(
				Serialiser.class);
		if ((null != config.getProperty(Serialiser.DATETIME_FORMAT))
				&& !config.getProperty(Serialiser.DATETIME_FORMAT).isEmpty())
		{
			FORMAT = config.getProperty(Serialiser.DATETIME_FORMAT);
		}

		DEFAULT_FORMATTER = new DateFormatter(FORMAT);

		final String[] chars = Serialiser.readEscapeCharacters(config.getProperty(Serialiser.DATE_ESCAPE), config
				.getProperty(Serialiser.DATE_ESCAPE_OPEN), config.getProperty(Serialiser.DATE_ESCAPE_CLOSE));
		OPEN = chars[0];
		CLOSE = chars[1];
	}

	protected DateFormatter[] fallbacks;

	protected DateFormatter formatter;

	private DateTimeZone zone;

	private boolean allowFallBack = true;

	public DateTimeSerialiser()
	{
		super();
		// Instances share the default formatter until setFormat is given a pattern that differs
		// from it.
		this.formatter = DEFAULT_FORMATTER;
		super.setFormat(formatter.toPattern());
		setEscape(OPEN, CLOSE);
	}

	/**
	 * @param format
	 *            The format pattern to use for dates
	 */
	public DateTimeSerialiser(final String format)
	{
		this();
		// Passing the default pattern skips setFormat, so the shared default formatter stays in
		// use.
		if ((null != format) && !format.isEmpty() && !format.equals(FORMAT))
		{
			setFormat(format);
		}
	}

	/**
	 * Delimiters (single characters) to wrap the date in the serialised string.
	 *
	 * @param opening
	 *            Lead-in character
	 * @param closing
	 *            Lead-out character
	 */
	public DateTimeSerialiser(final String opening, final String closing)
	{
		this();
		setEscape(opening, closing);
	}

	/**
	 * Delimiters (single characters) to wrap the date in the serialised string.
	 *
	 * @param format
	 *            The format pattern to use for dates
	 * @param opening
	 *            Lead-in character
	 * @param closing
	 *            Lead-out character
	 */
	public DateTimeSerialiser(final String format, final String opening, final String closing)
	{
		this(format);
		setEscape(opening, closing);
	}

	public void setZone(final DateTimeZone zone)
	{
		this.zone = zone;
	}

	/**
	 * The alternative date formats to try if this cannot read the {@link String}.
	 *
	 * @return the alternative date formats, null if none have been set or the system defaults have not been used yet
	 */
	public DateFormatter[] getFallbacks()
	{
		return this.fallbacks;
	}

	/**
	 * Set the alternative date formats to try if this cannot read the {@link String}. Supplying any formats also
	 * enables reading with fallback formats.
	 *
	 * @param formats
	 *            the format to use for fallback, passing in null will cause it to revert to system defaults
	 * @return This date time serialiser (fluent syntax)
	 * @see DateFormatter#getSystemFormatters()
	 */
	public DateTimeSerialiser setFallbacks(final DateFormatter... formats)
	{
		this.fallbacks = formats;
		// A null or empty array leaves allowFallBack as it was. A null array makes the first
		// fallback read load the system formatters.
		if ((null != formats) && (0 != formats.length))
		{
			allowFallBack = true;
		}

		return this;
	}

	/**
	 * Set the alternative date formats to try if this cannot read the date {@link String}. Supplying any formats also
	 * enables reading with fallback formats.
	 *
	 * @param formats
	 *            the format to use for fallback, passing in null or a zero-length array will cause it to revert to
	 *            system defaults, will be converted to {@link DateFormatter} instances
	 * @return This date time serialiser (fluent syntax)
	 */
	public DateTimeSerialiser setFallbacks(final String... formats)
	{
		// Null or empty input clears the fallbacks so the system formatters are loaded lazily on
		// the next fallback read. allowFallBack is not changed in that case.
		if ((null == formats) || (0 == formats.length))
		{
			this.fallbacks = null;
		}
		else
		{
			final DateFormatter[] fallbacks = new DateFormatter[formats.length];
			allowFallBack = true;
			for (int i = 0; i < formats.length; i++)
			{
				fallbacks[i] = new DateFormatter(formats[i]);
			}

			this.fallbacks = fallbacks;
		}

		return this;
	}

	/**
	 * If this cannot read a date {@link String} in the format with which it's configured, it will attempt to read it as
	 * the alternative date formats passed into {@link #setFallbacks(DateFormatter...)} or failing that a default library
	 * of alternative formats (see: {@link DateFormatter#getSystemFormatters()}).
	 *
	 * @return <code>true</code> if should try to read the string as an alternative date format, <code>false</code>
	 *         otherwise. Defaults to true.
	 */
	public boolean allowFallbackDates()
	{
		return allowFallBack;
	}

	/**
	 * If this cannot read a date {@link String} in the format with which it's configured, it will attempt to read it as
	 * the alternative date formats passed into {@link #setFallbacks(DateFormatter...)} or failing that a default library
	 * of alternative formats (see: {@link DateFormatter#getSystemFormatters()}).
	 *
	 * @param fallbackOk
	 *            <code>true</code> to allow read failures to try to read date {@link String}s as an alternative date
	 *            format, <code>false</code> otherwise. Defaults to true.
	 * @return This date time serialiser (fluent syntax)
	 */
	public DateTimeSerialiser allowFallbackDates(final boolean fallbackOk)
	{
		this.allowFallBack = fallbackOk;
		return this;
	}

	@Override
	public void setFormat(final String format)
	{
		super.setFormat(format);
		// The superclass pattern is always updated first. A new DateFormatter is built only when
		// the pattern differs, so an equal pattern keeps the current, possibly shared, instance.
		if ((null != formatter) && formatter.toPattern().equals(format))
		{
			return;
		}
		else
		{
			formatter = new DateFormatter(format);
		}
	}

	@Override
	protected String format(final Object value)
	{
		if (value instanceof Long)
		{
			// A Long is taken as milliseconds since the epoch.
			return formatter.format(new Date(((Long) value).longValue()));
		}
		else if (value instanceof DateTime)
		{
			return formatter.format((DateTime) value);
		}
		else if (value instanceof Date)
		{
			return formatter.format((Date) value);
		}
		else if (null == value)
		{
			return "null";
		}
		return value.toString();
	}

	@Override
	protected boolean isSerializable(final Object data)
	{
		return (null != data)
				&& ((data instanceof DateTime) || (data instanceof Date) || (data instanceof Long));
	}

	@Override
	protected Object read(final String string)
	{
		try
		{
			// The zone is used only when set; otherwise the formatter parses with its own zone
			// handling.
			DateTime result = null == zone ? formatter.parseAsDateTime(string) : formatter.parseAsDateTime(
					string, zone);

			// A year below the two-digit-year start may be a two-digit year read literally, such
			// as 0049. validateOldDates moves it into a full century.
			if (result.getYear() < formatter.get2DigitYearStart())
			{
				result = validateOldDates(result, string);
			}
			return result;
		}
		catch (final ParseException pe)
		{
			// Null-like strings are checked only after the parse fails, so they return null rather
			// than trying fallbacks or throwing.
			if (Strings.isNull(string))
			{
				return null;
			}
			if (allowFallBack)
			{
				return this.readWithAlternatives(string);
			}

			throw new RenletroRuntimeException("String " + string + " is not a valid Date of form: "
					+ formatter.toPattern(), pe);
		}
	}

	private DateTime readWithAlternatives(final String string)
	{
		DateTime output = null;

		// When no fallbacks are set, the system formatters are stored into the field, so later
		// reads and getFallbacks see them.
		DateFormatter[] parsers = this.fallbacks;
		if (null == parsers)
		{
			fallbacks = DateFormatter.getSystemFormatters();
			parsers = fallbacks;
		}
		// The first parser that succeeds wins. Only the last parser's failure throws, and an empty
		// array returns null without trying anything.
		for (int i = 0; i < parsers.length; i++)
		{
			try
			{
				output = null == zone ? parsers[i].parseAsDateTime(string) : parsers[i].parseAsDateTime(
						string, zone);
				if (null != output && output.getYear() < formatter.get2DigitYearStart())
				{
					output = validateOldDates(output, string);
				}
			}
			catch (final ParseException t)
			{
				// ignore, check if this is the last chance, if so throw it
				if (i == parsers.length - 1)
				{
					throw new RenletroRuntimeException("String "
							+ string
							+ " is not a Date string in "
							+ "any of the expected or configured formats, "
							+ "the default format is: "
							+ formatter.toPattern(), t);
				}
			}
			if (output != null)
			{
				break;
			}
		}

		return output;
	}

	/**
	 * Only years 0 to 99 are shifted. With a two-digit-year start of 1950, year 49 gives 1949,
	 * which is below 1950, so it becomes 2049. Year 75 gives 1975 and stays 1975.
	 */
	private DateTime validateOldDates(final DateTime result, final String string)
			throws ParseException
	{
		final int year = result.getYear();
		if (100 > year)
		{
			final int cuttoff = formatter.get2DigitYearStart();
			if (cuttoff > (year + 1900))
			{
				return result.plusYears(2000);
			}
			else
			{
				return result.plusYears(1900);
			}
		}
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The formatter and the fallbacks array are shared by reference with the copy.
		final DateTimeSerialiser copy = new DateTimeSerialiser();

		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.formatter = formatter;
		copy.nullSynonyms = nullSynonyms;
		copy.allowFallBack = allowFallBack;
		copy.fallbacks = fallbacks;
		copy.zone = zone;

		return copy;
	}
}

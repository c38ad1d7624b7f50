package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.NumberFormatter;
import com.renletro.utils.text.Strings;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Implementation of {@link Serialiser} for serialising an int value as an
 * integer string representation. Default: 0.<br>
 * This does not support decimal places, values with decimal places are
 * accepted, but will be truncated. Use
 * {@link #IntegerSerialiser(String)} to add a custom format.
 *
 */
public class IntegerSerialiser extends Serialiser
{
	private static final long serialVersionUID = 1L;

	private static String DEFAULT_FORMAT = "0";

	private static String OPEN = null;

	private static String CLOSE = null;

	/**
	 * Runs once at class load. INTEGER_FORMAT replaces the "0" default only when non-empty. The
	 * escapes use the same NUMBER_ESCAPE properties as DecimalSerialiser.
	 */
	static
	{
		final Configuration config = SystemContext.get().getConfiguration(
				Serialiser.class);
		if ((null != config.getProperty(Serialiser.INTEGER_FORMAT))
				&& !config.getProperty(Serialiser.INTEGER_FORMAT).isEmpty())
		{
			DEFAULT_FORMAT = config.getProperty(Serialiser.INTEGER_FORMAT);
		}

		final String[] chars = Serialiser.readEscapeCharacters(
				config.getProperty(Serialiser.NUMBER_ESCAPE),
				config.getProperty(Serialiser.NUMBER_ESCAPE_OPEN),
				config.getProperty(Serialiser.NUMBER_ESCAPE_CLOSE));
		OPEN = chars[0];
		CLOSE = chars[1];
	}

	/**
	 * @param format
	 *            The format pattern for re-writing out the string (e.g.
	 *            <code>$###,###</code>)
	 */
	public IntegerSerialiser(final String format)
	{
		// A custom pattern still uses the configured escape characters.
		this.setFormat(format);
		this.setEscape(OPEN, CLOSE);
	}

	public IntegerSerialiser()
	{
		this.setFormat(DEFAULT_FORMAT);
		this.setEscape(OPEN, CLOSE);
	}

	/**
	 * Character(s) that open or close the containing scope for this
	 * serialiser.
	 *
	 * @param open
	 *            The opening character(s) to use for this number serialisation
	 * @param close
	 *            The closing character(s) to use for this number serialisation
	 */
	public IntegerSerialiser(final String open, final String close)
	{
		this.setFormat(DEFAULT_FORMAT);
		this.setEscape(open, close);
	}

	@Override
	protected String format(final Object value)
	{
		if (value instanceof Number)
		{
			// intValue truncates and wraps before the value is widened to long: 2.9 gives 2, and
			// the Long 4294967297 gives 1.
			final long val = ((Number) value).intValue();
			return getFormatter().format(val);
		}
		return super.format(value);
	}

	/**
	 * @return The formatter to use for this serialiser
	 */
	protected NumberFormat getFormatter()
	{
		// A locale overrides the pattern.
		if (null != locale) { return NumberFormatter.getInstance(locale); }

		if (null == format)
		{
			return NumberFormatter.getInstance();
		}
		else
		{
			return NumberFormatter.getInstance(format);
		}
	}

	@Override
	protected boolean isSerializable(final Object data)
	{
		return data instanceof Number;
	}

	@Override
	protected Object read(final String string)
	{
		if (null == string) { return null; }
		try
		{
			final Number n = getFormatter().parse(string);
			// Parsed values are narrowed to Integer. A parsed 3.7 becomes 3, and values beyond int
			// range wrap.
			return n instanceof Integer ? n : Integer.valueOf(n.intValue());
		}
		catch (final ParseException pe)
		{
			// Null-like strings return null only after the parse has failed.
			if (Strings.isNull(string)) { return null; }
			throw new RenletroRuntimeException("String " + string
					+ " is not a valid Integer value of format: " + format, pe);
		}
		catch (final NumberFormatException pe)
		{
			throw new RenletroRuntimeException("String " + string
					+ " is not a valid Integer value of format: " + format, pe);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The copy starts from the default pattern and configured escapes, then every field is
		// overwritten.
		final IntegerSerialiser copy = new IntegerSerialiser();

		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;
		copy.locale = locale;

		return copy;
	}
}

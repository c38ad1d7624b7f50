package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.NumberFormatter;
import com.renletro.utils.text.Strings;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Implementation of {@link Serialiser} for serialising numbers into a formatted
 * {@link String} using regular number patterns. The default format can be
 * changed via the {@link Serialiser#DECIMAL_FORMAT} property of the
 * {@link Serialiser} configuration.
 *
 * @see NumberFormat
 * @see DecimalFormat
 * @see DecimalFormatSymbols
 * @see #readWithFormat(String, char, char, char, String)
 */
public class DecimalSerialiser extends Serialiser
{
	private static final long serialVersionUID = 1L;

	public static String DEFAULT_FORMAT = "0.#########";

	private static String OPEN = null;

	private static String CLOSE = null;

	/**
	 * Runs once at class load. DECIMAL_FORMAT replaces the default pattern only when it is present
	 * and non-empty. The escape characters come from the NUMBER_ESCAPE properties, which
	 * IntegerSerialiser also reads.
	 */
	static
	{
		final Configuration config = SystemContext.get().getConfiguration(
				Serialiser.class);
		if ((null != config.getProperty(Serialiser.DECIMAL_FORMAT))
				&& !config.getProperty(Serialiser.DECIMAL_FORMAT).isEmpty())
		{
			DEFAULT_FORMAT = config.getProperty(Serialiser.DECIMAL_FORMAT);
		}

		final String[] chars = Serialiser.readEscapeCharacters(
				config.getProperty(Serialiser.NUMBER_ESCAPE),
				config.getProperty(Serialiser.NUMBER_ESCAPE_OPEN),
				config.getProperty(Serialiser.NUMBER_ESCAPE_CLOSE));
		OPEN = chars[0];
		CLOSE = chars[1];
	}

	protected RoundingMode rounding;

	public DecimalSerialiser()
	{
		this.setFormat(DEFAULT_FORMAT);
		this.setEscape(OPEN, CLOSE);
	}

	/**
	 * Delimiters (single characters) to wrap the value in the serialised string.
	 *
	 * @param lead
	 *            Lead-in character
	 * @param justfy
	 *            Lead-out character
	 */
	public DecimalSerialiser(final String lead, final String justfy)
	{
		// This does not chain to this(), so the configured escapes are never applied; lead and
		// justfy are used directly.
		this.setFormat(DEFAULT_FORMAT);
		this.setEscape(lead, justfy);
	}

	public DecimalSerialiser(final String format)
	{
		this();
		this.setFormat(format);
	}

	/**
	 * Delimiters (single characters) to wrap the value in the serialised string.
	 *
	 * @param format
	 *            The format pattern to use for numbers
	 * @param lead
	 *            Lead-in character
	 * @param justfy
	 *            Lead-out character
	 */
	public DecimalSerialiser(final String format, final String lead, final String justfy)
	{
		this.setFormat(DEFAULT_FORMAT);
		this.setEscape(lead, justfy);
		this.format = format;
	}

	/**
	 * @return The rounding mode for decimal formats that allow setting these,
	 *         defaults HALF_EVEN
	 */
	public RoundingMode getRounding()
	{
		if (null == rounding) { return RoundingMode.HALF_EVEN; }
		return rounding;
	}

	/**
	 * Set the rounding mode for decimal formats that allow setting these
	 *
	 * @param mode
	 *            Mode to use for rounding. HALF_EVEN if null.
	 * @return This Decimal Serialiser (fluent syntax)
	 */
	public DecimalSerialiser setRounding(final RoundingMode mode)
	{
		// HALF_EVEN is stored as null, so getFormatter uses the plain format instance and toString
		// omits the mode. getRounding maps null back to HALF_EVEN.
		if (RoundingMode.HALF_EVEN == mode)
		{
			this.rounding = null;
		}
		else
		{
			this.rounding = mode;
		}

		return this;
	}

	@Override
	protected String format(final Object value)
	{
		if (value instanceof Number) { return getFormatter().format(value); }
		return super.format(value);
	}

	/**
	 * @return The formatter to use for this serialiser
	 */
	protected NumberFormat getFormatter()
	{
		// A locale overrides both the pattern and the rounding mode.
		if (null != locale) { return NumberFormatter.getInstance(locale); }

		if (null == format)
		{
			return NumberFormatter.getInstance();
		}
		else if (null == rounding)
		{
			return NumberFormatter.getInstance(format);
		}
		else
		{
			return NumberFormatter.getInstance(format, rounding);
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
			// Every result is a Double. A whole-number parse such as "3" can come back as a Long
			// and is returned as 3.0.
			return n instanceof Double ? n : Double.valueOf(n.doubleValue());
		}
		catch (final ParseException pe)
		{
			if (Strings.isNull(string)) { return null; }
			// Currency handling is tried only after the configured format fails.
			if (maybeCurrency(string)) { return readAsCurrency(string); }

			throw new RenletroRuntimeException("String " + string
					+ " is not a valid Double value of format: " + format, pe);
		}
		catch (final NumberFormatException pe)
		{
			throw new RenletroRuntimeException("String " + string
					+ " is not a valid Double value of format: " + format, pe);
		}
	}

	private Object readAsCurrency(final String number)
	{
		// The first character is taken as the symbol.
		final char sym = number.charAt(0);
		final String value = number.substring(1);

		final int dot = value.indexOf('.');
		final int comma = value.indexOf(',');

		if ((-1 == dot) && (-1 == comma)) { return read(value); }

		// When both separators appear, the later one is the decimal separator. "$1,234.56" and
		// "€1.234,56" both read as 1234.56.
		if ((0 < dot) && (0 < comma))
		{
			if (dot > comma) { return readWithFormat(value, sym, ',', '.', "#,##0.0#"); }
			return readWithFormat(value, sym, '.', ',', "#.##0,0#");
		}

		if (-1 != dot)
		{
			if (dot >= (value.length() - 3))
			{// Dot near the end, treat as the decimal separator
				return readWithFormat(value, sym, ',', '.', "0.#");
			}
			return readWithFormat(value, sym, '.', ',', "#.##0,#");
		}
		// Only commas
		if (comma >= (value.length() - 3))
		{// Comma near the end, treat as the decimal separator
			return readWithFormat(value, sym, '.', ',', "0,#");
		}
		return readWithFormat(value, sym, ',', '.', "#,##0.#");
	}

	/**
	 *
	 * @param number
	 *            The value to read
	 * @param sym
	 *            The symbol to use
	 * @param group
	 *            The character used to group 3 digits, e.g. ','
	 * @param dec
	 *            The character used to start the decimal places, e.g. '.'
	 * @param format
	 *            A format to use for the values, e.g. #.##0,0#.
	 * @return The value read, as a Double
	 */
	private Object readWithFormat(final String number, final char sym, final char group,
			final char dec, final String format)
	{
		// applyLocalizedPattern reads the pattern with these symbols. "#.##0,0#" therefore groups
		// with '.' and starts decimals at ','.
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setCurrencySymbol(sym + "");
		symbols.setDecimalSeparator(dec);
		symbols.setGroupingSeparator(group);
		final DecimalFormat formatter = new DecimalFormat();
		formatter.setDecimalFormatSymbols(symbols);
		formatter.applyLocalizedPattern(format);

		try
		{
			final Number n = formatter.parse(number);
			return n instanceof Double ? n : Double.valueOf(n.doubleValue());
		}
		catch (final ParseException pe)
		{
			throw new RenletroRuntimeException("String " + number
					+ " is not a valid Double value of format: " + format, pe);
		}
		catch (final NumberFormatException pe)
		{
			throw new RenletroRuntimeException("String " + number
					+ " is not a valid Double value of format: " + format, pe);
		}
	}

	/**
	 * @param data
	 *            The data to determine if it's a currency
	 * @return <code>true</code> if this might be a currency, i.e. a currency
	 *         symbol followed by a digit or minus sign
	 */
	private boolean maybeCurrency(final String data)
	{
		// At least three characters are needed, so "$5" is never taken as currency. The range '₠'
		// to '₺' covers the Unicode currency symbols up to that character.
		if (data.length() > 2)
		{
			final char cur = data.charAt(0);
			final boolean symbolic = (('$' == cur) || ('£' == cur)) || ('¤' == cur)
					|| ('¥' == cur) || (('₠' <= cur) && ('₺' >= cur));
			return symbolic
					&& (Character.isDigit(data.charAt(1)) || ('-' == data
							.charAt(1)));
		}
		return false;
	}

	@Override
	public String toString()
	{
		if (null == rounding) { return this.getClass().getSimpleName() + ":{" + format + "}"; }
		return this.getClass().getSimpleName() + ":{" + format + "|"
				+ rounding.name() + "}";
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Unlike the date serialiser, the locale and rounding mode are carried over to the copy.
		final DecimalSerialiser copy = new DecimalSerialiser();

		copy.close = close;
		copy.format = format;
		copy.rounding = rounding;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;
		copy.locale = locale;

		return copy;
	}
}

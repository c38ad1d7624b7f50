package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.Strings;

import java.text.ParseException;

/**
 * Implementation of {@link Serialiser} for serialising a float value with a
 * specified number formatting pattern, using the formats and defaults of
 * {@link DecimalSerialiser}.
 *
 */
public class FloatSerialiser extends DecimalSerialiser
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param open
	 *            Character that opens the containing scope
	 * @param close
	 *            Character that closes the containing scope
	 */
	public FloatSerialiser(final String open, final String close)
	{
		// The constructors delegate to DecimalSerialiser, so the default pattern and escapes come
		// from the DECIMAL_FORMAT and NUMBER_ESCAPE settings.
		super(open, close);
	}

	/**
	 * @param format
	 *            The format pattern for re-writing out the string (e.g.
	 *            <code>$###,###.00</code>)
	 */
	public FloatSerialiser(final String format)
	{
		super(format);
	}

	/**
	 * @param format
	 *            The format pattern for re-writing out the string (e.g.
	 *            <code>$###,###.00</code>)
	 * @param open
	 *            Character that opens the containing scope
	 * @param close
	 *            Character that closes the containing scope
	 */
	public FloatSerialiser(final String format, final String open, final String close)
	{
		super(format, open, close);
	}

	public FloatSerialiser()
	{
		super();
	}

	@Override
	protected Object read(final String string)
	{
		if (null == string) { return null; }
		try
		{
			final Number n = getFormatter().parse(string);
			// Results are narrowed to Float. Extra double precision is lost, and values beyond the
			// float range become infinity.
			return n instanceof Float ? n : Float.valueOf(n.floatValue());
		}
		catch (final ParseException pe)
		{
			// Unlike DecimalSerialiser, there is no currency retry before failing.
			if (Strings.isNull(string)) { return null; }
			throw new RenletroRuntimeException("String " + string
					+ " is not a valid Float value of format: " + format, pe);
		}
		catch (final NumberFormatException pe)
		{
			throw new RenletroRuntimeException("String " + string
					+ " is not a valid Float value of format: " + format, pe);
		}
	}

	@Override
	protected String format(final Object value)
	{
		if (value instanceof Number)
		{
			// The value is narrowed to float before formatting, so 1.23456789 formats at float
			// precision, as 1.2345679.
			final float val = ((Number) value).floatValue();
			return getFormatter().format(Double.parseDouble(Float.toString(val)));
		}
		return super.format(value);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Copies the same fields as DecimalSerialiser.clone.
		final FloatSerialiser copy = new FloatSerialiser();

		copy.close = close;
		copy.format = format;
		copy.rounding = rounding;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;
		copy.locale = locale;

		return copy;
	}
}
